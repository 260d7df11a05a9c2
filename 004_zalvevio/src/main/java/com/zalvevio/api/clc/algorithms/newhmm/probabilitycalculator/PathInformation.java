/*
 * Holds one event on a path through an HMM: the event kind, the model, and either a single
 * position or a start/end span. No setters exist, so an instance keeps the values given to its
 * constructor.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator;

import com.zalvevio.api.clc.algorithms.newhmm.models.ModelDescription;

public class PathInformation {
	/**
	 * Describes information available about the path through the HMM
	 */
	private PathEvent event;
	private ModelDescription model;
	private int position;
	private int startPosition;
	private int endPosition;
	
	public static class PathEvent {
		
	}
	
	/**
	 * PathEvent is an empty class, so these two constants are told apart only by identity, and
	 * events should be compared with ==.
	 */
	public static final PathEvent EVENT_ENTERED = new PathEvent();
	public static final PathEvent EVENT_EXITED = new PathEvent();

	/**
	 * Single-position form; startPosition and endPosition stay 0.
	 */
	public PathInformation(PathEvent event, ModelDescription model, int position) {
		this.event = event;
		this.model = model;
		this.position = position;
	}
	
	/**
	 * Span form; position stays 0, so callers of this form should read getStartPosition and
	 * getEndPosition.
	 */
	public PathInformation(PathEvent event, ModelDescription model, int start, int end) {
		this.event = event;
		this.model = model;
		this.startPosition = start;
		this.endPosition = end;
	}

	public PathEvent getEvent() {
		return event;
	}

	public ModelDescription getModel() {
		return model;
	}

	public int getPosition() {
		return position;
	}

	public int getEndPosition() {
		return endPosition;
	}

	public int getStartPosition() {
		return startPosition;
	}
}
