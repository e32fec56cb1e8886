/*
 * Stand-in for Google's sfntly (not served on Maven Central): the table tags the font code uses.
 */
package com.google.typography.font.sfntly;

/** Four-byte table tags of the sfnt format, as ints. */
public final class Tag {
    public static final int ttcf = intValue(new byte[] {'t', 't', 'c', 'f'});
    public static final int cmap = intValue(new byte[] {'c', 'm', 'a', 'p'});
    public static final int head = intValue(new byte[] {'h', 'e', 'a', 'd'});
    public static final int hhea = intValue(new byte[] {'h', 'h', 'e', 'a'});
    public static final int hmtx = intValue(new byte[] {'h', 'm', 't', 'x'});
    public static final int maxp = intValue(new byte[] {'m', 'a', 'x', 'p'});
    public static final int name = intValue(new byte[] {'n', 'a', 'm', 'e'});
    public static final int OS_2 = intValue(new byte[] {'O', 'S', '/', '2'});
    public static final int post = intValue(new byte[] {'p', 'o', 's', 't'});
    public static final int cvt = intValue(new byte[] {'c', 'v', 't', ' '});
    public static final int fpgm = intValue(new byte[] {'f', 'p', 'g', 'm'});
    public static final int glyf = intValue(new byte[] {'g', 'l', 'y', 'f'});
    public static final int loca = intValue(new byte[] {'l', 'o', 'c', 'a'});
    public static final int prep = intValue(new byte[] {'p', 'r', 'e', 'p'});
    public static final int EBSC = intValue(new byte[] {'E', 'B', 'S', 'C'});
    public static final int BASE = intValue(new byte[] {'B', 'A', 'S', 'E'});
    public static final int GDEF = intValue(new byte[] {'G', 'D', 'E', 'F'});
    public static final int GPOS = intValue(new byte[] {'G', 'P', 'O', 'S'});
    public static final int JSTF = intValue(new byte[] {'J', 'S', 'T', 'F'});
    public static final int DSIG = intValue(new byte[] {'D', 'S', 'I', 'G'});
    public static final int gasp = intValue(new byte[] {'g', 'a', 's', 'p'});
    public static final int kern = intValue(new byte[] {'k', 'e', 'r', 'n'});
    public static final int LTSH = intValue(new byte[] {'L', 'T', 'S', 'H'});
    public static final int PCLT = intValue(new byte[] {'P', 'C', 'L', 'T'});

    private Tag() {
    }

    /** The tag of four ASCII bytes, big-endian. */
    public static int intValue(byte[] tag) {
        return (tag[0] & 0xff) << 24 | (tag[1] & 0xff) << 16 | (tag[2] & 0xff) << 8 | tag[3] & 0xff;
    }
}
