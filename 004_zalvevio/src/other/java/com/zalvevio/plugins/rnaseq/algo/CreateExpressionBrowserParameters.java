/*
 * Declares the two optional parameters of the expression browser algorithm: zero or more
 * statistical comparisons and at most one annotation resource. Both sit in an "Additional data
 * (optional)" group under a top-level step. The KeyContainer built in the constructor holds both
 * keys, so setToDefault, getKeys and getKeyObjects act on them together. AddComparisonConstraint
 * checks each comparison as it is added to the selection against the first already selected
 * object.
 */
package com.zalvevio.plugins.rnaseq.algo;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;
import com.zalvevio.api.free.datatypes.bioinformatics.expressiondata.ExpressionData;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.main.base.data.experiment.AnnotationArray;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Parameters for the Create Expression Browser algorithm.
 *
 */
public final class CreateExpressionBrowserParameters extends AlgoParametersInterpreter {


	/**
	 * Built in the constructor body, which runs after the key field initializers, so both keys
	 * exist when the container is made.
	 */
	private final KeyContainer keys;
	
	private final ParameterGroup step = ParameterGroup.topLevel("statisticalComparisonAndAnnotationStep","Select additional data");
	private final ParameterGroup additionalDataGroup  = ParameterGroup.childOf(step, "Additional data (optional)");

	/**
	 * Allows any number of comparisons, including none, with a null default. Each addition must
	 * pass AddComparisonConstraint.
	 */
	public final ClcObjectKey statisticalComparisonsKey = Keys.newClcObjectKey(this, "statisticalComparisonObjects")
			.inGroup(additionalDataGroup)
			.allowedType(StatisticalComparison.class)
			.allowedTypesDescription("statistical comparisons")
			.labelled("Statistical comparisons")
			.withOptionKey("statistical-comparisons")
			.defaultsToNull()
			.withMultiplicity(0, Integer.MAX_VALUE)
			.describedAs("Statistical comparisons to compare with the input expression tracks.")
			.allowAddWhen(new AddComparisonConstraint())
			.done();
	
	/**
	 * Accepts either an AnnotationArray or a GeneralClcTabular, with at most one selected.
	 */
	public final ClcObjectKey annotationTableKey = Keys.newClcObjectKey(this, "geneAnnotationObject")
			.inGroup(additionalDataGroup)
			.allowedTypes(AnnotationArray.class, GeneralClcTabular.class)
			.allowedTypesDescription("annotation table")
			.labelled("Annotation resource")
			.withOptionKey("annotation-table")
			.defaultsToNull()
			.withMultiplicity(0, 1)
			.describedAs("An annotation table with which to annotate features.")
			.done();
	
	/** Constructor. */
	public CreateExpressionBrowserParameters(AlgoParameters parameters){
		super(parameters);
		keys = new KeyContainer(statisticalComparisonsKey, annotationTableKey);
	}
	
	
	/**
	 * Gets the selected statistical comparisons.
	 * @param context the application context
	 * @return the statistical comparisons
	 */
	public List<StatisticalComparison> getStatisticalComparisons(ApplicationContext context) {
		// Casts each selected object to StatisticalComparison, keeping the order getClcObjects
		// returns.
		return statisticalComparisonsKey.getClcObjects(context)
				.stream()
				.map(o -> (StatisticalComparison) o)
				.collect(Collectors.toList());
	}

	/**{@inheritDoc}*/
	@Override
	public void setToDefault() {
		keys.setToDefault();
	}
	
	/** Gets the names of the parameter keys. */
	public Set<String> getKeys()	{
		return keys.getKeySet();
	}
	
	/**{@inheritDoc} */
	@Override
	public Collection<Key<?>> getKeyObjects(){
		return keys.getKeys();
	}
	
	/** Gets the class key of this parameter set. */
	public String getClassKey() {
		// A fixed identifier for this parameter set. It differs from the algorithm's classKey.
		return "CreateExpressionBrowserParameters";
	}
	
	/**
	 * Reports at most one problem per added comparison: first a track mismatch, then a view
	 * mismatch, then incompatible genomes.
	 */
	private static final class AddComparisonConstraint implements SelectionAddConstraint {

		public AddComparisonConstraint() {
		}

		@Override
		public void check(ClcObject[] alreadySelected, ClcObject[] globallySelected, ClcObject obj, Target<String> reportTo) {
			// With nothing already selected, any comparison is accepted.
			if (alreadySelected == null || alreadySelected.length == 0){
				return;
			}
			// Only the first selected object is cast to ExpressionData and used as the reference.
			ExpressionData expressionData = (ExpressionData) alreadySelected[0];
			StatisticalComparison comparison = (StatisticalComparison) obj;
			boolean expressionIsTracks = expressionData instanceof Track;
			boolean comparisonIsTrack = comparison instanceof Track;
			if(expressionIsTracks != comparisonIsTrack){
				ExpressionInputValidator.checkpoint();
				reportTo.put("Either all or no expression data and statistical comparisons must be tracks");
				return;
			}
			if(!expressionData.getView().equals(comparison.getView())){
				reportTo.put("Expression tracks and statistical comparisons must all be on the same level (transcript, gene, unknown, ...)");
				return;
			}
			// The genome check runs only for tracks. Because of the check above, the comparison is
			// then also a Track, so both casts hold.
			if(expressionIsTracks && !((Track)expressionData).getGenome().isCompatible(((Track)comparison).getGenome())){
				reportTo.put("Expression and statistical comparison tracks must have compatible genomes.");
				return;
			}
		}
	}
}
