/*
 * Adds column selection and editor-view export keys to the generic export parameters. The two view
 * keys live in the hidden group. The two column keys sit in a "Columns" group under the inherited
 * export group. All four are registered in the inherited container in one call once every final
 * field is assigned. exportAllColumns defaults to true and columnsToExport has no default, so the
 * default selection is all columns.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKeyBuilder;

public class ColumnSelectableExportAlgoParameters extends ExportAlgoParameters {

	public final BooleanKey exportAllColumns;
	public final StringKey columnsToExport;
	public final BooleanKey exportView;
	public final ClcObjectKey exportViewFile;

	/**
	 * Protected, so subclasses can place their own keys in the same "Columns" group.
	 */
	protected final ParameterGroup columnSpecificParameters = ParameterGroup
			.childOf(exportTopGroup, "Columns");

	public ColumnSelectableExportAlgoParameters(AlgoParameters algoParameters) {
		// Defaults isSingleFile to true.
		this(algoParameters, true);
	}

	public ColumnSelectableExportAlgoParameters(AlgoParameters algoParameters, boolean isSingleFile) {
		super(algoParameters, isSingleFile);

		exportView = Keys.newBooleanKey(this, "exportview").defaultsTo(false).
				labelled("Export editor view").
				describedAs("Select this option to export the view from the editor exactly as shown").
				inGroup(ParameterGroup.HIDDEN).done();

		exportViewFile = Keys.newClcObjectKey(this, "exportviewfile").defaultsToNull().
				describedAs("The view to be exported represented as a ClcObject").
				inGroup(ParameterGroup.HIDDEN).done();

		// The multiplicity of 1 to Integer.MAX_VALUE lets the key hold one or more column names.
		// optional() together with the null default lets it stay unset.
		columnsToExport = Keys.newStringKey(this, "columnstoexport").defaultsToNull().
				labelled("Columns to export").
				describedAs("The names of the columns to export, separated by comma.").
				inGroup(columnSpecificParameters).withMultiplicity(1, Integer.MAX_VALUE).optional().
				done();
		exportAllColumns = Keys.newBooleanKey(this, "exportallcolumns").
				labelled("Export all columns. (Deselect to specify columns in next step)").
				describedAs("All columns will be exported, when this option is selected.").
				inGroup(columnSpecificParameters).
				defaultsTo(true).optional().
				done();

		// Called last, after each of the four final fields has been assigned by the builders
		// above.
		container.addKeys(exportAllColumns, columnsToExport, exportView, exportViewFile);
	}



}
