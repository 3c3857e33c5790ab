/*
 * Static native accessors that read and write bytes, 16-, 32- and 64-bit integers, byte ranges,
 * pointers and callback references at a byte offset inside a native data buffer named by its
 * handle; the class initializer prepares the native side first.
 */
package com.jniwrapper;

public final class MemoryManager13 
{
    /**
     * Runs before any of these natives is first called; the wrapper library must already be
     * loaded, or the JVM cannot link the methods and throws UnsatisfiedLinkError.
     */
    static
    {
        Library.ensureNativeCode();
        RuntimeConfig.getInstance().validate();
    }
    
    public static native void writeByte(long dataBufferHandle, int offset, byte value);
    public static native byte readByte(long dataBufferHandle, int offset);
    public static native void writeInt16(long dataBufferHandle, int offset, short value);
    public static native short readInt16(long dataBufferHandle, int offset);
    public static native void writeInt32(long dataBufferHandle, int offset, int value);
    public static native int readInt32(long dataBufferHandle, int offset);
    public static native void writeInt64(long dataBufferHandle, int offset, long value);
    public static native long readInt64(long dataBufferHandle, int offset);
    public static native void writeByteArray(long dataBufferHandle, int offset, byte value[], int srcOffset, int length);
    public static native void readByteArray(long dataBufferHandle, int offset, byte value[], int dstOffset, int length);
    public static native void writePointer(long dataBufferHandle, int offset, long value);
    public static native long readPointer(long dataBufferHandle, int offset);
    public static native void writeCallbackReference(long dataBufferHandle, int offset, long primitiveID);
    public static native long readCallbackReference(long dataBufferHandle, int offset);

}
