/*
 * Declares the shared parameter keys for importing tabular data: input file, text encoding, field
 * separator, quote character, lines to skip, whether the first line names the columns, and column
 * mappings. Each key is built with a fluent Keys builder and bound to this interpreter, which
 * reads and writes values in the AlgoParameters passed to the constructor. The class is abstract,
 * so it is used only through subclasses.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.metadataimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKeyBuilder;
import com.zalvevio.api.base.io.ClcFileFilter;

abstract class TabularParametersBase extends AlgoParametersInterpreter {
	/**
	 * The casts keep the concrete builder type between steps. The file key is mandatory, has
	 * exactly one value and no default, and the chooser filter accepts txt, csv, xls and xlsx
	 * files.
	 */
	public final FileKey file = 
			((FileKeyBuilder) ((FileKeyBuilder) ((FileKeyBuilder) ((FileKeyBuilder) ((FileKeyBuilder) Keys.newFileKey(this, "File").
			describedAs("A text file containing tabulated data or a spreadsheet document.")).
			withOptionKey("file")).
			defaultsToNull()).
			mandatory()).
			withMultiplicity(1, 1)).
			filter(new ClcFileFilter(new String[] { "txt", "csv", "xls", "xlsx" }, "Metadata in tabular format")).
			done();
	
	/**
	 * Optional, exactly one value, defaulting to UTF-8; the wizard step resolves it with
	 * Charset.forName.
	 */
	public final StringKey encoding =
			((StringKeyBuilder) ((StringKeyBuilder) ((StringKeyBuilder) ((StringKeyBuilder) ((StringKeyBuilder) Keys.newStringKey(this, "Encoding").
			describedAs("The encoding of the file. Default is UTF-8.")).
			withOptionKey("encoding")).
			defaultsTo("UTF-8")).
			withMultiplicity(1, 1)).
			optional()).
			done();

	/**
	 * Held as a string, although callers store and read a single character; the default is a
	 * comma.
	 */
	public final StringKey separator =
			((StringKeyBuilder) ((StringKeyBuilder) ((StringKeyBuilder) ((StringKeyBuilder) ((StringKeyBuilder) Keys.newStringKey(this, "Separator").
			describedAs("The character used to specify the boundary between fields. Only relevant for text files.")).
			withOptionKey("separator")).
			defaultsTo(",")).
			withMultiplicity(1, 1)).
			optional()).
			done();

	/**
	 * Held as a string like the separator; the default is a double quote.
	 */
	public final StringKey quoteChar =
			((StringKeyBuilder) ((StringKeyBuilder) ((StringKeyBuilder) ((StringKeyBuilder) ((StringKeyBuilder) Keys.newStringKey(this, "Quote-character").
			describedAs("The character used to escape occurrences of the separator. Only relevant for text files.")).
			withOptionKey("quote-char")).
			defaultsTo("\"")).
			withMultiplicity(1, 1)).
			optional()).
			done();

	/**
	 * minMax sets a lower bound of zero with null for the upper bound; the default of 0 skips
	 * nothing.
	 */
	public final IntegerKey offset =
			((IntegerKeyBuilder) ((IntegerKeyBuilder) ((IntegerKeyBuilder) ((IntegerKeyBuilder) ((IntegerKeyBuilder) Keys.newIntegerKey(this, "Offset").
			describedAs("The number of lines in the text file, or rows in the spreadsheet, to skip.")).
			withOptionKey("offset")).
			minMax(0, null).
			defaultsTo(0)).
			optional()).
			withMultiplicity(1, 1)).
			done();

	/**
	 * Defaults to true, so unless changed, the first line is read as column names.
	 */
	public final BooleanKey namedColumns = 
			((BooleanKeyBuilder) ((BooleanKeyBuilder) ((BooleanKeyBuilder) ((BooleanKeyBuilder) ((BooleanKeyBuilder) Keys.newBooleanKey(this, "Named columns").
			describedAs("True if the first line contains the names of the columns.")).
			withOptionKey("named-columns")).
			defaultsTo(true)).
			optional()).
			withMultiplicity(1, 1)).
			done();

	/**
	 * No multiplicity is set here, and the description calls for one or more values. For example,
	 * "species:2" maps the case-sensitive attribute species to column index 2, which is the third
	 * column.
	 */
	public final StringKey mappings	=
			((StringKeyBuilder) ((StringKeyBuilder) ((StringKeyBuilder) ((StringKeyBuilder) Keys.newStringKey(this, "Mappings").
			describedAs("One or more column-to-attribute mappings in the form: {attribute-name}:{column-index}. The attribute name is case-sensitive and the column index is zero-based.")).
			withOptionKey("mappings")).
			defaultsToNull()).
			optional()).
			done();
	
	public TabularParametersBase(AlgoParameters src) {
		super(src);
	}
}
