/*
 * Runs on the event thread after a failed search: it shows the exception's message in an error
 * dialog, then calls consume on the match consumer, as the success path also does.
 */
package com.zalvevio.search.api;

import com.zalvevio.api.free.gui.dialog.ClcMessages;

class SearchErrorNotifier implements Runnable {

    final Exception exception;
    final SearchProcess process;

    SearchErrorNotifier(SearchProcess searchprocess, Exception exception1) {
        process = searchprocess;
        exception = exception1;
    }

    @Override
    public void run() {
        ClcMessages.showError(process.launcher.editor.getManager().getCurrentMainFrame(), "Search Error", exception.getLocalizedMessage());
        process.listener.consume();
    }
}
