package com.zalvevio.api.base.algo.importers;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.StringTools;

/**
 * Utility methods shared by importers.
 */
public class ImportersUtils {

    /**
     * Posts a success status message or throws an exception depending on the specified number of successes and failures.
     * Does nothing if there were neither successes nor failures.
     *
     * @param algo the algorithm posting the message
     * @param handler the handler where the status is posted
     * @param nSuccess the number of successful operations
     * @param nFailure the number of failed operations
     * @param nSkipped the number of skipped operations
     * @param typeNamePlural the plural name of the object operated upon
     * @param pro the process if one exists, otherwise null
     */
    public static void reportSummary(final Algo algo, final OutputHandler handler, final int nSuccess, final int nFailure, final int nSkipped, final String typeNamePlural, final Activity pro) throws AlgoWarningException {
        // A run with no successes and no failures posts nothing and throws nothing, even if
        // nSkipped is above zero.
        if (nSuccess == 0) {
            if (nFailure == 0) {
                return;
            }
            // Throws without posting a status and without setting progress, even when pro is
            // given.
            throw new AlgoWarningException("Could not parse any " + StringTools.getCountedForm(0L, typeNamePlural) + ". See the log for details.");
        }
        handler.postStatus(StringTools.getCountString(nSuccess, typeNamePlural) + " successfully imported.", algo);
        if (nFailure > 0) {
            // Failed and skipped counts are always worded as files, whatever typeNamePlural is.
            final String message = StringTools.getCountString(nFailure, "file") + " failed to import.";
            handler.postStatus(message, algo);
            if (nSkipped > 0) {
                handler.postStatus(StringTools.getCountString(nSkipped, "file") + " skipped due to failed imports.", algo);
            }
            // Progress is set to complete before the throw, because the throw ends the method and
            // no later step can set it.
            if (pro != null) {
                pro.setProgress(1.0);
            }
            throw new AlgoWarningException(message + " See the log for details.");
        }
    }
    
}
