/*
 * Locates a descriptor resource on the class path. path is tried first, and fallbackPath only when
 * path has no match. The first path that matches is read into a DescriptorEntry and returned,
 * tagged with its path, as a one-element list. A ResourceException is raised when neither path
 * matches, or when the path being searched matches more than one resource.
 */
package com.jniwrapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

public class ResourceFileLocator implements ResourceSource
{
    public String resourceName;

    private String path;
    private String fallbackPath;

    public ResourceFileLocator(String resourceName, String path, String fallbackPath)
    {
        this.resourceName = resourceName;
        this.path = path;
        this.fallbackPath = fallbackPath;
    }

    /**
     * The result is either a list of exactly one entry or an exception; it is never empty.
     */
    public List findSources()
    {
        List result = new LinkedList();

        LocatedEntry resource = findResource(path);
        if (resource != null)
        {
            result.add(resource);
        }
        else
        {
            LocatedEntry fallbackResource = findResource(fallbackPath);
            if (fallbackResource != null)
            {
                result.add(fallbackResource);
            }
            else
            {
                // The message is formatted with resourceName and path as arguments 0 and 1.
                // fallbackPath is not passed to the formatter.
                String message = MessageFormat.format(DescriptorEntry.decode("-5s8n0jet05sv1gbtw28ijz0x4mv2zi2c18p2w2dl8fd3k9umydmxb99r53x5fqtw8hacfykxhcntugrafv9mt4dvbm"),
                    resourceName, path);

                throw ResourceException.create(resourceName, message);
            }
        }
        
        return result;
    }

    public String getPath()
    {
        return path;
    }

    public String getFallbackPath()
    {
        return fallbackPath;
    }

    private LocatedEntry findResource(String path)
    {
        try
        {
            // Resources are searched through the loader that loaded this class.
            ClassLoader classLoader = this.getClass().getClassLoader();

            Enumeration urls = classLoader.getResources(path);
            if (!urls.hasMoreElements())
            {
                return null;
            }

            URL url = (URL)urls.nextElement();

            // A second URL for the same name makes the lookup ambiguous, so it is rejected rather
            // than settled by taking the first one.
            if (urls.hasMoreElements())
            {
                throw ResourceException.create(resourceName,
                    (DescriptorEntry.decode("-2s6t15yfgyp9lasgzxwgvz1htg72bbn08imtksvinj7knzrgh7hfjh09") + path + DescriptorEntry.decode("nzfi5a1mc9cro2jqkkd9adbklq9a")));
            }

            InputStream is = url.openStream();
            DescriptorEntry descriptor = new DescriptorEntry(is);
            is.close();

            return new LocatedEntry(descriptor, path);
        }
        catch (IOException ex)
        {
            // IOException is wrapped in an unchecked exception, so findSources declares no checked
            // exceptions.
            throw new RuntimeException(ex);
        }
    }
}
