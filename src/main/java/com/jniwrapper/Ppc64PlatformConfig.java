/*
 * Platform settings for the ppc64 native library. Returns no return-value flags and encodes call
 * parameters with CallParameterEncoder. Callback info is serialized by placing each descriptor
 * back to back, each taking its aligned length.
 */
package com.jniwrapper;

public class Ppc64PlatformConfig implements PlatformAdapter
{
    public String getNativeLibraryName()
    {
        return "jniwrap_ppc64";
    }

    public String getFullNativeLibraryName()
    {
        return "libjniwrap_ppc64.so";
    }

    public int prepareReturnParameterFlags(Parameter returnValue)
    {
        return 0;
    }

    public Parameter[] prepareFunctionCallParameters(Parameter[] parameters)
    {
        return CallParameterEncoder.buildArrayInfo(parameters);
    }

    public byte[] generateCallbackParametersInfo(Parameter result, Parameter[] parameters)
    {
        Parameter[] pi = CallParameterEncoder.buildCallInfo(result, parameters);

        int[] parameterOffsets = new int[pi.length];
        int[] parameterLengths = new int[pi.length];

        int neededMemory = 0;
        // Offsets are running sums of the aligned lengths. Lengths 8, 8 and 16 give offsets 0, 8
        // and 16 and a total of 32 bytes.
        for (int i = 0; i < pi.length; i++)
        {
            parameterOffsets[i] = neededMemory;
            parameterLengths[i] = pi[i].getAlignedLength();

            neededMemory += parameterLengths[i];
        }

        byte[] data = new byte[neededMemory];
        DataBuffer buffer = DataBufferFactory.getInstance().createParameterBuffer(data);

        for (int i = 0; i < pi.length; i++)
        {
            Parameter p = pi[i];
            // Each descriptor is pushed at its precomputed offset. The array returned is the same
            // one the buffer was created over.
            p.pushData(buffer, parameterOffsets[i], false);
        }

        return data;
    }
}
