package com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.support;

import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.DynamicTokenKeyInput;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.DynamicTokenKeyStrategy;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.DynamicTokenKeyStrategyException;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.invoke.DynamicKeyCallableException;

import java.io.File;
import java.util.List;

public abstract class LocalFileDynamicTokenKeyStrategy implements DynamicTokenKeyStrategy {

	private final FileKey fileKey;
	/**
	 * Cache for one state at a time; a successful read for another file replaces both fields.
	 */
	protected State cachedForState;
	protected List<String> cachedValues;
	/**
	 * The last state that caused an exception. If this is the same as the current state then an exception will be thrown again
	 * without trying to fetch information again.
	 */
	private State cachedExceptionForState;
	/**
	 * The last exception. Null if none.
	 */
	private DynamicKeyCallableException cachedException;

	/**
	 * @param fileKey
	 *   file key whose file the values are read from. Values are only known when the file is local and exists.
	 */
	public LocalFileDynamicTokenKeyStrategy(FileKey fileKey) {
		this.fileKey = fileKey;
	}
	
	@Override
	public boolean areValuesKnown(DynamicTokenKeyInput input) {
		// Only checks the file without reading it, so the call stays cheap; the input is not used.
		return FileUtil.isFileLocalAndExists(fileKey);
	}

	@Override
	public List<String> getValues(final DynamicTokenKeyInput input) throws DynamicTokenKeyStrategyException {
		final File file = fileKey.getFile();
		State stateForFile = getStateForFile(file);
		// A hit needs the same non-null file as the last successful read. The state compares paths
		// only, so a changed file at the same path keeps its cached values.
		if (stateForFile.sameAs(cachedForState)) {
			return cachedValues;
		} else if (stateForFile.sameAs(cachedExceptionForState)) {
			// the same state failed before, so throw the same exception again
			throw new DynamicTokenKeyStrategyException(cachedException.getMessage(), cachedException);
		}
		List<String> values;
		try {
			// The read runs through the input's invoker with the file name as description; any
			// failure arrives as a DynamicKeyCallableException.
			values = input.invokeCallable("Reading from "+file.getName(), () -> getValuesFromFile(file));
		} catch (DynamicKeyCallableException e) {
			// The failure is remembered for this state, so later calls for the same file rethrow
			// it without reading again; cached values stay as they were.
			cachedExceptionForState = stateForFile;
			cachedException = e;
			throw new DynamicTokenKeyStrategyException(e.getMessage(), e);
		}
		// only cache once the values have been read successfully
		cachedValues = values;
		cachedForState = stateForFile;
		return values;
	}

	/**
	 * Get the values from the file. The result is cached by the caller.
	 * @param file
	 *   the file from which to get values
	 * @throws Exception
	 *   Whatever may be thrown while reading the values.
	 */
	protected abstract List<String> getValuesFromFile(File file) throws Exception;

	/**
	 * Override point: the returned state decides when cached values or a cached failure are
	 * reused.
	 */
	protected State getStateForFile(File file) {
		return new State(file);
	}
	
	public static class State {
		private final File file;

		protected State(File file) {
			this.file = file;
		}
		
		/**
		 * Matches only when both files are non-null and File.equals holds, which compares abstract
		 * paths, not file contents.
		 */
		protected boolean sameAs(State that) {
			if ((this.file == null) || (that== null) || (that.file == null)) {
				return false;
			}
			return this.file.equals(that.file);
		}
	}
	
}
