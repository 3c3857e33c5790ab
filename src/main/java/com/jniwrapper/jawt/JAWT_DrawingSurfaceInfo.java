/*
 * Describes a native drawing-surface-info structure that the info functions of JAWT_DrawingSurface
 * fill, exposing the bounds, clip count and clip rectangles along with a structure the caller
 * chooses for platform data. That platform structure is not inlined but reached through
 * platformInfoPointer, and the same object is the one getPlatformInfo returns.
 */
package com.jniwrapper.jawt;

import com.jniwrapper.ComplexArray;
import com.jniwrapper.DrawingSurfacePointer;
import com.jniwrapper.Int;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.Structure;

public class JAWT_DrawingSurfaceInfo extends Structure
{
    private Pointer platformInfoPointer;
    private Pointer.Void environment;
    private JAWT_Rectangle bounds;
    private Int clipSize;
    private DrawingSurfacePointer clipPointer;
    private ComplexArray clip;
    private Structure platformInfo;

    public JAWT_DrawingSurfaceInfo(Structure platformInfo)
    {
        super();

        environment = new Pointer.Void();
        bounds = new JAWT_Rectangle();
        clipSize = new Int();
        // The clip array starts empty. clipPointer, built from this structure, takes the slot in
        // the layout where the clip address goes, while clip itself is not passed to init.
        clip = new ComplexArray(new JAWT_Rectangle(), 0);

        this.clipPointer = new DrawingSurfacePointer(this);
        this.platformInfoPointer = new Pointer(platformInfo);
        this.platformInfo = platformInfo;

        init(new Parameter[]
                {
                    platformInfoPointer,
                    environment,
                    bounds,
                    clipSize,
                    clipPointer,
                });
    }

    public JAWT_DrawingSurfaceInfo(JAWT_DrawingSurfaceInfo value)
    {
        // The copy shares the original's platformInfo object rather than copying it, then takes
        // over the field values through initFrom.
        this(value.platformInfo);
        initFrom(value);
    }

    public JAWT_Rectangle getBounds()
    {
        return bounds;
    }

    public ComplexArray getClip()
    {
        return clip;
    }

    public Int getClipSize()
    {
        return clipSize;
    }

    public Structure getPlatformInfo()
    {
        return platformInfo;
    }

    public Object clone()
    {
        return new JAWT_DrawingSurfaceInfo(this);
    }

    public static ComplexArray getClipOf(JAWT_DrawingSurfaceInfo value)
    {
        return value.clip;
    }

    public static Int getClipSizeOf(JAWT_DrawingSurfaceInfo value)
    {
        return value.clipSize;
    }
}
