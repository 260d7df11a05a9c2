/*
 * Stores local files as ClcUrlBean values in the shared AlgoParameters under the key's unique key,
 * converting between File and ClcUrlBean through the inherited pf factory. Putting files turns
 * each one into a URL and passes the result to the inherited put or putAll. The write and writeAll
 * hooks build and store a whole ClcUrl parameter each time. Reading fetches the stored URLs and
 * converts them back, wrapping conversion failures in GetFileFailedException. Marking files for or
 * against remote use is passed straight to the strategy chosen in the builder.
 */
package com.zalvevio.api.clc.algorithm.parameter.keys.localfile;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKey;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A key that refers to files on the local file system. The files are stored as {@link ClcUrlBean} values.
 */
class LocalFileKeyImpl extends AbstractKey<ClcUrlBean> implements LocalFileKey {

	private final ClcFileFilter filter;
	private final LocalFileKeyRemoteStrategy remoteStrategy;
	private final String urlValueDefinition;

	LocalFileKeyImpl(LocalFileKeyBuilder builder) {
		super(ClcUrlBean.class, builder);
		filter = builder.filter;
		remoteStrategy = builder.remoteStrategy;
		// The filter's description is captured once and reused as the URL value definition in
		// every parameter that write and writeAll store.
		urlValueDefinition = filter.getDescription();
	}
	
	public String getUrlValueDefinition() {
		return urlValueDefinition;
	}

	@Override
	public ClcUrlBean get() {
		return parameters.getClcUrl(uniqueKey).getValue();
	}

	@Override
	public List<ClcUrlBean> getAll() {
		return parameters.getClcUrl(uniqueKey).getValues();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ClcFileFilter getFilter() {
		return filter;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void putLocalFile(File file) {
		// A null file becomes a null value, which write handles by storing an empty parameter
		// instead of a URL.
		put(file == null ? null : pf.createClcUrl(file, true));
	}

	@Override
	public void putLocalFiles(List<? extends File> files) {
		// Unlike putLocalFile, this loop gives null elements no special handling. Each file is
		// converted the same way and the list is stored in one call.
		List<ClcUrlBean> urls = new ArrayList<>(files.size());
		for (File file : files) {
			urls.add(pf.createClcUrl(file, true));
		}
		putAll(urls);
	}

	@Override
	public void markLocalFilesForRemoteUse() throws LocalFileKeyForRemoteUseException {
		remoteStrategy.onLocalFilesForRemoteUse();
		
	}

	@Override
	public void markLocalFilesNotForRemoteUse() {
		remoteStrategy.onLocalFilesNotForRemoteUse();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public File getFile() {
		ClcUrlBean clcUrlBean = get();
		// With no stored value the result is null. This check is needed because the private
		// getFile(ClcUrlBean) throws on null.
		if (clcUrlBean == null) {
			return null;
		}
		return getFile(clcUrlBean);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<File> getFiles() {
		List<ClcUrlBean> clcUrlBeans = getAll();
		// The result keeps the order and size of the stored URL list. One URL that cannot be
		// converted aborts the whole call with GetFileFailedException.
		List<File> files = new ArrayList<>(clcUrlBeans.size());
		for (ClcUrlBean clcUrlBean : clcUrlBeans) {
			File file = getFile(clcUrlBean);
			files.add(file);
		}
		return files;
	}
	
	public LocalFileKeyRemoteStrategy getRemoteStrategy() {
		return remoteStrategy;
	}

	/**
	 * Get the file pointed to by the clc url.
	 * @param clcUrlBean url of the file.
	 */
	private File getFile(ClcUrlBean clcUrlBean) {
		// Null is an error here, so getFiles fails on a null entry, while getFile() checks for
		// null before calling this.
		if (clcUrlBean== null) {
			throw new GetFileFailedException("Got null url");
		}
		try {
			return pf.getFileFromUrl(clcUrlBean);
		} catch (InvalidClcUrlException e) {
			throw new GetFileFailedException(e.getMessage(), e);
		}
	}

    @Override
    protected void write(ClcUrlBean url) {
        if (url == null) {
            // The empty parameter still carries the option, the descriptions, the value definition
            // and the mandatory flag, so this metadata is kept when the value is cleared.
            parameters.putClcUrl(uniqueKey, pf.createEmptyClcUrlParameter(option, shortDescription, longDescription, pf.createUrlValueDefinition(urlValueDefinition), isMandatory));
        }
        else {
            parameters.putClcUrl(uniqueKey, pf.createClcUrlParameter(option, shortDescription, longDescription, pf.createUrlValueDefinition(urlValueDefinition), isMandatory, url));
        }
    }

    protected void writeAll(List<ClcUrlBean> urls) {
        // The whole list goes into a single parameter under uniqueKey, built with the same
        // metadata as the single-value write.
        parameters.putClcUrl(uniqueKey, pf.createClcUrlParameter(option, shortDescription, longDescription, pf.createUrlValueDefinition(urlValueDefinition), isMandatory, urls));
        
    }

}
