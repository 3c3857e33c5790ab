package com.jniwrapper;

import java.util.LinkedList;
import java.util.List;

/**
 * @exclude
 */
public class ParameterHelperSunOSSparc64 extends ParameterTypes {

    static {
        // Unlike the macOS helper, BitField goes straight into the inherited typeIds map.
        typeIds.put(LongInt.class, new Integer(2));
        typeIds.put(BitField.class, new Integer(-2));
    }

    /**
     * Determines whether a set of parameters do not contains any floating-point members.
     *
     * @param params parameters to check
     * @return <b>true</b> if the parameters do not contain any floating-point members,
     * <br><b>false</b> if at least one floating-point member or a member of unknown type is found
     */
    private static boolean noFloatingMembers(Parameter[] params) {
        int i = 0;
        while (i < params.length) {
            if (params[i] instanceof Structure) {
                Parameter[] members = ((Structure)params[i]).getMembers();
                if (!noFloatingMembers(members))
                    return false;
            } else if (params[i] instanceof PrimitiveArray) {
                Parameter[] elements = ((PrimitiveArray)params[i]).toParameterArray();
                if (!noFloatingMembers(elements))
                    return false;
            } else {
                // Ids 3 and 4 are floating-point; an unmapped type (-1) also gives false.
                int typeId = lookupTypeId(params[i], typeIds);
                if (typeId == -1 || typeId == 3 || typeId == 4)
                    return false;
            }
            i++;
        }

        return true;
    }

    /**
     * Determines whether a set of parameters do not contains any integer members.
     *
     * @param params parameters to check
     * @return <b>true</b> if the parameters ar all floating-point,
     * <br><b>false</b> if at least one integer member is found
     */
    private static boolean allFloatingMembers(Parameter[] params) {
        int i = 0;
        while (i < params.length) {
            if (params[i] instanceof Structure) {
                Parameter[] members = ((Structure)params[i]).getMembers();
                if (!allFloatingMembers(members))
                    return false;
            } else if (params[i] instanceof PrimitiveArray) {
                Parameter[] elements = ((PrimitiveArray)params[i]).toParameterArray();
                if (!allFloatingMembers(elements))
                    return false;
            } else {
                int typeId = lookupTypeId(params[i], typeIds);
                // Any id other than 3 or 4 gives false. An empty structure passes both checks, so
                // noFloatingMembers is tested first.
                if (typeId != 3 && typeId != 4)
                    return false;
            }
            i++;
        }

        return true;
    }

    /**
     * Translates a structure or union of up to 16 bytes passed by value to a list of
     * type ids and, for the caller, the 32- or 64-bit values of its contents.
     *
     * @param param    parameter to translate
     * @param isCallee pass <b>true</b> if the calculation is made for the callee
     * @return List containing the translated parameters
     */
    public static List toValueList(Parameter param, boolean isCallee) {
        int paramLen = param == null ? 0 : param.getLength();
        // Structures are described up to 16 bytes and unions up to 32. Any length is accepted, not
        // only multiples of 4.
        if ((paramLen <= 0) || (paramLen > 16))
            return null;

        LinkedList complexType;

        if (param instanceof Structure) {
            if (noFloatingMembers(((Structure)param).getMembers())) {
                // In the fixed 16-byte buffer, bytes past paramLen stay zero, so a 12-byte
                // structure's high eightbyte ends in four zero bytes.
                byte[] buf = new byte[16];
                param.write(buf, 0);
                Int32 lowType = new Int32(1);
                complexType = new LinkedList();
                complexType.add(lowType);
                complexType.add(new Int32(2));  // low 64 bits

                // Caller lists follow each class id with its contents; callee lists hold the ids
                // alone.
                if(!isCallee) {
                	Int64 int64 = new Int64();
                    int64.read(buf, 0);
                    complexType.add(int64);
                }

                // A high eightbyte is added only past 8 bytes: 12 bytes give two integer entries,
                // 8 bytes give one.
                if (paramLen > 8) {
                    lowType.setValue(2);
                    complexType.add(new Int32(2));  // high 64 bits

                    if(!isCallee) {
                    	Int64 int64 = new Int64();
                        int64.read(buf, 8);
                        complexType.add(int64);
                    }
                }
                
                return complexType;
            } else if (allFloatingMembers(((Structure)param).getMembers())) {
                byte[] buf = Parameter.toByteArray(param);
                Int32 countInt32 = new Int32(0);
                complexType = new LinkedList();
                complexType.add(countInt32);  // num float entries
                // There is one float id 7 per 4 bytes, and the count ends as the number of
                // entries, for example 3 for a 12-byte structure.
                for(int i = 0; i < paramLen; i+=4) {
                	countInt32.setValue((i/4) + 1);
                	complexType.add(new Int32(7)); // float id

                    if(!isCallee) {
                    	Int32 int32 = new Int32();
                        int32.read(buf, i);
                        complexType.add(int32);
                    }
                }                
                
                return complexType;
            } else {
                // If the layout cannot assign registers, the result is null and the structure is
                // passed by length.
                SparcStructureLayout layoutStrategy =
                        new SparcStructureLayout((Structure)param, 16, isCallee);
                if (layoutStrategy.assignRegisters())
                    return layoutStrategy.getPending();
                else
                    return null;
            }
        } else if (param instanceof Union) {
        	if (paramLen > 32)
        		return null;
        	
        	// The count is the number of eightbytes rounded up. For example, 20 bytes give 3
        	// entries of integer id 2, the last one padded with zeros.
        	byte[] buf = new byte[32];
            param.write(buf, 0);
            Int32 countInt32 = new Int32(paramLen/8 + (paramLen % 8 > 0 ? 1 : 0));
            complexType = new LinkedList();
            complexType.add(countInt32);  // num 8 bytes entries
            for(int i = 0; i < paramLen; i+=8) {
            	complexType.add(new Int32(2));

                if(!isCallee) {
                	Int64 int64 = new Int64();
                    int64.read(buf, i);
                    complexType.add(int64);
                }
            }                
            
            return complexType;
        }

        return null;
    }

    /**
     * Composes the type code info for a result structure to pass by value or a parameter
     * to send to the callee. For structures and unions of up to 32 bytes the code has
     * bit 8 set and, for each of up to four eightbytes, a bit telling the class of its
     * contents. Larger structures and unions get the code 5.
     *
     * @param param parameter to analyze
     */
    public static int getTypeCode(Parameter param) {
        int paramLen = param == null ? 0 : param.getLength();
        // Null and non-aggregate values give 0; structures and unions of 0 or more than 32 bytes
        // give 5.
        if (paramLen <= 0 || (paramLen > 32)) {
            if ((param instanceof Structure) || (param instanceof Union))
                return 5;
            return 0;
        }

        // Bit 8 marks an eightbyte code. Eightbyte k (0 to 3) uses the four bits from 16 << 4k:
        // integer, two floats, byte then float, and any other pair. For example, a 12-byte integer
        // structure gives 8 + 16 + 256 = 280.
        if (param instanceof Structure) {
            if (noFloatingMembers(((Structure)param).getMembers())) {
            	int ret = 0;
			
            	if(paramLen <= 8)
            		ret = 24; // 8+16
            	else if (paramLen <= 16)
            		ret = 280; // 8+16+256
            	else if (paramLen <= 24)
            		ret = 4376; // 8+16+256+4096
            	else if (paramLen <= 32)
            		ret = 69912; // 8+16+256+4096+65536
            	else 
            		ret = 0;
            	
                return ret;
            } else if (allFloatingMembers(((Structure)param).getMembers())) {
            	int ret = 0;
				
            	if(paramLen <= 8)
            		ret = 40; // 8+32
            	else if (paramLen <= 16)
            		ret = 552; // 8+512+32
            	else if (paramLen <= 24)
            		ret = 8744; // 8+8192+512+32
            	else if (paramLen <= 32)
            		ret = 139816; // 8+131072+8192+512+32
            	else 
            		ret = 0;
            	
                return ret;
            } else {
            	boolean layoutSuccess = false;
            	
                SparcStructureLayout layoutStrategy =
                        new SparcStructureLayout((Structure)param, 32, true);
                layoutSuccess = layoutStrategy.assignRegisters();
                
                // If register assignment fails, control reaches the final return 0 and the caller
                // uses the plain type id.
                if (layoutSuccess) {
                	// From index 1 the pending list is a descriptor of descSize entries: 2 is an
                	// integer, 1 a byte, 7 a float. An integer, or a byte followed by a byte, uses
                	// one entry; other pairs use two. A missing next entry counts as 1.
                	long fstTwoIds = 8;
                	int descOffset = 1;
                	int descSize = SparcStructureLayout.getDescriptorSize(layoutStrategy);
					
                	long cur, next;
					
                	// For example, the descriptor 7, 7, 2 gives 8 | 32 | 256 = 296.
                	if(descSize > 0) {
                		
                		cur = ((Int32)layoutStrategy.getPending().get(1)).getValue();
                		next = 1;
                		if(1 < descSize)
                			next = ((Int32)layoutStrategy.getPending().get(2)).getValue();
                		
        				if(cur == 2 || (cur == 1 && next == 1)) { // 2=int or 1=byte treat byte as padding
        					fstTwoIds = 8 | 16;
        					descOffset +=  1; 
        				} else if(cur == 7 && next == 7) {
        					fstTwoIds = 8 | 32;
        					descOffset +=  2;
        				} else if(cur == 1 && next == 7){
        					fstTwoIds = 8 | 64;
        					descOffset +=  2;
        				} else {
        					fstTwoIds = 8 | 128;
        					descOffset +=  2;
        				}
        					
                	}
					
                	if(descOffset <= descSize) {
                		cur = ((Int32)layoutStrategy.getPending().get(descOffset)).getValue();
                		next = descOffset < descSize ? ((Int32)layoutStrategy.getPending().get(descOffset + 1)).getValue() : 1;
						
                		if(cur == 2 || (cur == 1 && next == 1)) { // 2=int or 1=byte treat byte as padding
	            			fstTwoIds |= 256;
                			descOffset += 1;
	            		}
	            		else if(cur == 7 && next == 7){
	            			fstTwoIds |= 512;
                			descOffset += 2;
	            		}
	            		else if(cur == 1 && next == 7){
	            			fstTwoIds |= 1024;
                			descOffset += 2;
	            		}
	            		else {
	            			fstTwoIds |= 2048;
                			descOffset += 2;
	            		}
					}
                	
                	if(descOffset <= descSize) {
                		cur = ((Int32)layoutStrategy.getPending().get(descOffset)).getValue();
                		next = descOffset < descSize ? ((Int32)layoutStrategy.getPending().get(descOffset + 1)).getValue() : 1;
						
                		if(cur == 2 || (cur == 1 && next == 1)) { // 2=int or 1=byte treat byte as padding
	            			fstTwoIds |= 4096;
                			descOffset += 1;
	            		}
	            		else if(cur == 7 && next == 7){
	            			fstTwoIds |= 8192;
                			descOffset += 2;
	            		}
	            		else if(cur == 1 && next == 7){
	            			fstTwoIds |= 16384;
                			descOffset += 2;
	            		}
	            		else {
	            			fstTwoIds |= 32768;
                			descOffset += 2;
	            		}
					}
					
                	// Only four eightbytes are examined; later descriptor entries leave the code
                	// unchanged.
                	if(descOffset <= descSize) {
                		cur = ((Int32)layoutStrategy.getPending().get(descOffset)).getValue();
                		next = descOffset < descSize ? ((Int32)layoutStrategy.getPending().get(descOffset + 1)).getValue() : 1;
						
                		if(cur == 2 || (cur == 1 && next == 1)) { // 2=int or 1=byte treat byte as padding
	            			fstTwoIds |= 65536;
                			descOffset += 1;
	            		}
	            		else if(cur == 7 && next == 7){
	            			fstTwoIds |= 131072;
                			descOffset += 2;
	            		}
	            		else if(cur == 1 && next == 7){
	            			fstTwoIds |= 262144;
                			descOffset += 2;
	            		}
	            		else {
	            			fstTwoIds |= 524288;
                			descOffset += 2;
	            		}               		
					}
					
                	// The largest possible sum, 8 + 128 + 2048 + 32768 + 524288 = 559240, fits in
                	// an int.
                	return (int) fstTwoIds;
                }
            }
        } else if (param instanceof Union) {
        	int ret = 0;
        	
        	// Unions always get integer-class codes, one per started eightbyte.
        	if(paramLen <= 8)
        		ret = 24; // 8+16 
        	else if (paramLen <= 16)
        		ret = 280; // 8+16+256
        	else if (paramLen <= 24)
        		ret = 4376; // 8+16+256+4096
        	else if (paramLen <= 32)
        		ret = 69912; // 8+16+256+4096+65536
        	else 
        		ret = 0;

            return ret;
        }

        return 0;
    }

    /**
     * Builds information array to pass to the callee. The resulting array
     * contains information about parameters
     *
     * @param args parameters to analyze
     * @return array containing the information about parameters 
     */
    public static Parameter[] buildArrayInfo(Parameter[] args) {
        List list = new LinkedList();

        // A null array and an empty one both yield just the count 0.
        if (args == null) { // special case: no args
            list.add(new UInt32(0));
            return (Parameter[])list.toArray(new Parameter[list.size()]);
        }

        int nargs = args.length;

        // The layout is the count, then per argument its type id and the argument. Structures and
        // unions described by toValueList get 6 and their list. Other id-5 values get 5, their
        // length and the argument.
        list.add(new UInt32(nargs));
        for (int i = 0; i < nargs; ++i) {
            Parameter param = args[i];
            int typeId = getTypeId(param);
            if (typeId == 5) {
                List complexType = toValueList(param, false);
                if (complexType != null) {
                    list.add(new UInt32(6));  // structure or union passed by its contents
                    list.addAll(complexType);
                } else {
                    int len = param.getLength();
                    list.add(new UInt32(typeId));
                    list.add(new UInt32(len));
                    list.add(param);
                }
            } else {
                list.add(new UInt32(typeId));
                list.add(param);
            }
        }

        return (Parameter[])list.toArray(new Parameter[list.size()]);
    }

    /**
     * Builds the information array to pass to the callee. The resulting array
     * contains information about the result and parameters.
     *
     * @param result result to analyze
     * @param args   parameters to analyze
     * @return array containing the information about parameters 
     */
    public static Parameter[] buildCallInfo(Parameter result, Parameter[] args) {
        List list = new LinkedList();
        int nargs = args == null ? 0 : args.length;
        
        list.add(new UInt32(nargs));

        if (result != null) {   	// there is a result
            int resultInfo = getTypeCode(result);
            // A mixed structure whose layout fails also gives 0 and is sent with its plain type
            // id.
            if (resultInfo == 0) {  // not a structure up to 32 bytes
                resultInfo = getTypeId(result);
                list.add(new UInt32(resultInfo));
            } else if (resultInfo == 5) {
            	// 5 is followed by the result's length.
            	list.add(new UInt32(resultInfo));
            	// special case: more than 32 bytes structure
                int size = result.getLength();
                list.add(new UInt32(size));
            } else if ((resultInfo & 8) != 0) {	// up to 32 bytes
            	list.add(new UInt32(8));
                list.add(new UInt32(resultInfo));
            } else                
            	list.add(new UInt32(resultInfo));
        } else {            // no result
            // A UInt32 of -1 marks a call without a result.
            list.add(new UInt32(-1));
        }

        for (int i = 0; i < nargs; ++i) {
            Parameter param = args[i];
            int typeId = getTypeId(param);
            if (typeId == 5) {
                // The callee variant holds value lists with ids only and no argument objects.
                List complexType = toValueList(param, true);
                if (complexType != null) {
                    list.add(new UInt32(6));    // structure or union passed by its contents
                    list.addAll(complexType);
                } else {
                    int len = param.getLength();
                    list.add(new UInt32(typeId));
                    list.add(new UInt32(len));
                }
            } else {
                list.add(new UInt32(typeId));
            }
        }

        return (Parameter[])list.toArray(new Parameter[list.size()]);
    }
};
