/*
 * Holds a mutable pair of bytes ordered lexicographically: b1 decides first and b2 breaks ties,
 * and equals agrees with that ordering.
 */
package com.zalvevio.api.base.math.misc;

public final class DoubleByte implements Comparable<DoubleByte> {

    public byte b1, b2;

    public DoubleByte(byte b1, byte b2) {
        this.b1 = b1;
        this.b2 = b2;
    }

    /**
     * Copy constructor; db must be non-null, or reading its fields throws NullPointerException.
     */
    public DoubleByte(DoubleByte db) {
        this.b1 = db.b1;
        this.b2 = db.b2;
    }

    public int compareTo(DoubleByte other) {
        // Bytes are signed, so -1 sorts before 0; for example (0, 5) precedes (1, -3) because b1
        // decides before b2 is looked at.
        int db = (b1 < other.b1 ? -1 : (b1 == other.b1 ? 0 : 1));
        if(db != 0) return db;
        return (b2 < other.b2 ? -1 : (b2 == other.b2 ? 0 : 1));
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == this) return true;
        if(!(obj instanceof DoubleByte)) return false;
        return compareTo((DoubleByte)obj) == 0;
    }

    @Override
    public int hashCode() {
        int hc = 19;
        // Each byte widens to int with its sign, so b1 = -1 adds -1 after the multiplication.
        hc = 31 * hc + b1;
        hc = 31 * hc + b2;
        return hc;
    }

    @Override
    public String toString() {
        return "[" + b1 + separator + b2 + "]";
    }

    private static final String separator = s1("");

    // Undoes the per-character XOR applied to the stored string.
    private static String s1(String s) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int k;
            switch (i % 5) {
                case 0: k = 20; break;
                case 1: k = 51; break;
                case 2: k = 31; break;
                case 3: k = 115; break;
                default: k = 21; break;
            }
            cs[i] = (char) (cs[i] ^ k);
        }
        return new String(cs).intern();
    }
}
