/*
 * Connects the criteria panel to searching: each onSearch call starts a new SearchProcess against
 * the editor's data source. The progress measurer starts at NaN, so progress reads -1 until it is
 * set. The process is added to the process area before it starts, and only if the data source asks
 * for that.
 */
package com.zalvevio.search.api;

import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.clc.search.api.ListDataModel;

class SearchLauncher implements SearchCriteriaPanel.SearchListener {

    final ListDataModel criteria;
    final DataSourceSearchEditor editor;

    SearchLauncher(DataSourceSearchEditor datasourcesearcheditor, ListDataModel listdatamodel) {
        editor = datasourcesearcheditor;
        criteria = listdatamodel;
    }

    @Override
    public void onSearch(SearchCriteriaPanel.AbstractMatchConsumer abstractmatchconsumer) {
        ProgressMeasurer progressmeasurer = new ProgressMeasurer();
        progressmeasurer.setProgress(0.0D / 0.0D);
        SearchProcess searchprocess = new SearchProcess(this, editor.getManager(), progressmeasurer, abstractmatchconsumer);
        if (editor.dataSource.showSearchProcessInProcessArea()) {
            editor.getManager().getProcessManager().addProcess(searchprocess);
        }
        searchprocess.start();
    }
}
