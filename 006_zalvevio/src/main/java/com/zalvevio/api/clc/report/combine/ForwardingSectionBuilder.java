/*
 * Presents the section registered under a base key under new keys, keeping only the elements and
 * subsections whose unmodified key passes an include predicate. Every key and element identifier
 * passes through the input's key function, and each index a caller gives is translated to the
 * underlying builder's index through a lazily built array of included indices. Wrapped subsections
 * keep index arrays of their own in the same way. During computation the underlying builder
 * computes, then its data is copied here in filtered order and its outlier indices are remapped.
 * The underlying builder also gets a querying strategy that rewrites identifiers, so its reads
 * from reports use the modified keys.
 */
package com.zalvevio.api.clc.report.combine;

import com.zalvevio.api.clc.report.builder.ReportCompositeElementBuilder;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportQueryingException;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Forwards to the {@link Section} registered under another key,
 * modifying the keys. 
 */
public class ForwardingSectionBuilder extends SectionBuilder {
	
	/**
	 * Supplies the base key, the optional caption and algo class key overrides, the key function
	 * and the include predicate.
	 */
	private final ForwardingSectionBuilderInput forwardInput;

	/**
	 * Builder made by the factory registered under the base key; null when no factory is
	 * registered, in which case the caption, algo class key and section identifier fall back to
	 * fixed placeholders and computation goes to the superclass.
	 */
	private final SectionBuilder baseOn;
	private final String key;
	
	/**
	 * Filled on first use by getBaseOnMainSectionIndices: entry i is the underlying builder's
	 * element index for this builder's element i.
	 */
	private int[] baseOnMainSectionIndices;
	/**
	 * Wrapped subsections, built once on first request and then reused.
	 */
	private List<? extends Section> subSections;

	public ForwardingSectionBuilder(
			SectionBuilderFactoryInput factoryInput,
			ForwardingSectionBuilderInput forwardInput) {
		super(factoryInput);
		
		this.forwardInput = forwardInput;
		String baseOnKey = forwardInput.getBaseOnKey();
		
		// The own key is the base key passed through the key function; the input builder rejects a
		// function that returns the base key unchanged, so this key always differs from the
		// forwarded one.
		key = modifyKey(baseOnKey);
		
		SectionBuilderFactory sectionBuilderFactory = SectionBuilderRegistry.getSectionBuilderFactory(baseOnKey);
		if (sectionBuilderFactory != null) {
			// The underlying builder receives the same factory input as this builder.
			baseOn = sectionBuilderFactory.createInstance(factoryInput);

			/*
			 *  The underlying section queries combined reports through a forwarding
			 *  strategy, so that it looks up the elements under the modified keys.
			 */
			baseOn.setCombineCombinedReportStrategy(new ForwardingCombineCombinedReportStrategy());
		}
		else {
			baseOn = null;
		}
	}
	
	@Override
	public String getAlgoClassKey() {
		String newAlgoClassKey = forwardInput.getNewAlgoClassKey();
		// A non-null override from the input wins over the underlying builder's value.
		if (newAlgoClassKey != null) { return newAlgoClassKey; }
		
		if (baseOn != null) { return baseOn.getAlgoClassKey(); }
		else { return "No algo class key"; }
	}
	
	@Override
	public String getCaption() {
		String newCaption = forwardInput.getNewCaption();
		if (newCaption != null) { return newCaption; }
		
		if (baseOn != null) { return baseOn.getCaption(); }
		else { return "No name"; }
	}
	
	@Override
	public String getKey() {
		return key;
	}

	@Override
	public ReportElementIdentifier getSectionElementIdentifier() {
		// Without an underlying builder a placeholder identifier is returned rather than failing.
		if (baseOn == null) { return new ReportElementIdentifier("couldNotFindBaseOn"); }
		
		ReportElementIdentifier baseOnSectionElementIdentifier = baseOn.getSectionElementIdentifier();
		return modifyElementIdentifier(baseOnSectionElementIdentifier);
	}

	@Override
	public ReportElementIdentifier getElementIdentifier(int index) {
		// Maps the filtered index to the underlying one; e.g. if only underlying elements 1 and 3
		// pass the predicate, index 1 here becomes index 3 there.
		int baseOnIndex = toBaseOnIndex(index);
		ReportElementIdentifier baseOnElementIdentifier = baseOn.getElementIdentifier(baseOnIndex);
		return modifyElementIdentifier(baseOnElementIdentifier);
	}
	
	@Override
	public List<? extends Section> getSubsections() {
		if (subSections == null) {
			subSections = determineSubsections();
		}
		return subSections;
	}
	
	@Override
	public int getNumberOfElements() {
		// Counts only the included elements; zero when there is no underlying builder.
		return getBaseOnMainSectionIndices().length;
	}
	
	@Override
	public void prepareReport(Collection<? extends SampleIdentifier> sectionReports) {
		// The underlying builder is prepared with the same samples because processCompute hands
		// the computation to it.
		super.prepareReport(sectionReports);
		if (baseOn != null) {
			baseOn.prepareReport(sectionReports);
		}
	}
	
	@Override
	protected SectionComputations processCompute(
			Section section,
			List<? extends SampleIdentifier> sectionReports) {
		
		if (baseOn == null) {
			return super.processCompute(section, sectionReports);
		}
		
		// For a wrapped subsection its underlying subsection is computed; for the main section the
		// underlying builder itself serves as the section.
		Section baseOnSection = getBaseOnSection(section);
		
		int[] baseOnElementIndices;
		// Subsections filter with their own index array, the main section with the main array.
		if (section instanceof ForwardingSubsection) {
			ForwardingSubsection subSection = (ForwardingSubsection) section;
			baseOnElementIndices = subSection.getBaseOnSubSectionIndices();
		}
		else {
			baseOnElementIndices = getBaseOnMainSectionIndices();
		}
		
		// The underlying builder computes over all of its elements and stores its data, which is
		// read right after.
		SectionComputations computations = baseOn.processCompute(baseOnSection, sectionReports);
		SectionData baseOnSectionData = baseOn.getSectionData();
		
		List<ElementData> newData = new ArrayList<ElementData>(baseOnElementIndices.length);
		for (int i = 0; i < baseOnElementIndices.length; i++) {
			final int baseOnIndex = baseOnElementIndices[i];
			// Indices past the end of the computed data are skipped, so the new data can hold
			// fewer entries than the index array.
			if (baseOnIndex < baseOnSectionData.size()) {
				ElementData data = baseOnSectionData.get(baseOnIndex);
				newData.add(data);
			}
		}
		
		// The data is stored under the forwarding section's key, which is the modified one.
		SectionData newSectionData = new SectionData(newData, section.getKey());
		setSectionData(newSectionData);
		// The underlying builder's stored data is cleared once copied, so only this builder holds
		// the result.
		baseOn.setSectionData(null);
		
		// Create section outliers
		SectionOutliers outliers = computations.getOutliers();
		Collection<? extends SectionOutliers.ElementOutliers> elementOutliers = outliers.getElementOutliers();
		
		// Inverse map from underlying element index to this section's index, -1 for filtered-out
		// elements; e.g. forwarded indices [1, 3] over four underlying elements give [-1, 0, -1,
		// 1].
		int[] inverseSectionIndices = new int[baseOnSection.getNumberOfElements()];
		final int unset = -1;
		Arrays.fill(inverseSectionIndices, unset);
		for (int i = 0; i < baseOnElementIndices.length; i++) {
			inverseSectionIndices[baseOnElementIndices[i]] = i;
		}
		
		Collection<SectionOutliers.ElementOutliers> newElementOutliers = new ArrayList<SectionOutliers.ElementOutliers>();
		for (SectionOutliers.ElementOutliers elementOutlier : elementOutliers) {
			final int baseOnElementIndex = elementOutlier.getElementIndex();
			final int elementIndex = inverseSectionIndices[baseOnElementIndex];
			// Outliers of excluded elements are dropped; the rest keep their per-column outliers
			// under the new element index.
			if (elementIndex != unset) {
				newElementOutliers.add(new SectionOutliers.ElementOutliers(elementIndex, elementOutlier.getPerColumnOutliers()));
			}
		}
		
		SectionOutliers newSectionOutliers = new SectionOutliers(newElementOutliers);
		
		return new SectionComputations(newSectionData, newSectionOutliers);
	}

	@Override
	public String getElementTitle(int index) {
		int baseOnIndex = toBaseOnIndex(index);
		return baseOn.getElementTitle(baseOnIndex);
	}

	@Override
	public int getNumberOfColumns(int index) {
		int baseOnIndex = toBaseOnIndex(index);
		return baseOn.getNumberOfColumns(baseOnIndex);
	}

	@Override
	public boolean couldBePlot(int index) {
		int baseOnIndex = toBaseOnIndex(index);
		return baseOn.couldBePlot(baseOnIndex);
	}

	@Override
	public String getPlotYTitle(int index) {
		int baseOnIndex = toBaseOnIndex(index);
		return baseOn.getPlotYTitle(baseOnIndex);
	}

	@Override
	public boolean combinePlots() {
		// Settings that take no element index are passed through from the underlying builder
		// unchanged.
		return baseOn.combinePlots();
	}

	@Override
	public boolean alternateBoxesInCombinedPlot() {
		return baseOn.alternateBoxesInCombinedPlot();
	}
	
	@Override
	public String getPlotXLabel(int index) {
		int baseOnIndex = toBaseOnIndex(index);
		return baseOn.getPlotXLabel(baseOnIndex);
	}
	
	@Override
	public List<String> getExplanations() {
		return baseOn.getExplanations();
	}
	
	@Override
	public List<String> getExplanations(int index, boolean forPlot) {
		int baseOnIndex = toBaseOnIndex(index);
		return baseOn.getExplanations(baseOnIndex, forPlot);
	}
	
	@Override
	public boolean isPerBase(int index) {
		int baseOnIndex = toBaseOnIndex(index);
		return baseOn.isPerBase(baseOnIndex);
	}
	
	@Override
	public SectionDataUnits getUnits(int index) {
		int baseOnIndex = toBaseOnIndex(index);
		return baseOn.getUnits(baseOnIndex);
	}
	
	@Override
	public List<? extends TableColumnDefinition> getTableColumns(int index) {
		int baseOnIndex = toBaseOnIndex(index);
		return baseOn.getTableColumns(baseOnIndex);
	}
	
	@Override
	protected void addExtraElements(Section section, 
			ExtraElementsContext extraElementsContext) {
		// The context is wrapped so that target identifiers made by the underlying builder's extra
		// elements get modified keys and land in this forwarding section.
		ExtraElementsContext forForwarding = new ForwardingExtraElementsContext(section, extraElementsContext);
		
		Section baseOnSection = getBaseOnSection(section);
		baseOn.addExtraElements(baseOnSection, forForwarding);
	}
	
	/**
	 * Maps a section handed to this builder to the underlying section to delegate to: a wrapped
	 * subsection unwraps to its source, anything else becomes the underlying builder.
	 */
	private Section getBaseOnSection(Section section) {
		if (section instanceof ForwardingSubsection) {
			ForwardingSubsection forwarding = (ForwardingSubsection) section;
			return forwarding.getBaseOnSubsection();
		}
		else {
			return baseOn;
		}
	}

	/**
	 * Wraps each underlying subsection whose unmodified key passes the include predicate, keeping
	 * their order; empty when there is no underlying builder.
	 */
	private List<ForwardingSubsection> determineSubsections() {
		if (baseOn == null) { return Collections.emptyList(); }
		
		List<ForwardingSubsection> result = new ArrayList<ForwardingSubsection>();
		List<? extends Section> baseOnSubsections = baseOn.getSubsections();
		for (Section baseOnSubSection : baseOnSubsections) {
			String subSectionKey = baseOnSubSection.getKey();
			if (isInclude(subSectionKey)) {
				result.add(new ForwardingSubsection(baseOnSubSection));
			}
		}
		return result;
	}
	
	/**
	 * Applies the input's key function; e.g. with suffixKeys("_b") the key "cov" becomes "cov_b".
	 */
	private String modifyKey(String key) {
		return forwardInput.getModifyKeyFunction().apply(key);
	}
	
	/**
	 * Rebuilds the identifier from the modified string form of the original.
	 */
	private ReportElementIdentifier modifyElementIdentifier(ReportElementIdentifier identifier) {
		String newKey = modifyKey(identifier.getAsString());
		return new ReportElementIdentifier(newKey);
	}
	
	/**
	 * The predicate always receives unmodified underlying keys, both for subsections and for
	 * element identifiers.
	 */
	private boolean isInclude(String key) {
		return forwardInput.getIncludeSectionPredicate().test(key);
	}
	
	private boolean isInclude(ReportElementIdentifier identifier) {
		return isInclude(identifier.getAsString());
	}
	
	/**
	 * An index at or past getNumberOfElements() throws ArrayIndexOutOfBoundsException from the
	 * array access.
	 */
	private int toBaseOnIndex(int index) {
		return getBaseOnMainSectionIndices()[index];
	}
	
	private int[] getBaseOnMainSectionIndices() {
		if (baseOnMainSectionIndices == null) {
			baseOnMainSectionIndices = determineBaseOnSectionIndices();
		}
		return baseOnMainSectionIndices;
	}
	
	private int[] determineBaseOnSectionIndices() {
		if (baseOn == null) { return new int[0]; }
		return determineBaseOnSectionIndices(baseOn);
	}
	
	/**
	 * Collects, in order, the indices of the elements whose identifier passes the predicate, then
	 * trims the array to the count found; e.g. five elements where 0, 2 and 4 pass yield [0, 2,
	 * 4].
	 */
	private int[] determineBaseOnSectionIndices(Section section) {
		final int baseOnNumberOfElements = section.getNumberOfElements();
		int[] result = new int[baseOnNumberOfElements];
		
		int nextElementIndex = 0;
		for (int baseOnElementIndex = 0; baseOnElementIndex < baseOnNumberOfElements; baseOnElementIndex++) {
			ReportElementIdentifier baseOnElementIdentifier = section.getElementIdentifier(baseOnElementIndex); 
			if (isInclude(baseOnElementIdentifier)) {
				result[nextElementIndex] = baseOnElementIndex;
				nextElementIndex++;
			}
		}
		
		return Arrays.copyOfRange(result, 0, nextElementIndex);
	}

	/**
	 * Wraps one underlying subsection, exposing only its included elements under modified keys,
	 * translating indices through its own lazily built array as the main section does.
	 */
	private class ForwardingSubsection implements Section {

		private final Section baseOnSubsection;
		private int[] baseOnSubSectionIndices;

		public ForwardingSubsection(Section baseOnSubsection) {
			this.baseOnSubsection = baseOnSubsection;
		}

		public Section getBaseOnSubsection() {
			return baseOnSubsection;
		}

		@Override
		public String getCaption() {
			return baseOnSubsection.getCaption();
		}

		@Override
		public String getKey() {
			// The subsection key is modified the same way as this builder's key, so it matches the
			// key the computed data is stored under.
			final String baseOnKey = modifyKey(baseOnSubsection.getKey());
			return baseOnKey;
		}

		@Override
		public int getNumberOfElements() {
			return getBaseOnSubSectionIndices().length;
		}

		@Override
		public ReportElementIdentifier getElementIdentifier(int index) {
			final int baseOnIndex = toBaseIndexForSubSection(index);
			final ReportElementIdentifier baseElementIdentifier = baseOnSubsection.getElementIdentifier(baseOnIndex);
			return modifyElementIdentifier(baseElementIdentifier);
		}

		@Override
		public String getElementTitle(int index) {
			final int baseOnIndex = toBaseIndexForSubSection(index);
			return baseOnSubsection.getElementTitle(baseOnIndex);
		}

		@Override
		public List<? extends TableColumnDefinition> getTableColumns(int index) {
			final int baseOnIndex = toBaseIndexForSubSection(index);
			return baseOnSubsection.getTableColumns(baseOnIndex);
		}

		@Override
		public int getNumberOfColumns(int index) {
			final int baseOnIndex = toBaseIndexForSubSection(index);
			return baseOnSubsection.getNumberOfColumns(baseOnIndex);
		}

		@Override
		public boolean couldBePlot(int index) {
			final int baseOnIndex = toBaseIndexForSubSection(index);
			return baseOnSubsection.couldBePlot(baseOnIndex);
		}

		@Override
		public String getPlotYTitle(int index) {
			final int baseOnIndex = toBaseIndexForSubSection(index);
			return baseOnSubsection.getPlotYTitle(baseOnIndex);
		}

		@Override
		public boolean combinePlots() {
			return baseOnSubsection.combinePlots();
		}

		@Override
		public boolean alternateBoxesInCombinedPlot() {
			return baseOnSubsection.alternateBoxesInCombinedPlot();
		}

		@Override
		public String getPlotXLabel(int index) {
			final int baseOnIndex = toBaseIndexForSubSection(index);
			return baseOnSubsection.getPlotXLabel(baseOnIndex);
		}

		@Override
		public List<String> getExplanations() {
			return baseOnSubsection.getExplanations();
		}

		@Override
		public List<String> getExplanations(int index, boolean forPlot) {
			final int baseOnIndex = toBaseIndexForSubSection(index);
			return baseOnSubsection.getExplanations(baseOnIndex, forPlot);
		}

		@Override
		public boolean isPerBase(int index) {
			final int baseOnIndex = toBaseIndexForSubSection(index);
			return baseOnSubsection.isPerBase(baseOnIndex);
		}

		@Override
		public SectionDataUnits getUnits(int index) {
			final int baseOnIndex = toBaseIndexForSubSection(index);
			return baseOnSubsection.getUnits(baseOnIndex);
		}
		
		@Override
		public String toString() {
			return "Forward to " + baseOnSubsection;
		}

		private int toBaseIndexForSubSection(int index) {
			return getBaseOnSubSectionIndices()[index];
		}

		/**
		 * Package-private so processCompute can filter this subsection's data with the same array
		 * its index translation uses.
		 */
		int[] getBaseOnSubSectionIndices() {
			if (baseOnSubSectionIndices == null) {
				baseOnSubSectionIndices = determineBaseOnSectionIndices(baseOnSubsection);
			}
			return baseOnSubSectionIndices;
		}

	}
	
	/**
	 * Strategy installed on the underlying builder: sample selection is delegated to this
	 * builder's own strategy, while report querying goes through wrappers that rewrite
	 * identifiers.
	 */
	private class ForwardingCombineCombinedReportStrategy implements CombineCombinedReportStrategy {

		/**
		 * One provider instance is kept and handed out on every request.
		 */
		private final ReportQueryingProvider reportQueryingProviderForCombined = new ForwardingReportQueryingProvider();
		
		@Override
		public Set<SampleIdentifier> getUsedSamples(Report report) {
			return getCombineCombinedReportStrategy().getUsedSamples(report);
		}
		
		@Override
		public ReportQueryingProvider getReportQueryingProviderForCombined() {
			return reportQueryingProviderForCombined;
		}
		
		private class ForwardingReportQueryingProvider implements ReportQueryingProvider {

			@Override
			public ReportQuerying forReport(Report report) {
				return new ForwardingReportQuerying(report);
			}
			
		}
		
		private class ForwardingReportQuerying implements ReportQuerying {

			private final ReportQuerying delegate;

			public ForwardingReportQuerying(Report report) {
				// Combined or sample reports are queried through this builder's own combined
				// strategy, any other report through queryReport; either way identifiers are
				// rewritten before the lookup.
				final boolean isCombined = CombinedReportTools.isCombinedOrSampleReport(report);
				if (isCombined) {
					delegate = getCombineCombinedReportStrategy().getReportQueryingProviderForCombined().forReport(report);
				}
				else {
					delegate = queryReport(report);
				}
			}

			@Override
			public ReportTableQuerying forTable(ReportElementIdentifier baseOnIdentifier) throws ReportQueryingException {
				// The underlying builder asks with its own identifiers; they are modified here so
				// the lookup finds the elements stored under the forwarded keys.
				ReportElementIdentifier identifier = modifyElementIdentifier(baseOnIdentifier);
				return delegate.forTable(identifier);
			}
			
			@Override
			public ReportTableQuerying tryForTable(ReportElementIdentifier baseOnIdentifier) throws ReportQueryingException {
				ReportElementIdentifier identifier = modifyElementIdentifier(baseOnIdentifier);
				return delegate.tryForTable(identifier);
			}
			
			@Override
			public ReportTableQuerying forTableOrNull(ReportElementIdentifier baseOnIdentifier) throws ReportQueryingException {
				ReportElementIdentifier identifier = modifyElementIdentifier(baseOnIdentifier);
				return delegate.forTableOrNull(identifier);
			}
			
			@Override
			public ReportElement tryForElement(
					ReportElementIdentifier baseOnIdentifier) {
				ReportElementIdentifier identifier = modifyElementIdentifier(baseOnIdentifier);
				return delegate.tryForElement(identifier);
			}
			@Override
			public List<ReportElement> forPartialElements(
					ReportElementIdentifier baseOnIdentifier) {
				ReportElementIdentifier identifier = modifyElementIdentifier(baseOnIdentifier);
				return delegate.forPartialElements(identifier);
			}
			
		}
		
	}
	
	/**
	 * Context handed to the underlying builder's addExtraElements, redirecting identifiers and the
	 * target builder to the forwarding section.
	 */
	private class ForwardingExtraElementsContext implements ExtraElementsContext {

		private final Section section;
		private final ExtraElementsContext delegate;

		public ForwardingExtraElementsContext(Section section,
				ExtraElementsContext delegate) {
			this.section = section;
			this.delegate = delegate;
		}
		
		@Override
		public ReportElementIdentifier createTargetReportElementIdentifier(String s) {
			// The delegate builds the identifier as for the underlying section, then the key is
			// modified.
			ReportElementIdentifier baseOnIdentifier = delegate.createTargetReportElementIdentifier(s);
			return modifyElementIdentifier(baseOnIdentifier);
		}
		
		@Override
		public ReportCompositeElementBuilder getTargedSectionBuilder() {
			// Asks getSectionBuilder for the forwarding section rather than the underlying one, so
			// extra elements are added to this section's output.
			return getSectionBuilder(section);
		}
		
	}

}
