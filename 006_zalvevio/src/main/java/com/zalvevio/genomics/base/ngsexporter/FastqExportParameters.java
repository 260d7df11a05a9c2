/*
 * Extends the generic export parameters with one boolean option that chooses between two files per
 * paired sequence list and one interleaved file. The option sits in a Paired read settings group
 * below exportTopGroup and is on by default. The constructor registers the key with addExtraKey so
 * that it is handled alongside the inherited keys. validateInner runs the inherited checks first,
 * then posts an inconsistency when the option is on together with the inherited one-file option or
 * with ZIP compression.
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

    private final ParameterGroup pairedExportGroup =
            ParameterGroup.childOf(exportTopGroup, "Paired read settings");

    /**
     * Defaulting to true means paired lists are split into two files unless the user clears the
     * option.
     */
    public final BooleanKey exportPairedReadsAsTwoFilesKey =
            Keys.newBooleanKey(this, "export-paired-reads-to-two-files")
            .describedAs("When checked each paired sequence list is exported into two files, otherwise " +
                    "a single 'interleaved' file is exported.")
            .labelled("Export paired sequence lists to two files")
            .inGroup(pairedExportGroup)
            .defaultsTo(true)
            .done();

    FastqExportParameters(AlgoParameters parameters) {
        super(parameters, true, false);
        // Without this call the new key would not be registered among the extra keys of the export
        // parameters.
        addExtraKey(exportPairedReadsAsTwoFilesKey);
    }

    protected String getDefaultFileNamePattern() {
        // Default output name pattern, joining the {name} and {extension} placeholders with an
        // underscore.
        return "{name}_{extension}";
    }

    protected void validateInner(ParameterValidationHandler validatorHandler, ApplicationContext applicationContext, Activity activity) throws InterruptedException {
        super.validateInner(validatorHandler, applicationContext, activity);

        // Both conflicts are tested independently, so with one-file and ZIP both chosen, two
        // inconsistency messages are posted, each naming the two keys involved.
        if (exportPairedReadsAsTwoFilesKey.get()) {
            if (oneFile.get()) {
                validatorHandler.postInconsistentParameters(
                    warningWhenTwoFilesKeyAndOneFileKeyAreSelected(),
                    exportPairedReadsAsTwoFilesKey,
                    oneFile);
            }

            if (compression.get().equals(Compression.ZIP)) {
                validatorHandler.postInconsistentParameters(
                        warningWhenTwoFilesKeyAndZipKeyAreSelected(),
                        exportPairedReadsAsTwoFilesKey,
                        compression);
            }
        }
    }

    /**
     * Builds the message from the two keys' short descriptions, each wrapped in single quotes by
     * quote.
     */
    String warningWhenTwoFilesKeyAndOneFileKeyAreSelected() {
        return quote(exportPairedReadsAsTwoFilesKey.getShortDescription()) + " cannot be used with "
                                + quote(oneFile.getShortDescription());
    }

    String warningWhenTwoFilesKeyAndZipKeyAreSelected() {
        // The compression side of the message uses the selected value's name, which in this check
        // is always the ZIP value.
        return quote(exportPairedReadsAsTwoFilesKey.getShortDescription()) + " cannot be used with "
                                + quote(compression.get().name());
    }

    private static String quote(String s) {
        return "'" + s + "'";
    }
}
