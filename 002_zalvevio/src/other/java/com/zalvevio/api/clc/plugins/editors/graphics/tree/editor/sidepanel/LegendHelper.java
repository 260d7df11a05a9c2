package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class is used to implement the functionality for Legends in the Tree editor.
 */
public class LegendHelper {
	private ArrayList<LegendDisplayer> list = new ArrayList<LegendDisplayer>();

	public void addLegendDisplayer(LegendDisplayer displayer){
		// No duplicate check; the same displayer can be added twice.
		list.add(displayer);
	}

	/**
	 * A read-only view backed by the list, so later additions show through it.
	 */
	public List<LegendDisplayer> getLegendDisplayers(){
		return Collections.unmodifiableList(list);
	}

	/**
	 * True if any registered displayer shows the name. False when none are registered.
	 */
	public boolean isDisplayed(String name){
		for (LegendDisplayer ld : list){
			if (ld.isDisplayed(name))
				return true;
		}

		return false;
	}

	/**
	 * Must be implemented by all model elements who want to use the legend framework
	 */
	public interface LegendDisplayer {
		boolean isDisplayed(String name);
	}

}
