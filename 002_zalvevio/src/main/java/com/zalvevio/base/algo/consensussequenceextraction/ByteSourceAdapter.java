/*
 * Presents an IoArray byte session as a ByteSource by passing length, single-byte reads and bulk
 * copies straight to the session, with no checks or buffering of its own.
 */
package com.zalvevio.base.algo.consensussequenceextraction;

import com.zalvevio.api.base.util.sources.ByteSource;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;

class ByteSourceAdapter implements ByteSource {
    private final IoArray.Session.Byte session;

    private ByteSourceAdapter() {
        session = null;
    }

    ByteSourceAdapter(IoArray.Session.Byte session) {
        this.session = session;
    }

    public int length() {
        return session.length();
    }

    public byte get(int index) {
        return session.get(index);
    }

    @Override
    public void arrayCopy(int sourcePos, byte[] dest, int destPos, int length) {
        session.arrayCopy(sourcePos, dest, destPos, length);
    }
}
