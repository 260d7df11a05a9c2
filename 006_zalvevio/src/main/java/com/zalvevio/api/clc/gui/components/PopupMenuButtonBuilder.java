/*
 * Builds a button that, when clicked, shows a popup menu with one item per added action, in the
 * order added, with separators where requested. The setter calls collect parameters and create the
 * menu items at once. finish then creates the button and its PopupAction, after which every setter
 * except popupLocation throws. On each click the action works out where the menu goes relative to
 * the button, re-syncs each item's enabled state, tooltip and check mark from its action, and
 * shows the menu. The button is enabled only while at least one action is enabled, and it is
 * refreshed through the PopupHandler from getPopupHandler.
 */
package com.zalvevio.api.clc.gui.components;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.ClcActionFormatter;
import com.zalvevio.api.free.actions.framework.ClcModeAction;
import com.zalvevio.api.free.gui.ClcCheckBoxMenuItem;
import com.zalvevio.api.free.gui.components.ClcPopupMenu;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.gui.icon.EmptyIcon;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;

/**
 * A builder for a button backed by {@link Action}s.
 * <p>
 * The button pops up a menu with all registered actions serving as menu items,
 * in the order in which the actions were registered in the builder.
 */
public class PopupMenuButtonBuilder {

    /**
     * When supplied, finish creates a toggle button, and each refresh sets its selected state from
     * isHighlighted.
     */
    public static interface HighlightableSource {
        boolean isHighlighted();
    }

    /**
     * Indicate where the popup should appear, compared to the top button.
     */
    public enum PopupLocation {
        /**
         * PREFER_BELOW places the menu below the button unless it would then reach past the bottom
         * of the enclosing window, in which case it goes above.
         */
        BELOW, ABOVE, PREFER_BELOW;
    }

    /**
     * The order here is the menu order; refreshTopButton scans these to decide whether the button
     * is enabled.
     */
    private final Collection<Action> actions = new ArrayList<Action>();
    private final ClcPopupMenu popupMenu = new ClcPopupMenu();
    /**
     * Every added action with its item; mode actions appear here and again in the list below,
     * which carries their check marks.
     */
    private final Collection<Pair<Action, JMenuItem>> actionAndMenuItems = new ArrayList<Pair<Action, JMenuItem>>();
    private final Collection<Pair<ClcModeAction, ClcCheckBoxMenuItem>> modeActionAndMenuItems = new ArrayList<Pair<ClcModeAction, ClcCheckBoxMenuItem>>();

    // Parameters
    private ClcIcon icon = EmptyIcon.getInstance();
    private String caption = null;
    private String toolTip = null;
    private String toolTipWhenDisabled = null;
    private HighlightableSource highlightableSource = null;
    private PopupLocation popupLocation = PopupLocation.PREFER_BELOW;

    // State
    private PopupHandler popupHandler;
    private PopupAction popupAction;
    /**
     * Set by finish; it is a JToggleButton exactly when highlightableSource was set.
     */
    private AbstractButton popupButton;

    // ********************  Parameters ********************
    public PopupMenuButtonBuilder addAction(Action action) {
        checkNotBuilt();
        actions.add(action);
        JMenuItem menuItem;
        // Mode actions get a check box item, kept aside so that each click can sync its check mark
        // with the action's mode.
        if (action instanceof ClcModeAction) {
            ClcModeAction modeAction = (ClcModeAction) action;
            ClcCheckBoxMenuItem checkBoxItem = new ClcCheckBoxMenuItem(modeAction);
            modeActionAndMenuItems.add(Pair.of(modeAction, checkBoxItem));
            menuItem = checkBoxItem;
        } else {
            menuItem = new JMenuItem(action);
        }
        if (action instanceof ClcAction && ((ClcAction) action).invokesDialog()) {
            // Append "..." to indicate a dialog would pop up if the item was selected.
            menuItem.setText(((ClcAction)action).getName() + "...");
        }
        popupMenu.add(menuItem);
        actionAndMenuItems.add(Pair.of(action, menuItem));
        return this;
    }

    public PopupMenuButtonBuilder addSeparator() {
        checkNotBuilt();
        popupMenu.add(new JSeparator());
        return this;
    }

    public PopupMenuButtonBuilder setIcon(ClcIcon icon) {
        checkNotBuilt();
        this.icon = icon;
        return this;
    }

    /**
     * A null icon makes PopupAction skip the SMALL_ICON value, so the button shows no icon.
     */
    public PopupMenuButtonBuilder noIcon() {
        return setIcon(null);
    }

    public PopupMenuButtonBuilder setCaption(String caption) {
        checkNotBuilt();
        this.caption = caption;
        return this;
    }

    /**
     * An empty caption passes the check in finish but is blank, so the button gets no name; a null
     * caption makes finish throw.
     */
    public PopupMenuButtonBuilder noCaption() {
        return setCaption("");
    }

    public PopupMenuButtonBuilder setToolTip(String toolTip) {
        checkNotBuilt();
        this.toolTip = toolTip;
        return this;
    }

    public PopupMenuButtonBuilder setToolTipWhenDisabled(String toolTipWhenDisabled) {
        checkNotBuilt();
        this.toolTipWhenDisabled = toolTipWhenDisabled;
        return this;
    }

    public PopupMenuButtonBuilder highlightable(HighlightableSource highlightableSource) {
        checkNotBuilt();
        this.highlightableSource = highlightableSource;
        return this;
    }

    /**
     * Not guarded by checkNotBuilt; the value is read on each click, so it may also be changed
     * after finish.
     */
    public PopupMenuButtonBuilder popupLocation(PopupLocation popupLocation) {
        this.popupLocation = popupLocation;
        return this;
    }

    /**
     * @return a stateful handler for the button, which should be retained by
     * code managing the build components
     */
    public PopupHandler getPopupHandler() {
        // Created lazily and reused; refresh does nothing until finish has run, while the
        // visibility calls act on the menu at any time.
        if (popupHandler == null) {
            popupHandler = new PopupHandlerImpl();
        }
        return popupHandler;
    }

    public static PopupMenuButtonBuilder begin() {
        return new PopupMenuButtonBuilder();
    }

    public JComponent finish() {
        if (caption == null) {
            throw new IllegalStateException("A caption must be set");
        }
        // Assigning popupAction marks the builder as built, and PopupAction's constructor reads
        // caption and icon at this point.
        popupAction = new PopupAction();
        if (highlightableSource != null) {
            // Allow button to be selectable/highlightable.
            popupButton = new JToggleButton(popupAction);
        } else {
            popupButton = new JButton(popupAction);
        }
        // Sets the initial enabled state and tooltip; later changes in the actions reach the
        // button only through refresh on the PopupHandler.
        popupAction.refreshTopButton();
        return popupButton;
    }


    private void checkNotBuilt() {
        if (popupAction != null) {
            throw new IllegalStateException("Cannot do more after finish");
        }
    }


    /**
     * A stateful handler for the built button and its popup menu.
     */
    public interface PopupHandler {
        void refresh();
        boolean isPopupVisible();
        void setPopupVisible(boolean value);
    }

    private class PopupHandlerImpl implements PopupHandler {

        @Override
        public void refresh() {
            if (popupAction != null) {
                popupAction.refreshTopButton();
            }
        }

        @Override
        public boolean isPopupVisible() {
            return popupMenu.isVisible();
        }

        @Override
        public void setPopupVisible(boolean value) {
            popupMenu.setVisible(value);
        }

    }


    private class PopupAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public PopupAction() {
            // For caption "Tools" the name becomes "Tools..."; a blank caption sets no name.
            if (StringUtils.isNotBlank(caption)) {
                putValue(Action.NAME, caption + "...");
            }
            if (icon != null) {
                Icon smallIcon = icon.deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL);
                putValue(Action.SMALL_ICON, smallIcon);
            }
        }

        /**
         * With no actions, or none enabled, the button is disabled and shows toolTipWhenDisabled
         * if it is set, else toolTip.
         */
        public void refreshTopButton() {
            boolean anyEnabled = false;
            for (Action action: actions) {
                if (action.isEnabled()) {
                    anyEnabled = true;
                    break;
                }
            }
            setEnabled(anyEnabled);
            String tooltipToUse = toolTip;
            if (!anyEnabled && (toolTipWhenDisabled != null)) {
                tooltipToUse = toolTipWhenDisabled;
            }
            putValue(Action.SHORT_DESCRIPTION, tooltipToUse);
            if (highlightableSource != null) {
                // The cast below holds because finish chose a JToggleButton whenever
                // highlightableSource is non-null.
                boolean highlighted = highlightableSource.isHighlighted();
                ((JToggleButton) popupButton).setSelected(highlighted);
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Coordinates are relative to the button's top-left corner, as JPopupMenu.show
            // expects.
            int x = getPopupX();
            int y = getPopupY();
            // Item states are refreshed on each click rather than tracked, so the menu reflects
            // the actions as they are when it opens.
            updateItems();
            popupMenu.show(popupButton, x, y);
        }

        private int getPopupX() {
            // Every location aligns the menu's left edge with the button's.
            switch (popupLocation) {
            case ABOVE:
            case BELOW:
            case PREFER_BELOW:
                return 0;
            default:
                throw new IllegalArgumentException("Unexpected popup location " + popupLocation);
            }
        }

        private int getPopupY() {
            switch (popupLocation) {
            case ABOVE:
                return getPopupYAbove();
            case BELOW:
                return getPopupYBelow();
            case PREFER_BELOW:
                return getPopupYPreferBelow();
            default:
                throw new IllegalArgumentException("Unexpected popup location " + popupLocation);
            }
        }

        private int getPopupYBelow() {
            Dimension dim = popupButton.getSize();
            return dim.height;
        }

        private int getPopupYAbove() {
            // Offsetting by the negative of the menu's preferred height puts the menu's bottom at
            // the button's top.
            return -getPopupHeight();
        }

        /**
         * Example: a button at screen y 500 with height 30 and a menu height of 200 give a menu
         * bottom of 730; in a window at screen y 100 with height 600, whose bottom is 700, 730 >
         * 700, so the menu goes above at -200. The button must be showing, as getLocationOnScreen
         * requires.
         */
        private int getPopupYPreferBelow() {
            // Place below if space is enough, above if not
            Point locationOnScreen = popupButton.getLocationOnScreen();
            int popupHeight = getPopupHeight();
            int popupYBelow = getPopupYBelow();
            int bottomOfPopup = locationOnScreen.y + popupYBelow + popupHeight;
            Window window = SwingUtilities.getWindowAncestor(popupButton);
            Point windowLocationOnScreen = window.getLocationOnScreen();
            Dimension windowSize = window.getSize();
            int bottomOfWindow = windowLocationOnScreen.y + windowSize.height;
            if (bottomOfPopup > bottomOfWindow) {
                return getPopupYAbove();
            } else {
                return popupYBelow;
            }
        }

        private int getPopupHeight() {
            // Uses the preferred size, since the menu may not yet be laid out or visible when its
            // position is computed.
            Dimension popupSize = popupMenu.getPreferredSize();
            int popupHeight = popupSize.height;
            return popupHeight;
        }

        private void updateItems() {
            // Covers every item, including check boxes; tooltips are formatted only for ClcAction
            // instances, and other items keep whatever tooltip they have.
            for (Pair<Action, JMenuItem> actionAndMenuItem: actionAndMenuItems) {
                Action action = actionAndMenuItem.left();
                JMenuItem menuItem = actionAndMenuItem.right();
                menuItem.setEnabled(action.isEnabled());
                if (action instanceof ClcAction) {
                    String tooltipText = ClcActionFormatter.getFormattedToolTipForMenu((ClcAction) action);
                    menuItem.setToolTipText(tooltipText);
                }
            }
            for (Pair<ClcModeAction, ClcCheckBoxMenuItem> modeActionAndMenuItem: modeActionAndMenuItems) {
                ClcModeAction modeAction = modeActionAndMenuItem.left();
                ClcCheckBoxMenuItem menuItem = modeActionAndMenuItem.right();
                // Check marks follow getMode at the time of the click.
                menuItem.setSelected(modeAction.getMode());
            }
        }
    }

}
