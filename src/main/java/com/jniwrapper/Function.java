package com.jniwrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * A native function. invoke writes the arguments into a call buffer of its own, describes the
 * argument and return types to the native side, which makes the call through libffi, and then
 * reads back what the callee filled. Nothing is shared between calls, so one Function may be
 * invoked from several threads at once.
 */
public class Function
{
    public static final byte defaultCallingConvention = PlatformContext.getDefaultCallingConvention();

    // type codes understood by the native call
    private static final int TYPE_VOID = 0;
    private static final int TYPE_UINT8 = 1;
    private static final int TYPE_SINT8 = 2;
    private static final int TYPE_UINT16 = 3;
    private static final int TYPE_SINT16 = 4;
    private static final int TYPE_UINT32 = 5;
    private static final int TYPE_SINT32 = 6;
    private static final int TYPE_UINT64 = 7;
    private static final int TYPE_SINT64 = 8;
    private static final int TYPE_FLOAT = 9;
    private static final int TYPE_DOUBLE = 10;
    private static final int TYPE_LONGDOUBLE = 11;
    private static final int TYPE_POINTER = 12;
    // followed by the member count and the member types
    private static final int TYPE_STRUCT = 13;

    private final long handle;

    public Function(Library library, String functionName)
    {
        this(lookup(library, functionName), defaultCallingConvention);
    }

    /**
     * Calls on Linux use the platform's one calling convention, so callingConvention is not kept.
     */
    public Function(long address, byte callingConvention)
    {
        this.handle = address;
    }

    private static long lookup(Library library, String functionName)
    {
        long address = getFunctionHandle(library.getLibID(), functionName);
        if (address == 0)
        {
            throw new NoSuchFunctionException(functionName);
        }
        return address;
    }

    /**
     * Has no effect: see the constructor.
     */
    public void setCallingConvention(byte callingConvention)
    {
    }

    /**
     * Calls the function. A null return value means void. Pointer arguments have their referenced
     * objects written before the call and read back after it.
     */
    public void invoke(Parameter returnValue, Parameter... arguments)
    {
        Parameter[] args = arguments == null ? new Parameter[0] : arguments;
        Parameter result = returnValue == null ? null : returnValue.asReturnValue();

        List types = new ArrayList();
        describe(result, types);
        int[] offsets = new int[args.length];
        int size = 0;
        for (int i = 0; i < args.length; i++)
        {
            offsets[i] = size;
            size += align(Math.max(args[i].getLength(), Pointer.POINTER_LENGTH), 8);
            describe(args[i], types);
        }
        int[] typeCodes = new int[types.size()];
        for (int i = 0; i < typeCodes.length; i++)
        {
            typeCodes[i] = ((Integer) types.get(i)).intValue();
        }

        byte[] argBytes = new byte[size];
        DataBuffer argBuffer = new ByteArrayBuffer(argBytes);
        for (int i = 0; i < args.length; i++)
        {
            args[i].pushData(argBuffer, offsets[i], false);
        }
        byte[] resultBytes = new byte[align(Math.max(result == null ? 0 : result.getLength(), 16), 8)];

        invokeFunction(handle, typeCodes, argBytes, offsets, resultBytes);

        for (int i = 0; i < args.length; i++)
        {
            args[i].popData(argBuffer, offsets[i], false);
        }
        if (result != null)
        {
            result.popData(new ByteArrayBuffer(resultBytes), 0, true);
        }
    }

    private static int align(int value, int alignment)
    {
        return (value + alignment - 1) / alignment * alignment;
    }

    /**
     * Appends the type codes of a value as the call passes it.
     */
    private static void describe(Parameter parameter, List types)
    {
        if (parameter == null)
        {
            types.add(Integer.valueOf(TYPE_VOID));
        }
        else if (parameter instanceof DelegatingParameter)
        {
            describe(((DelegatingParameter) parameter).getValueObject(), types);
        }
        else if (parameter instanceof PointerParameter || parameter instanceof ComplexArray
                || parameter instanceof StringArrayParameter)
        {
            types.add(Integer.valueOf(TYPE_POINTER));
        }
        else if (parameter instanceof Structure)
        {
            Parameter[] members = ((Structure) parameter).getMembers();
            types.add(Integer.valueOf(TYPE_STRUCT));
            types.add(Integer.valueOf(members.length));
            for (int i = 0; i < members.length; i++)
            {
                describe(members[i], types);
            }
        }
        else if (parameter instanceof PrimitiveArray)
        {
            PrimitiveArray array = (PrimitiveArray) parameter;
            types.add(Integer.valueOf(TYPE_STRUCT));
            types.add(Integer.valueOf(array.getElementCount()));
            for (int i = 0; i < array.getElementCount(); i++)
            {
                describe(array.getElement(i), types);
            }
        }
        else if (parameter instanceof AbstractFloat)
        {
            int length = parameter.getLength();
            types.add(Integer.valueOf(length == 4 ? TYPE_FLOAT : length == 8 ? TYPE_DOUBLE : TYPE_LONGDOUBLE));
        }
        else
        {
            describeInteger(parameter.getLength(), parameter instanceof FixedWidthInteger && ((FixedWidthInteger) parameter).isUnsigned(), types);
        }
    }

    /**
     * Integers by width; any other width is passed as that many bytes.
     */
    private static void describeInteger(int length, boolean unsigned, List types)
    {
        switch (length)
        {
            case 1:
                types.add(Integer.valueOf(unsigned ? TYPE_UINT8 : TYPE_SINT8));
                break;
            case 2:
                types.add(Integer.valueOf(unsigned ? TYPE_UINT16 : TYPE_SINT16));
                break;
            case 4:
                types.add(Integer.valueOf(unsigned ? TYPE_UINT32 : TYPE_SINT32));
                break;
            case 8:
                types.add(Integer.valueOf(unsigned ? TYPE_UINT64 : TYPE_SINT64));
                break;
            default:
                types.add(Integer.valueOf(TYPE_STRUCT));
                types.add(Integer.valueOf(length));
                for (int i = 0; i < length; i++)
                {
                    types.add(Integer.valueOf(TYPE_UINT8));
                }
                break;
        }
    }

    private static native long getFunctionHandle(long libID, String functionName);

    static native void unloadFunc(long libID, long functionHandle);

    /**
     * typeCodes holds the return type then one type per argument; argument i is at offsets[i] in
     * args. The result is copied into result, which is at least as long as the returned value.
     */
    private static native void invokeFunction(long functionHandle, int[] typeCodes, byte[] args, int[] offsets, byte[] result);
}
