/*
 * Answers the out-of-disk-space wrapper's questions about the temporary root folder by querying
 * the file system on each call. It also builds AlgoException wrappers whose messages name that
 * folder's absolute path. Each free-space check reads the value again, so the threshold check, the
 * zero check and the low-space message can each see a different number.
 */
package com.zalvevio.api.base.algorithm.outofdiskspacewrapper;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.StringTools;

import java.io.File;

final class OutOfDiskSpaceExceptionWrapperDependenciesImpl implements OutOfDiskSpaceExceptionWrapperDependencies {
	@Override public boolean doesTmpHaveLessSpaceThan(long bytes) {
		// The wrapper passes 5 * 1024 * 1024 = 5242880 bytes, so 1 MB free returns true and
		// exactly 5242880 returns false.
		return getFreeSpace() < bytes;
	}

	@Override public boolean isTmpOutOfSpace() {
		return getFreeSpace() == 0;
	}

	@Override public Exception newExceptionOutOfSpace(Exception e) {
		return wrap(e, String.format("Temporary location '%s' is out of free space.", getAbsolutePathToTempRootFolder()));
	}

	@Override public Exception newExceptionLowSpace(Exception e) {
		return wrap(e, String.format("Free space at temporary location '%s' is very low: '%s' which probably caused the problem.", getAbsolutePathToTempRootFolder(), StringTools.humanReadableSizeFromBytes(getFreeSpace())));
	}

	@Override public Exception newExceptionTmpNotAvailable(Exception e) {
		return wrap(e, String.format("Cannot make use of temporary location '%s'.", getAbsolutePathToTempRootFolder()));
	}

	private Exception wrap(Exception e, String message) {
		Exception wrapperException = new AlgoException(message);
		// The cause is attached as a suppressed exception, not as the cause. The wrapper's
		// IOException search also walks suppressed exceptions, so re-wrapping a wrapped exception
		// still finds the original IOException.
		wrapperException.addSuppressed(e);
		return wrapperException;
	}

	@Override public boolean isTmpAvailable() {
		return new File(getAbsolutePathToTempRootFolder()).exists();
	}

	private long getFreeSpace() {
		return FileUtil.getFreeSpace(getAbsolutePathToTempRootFolder());
	}

	private String getAbsolutePathToTempRootFolder() {
		return FileUtil.getTempRootFolder().getAbsolutePath();
	}
}
