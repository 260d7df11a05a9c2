package com.zalvevio.baseimplementation.license;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the encrypted entries of commercial plugin jars (encrypted classes, plugin descriptions,
 * plugin license properties). This build has no means to read them: every such entry is refused
 * with an IOException, so the plugins that need them are not loaded and their licenses are not
 * read.
 */
public final class Encrypter {

    private Encrypter() {
    }

    /**
     * @throws IOException always: encrypted content cannot be read by this build. The given
     *             stream is closed.
     */
    public static InputStream getCipherInputStream(InputStream in) throws IOException {
        if (in != null) {
            in.close();
        }
        throw new IOException("Encrypted plugin content cannot be read by this build");
    }
}
