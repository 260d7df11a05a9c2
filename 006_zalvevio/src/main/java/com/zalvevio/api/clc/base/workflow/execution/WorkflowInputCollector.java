package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.workflow.WorkflowHandler;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gathers input data per workflow handler and tracks whether every handler counted so far has
 * input. Each handler is counted once, either as validly empty or in the data map; invalidate
 * returns a collector that never validates and ignores all data.
 */
public class WorkflowInputCollector<T> {

	/**
	 * Handlers whose empty input is allowed by a zero-or-one or zero-or-more multiplicity.
	 */
	private final Set<WorkflowHandler> validEmptyHandlers = CreateSet.of();
	/**
	 * Rises by one each time a handler is first added to either the data map or the empty set.
	 */
	private int totalNumberOfHandlers = 0;
	private final Map<WorkflowHandler, Set<T>> handler2Input = CreateMap.of();
	
	boolean validates() {
		// For example, handler A with data and handler B validly empty give total 2, map size 1
		// and empty set size 1, so it validates.
		return totalNumberOfHandlers == handler2Input.size() + validEmptyHandlers.size();
	}
	
	List<T> getData() {
		return CreateList.from(IterableTools.flatten(handler2Input.values()));
	}
	
	Map<WorkflowHandler, Set<T>> getMappedData() {
		return handler2Input;
	}
	
	void collect(WorkflowHandler handler, List<T> inputData) {
		// Null input is ignored entirely, so the handler is not counted.
		if (inputData != null) {
			// An empty list for a handler whose multiplicity requires input falls to the else
			// branch and is stored as an empty set.
			if (inputData.isEmpty() && multiplicityAllowsEmptyInput(handler.getMultiplicity())) {
				if (validEmptyHandlers.add(handler)) {
					totalNumberOfHandlers++;
				}
			} else {
				// Repeated calls for one handler merge into its set: [x, y] then [y, z] yields {x,
				// y, z}, counted once.
				Set<T> data = handler2Input.get(handler);
				
				if (data != null) {
					data.addAll(inputData);
				} else {
					data = CreateSet.from(inputData);
					handler2Input.put(handler, data);
					totalNumberOfHandlers++;
				}
			}
		}
	}
	
	private boolean multiplicityAllowsEmptyInput(Multiplicity multiplicity) {
		return multiplicity == Multiplicity.ZERO_OR_ONE || multiplicity == Multiplicity.ZERO_OR_MORE; 
	}
	
	/**
	 * Anonymous subclass whose validates is always false and whose collect drops all data.
	 */
	static <T> WorkflowInputCollector<T> invalidate() {
		return new WorkflowInputCollector<T>() {
			@Override
			public boolean validates() {
				return false;
			}
			
			@Override
			public void collect(WorkflowHandler handler, List<T> inputData) {
				
			}
			
		};
	}
}
