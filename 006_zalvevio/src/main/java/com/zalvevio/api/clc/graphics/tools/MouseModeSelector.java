/*
 * Provides a toolbar button for choosing a base mouse mode from one or more choices, and keeps
 * several such buttons in step through a shared Group. The Group builds each selector and syncs it
 * to the handler's current mode. It sends every mode request to the handler and, if the handler
 * accepts it, pushes the new mode to all members. Each selector shows the icon of its last
 * matching mode, and a plain click reapplies that mode. When more than one mode is offered, a
 * popup lists them all. The highlight shows whether the handler's current mode belongs to this
 * selector.
 */
package com.zalvevio.api.clc.graphics.tools;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.graphics.BaseMouseModeHandler;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconSize;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

final class MouseModeSelector {
    
    static Group createGroup(BaseMouseModeHandler handler) {
        return new Group(handler);
    }
    
    private final ClickAndMenuLabelButton component;
    
    /**
     * One choice on a selector: the mode to apply, its icon, a short tooltip used inside the
     * combined tooltip, and a full tooltip used when the selector offers just one mode.
     */
    static final class MouseModeSelection {
        
        final MouseMode mode;
        final ClcIcon icon;
        final String shortTooltip;
        final String tooltip;
        
        public MouseModeSelection(MouseMode mode, ClcIcon icon, String shortTooltip, String tooltip) {
            this.mode = mode;
            this.icon = icon;
            this.shortTooltip = shortTooltip;
            this.tooltip = tooltip;
        }
    
    }
    
    /**
     * Kept in the order the selections were given, which fixes the order of the alternatives named
     * in the combined tooltip; a repeated mode keeps only its last entry here.
     */
    private final Map<MouseMode, MouseModeSelection> mode2selections;
    private MouseModeSelection currentSelection;
    
    private MouseModeSelector(final Group group, List<MouseModeSelection> selections) {
        Null.check(group);
        
        // Rejected because the constructor takes the first entry as the current selection.
        if (selections.isEmpty()) {
            throw new IllegalArgumentException("At least one mode needed for selector");
        }
        
        mode2selections = new LinkedHashMap<MouseMode,MouseModeSelection>();
        for (MouseModeSelection selection : selections) {
            mode2selections.put(selection.mode, selection);
        }
        
        component = new ClickAndMenuLabelButton() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void buttonClicked() {
                // A click goes through the group, not the handler, so the handler's canDoMode
                // check and the syncing of all members still happen.
                group.setBaseMouseMode(currentSelection.mode);
            }
        };
        
        // The first selection is shown only until Group.createSelector syncs the selector to the
        // handler's mode.
        currentSelection = selections.get(0);
        component.setIcon(currentSelection.icon, ClcIconSize.size16);
        // A single-mode selector gets no popup, so a click is its only action.
        if (1 < selections.size()) {
            JPopupMenu popup = new JPopupMenu();
            for (final MouseModeSelection selection : selections) {
                JMenuItem menuItem = new JMenuItem(null, selection.icon);
                menuItem.setToolTipText(selection.tooltip);
                menuItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        group.setBaseMouseMode(selection.mode);
                    }
                });
                popup.add(menuItem, 0); // insert at beginning, so items appear in reverse order
            }
            component.installPopup(popup);
        }
        
        updateToolTip();
    }
    
    /**
     * A mode that this selector does not offer only removes the highlight; the last icon and
     * selection stay, so a later click restores that mode.
     */
    private void setMouseMode(MouseMode mode) {
        MouseModeSelection selection = mode2selections.get(mode);
        if (selection == null) {
            component.setHighlighted(false);
        } else {
            component.setIcon(selection.icon, ClcIconSize.size16);
            component.setHighlighted(true);
            currentSelection = selection;
        }
        updateToolTip();
    }
    
    /**
     * With modes A, B and C and B current, the text becomes "B. Hold or right-click to change to A
     * or C"; the mapper returns null for the current entry (compared by identity), and the
     * iterator filters that null out.
     */
    private void updateToolTip() {
        final String toolTipText;
        Collection<MouseModeSelection> selections = mode2selections.values();
        if (1 < selections.size()) {
            StringBuffer toolTipTextBuffer = new StringBuffer(currentSelection.shortTooltip);
            toolTipTextBuffer.append(". Hold or right-click to change to ");
            toolTipTextBuffer.append(StringTools.concatenateWithSeparator(" or ", IteratorTools.getMappedAndNullFilteredIterator(selections.iterator(), new Mapper<MouseModeSelection, String>() {
                public String getMappingOf(MouseModeSelection source) {
                    return (source == currentSelection) ? null : source.shortTooltip;
                }
            })));
            toolTipText = toolTipTextBuffer.toString();
        } else {
            toolTipText = currentSelection.tooltip;
        }
        component.setToolTipText(toolTipText);
    }
    
    JComponent getComponent() {
        return component;
    }
    
    static class Group {
        
        private final BaseMouseModeHandler handler;
        private final List<MouseModeSelector> members;
        
        Group(BaseMouseModeHandler handler) {
            members = new ArrayList<MouseModeSelector>();
            this.handler = handler;
        }
        
        /**
         * Registers the new selector before syncing it, so it both starts with the handler's mode
         * and receives later changes.
         */
        MouseModeSelector createSelector(List<MouseModeSelection> modeSelections) {
            MouseModeSelector member = new MouseModeSelector(this, modeSelections);
            members.add(member);
            member.setMouseMode(handler.getBaseMouseMode());
            return member;
        }
        
        /**
         * If the handler refuses the mode, nothing changes: neither the handler nor any selector's
         * icon or highlight.
         */
        void setBaseMouseMode(MouseMode mode) {
            if (handler.canDoMode(mode)) {
                handler.setBaseMouseMode(mode);
                for (MouseModeSelector member : members) {
                    member.setMouseMode(mode);
                }
            }
        }
    }

}
