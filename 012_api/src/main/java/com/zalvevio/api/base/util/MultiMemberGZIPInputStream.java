/*
 * Decompresses gzip input made of several concatenated members, one member at a time. At a
 * member's end, bytes read past its 8-byte trailer are pushed back onto the shared underlying
 * stream, which must be a PushbackInputStream. A new member stream is then built over it, and the
 * first stream forwards later reads to that newest member.
 */
package com.zalvevio.api.base.util;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.zip.GZIPInputStream;

/**
 * Fix for GZIPInputStream that is not able to parse multi member gzip-files.
 */
@Deprecated
class MultiMemberGZIPInputStream extends GZIPInputStream {

    private MultiMemberGZIPInputStream child;
    private MultiMemberGZIPInputStream parent;
    private int                        size    = -1;
    private boolean                    eos     = false;

    private MultiMemberGZIPInputStream (MultiMemberGZIPInputStream parent) throws IOException {
        super (parent.in);
        // Parent always resolves to the first stream, so that stream's child names the member now
        // being read, however many came before.
        this.parent = parent.parent == null ? parent : parent.parent;
        this.parent.child = this;

    }

    private MultiMemberGZIPInputStream (MultiMemberGZIPInputStream parent, int size) throws IOException {
        super (parent.in, size);
        this.size = size;
        this.parent = parent.parent == null ? parent : parent.parent;
        this.parent.child = this;

    }

    @Override
    public int read (byte[] buff, int off, int len) throws IOException {

        if (this.eos) {
            return -1;
        }

        if (this.child != null) {
            // we have a child...
            return this.child.read (buff, off, len);
        }

        int rv = super.read (buff, off, len);
        if (rv == -1) {
            // bytes left in the inflater beyond the 8-byte gzip trailer belong to the next member
            final int n = this.inf.getRemaining() - 8;
            // With 20 bytes remaining, n is 12, and the last 12 bytes of buf, which open the next
            // member, are unread.
            if (n > 0) {
                ((PushbackInputStream) this.in).unread (this.buf, this.len - n, n);
            } else {
                // With no leftover bytes, one byte is probed to tell true end of input from a
                // further member.
                final byte[] singleByte = new byte[1];
                final int rvv = this.in.read (singleByte, 0, singleByte.length);
                if (rvv == -1) {
                    this.eos = true;
                    return -1;
                }
                ((PushbackInputStream) this.in).unread (singleByte, 0, singleByte.length);
            }
            MultiMemberGZIPInputStream child = null;
            try {
                if (this.size == -1) {
                    child = new MultiMemberGZIPInputStream (this);
                } else {
                    child = new MultiMemberGZIPInputStream (this, this.size);
                }
                return child.read (buff, off, len);
            } finally {
                if (child != null) {
                    child.close();
                }
            }
        }
        return rv;
    }

}
