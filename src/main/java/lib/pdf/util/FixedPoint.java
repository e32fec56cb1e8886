package lib.pdf.util;

/**
 * Fixed-point numbers as stored in font tables.
 */
public final class FixedPoint {
    private FixedPoint() {
    }

    /**
     * The value of a fixed-point number with the given count of fraction bits; for example
     * 0xFFF48000 with 16 bits gives -11.5.
     */
    public static float toFloat(int fixed, int fractionBits) {
        // fractionBits must be 0 to 30; at 31 the int shift gives a negative divisor.
        return fixed / (float) (1 << fractionBits);
    }
}
