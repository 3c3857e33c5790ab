package com.jniwrapper;

public class ModuleEntry extends Structure {

    private UInt32 size = new UInt32();
    private UInt32 moduleId = new UInt32();
    private UInt32 processId = new UInt32();
    private UInt32 globalUsageCount = new UInt32();
    private UInt32 processUsageCount = new UInt32();
    private Pointer.Void baseAddress = new Pointer.Void();
    private UInt32 baseSize = new UInt32();
    private Pointer.Void moduleHandle = new Pointer.Void();
    private Str moduleName = new Str(256);
    private Str exePath = new Str(260);

    public ModuleEntry() {
        // The native layout follows this member order with alignment 8. Reordering the members
        // changes the field offsets.
        init(new Parameter[]{
            size,
            moduleId,
            processId,
            globalUsageCount,
            processUsageCount,
            baseAddress,
            baseSize,
            moduleHandle,
            moduleName,
            exePath,
        }, (short) 8);
        // This must come after init, because the length is known only once the members are laid
        // out.
        size.setValue(getLength());
    }

    public long getProcessUsageCount() {
        return processUsageCount.getValue();
    }

    public String getExePath() {
        return exePath.getValue();
    }
}
