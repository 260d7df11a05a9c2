/*
 * Compresses an array of symbol bytes into a shorter form that describes itself, and restores it.
 * pack writes the FORMAT byte and the total length, then splits the input into blocks. For each
 * block it first tries ACGT mode (four two-bit symbols per byte), then COUNT mode (one repeated
 * byte), and uses VERBATIM copying when neither covers at least eight symbols. Each block is a
 * header byte with the mode, case bit and correction flag, then a packed length, the mode's data,
 * and an optional list of offset and original-byte pairs for stray symbols. unpack walks the same
 * layout, and corrections overwrite what the mode wrote. If the packed form would not be strictly
 * shorter, pack returns the input array itself.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.symbols;

import com.zalvevio.api.base.math.misc.SingleByte;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.primitive.ints.IntegerCollections;
import com.zalvevio.api.base.util.primitive.ints.IntegerList;

import java.util.Arrays;

class SymbolPacker {
  /**
   * Written as the first byte of every packed array; being negative, it is what isPacked detects.
   */
  static final byte FORMAT = -0x80;

  /**
   * no point in trying to pack short sequences
   */
  private static final int MINIMIM_LENGTH_FOR_PACKING = 10;
  /**
   * block lengths below this best stays in VERBATIM mode instead of switching immediately to an other mode 
   */
  private static final int MINIMUM_ACGT_BLOCK_LENGTH = 8;
  /**
   * block lengths below this best stays in VERBATIM mode instead of switching immediately to an other mode 
   */
  private static final int MINIMUM_COUNT_BLOCK_LENGTH = 8;

  /**
   * MODE defines the current "way of packing".
   * Can be COUNT, VERBATIM or ACGT
   */
  static final byte ACGT_MODE = (byte) 0x0;
  /**
   * Mode codes fill the two low bits of each block header byte.
   */
  static final byte VERBATIM_MODE = (byte) 0x1;
  static final byte COUNT_MODE = (byte) 0x2;

  /**
   * FLAGS: (applies to all modes)
   * Should be set to either UPPER_CASE or LOWER_CASE (specifies that only symbols within this case can be part of block)
   */
  static final byte UPPER_CASE = (byte) 0x0;
  /**
   * Matches the 0x10 bit that the modes read from the symbols themselves.
   */
  static final byte LOWER_CASE = (byte) 0x10;
  /**
   * If set then block needs correction afterwards
   */
  static final byte WITH_CORRECTIONS = (byte) 0x80;

  /**
   * Any array whose first byte is negative counts as packed, so raw symbol data must not start
   * with a negative byte.
   */
  static boolean isPacked(byte[] symbols) { return symbols!=null && 0 < symbols.length && symbols[0] < 0; }

  static byte[] pack(byte[] symbols) {
    if (symbols == null || symbols.length < MINIMIM_LENGTH_FOR_PACKING)
      return symbols;
    // The buffer is the same size as the input, and output must end up strictly shorter, so the
    // size checks below stop any write past its end.
    byte[] packed = new byte[symbols.length];
    packed[0] = FORMAT;
    SingleInt p = new SingleInt(1);
    packInt(symbols.length, packed, p);

    SingleInt index = new SingleInt(0);
    SingleByte flags = new SingleByte((byte) 0);
    IntegerList corrections = IntegerCollections.mutableListOf();

    while (index.n < symbols.length) {
      int startIdx = index.n;
      Mode mode;
      int needed, length;
      needed = Mode.ACGT.calcSpaceNeed(symbols, index, flags, corrections);
      length = index.n - startIdx;
      mode = Mode.ACGT;
      if (length < MINIMUM_ACGT_BLOCK_LENGTH) {
        flags.b = 0;
        corrections.clear();
        index.n = startIdx;
        needed = Mode.COUNT.calcSpaceNeed(symbols, index, flags, corrections);
        length = index.n - startIdx;
        mode = Mode.COUNT;
        if (length < MINIMUM_COUNT_BLOCK_LENGTH) {
          flags.b = 0;
          corrections.clear();
          index.n = startIdx;
          needed = Mode.VERBATIM.calcSpaceNeed(symbols, index, flags, corrections);
          length = index.n - startIdx;
          mode = Mode.VERBATIM;
        }
      }
      // The header byte, length and data must leave room to spare; otherwise packing gains nothing
      // and the original array is returned.
      if (packed.length <= p.n + 1 + sizeOfInt(length) + needed) {
        return symbols;
      }
      // Only ACGT sets flags.b, to its case bit; the other modes leave the zero set before they
      // ran.
      packed[p.n++] = (byte) (mode.code | flags.b | (corrections.isEmpty() ? 0 : WITH_CORRECTIONS));
      flags.b = 0;
      packInt(length, packed, p);
      mode.pack(symbols, startIdx, length, packed, p);
      if (!corrections.isEmpty()) {
        int cur = startIdx;
        // The base size is the count plus one original byte per correction; the loop adds each
        // delta's size, and the write loop below adds the deltas up from startIdx, so each one is
        // read as an offset from the previous correction (positions startIdx+3 and startIdx+10 are
        // written as 3 and 7).
        int corSz = sizeOfInt(corrections.size()) + corrections.size();
        for (int i = 0, n = corrections.size(); i < n; ++i) {
          int c = corrections.get(i);
          cur = corrections.set(i, c - cur);
          corSz += sizeOfInt(corrections.get(i));
        }
        if (packed.length <= p.n + corSz) {
          return symbols;
        }
        packInt(corrections.size(), packed, p);
        cur = startIdx;
        for (int i = 0, n = corrections.size(); i < n; ++i) {
          int c = corrections.get(i);
          cur += c;
          packInt(c, packed, p);
          packed[p.n++] = symbols[cur];
        }
        corrections.clear();
      }
    }
    // Trims the buffer to the bytes actually written.
    return ArrayTools.newLength(packed, p.n);
  }

  /**
   * True only when b carries nothing but its two low bits plus the given case bit: with flags
   * 0x10, 0x12 passes but 0x02 and 0x16 fail.
   */
  private static boolean isACGT(byte b, byte flags) {
    byte lc = (byte) (b & 0x3 | flags);
    return lc == b;
  }

  /**
   * Arrays that are not packed, including null and short ones left alone by pack, are returned
   * unchanged.
   */
  static byte[] unpack(byte[] array) {
    if (!isPacked(array)) {
      return array;
    }
    if (array[0] != FORMAT) {
      throw new IllegalArgumentException("Unknown format id: " + array[0]);
    }
    SingleInt p = new SingleInt(1);
    byte[] symbols = new byte[unpackInt(array, p)];
    SingleInt index = new SingleInt(0);
    while (p.n < array.length) {
      byte flags = array[p.n++];
      // flags is sign-extended, so masking off the low seven bits yields -128 (equal to FORMAT)
      // exactly when bit 7, WITH_CORRECTIONS, is set.
      boolean hasCorrections = FORMAT == (flags & ~0x7F);
      final Mode mode = Mode.fromCode((byte) (flags & 0x3));
      int length = unpackInt(array, p);
      // Corrections are applied after the mode fills the block, so whatever low bits ACGT stored
      // for a stray symbol get overwritten.
      mode.unpack(array, p, symbols, index.n, length, flags);
      if (hasCorrections) {
        int corrections = unpackInt(array, p);
        int startI = index.n;
        for (int i = 0; i < corrections; ++i) {
          int c = unpackInt(array, p);
          symbols[c + startI] = array[p.n++];
          startI += c;
        }
      }
      index.n += length;
    }
    return symbols;
  }

  private static int sizeOfInt(int val) {
    // Matches packInt: values 0..253 take one byte, values up to 65535 take three, and anything
    // larger or negative takes five.
    return 0 <= val ? (val <= 0xFD ? 1 : (val <= 0xFFFF ? 3 : 5)) : 5;
  }

  private static void packInt(int val, byte[] array, SingleInt p) {
    int index = p.n;
    // 0xFE and 0xFF act as markers for the wider big-endian forms, so single-byte values stop at
    // 0xFD; 300 becomes FE 01 2C.
    if (0 <= val && val <= 0xFD) {
      array[index] = (byte) val;
      p.n++;
    } else if (0 <= val && val <= 0xFFFF) {
      array[index] = (byte) 0xFE;
      array[index + 1] = (byte) (val >>> 8);
      array[index + 2] = (byte) val;
      p.n += 3;
    } else {
      array[index] = (byte) 0xFF;
      array[index + 1] = (byte) (val >>> 24);
      array[index + 2] = (byte) (val >>> 16);
      array[index + 3] = (byte) (val >>> 8);
      array[index + 4] = (byte) val;
      p.n += 5;
    }
  }

  /**
   * Advances p past the marker and any extra bytes it announces.
   */
  private static int unpackInt(byte[] array, SingleInt p) {
    int index = p.n++;
    int val = array[index] & 0xFF;
    if (val == 0xFE) {
      val = ((array[index + 1] & 0xFF) << 8) + (array[index + 2] & 0xFF);
      p.n += 2;
    } else if (val == 0xFF) {
      val = ((array[index + 1] & 0xFF) << 24) + ((array[index + 2] & 0xFF) << 16) + ((array[index + 3] & 0xFF) << 8) + (array[index + 4] & 0xFF);
      p.n += 4;
    }
    return val;
  }

  /**
   * Each mode's calcSpaceNeed moves index to the end of the block it can cover and returns its
   * data size; pack and unpack then write and read that many bytes.
   */
  enum Mode {
    ACGT(ACGT_MODE) {
      // The block's case comes from its first symbol, and one non-matching symbol is tolerated per
      // eight counted, kept as a correction; a second one inside the same window ends the block
      // just before the first and drops its correction. With mismatches at offsets 3 and 5, the
      // block length is 3.
      @Override
      public int calcSpaceNeed(byte[] symbols, SingleInt index, SingleByte _flags, IntegerList corrections) {
        int len = 0;
        int start = -1;
        byte flags = (byte) (symbols[index.n] & 0x10);
        for (int i = index.n; i < symbols.length; ++i) {
          if (!isACGT(symbols[i], flags)) {
            if (0 <= start) {
              len = start - index.n;
              corrections.removeAt(corrections.size() - 1);
              break;
            }
            start = i;
            corrections.add(i);
          }
          ++len;
          if (0 == (len & (MINIMUM_ACGT_BLOCK_LENGTH - 1))) {
            start = -1;
          }
        }
        index.n += len;
        _flags.b = flags;
        // Rounds up to whole bytes, so 10 symbols need 3.
        return (len / 4) + (0 == (len % 4) ? 0 : 1);
      }

      @Override
      void pack(byte[] symbols, final int index, int length, byte[] dest, SingleInt p) {
        final int end = index + length;
        // The last partial byte holds the one to three leftover symbols in its high bits.
        final int blocksEnd = end - (length % 4);
        int i;
        for (i = index; i < blocksEnd; i += 4) {
          dest[p.n++] = (byte) (((symbols[i] & 0x3) << 6) | ((symbols[i + 1] & 0x3) << 4) | ((symbols[i + 2] & 0x3) << 2) | (symbols[i + 3] & 0x3));
        }
        if (i < end) {
          int b = (symbols[i++] & 0x3) << 6;
          if (i < end) {
            b |= (symbols[i++] & 0x3) << 4;
            if (i < end) {
              b |= (symbols[i++] & 0x3) << 2;
            }
          }
          dest[p.n++] = (byte) b;
        }
      }

      void unpack(byte[] src, SingleInt index, byte[] dest, final int destindex, int length, byte flags) {
        // Keeps only the case bit, which is ORed back onto every two-bit symbol.
        flags &= 0x10;
        final int end = destindex + length;
        final int blocksEnd = end - (length % 4);
        int i;
        for (i = destindex; i < blocksEnd; i += 4) {
          byte val = src[index.n++];
          dest[i] = (byte) (((val >>> 6) & 0x3) | flags);
          dest[i + 1] = (byte) (((val >>> 4) & 0x3) | flags);
          dest[i + 2] = (byte) (((val >>> 2) & 0x3) | flags);
          dest[i + 3] = (byte) ((val & 0x3) | flags);
        }
        if (i < end) {
          byte val = src[index.n++];
          dest[i++] = (byte) (((val >>> 6) & 0x3) | flags);
          if (i < end) {
            dest[i++] = (byte) (((val >>> 4) & 0x3) | flags);
            if (i < end) {
              dest[i++] = (byte) (((val >>> 2) & 0x3) | flags);
            }
          }
        }
      }
    }, COUNT(COUNT_MODE) {
      // Measures a run equal to the first byte, allowing one different byte per eight counted,
      // each recorded as a correction; with no stray bytes, 7 7 7 7 7 7 7 7 5 gives a run of 8.
      @Override
      public int calcSpaceNeed(byte[] symbols, SingleInt index, SingleByte flags, IntegerList corrections) {
        final int startIndex = index.n;
        byte prev = symbols[startIndex];
        int run = 1;
        int start = -1;
        for (int i = startIndex + 1; i < symbols.length; ++i) {
          if (symbols[i] != prev) {
            if (0 <= start) {
              run = start - index.n;
              corrections.removeAt(corrections.size() - 1);
              break;
            }
            start = i;
            corrections.add(i);
          }
          ++run;
          if (0 == (run & (MINIMUM_COUNT_BLOCK_LENGTH - 1))) {
            start = -1;
          }
        }
        index.n += run;
        // The whole run is stored as its single repeated byte.
        return 1;
      }

      @Override
      void pack(byte[] symbols, int index, int length, byte[] dest, SingleInt p) {
        dest[p.n++] = symbols[index];
      }

      @Override
      void unpack(byte[] src, SingleInt index, byte[] dest, int destindex, int length, byte flags) {
        // Fills the entire block with that byte; corrections are then applied by the caller.
        final byte val = src[index.n++];
        Arrays.fill(dest, destindex, destindex + length, val);
      }
    }, VERBATIM(VERBATIM_MODE) {
      // Covers symbols up to the first point where a run of eight equal bytes, or eight ACGT
      // symbols of one case, begins, so a later block can use the denser mode there; if no such
      // point is found, it covers the rest of the array.
      @Override
      public int calcSpaceNeed(byte[] symbols, SingleInt index, SingleByte flags, IntegerList corrections) {
        final int startIndex = index.n;
        // Default end if the scan finds no such point.
        index.n = symbols.length;
        byte prev = symbols[startIndex];
        int run = 0;
        int acgtrun = 0;
        byte acgtcase = (byte) (prev & 0x10);
        for (int i = startIndex; i < symbols.length; ++i) {
          if (symbols[i] == prev) {
            if (MINIMUM_COUNT_BLOCK_LENGTH <= ++run) {
              // Backs up so the block ends just before the run starts.
              index.n = i - run + 1;
              break;
            }
          } else {
            prev = symbols[i];
            run = 1;
          }
          if (isACGT(symbols[i], acgtcase)) {
            if (MINIMUM_ACGT_BLOCK_LENGTH <= ++acgtrun) {
              index.n = i - acgtrun + 1;
              break;
            }
          } else {
            acgtrun = 0;
            // A non-matching symbol resets the count and sets the case that the next run must
            // share.
            acgtcase = (byte) (symbols[i] & 0x10);
          }
        }
        return index.n - startIndex;
      }

      @Override
      void pack(byte[] symbols, int index, int length, byte[] result, SingleInt p) {
        System.arraycopy(symbols, index, result, p.n, length);
        p.n += length;
      }

      void unpack(byte[] src, SingleInt index, byte[] dest, int destindex, int length, byte flags) {
        System.arraycopy(src, index.n, dest, destindex, length);
        index.n += length;
      }
    };

    final byte code;

    Mode(byte code) {
      this.code = code;
    }

    /**
     * Inverse of the header's mode bits; a code with no mode gives null.
     */
    static Mode fromCode(byte code) {
      switch (code) {
      case ACGT_MODE:
        return ACGT;
      case VERBATIM_MODE:
        return VERBATIM;
      case COUNT_MODE:
        return COUNT;
      default:
        return null;
      }
    }

    abstract int calcSpaceNeed(byte[] symbols, SingleInt index, SingleByte flags, IntegerList corrections);

    abstract void pack(byte[] symbols, int index, int length, byte[] result, SingleInt p);

    abstract void unpack(byte[] src, SingleInt index, byte[] dest, int destindex, int length, byte flags);
  }

  private SymbolPacker() {
  }
}
