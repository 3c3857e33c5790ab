package com.jniwrapper;

/**
 * Empty marker type.
 */
public class ReservedMarker {
}
