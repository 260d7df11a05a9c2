/*
 * Decompresses one QuickLZ block held in a byte array. The header's first byte gives the flags,
 * the header length and the size after decompression; a block marked uncompressed is copied
 * straight out. Otherwise 32-bit control words say, bit by bit, whether the next item is a literal
 * byte or a back-reference. At level 1 a back-reference names a slot in a hash table of earlier
 * positions that the decoder rebuilds as it writes, so it must hash exactly the positions the
 * compressor did; at level 3 it gives a distance back instead.
 */
package com.zalvevio.data.streams;

/**
 * Reads data compressed in the QuickLZ format (levels 1 and 3, not streaming), which older saved
 * objects use. New data is no longer written in this format.
 */
public final class QuickLZ {

    private static final int HASH_VALUES = 4096;
    /** Matches never start in the last this many bytes; they are stored as literals. */
    private static final int LITERAL_TAIL = 11;
    private static final int CONTROL_WORD_LENGTH = 4;
    private static final int CONTROL_WORD_END = 1;
    private static final int CONTROL_WORD_FRESH = 0x80000000;

    private QuickLZ() {
    }

    private static int headerLength(byte[] source) {
        // Bit 1 of the first byte selects the long header of 9 bytes, with 4-byte sizes, over the
        // short one of 3 bytes with 1-byte sizes.
        return (source[0] & 2) == 2 ? 9 : 3;
    }

    /**
     * @return the size of the data before compression, as the header of source gives it.
     */
    public static int sizeDecompressed(byte[] source) {
        return headerLength(source) == 9 ? readLittleEndian(source, 5, 4) : readLittleEndian(source, 2, 1);
    }

    private static int readLittleEndian(byte[] b, int offset, int count) {
        int value = 0;
        // Bytes past the end of the array add nothing, so reading a 4-byte word near the end does
        // not throw.
        for (int i = 0; i < count && offset + i < b.length; i++) {
            value |= (b[offset + i] & 0xff) << (8 * i);
        }
        return value;
    }

    private static int hash(byte[] b, int position) {
        int v = readLittleEndian(b, position, 3);
        // Folds the three bytes at position into 12 bits, a table index from 0 to 4095.
        return ((v >>> 12) ^ v) & (HASH_VALUES - 1);
    }

    /**
     * @param source a compressed block, header included.
     * @return the data it holds.
     */
    public static byte[] decompress(byte[] source) {
        int size = sizeDecompressed(source);
        int src = headerLength(source);
        byte[] out = new byte[size];
        // Bit 0 clear means the data follows the header uncompressed.
        if ((source[0] & 1) == 0) {
            System.arraycopy(source, src, out, 0, size);
            return out;
        }
        int level = (source[0] >>> 2) & 3;
        if (level != 1 && level != 3) {
            throw new IllegalArgumentException("Unsupported QuickLZ level " + level);
        }
        int[] table = new int[HASH_VALUES];
        int lastHashed = -1;
        int lastMatchStart = size - LITERAL_TAIL;
        int dst = 0;
        // Starting at the end marker forces a control word to be read before the first item.
        int control = CONTROL_WORD_END;
        while (dst < size) {
            // Control bits are used lowest first and shifted out one per item; when the value has
            // shifted down to 1 the word is used up and the next four bytes are a new word.
            if (control == CONTROL_WORD_END) {
                control = readLittleEndian(source, src, 4);
                src += CONTROL_WORD_LENGTH;
            }
            if (dst >= lastMatchStart + 1) {
                // The tail holds only literals; control words still appear every 31 bytes.
                while (dst < size) {
                    if (control == CONTROL_WORD_END) {
                        // In the tail the control bits are not examined, so the word is skipped;
                        // starting from only the top bit, control reaches 1 again after 31 shifts.
                        src += CONTROL_WORD_LENGTH;
                        control = CONTROL_WORD_FRESH;
                    }
                    out[dst++] = source[src++];
                    control >>>= 1;
                }
                break;
            }
            if ((control & 1) == 1) {
                control >>>= 1;
                int from;
                int length;
                if (level == 1) {
                    // Level 1: bits 4 to 15 name the table slot; low 4 bits of 1 to 15 give
                    // lengths 3 to 17 in a 2-byte code, and 0 means the third byte holds the
                    // length. Example: code 0x0123 gives slot 0x012 and length 5.
                    int code = readLittleEndian(source, src, 3);
                    from = table[(code >>> 4) & 0xfff];
                    if ((code & 0xf) != 0) {
                        length = (code & 0xf) + 2;
                        src += 2;
                    } else {
                        length = source[src + 2] & 0xff;
                        src += 3;
                    }
                } else {
                    int code = readLittleEndian(source, src, 4);
                    int offset;
                    // The low bits of the code select one of five forms taking 1 to 4 bytes.
                    // Example: first byte 0x14 has low bits 00, giving offset 5, length 3, one
                    // byte used.
                    if ((code & 3) == 0) {
                        offset = (code & 0xff) >>> 2;
                        length = 3;
                        src += 1;
                    } else if ((code & 2) == 0) {
                        offset = (code & 0xffff) >>> 2;
                        length = 3;
                        src += 2;
                    } else if ((code & 1) == 0) {
                        offset = (code & 0xffff) >>> 6;
                        length = ((code >>> 2) & 15) + 3;
                        src += 2;
                    } else if ((code & 127) != 3) {
                        offset = (code >>> 7) & 0x1ffff;
                        length = ((code >>> 2) & 0x1f) + 2;
                        src += 3;
                    } else {
                        offset = code >>> 15;
                        length = ((code >>> 7) & 255) + 3;
                        src += 4;
                    }
                    from = dst - offset;
                }
                int matchStart = dst;
                // Byte by byte: source and target may overlap.
                for (int i = 0; i < length; i++) {
                    out[dst + i] = out[from + i];
                }
                dst += length;
                // Level 1 hashes every position up to and including the match start; positions
                // inside the match are skipped as lastHashed then jumps to its last byte.
                if (level == 1) {
                    while (lastHashed < matchStart) {
                        lastHashed++;
                        table[hash(out, lastHashed)] = lastHashed;
                    }
                }
                lastHashed = dst - 1;
            } else {
                control >>>= 1;
                out[dst++] = source[src++];
                if (level == 1) {
                    // Hashing catches up to dst - 3, the last position whose three bytes are all
                    // written.
                    while (lastHashed < dst - 3) {
                        lastHashed++;
                        table[hash(out, lastHashed)] = lastHashed;
                    }
                }
            }
        }
        return out;
    }
}
