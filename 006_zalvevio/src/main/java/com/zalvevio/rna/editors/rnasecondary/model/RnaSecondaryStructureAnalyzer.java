/*
 * Builds the element tree once from a cursor at the start of the structure and files each stem and
 * loop reachable from the main stem into two read-only lists. The two categorizeElements overloads
 * call each other, so the lists come out in depth-first order: a stem, then its middle loop, then
 * that loop's child stems in order.
 */
package com.zalvevio.rna.editors.rnasecondary.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class RnaSecondaryStructureAnalyzer {

	RnaSecondaryStructureAnalyzer(RnaSecondaryStructure structure) {
		RnaSecondaryStructureCursor cursor = structure.getCursorBeforeStart();
		this.link = new RnaSecondaryStructureLinkElement(cursor);
		List<RnaSecondaryStructureStemElement> stems = new ArrayList<RnaSecondaryStructureStemElement>();
		List<RnaSecondaryStructureLoopElement> loops = new ArrayList<RnaSecondaryStructureLoopElement>();
		categorizeElements(stems, loops, link.getMainStem());
		this.stems = Collections.unmodifiableList(stems);
		this.loops = Collections.unmodifiableList(loops);
	}

	private void categorizeElements(List<RnaSecondaryStructureStemElement> stems, List<RnaSecondaryStructureLoopElement> loops, RnaSecondaryStructureStemElement stem) {
		stems.add(stem);
		if (stem.getMiddleLoop() != null) {
			categorizeElements(stems, loops, stem.getMiddleLoop());
		}
	}

	private void categorizeElements(List<RnaSecondaryStructureStemElement> stems, List<RnaSecondaryStructureLoopElement> loops, RnaSecondaryStructureLoopElement loop) {
		loops.add(loop);
		// Each child of a loop is cast to a stem, so a child of any other type throws
		// ClassCastException.
		for (int i = 0; i < loop.getChildren().size(); ++i) {
			categorizeElements(stems, loops, (RnaSecondaryStructureStemElement) loop.getChildren().get(i));
		}
	}

	RnaSecondaryStructureLinkElement getLink() {
		return link;
	}

	List<RnaSecondaryStructureLoopElement> getLoops() {
		return loops;
	}

	List<RnaSecondaryStructureStemElement> getStems() {
		return stems;
	}

	private final RnaSecondaryStructureLinkElement link;
	private final List<RnaSecondaryStructureLoopElement> loops;
	private final List<RnaSecondaryStructureStemElement> stems;
}
