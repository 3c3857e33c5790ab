/*
 * Packs a float into IEEE binary16 bits. It splits the float into sign, 8-bit exponent and 23-bit
 * mantissa, rebiases the exponent from 127 to 15, and drops 13 mantissa bits on the normal path,
 * or more on the subnormal path. Worked case: 1.0f has exponent 127, so rebiased is 15 and the
 * mantissa is 0, which gives 0x3C00.
 */
package co.melnoria.e57.half;

/**
 * Converts 32-bit floats to half-float (binary16) bits.
 *
 * Rules:
 *  - NaN: payload is not kept, only the quiet bit (0x200) is set (sign bit kept).
 *  - Inf and overflow: return ±Inf.
 *  - Normal and subnormal: round to nearest, ties to even.
 *  - Below the subnormal half range: ±0.
 */
public final class HalfFloat {

    /** Convert a 32-bit float to 16-bit half bits. */
    public static short toHalfBits(float value) {
        int fbits = Float.floatToRawIntBits(value);
        int sign  = fbits >>> 31;
        int exp   = (fbits >>> 23) & 0xFF;
        int mant  = fbits & 0x7FFFFF;
        int eh = 0;
        int mant10 = 0;

        if (exp == 0xFF) {
            // NaN/Inf
            eh = 0x1F;
            mant10 = mant != 0 ? 0x200 : 0;
        } else {
            // Rebias exponent
            int rebiased = exp - 127 + 15;
            if (rebiased >= 0x1F) {
                // Overflow to Inf
                eh = 0x1F;
            } else if (rebiased <= 0) {
                // Subnormal; anything smaller stays ±0
                if (rebiased >= -10) {
                    // Add implicit leading 1, shift right
                    int m = mant | 0x800000;
                    // The shift drops 13 bits plus one more per step below exponent 1. For
                    // example, rebiased -2 gives a shift of 16.
                    int shift = 14 - rebiased;
                    mant10 = m >> shift;
                    // Adding mant10's low bit makes an exact half-way remainder exceed the
                    // threshold only when mant10 is odd, which rounds ties to even.
                    if ((m & ((1 << shift) - 1)) + (mant10 & 1) > 1 << (shift - 1)) {
                        mant10++;
                    }
                }
            } else {
                // Normal path
                eh = rebiased;
                mant10 = mant >> 13;          // keep 10 bits
                // The same tie rule with a 13-bit remainder. Rounding 1023 up to 1024 carries into
                // eh, so at rebiased 30 a value can still become Inf.
                if ((mant & 0x1FFF) + (mant10 & 1) > 0x1000) {
                    mant10++;
                }
            }
        }
        // A rounding carry out of the mantissa moves into the exponent
        return (short) ((sign << 15) | ((eh << 10) + mant10));
    }
}
