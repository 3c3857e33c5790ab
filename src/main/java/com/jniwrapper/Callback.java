/*
 * Turns a Java object into a native function pointer that native code can call. init records the
 * parameter and return prototypes and stores platform-specific meta information in native memory.
 * write or toPointer lazily creates the native instance whose handle is handed out, and dispose
 * releases it. On each call, enterPoint reads the arguments into parameters at aligned offsets,
 * runs callback, writes outputs back and returns a freshly allocated return-value buffer. If calls
 * overlap on the shared field parameters, the outer call's values are saved on a stack and
 * restored afterwards.
 */
package com.jniwrapper;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Callback extends Parameter implements PointerParameter {
    private final static Logger logger = LoggerFactory.getLogger(Callback.class);
    /**
     * init checks this value, so a convention of 1 must be set before init for the Pointer.Void
     * return substitution to happen.
     */
    private byte callingConvention = Function.defaultCallingConvention;
    /**
     * One-element array that serves both as the count of enterPoint calls in progress and as that
     * counter's lock; a count above 1 marks an overlapping call.
     */
    private final int[] nestingDepth = new int[] {0};
    /**
     * Stack whose newest entry is at index 0: saveState inserts there and restoreState removes
     * from there, so the two calls pair up last-in, first-out.
     */
    private final List savedStates = new LinkedList(); // List<ByteArrayPair>
    private Parameter[] parameters;
    private Parameter returnValue;
    /**
     * Zero means no native instance exists yet: write and toPointer create one on demand, and
     * dispose resets this to zero.
     */
    private long nativeFunctionHandle = 0;

    /**
     * When true, every call reuses the shared parameters and returnValue objects. When false, each
     * call gets clones and the shared objects are never overwritten.
     */
    private boolean useFieldsForCallbackParameters = true;

    /**
     * Taken from the return value's getHandle in init, for example 4 for a Char return.
     */
    private long _resultFlags = 0;
    /**
     * This data is created for platform dependent callback support library
     */
    private byte[] callbackParametersInfo = null;
    /**
     * Native copy of callbackParametersInfo. It stays null when the platform produces no info, in
     * which case getCallbackMetaInfo returns 0.
     */
    private MemoryBuffer metaInfoBuffer;

    public Callback() {
        super(null, 0);
        // The native library must be loaded before any native method of this class can run.
        Library.ensureNativeCode();
    }

    public Callback(Parameter[] parameters, Parameter returnValue) {
        this();
        init(parameters, returnValue);
    }

    public boolean isUseFieldsForCallbackParameters() {
        return useFieldsForCallbackParameters;
    }

    public final void setUseFieldsForCallbackParameters(boolean useFieldsForCallbackParameters) {
        this.useFieldsForCallbackParameters = useFieldsForCallbackParameters;
    }

    public final void init(Parameter[] parameters, Parameter returnValue) {
        if ((returnValue != null) && (returnValue instanceof Pointer.OutOnly)) {
            throw new IllegalArgumentException("Class Pointer.OutOnly cannot be used as return parameter");
        }

        this.parameters = parameters;
        // With convention 1 and no return value, a Pointer.Void stands in, so writeParameters
        // still allocates and returns a return buffer.
        if ((returnValue == null) && (callingConvention == 1)) {
            returnValue = new Pointer.Void();
        }
        this.returnValue = returnValue;

        // The info is generated from the final return value, after any substitution.
        callbackParametersInfo = PlatformContext.getPlatformSupport().generateCallbackParametersInfo(this.returnValue, this.parameters);
        if (callbackParametersInfo != null) {
            metaInfoBuffer = DataBufferFactory.getInstance().allocateMemoryBuffer(callbackParametersInfo.length);
            metaInfoBuffer.writeByteArray(0, callbackParametersInfo);
        }

        if (returnValue != null) {
            // Uses the local value, which by now equals this.returnValue, including a substituted
            // Pointer.Void.
            _resultFlags = returnValue.getHandle();
        }
    }

    public Parameter[] getParameters() {
        return parameters;
    }

    public Parameter getReturnValue() {
        return returnValue;
    }

    private Parameter[] getEffectiveParameters() {
        if (useFieldsForCallbackParameters) {
            return parameters;
        }
        return copyParameters();
    }

    private Parameter getEffectiveReturnValue() {
        if (useFieldsForCallbackParameters) {
            return returnValue;
        }
        return createReturnValueByFields();
    }

    abstract public void callback();

    // called from native callback stub
    private long enterPoint(long argsDataBuffer, int bufferSize) {

        // The counter is raised before any work and lowered in the outer finally, so an exception
        // anywhere still restores it.
        boolean isNestedCall;
        synchronized (nestingDepth) {
            nestingDepth[0]++;
            isNestedCall = nestingDepth[0] > 1;
        }

        try {

            // Wraps the native argument memory of bufferSize bytes. Parameters are read from it
            // and written back to it at the same offsets.
            MemoryBuffer argsBuffer = DataBufferFactory.getInstance().createExternParameterBuffer(argsDataBuffer, bufferSize);

            // Only the shared field objects need protecting. Clones made in the other mode belong
            // to this call alone.
            if (useFieldsForCallbackParameters && isNestedCall) {
                synchronized (savedStates) {
                    saveState();
                }
            }
            try {

                // copy parameters if needed
                Parameter[] parameters = getEffectiveParameters();
                Parameter returnValue = getEffectiveReturnValue();

                readParameters(parameters, argsBuffer);

                try {
                    // An exception from user code is only logged here, so output parameters and
                    // the return value are still written back.
                    callback(parameters, returnValue);
                } catch (Throwable e) {
                    System.err.println("Callback " + this.getClass().getName() + " has failed: " + e.getMessage());
                    logger.error("", e);
                }

                // Returns the address of the return buffer, or 0 when there is no return value.
                return writeParameters(parameters, returnValue, argsBuffer);
            } finally {
                // Runs after writeParameters has copied this call's results, so restoring the
                // outer call's values cannot clobber them.
                if (useFieldsForCallbackParameters && isNestedCall) {
                    synchronized (savedStates) {
                        restoreState();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            logger.error("", e);
            // Any failure, including one while reading or writing arguments, yields 0 to the
            // native caller.
            return 0;
        } finally {
            synchronized (nestingDepth) {
                nestingDepth[0]--;
            }
        }
    }


    public void callback(Parameter[] parameters, Parameter returnValue) {
        // When field mode is off, this does nothing, so a subclass must override this method to
        // receive the per-call clones.
        if (useFieldsForCallbackParameters)
            callback();
    }

    private Parameter[] copyParameters() {
        Parameter[] p = new Parameter[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            p[i] = cloneParameter(parameters[i]);
        }
        return p;
    }

    /**
     * Pointers are copied deeply: a Pointer to a Char becomes a new Pointer to a cloned Char. Only
     * a Pointer with no referenced object is cloned directly.
     */
    private Parameter cloneParameter(Parameter parameter) {
        if (parameter instanceof Pointer) {
            Pointer ptr = (Pointer) parameter;

            Parameter referencedObject = ptr.getReferencedObject();

            if (referencedObject != null) {
                Parameter referencedObjectClone = cloneParameter(referencedObject);

                return new Pointer(referencedObjectClone);
            } else {
                return (Parameter) ptr.clone();
            }
        }

        return (Parameter) parameter.clone();
    }

    public Parameter createReturnValueByFields() {
        if (returnValue != null)
            return (Parameter) returnValue.clone();
            else
                return null;
    }

    /**
     * Outputs are pushed at the same aligned offsets readParameters used. The return value is
     * copied into a new parameter buffer of its aligned length, and that buffer's address is
     * returned.
     */
    private static long writeParameters(Parameter[] parameters, Parameter returnValue, DataBuffer argsBuffer) {

        int offset = 0;

        // write output
        if (parameters != null) {
            for (int i = 0; i < parameters.length; i++) {
                parameters[i].pushData(argsBuffer, offset, true);
                // The offset advance must match readParameters exactly, or later outputs land on
                // the wrong arguments.
                offset += PlatformContext.getAlignedParameterLength(parameters[i]);
            }
        }

        if (returnValue != null) {
            int length = returnValue.getAlignedLength();

            MemoryBuffer buffer = DataBufferFactory.getInstance().allocateParameterBuffer(length);
            returnValue.pushData(buffer, 0, false);
            return buffer.getHandle();
        }

        return 0;
    }

    private static void readParameters(Parameter[] parameters, DataBuffer buffer) {

        if (parameters == null)
            return;

        int offset = 0;

        // read input
        for (int i = 0; i < parameters.length; i++) {
            parameters[i].popData(buffer, offset, true);
            offset += PlatformContext.getAlignedParameterLength(parameters[i]);
        }
    }

    /**
     * A pointer is saved as its address, cast to Pointer.Void, not as the data it points to.
     * Requires parameters to be non-null; a missing return value saves nothing.
     */
    public void saveState() {
        byte[][] bytes = new byte[parameters.length][];

        for (int i = 0; i < parameters.length; i++) {
            Parameter parameter;
            // A pointer is saved as its address only, so a pointer keeps its target address but
            // not the target's contents.
            if ((parameter = parameters[i]) instanceof Pointer)  {
                Pointer.Void v = new Pointer.Void();
                ((Pointer)parameter).castTo(v);
                bytes[i] = Parameter.toByteArray(v);
            } else {
                bytes[i] = Parameter.toByteArray(parameter);
            }
        }

        byte[] header = returnValue == null ? null : Parameter.toByteArray(returnValue);

        ByteArrayPair pair = new ByteArrayPair(bytes, header);

        // Inserting at the front makes the latest snapshot the first one restoreState removes.
        savedStates.add(0, pair);
    }

    /**
     * Pops the newest saved state and does nothing if the stack is empty. A missing return value
     * restores nothing.
     */
    public void restoreState() {
        if (savedStates.isEmpty())
            return;

        ByteArrayPair pair = (ByteArrayPair) savedStates.remove(0);

        for (int i = 0; i < parameters.length; i++) {
            Parameter parameter;
            if ((parameter = parameters[i]) instanceof Pointer) {
                Pointer.Void bytesV = new Pointer.Void();
                bytesV.read(pair.getBlocks()[i], 0);

                // Casting the saved address back rewrites the pointer parameter's own address.
                bytesV.castTo((Pointer)parameter);
            } else {
                parameter.read(pair.getBlocks()[i], 0);
            }
        }

        if (returnValue != null)
            returnValue.read(pair.getHeader(), 0);
    }

    private int getReturnValueLength() {
        return (returnValue == null) ? 0 : returnValue.getLength();
    }

    private int getParametersLength() {
        if (parameters == null)
            return 0;

        int length = 0;
        short parameterAlignment = PlatformContext.getParameterAlignment();

        for (int i = 0; i < parameters.length; i++) {
            // Each length is rounded up to the alignment: with alignment 4, a 1-byte parameter
            // takes 4 and a 5-byte one takes 8.
            length += ((parameters[i].getLength() + parameterAlignment - 1) / parameterAlignment) * parameterAlignment;
        }

        return length;
    }

    private long getCallbackMetaInfo() {

        if (callbackParametersInfo == null)
            return 0;

        return metaInfoBuffer.getHandle();
    }

    private native long createNativeFunctionInstance();

    private static native void releaseNativeFunctionInstance(long nativeFunctionHandle);

    public int getLength() {
        // A callback always occupies one pointer-sized slot, whatever its own parameters are.
        return Pointer.POINTER_LENGTH;
    }

    public Object clone() {
        // Because cloning throws, copyParameters fails if a Callback is itself among the
        // parameters when field mode is off.
        throw new UnsupportedOperationException();
    }

    public void dispose() {
        // Safe to call twice: the handle is zeroed, so the second call does nothing.
        if (nativeFunctionHandle != 0) {
            releaseNativeFunctionInstance(nativeFunctionHandle);
            nativeFunctionHandle = 0;
        }
    }

    public void write(DataBuffer buffer, int offset, boolean clear) {
        if (nativeFunctionHandle == 0) {
            nativeFunctionHandle = createNativeFunctionInstance();
        }
        // Writes the native instance handle, not any Java data, into the argument slot.
        buffer.writeCallbackReference(offset, nativeFunctionHandle);
    }

    public void read(DataBuffer buffer, int offset, boolean clear) {
    }

    public final void setCallingConvention(byte value) {
        // Zero selects the default convention rather than being stored as is.
        if (value == 0) {
            callingConvention = Function.defaultCallingConvention;
        } else {
            callingConvention = value;
        }
    }

    public byte getCallingConvention() {
        return callingConvention;
    }

    public String getDebugInfo() {
        return "Callback";
    }

    //--- PointerParameter

    public Pointer.Void toPointer() {
        if (nativeFunctionHandle == 0) {
            nativeFunctionHandle = createNativeFunctionInstance();
        }
        return new Pointer.Void(nativeFunctionHandle);
    }

    public boolean isNull() {
        // Returns true without creating a native instance when none exists yet. Otherwise it
        // checks the instance's address.
        return nativeFunctionHandle == 0 ? true : toPointer().isNull();
    }

}
