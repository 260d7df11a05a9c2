/*
 * A TextNode whose text is edited through its environment's string editor on each plain click.
 * Clicks that are popup triggers are ignored, and handleUpdate() is called after an accepted edit.
 * Registering any mouse listener also turns on hover highlighting, so the node highlights while
 * the pointer is over it. Hit testing uses the node's own width and height.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.graphics.framework.DrawingNodeEnvironment;
import com.zalvevio.api.clc.graphics.framework.DrawingNodeEnvironmentWithEditString;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

public class EditableTextNode extends TextNode {

    public interface EditableTextNodeEnvironment extends DrawingNodeEnvironment, TextNodeEnvironment, DrawingNodeEnvironmentWithEditString {
    }

    private MouseInputListener mouseListener = null;

    /**
     * This is kept for subclasses; the click listener uses the constructor argument directly.
     */
    protected final EditableTextNodeEnvironment editableTextNodeEnvironment;

    public EditableTextNode(final String string, final float width, final EditableTextNodeEnvironment environment, final int style) {
        super(string, width, environment, style);
        this.editableTextNodeEnvironment = environment;
        setText(string);
        addMouseListener(new MouseAdapter() {
            // Tracks whether a popup trigger occurred since the last click,
            // so that a click belonging to a popup gesture does not start editing.
            private boolean isPopupEvent = false;

            @Override
            public void mouseClicked(final MouseEvent e) {
                if (!isPopupEvent) {
                    final String currentString = getText();
                    {
                        final String newString = environment.editString(currentString);
                        // A null result leaves the text unchanged, and the popup flag is reset
                        // after every click either way.
                        if (newString != null) {
                            setText(newString);
                            handleUpdate();
                        }
                    }
                }
                isPopupEvent = false;
            }

            @Override
            public void mousePressed(final MouseEvent e) {
                isPopupEvent |= e.isPopupTrigger();
            }

            @Override
            public void mouseReleased(final MouseEvent e) {
                isPopupEvent |= e.isPopupTrigger();
            }
        });
    }

    /**
     * This hook runs after each accepted edit and does nothing here.
     */
    public void handleUpdate() {
        // EMPTY INTENTIONALLY
    }
    
    @Override
    public void addMouseListener(final MouseListener listener) {
        // Highlighting is enabled before the listener is added, so the click listener added by the
        // constructor turns it on too.
        setActive(true);
        super.addMouseListener(listener);
    }

    public void setActive(final boolean active) {
        if (active) {
            // The adapter is created once and reused, so setActive(false) removes the same
            // instance that was added.
            if (mouseListener == null) {
                mouseListener = new MouseInputAdapter() {
                    @Override
                    public void mouseEntered(final MouseEvent e) {
                        setHightlighted(true);
                    }

                    @Override
                    public void mouseExited(final MouseEvent e) {
                        EditableTextNode.this.setHightlighted(false);
                    }
                };
            }
            addMouseInputListener(mouseListener);
        } else {
            // There is nothing to remove if highlighting was never enabled.
            if (mouseListener != null) {
                removeMouseInputListener(mouseListener);
            }
        }
    }

    @Override
    protected boolean isInside(final double x, final double y) {
        // The bounds are strict, so points on the edges, such as (0, 0), count as outside.
        return (x>0 && x<getWidth() && y>0 && y<getHeight());
    }

}
