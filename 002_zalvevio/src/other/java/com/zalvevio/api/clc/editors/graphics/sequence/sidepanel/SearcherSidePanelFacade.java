/*
 * Lazily creates one shared implementation by loading a fixed class name through reflection, and
 * exposes it for building search side-panel views. If loading fails, the error is logged and null
 * is returned, and the next call tries again.
 */
package com.zalvevio.api.clc.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;

public abstract class SearcherSidePanelFacade {
	
	private static SearcherSidePanelFacade instance = null;
	
	public static SearcherSidePanelFacade getInstance() {
		if (instance == null) {
			final String className = "com.zalvevio.plugins.editors.graphics.sequence.sidepanel.SearcherSidePanelFacadeImpl";
			try {
				// newInstance needs an accessible no-argument constructor on the named class.
				instance = (SearcherSidePanelFacade) Class.forName(className).newInstance();
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
				ClcLogger.Core.error("Problem instantiating '"+className+"'", ex);
			}
		}
		return instance;
	}
	
	public abstract SidePanelView getSearchView(SearchModel model, Alphabet alphabet);

}
