package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LegendHelper {
	
	private ArrayList<LegendDisplayer> list = new ArrayList<LegendDisplayer>();
	
	public static interface LegendDisplayer {
		/**
		Returns true if the given legend is displayed by this LegendDisplayer
		*/
		public boolean isDisplayed(String legend);
	}

	
	public void addLegendDisplayer(LegendDisplayer legendDisplayer) {
		list.add(legendDisplayer);
	}
	
	public List<LegendDisplayer> getLegendDisplayers() {
		// Read-only view of the live list; displayers added later show up in it.
		return Collections.unmodifiableList(list);
	}
	
	/**
	Returns true if at least one of LegendDisplayers in list will display the legend
	*/
	public boolean isDisplayed(String legend) {
		// Stops at the first displayer that shows the legend; an empty list gives false.
		for(LegendDisplayer legendDisplayer: list) {
			if(legendDisplayer.isDisplayed(legend)) {
				return true;
			}
		}
		return false;
	}
	
}
