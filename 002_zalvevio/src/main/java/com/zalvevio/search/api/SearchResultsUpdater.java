/*
 * Applies a finished search on the event thread: it puts the results into the editor's table
 * model, notifies the match consumer, and for an empty list posts a "no matches" message frame.
 */
package com.zalvevio.search.api;

import java.util.List;

class SearchResultsUpdater implements Runnable {

    final List results;
    final SearchProcess process;

    SearchResultsUpdater(SearchProcess searchprocess, List list) {
        process = searchprocess;
        results = list;
    }

    @Override
    public void run() {
        process.launcher.editor.resultsModel.setResults(results);
        process.listener.consume();
        if (results.isEmpty()) {
            // Only this value depends on the main frame: its height minus 220, so a 900-pixel-high
            // frame gives 680.
            int i = process.launcher.editor.getManager().getMainFrame().getHeight() - 220;
            int j = 30;
            int k = 320;
            int l = 150;
            process.launcher.editor.getManager().getMainFrame().postMessageFrame((new StringBuilder()).append(process.launcher.editor.dataSource.getName()).append(" search").toString(), "No matches found according to the specified search criteria.", j, i, k, l);
        }
    }
}
