package com.jniwrapper;

public class ProcessEntry extends Structure {

    private UInt32 size = new UInt32();
    private UInt32 threadCount = new UInt32();
    private UInt32 processId = new UInt32();
    private UInt32 defaultHeapId = new UInt32();
    private UInt32 processUsageCount = new UInt32();
    private Pointer.Void moduleId = new Pointer.Void();
    private UInt32 parentProcessId = new UInt32();
    private Pointer.Void flags = new Pointer.Void();
    private Str description = new Str(256);
    private Str exePath = new Str(260);

    public ProcessEntry() {
        // The native layout follows this member order with alignment 8. Reordering the members
        // changes the field offsets.
        init(new Parameter[]{
            size,
            threadCount,
            processId,
            defaultHeapId,
            processUsageCount,
            moduleId,
            parentProcessId,
            flags,
            description,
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
