/*
 * Supplies the plain http variant of the https download provider: it inherits every download step
 * and differs only in the protocol it reports. It keeps its own shared instance, separate from the
 * https one, and registers it under "http".
 */
package com.zalvevio.baseimplementation.transfer.http;

import com.zalvevio.api.clc.base.transfer.cloud.CloudFileProvider;
import com.zalvevio.api.clc.base.transfer.cloud.CloudFileProviderRegistry;
import com.zalvevio.baseimplementation.transfer.https.HttpsCloudFileProvider;

/**
 * Cloud file provider for http transfer.
 * Extends the https implementation.
 */
public class HttpCloudFileProvider extends HttpsCloudFileProvider {

    public final static String PROTOCOL_HTTP = "http";

    public static final HttpCloudFileProvider INSTANCE_HTTP = new HttpCloudFileProvider();

    public static CloudFileProvider getInstance() {
        return INSTANCE_HTTP;
    }

    /**
     * The registry lambda ignores its connection argument, so each "http" lookup yields the same
     * shared instance.
     */
    public static void register() {
        CloudFileProviderRegistry.getInstance()
                .register(PROTOCOL_HTTP, connection -> getInstance());
    }

    @Override
    public String getProtocol() {
        return PROTOCOL_HTTP;
    }
}
