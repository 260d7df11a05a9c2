package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

/**
 * This interface should be implemented by model classes of values that only makes sense to be set for tree leaves.
 */
public interface CategoryAttachment {
    /**
     *
     * @return true if the values managed by this model can only be set to the leaves of a tree.
     */
    public boolean getOnlySupportsLeaves();

    /**
     *
     * @return the type of value stored by this model.
     */
    public AbstractMetadataLayoutModel.CategoryValueType getValueType();
}
