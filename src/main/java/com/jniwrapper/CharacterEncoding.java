package com.jniwrapper;

import com.jniwrapper.util.EnumItem;

/**
 * This class specifies character encoding to be used within the framework.
 */

public final class CharacterEncoding extends EnumItem {

    // Unicode character size on the given platform
    private static final int wideCharLength = PlatformContext.getWideCharLength();

    public static final CharacterEncoding ANSI = new CharacterEncoding(0, "ANSI");
    /**
     * Width follows the platform's wide character: 2 bytes gives UTF-16LE, any other width gives
     * UTF-32LE.
     */
    public static final CharacterEncoding Unicode = new CharacterEncoding(1, wideCharLength == 2? "UTF-16LE" : "UTF-32LE");

    private final String charsetName;

    public CharacterEncoding(int value, String charsetName) {
        super(value);
        this.charsetName = charsetName;
    }

    /**
     * Returns the name of the character set
     *
     * @return current encoding name
     */
    public final String getCharsetName() {
        return charsetName;
    }

}
