package com.jniwrapper;

import java.security.AccessController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for buffer factories.
 */
public abstract class DataBufferFactory {
    /**
     * Declared before the static block. Static initializers run in textual order, so the logger
     * exists when that block logs a failure.
     */
    private final static Logger logger = LoggerFactory.getLogger(DataBufferFactory.class);
    /**
     * System property name to use unsafe version of the factory.
     */
    public final static String PROPERTY_UNSAFE = "com.jniwrapper.useunsafe";

    /**
     * System property name to use safe version of the factory.
     */
    public final static String PROPERTY_SAFEMEM = "com.jniwrapper.safemem";

    /**
     * Chosen once, during class initialization.
     */
    private static DataBufferFactory instance;

    static {
        // BufferFactory14 is the default. The unsafe property switches variants only if
        // sun.misc.Unsafe loads. The safemem property overrides both. If java.nio.ByteBuffer is
        // absent, BufferFactory13 is used regardless of the properties.
        String className = "com.jniwrapper.BufferFactory14";
        if (isPropertySet(PROPERTY_UNSAFE)) {
            try {
                Class.forName("sun.misc.Unsafe");
                className = "com.jniwrapper.BufferFactory14Unsafe";
            } catch (Exception ignored) {
            }
        }
        if (isPropertySet(PROPERTY_SAFEMEM)) {
            className = "com.jniwrapper.BufferFactory13";
        }

        try {
            Class.forName("java.nio.ByteBuffer");
        } catch (ClassNotFoundException e) {
            className = "com.jniwrapper.BufferFactory13";
        }

        try {
            // Failure here fails class initialization, so later use of this class throws.
            instance = (DataBufferFactory) Class.forName(className).newInstance();
        } catch (Exception e) {
            logger.error("", e);
            throw new IllegalStateException("Cannot load required factory class: " + className);
        }
    }

    /**
     * The property is read inside doPrivileged so it can run under a security manager.
     * SystemPropertyCheck decides what counts as set.
     */
    private static boolean isPropertySet(String property) {
        SystemPropertyCheck check = new SystemPropertyCheck(property);
        Boolean checkResult = ((Boolean) AccessController.doPrivileged(check));
        return checkResult.booleanValue();
    }

    /**
     * Returns an instance of the factory.
     *
     * @return an instance of the factory.
     */
    public static DataBufferFactory getInstance() {
        return instance;
    }

    /**
     * Creates and returns DataBuffer instance to be used as an array buffer.
     *
     * @param data byte array to be as a buffer.
     * @return new DataBuffer instance to be used as an array buffer.
     */
    public abstract DataBuffer createArrayBuffer(byte[] data);

    /**
     * Creates and returns DataBuffer instance to be used as an parameter buffer.
     *
     * @param data byte array to be as a buffer.
     * @return new DataBuffer instance to be used as a parameter buffer.
     */
    public abstract DataBuffer createParameterBuffer(byte[] data);

    /**
     * Allocates and returns new MemoryBuffer instance with specified size.
     *
     * @param size size of the buffer to allocate.
     * @return new MemoryBuffer instance
     */
    public abstract MemoryBuffer allocateMemoryBuffer(int size);

    /**
     * Allocates and returns new "parameter" MemoryBuffer instance with specified size.
     *
     * @param size size of the buffer to allocate.
     * @return new MemoryBuffer instance
     */
    public abstract MemoryBuffer allocateParameterBuffer(int size);

    /**
     * Creates and returns a buffer from specified memory address and size.
     *
     * @param handle address of the memory buffer
     * @param size   size of the buffer
     * @return new MemoryBuffer instance
     */
    public abstract MemoryBuffer createExternMemoryBuffer(long handle, int size);

    /**
     * Creates and returns a "parameter" buffer from specified memory address and size.
     *
     * @param handle address of the memory buffer
     * @param size   size of the buffer
     * @return new MemoryBuffer instance
     */
    public abstract MemoryBuffer createExternParameterBuffer(long handle, int size);
}
