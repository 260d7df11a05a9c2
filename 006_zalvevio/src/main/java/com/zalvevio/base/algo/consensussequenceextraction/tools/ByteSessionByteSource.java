/*
 * Adapts an IoArray byte session to the ByteSource interface by forwarding length, single-byte
 * reads and bulk copies straight to the session.
 */
package com.zalvevio.base.algo.consensussequenceextraction.tools;

import com.zalvevio.api.base.util.sources.ByteSource;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;

class ByteSessionByteSource implements ByteSource {

    private final IoArray.Session.Byte byteSession;

    private ByteSessionByteSource() {
        byteSession = null;
    }

    ByteSessionByteSource(IoArray.Session.Byte byteSession) {
        this.byteSession = byteSession;
    }

    public int length() {
        return byteSession.length();
    }

    public byte get(int pos) {
        return byteSession.get(pos);
    }

    @Override
    public void arrayCopy(int srcOffset, byte[] dst, int dstOffset, int count) {
        byteSession.arrayCopy(srcOffset, dst, dstOffset, count);
    }

}
