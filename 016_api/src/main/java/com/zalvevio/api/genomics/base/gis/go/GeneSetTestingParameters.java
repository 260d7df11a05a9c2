/*
 * Declares the settings for GO enrichment testing: the GO annotation table and which GO category
 * to test, evidence and gene-name matching options, the thresholds that define the expressed
 * subset, and a thread count. Each key is built against this interpreter and then registered in
 * one shared KeyContainer in the constructor. That container backs resetting to defaults, listing
 * the keys and writing the history entry. In the history entry, every registered key except the
 * table and the thread count is written as a text parameter, and the table is added as a referred
 * object.
 */
package com.zalvevio.api.genomics.base.gis.go;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.PValueTagPropertyEnum;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.main.base.data.experiment.AnnotationArray;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A wrapper for the algo parameters of GO annotation testing.
 * It gives access to commonly required parameters. The {@code public final} fields can be interrogated to work with
 * most common use cases.
 */
@SuppressWarnings({"javadoc", "JavaDoc"})
public final class GeneSetTestingParameters extends AlgoParametersInterpreter {

	// topGroup1 is the parent of filterStatistics, and topGroup2 is the parent of
	// goAnnotationGroup, so each key's group decides which top-level section it appears under.
	private final ParameterGroup topGroup1 =
			ParameterGroup.topLevel("go-annotate-group", "Filtering parameters");
	private final ParameterGroup topGroup2 =
			ParameterGroup.topLevel("go-filter-group", "Annotation testing parameters");
	private final ParameterGroup filterStatistics = ParameterGroup.childOf(topGroup1, "Define expressed subset");
	private final ParameterGroup goAnnotationGroup = ParameterGroup.childOf(topGroup2, "Select GO annotation table");
	// Only keys added to this container in the constructor take part in setToDefault,
	// getKeyObjects, getKeys and the history entry.
	private final KeyContainer keys = new KeyContainer();

	// This is the only mandatory key. It accepts just AnnotationArray objects, and SINGLE_ELEMENT
	// limits the selection to one table.
	public final ClcObjectKey goaTable = Keys.newClcObjectKey(this, "goaTable")
			.withOptionKey("go-annotations-table")
			.labelled("GOA")
			.describedAs("Select the GO file")
			.mandatory()
			.allowedTypesDescription("Goa table")
			.allowedType(AnnotationArray.class)
			.allowAddWhen(SelectionAddConstraint.SINGLE_ELEMENT)
			.inGroup(goAnnotationGroup)
			.done();

	// The default comes from GoType.getDefault(), which is GO_BIO_PROC.
	public final EnumKey<GoType> goType =
			Keys.newEnumKey(this, "goType", GoType.class)
			.withOptionKey("go-type")
			.defaultsTo(GoType.getDefault())
			.labelled("GO type")
			.describedAs("Select GO type")
			.optional()
			.inGroup(goAnnotationGroup)
			.done();

	public final BooleanKey ieaFilter =  Keys.newBooleanKey(this, "ieaFilter")
			.withOptionKey("exclude-computationally-inferred")
			.defaultsTo(true)
			.labelled("Exclude computationally inferred GO terms")
			.describedAs("Exclude computationally inferred, uncurated GO terms with " +
					"evidence code IEA. Terms with evidence code IEA have been automatically annotated, " +
					"and have not been reviewed by a curator.")
			.optional()
			.inGroup(goAnnotationGroup)
			.done();

	public final BooleanKey allowSynonyms = Keys.newBooleanKey(this, "allowSynonyms")
			.withOptionKey("allow-synonymous")
			.defaultsTo(false)
			.labelled("Allow gene name synonyms")
			.describedAs("Allow matching of gene name with database identifiers and synonyms")
			.optional()
			.inGroup(goAnnotationGroup)
			.done();

	
	public final BooleanKey ignoreCase = Keys.newBooleanKey(this, "ignoreCase")
			.withOptionKey("ignore-case")
			.defaultsTo(true)
			.labelled("Ignore gene name capitalization")
			.describedAs("If checked, capitalization in feature names will be ignored. For example, if the same "
					+ "gene is called 'Dat' in the annotation file but 'dat' in the statistical comparison track, "
					+ "then they will be matched when this box is checked. However, if 'Dat' and 'dat' represent "
					+ "two different genes, then this box should be unchecked.")
			.optional()
			.inGroup(goAnnotationGroup)
			.done();

	// The bounds call allows any non-negative value, and 0.0 itself is accepted.
	public final DoubleKey minExpression = Keys.newDoubleKey(this, "min-maximum-of-means")
			.withOptionKey("minimum-maximum-of-means")
			.defaultsTo(5.0)
			.minMax(0.0, true, Double.MAX_VALUE, true)
			.labelled("Ignore features with mean expression values below")
			.describedAs("Only features where the maximum group mean exceeds this limit will be included " +
					"in the analysis.")
			.inGroup(filterStatistics)
			.done();

	// The lower bound of 1.0 matches a fold change given as an absolute ratio, and the default of
	// 1.5 sits just above it.
	public final DoubleKey minFoldChange = Keys.newDoubleKey(this, "minimum-foldchange")
			.inGroup(filterStatistics)
			.labelled("Minimum absolute fold change")
			.defaultsTo(1.5)
			.describedAs("Minimum fold change for a feature.")
			.minMax(1.0, true, Double.MAX_VALUE, false)
			.done();

	// This picks which p-value measure pValueMax is compared against. The default is the
	// FDR-corrected value.
	public final EnumKey<PValueTagPropertyEnum> pValueType = Keys.newEnumKey(this, "pvalue-type", PValueTagPropertyEnum.class)
			.inGroup(filterStatistics)
			.labelled("Threshold measure")
			.defaultsTo(PValueTagPropertyEnum.FDR_CORRECTED)
			.describedAs("The type of p-value to filter on.")
			.done();

	// The value is held to the 0.0 to 1.0 range of a probability, with a default of 0.05.
	public final DoubleKey pValueMax = Keys.newDoubleKey(this, "maximum-pvalue")
			.inGroup(filterStatistics)
			.labelled("Threshold")
			.defaultsTo(0.05)
			.describedAs("Maximum p-value")
			.minMax(0.0, true, 1.0, true)
			.done();

	// This key is created by AvailableThreadsParameters rather than by Keys. It is registered with
	// the others but left out of the history parameters.
	public final IntegerKey threadCount = AvailableThreadsParameters.newAvailableThreadsKey(this);

	public GeneSetTestingParameters(AlgoParameters algoParameters) {
		super(algoParameters);
		// A key declared above but missing from this call would not be reset, listed or recorded
		// in history.
		keys.addKeys(goaTable, goType, ieaFilter, allowSynonyms, ignoreCase, threadCount, minExpression, minFoldChange,
				pValueType, pValueMax);
	}

	@Override
	public final void setToDefault() {
		this.keys.setToDefault();
	}

	@Override
	public final List<Key<?>> getKeyObjects() {
		return this.keys.getKeys();
	}

	@Override
	public final Set<String> getKeys() {
		// A new HashSet is returned, so callers can change the result without touching the
		// container's key set.
		return new HashSet<String>(this.keys.getKeySet());
	}

	public void enrichHistoryEntryAndAddOtherReferredObj(HistoryEntry entry, ApplicationContext applicationContext) {
		for (Key<?> k : keys.getKeys()) {
			// The table and the thread count are not recorded as text. Every other key is added
			// using its short description and user string.
			if (k != goaTable && k != threadCount) {
				entry.addParameterEntry(k.getShortDescription(), k.getUserString());
			}
			if (k == goaTable) {
				// The table is instead resolved through the application context and attached as a
				// referred object.
				entry.addReferredObject(goaTable.getClcObject(applicationContext));
			}
		}
	}

	@Override
	public String getClassKey() {
		// A fixed string is returned as the key, independent of this class's own name.
		return "EnrichmentGoTermsParameters";
	}
}
