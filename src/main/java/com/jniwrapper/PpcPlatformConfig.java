/*
 * Platform settings for the 32-bit PowerPC native library. It uses ParameterTypes to build both
 * the call info and the callback info.
 */
package com.jniwrapper;

public class PpcPlatformConfig implements PlatformAdapter
{

    public String getNativeLibraryName()
    {
        return "jniwrap_ppc";
    }

    public String getFullNativeLibraryName()
    {
        return "libjniwrap_ppc.so";
    }

    public int prepareReturnParameterFlags(Parameter returnValue)
    {
        return 0;
    }

    public Parameter[] prepareFunctionCallParameters(Parameter[] parameters)
    {
        return ParameterTypes.buildArrayInfo(parameters);
    }

    public byte[] generateCallbackParametersInfo(Parameter result, Parameter[] parameters)
    {
        Parameter[] pi = ParameterTypes.buildCallInfo(result, parameters);

        // Every descriptor gets a fixed 4-byte slot: pi.length << 2 is four bytes per entry, and
        // entry i is pushed at i << 2. Three descriptors, for example, fill 12 bytes at offsets 0,
        // 4 and 8.
        byte[] parameterData = new byte[pi.length << 2];

        DataBuffer buffer = DataBufferFactory.getInstance().createArrayBuffer(parameterData);

        for (int i = 0; i < pi.length; i++)
        {
            Parameter p = pi[i];
            p.push(buffer, i << 2, false);
        }

        return parameterData;
    }
}
