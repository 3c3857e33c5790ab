package com.jniwrapper.util;

import com.jniwrapper.Function;
import com.jniwrapper.Library;
import com.jniwrapper.NoSuchFunctionException;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.UInt16;
import com.jniwrapper.UInt32;

/**
 * The util class for detecting CPU capabilities.
 */
public class ProcessorInfo
{
    /**
     * Created lazily by getInstance. detect() fills this object through the static field, so the
     * field must be assigned before detect() runs.
     */
    private static ProcessorInfo instance;

    private int maxBasicLevel;
    private long frequency;
    private int family;
    private int model;
    private int stepping;
    private int type;
    private int extendedFamily;
    private int extendedModel;
    private int extendedStepping;

    private boolean fpu;
    private boolean mmx;
    private boolean sse;
    private boolean sse2;
    private boolean sse3;
    private boolean em64t;

    private boolean mmxPlus;
    private boolean threeDNow;
    private boolean threeDNowPlus;
    private boolean amd64;

    private String vendor;
    private String processorName;

    private int maxExtendedLevel;
    private int brandIndex;

    private ProcessorInfo()
    {
    }

    /**
     * Reads leaves 0x80000002 to 0x80000004. Each leaf gives 16 characters (4 registers of 4
     * bytes, in eax, ebx, ecx, edx order), so the name is 48 characters before trimming. It
     * overwrites all four registers passed in.
     */
    private void readBrandString(UInt32 eax, UInt32 ebx, UInt32 ecx, UInt32 edx, UInt16 brandId) {
        StringBuffer sb = new StringBuffer();

        eax.setValue(0x80000002);
        ebx.setValue(0);
        ecx.setValue(0);
        edx.setValue(0);
        callCpuid(eax, ebx, ecx, edx, brandId);
        appendRegisterChars(eax.getValue(), sb);
        appendRegisterChars(ebx.getValue(), sb);
        appendRegisterChars(ecx.getValue(), sb);
        appendRegisterChars(edx.getValue(), sb);

        eax.setValue(0x80000003);
        ebx.setValue(0);
        ecx.setValue(0);
        edx.setValue(0);
        callCpuid(eax, ebx, ecx, edx, brandId);
        appendRegisterChars(eax.getValue(), sb);
        appendRegisterChars(ebx.getValue(), sb);
        appendRegisterChars(ecx.getValue(), sb);
        appendRegisterChars(edx.getValue(), sb);

        eax.setValue(0x80000004);
        ebx.setValue(0);
        ecx.setValue(0);
        edx.setValue(0);
        callCpuid(eax, ebx, ecx, edx, brandId);
        appendRegisterChars(eax.getValue(), sb);
        appendRegisterChars(ebx.getValue(), sb);
        appendRegisterChars(ecx.getValue(), sb);
        appendRegisterChars(edx.getValue(), sb);

        // String.trim removes every char at or below U+0020 from both ends, so zero bytes padding
        // the brand string are dropped along with spaces.
        processorName = sb.toString().trim();
    }

    /**
     * Returns the single <code>ProcessorInfo</code> instance that is initialized with the CPU information.
     * @return the instance of <code>ProcessorInfo</code>
     */
    public static synchronized ProcessorInfo getInstance()
    {
        // The object is assigned before detect() because detect() writes through the instance
        // field.
        if (instance == null) {
            instance = new ProcessorInfo();
            detect();
        }
        return instance;
    }

    private static void detect() {
        UInt32 eax = new UInt32();
        UInt32 ebx = new UInt32();
        UInt32 ecx = new UInt32();
        UInt32 edx = new UInt32();
        UInt16 brandId = new UInt16();
        // The frequency comes from a separate native call and does not depend on any CPUID result.
        instance.frequency = retrieveFrequency();

        // eax still holds its initial value here. The result gives maxBasicLevel in eax and the
        // 12-character vendor name spread over ebx, edx, ecx, which is why those registers are
        // appended in that order below.
        callCpuid(eax, ebx, ecx, edx, brandId);
        instance.maxBasicLevel = (int)eax.getValue();

        StringBuffer vendorBuf = new StringBuffer();
        appendRegisterChars(ebx.getValue(), vendorBuf);
        appendRegisterChars(edx.getValue(), vendorBuf);
        appendRegisterChars(ecx.getValue(), vendorBuf);
        instance.vendor = vendorBuf.toString();

        // Every request sets the leaf in eax and zeroes the other three registers, so each native
        // call starts from a known input.
        eax.setValue(0x80000000);
        ebx.setValue(0);
        ecx.setValue(0);
        edx.setValue(0);
        callCpuid(eax, ebx, ecx, edx, brandId);
        long tmp = eax.getValue();
        // Counted from 0x80000000, so 0x80000008 gives 8; a CPU without extended leaves gives a
        // negative value.
        instance.maxExtendedLevel = (int)(tmp - 0x80000000L);

        eax.setValue(0x00000001);
        ebx.setValue(0);
        ecx.setValue(0);
        edx.setValue(0);
        callCpuid(eax, ebx, ecx, edx, brandId);
        tmp = edx.getValue();
        // Each feature flag is one bit of the leaf-1 edx value, but SSE3, which is bit 0 of ecx.
        instance.fpu = (tmp & (1 << 0)) != 0;
        instance.mmx = (tmp & (1 << 23)) != 0;
        instance.sse = (tmp & (1 << 25)) != 0;
        instance.sse2 = (tmp & (1 << 26)) != 0;
        instance.sse3 = (ecx.getValue() & (1 << 0)) != 0;

        tmp = eax.getValue();
        // The leaf-1 eax layout is: bits 0-3 stepping, 4-7 model, 8-11 family, 12-15 type. For
        // example, 0x0F29 gives family 15, model 2, stepping 9, type 0.
        instance.family = (int)(tmp & 0xf00) >> 8;
        instance.model = (int)(tmp & 0xf0) >> 4;
        instance.stepping = (int)(tmp & 0xf);
        instance.type = (int)(tmp & 0xf000) >> 12;

        eax.setValue(0x80000001);
        ebx.setValue(0);
        ecx.setValue(0);
        edx.setValue(0);
        callCpuid(eax, ebx, ecx, edx, brandId);
        tmp = edx.getValue();
        // These flags come from edx of leaf 0x80000001, not leaf 1. Bit 29, long mode, is both
        // AMD64 and EM64T.
        instance.mmxPlus = (tmp & (1 << 22)) != 0;
        instance.amd64 = (tmp & (1 << 29)) != 0;
        instance.em64t = instance.amd64;
        instance.threeDNow = (tmp & (1 << 31)) != 0;
        instance.threeDNowPlus = (tmp & (1L << 30)) != 0;

        // brandId holds what the most recent call, leaf 0x80000001, wrote.
        instance.brandIndex = (int)brandId.getValue();
        tmp = eax.getValue();
        // Uses the same bit layout as the leaf-1 signature. These values must be taken before any
        // readBrandString call, because that call overwrites eax.
        instance.extendedFamily = (int)(tmp & 0xf00) >> 8;
        instance.extendedModel = (int)(tmp & 0xf0) >> 4;
        instance.extendedStepping = (int)(tmp & 0xf);

        // Older families get a fixed name. Other cases read the brand string, and for every vendor
        // except Intel they replace family, model and stepping with the extended values. The
        // switch has already picked its branch, so those replacements do not cause another
        // dispatch.
        if ("AuthenticAMD".equals(instance.vendor)) {
            switch (instance.family) {
                case 4:
                    instance.processorName = "AMD 486";
                    break;
                case 5:
                    if (instance.maxExtendedLevel > 4) {
                        instance.readBrandString(eax, ebx, ecx, edx, brandId);
                        instance.family = instance.extendedFamily;
                        instance.model = instance.extendedModel;
                        instance.stepping = instance.extendedStepping;
                    } else if (instance.model == 0) {
                        instance.processorName = "AMD K5";
                    } else {
                        instance.readBrandString(eax, ebx, ecx, edx, brandId);
                    }
                    break;
                default:
                    instance.readBrandString(eax, ebx, ecx, edx, brandId);
                    instance.family = instance.extendedFamily;
                    instance.model = instance.extendedModel;
                    instance.stepping = instance.extendedStepping;
                    break;
            }
        } else if ("GenuineIntel".equals(instance.vendor)) {
            switch (instance.family) {
                case 4:
                    instance.processorName = "Intel 486";
                    break;
                case 5:
                    if (instance.mmx) {
                        instance.processorName = "Intel Pentium(r) MMX(tm)";
                    } else {
                        instance.processorName = "Intel Pentium(r)";
                    }
                    break;
                default:
                    instance.readBrandString(eax, ebx, ecx, edx, brandId);
                    break;
            }
        } else if ("CyrixInstead".equals(instance.vendor)) {
            switch (instance.family) {
                case 4:
                    instance.processorName = "VIA Cyrix 4x86";
                    break;
                case 5:
                    instance.processorName = "VIA Cyrix 5x86";
                    break;
                default:
                    if (instance.maxExtendedLevel > 0) {
                        instance.readBrandString(eax, ebx, ecx, edx, brandId);
                        instance.family = instance.extendedFamily;
                        instance.model = instance.extendedModel;
                        instance.stepping = instance.extendedStepping;
                    } else if (instance.mmx) {
                        instance.processorName = "VIA Cyrix 6x86MII";
                    } else {
                        instance.processorName = "VIA Cyrix 6x86";
                    }
                    break;
            }
        } else {
            // For an unrecognised vendor, the brand string is read only when an extended level was
            // reported. Otherwise the name falls back to a fixed text.
            if (instance.maxExtendedLevel > 0) {
                instance.readBrandString(eax, ebx, ecx, edx, brandId);
                instance.family = instance.extendedFamily;
                instance.model = instance.extendedModel;
                instance.stepping = instance.extendedStepping;
            } else {
                instance.processorName = "Unknown CPU";
            }
        }
    }

    /**
     * Appends the low byte first, one char per byte. For example, 0x44434241 appends "ABCD". Zero
     * bytes are appended as '\0' chars.
     */
    private static void appendRegisterChars(long register, StringBuffer stringBuffer) {
        stringBuffer.append((char)(register & 0xff));
        stringBuffer.append((char)((register & 0xff00) >> 8));
        stringBuffer.append((char)((register & 0xff0000) >> 16));
        stringBuffer.append((char)((register & 0xff000000) >> 24));
    }

    private static void callCpuid(UInt32 eax, UInt32 ebx, UInt32 ecx, UInt32 edx, UInt16 brandId) {
        Function f;
        try {
            f = Library.getJNIWrapperLibrary().getFunction("_callCPUID@20");
        } catch (NoSuchFunctionException e) {
            f = Library.getJNIWrapperLibrary().getFunction(undecorateName("_callCPUID@20"));
        }
        // Each register is passed by pointer so the native side can write the result back into the
        // same UInt32 and UInt16 objects.
        f.invoke(null, new Parameter[] {
            new Pointer(eax), new Pointer(ebx), new Pointer(ecx), new Pointer(edx), new Pointer(brandId) });
    }

    /**
     * Drops the first character and everything from the last '@' on. For example, "_callCPUID@20"
     * becomes "callCPUID". The name must contain an '@' after index 0, or substring throws.
     */
    private static String undecorateName(String name) {
        return name.substring(1, name.lastIndexOf('@'));
    }

    private static long retrieveFrequency() {
        Function f;
        try {
            f = Library.getJNIWrapperLibrary().getFunction("_retrieveProcessorFrequency@0");
        } catch (NoSuchFunctionException e) {
            f = Library.getJNIWrapperLibrary().getFunction(undecorateName("_retrieveProcessorFrequency@0"));
        }
        UInt32 result = new UInt32();
        f.invoke(result);
        return result.getValue();
    }

    /**
     * Returns processor frequency in MHz
     * @return processor frequency in MHz
     */
    public long getFrequency()
    {
        return frequency;
    }

    /**
     * Returns processor family
     * @return processor family
     */
    public int getFamily()
    {
        return family;
    }

    /**
     * Returns processor model
     * @return processor model
     */
    public int getModel()
    {
        return model;
    }

    /**
     * Returns processor stepping
     * @return processor stepping
     */
    public int getStepping()
    {
        return stepping;
    }

    /**
     * Returns processor type
     * @return processor type
     */
    public int getType()
    {
        return type;
    }

    /**
     * Indicated if FPU is available in this processor.
     * @return <code>true</code> if FPU is available in this processor
     */
    public boolean hasFPU()
    {
        return fpu;
    }

    /**
     * Indicated if MMX is available in this processor.
     * @return <code>true</code> if MMX is available in this processor
     */
    public boolean hasMMX()
    {
        return mmx;
    }

    /**
     * Returns <code>true</code> if MMX+ is available in this processor
     * @return <code>true</code> if MMX+ is available in this processor
     */
    public boolean hasMMXPlus()
    {
        return mmxPlus;
    }

    /**
     * Returns <code>true</code> if 3DNow! is available in this processor
     * @return <code>true</code> if 3DNow! is available in this processor
     */
    public boolean has3DNow()
    {
        return threeDNow;
    }

    /**
     * Returns <code>true</code> if 3DNow!+ is available in this processor
     * @return <code>true</code> if 3DNow!+ is available in this processor
     */
    public boolean has3DNowPlus()
    {
        return threeDNowPlus;
    }

    /**
     * Returns <code>true</code> if the SSE (Streaming SIMD Extensions) extension is supported.
     * @return <code>true</code> if the SSE (Streaming SIMD Extensions) extension is supported
     */
    public boolean hasSSE()
    {
        return sse;
    }

    /**
     * Returns <code>true</code> if the SSE2 (Streaming SIMD Extensions 2) extension is supported.
     * @return <code>true</code> if the SSE2 (Streaming SIMD Extensions 2) extension is supported
     */
    public boolean hasSSE2()
    {
        return sse2;
    }

    /**
     * Returns <code>true</code> if the SSE3 (Streaming SIMD Extensions 3) extension is supported.
     * @return <code>true</code> if the SSE3 (Streaming SIMD Extensions 3) extension is supported
     */
    public boolean hasSSE3()
    {
        return sse3;
    }

    /**
     * Returns <code>true</code> if the EM64T extension is supported.
     * @return <code>true</code> if the EM64T extension is supported
     */
    public boolean hasEM64T()
    {
        return em64t;
    }

    /**
     * Returns <code>true</code> if AMD64 is available in this processor
     * @return <code>true</code> if AMD64 is available in this processor
     */
    public boolean hasAMD64()
    {
        return amd64;
    }

    /**
     * Returns the CPU vendor
     * @return the CPU vendor
     */
    public String getVendor()
    {
        return vendor;
    }

    /**
     * Returns the processor name
     * @return the processor name
     */
    public String getProcessorName()
    {
        return processorName;
    }

    /**
     * Returns the string representation of CPU info
     * @return the string representation of CPU info
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer("Processor info: [");
        sb.append("Vendor=").append(vendor).append("; ");
        sb.append("Processor Name=").append(processorName).append("; ");
        sb.append("Frequency=").append(frequency).append(" MHz; ");
        sb.append("FPU=").append(fpu).append("; ");
        sb.append("MMX=").append(mmx).append("; ");
        sb.append("MMXPlus=").append(mmxPlus).append("; ");
        sb.append("SSE=").append(sse).append("; ");
        sb.append("SSE2=").append(sse2).append("; ");
        sb.append("SSE3=").append(sse3).append("; ");
        sb.append("EM64T=").append(em64t).append("; ");
        sb.append("3DNow!=").append(threeDNow).append("; ");
        sb.append("3DNow!Plus=").append(threeDNowPlus).append("; ");
        sb.append("AMD64=").append(amd64).append("; ");
        sb.append("Family=").append(family).append("; ");
        sb.append("Model=").append(model).append("; ");
        sb.append("Stepping=").append(stepping).append("]");
        return sb.toString();
    }

    public static void main(String[] args) {
        ProcessorInfo info = ProcessorInfo.getInstance();

        System.out.println("CPU Info: " + info);
    }
}
