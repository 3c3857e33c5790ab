/*
 * Abstraction for anything that can produce a list of located sources; ResourceFileLocator returns
 * one LocatedEntry or throws.
 */
package com.jniwrapper;

import java.util.List;

public interface ResourceSource
{
    public List findSources();
}
