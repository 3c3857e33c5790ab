package com.jniwrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Checks native library files before they are loaded.
 */
public class NativeLibraryChecker {

    private static final Logger logger = LoggerFactory.getLogger(NativeLibraryChecker.class);
    private static final HashSet knownChecksums = new HashSet();

    private static boolean debugEnabled = Boolean.getBoolean("teamdev.version.check.debug");

    static {
        try (InputStream is = NativeLibraryChecker.class.getResourceAsStream("/com/jniwrapper/jniw.versions.xml")) {
            DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = dfactory.newDocumentBuilder();
            Document document = documentBuilder.parse(is);
            NodeList checksums = document.getElementsByTagName("checksum");
            for (int i = 0, length = checksums.getLength(); i < length; ++i) {
                Node checksum = checksums.item(i);
                Text checksumStringValue = (Text) checksum.getFirstChild();
                Long checksumLongValue = Long.valueOf(checksumStringValue.getNodeValue());
                if (debugEnabled) {
                    logger.debug("checksumLongValue = " + checksumLongValue);
                }
                knownChecksums.add(checksumLongValue);
            }
        } catch (Exception e) {
            logger.warn("Unable to load library checksum information. Will not be able to validate JNIWrapper native library for compatibility");
            logger.debug("Failed to load checksums", e);
        }
    }

    public static boolean isFileLoadable(File path) {
        return isPathLoadable(path.getAbsolutePath());
    }

    public static boolean isPathLoadable(String absolutePath) {
        if (knownChecksums.isEmpty()) {
            return true;
        }
        long checksum = computeChecksum(absolutePath);
        if (checksum == 0) {
            return false;
        }
        Long candidateChecksum = new Long(checksum);
        boolean allowedToLoad = knownChecksums.contains(candidateChecksum);
        if (debugEnabled) {
            logger.debug("Loading file from " + absolutePath +
                    "\ncandidateChecksum = " + candidateChecksum +
                    "\nAllowed to load = " + allowedToLoad);
        }
        return allowedToLoad;
    }

    private static long computeChecksum(String absolutePath) {
        if (!new File(absolutePath).exists()) {
            return 0;
        }
        CheckedInputStream checked = null;
        long sum = 0;
        try {
            checked = new CheckedInputStream(new FileInputStream(absolutePath), new Adler32());
            byte[] buffer = new byte[128];
            int readBytesCount = 0;
            do {
                readBytesCount = checked.read(buffer);
            } while (readBytesCount >= 0);
            sum = checked.getChecksum().getValue();
        } catch (IOException ioex) {
            logger.error("Failed to calculate checksum");
        } finally {
            if (checked != null) {
                try {
                    checked.close();
                } catch (IOException ioex) {
                    logger.error("Failed to close library file");
                    sum = 0;
                }
            }
        }
        return sum;
    }

    /**
     * A file that does not exist, which loaders report as a version mismatch.
     */
    public static File prepareIncorrectVersionFile() {
        File result;
        String baseName = "IncorrectVersionOf.dll";
        if (!(result = new File(baseName)).exists()) {
            return result;
        } else {
            int i = 0;
            do {
                if (result.delete()) {
                    break;
                }
                result = new File(baseName + i++);
            } while (result.exists());
        }
        return result;
    }

}
