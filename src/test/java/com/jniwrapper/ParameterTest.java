/*
 * Checks single Parameter types and helpers against memory without calling any library function.
 * The checks cover reading and cloning values, strings packed into native memory, a pointer
 * written after it is read, callback state, structure flattening and two loader utilities.
 */
package com.jniwrapper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jniwrapper.util.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Values read from and written to memory, and the loader's helpers.
 */
class ParameterTest
{
    @BeforeAll
    static void loadNativeCode()
    {
        // Loads only the native support code, which the memory buffers and handles below need.
        Library.ensureNativeCode();
    }

    @Test
    void charKeepsHighBitBytes()
    {
        Char c = new Char();
        // As a Java byte, 0xE9 is negative. The assertions expect U+00E9, so the read must treat
        // the byte as unsigned, and the clone must carry the same value.
        c.read(new ByteArrayBuffer(new byte[] {(byte) 0xE9}), 0, false);
        assertEquals('\u00e9', c.getValue());
        assertEquals('\u00e9', ((Char) c.clone()).getValue());
    }

    @Test
    void stringsPackedEndToEndAreReadByTheirBytes()
    {
        // Each string ends with a zero byte, and the extra zero at the end ends the list. "Grüße"
        // takes 7 bytes, so "scan" starts at offset 8, which is why the strings are stepped by
        // byte length rather than character count.
        byte[] block = "Grüße\0scan\0\0".getBytes(StandardCharsets.UTF_8);
        MemoryBuffer memory = DataBufferFactory.getInstance().allocateMemoryBuffer(block.length);
        memory.writeByteArray(0, block);
        ExternalStringArray strings = new ExternalStringArray(new Pointer.Void(memory.getHandle()), CharacterEncoding.ANSI);
        assertArrayEquals(new String[] {"Grüße", "scan"}, strings.getStrings());
    }

    @Test
    void pointerReadLaterIsNotOverwrittenByWritingIt()
    {
        MemoryBuffer memory = DataBufferFactory.getInstance().allocateMemoryBuffer(4);
        memory.writeInt(0, 42);
        ByteArrayBuffer address = new ByteArrayBuffer(new byte[8]);
        // Eight bytes hold the 64-bit address of the native int, which the pointer then reads and
        // follows.
        address.writePointer(0, memory.getHandle());
        Pointer pointer = new Pointer(Int32.class);
        pointer.read(address, 0, false);

        // The pointer is written into a separate scratch buffer. The pointed-to memory and the
        // referenced Int32 must both still hold 42 afterwards.
        pointer.write(new ByteArrayBuffer(new byte[8]), 0, false);

        assertEquals(42, memory.readInt(0));
        assertEquals(42, ((Int32) pointer.getReferencedObject()).getValue());
    }

    @Test
    void emptyArrayClones()
    {
        // A zero-length array must clone without failing and keep an element count of 0.
        assertEquals(0, ((ComplexArray) new ComplexArray(new Int32(), 0).clone()).getElementCount());
    }

    @Test
    void callbackWithoutReturnValueSavesAndRestoresItsParameters()
    {
        Int32 value = new Int32(7);
        Callback callback = new Callback(new Parameter[] {value}, null) {
            public void callback()
            {
            }
        };
        // The return value is null, and saveState still captures 7 so that restoreState can undo
        // the change to 9.
        callback.saveState();
        value.setValue(9);
        callback.restoreState();
        assertEquals(7, value.getValue());
    }

    @Test
    void smallIntegerStructureIsOneEightbyte()
    {
        Structure pair = new Structure() {{
            init(new Parameter[] {new Int32(1), new Int32(2)}, (short) 8);
        }};
        // The list keeps both Int32 members in declaration order.
        List entries = ParameterHelperSunOSSparc64.toValueList(pair, true);
        assertEquals(1, ((Int32) entries.get(0)).getValue());
        assertEquals(2, entries.size());
    }

    @Test
    void urlPathDecodesUtf8Escapes() throws Exception
    {
        // %C3%BC and %C3%9F are UTF-8 escapes for ü and ß, and %20 is a space, so the whole path
        // must be decoded as UTF-8.
        assertEquals("/tmp/Grüße lib/", DefaultLibraryLoader.urlToPath(new URL("file:/tmp/Gr%C3%BC%C3%9Fe%20lib/")));
    }

    @Test
    void integerIsReadFromShortReads() throws Exception
    {
        // The sequence delivers its bytes two at a time, so readInteger must keep reading until it
        // has four. Read little-endian, the bytes 1, 2, 3, 0 give 0x00030201.
        SequenceInputStream in = new SequenceInputStream(new ByteArrayInputStream(new byte[] {1, 2}),
                new ByteArrayInputStream(new byte[] {3, 0}));
        assertEquals(0x030201, StreamUtils.readInteger(in));
    }
}
