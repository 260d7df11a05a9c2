/*
 * Side panel model for a report's table of contents; it loads nothing and saves an empty State.
 */
package com.zalvevio.api.clc.editors.report.toc;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

public class ReportTOCModel extends SidePanelModel
{

	/**
	 * Creates a new table of contents model.
	 *
	 */
	public ReportTOCModel()
	{
		super("Table of Contents");
	}

	protected void loadModel(State state)
	{

	}

	protected State saveModel()
	{
		return new State();
	}

	@Override
	public String getId()
	{
		// This id differs from the display name passed to the superclass.
		return "TableOfContents";
	}

}
