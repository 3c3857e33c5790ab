package com.jniwrapper.util;

import com.jniwrapper.GrowableByteBuffer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The helper class to work with streams
 */
public class StreamUtils
{
    private StreamUtils()
    {
    }

    /**
     * Writes the integer value to the specified output stream.
     *
     * @param out - the output stream
     * @param i - the integer to write
     * @throws IOException - whenever an I/O error occurs
     */
    public static void writeInteger(OutputStream out, int i) throws IOException
    {
        // Writes low byte first: 0x01020304 is written as 04 03 02 01. Only four bytes are
        // written, so the sign bits shifted in by >> never reach the stream.
        int value = i;
        for (int j = 0; j < 4; j++)
        {
            out.write(value & 0xFF);
            value = value >> 8;
        }
    }

    /**
     * Reads the integer value from the specified input stream.
     *
     * @param in - the input stream to read
     * @return the read integer
     * @throws IOException - whenever an I/O error occurs, EOFException when fewer than four bytes are
     * left
     */
    public static int readInteger(InputStream in) throws IOException
    {
        int result = 0;
        byte[] buf = new byte[4];
        new DataInputStream(in).readFully(buf);
        // Reads buf[3] first so the byte order mirrors writeInteger.
        for (int i = 3; i >= 0; i--)
        {
            result = result << 8;
            byte b = buf[i];
            // Maps the signed byte to 0..255. For example, -1 becomes 255, so OR-ing it does not
            // set the higher bits.
            int nb = (b >= 0 ? b : b + 256);
            result = result | nb;
        }
        return result;
    }

    /**
     * Reads all bytes from the specified input stream.
     *
     * @param in - the input stream to read
     * @return the bytes were read
     * @throws IOException - whenever an I/O error occurs
     */
    public static byte[] readBytes(InputStream in)  throws IOException
    {
        GrowableByteBuffer buffer = new GrowableByteBuffer();

        byte[] buf = new byte[1024];
        int readBytes;
        while ((readBytes = in.read(buf)) != -1)
        {
            // Only the first readBytes bytes of buf are valid in each pass.
            buffer.append(buf, readBytes);
        }
        return buffer.toByteArray();
    }

    /**
     * Writes all bytes from the specified input stream to the specified output stream.
     * @param in - the iput stream to read
     * @param out - the output stream to write
     * @param bufferSize - the temporary buffer size in bytes
     * @throws IOException - whenever an I/O error occurs
     */
    public static void copy(InputStream in, OutputStream out, int bufferSize) throws IOException
    {
        byte[] buffer = new byte[bufferSize];
        int bytesToOutput;
        // readToBuffer returns -1 only when no byte was read, so a final partial block is still
        // written. A bufferSize of 0 ends the loop at once.
        while ((bytesToOutput = readToBuffer(in, buffer)) >=0)
        {
            out.write(buffer, 0, bytesToOutput);
        }
    }

    /**
     * Reads bytes from the input stream to the specified byte array.
     * @param inputStream - the input stream to read
     * @param buffer - the byte array to write the data
     * @return the number of bytes was actually read
     * @throws IOException - whenever an I/O error occurs
     */
    public static int readToBuffer(InputStream inputStream, byte[] buffer)
            throws IOException
    {
        int processedBytes = 0;
        // A single read may return fewer bytes than asked, so reading continues until the buffer
        // is full or the stream ends.
        for (processedBytes = 0; processedBytes < buffer.length;)
        {
            int readBytes = inputStream.read(buffer, processedBytes, buffer.length - processedBytes);
            if (readBytes < 0)
            {
                break;
            }
            processedBytes += readBytes;
        }
        // Zero bytes read is reported as -1 to signal end of stream. This includes a zero-length
        // buffer.
        if (processedBytes == 0) processedBytes = -1;
        return processedBytes;
    }

}
