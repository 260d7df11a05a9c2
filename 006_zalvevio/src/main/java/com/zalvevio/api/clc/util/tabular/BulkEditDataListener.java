package com.zalvevio.api.clc.util.tabular;

/**
 * Allows doing updates on several elements at the time without doing time consuming work such as GUI updates.
 *
 * @param <E>
 *            the type of elements being edited
 */
public abstract class BulkEditDataListener<E> implements EditDataListener<E> {

    private int editingCount = 0;

    private int editCountWhileEditing = 0;

    @Override
    public void beginEditing() {
        editingCount += 1;
    }

    @Override
    public void endEditing() {
        if (editingCount == 0) {
            throw new IllegalStateException("Trying to end editing but count already at zero - unbalanced begin/end?");
        }
        editingCount -= 1;
        // Only the outermost endEditing fires, and only if an edit arrived in the meantime, so
        // nested begin/end pairs stay silent.
        if (editingCount == 0 && editCountWhileEditing > 0) {
            editCountWhileEditing = 0;
            onEdited();
        }
    }

    @Override
    public void onEdited(E element) {
        // Outside a begin/end pair, each edit calls onEdited() at once. Inside one, the edit is
        // only counted.
        if (editingCount == 0) {
            onEdited();
        } else {
            editCountWhileEditing++;
        }
    }

    /**
     * Performs any after action for when one or all modifications of several elements have been done.
     */
    public abstract void onEdited();

}
