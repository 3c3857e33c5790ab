package com.jniwrapper;

import java.util.LinkedList;
import java.util.List;

public abstract class AbstractEntryList
{
  /**
   * Insertion order is kept. getEntry indexes into this list.
   */
  private final List entries = new LinkedList();
  /**
   * Set whenever an entry is added or its data replaced. Nothing shown clears it.
   */
  private boolean modified;

  public abstract boolean isReady();

  public abstract boolean isActive();

  public abstract void refresh();

  public abstract void reset();
   
  /**
   * Adds new entry to list unless an entry with the same identifier and type is present.
   */
  public void addEntry(LicenseEntry entry)
  {
    // Two entries match when their identifiers are equal and their types are identical. A
    // duplicate is silently dropped and does not mark the list modified. A null identifier on the
    // argument throws.
    for(int i=0; i<size();i++)
    {
      LicenseEntry le = (LicenseEntry)entries.get(i);
      if(entry.getIdentifier().equals(le.getIdentifier()) &&
          entry.getType() == le.getType())return;
    }
    entries.add(entry);
    modified = true;
  }

  /**
   * Return size of entries list.
   */
  public int size()
  {
    return entries.size();
  }

  /**
   * Returns entry at specified position. 
   */
  public LicenseEntry getEntry(int index)
  {
    return (LicenseEntry)entries.get(index);
  }

  /**
   * Copies the data of the given entry into the stored entry with the same identifier and type.
   */
  public void updateEntry(LicenseEntry entry)
  {
    // Only the first matching entry gets the new data. With no match, nothing changes and modified
    // stays as it was.
    for(int i=0; i<size();i++)
    {
      LicenseEntry le = (LicenseEntry)entries.get(i);
      if(entry.getIdentifier().equals(le.getIdentifier()) &&
          entry.getType() == le.getType())
      {
        le.setData(entry.getData());
        modified = true;
        return;
      }          
    }
  }    
}
