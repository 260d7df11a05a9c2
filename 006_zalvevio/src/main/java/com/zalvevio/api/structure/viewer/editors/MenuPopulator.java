package com.zalvevio.api.structure.viewer.editors;

import javax.swing.JPopupMenu;

/**
 * Strategy implemented by classes that add appropriate menu options to a
 * popup menu.
 */
public interface MenuPopulator {
    /**
     * Implement this function to add appropriate menu options to the popup
     * menu.
     *
     * @param menu The currently built menu
     */
    public void populate(JPopupMenu menu);
}
