package com.zalvevio.api.clc.util.tabular;

/**
 * Is notified when an attribute has been edited completely.
 *
 * @param <E>
 *            the type of element
 */
public interface EditDataListener<E> {

    /**
     * Allows implementers to use the begin/end pattern to postponed particular updates such as GUI updates until after
     * their is done updating rows. It is typically used in combination with {@link #onEdited(Object)}.
     */
    default void beginEditing() {
    }

    /**
     * Pairs with beginEditing. Both defaults do nothing, so a plain listener only sees onEdited
     * calls.
     */
    default void endEditing() {
    }

    public void onEdited(E element);

}
