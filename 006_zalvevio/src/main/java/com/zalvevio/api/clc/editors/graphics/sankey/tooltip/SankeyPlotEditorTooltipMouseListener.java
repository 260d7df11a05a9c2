/*
 * Supplies tooltips for a Sankey plot editor by hit-testing mouse positions against the plot's
 * flows node. isCloseToToolTippable answers whether anything is near a position. getTooltippable
 * returns an object only when the current accessor can describe elements or flows and something
 * lies at the position. The text is produced later: the tooltippable remembers the accessor's
 * up-to-date state from its creation and gives no text once that state is no longer current.
 * Otherwise it describes elements first, then continuous flows, then adjacent flows.
 */
package com.zalvevio.api.clc.editors.graphics.sankey.tooltip;

import com.zalvevio.api.clc.editors.graphics.sankey.SankeyPlotAccessorSource;
import com.zalvevio.api.clc.editors.tooltip.EditorTooltipMouseListener;
import com.zalvevio.api.clc.editors.tooltip.EditorTooltippable;
import com.zalvevio.api.clc.graphics.sankey.AdjacentFlowDefinition;
import com.zalvevio.api.clc.graphics.sankey.ContinuousFlowSegmentDefinition;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotAccessor;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotContentNode;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotElement;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotEntitiesAtPosition;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotFlowsNode;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotUpToDateState;
import com.zalvevio.api.free.editors.framework.AbstractEditor;

import java.util.Collection;

public class SankeyPlotEditorTooltipMouseListener extends EditorTooltipMouseListener {

	private final SankeyPlotFlowsNode flowsNode;
	private final SankeyPlotAccessorSource accessorSource;

	public SankeyPlotEditorTooltipMouseListener(AbstractEditor editor, SankeyPlotContentNode plotContentNode, SankeyPlotAccessorSource accessorSource) {
		super(editor);
		// The flows node is taken once from the content node and reused for every hit test.
		this.flowsNode = plotContentNode.getFlowsNode();
		this.accessorSource = accessorSource;
	}

	@Override
	protected boolean isCloseToToolTippable(double x, double y) {
		// The near-position test answers without building the entity set that getTooltippable
		// collects.
		return flowsNode.hasAnyNearPosition(x, y);
	}

	@Override
	protected EditorTooltippable getTooltippable(double x, double y) {
		// The accessor is fetched on each call, so each tooltippable works against the accessor
		// current when the position was resolved.
		SankeyPlotAccessor accessor = accessorSource.getAccessor();
		// When neither kind of details is available, skip hit-testing entirely and show no
		// tooltip.
		if (!accessor.isDetailsForElementsSupported() && !accessor.isDetailsForFlowsSupported()) {
			return null;
		}
		SankeyPlotEntitiesAtPosition entities = flowsNode.getAtPosition(x, y);
		if (!entities.isEmpty()) {
			return new SankeyEntitiesAsEditorTooltippable(accessor, entities);
		}
		return null;
	}
	
	private static class SankeyEntitiesAsEditorTooltippable implements EditorTooltippable {
		private final SankeyPlotAccessor accessor;
		private final SankeyPlotEntitiesAtPosition entities;
		private final SankeyPlotUpToDateState upToDateStateAtCreation;
		
		public SankeyEntitiesAsEditorTooltippable(SankeyPlotAccessor accessor,
				SankeyPlotEntitiesAtPosition entities) {
			super();
			this.accessor = accessor;
			this.entities = entities;
			// Snapshot of the plot state at hover time; getTooltip compares against it so that
			// text for stale entities is never produced.
			upToDateStateAtCreation = accessor.getUpToDateState();
		}

		@Override
		public String getTooltip() {
			if (!accessor.isUpToDate(upToDateStateAtCreation)) {
				return null;
			}
			// Elements win over flows: if any element is under the position, flows there are not
			// described. If element details are unsupported or no element is hit, control falls
			// through to flows.
			if (accessor.isDetailsForElementsSupported()) {
				Collection<? extends SankeyPlotElement> elements = entities.getElements();
				if (!elements.isEmpty()) {
					// One entity uses the singular accessor call and several use the plural one;
					// for example, two overlapping elements get a single combined description.
					if (elements.size() == 1) {
						SankeyPlotElement element = elements.iterator().next();
						return accessor.getDetailsForElement(element);
					} else {
						return accessor.getDetailsForElements(elements);
					}
				}
			}
			if (accessor.isDetailsForFlowsSupported()) {
				Collection<? extends ContinuousFlowSegmentDefinition> continuousFlows = entities.getContinuousFlows();
				// Continuous flows take priority over adjacent flows at the same spot.
				if (!continuousFlows.isEmpty()) {
					if (continuousFlows.size() == 1) {
						ContinuousFlowSegmentDefinition flow = continuousFlows.iterator().next();
						return accessor.getDetailsForContinuousFlow(flow);
					} else {
						return accessor.getDetailsForContinuousFlows(continuousFlows);
					}
				}
				Collection<? extends AdjacentFlowDefinition> adjacentFlows = entities.getAdjacentFlows();
				if (!adjacentFlows.isEmpty()) {
					if (adjacentFlows.size() == 1) {
						AdjacentFlowDefinition flow = adjacentFlows.iterator().next();
						return accessor.getDetailsForAdjacentFlow(flow);
					} else {
						return accessor.getDetailsForAdjacentFlows(adjacentFlows);
					}
				}
			}
			// Null means no tooltip: the plot state changed, nothing describable was hit, or
			// details are unsupported for what was hit.
			return null;
		}
	}

}
