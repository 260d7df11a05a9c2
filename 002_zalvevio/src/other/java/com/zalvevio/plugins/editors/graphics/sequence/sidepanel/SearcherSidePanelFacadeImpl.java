/*
 * Supplies the search side-panel view: getSearchView builds a new SearchView from the given search
 * model and alphabet on every call, keeping no state of its own.
 */
package com.zalvevio.plugins.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SearchModel;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SearcherSidePanelFacade;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;

public class SearcherSidePanelFacadeImpl extends SearcherSidePanelFacade {
	 public static final int UNOBFUSCATED = 0;
	 
	 public SearcherSidePanelFacadeImpl() {
	 }

	@Override
	public SidePanelView getSearchView(SearchModel model, Alphabet alphabet) {
		return new SearchView(model, alphabet);
	}

}
