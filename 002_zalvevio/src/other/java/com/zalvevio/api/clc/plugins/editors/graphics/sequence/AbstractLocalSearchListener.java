/*
 * Runs the search described by a SearchModel against a Searcher and passes the region found to a
 * subclass's selectRegion. As an object listener it also clears the searcher's state when the
 * selection changes while isSelecting is false, or when the sequence's features or residues
 * change. Helpers post status text to the workbench's main frame.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.algorithms.search.Searcher;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SearchListener;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SearchModel;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SearchType;
import com.zalvevio.api.clc.io.parser.GBFeatureLocationParser;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceFeatureEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceLinearEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceResiduesReplacedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.datatypes.framework.listener.SelectionEvent;

public abstract class AbstractLocalSearchListener implements SearchListener, ObjectListener {
	
	protected final SequenceTypeEditor editor;
	protected Searcher searcher;
	protected SearchModel searchModel;
	/**
	 * While true, SelectionEvents leave the searcher state alone.
	 */
	protected boolean isSelecting = false;

	public AbstractLocalSearchListener(SequenceTypeEditor editor,
			Searcher searcher, SearchModel model) {
		super();
		this.editor = editor;
		this.searcher = searcher;
		this.searchModel = model;
	}

	public final void doSearch() {
		String target = searchModel.getSearchString();

		SearchType searchType = searchModel.getSearchType();

		switch (searchType) {
		case ANNOTATION_TYPE:
			// An annotation search yields a feature; its region is selected, or null is passed
			// when nothing matched.
			searcher.setIncludeTranslation(searchModel.includeTranslation());
			Feature feature = searcher.searchAnnotationsFor(target);
			if (feature == null)
				selectRegion(null);
			else
				selectRegion(feature.getRegion());
			break;
		case SEQUENCE_TYPE:
			// Sequence searches take the negative-strand flag and symbol matcher from the advanced
			// model before searching.
			searcher
					.setIncludeNegativeStrand(searchModel
							.getAdvancedSequenceSearchModel()
							.includeNegativeStrand());
			searcher.setSymbolMatcher(searchModel
					.getAdvancedSequenceSearchModel().getSymbolMatcher());
			selectRegion(searcher.searchSequenceFor(target));
			break;
		case POSITION_TYPE:
			Region r = searcher.searchPositionFor(target);
			// When the searcher finds no position, the target is parsed as a simple location that
			// may cross the sequence start; otherwise the result is shifted by the layout's tick
			// start and clipped to 0..length.
			if (r == null) // Fall back to parsing a simple location, possibly crossing the start
				r = GBFeatureLocationParser.parseSimpleCrossingStart(target,
						searcher.getLength());
			else
				// Shift by the tick start and clip to the sequence
				r = r.getShifted(editor.getLayoutModel().getTickStart())
						.getIntersection(new Region(0, searcher.getLength()));
			// Only position results are selected with noSelectionSideEffects set to true.
			selectRegion(r, true);
			break;
		case NAME_TYPE:
			selectRegion(searcher.searchNameFor(target));
			break;
		}

	}

	private void selectRegion(Region region) {
		selectRegion(region, false);
	}

	/**
	 * Selects a region found by the search.
	 * 
	 * @param region
	 *            the found region, or null if nothing was found
	 * @param noSelectionSideEffects
	 *            true when the region was found by a position search
	 */
	protected abstract void selectRegion(Region region,
			boolean noSelectionSideEffects);

	public void eventOccurred(ObjectEvent e) {
		// A selection event clears the searcher only when isSelecting is false.
		if (e instanceof SelectionEvent && !isSelecting)
			searcher.clear();

		// Feature, residue replacement and linear sequence events always clear the searcher.
		if ((e instanceof SequenceFeatureEvent) 
				|| (e instanceof SequenceResiduesReplacedEvent)
				|| (e instanceof SequenceLinearEvent)) 
			searcher.clear();

	}

	protected void clearText() {
		// Posting null to the main frame is how the status text is cleared.
		editor.getManager().getMainFrame().postInformation(null);
	}

	protected void postText(String text) {
		editor.getManager().getMainFrame().postInformation(text);
	}

	protected void postTemporaryText(String text) {
		// Passes true and 5000 along with the text to mark the message as temporary.
		editor.getManager().getMainFrame().postInformation(text, true, 5000);
	}
}
