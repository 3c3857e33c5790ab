package com.jniwrapper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * @exclude
 */
public class ParameterHelperMacOsIntel64 extends ParameterTypes {

    /**
     * Maps parameter classes to type ids. Holds the common type ids plus the ids
     * of bit fields and of the 8- and 16-bit integer and character types.
     */
    public static final Map STYPES_MAPPING = new HashMap();

    static {
        // This is registered in the inherited typeIds before the copy below, so STYPES_MAPPING
        // also maps LongInt to 2.
        typeIds.put(LongInt.class, new Integer(2));
        STYPES_MAPPING.putAll(typeIds);
        // The puts from here on change only STYPES_MAPPING; the member checks below look up
        // typeIds, not this map.
        STYPES_MAPPING.put(BitField.class, new Integer(-2));
        STYPES_MAPPING.put(Char.class, new Integer(7));
        STYPES_MAPPING.put(Int8.class, new Integer(7));
        STYPES_MAPPING.put(UInt8.class, new Integer(7));
        STYPES_MAPPING.put(Int16.class, new Integer(8));
        STYPES_MAPPING.put(UInt16.class, new Integer(8));
        STYPES_MAPPING.put(WideChar.class, new Integer(8));
        STYPES_MAPPING.put(ShortInt.class, new Integer(8));
        STYPES_MAPPING.put(UShortInt.class, new Integer(8));
    }

    /**
     * Determines whether a set of parameters do not contains any floating-point members.
     *
     * @param params parameters to check
     * @return <b>true</b> if the parameters do not contain any floating-point members,
     * <br><b>false</b> if at least one floating-point member or a member of unknown type is found
     */
    private static boolean noFloatingMembers(Parameter[] params) {
        // Nested structures and primitive arrays are checked element by element; an empty array
        // yields true.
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
                // Ids 3 and 4 are the floating-point ids. An unmapped type (-1) also ends the
                // check, so such a structure never takes the all-integer path.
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
                // Any id other than 3 or 4, including -1, gives false. An empty structure passes
                // both checks, so callers test noFloatingMembers first.
                int typeId = lookupTypeId(params[i], typeIds);
                if (typeId != 3 && typeId != 4)
                    return false;
            }
            i++;
        }

        return true;
    }

    /**
     * Translates a parameter to the list of 32-bit values. These values describe
     * a structure or union of up to 16 bytes passed by value.
     *
     * @param param    parameter to translate
     * @param isCallee pass <b>true</b> if the calculation is made for the callee
     * @return List containing the translated parameters
     */
    public static List toValueList(Parameter param, boolean isCallee) {
        int paramLen = param == null ? 0 : param.getLength();
        // Only lengths of 4, 8, 12 or 16 bytes are described. For example, 10 or 20 bytes give
        // null, and the caller then passes the value by length.
        if ((paramLen <= 0) || (paramLen > 16) || ((paramLen % 4) != 0))
            return null;

		if (param instanceof Structure) {
            // A 16-byte structure of one class becomes 2, then for each eightbyte its class id (2
            // integer, 4 floating) followed by its 64-bit contents from offsets 0 and 8. The
            // contents are included for caller and callee alike.
            if ((paramLen == 16) && noFloatingMembers(((Structure)param).getMembers())) {
                byte[] buf = Parameter.toByteArray(param); 
                Int64 low = new Int64();      // same behaviour for callee/caller
                low.read(buf, 0);
                Int64 high = new Int64();
                high.read(buf, 8);
                LinkedList complexType = new LinkedList();
                complexType.add(new Int32(2));  // fst and snd eightbyte integer
                complexType.add(new Int32(2));
                complexType.add(low);
                complexType.add(new Int32(2));
                complexType.add(high);
                return complexType;
            } else if ((paramLen == 16) && allFloatingMembers(((Structure)param).getMembers())) {
                byte[] buf = Parameter.toByteArray(param); 
                Int64 low = new Int64();      // same behaviour for callee/caller
                low.read(buf, 0);
                Int64 high = new Int64();
                high.read(buf, 8);
                LinkedList complexType = new LinkedList();
                complexType.add(new Int32(2));  // fst and snd eightbyte floating-point
                complexType.add(new Int32(4));
                complexType.add(low);
                complexType.add(new Int32(4));
                complexType.add(high);
                return complexType;
            } else {
                // If the layout encoder cannot assign registers, the result is null and the
                // structure is passed by length.
                StructureLayoutEncoder layoutStrategy =
                        new StructureLayoutEncoder((Structure)param, 2, isCallee);
                if (layoutStrategy.assignRegisters()) {
                    return layoutStrategy.getItems();
                } else
                    return null;
            }
        } else if (param instanceof Union) {
            UnionLayout layoutStrategy = new UnionLayout((Union)param, 2, isCallee);
            if (layoutStrategy.assignRegisters()) {
                return layoutStrategy.getItems();
            } else
                return null;
        }

        return null;
    }

    /**
     * Calculates the type code of a structure or a union that acts as the function result.
     *
     * @param param parameter to analyze
     */
    public static int getTypeCode(Parameter param) {
        int typeCode = 0;
        int paramLen = param == null ? 0 : param.getLength();
        // Unlike toValueList, there is no multiple-of-4 rule here. Every nonzero code includes
        // 0x8; 0 tells the caller to use the plain type id.
        if ((paramLen <= 0) || (paramLen > 16))
            return typeCode;

		if (param instanceof Structure) {
            if ((paramLen == 16) && noFloatingMembers(((Structure)param).getMembers()))
                typeCode = 0x80 | 0x8;    // two eightbytes, integer class
			else if ((paramLen == 16) && allFloatingMembers(((Structure)param).getMembers()))
                typeCode = 0x40 | 0x8;    // two eightbytes, float class
            else {
                StructureLayoutEncoder layoutStrategy =
                        new StructureLayoutEncoder((Structure)param, 2, false);
                // If the layout fails, typeCode stays 0.
                layoutStrategy.setStackOnly(true);
                boolean layoutSuccess = layoutStrategy.assignRegisters();
                int nIntRegs = layoutStrategy.getIntRegisters();
                int nFloatRegs = layoutStrategy.getFloatRegisters();
                if (layoutSuccess) {
                    if ((nIntRegs > 0) && (nFloatRegs > 0)) {   // two eightbytes: int + float
                        // With one eightbyte of each class, item 1 of the layout decides the code:
                        // 4 gives 0x10 | 0x8, anything else gives 0x20 | 0x8.
                        long secondLen = ((Int32)layoutStrategy.getItems().get(1)).getValue();
                        typeCode = secondLen == 4 ? (0x10 | 0x8) : (0x20 | 0x8);
                    } else if (nFloatRegs > 0) {                // one eightbyte - float
                        // For example, two floating registers give 0x40 | 0x8 = 0x48, and one
                        // gives 1 | 0x8 = 0x9.
                        typeCode = ((nFloatRegs == 2 ? 0x40 : 1) | 0x8);
                    } else if (nIntRegs > 0) {                  // one eightbyte - integer
                        typeCode = ((nIntRegs == 2 ? 0x80 : 4) | 0x8);
                    } else                                      // nIntRegs == 0, nFloatRegs == 0
                        typeCode = 0x8;                         // one unused eightbyte
                }
            }
        } else if (param instanceof Union) {
            UnionLayout layoutStrategy = new UnionLayout((Union)param, 2, false);
            int typeId;
            if (layoutStrategy.assignRegisters()) {
                int nIntRegs = layoutStrategy.getIntRegisters();
                int nFloatRegs = layoutStrategy.getFloatRegisters();
                // Unions over 8 bytes are checked in order: integer pair, float pair, integer
                // mixed, other mixed. Shorter unions are integer if any integer register is used.
                // A failed assignment leaves the code at 0.
                if (param.getLength() > 8) {
                    if (nIntRegs > 1) {
                        typeId = 0x80 | 0x8;
                    } else
                        if (nFloatRegs > 1) {
                            typeId = 0x40 | 0x8;
                        } else
                            if (nIntRegs > 0) {
                                typeId = 0x20 | 0x8;
                            } else
                                typeId = 0x10 | 0x8;
                } else {
                    if (nIntRegs > 0) {   // int
                        typeId = 0x4 | 0x8;
                    } else {            // float
                        typeId = 1 | 0x8;
                    }
                }
                return typeId;
            }
        }

        return typeCode;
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

        // The layout is the count, then per argument its type id and the argument. Structures
        // described by toValueList get 6 and their value list. Other id-5 values get 5, their
        // length and the argument.
        list.add(new UInt32(nargs));
        for (int i = 0; i < nargs; ++i) {
            Parameter param = args[i];
            int typeId = getTypeId(param);
            if (typeId == 5) {
                List complexType = toValueList(param, false);
                if (complexType != null) {
                    list.add(new UInt32(6));    // passed as eightbytes (up to 16 bytes)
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

        if (result != null) {   // there is a result
            int resultInfo = getTypeCode(result);
            // The flags are tested from 0x80 down, so the highest set bit picks the id 12, 11, 10
            // or 9. A one-eightbyte code has none of these bits and is sent as the code itself.
            if (resultInfo == 0) {  // not pair of eightbytes
                resultInfo = getTypeId(result);
            } else {                // one or two eightbytes
                if ((resultInfo & 0x80) != 0)       // two eightbytes, integer class
                    resultInfo = 12;
				else if ((resultInfo & 0x40) != 0)  // two eightbytes, float class
                    resultInfo = 11;
                else if ((resultInfo & 0x20) != 0)  // two eightbytes, mixed layout
                    resultInfo = 10;
                else if ((resultInfo & 0x10) != 0)  // two eightbytes, mixed layout
                    resultInfo = 9;
            }
            list.add(new UInt32(resultInfo));
            // Only id 5 is followed by the result's length.
            if (resultInfo == 5) {
                int size = result.getLength();
                list.add(new UInt32(size));
            }
        } else {            // no result
            // A UInt32 of -1 marks a call without a result.
            list.add(new UInt32(-1));
        }

        for (int i = 0; i < nargs; ++i) {
            Parameter param = args[i];
            int typeId = getTypeId(param);
            if (typeId == 5) {
                // The callee variant holds no argument objects, only ids, lengths and value lists.
                List complexType = toValueList(param, true);
                if (complexType != null) {
                    list.add(new UInt32(6));    // passed as eightbytes (up to 16 bytes)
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
