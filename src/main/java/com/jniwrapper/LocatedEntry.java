/*
 * Immutable pair of a descriptor entry and the location string of the source it was read from;
 * neither may be null.
 */
package com.jniwrapper;

public class LocatedEntry {
    private DescriptorEntry entry;
    private String location;

    public LocatedEntry(DescriptorEntry entry, String location) {
        if (entry == null) {
            throw new NullPointerException();
        }
        if (location == null) {
            throw new NullPointerException();
        }
        this.entry = entry;
        this.location = location;
    }

    public DescriptorEntry getEntry() {
        return entry;
    }

    public String getLocation() {
        return location;
    }
}
