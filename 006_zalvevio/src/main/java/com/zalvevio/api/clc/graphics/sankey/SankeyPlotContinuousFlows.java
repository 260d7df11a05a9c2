/*
 * Computes, for every element of a stacked Sankey plot, how its weight splits by origin element in
 * a chosen start stack, and how the flow entering it from the stack on its left splits by origin.
 * The static create method walks outward from the start stack, first rightward and then leftward,
 * extending index paths held by the neighbouring stack's intermediates and asking the accessor for
 * the continuous flow along each path. Flows are summed per start element, divided by the value
 * from getMaxSumSizes, sorted by start then previous index, and folded into element weight parts.
 * Intermediate objects carry paths and flow parts between adjacent stacks and have their paths
 * cleared once used. The finished per-stack arrays are wrapped in an instance that answers index
 * lookups and a lazily cached minimum non-zero weight.
 */
package com.zalvevio.api.clc.graphics.sankey;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.MapOfLists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Defines statistics related to continuous flows
 */
public class SankeyPlotContinuousFlows {

	/**
	 * Returned by create when the accessor reports zero stacks; getMinNonZeroWeight on such an
	 * instance yields positive infinity.
	 */
	private static final SankeyPlotElementWithContinuousFlow[][] EMPTY_PER_STACK_FLOWS = new SankeyPlotElementWithContinuousFlow[0][];
	/**
	 * Zero-length path used when the neighbour is a start-stack element; appending two indices to
	 * it gives exactly [start element, neighbour].
	 */
	private static final int[] NEXT_PREV_ELEMENT_INDICES_FOR_START = new int[0];
	/**
	 * Path list read for any start-stack intermediate in either direction: one empty path, so each
	 * start element makes one flow query per neighbouring element.
	 */
	private static final List<int[]> ALL_NEXT_PREV_ELEMENT_INDICES_FOR_START = Collections.singletonList(NEXT_PREV_ELEMENT_INDICES_FOR_START);

	/**
	 * Indexed [stack][element]; create fills the slot for the start stack and for every stack
	 * reached by the left and right walks.
	 */
	private final SankeyPlotElementWithContinuousFlow[][] perStackElementWithFlows;
	private final int startStackIndex;
	/**
	 * Cache for getMinNonZeroWeight; null means it has not been computed yet.
	 */
	private Double minNonZeroWeight;

	public SankeyPlotContinuousFlows(SankeyPlotElementWithContinuousFlow[][] perStackElementWithFlows, int startStackIndex) {
		minNonZeroWeight = null;
		this.perStackElementWithFlows = perStackElementWithFlows;
		this.startStackIndex = startStackIndex;
	}

	/**
	 * Returns minimum value of element weight (see {@link SankeyPlotElementWithContinuousFlow#getElementWeight()}) that is
	 * greater than 0. Returns infinity if all element weights are 0. The returned value is a fraction out of the
	 * maximum sum-of-sizes over all stacks.
	 */
	public double getMinNonZeroWeight() {
		// Computed on first call and reused afterwards; an instance with no elements, or only zero
		// weights, caches positive infinity.
		if (minNonZeroWeight==null) {
			// Compute
			double result = Double.POSITIVE_INFINITY;
			for (SankeyPlotElementWithContinuousFlow[] elementsWithFlow : perStackElementWithFlows) {
				for (SankeyPlotElementWithContinuousFlow elementWithFlow : elementsWithFlow) {
					double weight = elementWithFlow.getElementWeight();
					// Zero weights are skipped so empty elements cannot make the minimum 0, e.g.
					// weights 0, 0.25 and 0.1 give 0.1.
					if (weight > 0) {
						result = Math.min(result, weight);
					}
				}
			}
			minNonZeroWeight = result;
		}
		return minNonZeroWeight;
	}

	public SankeyPlotElementWithContinuousFlow getForElement(int stackIndex, int elementIndex) {
		// An index at or beyond the stack count raises IllegalArgumentException naming the
		// expected count; the element index is then checked the same way against that stack's
		// length.
		if (stackIndex >= perStackElementWithFlows.length) {
			throw new IllegalArgumentException("Invalid stack index " + stackIndex + " - expected " + perStackElementWithFlows.length + " stacks");
		}
		SankeyPlotElementWithContinuousFlow[] flows = perStackElementWithFlows[stackIndex];
		if (elementIndex >= flows.length) {
			throw new IllegalArgumentException("Invalid element index " + elementIndex + " at stack " + stackIndex + " - expected  " + flows.length + " elements");
		}
		return flows[elementIndex];
	}

	public int getStartStackIndex() {
		return startStackIndex;
	}

	/**
	 * Creates a new instance based on given accessor
	 */
	public static SankeyPlotContinuousFlows create(SankeyPlotAccessor accessor, int startStackIndex, Activity activity) {
		int stackCount = accessor.getStackCount();
		// No progress is reported and the accessor is not queried further on this path.
		if (stackCount == 0) {
			return new SankeyPlotContinuousFlows(EMPTY_PER_STACK_FLOWS, startStackIndex);
		}

		// Do computation
		SankeyPlotElementWithContinuousFlowImpl[][] perStackElementWithFlows = new SankeyPlotElementWithContinuousFlowImpl[stackCount][];
		// Parallel to the result array: per-element path and flow bookkeeping, read by the
		// neighbouring stack processed next.
		IntermediateElementWithContinuousFlow[][] perStackIntermediates = new IntermediateElementWithContinuousFlow[stackCount][];

		// Do start stack
		activity.setCurrentActivity("Determining start flows");
		// Every weight produced here, for elements and for flows, is divided by this one value so
		// they share a scale; e.g. size 30 against 120 gives 0.25.
		double maxSumSizes = SankeyPlotFlowsTools.getMaxSumSizes(accessor);

		int startElementCount = accessor.getElementCount(startStackIndex);
		SankeyPlotElementWithContinuousFlowImpl[] startElementWithFlows = new SankeyPlotElementWithContinuousFlowImpl[startElementCount];
		IntermediateElementWithContinuousFlow[] startIntermediates = new IntermediateElementWithContinuousFlow[startElementCount];
		for (int elementIndex = 0; elementIndex < startElementCount; elementIndex ++) {
			double size = accessor.getSizeOfElement(startStackIndex, elementIndex);
			double elementWeight = size / maxSumSizes;
			// A start element's weight comes wholly from itself: one part keyed by its own index
			// carrying its full weight.
			ElementWeightPart startElementWeightPart = new ElementWeightPartImpl(elementIndex, elementWeight);
			List<ElementWeightPart> startElementWeightParts = Collections.singletonList(startElementWeightPart);
			// This constructor leaves the flow parts empty; they are filled later by
			// setFlowFromPreviousWeightParts if a stack lies left of the start.
			SankeyPlotElementWithContinuousFlowImpl startElementWithFlow = new SankeyPlotElementWithContinuousFlowImpl(startElementWeightParts, elementWeight);
			startElementWithFlows[elementIndex] = startElementWithFlow;
			// Start intermediates store no paths; both walks recognise them by type and use
			// ALL_NEXT_PREV_ELEMENT_INDICES_FOR_START instead.
			IntermediateElementWithContinuousFlowStart startIntermediate = new IntermediateElementWithContinuousFlowStart();
			startIntermediates[elementIndex] = startIntermediate;
		}
		perStackElementWithFlows[startStackIndex] = startElementWithFlows;
		perStackIntermediates[startStackIndex] = startIntermediates;

		// Counts processed neighbour pairs over both walks; at most stackCount-1 pairs are
		// reported out of stackCount, and a final 1.0 is set after both walks.
		int neighbourComparisonIndex = 0;

		// Do stacks right of the start stack
		if (startStackIndex<stackCount-1) {
			// Each step needs the previous stack's intermediates, so stacks are visited in
			// strictly increasing order from the start.
			for (int stackIndex = startStackIndex + 1; stackIndex<stackCount; stackIndex ++) {
				// Copies of loop values are needed because the lambda below may only capture
				// effectively final locals.
				final int finalStackIndex = stackIndex;
				final int prevStackIndex = stackIndex - 1;
				activity.setCurrentActivity("Determining layout of flows from column " + getStackNameForProgress(stackIndex) + " to " + getStackNameForProgress(prevStackIndex));
				int prevElementCount = accessor.getElementCount(prevStackIndex);

				IntermediateElementWithContinuousFlow[] prevIntermediates = perStackIntermediates[prevStackIndex];
				int elementCount = accessor.getElementCount(stackIndex);
				// Every intermediate of this stack is created before the callbacks run, because
				// any previous element may add parts to any of them.
				IntermediateElementWithContinuousFlowLeftToRight[] intermediates = new IntermediateElementWithContinuousFlowLeftToRight[elementCount];
				for (int elementIndex = 0; elementIndex < elementCount; elementIndex ++) {
					intermediates[elementIndex] = new IntermediateElementWithContinuousFlowLeftToRight();
				}
				perStackIntermediates[stackIndex] = intermediates;

				for (int prevElementIndex = 0; prevElementIndex < prevElementCount; prevElementIndex ++) {
					IntermediateElementWithContinuousFlow intermediateForPrev = prevIntermediates[prevElementIndex];
					final List<int[]> allPrevElementIndicesForPrev;
					// The previous stack is either the start stack or an earlier stack of this
					// walk; any other intermediate type means the arrays are inconsistent.
					if (intermediateForPrev instanceof IntermediateElementWithContinuousFlowLeftToRight) {
						IntermediateElementWithContinuousFlowLeftToRight prevWithIndices = (IntermediateElementWithContinuousFlowLeftToRight) intermediateForPrev;
						allPrevElementIndicesForPrev = prevWithIndices.getAllPrevElementIndices();
					} else if (intermediateForPrev instanceof IntermediateElementWithContinuousFlowStart) {
						allPrevElementIndicesForPrev = ALL_NEXT_PREV_ELEMENT_INDICES_FOR_START;
					} else {
						throw new IllegalStateException("Unexpected previous: " + intermediateForPrev);
					}
					int finalPrevElementIndex = prevElementIndex;
					// The accessor calls back once per element of this stack that may receive flow
					// from the previous element; one element can be reached from several previous
					// elements, so its intermediate accumulates parts across callbacks.
					accessor.forEachNextElementWithPossibleFlowFrom(prevStackIndex, prevElementIndex, elementIndex -> {
						IntermediateElementWithContinuousFlowLeftToRight intermediate1 = intermediates[elementIndex];
						// Fresh for each (previous element, this element) pair, so each pair
						// yields at most one flow part per start element.
						Map<Integer, Double> perStartElementSumFlow = new HashMap<>();
						MapOfLists<Integer, int[]> perStartElementAllPrevElementIndices = MapOfLists.createEmpty();
						for (int[] prevElementIndicesForPrev : allPrevElementIndicesForPrev) {
							// A stored path runs from the start element to the element before
							// prev; appending prev and this element gives the full path to this
							// stack, e.g. stored [2,0], prev 1, this 3 gives [2,0,1,3].
							int[] elementIndices = Arrays.copyOf(prevElementIndicesForPrev, prevElementIndicesForPrev.length+2);
							elementIndices[prevElementIndicesForPrev.length] = finalPrevElementIndex;
							elementIndices[prevElementIndicesForPrev.length+1] = elementIndex;
							// The path is ordered left to right and begins in the start stack;
							// start and current stack indices are passed alongside it.
							ContinuousFlowDefinition flowDefinition = new DefaultContinuousFlowDefinition(startStackIndex, finalStackIndex, elementIndices);
							// Get flow
							double flow = accessor.getContinuousFlow(flowDefinition);
							if (flow > 0) { // This is very likely, since a flow has been reported from prev to this
								// On the right side the start element is the first index of the
								// path.
								int startElementIndex = elementIndices[0];
								Double oldSumFlow = perStartElementSumFlow.get(startElementIndex);
								double sumFlow = oldSumFlow==null ? flow : oldSumFlow+flow;
								perStartElementSumFlow.put(startElementIndex, sumFlow);

								// Dropping this element's own index leaves a path that ends at
								// prev, the form the next stack extends, e.g. [2,0,1,3] becomes
								// [2,0,1].
								int[] prevElementIndices = Arrays.copyOf(elementIndices, elementIndices.length - 1);
								perStartElementAllPrevElementIndices.add(startElementIndex, prevElementIndices);
							}
						}

						// HashMap iteration order is arbitrary, so parts are added unordered and
						// sorted later before use.
						for (Map.Entry<Integer, Double> entry : perStartElementSumFlow.entrySet()) {
							int startElementIndex = entry.getKey();
							double sumFlow = entry.getValue();
							double weight = sumFlow / maxSumSizes;

							List<int[]> allPrevElementIndices =  perStartElementAllPrevElementIndices.get(startElementIndex);

							// The previous index is the element in the stack to the left; the part
							// is attached to the element receiving the flow.
							FlowFromPreviousWeightPart part = new FlowFromPreviousWeightPartImpl(startElementIndex, finalPrevElementIndex, weight);
							intermediate1.addFlowFromPreviousWeightPart(part);
							// Only paths with positive flow are stored, so later stacks query only
							// paths that carried flow up to here.
							for (int[] prevElementIndices : allPrevElementIndices) {
								intermediate1.addPrevElementIndices(prevElementIndices);
							}
						}
					});
				}
				// After all previous elements are handled their paths are no longer read, so the
				// arrays are released; start intermediates ignore this call.
				for (IntermediateElementWithContinuousFlow prevIntermediate : prevIntermediates) {
					prevIntermediate.disposeElementIndices();
				}

				SankeyPlotElementWithContinuousFlowImpl[] elementsWithFlows = new SankeyPlotElementWithContinuousFlowImpl[elementCount];
				for (int elementIndex = 0; elementIndex < elementCount; elementIndex ++) {
					IntermediateElementWithContinuousFlowLeftToRight intermediate = intermediates[elementIndex];
					List<FlowFromPreviousWeightPart> flowFromPreviousWeightParts = intermediate.getFlowFromPreviousWeightParts();
					// Sorting by start then previous index, together with the first-seen order
					// kept by computeElementWeightPartsFromFlowPart, puts the weight parts in
					// increasing start index.
					Collections.sort(flowFromPreviousWeightParts, FlowFromPreviousWeightPartComparator.INSTANCE);

					// On the right side an element's weight parts are its incoming flows summed
					// per start element; an element with no incoming flow gets no parts, while
					// elementWeight still comes from its size.
					List<ElementWeightPart> elementWeightParts = computeElementWeightPartsFromFlowPart(flowFromPreviousWeightParts);

					double size = accessor.getSizeOfElement(stackIndex, elementIndex);
					double elementWeight = size / maxSumSizes;
					// Right-side elements keep the intermediate's sorted list as their flow parts,
					// so setFlowFromPreviousWeightParts is not called on them.
					elementsWithFlows[elementIndex] = new SankeyPlotElementWithContinuousFlowImpl(elementWeightParts, flowFromPreviousWeightParts, elementWeight);
				}
				perStackElementWithFlows[stackIndex] = elementsWithFlows;
				activity.setProgress(neighbourComparisonIndex, stackCount);
				neighbourComparisonIndex ++;
			}
		}

		// Do stacks left of the start stack
		if (startStackIndex>0) {
			// Mirror of the right walk: each step relies on the stack at stackIndex+1 being
			// finished, beginning with the start stack itself.
			for (int stackIndex = startStackIndex - 1; stackIndex>=0; stackIndex --) {
				final int finalStackIndex = stackIndex;
				// Loop copies again satisfy the effectively-final rule for the lambda below.
				final int nextStackIndex = stackIndex + 1;
				activity.setCurrentActivity("Determining layout of flows from column " + getStackNameForProgress(nextStackIndex) + " to " + getStackNameForProgress(stackIndex));
				int nextElementCount = accessor.getElementCount(nextStackIndex);

				IntermediateElementWithContinuousFlow[] nextIntermediates = perStackIntermediates[nextStackIndex];
				int elementCount = accessor.getElementCount(stackIndex);
				IntermediateElementWithContinuousFlowRightToLeft[] intermediates = new IntermediateElementWithContinuousFlowRightToLeft[elementCount];
				for (int elementIndex = 0; elementIndex < elementCount; elementIndex ++) {
					intermediates[elementIndex] = new IntermediateElementWithContinuousFlowRightToLeft();
				}
				perStackIntermediates[stackIndex] = intermediates;

				for (int nextElementIndex = 0; nextElementIndex < nextElementCount; nextElementIndex ++) {
					int finalNextElementIndex = nextElementIndex;
					IntermediateElementWithContinuousFlow intermediateForNext = nextIntermediates[nextElementIndex];
					final List<int[]> allNextElementIndicesForNext;
					// The next stack is either the start stack or the stack handled in the
					// previous step of this walk.
					if (intermediateForNext instanceof IntermediateElementWithContinuousFlowRightToLeft) {
						IntermediateElementWithContinuousFlowRightToLeft nextWithIndices = (IntermediateElementWithContinuousFlowRightToLeft) intermediateForNext;
						allNextElementIndicesForNext = nextWithIndices.getAllNextElementIndices();
					} else if (intermediateForNext instanceof IntermediateElementWithContinuousFlowStart) {
						allNextElementIndicesForNext = ALL_NEXT_PREV_ELEMENT_INDICES_FOR_START;
					} else {
						throw new IllegalStateException("Unexpected previous: " + intermediateForNext);
					}
					// The accessor calls back once per element of this stack that may send flow
					// into the next element.
					accessor.forEachPreviousElementWithPossibleFlowTo(nextStackIndex, nextElementIndex, elementIndex -> {
						IntermediateElementWithContinuousFlowRightToLeft intermediate1 = intermediates[elementIndex];
						Map<Integer, Double> perStartElementSumFlow = new HashMap<>();
						MapOfLists<Integer, int[]> perStartElementAllNextElementIndices = MapOfLists.createEmpty();
						for (int[] nextElementIndicesForNext : allNextElementIndicesForNext) {
							// Paths still run left to right, here from this element to the start
							// element: this element and next are placed before the stored path,
							// e.g. stored [4,2], this 0, next 1 gives [0,1,4,2].
							int[] elementIndices = new int[nextElementIndicesForNext.length+2];
							elementIndices[0] = elementIndex;
							elementIndices[1] = finalNextElementIndex;
							// Copy rest of indices
							System.arraycopy(nextElementIndicesForNext, 0, elementIndices, 2, nextElementIndicesForNext.length);

							ContinuousFlowDefinition flowDefinition = new DefaultContinuousFlowDefinition(startStackIndex, finalStackIndex, elementIndices);
							// Get flow
							double flow = accessor.getContinuousFlow(flowDefinition);
							if (flow > 0) { // This is very likely, since a flow has been reported from prev to this
								// On the left side the start element is the last index of the
								// path.
								int startElementIndex = elementIndices[elementIndices.length - 1];
								Double oldSumFlow = perStartElementSumFlow.get(startElementIndex);
								double sumFlow = oldSumFlow==null ? flow : oldSumFlow+flow;
								perStartElementSumFlow.put(startElementIndex, sumFlow);

								// Dropping this element's own index keeps [next, ..., start] for
								// the next step, e.g. [0,1,4,2] becomes [1,4,2].
								int[] nextElementIndices = Arrays.copyOfRange(elementIndices, 1, elementIndices.length);
								perStartElementAllNextElementIndices.add(startElementIndex, nextElementIndices);
							}
						}

						for (Map.Entry<Integer, Double> entry : perStartElementSumFlow.entrySet()) {
							int startElementIndex = entry.getKey();
							double sumFlow = entry.getValue();
							double weight = sumFlow / maxSumSizes;

							List<int[]> allNextElementIndices =  perStartElementAllNextElementIndices.get(startElementIndex);

							// The part goes on the next element with this element as its previous
							// index, so flow parts always describe flow entering from the stack to
							// the left, as on the right side.
							FlowFromPreviousWeightPart part = new FlowFromPreviousWeightPartImpl(startElementIndex, elementIndex, weight);
							intermediateForNext.addFlowFromPreviousWeightPart(part);
							for (int[] nextElementIndices : allNextElementIndices) {
								intermediate1.addNextElementIndices(nextElementIndices);
							}
						}
					});
				}
				// Paths of the next stack are not read again once this stack is done; their flow
				// parts stay available for the loop below.
				for (IntermediateElementWithContinuousFlow nextIntermediate : nextIntermediates) {
					nextIntermediate.disposeElementIndices();
				}

				SankeyPlotElementWithContinuousFlowImpl[] elementsWithFlows = new SankeyPlotElementWithContinuousFlowImpl[elementCount];

				// Add next flows for each next stack element based on current stack
				List<List<FlowFromPreviousWeightPart>> perElementFlowFromPreviousForNext = new ArrayList<>(elementCount);
				for (int elementIndex = 0; elementIndex < elementCount; elementIndex ++) {
					perElementFlowFromPreviousForNext.add(new ArrayList<>());
				}

				// These elements were built earlier with empty flow parts, either at the start
				// stack or in the previous step, and are completed here.
				SankeyPlotElementWithContinuousFlowImpl[] nextStackElementsWithFlows = perStackElementWithFlows[nextStackIndex];
				for (int nextElementIndex=0; nextElementIndex<nextElementCount; nextElementIndex++) {
					IntermediateElementWithContinuousFlow nextIntermediate = nextIntermediates[nextElementIndex];
					List<FlowFromPreviousWeightPart> flowFromPreviousWeightParts = nextIntermediate.getFlowFromPreviousWeightParts();
					Collections.sort(flowFromPreviousWeightParts, FlowFromPreviousWeightPartComparator.INSTANCE);

					SankeyPlotElementWithContinuousFlowImpl nextStackElementWithFlows = nextStackElementsWithFlows[nextElementIndex];
					// Each stack is the next stack exactly once in this walk, so each element is
					// set once and the non-empty check never fires.
					nextStackElementWithFlows.setFlowFromPreviousWeightParts(flowFromPreviousWeightParts);

					// Regrouping by left-hand element turns the next stack's incoming flows into
					// this stack's outgoing flows.
					for (FlowFromPreviousWeightPart flowPart : flowFromPreviousWeightParts) {
						int prevElementIndex = flowPart.getPrevElementIndex();
						perElementFlowFromPreviousForNext.get(prevElementIndex).add(flowPart);
					}
				}
				// Complete element with flows
				for (int elementIndex = 0; elementIndex < elementCount; elementIndex ++) {
					List<FlowFromPreviousWeightPart> flowFromPreviousForNext = perElementFlowFromPreviousForNext.get(elementIndex);
					// Sorted again because the gathered parts come from several next elements in
					// next-element order.
					Collections.sort(flowFromPreviousForNext, FlowFromPreviousWeightPartComparator.INSTANCE);

					// Left of the start, weight parts come from outgoing flows, since incoming
					// flows are known only after the stack further left is processed.
					List<ElementWeightPart> elementWeightParts = computeElementWeightPartsFromFlowPart(flowFromPreviousForNext);

					double size = accessor.getSizeOfElement(stackIndex, elementIndex);
					double elementWeight = size / maxSumSizes;
					// Flow parts stay empty until the next step completes this element; stack 0 is
					// never completed and keeps them empty.
					elementsWithFlows[elementIndex] = new SankeyPlotElementWithContinuousFlowImpl(elementWeightParts, elementWeight);
				}
				perStackElementWithFlows[stackIndex] = elementsWithFlows;
				activity.setProgress(neighbourComparisonIndex, stackCount);
				neighbourComparisonIndex ++;
			}
		}

		activity.setProgress(1.0);
		return new SankeyPlotContinuousFlows(perStackElementWithFlows, startStackIndex);
	}

	/**
	 * Progress text numbers stacks from 1, so index 0 is shown as "1".
	 */
	private static String getStackNameForProgress(int stackIndex) {
		// Present as 1-index
		return Integer.toString(stackIndex + 1);
	}

	/**
	 * Sums flow weights per start element, keeping the order in which start indices first appear;
	 * e.g. parts (start 0, 0.1), (start 0, 0.05), (start 2, 0.2) give [(0, 0.15), (2, 0.2)].
	 */
	private static List<ElementWeightPart> computeElementWeightPartsFromFlowPart(List<? extends FlowFromPreviousWeightPart> flowFromPreviousWeightParts) {
		// Insertion order decides the output order, which is ascending by start index when the
		// input is sorted by start index.
		Map<Integer, Double> perStartElementWeight = new LinkedHashMap<>();
		for (FlowFromPreviousWeightPart flowPart : flowFromPreviousWeightParts) {
			int startElementIndex = flowPart.getStartElementIndex();
			double flowWeight = flowPart.getWeight();
			Double oldWeight = perStartElementWeight.get(startElementIndex);
			double newWeight = oldWeight==null ? flowWeight : oldWeight+flowWeight;
			perStartElementWeight.put(startElementIndex, newWeight);
		}
		List<ElementWeightPart> elementWeightParts = new ArrayList<>(perStartElementWeight.size());
		for (Map.Entry<Integer, Double> entry : perStartElementWeight.entrySet()) {
			int startElementIndex = entry.getKey();
			double weight = entry.getValue();
			ElementWeightPartImpl elementWeightPart = new ElementWeightPartImpl(startElementIndex, weight);
			elementWeightParts.add(elementWeightPart);
		}
		return elementWeightParts;
	}

	public interface SankeyPlotElementWithContinuousFlow {
		/**
		 * Element weight parts (in increasing order of start element index). Total computed value is {@link #getElementWeight()}.
		 * May represent the size of a Sankey Diagram element.
		 */
		List<? extends ElementWeightPart> getElementWeightParts();
		/**
		 * Determines flow parts from previous stack element. May be empty, if in first column.
		 */
		List<? extends FlowFromPreviousWeightPart> getFlowFromPreviousWeightParts();
		/**
		 * The sum of element weight of all parts (see {@link #getElementWeightParts()}). This value is computed individually,
		 * so the returned value of {@link #getElementWeight()} may be different than the computed sum of the values in {@link #getElementWeightParts()}.
		 */
		double getElementWeight();
	}

	public interface ElementWeightPart {
		/**
		 * Absolute index of element from start stack
		 */
		int getStartElementIndex();
		/**
		 * Weight of part of start element position from <code>getStartElementIndex()</code>
		 */
		double getWeight();
	}

	public interface FlowFromPreviousWeightPart {
		/**
		 * Absolute index of element from start stack
		 */
		int getStartElementIndex();
		/**
		 * Absolute index of element from previous stack
		 */
		int getPrevElementIndex();
		/**
		 * Weight of part of start element position from <code>getStartElementIndex()</code>
		 */
		double getWeight();
	}

	/**
	 * The flow-part list must be mutable for setFlowFromPreviousWeightParts; the two-argument
	 * constructor supplies a new ArrayList.
	 */
	private static class SankeyPlotElementWithContinuousFlowImpl implements SankeyPlotElementWithContinuousFlow {
		private final List<ElementWeightPart> elementWeightParts;
		private final List<FlowFromPreviousWeightPart> flowFromPreviousWeightParts;
		private final double elementWeight;

		public SankeyPlotElementWithContinuousFlowImpl(List<ElementWeightPart> elementWeightParts, List<FlowFromPreviousWeightPart> flowFromPreviousWeightParts, double elementWeight) {
			this.elementWeightParts = elementWeightParts;
			this.flowFromPreviousWeightParts = flowFromPreviousWeightParts;
			this.elementWeight = elementWeight;
		}

		public SankeyPlotElementWithContinuousFlowImpl(List<ElementWeightPart> elementWeightParts, double elementWeight) {
			this(elementWeightParts, new ArrayList<>(), elementWeight);
		}

		@Override
		public List<? extends ElementWeightPart> getElementWeightParts() {
			return elementWeightParts;
		}

		@Override
		public List<? extends FlowFromPreviousWeightPart> getFlowFromPreviousWeightParts() {
			return flowFromPreviousWeightParts;
		}

		/**
		 * Allowed only while the list is empty; the parts are then copied into the element's own
		 * list.
		 */
		public void setFlowFromPreviousWeightParts(List<? extends FlowFromPreviousWeightPart> flowFromPreviousWeightParts) {
			if (!this.flowFromPreviousWeightParts.isEmpty()) {
				throw new IllegalStateException("Expected there to be no flow-parts a priori");
			}
			this.flowFromPreviousWeightParts.clear();
			this.flowFromPreviousWeightParts.addAll(flowFromPreviousWeightParts);
		}

		@Override
		public double getElementWeight() {
			return elementWeight;
		}
	}

	private static class ElementWeightPartImpl implements ElementWeightPart {
		private final int startElementIndex;
		private final double weight;

		public ElementWeightPartImpl(int startElementIndex, double weight) {
			this.startElementIndex = startElementIndex;
			this.weight = weight;
		}

		@Override
		public int getStartElementIndex() {
			return startElementIndex;
		}

		@Override
		public double getWeight() {
			return weight;
		}
	}

	private static class FlowFromPreviousWeightPartImpl implements FlowFromPreviousWeightPart {
		private final int startElementIndex;
		private final int prevElementIndex;
		private final double weight;

		public FlowFromPreviousWeightPartImpl(int startElementIndex, int prevElementIndex, double weight) {
			this.startElementIndex = startElementIndex;
			this.prevElementIndex = prevElementIndex;
			this.weight = weight;
		}

		@Override
		public int getStartElementIndex() {
			return startElementIndex;
		}

		@Override
		public int getPrevElementIndex() {
			return prevElementIndex;
		}

		@Override
		public double getWeight() {
			return weight;
		}
	}

	/**
	 * Per-element bookkeeping used only during create: collects the flow parts entering the
	 * element from the left, while subclasses also hold the paths read by the neighbouring stack.
	 */
	private static abstract class IntermediateElementWithContinuousFlow {
		private final List<FlowFromPreviousWeightPart> flowFromPreviousWeightParts = new ArrayList<>();

		public IntermediateElementWithContinuousFlow() {}

		public void addFlowFromPreviousWeightPart(FlowFromPreviousWeightPart flowFromPreviousWeightPart) {
			flowFromPreviousWeightParts.add(flowFromPreviousWeightPart);
		}

		public List<FlowFromPreviousWeightPart> getFlowFromPreviousWeightParts() {
			return flowFromPreviousWeightParts;
		}

		public void disposeElementIndices() {
			// Do nothing by default
		}
	}

	private static class IntermediateElementWithContinuousFlowStart extends IntermediateElementWithContinuousFlow {
		public IntermediateElementWithContinuousFlowStart() {}
	}

	/**
	 * Holds paths from the start element up to the element just left of this one, each ending
	 * before this element's own index.
	 */
	private static class IntermediateElementWithContinuousFlowLeftToRight extends IntermediateElementWithContinuousFlow {
		private final List<int[]> allPrevElementIndices = new ArrayList<>();

		public IntermediateElementWithContinuousFlowLeftToRight() {
		}

		public void addPrevElementIndices(int[] prevElementIndices) {
			this.allPrevElementIndices.add(prevElementIndices);
		}

		public List<int[]> getAllPrevElementIndices() {
			return allPrevElementIndices;
		}

		@Override
		public void disposeElementIndices() {
			allPrevElementIndices.clear();
		}
	}

	/**
	 * Holds paths from the element just right of this one through to the start element.
	 */
	private static class IntermediateElementWithContinuousFlowRightToLeft extends IntermediateElementWithContinuousFlow {
		private final List<int[]> allNextElementIndices = new ArrayList<>();

		public IntermediateElementWithContinuousFlowRightToLeft() {
		}

		public void addNextElementIndices(int[] nextElementIndices) {
			this.allNextElementIndices.add(nextElementIndices);
		}

		public List<int[]> getAllNextElementIndices() {
			return allNextElementIndices;
		}

		@Override
		public void disposeElementIndices() {
			allNextElementIndices.clear();
		}
	}

	/**
	 * Orders parts by start element index, then by previous element index; parts equal on both
	 * compare as 0 and keep their order, since Collections.sort is stable.
	 */
	private static class FlowFromPreviousWeightPartComparator implements Comparator<FlowFromPreviousWeightPart> {
		public static final Comparator<FlowFromPreviousWeightPart> INSTANCE = new FlowFromPreviousWeightPartComparator();
		@Override
		public int compare(FlowFromPreviousWeightPart o1, FlowFromPreviousWeightPart o2) {
			int startRank1 = o1.getStartElementIndex();
			int startRank2 = o2.getStartElementIndex();
			int byStartRank = Integer.compare(startRank1, startRank2);
			if (byStartRank!=0) {
				return byStartRank;
			}
			int prevRank1 = o1.getPrevElementIndex();
			int prevRank2 = o2.getPrevElementIndex();
			return Integer.compare(prevRank1, prevRank2);
		}
	}
}
