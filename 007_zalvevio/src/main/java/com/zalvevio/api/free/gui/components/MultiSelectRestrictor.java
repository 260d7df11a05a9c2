/*
 * Declares two checks for choosing several objects: one for each object being added, one for the
 * whole selection.
 */
package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.free.datatypes.ClcObject;

public interface MultiSelectRestrictor extends TypeRestrictor
{

    /**
     * Receives the objects already chosen, so the answer can depend on the current selection.
     */
    boolean canAddObject(ClcObject[] alreadySelected, ClcObject addObject);

    @SuppressWarnings({"UnusedDeclaration"})
    boolean verifySelection(ClcObject[] selectedObjects);

}
