package com.jniwrapper;

/**
 * A wrapper for a parameter to access it via an interface.
 *
 */
public abstract class DelegatingParameter extends Parameter {

    /**
     * An object where data is stored.
     */
    private Parameter valueObject;

    /**
     * The base class gets no buffer and zero length. All data lives in the wrapped parameter, so
     * it must be non-null before any other method is called.
     */
    public DelegatingParameter(Parameter parameter) {
        super(null, 0);
        valueObject = parameter;
    }

    /**
     * Visitor pattern.
     */
    public void acceptIOPerformer(IOPerformer performer, DataBuffer buffer, int offset, boolean direct, boolean own) {
        // Calls made through getValueObject() follow an override of that method. setDataBuffer,
        // getDataBuffer and getDataBufferOffset read the field directly.
        getValueObject().acceptIOPerformer(performer, buffer, offset, direct, own);
    }

    /**
     * Save data in this object in given data buffer.
     */
    public void setDataBuffer(DataBuffer dataBuffer, int index, boolean own) {
        valueObject.setDataBuffer(dataBuffer, index, own);
    }


    /**
     * Get data buffer where data is stored in this object.
     */
    public DataBuffer getDataBuffer() {
        return valueObject.getDataBuffer();
    }

    /**
     * Get offset in data buffer where data is stored in this object.
     */
    public int getDataBufferOffset() {
        return valueObject.getDataBufferOffset();
    }

    /**
     * Returns the object that will be used for storing of the data.
     *
     * @return the object that will be used for storing of the data with this parameter
     */
    public Parameter getValueObject()
    {
        return valueObject;
    }

    /**
     * Sets object that will be used for storing of the data.
     *
     * @param parameter the new value object
     */
    public void setValueObject(Parameter parameter)
    {
        // Swapping the delegate takes effect immediately; buffer and offset are then read from the
        // new object.
        valueObject = parameter;
    }

    public int getLength() {
        return getValueObject().getLength();
    }

    /**
     *
     * @param buffer
     *              A data buffer to put data from the parameter
     *
     * @param offset
     *              An offset in the data buffer from which the parameter
     *              should put its data
     *
     * @param update
     *              flag passed on to the value object
     */
    public void write(DataBuffer buffer, int offset, boolean update) {
        getValueObject().write(buffer, offset, update);
    }

    /**
     * Called during method execution to read data from original buffer
     * (data buffer was created in user defined paramters, and usually) and pass it to delegate
     */
    public void read(DataBuffer buffer, int offset, boolean update) {
        getValueObject().read(buffer, offset, update);
    }

    /**
     * Pushes data of the wrapped object to the buffer.
     *
     * @param buffer          Data buffer where delegated object's data should be stored.
     * @param offset          Starting offset.
     * @param calleeAllocated flag passed on to the value object
     */
    public void pushData(DataBuffer buffer, int offset, boolean calleeAllocated)
    {
        getValueObject().pushData(buffer, offset, calleeAllocated);
    }

    /**
     * Corresponds to the <code>pushData</code> method.
     */
    public void popData(DataBuffer dataBuffer, int offset, boolean calleeAllocated)
    {
        getValueObject().popData(dataBuffer, offset, calleeAllocated);
    }

    public void push(DataBuffer data, int offset, boolean allocated)
    {
        getValueObject().push(data, offset, allocated);
    }

    public void pop(DataBuffer data, int offset, boolean allocated)
    {
        getValueObject().pop(data, offset, allocated);
    }

    public String getDebugInfo()
    {
        return getValueObject().getDebugInfo();
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return getValueObject().toString();
    }
}
