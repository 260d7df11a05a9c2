package com.zalvevio.api.clc.search.api;

import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collections;
import java.util.List;

/**
 * A search on a <code>DataSource</code>: the source and the criteria to search with. Opening it
 * in the workspace shows the search view, where the criteria are edited and the search is run.
 *
 * @param <T> the type of the objects the data source fetches
 */
public class Search<T extends ClcObject> extends AbstractClcObject {

    private static final long serialVersionUID = 1L;

    private final transient DataSource<T> dataSource;
    private final transient ListDataModel<CriterionData> criteria;

    /**
     * A search on the given data source with no criteria yet.
     * @param dataSource
     */
    public Search(DataSource<T> dataSource) {
        this(dataSource, Collections.<CriterionData>emptyList());
    }

    /**
     * A search on the given data source with the given criteria.
     * @param dataSource
     * @param criteria the criteria, copied into the criteria model
     */
    public Search(DataSource<T> dataSource, List<CriterionData> criteria) {
        this.dataSource = dataSource;
        this.criteria = new ListDataModel<CriterionData>(criteria);
        // The initial name is set without an undoable edit.
        startNoUndoBlock();
        setName(dataSource.getName() + " search");
        endNoUndoBlock();
    }

    /**
     * The data source searched.
     * @return
     */
    public DataSource<T> getDataSource() {
        return dataSource;
    }

    /**
     * The criteria of this search. The search view edits this model and searches with its data.
     * @return
     */
    public ListDataModel<CriterionData> getCriteria() {
        return criteria;
    }

    @Override
    public String getTypeName() {
        return "Search";
    }

    public String getClassKey() {
        return "datasource_search";
    }

    /**
     * A copy searches the same data source with the current criteria.
     */
    @Override
    protected ClcObject createObjectInner() {
        Search<T> clone = new Search<T>(dataSource, criteria.getData());
        copyFields(clone);
        return clone;
    }
}
