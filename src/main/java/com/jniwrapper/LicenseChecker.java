/*
 * Checks one LicenseEntry against entries held in five AbstractEntryList stores. The constructor
 * refreshes each store that is ready and seeds each one that is not with the entry. isExpired and
 * getMessage scan the stores in array order for entries with the same product id and version, and
 * compare their expiration dates. update writes the entry to every store, resetting each one
 * afterwards.
 */
package com.jniwrapper;

import java.util.Date;

public final class LicenseChecker
{
    private final LicenseEntry e;

    /**
     * Every LicenseChecker builds its own five stores. Their order here is the search order, so a
     * match in an earlier store is found first.
     */
    private final AbstractEntryList[] checks =
        new AbstractEntryList[] {
            new NativeLibraryFile("ecjgpw1257bg77iav"), new NativeLibraryFile(
                "-5fz9u9b1d9n77sjezuuai80ktm4k8yjirbsplio9m6yt0"), new ConfigFile(), new UserPreferencesStore("-6bspffqi914xs2ut3d0ieleutxmzj0t4zx"),
            new UserPreferencesStore("ws9f9lj0luj1n2woe9gkorn")
        };

    public LicenseChecker(LicenseEntry e)
    {
        this.e = e;
        for (int i = 0; i < checks.length; i++)
        {
            AbstractEntryList ec = checks[i];
            if (ec.isReady())
            {
                ec.refresh();
            }
            else
            {
                // A store that is not ready goes through isActive, then gets e added, then reset.
                ec.isActive();
                ec.addEntry(e);
                ec.reset();
            }
        }
    }

    /**
     * Returns true at the first matching entry whose expiration date is before date. A matching
     * entry that has not expired does not end the search, so a later store can still report
     * expiry. Returns false if no store holds a matching, expired entry.
     */
    public final boolean isExpired(Date date)
    {
        for (int i = 0; i < checks.length; i++)
        {
            AbstractEntryList eci = checks[i];
            int count = eci.size();
            for ( int j = 0; j < count; j++)
            {
                LicenseEntry ei = eci.getEntry(j);
                // getProductId() must be non-null on each stored entry, because equals is called
                // on it.
                if (ei.getProductId().equals(e.getProductId()))
                {
                    if (ei.getVersion() == e.getVersion())
                    {
                        boolean ok = ei.getExpirationDate().compareTo(date) < 0;
                        if(ok)
                        {
                            return ok;
                        }
                    }
                }
            }
        }
        return false;
    }

    public final String getMessage()
    {
        for (int i = 0; i < checks.length; i++)
        {
            AbstractEntryList eci = checks[i];
            int count = eci.size();
            for ( int j = 0; j < count; j++)
            {
                LicenseEntry ei = eci.getEntry(j);
                boolean productIdMatch = ei.getProductId().equals(e.getProductId());
                boolean versionMatch = ei.getVersion() == e.getVersion();
                if (productIdMatch && versionMatch)
                {
                    // Expiry here is judged against the current time, read fresh for each matching
                    // entry, not against a caller-supplied date.
                    Date now = new Date();
                    boolean ok = ei.getExpirationDate().compareTo(now) < 0;
                    if(ok)
                    {
                        // The message comes from the first matching entry that has expired, in
                        // store order.
                        return ei.getMessage();
                    }
                }
            }
        }

        // The empty string means no matching entry has expired.
        return "";
    }

    public final void update()
    {
        for (int i = 0; i < checks.length; i++)
        {
            AbstractEntryList ec = checks[i];
            ec.updateEntry(e);
            ec.reset();
        }
    }
}
