/*
 * Extends the generic export parameters for FASTQ with one boolean option that writes each paired
 * sequence list as two files instead of one interleaved file. The option sits in its own child
 * group and defaults to on. Validation first runs the inherited checks, then, only while the
 * option is on, posts a conflict if single-file output or ZIP compression is also selected; both
 * conflicts can be posted in the same pass.
 */
package com.zalvevio.genomics.base.ngsexporter;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;

public final class FastqExportParameters extends ExportAlgoParameters {

    /**
     * Nested under the inherited top export group, so the paired setting appears beneath the
     * general export options.
     */
    private final ParameterGroup pairedExportGroup =
            ParameterGroup.childOf(exportTopGroup, "Paired read settings");

    /**
     * Because the default is true, the conflicts checked in validateInner apply unless the user
     * unchecks this option.
     */
    public final BooleanKey exportPairedReadsAsTwoFilesKey =
            Keys.newBooleanKey(this, "export-paired-reads-to-two-files")
                    .describedAs("When checked each paired sequence list is exported into two files, otherwise a single " +
                            "'interleaved' file is exported.")
                    .labelled("Export paired sequence lists to two files")
                    .inGroup(pairedExportGroup)
                    .defaultsTo(true).done();

    FastqExportParameters(AlgoParameters testee) {
        super(testee, true, false);
        // Registering the key makes it part of this parameter set alongside the inherited keys.
        addExtraKey(exportPairedReadsAsTwoFilesKey);
    }

    @Override
    protected void validateInner(ParameterValidationHandler handler,
                                 ApplicationContext appContext,
                                 Activity activity) throws InterruptedException {
        // The inherited validation runs first, so its messages come before the paired-read
        // conflicts.
        super.validateInner(handler, appContext, activity);

        // With the option off, neither the single-file setting nor the compression setting can
        // conflict.
        if (!exportPairedReadsAsTwoFilesKey.get()) {
            return;
        }

        if (oneFile.get()) {
            handler.postInconsistentParameters(
                    warningWhenTwoFilesKeyAndOneFileKeyAreSelected(),
                    exportPairedReadsAsTwoFilesKey, oneFile);
        }

        final Compression compression = this.compression.get();
        // Only ZIP is checked; any other compression value passes.
        if (compression.equals(Compression.ZIP)) {
            handler.postInconsistentParameters(
                    warningWhenTwoFilesKeyAndZipKeyAreSelected(),
                    exportPairedReadsAsTwoFilesKey, this.compression);
        }
    }

    String warningWhenTwoFilesKeyAndOneFileKeyAreSelected() {
        return quote(exportPairedReadsAsTwoFilesKey.getShortDescription()) +
                " cannot be used with " + quote(oneFile.getShortDescription());
    }

    String warningWhenTwoFilesKeyAndZipKeyAreSelected() {
        // The message uses the name of the currently selected compression value, for example ZIP,
        // rather than the key's description.
        return quote(exportPairedReadsAsTwoFilesKey.getShortDescription()) +
                " cannot be used with " + quote(this.compression.get().name());
    }

    private static String quote(String str) {
        return "'" + str + "'";
    }
}
