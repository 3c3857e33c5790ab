/*
 * Bridges AWT components to native drawing surfaces through native methods, turning raw addresses
 * into JAWT_DrawingSurface structures and back again. getDrawingSurface and freeDrawingSurface
 * form a pair around a surface's use. The AWT lock, unlock and handle lookup run only when the
 * static check found JDK 1.4 or later.
 */
package com.jniwrapper.jawt;

import com.jniwrapper.Library;
import com.jniwrapper.Pointer;
import com.jniwrapper.PointerBuffer;

import java.awt.Component;

public class JAWT
{
    /**
     * Bit flags to test with a mask against the int from JAWT_DrawingSurface.lock; a result of 0x6
     * means both the clip and the bounds changed.
     */
    public static final int JAWT_LOCK_ERROR = 0x1;
    public static final int JAWT_LOCK_CLIP_CHANGED = 0x2;
    public static final int JAWT_LOCK_BOUNDS_CHANGED = 0x4;
    public static final int JAWT_LOCK_SURFACE_CHANGED = 0x8;

    public static final boolean JDK_1_4;

    /**
     * The native code must be loaded before any native method here runs; the presence of
     * java.nio.Buffer serves as the test for JDK 1.4 or later.
     */
    static
    {
        Library.ensureNativeCode();

        boolean jdk_1_4 = true;
        try
        {
            Class.forName("java.nio.Buffer");
        } catch (ClassNotFoundException e)
        {
            jdk_1_4 = false;
        }

        JDK_1_4 = jdk_1_4;
    }

    private JAWT()
    {
    }

    public static JAWT_DrawingSurface getDrawingSurface(Component component)
    {
        JAWT_DrawingSurface result = new JAWT_DrawingSurface();
        PointerBuffer dataBuffer = new PointerBuffer();
        // The native address goes through a buffer so the surface's Pointer can read it as its own
        // value, which makes the structure refer to the native data.
        dataBuffer.writePointer(0, doGetDrawingSurface(component));
        result.getPointer().read(dataBuffer, 0, false);

        return result;
    }

    private static native long doGetDrawingSurface(Component component);

    public static void freeDrawingSurface(JAWT_DrawingSurface drawingSurface)
    {
        PointerBuffer dataBuffer = new PointerBuffer();
        // This reverses getDrawingSurface: the pointer's address is written out and read back as a
        // long for the native call.
        drawingSurface.getPointer().write(dataBuffer, 0, false);
        doFreeDrawingSurface(dataBuffer.readPointer(0));
    }

    private static native void doFreeDrawingSurface(long drawingSurface);

    public static void lockAWT()
    {
        if (!JDK_1_4)
            throw new UnsupportedOperationException("lockAWT is supported only since JDK 1.4");

        doLockAWT();
    }

    private static native void doLockAWT();

    public static void unlockAWT()
    {
        if (!JDK_1_4)
            throw new UnsupportedOperationException("unlockAWT is supported only since JDK 1.4");

        doUnlockAWT();
    }

    private static native void doUnlockAWT();

    public static Component getComponentFromHandle(Pointer.Void component)
    {
        if (!JDK_1_4)
            throw new UnsupportedOperationException("getComponentFromHandle is supported only since JDK 1.4");

        return doGetComponentFromHandle(component.getValue());
    }

    private static native Component doGetComponentFromHandle(long component);
}
