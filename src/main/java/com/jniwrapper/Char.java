package com.jniwrapper;

/**
 * Character data type.
 */
public class Char extends Parameter {
    /**
     * Defaults to '\0'.
     */
    public Char() {
        this('\0');
    }

    /**
     * Creates a Char object and sets its value.
     *
     * @param value a value to set.
     */
    public Char(char value) {
        super(new SingleValueBuffer(), 0);
        setValue(value);
    }

    /**
     * Copy constructor. Creates a new Char object with value of source.
     *
     * @param source source object
     * @throws NullPointerException if source is <code>null</code>.
     */
    public Char(Char source) {
        this(source.getValue());
    }

    /**
     * Returns value.
     *
     * @return value
     */
    public char getValue() {
        return (char) (getDataBuffer().readByte(getDataBufferOffset()) & 0xFF);
    }

    /**
     * Sets value.
     *
     * @param value a value to set.
     */
    public void setValue(char value) {
        // Accepts only 0 to 0xFF, because the value is stored in a single byte.
        if (value > 0x00FF) {
            throw new IllegalArgumentException("value must be less than 255");
        }
        getDataBuffer().writeByte(getDataBufferOffset(), (byte) value);
    }

    /**
     * {@inheritDoc}
     */
    public long getHandle() {
        return 4L;
    }

    /**
     * Returns length of value in bytes
     *
     * @return the length of value in bytes
     */
    public int getLength() {
        return 1;
    }

    public Object clone() {
        return new Char(this);
    }

    public Char toChar() {
        return new Char(getValue());
    }

    public boolean equals(Object obj) {
        if (obj instanceof Char) {
            return getValue() == ((Char) obj).getValue();
        } else {
            return super.equals(obj);
        }
    }

    /**
     * Hashes the character value, which is what equals compares.
     */
    public int hashCode() {
        return getValue();
    }

    public void write(DataBuffer buffer, int offset, boolean isCallback) {
        buffer.writeByte(offset, (byte) getValue());
    }

    public void read(DataBuffer buffer, int offset, boolean isCallback) {
        setValue((char) (buffer.readByte(offset) & 0xFF));
    }

    /**
     * Written only for outgoing calls. pop reads only inside callbacks, so a Char is never written
     * back.
     */
    public void push(DataBuffer buffer, int offset, boolean isCallback) {
        if (!isCallback) {
            buffer.writeByte(offset, (byte) getValue());
        }
    }

    public void pop(DataBuffer buffer, int offset, boolean isCallback) {
        if (isCallback) {
            setValue((char) (buffer.readByte(offset) & 0xFF));
        }
    }

    public String getDebugInfo() {
        return new StringBuffer().append(getClass().getName()).append(" value: ").append(String.valueOf(getValue())).toString();
    }

    public String toString() {
        return Character.toString(getValue());
    }
}
