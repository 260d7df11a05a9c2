/*
 * Turns counts of imported, failed and skipped items into status messages on the output handler,
 * and throws a warning exception whenever the failure count is non-zero. With nothing imported and
 * nothing failed, it does nothing.
 */
package com.zalvevio.api.base.algo.importers;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.StringTools;

public class ImportersUtils {

    public static void reportSummary(Algo algo, OutputHandler output,
        int ok, int fail, int skip, String typeDesc, Activity whenNull)
        throws AlgoWarningException {
        // With nothing imported, failures give one warning and post no status. For example, ok=0
        // and fail=3 throws "Could not parse any …" at once.
        if (ok == 0) {
            if (fail != 0) {
                String msg = "Could not parse any " + StringTools.getCountedForm(
                        0L, typeDesc) + ". See the log for details.";
                throw new AlgoWarningException(msg);
            }
        } else {
            output.postStatus(StringTools.getCountString(ok, typeDesc) + " successfully imported.", algo);
            // Example: ok=5, fail=2, skip=1 posts three statuses, fills the activity's progress,
            // then throws the failure status plus the log hint.
            if (fail > 0) {
                String progressMsg = StringTools.getCountString(
                        fail, "file") + " failed to import.";
                output.postStatus(progressMsg, algo);
                // Skips are reported only alongside failures.
                if (skip > 0) {
                    output.postStatus(StringTools.getCountString(
                            skip, "file") + " skipped due to failed imports.", algo);
                }
                // A null activity is allowed here; otherwise its progress is set to the end before
                // the throw.
                if (whenNull != null) {
                    whenNull.setProgress(1.0);
                }
                String msg = progressMsg + " See the log for details.";
                throw new AlgoWarningException(msg);
            }
        }
    }
}
