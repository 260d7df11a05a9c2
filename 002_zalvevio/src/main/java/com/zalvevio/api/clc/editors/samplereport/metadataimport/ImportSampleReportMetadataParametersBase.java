/*
 * Declares the file-reading keys used by the import: file, encoding, separator, quote character,
 * offset, named-columns flag and mappings. Each key is bound to this interpreter and has an option
 * key and a default. The subclass groups the keys into a container and provides setToDefault and
 * getKeys.
 */
package com.zalvevio.api.clc.editors.samplereport.metadataimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.io.ClcFileFilter;

public abstract class ImportSampleReportMetadataParametersBase extends AlgoParametersInterpreter {
    /**
     * Exactly one file is required. The chooser filter offers the txt, csv, xls and xlsx
     * extensions, while calculate decides through MetadataImportTools whether the file is read as
     * a spreadsheet.
     */
    public final FileKey file = Keys.newFileKey(this, "File")
                                    .describedAs("A text file containing tabulated data or a spreadsheet document.")
                                    .withOptionKey("file")
                                    .defaultsToNull()
                                    .mandatory()
                                    .withMultiplicity(1, 1)
                                    .filter(new ClcFileFilter(
                                        new String[]{"txt", "csv", "xls", "xlsx"},
                                        "Metadata in tabular format"))
                                    .done();

    /**
     * The name must be a key of Charset.availableCharsets(), which calculate checks before any
     * reading.
     */
    public final StringKey encoding = Keys.newStringKey(this, "Encoding")
                                          .describedAs("The encoding of the file. Default is UTF-8.")
                                          .withOptionKey("encoding")
                                          .defaultsTo("UTF-8")
                                          .withMultiplicity(1, 1)
                                          .optional()
                                          .done();

    /**
     * Only the first character is used, and the value is ignored for spreadsheets.
     */
    public final StringKey separator = Keys.newStringKey(this, "Separator")
                                           .describedAs("The character used to specify the boundary between fields." +
                                                            " Only relevant for text files.")
                                           .withOptionKey("separator")
                                           .defaultsTo(",")
                                           .withMultiplicity(1, 1)
                                           .optional()
                                           .done();

    /**
     * Like the separator, only the first character counts, and the value does not apply to
     * spreadsheets.
     */
    public final StringKey quoteChar = Keys.newStringKey(this, "Quote-character")
                                           .describedAs("The character used to escape occurrences of the separator." +
                                                            " Only relevant for text files.")
                                           .withOptionKey("quote-char")
                                           .defaultsTo("\"")
                                           .withMultiplicity(1, 1)
                                           .optional()
                                           .done();

    /**
     * The offset cannot be negative. These rows are skipped after the header row when named
     * columns is true.
     */
    public final IntegerKey offset = Keys.newIntegerKey(this, "Offset")
                                         .describedAs("The number of lines in the text file, or rows in the" +
                                                          " spreadsheet, to skip.")
                                         .withOptionKey("offset")
                                         .minMax(0, null)
                                         .defaultsTo(0)
                                         .optional()
                                         .withMultiplicity(1, 1)
                                         .done();

    /**
     * The default of true makes calculate skip the first row as column names.
     */
    public final BooleanKey namedColumns = Keys.newBooleanKey(this, "Named columns")
                                               .describedAs("True if the first line contains the names of the columns.")
                                               .withOptionKey("named-columns")
                                               .defaultsTo(true)
                                               .optional()
                                               .withMultiplicity(1, 1)
                                               .done();

    /**
     * No multiplicity is set, and calculate reads every value with getAll. Each value pairs an
     * attribute name with a zero-based column index.
     */
    public final StringKey mappings = Keys.newStringKey(this, "Mappings")
                                          .describedAs("One or more column-to-attribute mappings in" +
                                                           " the form: {attribute-name}:{column-index}. The attribute" +
                                                           " name is case-sensitive and the column index is" +
                                                           " zero-based.")
                                          .withOptionKey("mappings")
                                          .defaultsToNull()
                                          .optional()
                                          .done();

    public ImportSampleReportMetadataParametersBase(AlgoParameters parameters) {
        super(parameters);
    }
}
