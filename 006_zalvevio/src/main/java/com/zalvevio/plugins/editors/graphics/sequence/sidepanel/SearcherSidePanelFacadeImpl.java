/*
 * Hands out SearchView as the search side panel, building a new view from the given model and
 * alphabet on every call.
 */
package com.zalvevio.plugins.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SearchModel;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SearcherSidePanelFacade;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;

public class SearcherSidePanelFacadeImpl extends SearcherSidePanelFacade {

  @Override
  public SidePanelView getSearchView(SearchModel model, Alphabet alphabet) {
    return new SearchView(model,alphabet);
  }
}
