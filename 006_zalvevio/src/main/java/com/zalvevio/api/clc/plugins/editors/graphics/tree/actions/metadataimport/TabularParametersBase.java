/*
 * Declares the parameter keys that tabular metadata imports share, each bound to the wrapped
 * AlgoParameters through the Keys builders, so subclasses and callers read and write values
 * through these fields. The keys cover where the data lives (file and encoding), how text files
 * are split (separator and quote character), how many leading lines or rows to skip, whether a
 * header line names the columns, and which columns feed which attributes.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.metadataimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.io.ClcFileFilter;

/**
 * Abstract, so it is used only through subclasses, which inherit these keys alongside any of their
 * own.
 */
abstract class TabularParametersBase extends AlgoParametersInterpreter {

    public TabularParametersBase(AlgoParameters p) {
        super(p);
    }
    
    /**
     * Exactly one file is required, and the chooser filter offers only the txt, csv, xls and xlsx
     * extensions.
     */
    public final FileKey file = Keys.newFileKey(this, "File")
            .describedAs("A text file containing tabulated data or a spreadsheet document.")
            .withOptionKey("file").defaultsToNull().withMultiplicity(1, 1)
            .filter(new ClcFileFilter(new String[] {"txt", "csv", "xls", "xlsx"}, "Metadata in tabular format"))
            .done();
    
    public final StringKey encoding = Keys.newStringKey(this, "Encoding").describedAs("The encoding of the file. Default is UTF-8.")
            .withOptionKey("encoding").defaultsTo("UTF-8").withMultiplicity(1, 1).done();
    
    public final StringKey separator = Keys.newStringKey(this, "Separator").describedAs("The character used to specify the boundary between fields. Only relevant for text files.")
            .withOptionKey("separator").defaultsTo(",").withMultiplicity(1, 1).done();
    
    public final StringKey quoteChar = Keys.newStringKey(this, "Quote-character").describedAs("The character used to escape occurrences of the separator. Only relevant for text files.")
            .withOptionKey("quote-char").defaultsTo("\"").withMultiplicity(1, 1).done();
    
    /**
     * minMax(0, null) declares a lower bound of zero with no upper bound, and the default of 0
     * skips nothing.
     */
    public final IntegerKey offset = Keys.newIntegerKey(this, "Offset").describedAs("The number of lines in the text file, or rows in the spreadsheet, to skip.")
            .withOptionKey("offset").minMax(0, null).defaultsTo(0).withMultiplicity(1, 1).done();
    
    public final BooleanKey namedColumns = Keys.newBooleanKey(this, "Named columns").describedAs("True if the first line contains the names of the columns.")
            .withOptionKey("named-columns").defaultsTo(true).withMultiplicity(1, 1).done();
    
    /**
     * The multiplicity of 0 to Integer.MAX_VALUE lets the option be left out or repeated, one
     * mapping per value; for example Host:2 maps the third column to the attribute Host.
     */
    public final StringKey mappings = Keys.newStringKey(this, "Mappings")
            .describedAs("One or more column-to-attribute mappings in the form: {attribute-name}:{column-index}. The attribute name is case-sensitive and the column index is zero-based.")
            .withOptionKey("mappings").defaultsToNull().withMultiplicity(0, Integer.MAX_VALUE).done();
}
