/*
 * Adapts calls for the AIX PowerPC build of the native library. Plain calls reuse the shared array
 * description, return values get no extra flags, and callback descriptions are packed into a byte
 * array that is handed back to the caller.
 */
package com.jniwrapper;

public class AixPpcPlatform implements PlatformAdapter
{
    public String getNativeLibraryName()
    {
        return "jniwrap_aixppc";
    }

    public String getFullNativeLibraryName()
    {
        return "libjniwrap_aixppc.a";
    }

    public int prepareReturnParameterFlags(Parameter returnType)
    {
        return 0;
    }

    public Parameter[] prepareFunctionCallParameters(Parameter[] args)
    {
        return ParameterTypes.buildArrayInfo(args);
    }

    public byte[] generateCallbackParametersInfo(Parameter returnType, Parameter[] parameters)
    {
        Parameter[] params = ParameterTypes.buildCallInfo(returnType, parameters);
        // Each description element gets a 4-byte slot, so three elements give 12 bytes, with
        // element i pushed at offset i*4.
        byte[] bytes = new byte[params.length << 2];
        DataBuffer buffer = DataBufferFactory.getInstance().createArrayBuffer(bytes);
        for (int i = 0; i < params.length; i++) {
            Parameter cur = params[i];
            cur.push(buffer, i << 2, false);
        }
        return bytes;
    }
}
