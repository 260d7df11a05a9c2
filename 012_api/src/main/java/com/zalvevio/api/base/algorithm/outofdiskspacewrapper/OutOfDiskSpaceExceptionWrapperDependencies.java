/*
 * Declares package-private hooks that build space-related exceptions around a suppressed cause and
 * report whether tmp is available, low or out of space.
 */
package com.zalvevio.api.base.algorithm.outofdiskspacewrapper;

interface OutOfDiskSpaceExceptionWrapperDependencies {

    Exception newExceptionOutOfSpace(Exception suppressed);

    Exception newExceptionLowSpace(Exception suppressed);

    Exception newExceptionTmpNotAvailable(Exception suppressed);

    boolean isTmpAvailable();

    boolean doesTmpHaveLessSpaceThan(long freeSpaceLimit);

    boolean isTmpOutOfSpace();
}
