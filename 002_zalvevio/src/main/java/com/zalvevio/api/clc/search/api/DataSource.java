package com.zalvevio.api.clc.search.api;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

/**
 * This interface is implemented to provide access to data in your plug-in.
 * The DataSource is registered at the <code>DataSourceManager</code>.
 *
 * @param <T>
 * @see DataSourceManager
 */
public interface DataSource<T extends ClcObject> {

    /**
     * Get the name of this datasource.
     *
     * @return
     */
    public String getName();

    /**
     * Get a list of available criteria to search on, to be presented to the used
     * by the DataSourceUI.
     *
     * @return
     */
    public List<CriterionDefinition> getAvailableSearchCriteria();

    /**
     * Returns a list of fields relevant for filtering results.
     *
     * @return A list of fields relevant for filtering the results within the
     * result table.
     */
    public List<Field<?>> getSearchResultFields();

    /**
     * Search with a set of given search criteria. A list of SearchResults is
     * returned.
     *
     * @param criteria
     * @param activity used for reporting on progress of search; may be
     * <code>null</code> in which case reporting is skipped.
     * @return a List of SearchResults, never <code>null</code>
     * @throws QueryException
     */
    public List<SearchResult> search(List<CriterionData> criteria, Activity activity) throws QueryException;

    /**
     * Fetch a set of objects for a given list of search results. This method is
     * invoked typically after a user selected one or more search results and
     * invoked "open with" or "save as" on the selection.
     *
     * @param searchResults Results from a search on this datasource.
     * @param activity Activity instance for indicating progress.
     * @return the fetched objects. This will typically be a List of some class
     * implementing ClcObject.
     * @throws QueryException
     */
    public List<? extends T> fetchObjects(List<SearchResult> searchResults, Activity activity) throws QueryException;

    /**
     * Returns <code>true</code> if the process bar for the search method should
     * be shown in the "Processes" panel for this data source.
     *
     * @return <code>true</code> if the process bar for the search method should
     * be shown in the "Processes" panel, <code>false</code> otherwise.
     */
    public boolean showSearchProcessInProcessArea();

    /**
     * Returns <code>true</code> if the process bar for the fetch method should
     * be shown in the "Processes" panel for this data source.
     *
     * @return <code>true</code> if the process bar for the fetch method should
     * be shown in the "Processes" panel, <code>false</code> otherwise.
     */
    public boolean showFetchProcessInProcessArea();

    /**
     * Check whether the "open" and "save as" buttons should be enabled for a
     * given number of selected SearchResults.
     *
     * @return <code>true</code> if the "open" and "save as" buttons should be
     * enabled, <code>false</code> otherwise.
     */
    public default boolean enableOpenSave(List<SearchResult> selectedResults) {
        // Any non-empty selection enables the buttons, and a null list throws
        // NullPointerException. Override to require, for example, exactly one selected result.
        return !selectedResults.isEmpty();
    }
}
