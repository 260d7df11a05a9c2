package com.zalvevio.api.clc.editors.tag;

import java.util.Collection;

/**
 * Supplies a set of string names (which probably correspond to tag names).
 * 
 * This interface is most useful when used with the static methods 
 * {@link TagSelectionTools#getTagSelectionActionGroup(com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView.View, TagNameSupplier, Object) }
 * and {@link TagSelectionTools#getTagClipboardAction(com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView.View, TagNameSupplier) }
 * 
 * @see TagSelectionTools
 */
public interface TagNameSupplier {

    /**
     * Gets the (probably gene) names of the currently selected tags
     * @return A collection of strings (probably gene names) currently active tags. Should not return {@code null}. 
     */
    Collection<String> getTagNames();

     /**
     * Does this TagSupplier have tag names
     * @return Returns true iff {@code !getTagNames().isEmpty() }
     * @see #getTagNames() 
     */
    default boolean hasTagNames() {
        // This calls getTagNames() on every query, so an implementation returning null makes this
        // throw. Implementations may override it to avoid building the collection.
        return !this.getTagNames().isEmpty();
    }

}
