/*
 * Turns Java parameter lists into flat lists of UInt32 codes, and sometimes values, that describe
 * calls and callbacks. buildArrayInfo and buildCallInfo both emit a count and then a type id per
 * parameter. Parameters with id 5 go through describeAggregate, which returns a layout list for
 * structures and unions of 1 to 16 bytes, or null, in which case id 5 and the byte length are
 * written instead. getTypeCode gives small aggregates a numeric code, which buildCallInfo folds
 * into a smaller return id. The static block also changes the inherited typeIds map, so every user
 * of that map sees the LongInt entry.
 */
package com.jniwrapper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Utility class used to generate serialised representations of call and callback parameters.
 */
public class CallbackArgumentEncoder extends ParameterTypes
{
    /**
     * Starts as a copy of typeIds, after which the puts below add or override entries: BitField
     * gets -2, Char, Int8 and UInt8 get 7, and Int16, UInt16, WideChar, ShortInt and UShortInt get
     * 8.
     */
    public static final Map flagsByType = new HashMap();

    static {
        // Must come before putAll so that flagsByType also gets LongInt as 2; this put changes the
        // shared typeIds map itself, not only this class's copy.
        typeIds.put(LongInt.class, new Integer(2));
        flagsByType.putAll(typeIds);
        flagsByType.put(BitField.class, new Integer(-2));
        flagsByType.put(Char.class, new Integer(7));
        flagsByType.put(Int8.class, new Integer(7));
        flagsByType.put(UInt8.class, new Integer(7));
        flagsByType.put(Int16.class, new Integer(8));
        flagsByType.put(UInt16.class, new Integer(8));
        flagsByType.put(WideChar.class, new Integer(8));
        flagsByType.put(ShortInt.class, new Integer(8));
        flagsByType.put(UShortInt.class, new Integer(8));
    }

    /**
     * Checks that a structure contains no elements of floating or unknown type.
     */
    private static boolean hasNoFloatMembers(Parameter[] members)
    {
        // Recurses into nested structures and primitive arrays, so a rejected leaf anywhere in the
        // tree fails the whole test. Leaf ids -1, 3 and 4 are rejected, and an empty member list
        // passes.
        for (int i = 0; i < members.length; ++i) {
            if (members[i] instanceof Structure) {
                if (!hasNoFloatMembers(((Structure)members[i]).getMembers()))
                    return false;
            } else if (members[i] instanceof PrimitiveArray) {
                if (!hasNoFloatMembers(((PrimitiveArray)members[i]).toParameterArray()))
                    return false;
            } else {
                int type = lookupTypeId(members[i], typeIds);
                if ((type == -1) || (type == 3) || (type == 4))
                    return false;
            }
        }
        return true;
    }

    /**
     * Checks if a structure contains elements of floating type only.
     */
    private static boolean hasOnlyFloatMembers(Parameter[] members)
    {
        // Walks the tree the same way as hasNoFloatMembers, but a leaf passes only with id 3 or 4,
        // so an unknown id (-1) fails here as well; an empty list passes.
        for(int i = 0; i < members.length; ++i) {
            if (members[i] instanceof Structure) {
                if (!hasOnlyFloatMembers(((Structure)members[i]).getMembers()))
                    return false;
            } else if (members[i] instanceof PrimitiveArray) {
                if (!hasOnlyFloatMembers(((PrimitiveArray)members[i]).toParameterArray()))
                    return false;
            } else {
                int type = lookupTypeId(members[i], typeIds);
                if ((type != 3) && (type != 4))
                    return false;
            }
        }
        return true;
    }
    
    public static List describeAggregate(Parameter arg, boolean allowDouble)
    {
        // A null argument counts as length 0 and yields null, as do arguments over 16 bytes and
        // any argument that is neither a Structure nor a Union.
        int length = arg == null ? 0 : arg.getLength();
        if (length > 0 && length <= 16)
        {
            if (arg instanceof Structure) {
                // A 16-byte structure passing this test is split into two 8-byte halves read from
                // a byte snapshot of its current value. The result is Int32(2), then Int32(2) and
                // the first half, then Int32(2) and the second half. The float-only branch below
                // builds the same shape but puts 4 before each half.
                if((length == 16) && hasNoFloatMembers(((Structure)arg).getMembers())) {
                    byte[] data = Parameter.toByteArray(arg);
                    Int64 left = new Int64();
                    left.read(data, 0);
                    Int64 right = new Int64();
                    right.read(data, 8);
                    List layout = new LinkedList();
                    layout.add(new Int32(2));
                    layout.add(new Int32(2));
                    layout.add(left);
                    layout.add(new Int32(2));
                    layout.add(right);
                    return layout;
                } else if((length == 16) && hasOnlyFloatMembers(((Structure)arg).getMembers())) {
                    byte[] data = Parameter.toByteArray(arg);
                    Int64 left = new Int64();
                    left.read(data, 0);
                    Int64 right = new Int64();
                    right.read(data, 8);
                    List layout = new LinkedList();
                    layout.add(new Int32(2));
                    layout.add(new Int32(4));
                    layout.add(left);
                    layout.add(new Int32(4));
                    layout.add(right);
                    return layout;
                } else {
                    // Other structures go to the layout analyzer. A failed analysis yields null,
                    // which makes both callers fall back to id 5 with the byte length.
                    StructureLayoutAnalyzer analyzer = new StructureLayoutAnalyzer((Structure)arg, 2, allowDouble);
                    if (analyzer.analyzeLayout()) {
                        return analyzer.getItems();
                    }
                    else
                        return null;
                }
            } else if(arg instanceof Union) {
                UnionLayoutChecker checker = new UnionLayoutChecker((Union)arg, 2, allowDouble);
                if(checker.checkLayout())
                    return checker.getItems();
                else
                    return null;
            }
        }
        return null;
    }

    public static int getTypeCode(Parameter arg)
    {
        // Returns 0 when no code applies: for null, empty or over-16-byte arguments, for types
        // other than Structure and Union, and for aggregates whose layout check fails.
        int length = arg == null ? 0 : arg.getLength();
        if (length > 0 && length <= 16)
        {
            if (arg instanceof Structure) {
                long typeCode;
                if (length == 16 && hasNoFloatMembers(((Structure)arg).getMembers())) {
                    return 136;
                } else if (length == 16 && hasOnlyFloatMembers(((Structure)arg).getMembers())) {
                    return 72;
                }
                StructureLayoutAnalyzer analyzer = new StructureLayoutAnalyzer((Structure)arg, 2, false);
                boolean isPurePod = analyzer.analyzeLayout();
                int intRegs = analyzer.getIntRegisters();
                int doubleRegs = analyzer.getFloatRegisters();
                // The code is 8 plus a count bit. Two float registers give 8|64 = 72 and one gives
                // 8|1 = 9; two integer registers give 8|128 = 136 and one gives 8|4 = 12. For a
                // mixed structure the second layout item decides: a value of 4 gives 24, any other
                // value gives 40.
                if (isPurePod)
                    if (intRegs > 0 && doubleRegs > 0) {
                        long size = ((Int32)(analyzer.getItems().get(1))).getValue();
                        if (size == 4)
                            typeCode = 24;
                        else
                            typeCode = 40;
                    } else if (doubleRegs > 0) {
                        typeCode = 8L | (doubleRegs == 2 ? 64L : 1L);
                    } else if (intRegs > 0) {
                        typeCode = 8L | (intRegs == 2 ? 128L : 4L);
                    } else {
                        typeCode = 8L;
                    }
                else
                    return 0;
                return (int)typeCode;
            } else if(arg instanceof Union) {
                UnionLayoutChecker checker = new UnionLayoutChecker((Union)arg, 2, false);
                boolean isPurePod = checker.checkLayout();
                if(!isPurePod)
                    return 0;
                int intRegs = checker.getIntRegisters();
                int doubleRegs = checker.getFloatRegisters();
                int typeCode;
                // Unions over 8 bytes are tested in priority order. For example, two integer and
                // two float registers give 136, because intRegs is checked first. Unions of at
                // most 8 bytes give 12 if any integer register is used, and 9 otherwise.
                if (arg.getLength() > 8) {
                    if (intRegs > 1)
                        typeCode = 136;
                    else if (doubleRegs > 1)
                        typeCode = 72;
                    else if (intRegs > 0)
                        typeCode = 40;
                    else
                        typeCode = 24;
                } else {
                    if (intRegs > 0)
                        typeCode = 12;
                    else
                        typeCode = 9;
                }
                return typeCode;
            }
        }
        return 0;
    }

    /**
     * Builds a serialised representation of a set of call parameters that can be interpreted by the native
     * library.
     *
     * @param parameters The array whose informational description is required.
     * @return An array of <code>Parameter</code> linked data elements, each of which represents a parameter.
     */
    public static Parameter[] buildArrayInfo(Parameter[] parameters)
    {
        List paramList = new LinkedList();
        // A null array is encoded as the single count 0, the same as an empty array.
        if (parameters == null) 
            paramList.add(new UInt32(0));
        else
        {
            final int elementCount = parameters.length;
            paramList.add(new UInt32(elementCount));
            for (int i = 0; i < elementCount; i++)
            {
                Parameter param = parameters[i];
                int typeId = getTypeId(param);
                // For id 5 with a layout, the layout items replace the parameter object, so the
                // parameter itself is not appended. Without a layout, id 5 is followed by the byte
                // length and then the parameter. For example, two non-aggregate arguments give [2,
                // id0, p0, id1, p1].
                if(typeId == 5){
                    List layout = describeAggregate(param, false);
                    if ( layout != null){
                        paramList.add(new UInt32(6));
                        paramList.addAll(layout);
                    } else {
                    	int len = param.getLength();
                        paramList.add(new UInt32(typeId));
                        paramList.add(new UInt32(len));
                        paramList.add(param);
                    }
                } else {
                    paramList.add(new UInt32(typeId));
                    paramList.add(param);
                }
            }
        }
        Parameter[] params = new Parameter[paramList.size()];
        paramList.toArray(params);
        return params;
    }

    /**
     * Builds a serialised representation of a set of call parameters that can be interpreted by the native
     * library.
     *
     * @param returnType The type of the value that the <code>Callback</code> will return, or <code>null</code> if nothing
     * is returned.
     * @param parameters The parameters that will be passed to the callback when it is called.
     * @return An array of <code>Parameter</code> linked data elements, each of which represents a parameter.
     */

    public static Parameter[] buildCallInfo(Parameter returnType, Parameter[] parameters)
    {
        List paramList = new LinkedList();
        // Unlike buildArrayInfo, no parameter objects are appended, so the list holds only counts,
        // ids and lengths, plus whatever items aggregate layouts contain.
        int elementCount = parameters == null ? 0 : parameters.length;
        paramList.add(new UInt32(elementCount));
        if (returnType != null)
        {
            // A nonzero code is folded by its highest bit among 0x80 to 0x10: 136 becomes 12, 72
            // becomes 11, 40 becomes 10 and 24 becomes 9. The codes 12 and 9 have none of those
            // bits and stay as they are. A zero code falls back to the plain type id.
            int returnInfo = getTypeCode(returnType);
            if(returnInfo == 0){
                returnInfo = getTypeId(returnType);
            }else if((returnInfo & 0x80) != 0){
                returnInfo = 12;
            }else if((returnInfo & 0x40) != 0){
                returnInfo = 11;
            }else if((returnInfo & 0x20) != 0){
                returnInfo = 10;
            }else if((returnInfo & 0x10) != 0){
                returnInfo = 9;
            }
            paramList.add(new UInt32(returnInfo));
            // Only an id-5 return, meaning one with no usable code, also carries its byte length.
            if (returnInfo == 5)
            {
                int length = returnType.getLength();
                paramList.add(new UInt32(length));
            }
        }
        else
            paramList.add(new UInt32(-1));

        for (int i = 0; i < elementCount; i++)
        {
            Parameter param = parameters[i];
            int typeId = getTypeId(param);
            if(typeId == 5) {
                // Callback argument layouts are analysed with allowDouble true, whereas
                // buildArrayInfo passes false.
                List layout = describeAggregate(param, true);
                if ( layout != null) {
                    paramList.add(new UInt32(6));
                    paramList.addAll(layout);
                } else {
                	int len = param.getLength();
                    paramList.add(new UInt32(typeId));
                    paramList.add(new UInt32(len));
                }
            } else {
                paramList.add(new UInt32(typeId));
            }
        }

        Parameter[] params = new Parameter[paramList.size()];
        paramList.toArray(params);
        return params;
    }
}
