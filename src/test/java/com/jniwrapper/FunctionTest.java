/*
 * Calls real C library functions from libc.so.6 through Library, Function and the Parameter types,
 * checking the argument and result shapes the E57 reader uses. These shapes are a structure
 * returned by value, strings and buffers passed through pointers, a struct filled by the callee,
 * nested structures copied as raw bytes, and one Function shared by several threads. Each
 * structure class lists its members in C declaration order with 8-byte alignment, so its Java
 * layout matches the C struct it stands for.
 */
package com.jniwrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Calls C library functions with the call shapes of the E57 reader.
 */
class FunctionTest
{
    /**
     * Loaded once before all tests and shared by every test and by the worker threads.
     */
    private static Library libc;

    /** ldiv_t: two longs returned by value (16 bytes). */
    static final class LDiv extends Structure
    {
        final LongInt quot = new LongInt();
        final LongInt rem = new LongInt();

        LDiv()
        {
            // Two 8-byte longs give the 16 bytes that the by-value return test asserts.
            init(new Parameter[] {quot, rem}, (short) 8);
        }
    }

    /** struct tm of glibc; the callee points tm_zone at its own text. */
    static final class Tm extends Structure
    {
        final Int sec = new Int();
        final Int min = new Int();
        final Int hour = new Int();
        final Int mday = new Int();
        final Int mon = new Int();
        final Int year = new Int();
        final Int wday = new Int();
        final Int yday = new Int();
        final Int isdst = new Int();
        final LongInt gmtoff = new LongInt();
        final AnsiString zone = new AnsiString();

        Tm()
        {
            // The members follow glibc's struct tm: nine ints (36 bytes, padded to 40 for the
            // long), then gmtoff, then zone. Wrapping zone in a Pointer stores an address in the
            // struct, which the callee sets to its own text.
            init(new Parameter[] {sec, min, hour, mday, mon, year, wday, yday, isdst, gmtoff, new Pointer(zone)}, (short) 8);
        }
    }

    static final class Inner extends Structure
    {
        final Int16 code = new Int16();
        final DoubleFloat value = new DoubleFloat();

        Inner()
        {
            // With 8-byte alignment, the 2-byte code is padded to 8 before the double, so the
            // structure takes 16 bytes.
            init(new Parameter[] {code, value}, (short) 8);
        }
    }

    static final class Outer extends Structure
    {
        final Bool flag = new Bool();
        final Inner inner = new Inner();
        final AnsiString name = new AnsiString();

        Outer()
        {
            // Padding the flag to 8, then the 16-byte Inner, then an 8-byte pointer gives the 32
            // bytes asserted after the copy.
            init(new Parameter[] {flag, inner, new Pointer(name)}, (short) 8);
        }
    }

    @BeforeAll
    static void loadLibc()
    {
        libc = new Library("libc.so.6");
        libc.load();
    }

    @Test
    void returnsStructureByValue()
    {
        LDiv result = new LDiv();
        // The first argument receives the result. C division truncates toward zero, so -47 / 5
        // gives quot -9 and remainder -47 - (-45) = -2.
        libc.getFunction("ldiv").invoke(result, new Int64(-47), new Int64(5));
        assertEquals(16, result.getLength());
        assertEquals(-9, result.quot.getValue());
        assertEquals(-2, result.rem.getValue());
    }

    @Test
    void passesStringThroughPointer()
    {
        Int64 length = new Int64();
        libc.getFunction("strlen").invoke(length, new Pointer(new AnsiString("Grüße")));
        // strlen counts bytes up to the terminator, so the expected value is the UTF-8 byte count
        // (7), not the five characters.
        assertEquals("Grüße".getBytes(StandardCharsets.UTF_8).length, length.getValue());
    }

    @Test
    void readsArrayFilledByCallee()
    {
        PrimitiveArray buffer = new PrimitiveArray(Int8.class, 16);
        Int written = new Int();
        // The buffer size 16 is passed as the size limit. "%d:%s" with 42 and "scan" gives
        // "42:scan", seven bytes, and the returned count leaves out the terminating zero, which
        // lands at index 7.
        libc.getFunction("snprintf").invoke(written, new Pointer(buffer), new UInt64(16),
                new Pointer(new AnsiString("%d:%s")), new Int32(42), new Pointer(new AnsiString("scan")));
        assertEquals(7, written.getValue());
        assertEquals("42:scan", new String(buffer.getBytes(), 0, 7, StandardCharsets.US_ASCII));
        assertEquals(0, buffer.getBytes()[7]);
    }

    @Test
    void readsStructureFilledThroughPointer()
    {
        Tm tm = new Tm();
        Pointer.Void returned = new Pointer.Void();
        // gmtime_r takes a pointer to the seconds value and a pointer to the struct to fill.
        libc.getFunction("gmtime_r").invoke(returned, new Pointer(new Int64(951827106L)), new Pointer(tm));
        // 2000-02-29 12:25:06 UTC
        assertEquals(100, tm.year.getValue());
        // tm_year counts from 1900 and tm_mon from zero, so 100 and 1 mean February 2000. yday is
        // zero-based: 31 January days plus 28 gives 59 for the 29th.
        assertEquals(1, tm.mon.getValue());
        assertEquals(29, tm.mday.getValue());
        assertEquals(12, tm.hour.getValue());
        assertEquals(25, tm.min.getValue());
        assertEquals(6, tm.sec.getValue());
        assertEquals(59, tm.yday.getValue());
        assertEquals("GMT", tm.zone.getValue());
    }

    @Test
    void writesAndReadsNestedStructures()
    {
        Outer source = new Outer();
        source.flag.setValue(true);
        source.inner.code.setValue(-7);
        source.inner.value.setValue(2.5);
        source.name.setValue("north");
        Outer target = new Outer();
        Pointer.Void returned = new Pointer.Void();
        // memcpy copies the 32 raw bytes, so target.name holds the address of the source's text
        // rather than a copy of it, and is read back through that address.
        libc.getFunction("memcpy").invoke(returned, new Pointer(target), new Pointer.Const(source), new UInt64(source.getLength()));
        assertEquals(32, target.getLength());
        assertEquals(true, target.flag.getValue());
        assertEquals(-7, target.inner.code.getValue());
        assertEquals(2.5, target.inner.value.getValue());
        assertEquals("north", target.name.getValue());
    }

    @Test
    void callsOneFunctionFromSeveralThreads() throws Exception
    {
        // Only this Function and the library are shared. Each thread owns its own Tm, time value
        // and pointers.
        final Function gmtime = libc.getFunction("gmtime_r");
        ExecutorService executor = Executors.newFixedThreadPool(4);
        try
        {
            List<Future<Integer>> results = new ArrayList<>();
            for (int t = 0; t < 4; t++)
            {
                final int thread = t;
                results.add(executor.submit(() -> {
                    Tm tm = new Tm();
                    Int64 time = new Int64();
                    Pointer timeRef = new Pointer(time);
                    Pointer tmRef = new Pointer(tm);
                    Pointer.Void returned = new Pointer.Void();
                    int errors = 0;
                    for (int i = 0; i < 2000; i++)
                    {
                        // The largest value is 3 * 2000 + 1999 = 7999, well under a day. So every
                        // time falls on the first day and hour * 3600 + min * 60 + sec must give
                        // the seconds back.
                        int seconds = (thread * 2000 + i) % 86400;
                        time.setValue(seconds);
                        gmtime.invoke(returned, timeRef, tmRef);
                        if (tm.hour.getValue() * 3600 + tm.min.getValue() * 60 + tm.sec.getValue() != seconds)
                        {
                            errors++;
                        }
                    }
                    return errors;
                }));
            }
            for (Future<Integer> result : results)
            {
                // get() also rethrows any exception from a task, wrapped in ExecutionException, so
                // a crash fails the test as well as a wrong count.
                assertEquals(0, result.get().intValue());
            }
        }
        finally
        {
            // Shutting down in finally stops the pool threads even when an assertion fails.
            executor.shutdown();
        }
    }

    @Test
    void unknownFunctionIsRefused()
    {
        // The lookup itself throws, before any invoke is attempted.
        assertThrows(NoSuchFunctionException.class, () -> libc.getFunction("no_such_function_here"));
    }
}
