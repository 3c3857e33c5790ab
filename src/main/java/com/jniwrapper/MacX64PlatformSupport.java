package com.jniwrapper;

public class MacX64PlatformSupport extends LinuxX64PlatformSupport {

    public String getNativeLibraryName() {
        return "jniwrap";
    }

    public String getFullNativeLibraryName() {
        return "libjniwrap.jnilib";
    }

    public int prepareReturnParameterFlags(Parameter parameter) {
        return ParameterHelperMacOsIntel64.getTypeCode(parameter);
    }

    public Parameter[] prepareFunctionCallParameters(Parameter[] parameters) {
        return ParameterHelperMacOsIntel64.buildArrayInfo(parameters);
    }

    public byte[] generateCallbackParametersInfo(Parameter returnValue, Parameter[] parameters) {
        Parameter[] params = ParameterHelperMacOsIntel64.buildCallInfo(returnValue, parameters);
        int offset = 0;
        int[] offsets = new int[params.length];
        for (int i = 0; i < params.length; i++) {
            offsets[i] = offset;
            offset += params[i].getAlignedLength();
        }
        byte[] info = new byte[offset];
        DataBuffer buffer = DataBufferFactory.getInstance().createArrayBuffer(info);
        for (int i = 0; i < params.length; i++) {
            params[i].pushData(buffer, offsets[i], false);
        }
        return info;
    }
}
