/*
 * Routes cloud file transfers to a CloudFileProvider chosen by the protocol prefix of a URL's
 * resource string. Providers are indexed by their protocol once, at construction. The submit
 * methods pick a provider from the first file in a set; the URL helpers fall back to plain
 * behaviour when no provider matches. register installs createInstance as the manager factory, so
 * managers get their providers from the registry for a given configuration.
 */
package com.zalvevio.baseimplementation.transfer;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;
import com.zalvevio.api.clc.base.transfer.FileTransfer;
import com.zalvevio.api.clc.base.transfer.FileTransferManager;
import com.zalvevio.api.clc.base.transfer.FileTransferManagerFactory;
import com.zalvevio.api.clc.base.transfer.FileTransferSet;
import com.zalvevio.api.clc.base.transfer.cloud.CloudFileProvider;
import com.zalvevio.api.clc.base.transfer.cloud.CloudFileProviderConfiguration;
import com.zalvevio.api.clc.base.transfer.cloud.CloudFileProviderRegistry;
import com.zalvevio.api.clc.base.transfer.impl.FileTransferImpl;
import com.zalvevio.api.clc.base.transfer.impl.FileTransferSetImpl;
import com.zalvevio.baseimplementation.transfer.http.HttpCloudFileProvider;
import com.zalvevio.baseimplementation.transfer.https.HttpsCloudFileProvider;
import com.zalvevio.baseimplementation.transfer.s3.S3FileTransferManager;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class CloudFileTransferManagerImpl implements FileTransferManager {

  private final Map<String, CloudFileProvider> providers;

  public CloudFileTransferManagerImpl(Collection<CloudFileProvider> providers) {
    // Collectors.toMap throws IllegalStateException on a duplicate key, so two providers reporting
    // the same protocol make construction fail.
    this.providers = providers.stream().collect(Collectors.toMap(CloudFileProvider::getProtocol, Function.identity()));
  }

  public static FileTransferManager createInstance(CloudFileProviderConfiguration configuration) {
    return new CloudFileTransferManagerImpl(CloudFileProviderRegistry.getInstance().getProviders(configuration));
  }

  /**
   * The provider classes' register calls run first, and the manager factory is installed last.
   */
  public static void register() {
    S3FileTransferManager.register();

    HttpsCloudFileProvider.register();
    HttpCloudFileProvider.register();
    FileTransferManagerFactory.getInstance().setFileTransferManagerFactory(CloudFileTransferManagerImpl::createInstance);
  }

  @Override
  public void stopFileTransferSet(com.zalvevio.api.clc.base.transfer.FileTransferSet fileTransferSet) {
    // The cast throws ClassCastException for any set not made by FileTransferSetImpl, for example
    // one not made by createFileTransferSet.
    FileTransferSetImpl fileTransferSetImpl = (FileTransferSetImpl) fileTransferSet;
    fileTransferSetImpl.abortTransferSet();
  }

  @Override
  public FileTransfer createFileTransfer(FileTransfer.Direction direction, File localFile, ClcCloudFileUrl clcCloudFileUrl, String mimeType) {
    // No provider is consulted here, so an unsupported protocol goes unnoticed until the transfer
    // is submitted.
    return new FileTransferImpl(direction, localFile, clcCloudFileUrl, mimeType);
  }

  @Override
  public FileTransferSet createFileTransferSet(List<FileTransfer> fileTransfers, boolean failJobOnSingleFileTransferFailure) {
    return new FileTransferSetImpl(fileTransfers, failJobOnSingleFileTransferFailure);
  }

  @Override
  public FileTransferSet createFileTransferSet(List<FileTransfer> fileTransfers, boolean failJobOnSingleFileTransferFailure, Activity fileTransferProgressMeasurer) {
    return new FileTransferSetImpl(fileTransfers, failJobOnSingleFileTransferFailure, fileTransferProgressMeasurer);
  }

  @Override
  public FileTransferSet.Status submitFileTransferSet(com.zalvevio.api.clc.base.transfer.FileTransferSet fileTransferSet) throws InterruptedException {
    // Only the first file's URL picks the provider, and the whole set goes to it. An empty set
    // fails here, because next() on an exhausted iterator throws NoSuchElementException.
    ClcCloudFileUrl prototypeUrl = (fileTransferSet.getFilesToTransfer().iterator().next()).getClcCloudFileUrl();
    CloudFileProvider provider = providers.get(extractProtocol(prototypeUrl));
    if (provider != null) {
      return provider.submitFileTransferSet(fileTransferSet);
    } else {
      // An unmatched protocol is reported with the full resource string, not just the extracted
      // prefix.
      throw new RuntimeException("Unhandled cloud provider: " + prototypeUrl.getResource());
    }
  }

  @Override
  public FileTransferSet.Status submitFolderTransferSet(com.zalvevio.api.clc.base.transfer.FileTransferSet fileTransferSet) throws InterruptedException {
    // Folder sets pick their provider in the same way as file sets, from the first entry.
    ClcCloudFileUrl prototypeUrl = (fileTransferSet.getFilesToTransfer().iterator().next()).getClcCloudFileUrl();
    CloudFileProvider provider = providers.get(extractProtocol(prototypeUrl));
    if (provider != null) {
      return provider.submitFolderTransferSet(fileTransferSet);
    } else {
      throw new RuntimeException("Unhandled cloud provider: " + prototypeUrl.getResource());
    }
  }

  @Override
  public ClcCloudFileUrl addSuffixToClcCloudFileUrl(ClcCloudFileUrl directoryClcCloudFileUrl, String suffix) {
    CloudFileProvider provider = providers.get(extractProtocol(directoryClcCloudFileUrl));
    if (provider != null) {
      return provider.addSuffixToClcCloudFileUrl(directoryClcCloudFileUrl, suffix);
    }
    // With no provider, the suffix is ignored and the same URL comes back.
    return directoryClcCloudFileUrl;
  }

  @Override
  public String getFileName(ClcCloudFileUrl cloudFileUrl) {
    CloudFileProvider provider = providers.get(extractProtocol(cloudFileUrl));
    if (provider != null) {
      return provider.getFileName(cloudFileUrl);
    }
    // With no matching provider, the URL's own name is used.
    return cloudFileUrl.getName();
  }

  @Override
  public boolean supportsProtocol(String protocol) {
    // The lookup is an exact, case-sensitive match against the getProtocol values of the
    // providers.
    return providers.containsKey(protocol);
  }

  private static String extractProtocol(ClcCloudFileUrl prototypeUrl) {
    String resource = prototypeUrl.getResource();
    int index = resource.indexOf(':');
    if (index > 0) {
      return resource.substring(0, index);
    } else {
      return resource;
    }
  }

}
