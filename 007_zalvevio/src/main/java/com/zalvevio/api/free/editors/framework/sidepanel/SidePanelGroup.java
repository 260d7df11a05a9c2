/*
 * Keeps an ordered list of side panel views and the actions that act on them, and builds the
 * toolbar shown above them. Views join through addSidePanelView, which links each view back to
 * this group, and later calls walk that list in order. Those calls expand or collapse every model,
 * save and restore each model's state keyed by model id, and list the saved view settings. The
 * settings menu combines the factory defaults, the application settings held by the context, and
 * the view states stored on the first object being edited. cleanup cleans each view and then
 * empties the list, so later visits do nothing.
 */
package com.zalvevio.api.free.editors.framework.sidepanel;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.AbstractEditor;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.ObjectViewState;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.gui.components.ClcPopupMenu;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

/**
 * A side group keeps track of a set of side panel views. In particular it takes
 * care of the multiple foldable views within the layout.
 *
 */
public final class SidePanelGroup implements Cleanupable {

    public final static String SETTINGS_GROUP_ID = "sidesettingsgroup";
    public final static String SAVE_SETTINGS_ID = "side.settings";
    public final static String DELETE_SETTINGS_ID = "del";
    public final static String APPLY_SETTINGS_GROUP_ID = "apply_settings";

    public static final String FACTORY_SETTINGS_ID = "factory_settings";

    private static final String PALETTE_LAYOUT_STATE_ID = "palette_layout";

    // The single context belonging to this side panel group.
    private SidePanelContext context;
    // The side panel views in this group, in order.
    private List<SidePanelView> sidePanelViewList;
    private ActionGroup actionGroup;
    private ClcAction expandAll;
    private ClcAction collapseAll;
    private ClcAction dockSidePanelsAction;
    private ClcAction helpAction;
    private Editor editor;

    /**
     * Each view's cleanup removes its model listener and cleans up its model, so the views must be
     * cleaned before the list is cleared.
     */
    @Override
    public void cleanup() {
        for (SidePanelView spv : sidePanelViewList) {
            spv.cleanup();

        }
        sidePanelViewList.clear();

    }

    /**
     * Constructs a new side panel group using the given context.
     *
     * @param context the context for the new side panel group.
     * @param paletteManager the palette manager for popover side palettes, if
     * supported, or null if not supported.
     */
    public SidePanelGroup(Editor editor, SidePanelContext context, final AbstractEditor.PaletteManager paletteManager) {
        this.context = context;
        this.editor = editor;
        this.paletteManager = paletteManager;
        this.sidePanelViewList = new ArrayList<SidePanelView>();
        // The menu locations 10, 20 and 30 of the expand, collapse and dock actions fix their
        // order in menus; the boolean is the expanded state that is pushed to every model.
        expandAll = new FlipperAction("Expand All Settings", 10, true, "actions/sidepanel_expand");
        collapseAll = new FlipperAction("Collapse All Settings", 20, false, "actions/sidepanel_collapse");
        // Reattaches all detached palettes; when there is no palette manager the action does
        // nothing.
        dockSidePanelsAction = new DefaultClcAction() {
            private static final long serialVersionUID = 8706461363611969295L;

            public String getName() {
                return "Dock Side Panels";
            }

            public double getVersion() {
                return 1;
            }

            public ClcIcon createIcon() {
                return new DefaultClcIcon("actions/detach");
            }

            @Override
            public int getPreferredMenuLocation() {
                return 30;
            }

            @Override
            protected void execute(ActionEvent e) {
                if (paletteManager != null) {
                    paletteManager.reattachAllDetachedPalettes();
                }
            }
        };
        dockSidePanelsAction.init(context.getManager());
        // The listener keeps the dock action enabled only while palettes are detached; the call
        // below sets the state at construction, since the listener only reports later changes.
        if (paletteManager != null) {
            paletteManager.addHasDetachedPalettesListener(new AbstractEditor.PaletteManagerHasDetachedPalettesListener() {
                @Override
                public void hasDetachedPalettesChanged(boolean hasDetachedPalettes) {
                    dockSidePanelsAction.setEnabled(hasDetachedPalettes);
                }
            });
            dockSidePanelsAction.setEnabled(paletteManager.hasDetachedPalettes());
        }
        // Chooses a help source in order: the plugin help broker with the plugin help id, then the
        // context's help broker with the help id resolved through HelpFetcher, else the general
        // help from the context broker.
        helpAction = new DefaultClcAction() {
            private static final long serialVersionUID = -7166695158421966951L;

            @Override
            public String getName() {
                return "Help";
            }

            @Override
            public ClcIcon createIcon() {
                return null;
            }

            @Override
            public String getClassKey() {
                return "sidepanel_help";
            }

            public double getVersion() {
                return 1;
            }

            @Override
            protected void execute(ActionEvent e) {
                if (SidePanelGroup.this.editor.getPluginHelpBroker() != null && SidePanelGroup.this.editor.getPluginHelpId() != null) {
                    SidePanelGroup.this.editor.getPluginHelpBroker().showID(SidePanelGroup.this.editor.getPluginHelpId(), "javax.help.SecondaryWindow", "main");
                } else if (context.getHelpBroker() != null && SidePanelGroup.this.editor.getClcHelpId() != null) {
                    context.getHelpBroker().showID(HelpFetcher.fetchHelpReference(SidePanelGroup.this.editor.getClcHelpId()), "javax.help.SecondaryWindow", "main");
                } else {
                    HelpFetcher.displayHelpFromSource(context.getHelpBroker());
                }
            }
        };
        helpAction.init(context.getManager());
        // The flipper group is nested under the group-wide action group, which has no parent.
        actionGroup = new ActionGroup(context.getManager(), "sidepanelgroupactions", "sidepanelgroup", ActionGroup.AREATYPE, null);
        ActionGroup flipperGroup = new ActionGroup(context.getManager(), "sideflippergroup", "flipper", ActionGroup.AREATYPE, actionGroup);
        flipperGroup.addAction(expandAll);
        flipperGroup.addAction(collapseAll);
        flipperGroup.addAction(dockSidePanelsAction);
        // Assigned last because the final field is declared further down and ViewSettingsAction
        // needs the enclosing instance.
        viewSettingsAction = new ViewSettingsAction();
    }

    /**
     * Collapse and expand go on the left, and dock is added only when a palette manager exists.
     * The filler then pushes the dialog buttons to the right. The help button is added only when a
     * help id is available, with a width of 60 and its preferred height rounded up.
     */
    void decorateToolbar(SidePanelToolbar bar) {
        bar.addAction(collapseAll);
        bar.addAction(expandAll);
        if (paletteManager != null) {
            bar.addAction(dockSidePanelsAction);
        }
        // Filler pushes the following buttons to the right
        bar.addFiller();
        // The dialog buttons are added on a later event-dispatch turn, so they show up after this
        // method has returned.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                if (editor == null) {
                    return;
                }
                // Mirrors the first two branches of the help action, so the button appears only
                // when a specific help page can be shown.
                if ((editor.getClcHelpId() != null) || (editor.getPluginHelpBroker() != null && editor.getPluginHelpId() != null)) {
                    JButton helpButton = bar.addDialogButton(helpAction);
                    helpButton.setPreferredSize(new Dimension(60, (int) Math.ceil(helpButton.getPreferredSize().getHeight())));
                }
                bar.addDialogButton(viewSettingsAction);
            }
        });
    }

    public WorkbenchManager getManager() {
        return context.getManager();
    }

    /**
     * @param visitor a visitor that will be called for every side panel view in
     * this group, in order.
     */
    public void visitAllSidePanelViews(SidePanelVisitor visitor) {
        for (SidePanelView spv : sidePanelViewList) {
            visitor.visit(spv);
        }
    }

    /**
     * The state of each side panel view is returned and can be restored at a
     * later occasion using the {@link #setSidePanelStates(State)} method.
     *
     * @return the state of the side panel views.
     */
    public final State getSidePanelStates() {
        // Entries are keyed by model id; if two models share an id, the later view in the list
        // overwrites the earlier entry.
        State map = new State();
        for (SidePanelView sidePanelView : sidePanelViewList) {
            SidePanelModel model = sidePanelView.getModel();
            map.put(model.getId(), model.save());
        }
        return map;
    }

    /**
     * Loads the state previously generated by
     * {@link #getSidePanelStates()}.
     *
     * @param map the state to restore onto a group of side panel views.
     */
    public final void setSidePanelStates(State map) {
        // Keys with no model of that id are skipped, so extra entries in the map are harmless to
        // the loop.
        Set<String> keys = map.keySet();
        for (String key : keys) {
            SidePanelModel model = getModelById(key);
            if (model != null) {
                model.load(map.getChild(key));
            }
        }
        // Restore palette layout as well.
        if (map.containsKey(PALETTE_LAYOUT_STATE_ID)) {
            paletteManager.load(map.getChild(PALETTE_LAYOUT_STATE_ID));
        }
    }

    /**
     * Linear search in list order; returns the first model whose id matches, or null when none
     * does.
     */
    private SidePanelModel getModelById(String id) {
        for (SidePanelView spv : sidePanelViewList) {
            SidePanelModel model = spv.getModel();
            if (model.getId().equals(id))
                return model;
        }
        return null;
    }

    /**
     * Adds a side panel view to the group. A side panel view can only belong to
     * one group.
     *
     * @param sidePanelView the side panel view to add.
     * @throws SidePanelException if the side panel view given has another group
     * attached to it.
     */
    public void addSidePanelView(SidePanelView sidePanelView) throws SidePanelException {
        // A view already linked to any group, including this one, is rejected, so the same view
        // cannot be added twice.
        if (sidePanelView.getSidePanelGroup() != null)
            throw new SidePanelException("SidePanel can only be in one group");
        sidePanelViewList.add(sidePanelView);
        sidePanelView.setSidePanelGroup(this);
    }

    /**
     * Removes the given side panel view from this group.
     *
     * @param sidePanelView the side panel view to remove.
     */
    public void removeSidePanelView(SidePanelView sidePanelView) {
        sidePanelViewList.remove(sidePanelView);
    }

    /**
     * @return the list of SidePanelViews for this group.
     */
    public List<SidePanelView> getSidePanelViewList() {
        // The read-only wrapper still reflects later additions and removals made through this
        // group.
        return Collections.unmodifiableList(sidePanelViewList);
    }

    /**
     * Creates the tool panel that belongs to this group.
     *
     * @return the tool panel belonging to this group.
     */
    public JPanel createSidePanelTools() {
        SidePanelToolbar bar = new SidePanelToolbar(this);
        decorateToolbar(bar);
        return bar;
    }

    /**
     * Sets the expanded flag on every model. The name also serves as the class key, and init runs
     * in the constructor so each instance is registered with the manager once it is created.
     */
    private class FlipperAction extends DefaultClcAction {
        private static final long serialVersionUID = -6857964506055032237L;

        private final boolean doExpand;
        private final String name;
        private final int menuLocation;
        private final String iconPath;

        public FlipperAction(String name, int menuLocation, boolean expand, String iconPath) {
            this.doExpand = expand;
            this.name = name;
            this.menuLocation = menuLocation;
            this.iconPath = iconPath;
            init(context.getManager());
        }

        @Override
        public ClcIcon createIcon() {
            return new DefaultClcIcon(iconPath);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getClassKey() {
            return name;
        }

        public double getVersion() {
            return 1;
        }

        @Override
        public int getPreferredMenuLocation() {
            return menuLocation;
        }

        @Override
        protected void execute(ActionEvent e) {
            // Visits in list order; each model decides what to do with the change.
            visitAllSidePanelViews(new SidePanelVisitor() {
                public void visit(SidePanelView sidePanelView) {
                    sidePanelView.getModel().setExpanded(doExpand);
                }
            });
        }
    }

    /**
     * Builds the list in this order: the factory entry when requested, then application settings,
     * then object-level view states. Each group is sorted by name, so for keys "b" and "a" the
     * menu shows "a" then "b". Removing an application setting deletes it from the context.
     */
    private List<ViewSettingsDialog.Setting> getSettings(boolean includeFactoryDefaults) {
        List<ViewSettingsDialog.Setting> settings = new ArrayList<>();

        // Factory defaults setting
        if (includeFactoryDefaults) {
            settings.add(new ViewSettingsDialog.Setting(editor, sidePanelViewList, "CLC Standard Settings", null, ViewSettingsDialog.SaveState.FACTORY) {

                @Override
                public void apply() {
                    editor.applyFactorySidePanelSettings();
                }
            });
        }

        // Application level settings
        State state = context.getAllSettings();
        state.keySet().stream().sorted().forEach(key -> {
            ViewSettingsDialog.Setting setting = new ViewSettingsDialog.Setting(editor, sidePanelViewList, key, state.getChild(key), ViewSettingsDialog.SaveState.TYPE) {
                @Override
                public void remove() {
                    context.removeSettings(key);
                }
            };
            settings.add(setting);
        });

        // Object level settings
        ClcObject obj = getCurrentObject();
        Set<String> viewStateNames = ObjectViewState.getViewStateNames(obj, editor.getClassKey());
        viewStateNames.stream().sorted().forEach(key -> {
            ViewSettingsDialog.Setting setting = new ViewSettingsDialog.Setting(
                    editor,
                    sidePanelViewList,
                    key,
                    ObjectViewState.loadViewState(obj, editor.getClassKey(), key),
                    ViewSettingsDialog.SaveState.OBJECT);
            settings.add(setting);
        });
        return settings;
    }

    /**
     * Uses only the first of the editing objects; throws when the array is null or empty.
     */
    private ClcObject getCurrentObject() {
        ClcObject[] editingObjects = editor.getEditingObjects(false);
        if (Null.isEmpty(editingObjects)) {
            throw new IllegalStateException("Not currently editing an object.");
        }
        return editingObjects[0];
    }

    private final AbstractEditor.PaletteManager paletteManager;

    private final ClcAction viewSettingsAction;

    public static final String SAVE_OBJECT_STATES_ID = "save_object_view_settings";
    public static final String REMOVE_STATE_ID = "remove_object_view_settings";
    public static final String SAVE_SETTINGS_GROUP_ID = "save_all_settings";
    public static final String DELETE_SETTINGS_GROUP_ID = "delete_all_settings";

    /**
     * Snapshots the current side panel states when clicked. An editor that supports additional
     * view settings adds its extra state under "additionalViewSettings". The action then pops up
     * one item per setting, a separator, and the manage and save entries.
     */
    final class ViewSettingsAction extends DefaultClcAction {
        private static final long serialVersionUID = 1L;

        public String getClassKey() {
            return "sidepanel_save_view";
        }

        @Override
        public String getName() {
            return "View Settings…";
        }

        @Override
        protected void execute(ActionEvent e) throws Exception {
            State state = getSidePanelStates();
            if (editor instanceof AdditionalViewSettingsEditor) {
                AdditionalViewSettingsEditor editor = (AdditionalViewSettingsEditor) SidePanelGroup.this.editor;
                State additionalViewState = editor.saveAdditionalViewState();
                state.put("additionalViewSettings", additionalViewState);
            }
            JPopupMenu menu = new ClcPopupMenu();

            for (ViewSettingsDialog.Setting setting : getSettings(true)) {
                JMenuItem item = new JMenuItem(setting.getName());
                item.addActionListener(event -> {
                    // The setting is applied only for events that come from a menu item.
                    if (event.getSource() instanceof JMenuItem) {
                        setting.apply();
                    }
                });
                item.setIcon(ViewSettingsDialog.getSettingsIcon(setting));
                menu.add(item);
            }
            menu.add(new JSeparator());
            JMenuItem manageItem = new JMenuItem(new ManageViewSettingsAction());
            manageItem.setIcon(EmptyIcon.getInstance());
            menu.add(manageItem);
            JMenuItem saveItem = new JMenuItem(new SaveViewSettingsAction(state));
            saveItem.setIcon(EmptyIcon.getInstance());
            menu.add(saveItem);

            // The negative y offset places the menu above the invoking button; for a menu 120
            // pixels tall, the menu is shown at y = -120, so its bottom edge meets the button's
            // top.
            if (e.getSource() instanceof Component) {
                Component c = (Component) e.getSource();
                menu.show(c, 0, - (int) menu.getPreferredSize().getHeight());
            }
        }
    }

    /**
     * Opens the management dialog on the live view list, so changes act on the current views.
     */
    final class ManageViewSettingsAction extends DefaultClcAction {
        private static final long serialVersionUID = 1L;

        public String getClassKey() {
            return "sidepanel_manage_view_settings";
        }

        @Override
        public String getName() {
            return "Manage View Settings…";
        }

        @Override
        protected void execute(ActionEvent e) throws Exception {
            ClcDialog dialog = new ViewSettingsDialog(context, editor, sidePanelViewList);
            dialog.setVisible(true);
        }
    }

    /**
     * Saves the state captured when the popup opened rather than the state at click time. The
     * settings list passed here leaves out the factory entry, and the current object is looked up
     * when the action runs.
     */
    final class SaveViewSettingsAction extends DefaultClcAction {
        private static final long serialVersionUID = 1L;
        private final State state;

        SaveViewSettingsAction(State state) {
            this.state = state;
        }

        public String getClassKey() {
            return "sidepanel_save_view_settings";
        }

        @Override
        public String getName() {
            return "Save View Settings…";
        }

        @Override
        protected void execute(ActionEvent e) throws Exception {
            ClcDialog dialog = new SaveViewSettingsDialog(context, editor, state, getSettings(false), getCurrentObject());
            dialog.setVisible(true);
        }
    }
}
