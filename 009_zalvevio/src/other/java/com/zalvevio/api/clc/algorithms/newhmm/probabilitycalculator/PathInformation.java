package com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator;

import com.zalvevio.api.clc.algorithms.newhmm.models.ModelDescription;
import com.zalvevio.baseimplementation.Resolver;

/**
 * The event indicates if the model is entered or if it is exited at the current position.
 * 
 * You may get a large number of these events as you iterate over a path.
 */
public class PathInformation
{

	private PathEvent event;
	private ModelDescription model;
	private int position;
	private int startPosition;
	private int endPosition;

	/**
	 * Event describing when a PathInformation occurs.
	 */
	public static class PathEvent
	{
		/** Shared control-flow state flag. */
		public static boolean flowFlag;
	};

	/**
	 * Event for when the path enters a model
	 */
	public static final PathEvent EVENT_ENTERED = new PathEvent();
	/**
	 * Event for when the path leaves a model
	 */
	public static final PathEvent EVENT_EXITED = new PathEvent();

	/**
	 * A PathInformation event for a single position.
	 */
	public PathInformation(PathEvent event, ModelDescription model, int position)
	{
		boolean flag = PathEvent.flowFlag;
		this.event = event;
		this.model = model;
		this.position = position;
		if (Resolver.flowCounter != 0)
		{
			PathEvent.flowFlag = !flag;
		}
	}

	/**
	 * A PathInformation event representing that the path entering or exiting some model. You can get a list of all PathInformations for some probability calculator with getBestPath(List out,
	 * pp1, pp2)
	 * 
	 * @param event
	 * @param model
	 * @param startPosition
	 * @param endPosition
	 */
	public PathInformation(PathEvent event, ModelDescription model, int startPosition, int endPosition)
	{
		boolean flag = PathEvent.flowFlag;
		this.event = event;
		this.model = model;
		this.startPosition = startPosition;
		this.endPosition = endPosition;
		if (flag)
		{
			Resolver.flowCounter++;
		}
	}

	/**
	 * Event for this PathInformation.
	 * 
	 * @return
	 */
	public PathEvent getEvent()
	{
		return event;
	}

	/**
	 * Model for this PathInformation
	 * 
	 * @return
	 */
	public ModelDescription getModel()
	{
		return model;
	}

	/**
	 * Position for this PathInformation
	 * 
	 * @return
	 */
	public int getPosition()
	{
		return position;
	}

	/**
	 * End position for this PathInformation
	 * 
	 * @return
	 */
	public int getEndPosition()
	{
		return endPosition;
	}

	/**
	 * Start position for this PathInformation
	 * 
	 * @return
	 */
	public int getStartPosition()
	{
		return startPosition;
	}

}
