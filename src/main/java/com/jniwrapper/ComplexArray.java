/*
 * Holds a list of Parameter elements laid out as a Structure, plus a prototype element cloned
 * whenever the array grows. Almost every data-buffer and I/O method first calls init again with
 * the current members and only then hands off to Structure. Outside callbacks the array is passed
 * by address through a lazily created Pointer to itself. Inside a callback its contents are popped
 * from the buffer in place.
 */
package com.jniwrapper;

/**
 * Class ComplexArray represents complex array
 */
public class ComplexArray extends Structure implements ArrayParameter {
    /**
     * Cloned to fill new slots in setElementCount. It also supplies the array's alignment
     * requirement.
     */
    private Parameter elementPrototype;
    /**
     * Created once by getArrayPointer and then reused for every by-address push and pop.
     */
    private Pointer arrayPointer = null;
    /**
     * Creates a new instance of ComplexArray based on array of parameters.
     *
     * @param members specifies members of array
     */
    public ComplexArray(Parameter[] members) {
        // The first member becomes the prototype, so an empty array throws
        // ArrayIndexOutOfBoundsException.
        initElements(members[0], members);
    }

    /**
     * Every member is cloned, and the first clone becomes the prototype; an empty array gets a clone
     * of the source's prototype.
     */
    private ComplexArray(ComplexArray array) {
        Parameter[] items = array.getMembers();
        Parameter[] newItems = new Parameter[items.length];
        for (int i = 0; i < newItems.length; i++) {
            // Each member is cloned, so a null member here throws NullPointerException.
            Parameter newItem = (Parameter) items[i].clone();
            newItems[i] = newItem;
        }
        initElements(newItems.length > 0 ? newItems[0] : (Parameter) array.elementPrototype.clone(), newItems);
    }

    /**
     * Creates a new instance of ComplexArray based on parameter prototype.
     *
     * @param prototype specifies prototype of array element
     * @param length    specifies length of array
     */
    public ComplexArray(Parameter prototype, int length) {
        Parameter[] elements = new Parameter[length];
        for (int i = 0; i < elements.length; i++) {
            // Every element is a clone, while the prototype object itself is kept only as the
            // prototype.
            elements[i] = (Parameter) prototype.clone();
        }
        initElements(prototype, elements);
    }

    private void initElements(Parameter prototype, Parameter[] elements) {
        elementPrototype = prototype;
        init(elements, (short) 1);
    }

    public void write(byte[] buffer, int offset) {
        throw new UnsupportedOperationException();
    }

    public Object clone() {
        return new ComplexArray(this);
    }

    public Parameter getElement(int index) {
        return getMember(index);
    }

    public void setElement(int index, Parameter parameter) {
        Parameter[] members = getMembers();
        // Writes straight into the array getMembers returns. The I/O methods call init with the
        // current members before laying out data.
        members[index] = parameter;
    }

    //--- IOPerformer

    public void setDataBuffer(DataBuffer dataBuffer, int offset, boolean shallow) {
        // Members are registered again before the buffer is bound to them.
        init(getMembers());
        super.setDataBuffer(dataBuffer, offset, shallow);
    }

    public void acceptIOPerformer(IOPerformer ioPerformer, DataBuffer buffer, int offset, boolean isCallback, boolean isOut) {
        init(getMembers());
        super.acceptIOPerformer(ioPerformer, buffer, offset, isCallback, isOut);
    }

    public void write(DataBuffer buffer, int offset, boolean isCallback) {
        init(getMembers());
        super.write(buffer, offset, isCallback);
    }

    public void read(DataBuffer buffer, int offset, boolean isCallback) {
        init(getMembers());
        super.read(buffer, offset, isCallback);
    }

    public void push(DataBuffer buffer, int offset, boolean isCallback) {
        init(getMembers());
        super.push(buffer, offset, isCallback);
    }

    public void pop(DataBuffer buffer, int offset, boolean isCallback) {
        init(getMembers());
        super.pop(buffer, offset, isCallback);
    }

    //============ ArrayParameter implementation ======================

    public int getElementCount() {
        return getMembers().length;
    }

    public Parameter[] toParameterArray() {
        return getMembers();
    }

    public void fromParameterArray(Parameter[] parameters) {
        // As in the public constructor, the first parameter becomes the prototype and an empty
        // array throws.
        initElements(parameters[0], parameters);
    }

    public String toString() {
        int elementCount = getElementCount();

        StringBuffer buf = new StringBuffer();
        buf.append(getClass().getName())
                .append(": \\\n")
                .append("    Array length in bytes: ")
                .append(getLength())
                .append(" \\\n")
                .append("    Entry class name: ")
                .append(elementCount > 0 ? getMember(0).getClass().getName() : "array is empty")
                .append(" \\\n")
                .append("    Entry count: ")
                .append(elementCount)
                .append(" \\\n")
                .append("    Entries: \\\n")
                .append("{\n");

        for (int i = 0; i < elementCount; i++) {
            Parameter parameter = getMember(i);
            // Nested element text is indented by 12 so it sits inside the braces.
            buf.append(indent(parameter.toString(), 12));
            buf.append("\n");
        }

        buf.append("}");

        return buf.toString();
    }

    /**
     * Sets element count. Should be used carefully, because it forces array
     * to initialize elements by prototype object.
     *
     * @param elementCount specifies number of array elements
     */
    public void forceElementCount(int elementCount) {
        setElementCount(elementCount);
    }

    public void setElementCount(int elementCount) {
        // An unchanged count keeps the existing elements rather than rebuilding them.
        if (elementCount == getElementCount()) {
            return;
        }
        Parameter[] oldElements = getMembers();
        Parameter[] newElements = new Parameter[elementCount];

        int oldLength = oldElements.length;
        int newLength = newElements.length;

        // Existing elements are kept by reference: growing from 3 to 5 keeps 3 and adds 2
        // prototype clones, and shrinking from 5 to 2 keeps the first 2.
        System.arraycopy(oldElements, 0, newElements, 0, Math.min(oldLength, newLength));

        for (int i = oldLength; i < newLength; i++) {
            newElements[i] = (Parameter) elementPrototype.clone();
        }

        initElements(elementPrototype, newElements);
    }

    public static void arrayCopy(ComplexArray src, ComplexArray dst) {
        int elementCount = src.getElementCount();
        // dst is resized first, then each slot is overwritten with a clone of the matching source
        // element. A null source element stays null.
        dst.setElementCount(elementCount);

        for (int i = 0; i < elementCount; i++) {
            Parameter srcItem = src.getElement(i);
            Parameter dstItem = srcItem != null ? (Parameter) srcItem.clone() : null;
            dst.setElement(i, dstItem);
        }
    }

    public int getAlignmentRequirement() {
        return elementPrototype.getAlignmentRequirement();
    }

    private Pointer getArrayPointer() {
        if (arrayPointer == null) {
            arrayPointer = new Pointer(this);
        }
        return arrayPointer;
    }

    public void pushData(DataBuffer buffer, int offset, boolean isCallback) {
        if (!isCallback) {
            // Outside callbacks the array's address is pushed through its Pointer. Inside a
            // callback nothing is pushed here.
            getArrayPointer().push(buffer, offset, isCallback);
        }
    }

    public void popData(DataBuffer buffer, int offset, boolean isCallback) {
        if (isCallback) {
            // Inside a callback the element data is read straight from the argument buffer into
            // the members.
            super.pop(buffer, offset, isCallback);
        } else {
            getArrayPointer().pop(buffer, offset, isCallback);
        }
    }
}
