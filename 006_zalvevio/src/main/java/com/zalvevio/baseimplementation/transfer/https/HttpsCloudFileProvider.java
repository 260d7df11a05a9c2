/*
 * Downloads single files over http(s) into the local file of a transfer, reporting progress as a
 * percentage while bytes are copied. The provider is a shared instance that the registry hands out
 * for "https". The download-only base class is given a Runnable from createDownloader for each
 * transfer, and it runs download() on a nested downloader. Folder transfer sets are rejected
 * outright.
 */
package com.zalvevio.baseimplementation.transfer.https;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.base.transfer.FileTransferSet;
import com.zalvevio.api.clc.base.transfer.cloud.AbstractDownloadOnlyCloudFileProvider;
import com.zalvevio.api.clc.base.transfer.cloud.CloudFileProvider;
import com.zalvevio.api.clc.base.transfer.cloud.CloudFileProviderRegistry;
import com.zalvevio.api.clc.base.transfer.impl.CloudFileTransferTools;
import com.zalvevio.api.clc.base.transfer.impl.FileTransferImpl;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.xml.ws.http.HTTPException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;

public class HttpsCloudFileProvider extends AbstractDownloadOnlyCloudFileProvider {

    public static final String PROTOCOL = "https";
    
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Plugin, HttpsCloudFileProvider.class);

    private static final HttpsCloudFileProvider INSTANCE = new HttpsCloudFileProvider();

    public static CloudFileProvider getInstance() {
        return INSTANCE;
    }

    @Override 
    public String getProtocol() {
        return PROTOCOL;
    }

    public static void register() {
        CloudFileProviderRegistry.getInstance()
            .register(PROTOCOL, connection -> getInstance());
    }

    @Override
    protected Runnable createDownloader(FileTransferImpl fileTransfer, 
            URI uri) throws IllegalArgumentException {
        return new HttpsDownloader(fileTransfer, uri);
    }
    
    /**
     * Downloader that fetches a single file over http(s)
     *
     */
    static final class HttpsDownloader extends AbstractDownloader {
        
        private final URI uri;

        HttpsDownloader(final FileTransferImpl fileTransfer,
                final URI uri) {
            super(fileTransfer);
            this.uri = uri;
        }

        @Override
        protected boolean download() throws IOException, InterruptedException {
            // A new client is built for each download and closed by the try block once the body
            // has been copied or an error is thrown.
            try (CloseableHttpClient httpClient = CloudFileTransferTools.createHttpClient(true)) {
                HttpGet getRequest = new HttpGet(uri);
                HttpResponse response = httpClient.execute(getRequest);
                
                int httpStatusCode = response.getStatusLine().getStatusCode();

                // Any status other than 200 fails the download. A 404 throws HTTPException, which
                // is a runtime exception, so it bypasses the IOException catch below and is not
                // logged here. Other codes throw an IOException, which is logged and rethrown.
                if (httpStatusCode != 200) {
                    if (httpStatusCode == 404)
                        throw new HTTPException(httpStatusCode);
                    else
                        throw new IOException("Unexpected status code = " + httpStatusCode);
                }
                
                // A negative content length means the size is unknown. It is replaced by
                // Long.MAX_VALUE so the division stays defined, though progress then stays near
                // zero. With a length of 2000, after 500 bytes the progress is 100.0 * 500 / 2000
                // = 25.0.
                long length = response.getEntity().getContentLength() < 0 ?
                        Long.MAX_VALUE : response.getEntity().getContentLength(); // Unknown
                
                // The local file is opened, and so truncated, before the body stream is read. Both
                // streams are closed in reverse order when the copy ends.
                try (FileOutputStream outputStream = new FileOutputStream(fileTransfer.getLocalFile());
                        InputStream inputStream = response.getEntity().getContent()) {
                    CloudFileTransferTools.copy(inputStream, outputStream, bytesCopied -> 
                        fileTransfer.setPercentTransferred(((100.0 * bytesCopied) / length))
                    );
                }
                
                return true; // Successfully downloaded file
            } catch (IOException e) {
                // Logged at info level with the message only, then rethrown so the caller still
                // sees the failure.
                LOGGER.info("Error retrieving URI '{}'. Error = '{}'", uri.toString(), e.getMessage());
                throw e;
            }
        }
    }
    
    @Override
    public FileTransferSet.Status submitFolderTransferSet(FileTransferSet cloudFolderDownloads) throws InterruptedException {
        // This provider only handles single files, so any folder set is refused with an unchecked
        // exception.
        throw new IllegalArgumentException("Folder download is not implemented for https");
    }
}
