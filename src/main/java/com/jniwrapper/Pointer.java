package com.jniwrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides representation for a native pointer.
 * A referenced object is mapped on native memory block
 * and the pointer is represented by native pointer to the memory block.
 * <p>If the pointer is created with {@link #Pointer(Class)}, the referenced
 * object is instantiated from the given class when the pointer is first read
 * from native memory, and its contents are read on the first call of
 * {@link #getReferencedObject()}.</p>
 */
public class Pointer extends Parameter implements PointerParameter
{
    private static final Logger logger = LoggerFactory.getLogger(Pointer.class);
    /**
     * Reading this constant runs PlatformContext initialization, and with it the native library
     * load, when Pointer is first initialized.
     */
    public static final int POINTER_LENGTH = PlatformContext.getPointerLength();
    private static final IOPerformer writeIOPerformer = new DefaultIOPerformer();
    private static final IOPerformer readIOPerformer = new PointerReadIOPerformer();
    private Parameter referencedObject;
    /**
     * Set by read() when the referenced object comes from parameterClass. getReferencedObject
     * performs the postponed read and clears it.
     */
    private boolean deferredRead = false;

    /**
     * Kept independent of memoryBuffer: a null pointer may still hold a block, but
     * getPointerHandle reports 0 while this flag is set.
     */
    private boolean nullFlag;
    private MemoryBuffer memoryBuffer;
    private Class parameterClass = null;

    /**
     * <p>Creates a new <code>Pointer</code> object supplied with a referenced object.</p>
     *
     * @param referencedObject Object to be referenced by a created
     *                         pointer. It should be of the last type to which the pointer is points
     *                         (e.g. "<b>Int*</b>", "<b>Char[10]*</b>" - <code>referencedParameter</code>
     *                         is "<b>Int</b>" and "<b>Char[10]</b>" consequently).
     */
    public Pointer(Parameter referencedObject)
    {
        this(referencedObject, false);
    }

    public void asTypedPointer(Pointer pointer)
    {
        castTo(pointer);
    }

    /**
     * Goes through a void pointer. castTo(Pointer.Void) first allocates and writes the referenced
     * object, then the target reads the resulting address.
     */
    public void castTo(Pointer pointer)
    {
        Pointer.Void pv = new Pointer.Void();
        castTo(pv);
        pv.castTo(pointer);
    }

    /**
     * <p>Creates a new <code>Pointer</code> object supplied with a referenced object.
     * If <code>nullFlag</code> is <code>true</code> then the resulted pointer will
     * have the value <code>null</code> else the pointer will be setup on a referenced
     * object.</p>
     *
     * @param referencedParameter Object to be referenced by a created
     *                            pointer. It should be of the last type to which the pointer is points
     *                            (e.g. "<b>Int*</b>", "<b>Char[10]*</b>" - <code>referencedParameter</code>
     *                            is "<b>Int</b>" and "<b>Char[10]</b>" consequently).
     * @param nullFlag            forces the <code>Pointer</code> to have the value 0x00000000.
     */
    public Pointer(Parameter referencedParameter, boolean nullFlag)
    {
        // The pointer's own address is never kept in a buffer of its own. It is only written into
        // buffers passed to write or writePointer.
        super(NullBuffer.getInstance(), 0);
        setReferencedObject(referencedParameter, nullFlag);
    }

    /**
     * Creates a copy of supplied pointer.
     */
    private Pointer(Pointer src)
    {
        // The copy shares the same referenced object but gets no memory block. One is allocated
        // the first time checkMemHandleLength runs on the copy.
        this(src.nullFlag ? null : src.referencedObject, src.nullFlag);
        parameterClass = src.parameterClass;
    }

    /**
     * <p>Creates a new null <code>Pointer</code> whose referenced object is of specified class.
     * The referenced object is instantiated when the pointer is read from native memory,
     * and its contents are read on the first call of {@link #getReferencedObject()}.</p>
     *
     * @param referencedClass <code>Parameter</code> subclass specifies the class of referenced object.
     */
    public Pointer(Class referencedClass)
    {
        super(NullBuffer.getInstance(), 0);

        if (referencedClass == null)
        {
            throw new IllegalArgumentException("Parameter class is null.");
        }
        // A class that is not a Parameter subclass is rejected here rather than at instantiation.
        if (!Parameter.class.isAssignableFrom(referencedClass))
        {
            throw new IllegalArgumentException(
                (new StringBuffer()).append("Parameter \"")
                    .append(referencedClass)
                    .append("\" is not JNIWrapper Parameter.").toString());
        }
        // Starts null with no object. setHandle instantiates parameterClass when a non-zero
        // address is read.
        setReferencedObject(null, true);
        parameterClass = referencedClass;
    }

    /**
     * Returns referenced object.
     */
    public Parameter getReferencedObject()
    {
        if (deferredRead)
        {
            readReferencedObject(false);
            deferredRead = false;
        }
        return referencedObject;
    }

    /**
     * Sets the referenced object. The pointer becomes null if the object is null.
     *
     * @param referencedObject new referenced object.
     * @see #setReferencedObject(Parameter, boolean)
     */
    public void setReferencedObject(Parameter referencedObject)
    {
        setReferencedObject(referencedObject, false);
    }

    /**
     * Sets the referenced object.
     *
     * @param referencedObject new referenced object.
     * @param nullFlag         forces the pointer to the NULL value.
     * @see Pointer#Pointer(com.jniwrapper.Parameter, boolean)
     */
    public void setReferencedObject(Parameter referencedObject, boolean nullFlag)
    {
        // Passing the current object leaves the memory block untouched and only updates the null
        // flag.
        if (this.referencedObject != referencedObject)
        {
            replaceReferencedObject(referencedObject);
        }

        // A null referenced object always makes the pointer null, whatever nullFlag says.
        this.nullFlag = nullFlag || referencedObject == null;
    }

    private void replaceReferencedObject(Parameter referencedObject)
    {
        // same length: the memory block is kept for the new object, the old object gets a copy of its data
        if (memoryBuffer != null && this.referencedObject != null && referencedObject != null && this.referencedObject.getLength() == referencedObject.getLength())
        {
            MemoryBuffer newBuffer = DataBufferFactory.getInstance().allocateMemoryBuffer(this.referencedObject.getLength());
            // The old object keeps its current values but stops sharing memory with the new
            // object.
            this.referencedObject.write(newBuffer, 0, false);
            this.referencedObject.setDataBuffer(newBuffer, 0, true);
        }
        else
        {
            // Dropping the block makes the next checkMemHandleLength allocate one sized for the
            // new object.
            setMemoryBuffer(null);
        }

        this.referencedObject = referencedObject;
    }

    /**
     * Checks if this pointer is null.
     *
     * @return whether this pointer is null or not.
     */
    public final boolean isNull()
    {
        return nullFlag;
    }

    /**
     * Sets this pointer to be null.
     *
     * @param nullFlag the nullFlag.
     */
    public final void setNull(boolean nullFlag)
    {
        // Only the flag changes. Clearing it requires a referenced object, because writes then
        // dereference it.
        this.nullFlag = nullFlag;
    }

    public int getLength()
    {
        return POINTER_LENGTH;
    }

    /**
     * Byte-array I/O is unsupported; pointers are transferred only through the DataBuffer
     * overloads.
     */
    public void write(byte arr[], int index)
    {
        throw new UnsupportedOperationException();
    }

    public void read(byte arr[], int index)
    {
        throw new UnsupportedOperationException();
    }

    public Object clone()
    {
        return new Pointer(this);
    }

    private int getReferencedBlockLength()
    {
        if (memoryBuffer == null)
        {
            return 0;
        }
        return memoryBuffer.getLength();
    }

    public long getPointerHandle()
    {
        if (isNull() || memoryBuffer == null)
        {
            return 0L;
        }
        return memoryBuffer.getHandle();
    }

    /**
     * The address must be written first: writePointer allocates or resizes the block that
     * writeReferencedObject then fills.
     */
    public void write(DataBuffer dbuf, int offset, boolean hierarchical)
    {
        writePointer(dbuf, offset);
        writeReferencedObject(hierarchical);
    }

    public void writePointer(DataBuffer dbuf, int offset)
    {
        checkMemHandleLength();
        dbuf.writePointer(offset, getPointerHandle());
    }

    public void read(DataBuffer dbuf, int offset, boolean hierarchical)
    {
        readPointer(dbuf, offset);

        // Contents of a class-based object are not read here but on the first getReferencedObject
        // call.
        if (parameterClass != null)
        {
            deferredRead = true;
            return;
        }
        readReferencedObject(hierarchical);
    }

    /**
     * Requires an existing memory block, which is dereferenced, and a non-zero handle. Clears the
     * null flag.
     */
    public void reallocate(long memHandle, int memLength)
    {
        if (memHandle == 0L)
        {
            throw new IllegalArgumentException("Reallocated block handle cannot be 0");
        }

        nullFlag = false;
        memoryBuffer.setupReallocation(memHandle, memLength);
    }

    public void readPointer(DataBuffer dbuf, int offset)
    {
        setHandle(dbuf.readPointer(offset));
    }

    /**
     * Zero only sets the null flag and keeps the old block. An address equal to the current handle
     * changes nothing. Any other address is wrapped as an external block sized to the referenced
     * object.
     */
    public void setHandle(long handle)
    {
        if (handle == 0L)
        {
            nullFlag = true;
        }
        else if (handle != getPointerHandle())
        {
            if (referencedObject == null && parameterClass != null)
            {
                try
                {
                    setReferencedObject((Parameter)parameterClass.newInstance());
                }
                catch (InstantiationException e)
                {
                    // Instantiation errors are only logged. The object then stays null and the
                    // check below throws IllegalStateException.
                    logger.error("", e);
                }
                catch (IllegalAccessException e)
                {
                    logger.error("", e);
                }
            }
            if (referencedObject == null)
            {
                throw new IllegalStateException("Referenced object is not assigned.");
            }

            setExternalSource(handle, referencedObject.getLength());
        }
    }

    public void asVoidPointer(Pointer.Void pv)
    {
        castTo(pv);
    }

    /**
     * The block is allocated and filled before its address is handed out, so the void pointer sees
     * current data.
     */
    public void castTo(Pointer.Void pv)
    {
        checkMemHandleLength();
        writeReferencedObject(false);
        pv.setValue(getPointerHandle());
    }

    /**
     * Wraps memory at a foreign address; no block is allocated here.
     */
    public void setExternalSource(long externalSourceHandle, int externalSourceLength)
    {
        nullFlag = false;
        setMemoryBuffer(DataBufferFactory.getInstance().createExternMemoryBuffer(externalSourceHandle, externalSourceLength));
    }

    /**
     * A hierarchical push writes only the referenced data, never the pointer's own address.
     */
    public void push(DataBuffer dbuf, int offset, boolean hierarchical)
    {
        if (!hierarchical)
        {
            super.push(dbuf, offset, hierarchical);
            return;
        }
        writeReferencedObject(hierarchical);
    }

    public void pop(DataBuffer dbuf, int offset, boolean hierarchical)
    {
        if (!hierarchical)
        {
            readReferencedObject(false);
        }
        else
        {
            read(dbuf, offset, true);
        }
    }

    /**
     * Null pointers need no block. An object of length 0 keeps an existing block at its old size.
     * Without a block, one of the object's length is allocated, possibly zero bytes.
     */
    public void checkMemHandleLength()
    {
        if (nullFlag)
        {
            return;
        }

        int referencedLength = referencedObject.getLength();
        if (memoryBuffer == null)
        {
            setMemoryBuffer(DataBufferFactory.getInstance().allocateMemoryBuffer(referencedLength));
        }
        else if (memoryBuffer.getLength() != referencedLength && referencedLength != 0)
        {
            memoryBuffer.resize(referencedLength);
        }
    }

    private void setMemoryBuffer(MemoryBuffer aMemoryBuffer)
    {
        memoryBuffer = aMemoryBuffer;
    }

    public void acceptIOPerformer(IOPerformer ioPerformer, DataBuffer dbuf, int offset, boolean forMembers, boolean hierarchical)
    {
        ioPerformer.doPointerIO(this, dbuf, offset, hierarchical);
    }

    /**
     * Requires a block when not null; callers run checkMemHandleLength first. The data always
     * starts at offset 0 of the block.
     */
    public void writeReferencedObject(boolean hierarchical)
    {
        if (!nullFlag)
        {
            // A postponed read is done first, so the unread object's defaults never overwrite the
            // native data.
            if (deferredRead)
            {
                getReferencedObject();
            }
            referencedObject.acceptIOPerformer(writeIOPerformer, memoryBuffer, 0, false, hierarchical);
        }
    }

    /**
     * True only for the same buffer instance at the same offset; equal contents do not count.
     */
    public static boolean refersToBuffer(Parameter param, DataBuffer dbuf, int bufferIndent)
    {
        if (dbuf == param.getDataBuffer() && bufferIndent == param.getDataBufferOffset())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public void readReferencedObject(boolean hierarchical)
    {
        if (nullFlag)
        {
            return;
        }

        referencedObject.acceptIOPerformer(readIOPerformer, memoryBuffer, 0, true, hierarchical);
    }

    /**
     * If either pointer has a block, the handles are compared, so two null pointers both give 0
     * and are equal. Otherwise the referenced objects are compared by identity.
     */
    public boolean equals(Object o)
    {
        if (o == null || !(o instanceof Pointer))
        {
            return false;
        }

        Pointer pointer = (Pointer)o;

        if (memoryBuffer != null || pointer.memoryBuffer != null)
        {
            long thisPointerHandle = getPointerHandle();
            long thatPointerHandle = pointer.getPointerHandle();
            if (thisPointerHandle == thatPointerHandle)
            {
                return true;
            }
        }
        else
        {
            if (referencedObject == pointer.referencedObject)
            {
                return true;
            }
        }

        return false;
    }

    public String getDebugInfo()
    {
        String referencedType = referencedObject == null ?
                "Unknown" :
                referencedObject.getClass().getName();
        StringBuffer buf = new StringBuffer();
        buf.append("Pointer: ")
            .append("\\\n    Referenced memory block length: ")
            .append(Integer.toString(getReferencedBlockLength()))
            .append(" \\\n    Referenced block address: ")
            .append(Long.toHexString(getPointerHandle()))
            .append(" \\\n    Referenced object type: ")
            .append(referencedType)
            .append(" \\\n    Referenced object: \\\n{\n")
            .append(indent(String.valueOf(referencedObject), 23))
            .append("\n}");
        return buf.toString();
    }

    public Class getParameterClass()
    {
        return parameterClass;
    }

    /**
     * Represents an untyped native pointer (void*).
     */
    public static class Void extends Parameter
        implements IntegerParameter, PointerParameter
    {

        /**
         * Create a pointer without assignment to some data
         */
        public Void()
        {
            this(0L);
        }

        /**
         * Create a pointer assigned to some data
         * @param data address of the data
         */
        public Void(long data)
        {
            // The address lives only in this object's own PointerBuffer at offset 0; getValue and
            // setValue always go through it.
            super(new PointerBuffer(), 0);
            setValue(data);
        }

        /**
         * Create a copy of the pointer
         * @param src other pointer
         */
        public Void(Pointer.Void src)
        {
            // Only the address is copied.
            this(src.getValue());
        }

        public int getLength()
        {
            return Pointer.POINTER_LENGTH;
        }

        public void write(DataBuffer target, int offset, boolean forMembers)
        {
            target.writePointer(offset, getValue());
        }

        public void read(DataBuffer source, int offset, boolean forMembers)
        {
            setValue(source.readPointer(offset));
        }

        public Object clone()
        {
            return new Pointer.Void(this);
        }

        /**
         * Set the address of the referenced data.
         */
        public void setValue(long value)
        {
            getDataBuffer().writePointer(getDataBufferOffset(), value);
        }

        /**
         * Returns the address of the referenced data.
         */
        public long getValue()
        {
            return getDataBuffer().readPointer(getDataBufferOffset());
        }

        public boolean isNull()
        {
            if (getValue() == 0L)
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        public String getDebugInfo()
        {
            StringBuffer buf = new StringBuffer();
            buf.append("(void*)0x").append(Long.toHexString(getValue()));
            return buf.toString();
        }

        /**
         * Creates a function at the referenced address with calling convention 0.
         * @return function
         */
        public Function asFunction()
        {
            // Passes 0, not PlatformContext.getDefaultCallingConvention().
            return asFunction((byte)0);
        }

        /**
         * Creates a function at the referenced address.
         * @param callingConvention calling convention of the referenced function
         * @return function
         */
        public Function asFunction(byte callingConvention)
        {
            return new Function(getValue(), callingConvention);
        }

        /**
         * Cast void pointer to the pointer of other type. The referenced data become available for
         * access via pointer of other type
         * @param pointer to be assigned
         */
        public void asTypedPointer(Pointer pointer)
        {
            castTo(pointer);
        }

        /**
         * Casts void pointer to the pointer of other type. The referenced data become available for
         * access via pointer of other type
         * @param pointer to be assigned
         */
        public void castTo(Pointer pointer)
        {
            // The target reads the address non-hierarchically. A zero address makes it null; otherwise
            // it wraps the memory with a block of its referenced object's length, or defers the
            // content read if it was created from a class.
            PointerBuffer pb = new PointerBuffer();
            write(pb, 0, false);
            pointer.read(pb, 0, false);
        }

        /**
         * Assign other void pointer for the same referenced data
         * @param voidPointer pointer that receives this address
         */
        public void castTo(Pointer.Void voidPointer)
        {
            voidPointer.setValue(getValue());
        }

        /**
         * Equality depends only on the address, and any subclass instance can be equal.
         */
        public boolean equals(Object o)
        {
            if (!(o instanceof Pointer.Void))
            {
                return false;
            }
            else if (getValue() == ((Pointer.Void)o).getValue())
            {
                return true;
            }
            else
            {
                return false;
            }

        }

        public int hashCode()
        {
            // Truncates to the low 32 bits. This stays consistent with equals, since equal addresses
            // give equal hashes.
            return (int)getValue();
        }

        public String toString()
        {
            return getDebugInfo();
        }


    }

    /**
     * This class represents pointer to constant parameter (pointer to
     * parameter declared as "const").
     * Behavior of this class is same as behavior of {@link Pointer}
     * class but it will not return updated referenced value after
     * function call.
     */
    public static class Const extends Pointer
    {

        public Const(Parameter referencedObject)
        {
            super(referencedObject);
        }

        public Const(Parameter aReferencedParameter, boolean aNullFlag)
        {
            super(aReferencedParameter, aNullFlag);
        }

        public Const(Pointer pointer)
        {
            super(pointer);
        }

        public Const(Class aParameterClass)
        {
            super(aParameterClass);
        }

        public Object clone()
        {
            return new Pointer.Const(this);
        }

        /**
         * A hierarchical write sends only the address. The referenced data is written only at the top
         * level.
         */
        public void write(DataBuffer dbuf, int offset, boolean hierarchical)
        {
            if (!hierarchical)
            {
                super.write(dbuf, offset, hierarchical);
            }
            else
            {
                writePointer(dbuf, offset);
            }
        }

        /**
         * Hierarchical pushes do nothing.
         */
        public void push(DataBuffer dbuf, int offset, boolean hierarchical)
        {
            if (!hierarchical)
            {
                write(dbuf, offset, hierarchical);
            }
        }

        /**
         * Non-hierarchical pops are skipped, so the referenced value is not read back after the call.
         */
        public void pop(DataBuffer dbuf, int offset, boolean hierarchical)
        {
            if (hierarchical)
            {
                super.pop(dbuf, offset, hierarchical);
            }
        }

    }

    /**
     * Instances of this class represent pointers to out only parameter.
     * Behavior of this class is same as behavior of {@link Pointer}
     * class but memory for referenced parameter will be allocated automatically.
     * Referenced parameter will be filled automatically by native library,
     * so it is necessary to allocate memory block for this parameter.
     */
    public static class OutOnly extends Pointer
    {

        public OutOnly(Parameter referencedObject)
        {
            super(referencedObject);
        }

        public OutOnly(Class aParameterClass)
        {
            super(aParameterClass);
        }

        private OutOnly(Pointer src)
        {
            super(src);
        }

        public Object clone()
        {
            return new Pointer.OutOnly(this);
        }

        /**
         * Non-hierarchical writes send only the address, since the native side fills the contents.
         */
        public void write(DataBuffer dbuf, int offset, boolean hierarchical)
        {
            if (hierarchical)
            {
                super.write(dbuf, offset, hierarchical);
            }
            else
            {
                writePointer(dbuf, offset);
            }
        }

        /**
         * Writes only the address at the top level; contents are written only when nested.
         */
        public void push(DataBuffer dbuf, int offset, boolean hierarchical)
        {
            if (!hierarchical)
            {
                writePointer(dbuf, offset);
            }
            else
            {
                writeReferencedObject(hierarchical);
            }
        }

        public void pop(DataBuffer dbuf, int offset, boolean hierarchical)
        {
            if (!hierarchical)
            {
                readReferencedObject(hierarchical);
            }
            else
            {
                // After reading the address, the referenced object gets a newly allocated block of its
                // own length.
                readPointer(dbuf, offset);
                allocateReferencedBuffer();
            }
        }

        private void allocateReferencedBuffer()
        {
            Parameter referencedObject = getReferencedObject();
            referencedObject.setDataBuffer(
                    DataBufferFactory.getInstance().allocateMemoryBuffer(referencedObject.getLength()),
                    0,
                    false);
        }
    }
}
