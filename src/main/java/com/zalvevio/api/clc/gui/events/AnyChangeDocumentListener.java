package com.zalvevio.api.clc.gui.events;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A document listener that reacts the same way to every kind of change (insert, remove, attribute
 * change): it calls update. Subclasses override update, or pass what to run to the constructor.
 */
public class AnyChangeDocumentListener implements DocumentListener {

    private final Runnable onChange;

    /**
     * For subclasses that override update.
     */
    protected AnyChangeDocumentListener() {
        this(null);
    }

    /**
     * @param onChange run on every change of the document
     */
    public AnyChangeDocumentListener(Runnable onChange) {
        this.onChange = onChange;
    }

    /**
     * Called on every change of the document; runs what was given to the constructor.
     */
    protected void update() {
        if (onChange != null) {
            onChange.run();
        }
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        update();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        update();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        update();
    }
}
