package com.zalvevio.genomics.base.basespace;

import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;
import com.zalvevio.api.clc.base.transfer.FileTransferSet;
import com.zalvevio.api.clc.base.transfer.cloud.AbstractDownloadOnlyCloudFileProvider;
import com.zalvevio.api.clc.base.transfer.cloud.CloudFileProvider;
import com.zalvevio.api.clc.base.transfer.cloud.CloudFileProviderRegistry;
import com.zalvevio.api.clc.base.transfer.impl.FileTransferImpl;
import com.zalvevio.genomics.base.basespace.types.BaseSpaceConstants;
import com.zalvevio.genomics.base.basespace.types.BaseSpaceItem;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/** {@link CloudFileProvider} implementation for the BaseSpace service. */
public final class BaseSpaceCloudFileProvider extends AbstractDownloadOnlyCloudFileProvider {
    /** Identifier used to register the {@link BaseSpaceCloudFileProvider}. */
    public static final String PROTOCOL = "basespace";

    /**
     * The registry factory and getInstance both hand out this single object, so every registered
     * lookup shares it and keeps working after deregistration.
     */
    private static final BaseSpaceCloudFileProvider INSTANCE = new BaseSpaceCloudFileProvider();
    /**
     * Read by BaseSpaceUrlParts each time a URI is parsed, so setDefaultAccessToken only affects
     * URIs parsed afterwards.
     */
    private static String defaultAccessToken;

    static {
        defaultAccessToken = BaseSpaceConstants.DEFAULT_ACCESS_TOKEN;
    }

    private BaseSpaceCloudFileProvider() {}

    /**
     * Returns the global {@link CloudFileProvider} instance. This instance will continue to work, even after a call to
     * {@link #deregister()}, but will no longer be returned by the {@link CloudFileProviderRegistry}.
     *
     * @return the global {@link CloudFileProvider} instance.
     */
    public static CloudFileProvider getInstance() {
        return INSTANCE;
    }

    /** Registers the global {@link BaseSpaceCloudFileProvider} instance with the {@link CloudFileProviderRegistry}. */
    public static void register() {
        CloudFileProviderRegistry.getInstance().register(PROTOCOL, configuration -> getInstance());
    }

    /**
     * Removes the {@link BaseSpaceCloudFileProvider} instance from the {@link CloudFileProviderRegistry}. This will
     * cause the provider to be unavailable for new use, but currently running transfers will keep running.
     */
    public static void deregister() {
        CloudFileProviderRegistry.getInstance().deregister(PROTOCOL);
    }

    /**
     * Sets the default access token used to retrieve file transfers when no access token is found in the URI.
     *
     * @param accessToken Access token to retrieve files.
     */
    public static void setDefaultAccessToken(String accessToken) {
        defaultAccessToken = accessToken;
    }

    private static class BaseSpaceUrlParts {
        public final String regionId;
        public final String accessToken;
        public final String id;

        private BaseSpaceUrlParts(URI baseSpaceUri) {
            final String[] path = StringUtils.split(baseSpaceUri.getPath(), '/');
            String userInfo = baseSpaceUri.getUserInfo();
            final int separatorIndex;

            // user info format: accessToken:regionId
            if (userInfo != null && (separatorIndex = userInfo.indexOf(':')) >= 0) {
                this.regionId = userInfo.substring(separatorIndex + 1);
                userInfo = userInfo.substring(0, separatorIndex);
            } else {
                this.regionId = null;
            }

            // A missing or empty token, as in ":euc1", falls back to the default token current at
            // parse time.
            this.accessToken = StringUtils.isEmpty(userInfo) ? BaseSpaceCloudFileProvider.defaultAccessToken : userInfo;
            // The path must hold at least one segment. Only the first one is used as the id.
            this.id = path[0];
        }

        public static BaseSpaceUrlParts parse(URI baseSpaceUri) {
            return new BaseSpaceUrlParts(baseSpaceUri);
        }
    }

    @Override
    protected Runnable createDownloader(FileTransferImpl fileTransfer, URI uri) throws IllegalArgumentException {
        // Parsing happens here, so token and region are fixed when the downloader is created, not
        // when it runs.
        return new BaseSpaceDownloader(fileTransfer, BaseSpaceUrlParts.parse(uri));
    }

    static final class BaseSpaceDownloader extends AbstractDownloadOnlyCloudFileProvider.AbstractDownloader {
        private final BaseSpaceUrlParts uriParts;

        BaseSpaceDownloader(FileTransferImpl fileTransfer, BaseSpaceUrlParts uriParts) {
            super(fileTransfer);
            this.uriParts = uriParts;
        }

        @Override
        protected boolean download() throws IOException, URISyntaxException, InterruptedException {
            // An invalid region surfaces here as an IllegalArgumentException thrown from download.
            final BaseSpaceConnectorTools connectorTools = new BaseSpaceConnectorTools(uriParts.regionId);
            connectorTools.retrieveFile(fileTransfer.getLocalFile(),
                    uriParts.accessToken,
                    uriParts.id,
                    fileTransfer::setPercentTransferred);
            // Reached only after the whole copy succeeded. Every failure leaves as an exception
            // instead.
            return true;
        }
    }

    @Override
    public String getProtocol() {
        return PROTOCOL;
    }

    @Override
    public String getFileName(ClcCloudFileUrl cloudFileUrl) {
        try {
            final URI uri = new URI(cloudFileUrl.getResource());
            final String[] path = StringUtils.split(uri.getPath(), '/');
            // With more than one segment, the last one is the name and no request is made. For
            // example, /123/reads.fastq.gz gives "reads.fastq.gz".
            if (path.length > 1) {
                return path[path.length - 1];
            } else {
                // need to make a call to get the file name
                final BaseSpaceUrlParts parts = BaseSpaceUrlParts.parse(uri);
                final String type = uri.getHost();
                // Only "file" items are looked up. Other hosts, or a failed lookup, fall back to
                // the id.
                if ("file".equals(type)) {
                    final Optional<BaseSpaceItem> fileInfo = new BaseSpaceConnectorTools(parts.regionId)
                            .getFileInfo(parts.accessToken, parts.id);
                    if (fileInfo.isPresent()) {
                        return fileInfo.get().getName();
                    }
                }
                return parts.id;
            }
        } catch (URISyntaxException e) {
            throw new RuntimeException("BaseSpace URI cannot be parsed: " + cloudFileUrl.getResource(), e);
        }
    }

    @Override
    public FileTransferSet.Status submitFolderTransferSet(FileTransferSet cloudFolderDownloads)
            throws InterruptedException {
        // Folder transfer sets are always rejected.
        throw new IllegalArgumentException("Folder download is not implemented for BaseSpace");
    }

}
