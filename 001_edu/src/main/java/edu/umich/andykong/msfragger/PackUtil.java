package edu.umich.andykong.msfragger;

/**
 * Packing helpers. A packed peptide word holds the peptide length in its top byte (bits 24-31)
 * and the mod-state index in the low 24 bits, which covers every state below 16777215. A packed
 * score holds the float bits in the upper 32 bits of a long and leaves the lower 32 bits to the
 * caller (a count or an index); for non-negative scores a higher score gives a larger long, so a
 * LongMinHeap drops the weakest first.
 */
public class PackUtil {
    public static byte length(int packed) {
        return (byte) (packed >>> 24);
    }

    public static int variantIndex(int packed) {
        return packed & 0xffffff;
    }

    // Sets the length byte and keeps the mod-state bits.
    public static int withLength(byte length, int packed) {
        return (length << 24) | (packed & 0xffffff);
    }

    // Sets the mod-state bits from value and keeps the length byte.
    public static int merge(int value, int packed) {
        return (packed & 0xff000000) | (value & 0xffffff);
    }

    // Number of set bits in the mod-state index, so above 0 exactly for a modified form.
    public static int unpackFlags(int packed) {
        return Integer.bitCount(packed & 0xffffff);
    }

    public static long packScore(float score) {
        return (long) Float.floatToIntBits(score) << 32;
    }

    public static float unpackScore(long packed) {
        return Float.intBitsToFloat((int) (packed >>> 32));
    }
}
