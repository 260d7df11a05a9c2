/*
 * A StringNode that opens the environment's string editor on a mouse click and stores the edited
 * text, but only when its environment exists and allows editing. Clicks that belong to a popup
 * gesture are ignored. Subclasses can react to a completed edit by overriding handleUpdate().
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.graphics.framework.DrawingNodeEnvironment;
import com.zalvevio.api.clc.graphics.framework.DrawingNodeEnvironmentWithEditString;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class EditableStringNode extends StringNode {
    
    public EditableStringNode(final String string, final double relX, final double relY, final EditableStringNodeEnvironment environment) {
        super(string, relX, relY, environment);
        setString(string);
        
        if(environment != null && environment.isEditEnabled()) {
            addMouseListener(new MouseAdapter() {

                // Tracks whether a popup trigger occurred since the last click,
                // so that a click belonging to a popup gesture does not start editing.
                private boolean isPopupEvent = false;

                @Override
                public void mouseClicked(final MouseEvent e) {
                    if (!isPopupEvent) {
                        final String currentString = getString();
                        {
                            final String newString = environment.editString(currentString);
                            // A null result leaves the text unchanged and skips handleUpdate().
                            if (newString != null) {
                                setString(newString);
                                handleUpdate();
                            }
                        }
                    }
                    // The flag is reset after every click so a popup flag from one gesture does
                    // not block the next click.
                    isPopupEvent = false;
                }

                @Override
                public void mousePressed(final MouseEvent e) {
                    // The flag is checked on both press and release because the popup trigger can
                    // arrive on either one, depending on the platform.
                    isPopupEvent |= e.isPopupTrigger();
                }

                @Override
                public void mouseReleased(final MouseEvent e) {
                    isPopupEvent |= e.isPopupTrigger();
                }
            });
        }
    }
    
    /**
     * This hook runs after each accepted edit and does nothing here.
     */
    public void handleUpdate() {
        // EMPTY INTENTIONALLY        
    }

    public interface EditableStringNodeEnvironment extends DrawingNodeEnvironment, StringNodeEnvironment, DrawingNodeEnvironmentWithEditString {
    }
}
