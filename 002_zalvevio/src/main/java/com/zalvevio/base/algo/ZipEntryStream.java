package com.zalvevio.base.algo;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A output stream containing an entry in a ZIP stream.
 */
class ZipEntryStream extends BufferedOutputStream {
    /**
     * Exporters may close the stream after each object, and that must not end the shared archive.
     */
    final ExportAlgo.ZipOutputTarget owner;

    ZipEntryStream(ExportAlgo.ZipOutputTarget aOutputTarget, OutputStream out) {
        super(out);
        owner = aOutputTarget;
    }

    @Override
    public void close() throws IOException {
        // Only close if ZIP stream is closing
        if (owner.closing.get()) {
            super.close();
        }
    }
}
