/*
 * Handles the result of a navigator search. A successful result iterator goes to showSearchResult
 * together with the optional done handler. A SearchException is passed to handleSearchError. Any
 * other failure restores the search panel, shows a failure dialog and reports zero results. Every
 * failure path ends by resetting the search status.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.clc.persistence.fulltextsearch.SearchException;
import com.zalvevio.api.clc.search.ui.SearchResultPageController;
import com.zalvevio.api.free.framework.persistence.IteratorResultHandlerEventThread;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;

import java.util.Iterator;

class SearchResultHandler extends IteratorResultHandlerEventThread {

    final SearchResultPageController.ResultDoneHandler doneHandler;
    final PersistenceModelNavigator navigator;

    SearchResultHandler(final PersistenceModelNavigator navigator, final SearchResultPageController.ResultDoneHandler h) {
        this.navigator = navigator;
        this.doneHandler = h;
    }

    protected void handleResult(final Iterator<PersistenceStructure> result) {
        PersistenceModelNavigator.showSearchResult(navigator, doneHandler, result);
    }

    protected void handleException(final PersistenceException ex) {
        // For this failure type the panel and done handler are left to the navigator's
        // handleSearchError.
        if (ex instanceof SearchException) {
            navigator.handleSearchError();
        } else {
            // The progress view is swapped back for the result view in the Center region and the
            // controls in the South region, then the panel is revalidated and repainted so the new
            // layout shows.
            navigator.searchPanel.remove(navigator.searchProgressComponent);
            navigator.searchPanel.add(navigator.searchResultComponent, "Center");
            navigator.searchPanel.add(navigator.searchControlComponent, "South");
            navigator.searchPanel.revalidate();
            navigator.searchPanel.repaint();
            ((GuiExceptionHandler) navigator.manager.getExceptionHandlerRegister().getHandler(ex.getClass())).showOperationFailedDialog(navigator.tree, ex, "Search failed", "The search could not be completed.");
            // The done handler may be null; when present it gets resultReady with two zeros, so a
            // caller waiting on it is still answered.
            if (doneHandler != null)
                doneHandler.resultReady(0,0);
        }
        // This runs after both failure branches, so the search status is cleared either way.
        navigator.searchStatus.setState(false, false);
    }

}
