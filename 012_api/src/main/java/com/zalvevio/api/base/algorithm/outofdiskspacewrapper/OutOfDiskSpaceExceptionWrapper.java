package com.zalvevio.api.base.algorithm.outofdiskspacewrapper;

import com.zalvevio.api.base.math.misc.Target;

import java.io.IOException;
import java.util.List;

/**
 * Wraps exceptions by doing an educated guess on the cause of the exception.
 * <p>
 * The following procedure is taken:
 * <ol>
 * <li> Does the exception have an IOException? (recursively)
 * <li> Yes:
 * <ol>
 * <li> Is the tmp folder missing?
 * <li> Yes:
 * <ol>
 * <li> Wrap in an exception telling that tmp is not available and add to the list.
 * </ol>
 * <li> No:
 * <ol>
 * <li> Is there less than 5 megabytes of free space at tmp?
 * <li> Yes:
 * <ol>
 * <li> Is the free space zero bytes?
 * <li> Yes:
 * <ol>
 * <li> Wrap in an exception telling that tmp is out of space and add to the list
 * </ol>
 * <li> No:
 * <ol>
 * <li> Wrap in an exception telling that tmp space is low and add to the list
 * </ol>
 * </ol>
 * <li> No:
 * <ol>
 * <li> Add input exception to the list
 * </ol>
 * </ol>
 * <li> No:
 * <ol>
 * <li> Add input exception to the list
 * </ol>
 * </ol>
 */
public final class OutOfDiskSpaceExceptionWrapper implements Target<Exception> {
	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes (5 MiB). An IO-related failure is reported as low space
	 * when less than this is free at tmp.
	 */
	final static long WARNING_LEVEL_TMP_SPACE_IN_BYTES = 5 * 1024 * 1024;

	private final List<Exception> exceptions;
	private final OutOfDiskSpaceExceptionWrapperDependencies dependencies;

	public OutOfDiskSpaceExceptionWrapper(List<Exception> exceptions) {
		this(exceptions, new OutOfDiskSpaceExceptionWrapperDependenciesImpl());
	}

	OutOfDiskSpaceExceptionWrapper(List<Exception> exceptions, OutOfDiskSpaceExceptionWrapperDependencies dependencies) {
		this.exceptions = exceptions;
		this.dependencies = dependencies;
	}

	@Override
	public void put(Exception e) {
		// Only exceptions with an IOException somewhere in their suppressed or cause chain are
		// checked against tmp. All others are added unchanged.
		if(containsIOException(e)) {
			if(!dependencies.isTmpAvailable()) {
				exceptions.add(dependencies.newExceptionTmpNotAvailable(e));
			} else if(dependencies.doesTmpHaveLessSpaceThan(WARNING_LEVEL_TMP_SPACE_IN_BYTES)) {
				// Zero free bytes gives the out-of-space message. Anything from 1 byte up to
				// 5,242,879 bytes gives the low-space message.
				if(dependencies.isTmpOutOfSpace()) {
					exceptions.add(dependencies.newExceptionOutOfSpace(e));
				} else {
					exceptions.add(dependencies.newExceptionLowSpace(e));
				}
			} else {
				exceptions.add(e);
			}
		} else {
			exceptions.add(e);
		}
	}

	/**
	 * Depth first, suppressed exceptions before the cause. Reaching null ends a branch with false.
	 */
	private boolean containsIOException(Throwable e) {
		if(e == null) {
			return false;
		} else {
			if(e instanceof IOException) {
				return true;
			} else {
				for(Throwable suppressed : e.getSuppressed()) {
					if(containsIOException(suppressed)) {
						return true;
					}
				}
				return containsIOException(e.getCause());
			}
		}
	}
}
