/*
 * Packs a byte array of symbols into a shorter run-length encoding and restores it. The output
 * begins with the 0x80 format byte and the total symbol count, followed by blocks. compress tries
 * a 2-bit ACGT block, then a single repeated-symbol COUNT block, then a VERBATIM copy, and packs
 * the first kind that covers 8 or more symbols. ACGT and COUNT blocks may carry isolated differing
 * symbols as gap entries, which decompress writes over the unpacked block. Every count and offset
 * goes through writeLength/readLength, and the SingleInt cursors carry read and write positions
 * between the helpers.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.symbols;

import com.zalvevio.api.base.math.misc.SingleByte;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.primitive.ints.IntegerCollections;
import com.zalvevio.api.base.util.primitive.ints.IntegerList;

import java.util.Arrays;

class XLogPCalculator {

    // [1Byte format]
    static final byte     FORMAT_RLE = (byte)0x80;

    /**
     * Only the high bit of the first byte is tested, so decompress returns null, empty, or arrays
     * starting below 0x80 unchanged.
     */
    static boolean isEncoded(byte[] symbols) {
        return null != symbols && 0 < symbols.length && FORMAT_RLE == (symbols[0] & FORMAT_RLE);
    }

    static byte[] compress(byte[] symbols) {
        // The output buffer is as long as the input, so any encoding that would not end up
        // strictly shorter is abandoned and the input is returned.
        if(null == symbols || 10 > symbols.length) return symbols;
        byte[] out = new byte[symbols.length];
        out[0] = FORMAT_RLE;
        SingleInt o = new SingleInt(1);
        writeLength(symbols.length, out, o);
        SingleInt i = new SingleInt(0);
        SingleByte sharedMask = new SingleByte(0);
        IntegerList gaps = IntegerCollections.mutableListOf();
        while(i.n < symbols.length) {
            int start = i.n, nbrAdded = BlockType.ACGT.scan(symbols, i, sharedMask, gaps);
            BlockType type = BlockType.ACGT;
            // Each scan advances i.n and may fill sharedMask and gaps, so all three are reset
            // before the next block type is tried from the same start.
            if(i.n - start < 8) {
                // try next block type
                sharedMask.b = 0; gaps.clear(); i.n = start;
                nbrAdded = BlockType.COUNT.scan(symbols, i, sharedMask, gaps);
                type = BlockType.COUNT;
                if(i.n - start < 8) {
                    sharedMask.b = 0; gaps.clear(); i.n = start;
                    nbrAdded = BlockType.VERBATIM.scan(symbols, i, sharedMask, gaps);
                    type = BlockType.VERBATIM;
                }
            }
            int nbrSymbols = i.n - start;
            // The header byte, the symbol count and the packed bytes must fit below the input
            // length, or the whole input is returned as is.
            if(out.length <= 1+lengthSize(nbrSymbols)+nbrAdded+o.n) return symbols; // no compression
            // encode block type, shared mask & gaps flag
            out[o.n++] = (byte)(type.code | sharedMask.b | (gaps.isEmpty()?0:-128));
            // Only the ACGT scan sets sharedMask, so clearing it here keeps one block's mask out
            // of a later COUNT or VERBATIM header.
            sharedMask.b = 0;
            // encode symbol count
            writeLength(nbrSymbols, out, o);
            // encode block
            type.pack(symbols, start, nbrSymbols, out, o);
            if(!gaps.isEmpty()) { // encode gaps
                // Reserves the gap count length plus one symbol byte per gap; the loop adds each
                // delta's length.
                int extra = lengthSize(gaps.size())+gaps.size();
                for(int pre=start, j=0; j < gaps.size(); j++) {
                    // store each gap position relative to the previous one
                    pre = gaps.set(j, gaps.get(j)-pre);
                    extra += lengthSize(gaps.get(j));
                }
                if(out.length <= o.n+extra) return symbols; // no compression
                writeLength(gaps.size(), out, o);
                for(int pre=start,gap,j=0; j<gaps.size(); j++) { // n bytes of gap values
                    pre += (gap = gaps.get(j));
                    writeLength(gap, out, o);
                    // The real symbol at the gap's absolute position, which replaces the packed or
                    // repeated value the decoder writes there first.
                    out[o.n++] = symbols[pre]; // 1byte of symbol
                }
                gaps.clear();
            }
        }
        // Trims the buffer to the bytes actually written.
        return ArrayTools.newLength(out, o.n);
    }

    // Block header byte: low 2 bits block type, 0x10 the shared mask of an ACGT block,
    // 0x80 set when gap entries follow the block.
    // [ACGT]     4 symbols per byte, 2 bits each, high bits first
    // [Count]    1 byte, the repeated symbol
    // [Verbatim] the symbols as they are
    // [Gaps]     [NByte count][(NByte offset from previous gap + 1Byte symbol)*]
    // Lengths: 1 byte up to 253, else 254 and 2 bytes, or 255 and 4 bytes.

    static enum BlockType {
        ACGT((byte)0b00) {
            @Override
            public int scan(byte[] s, SingleInt i, SingleByte sharedMask, IntegerList gaps) {
                int ofs = 0, gap = -1;
                // The block's shared mask is the 0x10 bit of its first symbol; a symbol fits if it
                // is only its low 2 bits plus that bit.
                byte mask2bit = (byte)(s[i.n] & 0x10);
                ite: for(int k = i.n; k < s.length; k++) {
                    if(!matchesMask(s[k], mask2bit)) {
                        // One misfit is allowed in each window of 8 counted from the block start;
                        // a second misfit in the same window ends the block just before the first,
                        // whose gap entry is dropped.
                        if(0 <= gap) { // done
                            ofs = gap-i.n; // end the block before the previous gap
                            gaps.removeAt(gaps.size()-1);
                            break ite;
                        } else {
                            // first gap in this run of 8 symbols
                            gaps.add(gap = k);
                        }
                    }
                    ++ofs;
                    if(0 == (ofs&7)) gap = -1; // allow one gap per 8 symbols
                }
                i.n += ofs;
                sharedMask.b = mask2bit;
                // Returns the packed size as ofs divided by 4, rounded up, so 10 symbols need 3
                // bytes.
                return (ofs/4)+(0 == (ofs&3) ? 0 : 1);
            }
            @Override
            void pack(byte[] s, int start, int ofs, byte[] out, SingleInt x) {
                int k = start;
                // Whole groups of 4 go first: symbols 1,2,3,0 pack to 0x6C, and a lone fifth
                // symbol 2 becomes 0x80 with the unused low bits zero.
                for(int j=start+ofs-(ofs&3); k < j; k+=4) {
                    out[x.n++] = (byte)(((s[k]&3)<<6)|((s[k+1]&3)<<4)|((s[k+2]&3)<<2)|(s[k+3]&3));
                }
                if(k < start+ofs) {
                    byte b2bit = (byte)((s[k++]&3)<<6);
                    if(k < start+ofs) {
                        b2bit |= (byte)((s[k++]&3)<<4);
                        if(k < start+ofs) b2bit |= (byte)((s[k++]&3)<<2);
                    }
                    out[x.n++] = b2bit;
                }
            }
            @Override
            void unpack(byte[] in, SingleInt x, byte[] s, int start, int ofs, byte flags) {
                // The 0x10 bit lost in packing is restored on every symbol from the block header.
                byte mask2bit = (byte)(flags&0x10);
                int k = start, j = k+ofs-(ofs&3), b;
                for(; k < j; k+=4) {
                    b = in[x.n++]; // take 4 symbols from this byte
                    s[k] = (byte)((b>>>6)&3|mask2bit);
                    s[k+1] = (byte)((b>>>4)&3|mask2bit);
                    s[k+2] = (byte)((b>>>2)&3|mask2bit);
                    s[k+3] = (byte)((b)&3|mask2bit);
                }
                if(k < start+ofs) { // all remaining is in this byte, 1 to 3 symbols, high bits first
                    b = in[x.n++];
                    s[k++] = (byte)((b>>>6)&3|mask2bit);
                    if(k < start+ofs) {
                        s[k++] = (byte)((b>>>4)&3|mask2bit);
                        if(k < start+ofs) s[k++] = (byte)((b>>>2)&3|mask2bit);
                    }
                }
            }
        },
        COUNT((byte)0b10) {
            @Override
            public int scan(byte[] s, SingleInt i, SingleByte sharedMask, IntegerList gaps) {
                byte type = s[i.n];
                int ofs = 1, gap = -1;
                // Same one-misfit-per-8 rule as ACGT, compared against the first symbol, and the
                // block always costs 1 byte.
                ite: for(int k = i.n+1; k < s.length; k++) {
                    if(s[k] != type) {
                        if(0 <= gap) { // done
                            ofs = gap-i.n; // end the block before the previous gap
                            gaps.removeAt(gaps.size()-1);
                            break ite;
                        } else {
                            // first gap in this run of 8 symbols
                            gaps.add(gap = k);
                        }
                    }
                    ++ofs;
                    if(0 == (ofs&7)) gap = -1; // allow one gap per 8 symbols
                }
                i.n += ofs;
                return 1;
            }
            @Override
            void pack(byte[] s, int start, int ofs, byte[] out, SingleInt x) {
                out[x.n++] = s[start];
            }
            @Override
            void unpack(byte[] in, SingleInt x, byte[] s, int start, int ofs, byte flags) {
                // Fills the whole run; gap symbols are written over it afterwards by decompress.
                Arrays.fill(s, start, start+ofs, in[x.n++]);
            }
        },
        VERBATIM((byte)0b01) {
            @Override
            public int scan(byte[] s, SingleInt i, SingleByte sharedMask, IntegerList gaps) {
                final int start = i.n;
                // Runs to the end unless 8 equal symbols or 8 symbols sharing a mask start a run
                // that a COUNT or ACGT block could take; the returned byte count equals the symbol
                // count.
                i.n = s.length; // until end
                byte prevSym = s[start];
                int prevSymOfs = 0, prevAmbOfs = 0;
                byte mask2bit = (byte)(prevSym&0x10);
                ite: for(int k = start; k < s.length; k++) {
                    if(s[k] == prevSym) {
                        if(8 <= ++prevSymOfs) { // a run of 8 equal symbols: stop before it
                            // The run started 7 symbols before k, so the block ends just before
                            // it.
                            i.n = k-prevSymOfs+1;
                            break ite;
                        }
                    } else {
                        prevSymOfs = 1;
                        prevSym = s[k];
                    }
                    if(matchesMask(s[k], mask2bit)) {
                        if(8 <= ++prevAmbOfs) { // a run of 8 symbols sharing a mask: stop before it
                            i.n = k-prevAmbOfs+1;
                            break ite;
                        }
                    } else {
                        // A misfit restarts the mask count at 0 and takes its own 0x10 bit as the
                        // new mask to match.
                        prevAmbOfs = 0;
                        mask2bit = (byte)(s[k]&0x10);
                    }
                }
                return i.n-start;
            }
            @Override
            void pack(byte[] s, int start, int ofs, byte[] out, SingleInt x) {
                System.arraycopy(s, start, out, x.n, ofs);
                x.n += ofs;
            }
            @Override
            void unpack(byte[] in, SingleInt x, byte[] s, int start, int ofs, byte flags) {
                System.arraycopy(in, x.n, s, start, ofs);
                x.n += ofs;
            }
        }
        ;
        final byte code;
        BlockType(byte cd) { code = cd; }

        /**
         * The codes match the enum constants; code 3 has no block type and yields null.
         */
        static BlockType fromCode(byte code) {
            switch(code) {
            case 0: return ACGT;
            case 2: return COUNT;
            case 1: return VERBATIM;
            }
            return null;
        }
        abstract int scan(byte[] s, SingleInt i, SingleByte sharedMask, IntegerList gaps);
        abstract void pack(byte[] in, int start, int ofs, byte[] out, SingleInt x);
        abstract void unpack(byte[] in, SingleInt x, byte[] s, int start, int ofs, byte flags);
    }

    private static boolean matchesMask(byte base, byte flags) {
        // With flags 0x10, base 0x12 matches (2|0x10 is 0x12), while with flags 0 it does not,
        // since 2 differs from 0x12.
        return (base&3|flags) == base;
    }

    static byte[] decompress(byte[] in) {
        if(!isEncoded(in)) return in; // no compression
        // A first byte with the high bit set and other bits too is not this format.
        if(FORMAT_RLE != in[0]) throw new IllegalArgumentException("Unknown format id: "+in[0]);
        SingleInt x = new SingleInt(1);
        byte[] out = new byte[readLength(in, x)];
        SingleInt o = new SingleInt(0);
        while(x.n < in.length) {
            byte flags = in[x.n++];
            // The signed byte is sign-extended, so the result is -128 exactly when the high bit is
            // set.
            boolean gaps = -128 == (flags & ~0x7f);
            BlockType type = BlockType.fromCode((byte)(flags&3));
            int nbrSymbols = readLength(in, x);
            type.unpack(in, x, out, o.n, nbrSymbols, flags);
            if(gaps) { // build back
                // Gap deltas are added starting from the block start, before o.n moves past the
                // block.
                int g = readLength(in, x), g2 = o.n;
                while(0 <= --g) {
                    int gap = readLength(in, x);
                    out[g2 += gap] = in[x.n++];
                }
            }
            o.n += nbrSymbols;
        }
        return out;
    }

    private final static int lengthSize(int n) {
        // Matches the byte counts writeLength emits; negative values take the 5-byte form.
        return 0 > n ? 5 : n <= 253 ? 1 : n <= 65535 ? 3 : 5;
    }
    private static void writeLength(int n, byte[] out, SingleInt todo) {
        // 254 and 255 are the markers for the longer forms, so one byte holds at most 253; 300 is
        // written as 254, 1, 44.
        if(0 <= n && n <= 253) out[todo.n++] = (byte)n;
        else if(0 <= n && n <= 65535) {
            out[todo.n++] = -2;
            out[todo.n++] = (byte)(n>>>8);
            out[todo.n++] = (byte)n;
        }
        else {
            out[todo.n++] = -1;
            out[todo.n++] = (byte)(n>>>24);
            out[todo.n++] = (byte)(n>>>16);
            out[todo.n++] = (byte)(n>>>8);
            out[todo.n++] = (byte)n;
        }
    }
    private static int readLength(byte[] src, SingleInt todo) {
        // Masking with 0xff reads the byte as 0 to 255 so the markers can be compared.
        int n = src[todo.n++]&0xff;
        if(n == 254) {
            n = ((src[todo.n++]&0xff)<<8)+(src[todo.n++]&0xff);
        } else if(n == 255) {
            n = ((src[todo.n++]&0xff)<<24)+
                ((src[todo.n++]&0xff)<<16)+
                ((src[todo.n++]&0xff)<<8)+
                (src[todo.n++]&0xff);
        }
        return n;
    }
}
