/*
 * Maps a native rectangle of four ints, x, y, width and height in that order, with int getters and
 * setters over the underlying Int parameters.
 */
package com.jniwrapper.jawt;

import com.jniwrapper.Int;
import com.jniwrapper.Parameter;
import com.jniwrapper.Structure;

public class JAWT_Rectangle extends Structure implements Cloneable
{
    private Int x;
    private Int y;
    private Int width;
    private Int height;

    public JAWT_Rectangle()
    {
        super();

        x = new Int();
        y = new Int();
        width = new Int();
        height = new Int();

        // The order here is the native field order.
        init(new Parameter[]{x, y, width, height});
    }

    public int getHeight()
    {
        return (int)height.getValue();
    }

    public void setHeight(int value)
    {
        height.setValue(value);
    }

    public int getWidth()
    {
        return (int)width.getValue();
    }

    public void setWidth(int value)
    {
        width.setValue(value);
    }

    public int getX()
    {
        return (int)x.getValue();
    }

    public void setX(int value)
    {
        x.setValue(value);
    }

    public int getY()
    {
        return (int)y.getValue();
    }

    public void setY(int value)
    {
        y.setValue(value);
    }

    public Object clone()
    {
        // Builds a fresh rectangle and copies the four values, so the clone shares no Int
        // parameters with the original.
        JAWT_Rectangle result = new JAWT_Rectangle();
        result.setX(getX());
        result.setY(getY());
        result.setWidth(getWidth());
        result.setHeight(getHeight());

        return result;
    }
}
