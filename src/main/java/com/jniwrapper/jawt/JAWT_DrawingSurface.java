/*
 * Maps a native drawing-surface structure whose last four pointer fields hold function addresses,
 * and calls them through asFunction with the structure's own address as the argument. The fields
 * hold addresses read from native memory only after JAWT.getDrawingSurface has pointed
 * surfacePointer at native data, so lock, the info calls and unlock need that step first.
 */
package com.jniwrapper.jawt;

import com.jniwrapper.Int;
import com.jniwrapper.IntegerParameterBase;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.Structure;

public class JAWT_DrawingSurface extends Structure
{
    private Pointer.Void reserved0;
    private Pointer.Void reserved1;
    private Pointer.Void lockFunction;
    private Pointer.Void getDrawingSurfaceInfoFunction;
    private Pointer.Void freeDrawingSurfaceInfoFunction;
    private Pointer.Void unlockFunction;

    private Pointer surfacePointer;

    public JAWT_DrawingSurface()
    {
        super();

        reserved0 = new Pointer.Void();
        reserved1 = new Pointer.Void();
        lockFunction = new Pointer.Void();
        getDrawingSurfaceInfoFunction = new Pointer.Void();
        freeDrawingSurfaceInfoFunction = new Pointer.Void();
        unlockFunction = new Pointer.Void();

        // The array order fixes the field layout, with the two reserved slots first, and must
        // match the native structure.
        init(new Parameter[]
                {
                    reserved0, reserved1,
                    lockFunction, getDrawingSurfaceInfoFunction, freeDrawingSurfaceInfoFunction, unlockFunction,
                });

        // surfacePointer wraps this structure and is the value passed to the lock, info and unlock
        // functions.
        surfacePointer = new Pointer(this);
    }

    public JAWT_DrawingSurface(JAWT_DrawingSurface value)
    {
        this();
        initFrom(value);
    }

    public Pointer getPointer()
    {
        return surfacePointer;
    }

    public int lock()
    {
        IntegerParameterBase resultParameter = new Int();
        lockFunction.asFunction().invoke(resultParameter, surfacePointer);

        // The native result is narrowed to int; test it against the JAWT_LOCK_ flags.
        return (int)resultParameter.getValue();
    }

    public void getDrawingSurfaceInfo(Pointer drawingSurfaceInfoPointer)
    {
        getDrawingSurfaceInfoFunction.asFunction().invoke(drawingSurfaceInfoPointer, surfacePointer);
    }

    public void freeDrawingSurfaceInfo(Pointer drawingSurfaceInfoPointer)
    {
        freeDrawingSurfaceInfoFunction.asFunction().invoke(null, drawingSurfaceInfoPointer);
    }

    public void unlock()
    {
        unlockFunction.asFunction().invoke(null, surfacePointer);
    }

    public Object clone()
    {
        return new JAWT_DrawingSurface(this);
    }
}
