/*
 * Reads a text file or URL made of entries and keeps those whose name property equals the given
 * name, each paired with the source's location string. Each entry begins at the current line. A
 * line that parses as a date starts a dated entry of fixed size; any other line starts a free
 * entry that runs to the next empty line. getEntries re-reads the source on every call.
 */
package com.jniwrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DescriptorFile {
    private String name;

    private URL url;

    private File file;

    private String location;

    private DescriptorFile(String name, URL url) {
        if (name == null) {
            throw new NullPointerException();
        }
        this.name = name;

        if (url == null) {
            throw new NullPointerException();
        }
        this.url = url;

        // location is the string every LocatedEntry built from this file will report.
        location = url.toString();
    }

    private DescriptorFile(String name, File file) {
        if (name == null) {
            throw new NullPointerException();
        }
        this.name = name;

        if (file == null) {
            throw new IllegalArgumentException();
        }
        this.file = file;

        location = file.toString();
    }

    private InputStream openStream() throws IOException {
        // The URL is preferred when set; each constructor sets exactly one of url and file.
        if (url != null) {
            return url.openStream();
        } else if (file != null) {
            return new FileInputStream(file);
        } else {
            throw new IOException();
        }
    }

    private List readMatchingEntries() throws IOException {
        List list = new LinkedList();

        InputStream in = openStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(in));

        for (String line = br.readLine(); line != null; line = br.readLine()) {
            DescriptorEntry entry;

            Date date = DatedDescriptorEntry.parseDate(line);

            if (date == null) {
                StringBuffer sb = new StringBuffer();
                // Collects lines up to an empty line or the end of input. The blank line is then
                // consumed by the for loop's next readLine.
                while (line != null && line.length() != 0) {
                    sb.append(line).append('\n');
                    line = br.readLine();
                }

                String text = sb.toString();
                ByteArrayInputStream bais = new ByteArrayInputStream(text.getBytes());
                entry = new DescriptorEntry(bais);
            } else {
                StringBuffer sb = new StringBuffer();
                // A dated entry takes 11 lines, and each following line that starts with the
                // decoded marker adds 2 more, so one such line makes it 13.
                for (int j = 0, lines = 11; j < lines && line != null; j++) {
                    sb.append(line).append('\n');
                    line = br.readLine();
                    if (line != null && line.startsWith(DescriptorEntry.decodeString("-1klba9o9enzdhkxsqlsitm8cm"))) {
                        lines += 2;
                    }
                }

                String text = sb.toString();
                ByteArrayInputStream bais = new ByteArrayInputStream(text.getBytes());
                entry = new DatedDescriptorEntry(bais);
            }

            // An entry without this property gives null and never matches, because name is never
            // null.
            String n = entry.getProperty(DescriptorEntry.decodeString("1q7n272qd84"));
            if (name.equals(n)) {
                list.add(entry);
            }
        }

        return list;
    }

    private List createEntries() throws IOException {
        List list = new LinkedList();
        List entries = readMatchingEntries();
        for (Iterator i = entries.iterator(); i.hasNext();) {
            DescriptorEntry entry = (DescriptorEntry) i.next();
            // Every entry read from the same descriptor gets the same location string.
            list.add(new LocatedEntry(entry, location));
        }
        return list;
    }

    public DescriptorFile(String name, File file, DescriptorFileAccess access) {
        this(name, file);
    }

    public static List getEntries(DescriptorFile descriptor) throws IOException {
        return descriptor.createEntries();
    }

    public DescriptorFile(String name, URL url, DescriptorFileAccess access) {
        this(name, url);
    }
}
