/*
 * Hands FileConfigBase a file located in the directory named by a system property; the property
 * name and the file name are both produced by DescriptorEntry.decode.
 */
package com.jniwrapper;

import java.io.File;

public class ConfigFile extends FileConfigBase
{
    public ConfigFile()
    {
        super(getConfigFile(DescriptorEntry.decode("gxqv0e5rgxkveim8eycy")));
    }

    public static File getConfigFile(String fileName)
    {
        File configFile = new File(getConfigDir(), fileName);

        return configFile;
    }

    private static String getConfigDir()
    {
        // If the property is unset this returns null, and new File(null, name) then resolves the
        // name against the working directory.
        String homeDir = System.getProperty(DescriptorEntry.decode("-8dwi3nrcrep8rf"));

        return homeDir;
    }
}
