package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.free.datatypes.framework.permission.Permissions;

import java.util.List;
import java.util.Map;

/**
 * A group on a factor, see also {@link ExperimentalFactor}
 */
public interface ExperimentalGroup extends Experimental {

    /** Permission that controls if the group's column data is editable or not. **/
    static final Permissions CHANGE_COLUMN_DATA_PERMISSION = ExperimentalSample.CHANGE_COLUMN_DATA_PERMISSION;
    /**
     * Permission that controls if columns can be added or removed from the group.
     */
    static final Permissions ADD_REMOVE_COLUMNS_PERMISSION = ExperimentalSample.ADD_REMOVE_COLUMNS_PERMISSION;

    /**
     * @return The row count of this group
     */
    public int getRowCount();

    /**
     * @return the owning factor
     */
    public ExperimentalFactor getFactor();

    /**
     * @return the samples in this group
     */
    public List<ExperimentalSample> getSamples();

    /**
     * Returns map between pair name and sample in this group
     * @return map between pair name and sample in this group, null if not paired
     */
    public Map<String, ExperimentalSample> getPairToMemberMap();

    /**
     * Get the column for the given column type
     * @param <T> The type of data in the column
     * @param k The column type
     * @return The associated column or null if no such column
     */
    public <T>Column<T> getGroupColumn(GroupColumnEnum<T> k);

    /**
     * All columns
     * @return an unmodifiable map between column type and column instances
     */
    public Map<GroupColumnEnum<?>, Column<?>> getGroupColumns();

    /**
     * The column types
     * @return The column types, an unmodifiable list
     */
    public List<GroupColumnEnum<?>> getGroupColumnEnums();

    /**
     * Set the group column for a given column type
     * @param <T> The type of data in the column
     * @param k The column type
     * @param c The column
     */
    public <T>void putGroupColumn(GroupColumnEnum<T> k, Column<T> c);

    /**
     * Remove the group column of the given type.
     * @param k
     */
    public <T>void removeGroupColumn(GroupColumnEnum<T> k);

    /**
     * Get the column for the given column type
     * @param <T> The type of data in the column
     * @param k The column type
     * @return The associated column or null if no such column
     */
    public <T>Column<T> getCustomColumn(CustomColumnEnum<T> k);

    /**
     * All columns
     * @return an unmodifiable map between column type and column instances
     */
    public Map<CustomColumnEnum<?>, Column<?>> getCustomColumns();

    /**
     * The column types
     * @return The column types, an unmodifiable list
     */
    public List<CustomColumnEnum<?>> getCustomColumnEnums();

    /**
     * Set the custom column for a given column type
     * @param <T> The type of data in the column
     * @param k The column type
     * @param c The column
     */
    public <T>void putCustomColumn(CustomColumnEnum<T> k, Column<T> c);

    /**
     * Remove the custom column of the given type.
     * @param k
     */
    public <T>void removeCustomColumn(CustomColumnEnum<T> k);

}
