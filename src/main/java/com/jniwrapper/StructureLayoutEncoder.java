/*
 * Turns a structure's members into tagged slot entries and decides whether they fit within
 * callConvention registers. The constructor flattens primitive arrays into their elements.
 * assignRegisters then walks the members, calling encodeNext on each; that call may consume the
 * following member as well. items receives a leading counter and then the entries, and the counter
 * is filled with the number of tags only when every member encodes.
 */
package com.jniwrapper;

/**
 * Flattens a structure's members and classifies them into slots. Each slot adds a type tag, and
 * unless reversed is set, the value that goes with it. pendingBytes counts the bytes used in a
 * partly filled 8-byte slot.
 */
public class StructureLayoutEncoder extends StackLayout
{
    /**
     * Position of the member being encoded. The assignRegisters loop and encodeNext share it, and
     * encodeNext advances it past any member it consumes together with the current one.
     */
    private int index;
    /**
     * Counts tag entries added to items, not values, so it stays the same whether or not reversed
     * is set.
     */
    private int slotCount;
    private int pendingBytes;
    /**
     * When set, a member of id 3 followed by one of id 1, 7 or 8 makes encoding fail instead of
     * merging the two.
     */
    private boolean stackOnly = false;

    public StructureLayoutEncoder(Structure structure, int callConvention, boolean reversed)
    {
        super(structure.getMembers(), callConvention, reversed);

        // Each primitive array counts as its element count, and anything else counts as one.
        int expandedParametersCount = 0;
        for (int i = 0; i < parameters.length; i++)
        {
            if (parameters[i] instanceof PrimitiveArray)
            {
                PrimitiveArray pa = ((PrimitiveArray) parameters[i]);
                expandedParametersCount += pa.getElementCount();
            }
            else
            {
                expandedParametersCount++;
            }
        }

        // The members are replaced only when flattening increases the count. With nothing but
        // one-element arrays, parameters stays as it was, arrays included.
        if (expandedParametersCount > parameters.length)
        {
            Parameter[] expanded = new Parameter[expandedParametersCount];
            int j = 0;
            for (int i = 0; i < parameters.length; i++)
            {
                if (parameters[i] instanceof PrimitiveArray)
                {
                    PrimitiveArray pa = ((PrimitiveArray) parameters[i]);
                    // Only one level is flattened: each element is taken as returned by
                    // getElement.
                    for(int k=0; k<pa.getElementCount(); k++)
                    {
                        expanded[j++] = pa.getElement(k);
                    }
                }
                else
                {
                    expanded[j++] = parameters[i];
                }
            }
            parameters = expanded;
        }
    }

    public void setStackOnly(boolean stackOnly)
    {
        this.stackOnly = stackOnly;
    }

    // Encodes the member at index; returns false when it cannot be encoded.
    private boolean encodeNext()
    {
        int parametersCount = parameters.length;

        // The type id chosen by the STYPES_MAPPING lookup picks how the member is packed. Ids
        // outside the listed cases fail.
        int typeId = ParameterTypes.lookupTypeId(parameters[index], ParameterHelperMacOsIntel64.STYPES_MAPPING);
        switch (typeId)
        {
            case -2:
            {
                // A run of consecutive bit fields is handled in one step. index moves to the last
                // one, and only that field's mask is encoded.
                while (index + 1 < parametersCount && parameters[index + 1] instanceof BitField)
                {
                    index++;
                }

                BitField bitField = (BitField)parameters[index];

                byte[] mask = bitField.getMask().getBytes();
                int bytesUsed = mask.length;

                for (int i = 0; i < bytesUsed; i++)
                {
                    // Every mask byte becomes its own tag 7 entry. A 4-byte mask, for example,
                    // adds four tags and 4 pending bytes.
                    items.add(new Int32(7));
                    if (!reversed)
                    {
                        items.add(new Int8(mask[i]));
                    }
                    slotCount++;
                }

                pendingBytes += bytesUsed;
                // A bit field run that fills 8 bytes closes the slot and carries any extra bytes
                // over.
                if (pendingBytes >= 8)
                {
                    intRegisters++;
                    pendingBytes -= 8;
                }
                
                break;
            }
            case -1:
            case 0:
            case 2:
            {
                // These ids need a whole fresh slot. A partly filled slot makes encoding fail, as
                // when an id 1 member of length 2 precedes one of id 2.
                if (pendingBytes != 0)
                {
                    return false;
                }

                intRegisters++;
                items.add(new Int32(2));
                if (!reversed)
                {
                    items.add(parameters[index]);
                }
                slotCount++;
                break;
            }
            case 1:
            case 7:
            case 8:
            {
                if (pendingBytes == 0)
                {
                    // At the start of a slot, a member of id 1, 7 or 8 followed by an id 3 member
                    // is merged with it into one 64-bit value tagged 2.
                    if (
                        index + 1 < parametersCount &&
                        pendingBytes < 8 &&
                        ParameterTypes.lookupTypeId(parameters[index + 1], ParameterHelperMacOsIntel64.STYPES_MAPPING) == 3
                        )
                    {
                        items.add(new Int32(2));
                        if (!reversed)
                        {
                            // The first member is written at offset 0 and the next at offset 4 of
                            // an 8-byte scratch array, which is then read back as a single Int64.
                            byte[] data = new byte[8];

                            parameters[index].write(data, 0);
                            parameters[index + 1].write(data, 4);

                            Int64 param = new Int64();
                            param.read(data, 0);

                            items.add(param);
                        }

                        // Skips the merged partner, so the loop's own increment moves on to the
                        // member after it.
                        index++;
                        floatRegisters++;
                        slotCount++;
                        return true;
                    }
                }

                // Otherwise the member joins the current slot, and assignRegisters checks
                // afterwards whether the slot overflowed past 8 bytes.
                pendingBytes += parameters[index].getLength();
                items.add(new Int32(typeId));
                if (!reversed)
                {
                    items.add(parameters[index]);
                }
                slotCount++;
                break;
            }
            case 3:
            {
                // An id 3 member that is not last must merge with the member after it. Any partly
                // filled slot is closed first by charging one integer register.
                if (index + 1 < parametersCount)
                {
                    switch (ParameterTypes.lookupTypeId(parameters[index + 1], ParameterHelperMacOsIntel64.STYPES_MAPPING))
                    {
                        case 1:
                        case 7:
                        case 8:
                        {
                            if (stackOnly)
                            {
                                return false;
                            }
                            if (pendingBytes != 0)
                            {
                                pendingBytes = 0;
                                intRegisters++;
                            }

                            items.add(new Int32(2));
                            if (!reversed)
                            {
                                byte[] data = new byte[8];

                                parameters[index].write(data, 0);
                                parameters[index + 1].write(data, 4);

                                Int64 param = new Int64();
                                param.read(data, 0);

                                items.add(param);
                            }

                            index++;
                            floatRegisters++;
                            slotCount++;
                            return true;
                        }
                        // Two id 3 members in a row combine into one DoubleFloat tagged 4. For ids
                        // 3, 3, 4 this gives two tag 4 entries, two float registers and a counter
                        // of 2.
                        case 3:
                        {
                            if (pendingBytes != 0)
                            {
                                pendingBytes = 0;
                                intRegisters++;
                            }

                            items.add(new Int32(4));
                            if (!reversed)
                            {
                                byte[] data = new byte[8];

                                parameters[index].write(data, 0);
                                parameters[index + 1].write(data, 4);

                                DoubleFloat param = new DoubleFloat();
                                param.read(data, 0);

                                items.add(param);
                            }

                            index++;
                            floatRegisters++;
                            slotCount++;
                            return true;
                        }
                        // Any other kind of member after an id 3 member cannot be encoded.
                        default:
                        {
                            return false;
                        }
                    }
                }

                // A final id 3 member shares the current slot when 1 to 4 bytes are already
                // pending, and is tagged 1 instead of 3.
                if (pendingBytes > 0 && pendingBytes<=4)
                {
                    pendingBytes += parameters[index].getLength();

                    items.add(new Int32(1));
                    if (!reversed)
                    {
                        items.add(parameters[index]);
                    }
                }
                else
                {
                    // Otherwise any partial slot is closed and the member takes a float register
                    // by itself.
                    intRegisters += (pendingBytes > 0) ? 1 : 0;
                    pendingBytes = 0;
                    floatRegisters++;
                    items.add(new Int32(typeId));
                    if (!reversed)
                    {
                        items.add(parameters[index]);
                    }
                }
                slotCount++;
                break;
            }
            case 4:
            {
                // Id 4 needs an empty slot, just as the integer ids do.
                if (pendingBytes != 0)
                {
                    return false;
                }

                items.add(new Int32(typeId));
                if (!reversed)
                {
                    items.add(parameters[index]);
                }
                floatRegisters++;
                slotCount++;
                break;
            }
            default:
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true when every member encodes, no slot exceeds 8 bytes and the register total never
     * passes callConvention. items is not cleared here, so each call appends a new counter and new
     * entries. A false return leaves whatever entries were already added, with the counter unset.
     */
    public boolean assignRegisters()
    {
        slotCount = 0;
        pendingBytes = 0;
        intRegisters = 0;
        floatRegisters = 0;

        Int32 counter = new Int32();
        // The counter is added before the entries it counts and receives its value at the end.
        items.add(counter);

        for (index = 0; index < parameters.length; index++)
        {
            if (!encodeNext())
            {
                return false;
            }

            // For example, 6 pending bytes followed by a 4-byte member give 10, which fails.
            if (pendingBytes > 8)
            {
                return false;
            }

            // Exactly 8 bytes fills the slot, which is charged as one integer register.
            if (pendingBytes == 8)
            {
                intRegisters++;
                pendingBytes = 0;
            }

            if (intRegisters + floatRegisters > callConvention)
            {
                return false;
            }
        }

        counter.setValue(slotCount);

        // A trailing partial slot still uses a register. It is counted after the limit check, so
        // it is not tested against callConvention.
        if (pendingBytes > 0)
        {
            pendingBytes = 0;
            intRegisters++;
        }

        return true;
    }
}
