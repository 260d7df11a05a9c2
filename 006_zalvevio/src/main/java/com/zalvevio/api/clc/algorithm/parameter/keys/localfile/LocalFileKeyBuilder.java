package com.zalvevio.api.clc.algorithm.parameter.keys.localfile;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKeyBuilder;
import com.zalvevio.api.base.io.ClcFileFilter;

import java.util.Arrays;

/**
 * A builder for creating a local file key.
 */
public class LocalFileKeyBuilder extends AbstractKeyBuilder<ClcUrlBean, LocalFileKeyBuilder> {

	ClcFileFilter filter;
	LocalFileKeyRemoteStrategy remoteStrategy;
	
	/**
	 * Create a builder having default values.
	 * <p>
	 * Uses a ClcFileFilter having an empty extension and a generic description of "All files", and a remote strategy
	 * that fails on remote use.
	 * </p>
	 */
	public LocalFileKeyBuilder(AlgoParameters parameters, String uniqueKey) {
		super(parameters, uniqueKey);
		// A single empty extension; its description "All files" also becomes the key's URL value
		// definition.
		filter = new ClcFileFilter(new String[] { "" }, "All files");
		// Until remoteStrategy(...) sets another, markLocalFilesForRemoteUse always throws.
		remoteStrategy = FailingLocalFileRemoteStrategy.FAILING_INSTANCE;
	}

	/**
	 * Create a builder having default values for the parameters of the specified interpreter.
	 */
	public LocalFileKeyBuilder(AlgoParametersInterpreter interpreter, String localKey) {
		this(interpreter.getAlgoParameters(), interpreter.getUniqueKey(localKey));
	}

	/**
	 * Create a builder copying the settings of the given key, including its filter and remote strategy.
	 */
	public LocalFileKeyBuilder(LocalFileKey copyKey) {
		super(copyKey, LocalFileKeyImpl.class);
		filter = copyKey.getFilter();
		// Assumes the copied key is a LocalFileKeyImpl; any other implementation gives a
		// ClassCastException.
		remoteStrategy = ((LocalFileKeyImpl) copyKey).getRemoteStrategy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LocalFileKey done() {
		return new LocalFileKeyImpl(this);
	}

	@Override
	public LocalFileKeyBuilder defaultsTo(ClcUrlBean... defaultValues) {
		// The array is not copied: Arrays.asList wraps it, so later changes to the caller's array
		// show in the defaults.
		this.defaultValues = Arrays.asList(defaultValues);
		return this;
	}

	/**
	 * Set the file filter.
	 */
	public LocalFileKeyBuilder filter(ClcFileFilter filter) {
		// A null filter makes done() throw NullPointerException, since the key reads the filter's
		// description when it is built.
		this.filter = filter;
		return this;
	}

	public LocalFileKeyBuilder remoteStrategy(LocalFileKeyRemoteStrategy remoteStrategy) {
		this.remoteStrategy = remoteStrategy;
		return this;
	}
	
	private static class FailingLocalFileRemoteStrategy implements LocalFileKeyRemoteStrategy {
	
		/**
		 * Holds no state, so one shared instance serves every builder.
		 */
		public static final LocalFileKeyRemoteStrategy FAILING_INSTANCE = new FailingLocalFileRemoteStrategy();
		
		@Override public void onLocalFilesForRemoteUse() throws LocalFileKeyForRemoteUseException {
			throw new LocalFileKeyForRemoteUseException("Remote use of local files is not supported. A strategy must be "
					+ "supplied for how to support it.");
		}
		
		/**
		 * Marking not for remote use needs no action here.
		 */
		@Override public void onLocalFilesNotForRemoteUse() { }
		
	}
}
