/*
 * Keeps a binary tree of editor areas for a workspace window. An unsplit area shows its editors as
 * tabs in a ClcTabbedPane, and each tab holds an EditorView. That view wraps the shown editor
 * together with a row of labels for the other editors that can show the same objects, plus an
 * optional settings side panel. Splitting replaces the tabs with a JSplitPane of two child areas
 * and moves the editors into them; fusing merges them back, and most queries recurse through area1
 * before area2. The list editorList and the stack editorHistory are kept in step with the tabs on
 * every add, remove and replace. The layout is saved and restored as nested maps through
 * getUserState and setUserState.
 */
package com.zalvevio.framework.editor;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.ClassUtil;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListenerAdapter;
import com.zalvevio.api.free.datatypes.framework.history.ClcStack;
import com.zalvevio.api.free.editors.framework.AreaSplitType;
import com.zalvevio.api.free.editors.framework.ClcTabbedPane;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.editors.framework.EditorInitInput;
import com.zalvevio.api.free.editors.framework.EditorManager;
import com.zalvevio.api.free.editors.framework.EditorSettingsPanelExpansionListener;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconLabel;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.icon.EditorIconManager;
import com.zalvevio.api.free.gui.theme.ClcThemeColor;
import com.zalvevio.api.free.gui.theme.TitlePanel;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.actions.OpenWithEditorAction;
import com.zalvevio.plugins.actions.SelectEditorAction;
import com.zalvevio.plugins.actions.save.SaveHelper;
import com.zalvevio.plugins.editors.BusyEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;

/**
 * An area of the workspace view that holds tabbed editors, or is split into two sub-areas.
 */
public class EditorAreaImpl implements EditorArea {

    /**
     * Logger in the user interface category; failures while adding tabs, building icons or
     * cleaning up views are logged here and the code carries on.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "EditorAreaImpl");

    /**
     * Icon in the header of an open settings side panel; clicking it collapses the panel (see
     * resetEditorView).
     */
    private static final ClcIcon EXPANDED_SETTINGS_ICON = new DefaultClcIcon("actions/sidepanel_right");
    /**
     * Icon of the small label shown at the east edge while the settings panel is collapsed;
     * clicking it expands the panel again.
     */
    private static final ClcIcon COLLAPSED_SETTINGS_ICON = new DefaultClcIcon("actions/sidepanel_left");

    /**
     * Orders editors by ascending getPreferredLocation, so locations 30, 10, 20 sort to 10, 20,
     * 30. Equal locations compare as 0, and Collections.sort is stable, so those keep their
     * relative order. Both the label row in EditorView and SwitchViewAction sort with it, so the
     * labels and the next/previous view order agree.
     */
    private static final Comparator<Editor> EDITOR_COMPARATOR = new Comparator<Editor>() {
        @Override
        public int compare(Editor e1, Editor e2) {
            if (e1.getPreferredLocation() < e2.getPreferredLocation()) {
                return -1;
            } else if (e1.getPreferredLocation() > e2.getPreferredLocation()) {
                return +1;
            }
            return 0;
        }
    };

    /**
     * Created lazily by getView(); the constructor calls getView() first so the panel exists
     * before any other setup touches it.
     */
    private JPanel areaPanel;
    /**
     * Shown in the area's panel only while the area is not split; every component added to it is
     * an EditorView, and several methods cast getComponentAt results to that type.
     */
    private final ClcTabbedPane editorPanel;
    /**
     * Editors of this area in tab order: addEditor inserts at the same index as the tab, and
     * doRemoveStuff and replaceEditor remove or swap the entry together with the tab.
     */
    private final List<Editor> editorList = new ArrayList<Editor>();
    private final WorkbenchManager manager;
    private final Workspace workspace;
    /**
     * Child areas created by splitArea; area1 is the one that receives new editors while this area
     * is split (see addEditor).
     */
    private EditorAreaImpl area1 = null;
    private EditorAreaImpl area2 = null;
    /**
     * Null only for the root area. It decides which input map the navigation keys go into, whether
     * cleanup() also cleans the tab pane, and clearWholeArea acts only when it is null.
     */
    private EditorArea parentEditorArea = null;
    private JSplitPane splitter = null;
    /**
     * Checked by nearly every public method to choose between recursing into area1/area2 and
     * working on this area's own tabs.
     */
    private boolean isSplit = false;
    /**
     * A JSplitPane orientation constant; doBottomSplit reads it through getSplitOrientation on the
     * parent to tell whether the area sits in a vertical split.
     */
    private int splitOrientation;
    private ActionGroup contextGroup;
    /**
     * Each push elsewhere in this class is preceded by removeElement of the same editor, so a push
     * moves an editor to the top instead of stacking a second entry.
     */
    private ClcStack<Editor> editorHistory; //Most recently selected editor top most
    /**
     * One shared listener, added to the model view of each editor in this area; it forwards typed,
     * pressed and released keys to the editor manager's current editor.
     */
    private final KeyAdapter editorKeyListener;
    /**
     * May be null; getFrame then falls back to the manager's main frame for dialogs.
     */
    private final JFrame frame;

    /**
     * Built on the first call to getContextActionGroup; until then it is null, and
     * updateSelectTabAndShowViewGroups skips it.
     */
    private ActionGroup showViewGroup;
    private ActionGroup selectTabGroup;

    /**
     * Set-up order matters: getView() creates the area panel, the fields are assigned before
     * setupNavigationKeys (which reads parentEditorArea), and initMenu runs last because its
     * listeners use editorPanel and editorHistory.
     */
    public EditorAreaImpl(final WorkbenchManager manager, final EditorArea parentArea, final Workspace workspace,
            final JFrame frame) {
        getView();
        this.manager = manager;
        this.workspace = workspace;
        this.parentEditorArea = parentArea;
        this.frame = frame;
        editorHistory = new ClcStack<Editor>();
        // The anonymous subclass sends a click on a tab's close box to closeTab, which runs the
        // shared close-view action.
        editorPanel = new ClcTabbedPane(manager) {
            private static final long serialVersionUID = 237163982334693364L;

            @Override
            protected void closeBoxHit(MouseEvent e) {
                closeTab(e);
            }
        };
        // Stores this area as the tab pane's user object, so code holding only the tab pane can
        // get back to its area.
        editorPanel.setUserObject(this);
        // Dragging on the tab strip starts a MOVE transfer through the pane's TransferHandler if
        // one is set; without a handler the drag does nothing.
        editorPanel.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(final MouseEvent e) {
                e.consume();

                final JComponent c = (JComponent) e.getSource();
                final TransferHandler handler = c.getTransferHandler();
                if (handler != null) {
                    handler.exportAsDrag(c, e, TransferHandler.MOVE);
                }
            }
        });
        // Must run after parentEditorArea is assigned, since the input-map scope is chosen from
        // it.
        setupNavigationKeys();

        // The three overrides call the adapter's empty super methods and then forward the same
        // event, so all three key event kinds reach the current editor.
        editorKeyListener = new KeyAdapter() {
            @Override
            public void keyTyped(final KeyEvent e) {
                super.keyTyped(e);
                sendKeyEventToCurrentEditor(e);
            }

            @Override
            public void keyPressed(final KeyEvent e) {
                super.keyPressed(e);
                sendKeyEventToCurrentEditor(e);
            }

            @Override
            public void keyReleased(final KeyEvent e) {
                super.keyReleased(e);
                sendKeyEventToCurrentEditor(e);
            }
        };
        // The area panel starts with the tab pane in its center; splitArea later swaps it for the
        // splitter and fusionateArea swaps it back.
        getView().setLayout(new BorderLayout());
        getView().add(editorPanel, BorderLayout.CENTER);

        initMenu();

    }

    /**
     * Binds Ctrl+Shift+PageUp/PageDown to the backward/forward SwitchViewAction. The root area
     * binds in WHEN_IN_FOCUSED_WINDOW so the keys work anywhere in the window; child areas bind in
     * WHEN_ANCESTOR_OF_FOCUSED_COMPONENT so only the area holding focus reacts.
     * Ctrl+PageUp/PageDown are mapped to the names navigatePrevious/navigateNext, which this
     * method puts no action under. Calling it again replaces the same map entries instead of
     * adding more.
     */
    private void setupNavigationKeys() {
        final String nextKey = "nextView";
        final String prevKey = "previousView";
        KeyStroke upStroke = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP,
                InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
        KeyStroke downStroke = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN,
                InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
        KeyStroke ctrlPageUp = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, InputEvent.CTRL_DOWN_MASK);
        KeyStroke ctrlPageDown = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, InputEvent.CTRL_DOWN_MASK);

        final JComponent comp = editorPanel;

        InputMap inputMap;
        if (parentEditorArea == null) {
            inputMap = comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        } else {
            inputMap = comp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }

        inputMap.put(upStroke, prevKey);
        inputMap.put(downStroke, nextKey);
        inputMap.put(ctrlPageUp, "navigatePrevious");
        inputMap.put(ctrlPageDown, "navigateNext");

        // A new pair of actions is created on each call, each bound to this area.
        final Action forward = SwitchViewAction.getSwitchForwardAction(this);
        final Action backward = SwitchViewAction.getSwitchBackwardAction(this);

        final ActionMap actionMap = comp.getActionMap();
        actionMap.put(nextKey, forward);
        actionMap.put(prevKey, backward);
    }

    /**
     * Sends the event to the editor manager's current editor, which may sit in a different area
     * than the one whose model view fired; with no current editor the event is dropped.
     */
    private void sendKeyEventToCurrentEditor(final KeyEvent ev) {
        final Editor ce = manager.getEditorManager().getCurrentEditor();
        if (ce != null) {
            ce.dispatchKeyEvent(ev);
        }
    }

    @Override
    public Collection<Editor> getEditorsRecursive() {
        final Collection<Editor> res;
        if (isSplit) {
            res = getArea1().getEditorsRecursive();
            res.addAll(getArea2().getEditorsRecursive());
        } else {
            res = new ArrayList<Editor>(getEditorList());
        }
        return res;

    }


    @Override
    public JPanel getView() {
        if (areaPanel == null) {
            areaPanel = new JPanel();
        }
        return areaPanel;
    }

    @Override
    public WorkbenchManager getManager() {
        return manager;
    }

    @Override
    public ClcTabbedPane getTabs() {
        return editorPanel;
    }


    /**
     * Builds the context menu tree once: File (save, export graphics, print), Edit (undo/redo plus
     * a Copy area with cut, copy, paste, delete), View, Toolbox, Select Tab and Show View. Every
     * call, including the first, then refreshes the Select Tab and Show View entries before
     * returning the group.
     */
    public ActionGroup getContextActionGroup() {
        if (contextGroup == null) {
            contextGroup = new ActionGroup(manager, "tab.contextmenu", "void", ActionGroup.AREATYPE, null);
            contextGroup.setPreferredMenuLocation(20);
            final ActionGroup fileGroup =
                    new ActionGroup(manager, "editorarea.file", "File", ActionGroup.SUBMENUTYPE, contextGroup);
            final ActionGroup editGroup =
                    new ActionGroup(manager, "editorarea.edit", "Edit", ActionGroup.SUBMENUTYPE, contextGroup);
            editGroup.addActionGroup(StaticActionGroupDefinitions.EDIT_UNDO_REDO_GROUP);

            final ActionGroup viewGroup =
                    new ActionGroup(manager, "editorarea.view", "View", ActionGroup.SUBMENUTYPE, contextGroup);
            final ActionGroup copyGroup =
                    new ActionGroup(manager, "editorarea.copy", "Copy", ActionGroup.AREATYPE, editGroup);
            final ActionGroup analyzeGroup =
                    new ActionGroup(manager, "editorarea.analyze", "Toolbox", ActionGroup.SUBMENUTYPE, contextGroup);

            selectTabGroup = new ActionGroup(manager, "editorarea.navigateTabs", "Select Tab",
                    ActionGroup.SUBMENUTYPE, contextGroup);
            // Select Tab lists tabs in tab order, so sorting is turned off.
            selectTabGroup.setShouldSortActions(false);

            showViewGroup = new ActionGroup(manager, "editorarea.show", "Show View", ActionGroup.SUBMENUTYPE,
                    contextGroup);


            analyzeGroup.addActionGroup(StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP);

            copyGroup.addAction(manager.getActionManager().getCutAction());
            copyGroup.addAction(manager.getActionManager().getCopyAction());
            copyGroup.addAction(manager.getActionManager().getPasteAction());
            copyGroup.addAction(manager.getActionManager().getDeleteAction());

            fileGroup.addAction(manager.getActionManager().getAction("save_action"));
            fileGroup.addAction(manager.getActionManager().getAction("exportgraphics_action"));
            fileGroup.addAction(manager.getActionManager().getAction("print_action"));

            viewGroup.addActionGroup(StaticActionGroupDefinitions.VIEW_SPLIT_GROUP);
            viewGroup.addActionGroup(StaticActionGroupDefinitions.VIEW_MAXIMIZE_GROUP);
            viewGroup.addActionGroup(StaticActionGroupDefinitions.VIEW_FIT_ZOOM_GROUP);


        }

        // Refreshed on every request so the menu reflects the current tabs and the current editor
        // at the moment it opens.
        updateSelectTabAndShowViewGroups();

        return contextGroup;
    }

    /**
     * Select Tab gets one SelectEditorAction per editor of the workspace's current editor area,
     * which need not be this area. Show View gets one OpenWithEditorAction per editor suitable for
     * the current editor's object types, each opening the current editor's object. Both groups are
     * emptied first, so entries never pile up across calls. Navigation keys are also re-registered
     * here.
     */
    private void updateSelectTabAndShowViewGroups() {
        setupNavigationKeys();
        if (selectTabGroup != null) {
            selectTabGroup.clearActions();
            selectTabGroup.clearChildGroups();
            for (final Editor editor : manager.getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea()
                    .getEditorList()) {
                final ClcAction action = new SelectEditorAction(editor);
                action.init(manager);
                action.setEnabled(true);
                selectTabGroup.addAction(action);
            }
        }

        if (showViewGroup != null) {
            showViewGroup.clearActions();
            showViewGroup.clearChildGroups();

            final EditorManager editorManager = manager.getEditorManager();
            final Editor currentEditor = editorManager.getCurrentEditor();
            if (currentEditor != null) {
                final Class<?>[] editingObjectTypes = currentEditor.getCurrentObjectTypes();

                // A one-element array holding the current editor's main object, shared by every
                // Show View action built below.
                final ClcObject[] objs = {currentEditor.getObject()};
                final Collection<Editor> editorCol = editorManager.getSuitableEditors(editingObjectTypes);
                for (final Editor editor : editorCol) {
                    final ClcAction action = new OpenWithEditorAction(editor, objs, true);
                    action.init(manager);
                    action.setEnabled(true);
                    showViewGroup.addAction(action);
                }
            }
        }
    }

    /**
     * Popup group for the tab strip: the context group, a find entry and the static file-close
     * group; built lazily by getTabActionGroup.
     */
    private ActionGroup tabGroup = null;

    /**
     * Built once; every call refreshes Select Tab and Show View so the popup shows the current
     * state.
     */
    public ActionGroup getTabActionGroup() {
        if (tabGroup == null) {
            tabGroup = new ActionGroup(manager, "tab.group", "void", ActionGroup.AREATYPE, null);
            tabGroup.addActionGroup(getContextActionGroup());
            final ActionGroup findGroup = new ActionGroup(manager, "tab.find", "void", ActionGroup.AREATYPE, tabGroup);
            findGroup.setPreferredMenuLocation(20);
            findGroup.addAction(manager.getActionManager().getAction("find_object"));
            tabGroup.addActionGroup(StaticActionGroupDefinitions.FILE_CLOSE_GROUP);

        }

        updateSelectTabAndShowViewGroups();

        return tabGroup;
    }

    /**
     * Adds the tab pane's mouse handling (current-area tracking, popups, find shortcut) and a
     * change listener that keeps editorHistory ordered by selection.
     */
    private void initMenu() {
        editorPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(final MouseEvent e) {
                // Any press on the tabs makes this area current, and then the selected tab's
                // editor becomes the manager's current editor before a popup may open.
                workspace.setCurrentEditorArea(EditorAreaImpl.this);
                final int selectedIndex = editorPanel.getSelectedIndex();
                if (selectedIndex >= 0) {
                    manager.getEditorManager().setCurrentEditor(getEditorForTab(selectedIndex));
                    // The popup trigger is checked on both press and release, because Swing
                    // platforms differ in which of the two events reports it.
                    if (e.isPopupTrigger()) {
                        handlePopupTrigger(e);
                    }
                } else {
                    LOGGER.trace("No tab currently selected, ignoring mouse click");
                }
            }

            @Override
            public void mouseReleased(final MouseEvent e) {
                if (e.isPopupTrigger()) {
                    handlePopupTrigger(e);
                }
            }

            @Override
            public void mouseClicked(final MouseEvent e) {
                // Alt or Ctrl/Cmd plus a left click on the tabs runs the find_object action with
                // the tab pane as the event source.
                if ((e.isAltDown() || Platform.isControlOrCommandDown(e)) && e.getButton() == MouseEvent.BUTTON1) {
                    manager.getActionManager().getAction("find_object")
                            .actionPerformed(new ActionEvent(e.getSource(), 0, ""));
                }
            }

            private void handlePopupTrigger(final MouseEvent e) {
                // A click inside a tab's close box never opens the menu. The copy action is
                // disabled before the popup is built.
                if (!editorPanel.isCoordinatesInCloseRect(e.getX(), e.getY())) {
                    manager.getActionManager().getCopyAction().setEnabled(false);
                    final JPopupMenu popup = getTabActionGroup().getPopup();
                    // The nested invokeLater shows the popup two event-queue turns later, after
                    // events already queued, and any posted while the first runnable runs, have
                    // been handled.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            SwingUtilities.invokeLater(new Runnable() {

                                @Override
                                public void run() {
                                    popup.show(editorPanel, e.getX(), e.getY());
                                }
                            });
                        }
                    });
                }
            }
        });

        // Each tab selection change moves the newly selected editor to the top of editorHistory;
        // editors already cleaned up are skipped so they do not re-enter the history.
        editorPanel.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(final ChangeEvent e) {
                if (getCurrentEditor() != null && !getCurrentEditor().isCleanedUp()) {
                    editorHistory.removeElement(getCurrentEditor());
                    editorHistory.push(getCurrentEditor());
                }
            }
        });
    }

    /**
     * Runs the shared closeview_action with the tab pane as the event source; if no such action is
     * registered the click does nothing.
     */
    private void closeTab(final MouseEvent e) {
        final ClcAction action = manager.getActionManager().getAction("closeview_action");
        if (action != null) {
            action.actionPerformed(new ActionEvent(e.getSource(), 0, ""));
        }
    }

    /**
     * Removes and cleans up every editor in this subtree. removeAllEditors passes saveIfDirty
     * false, so no save prompt is shown for any editor.
     */
    private void cleanUpAllEditors() {
        if (isSplit()) {
            area1.cleanUpAllEditors();
            area2.cleanUpAllEditors();
        } else {
            removeAllEditors(true);
        }
    }

    public ClcStack<Editor> getEditorHistory() {
        return editorHistory;
    }

    /**
     * Replaces the stack by reference; splitArea and fusionateArea use it to hand a copied history
     * to the area that now holds the editors.
     */
    public void setEditorHistory(final ClcStack<Editor> editorHistory) {
        this.editorHistory = editorHistory;
    }

    /**
     * TOPSPLIT and BOTTOMSPLIT give a vertical split, any other type a horizontal one. For
     * TOPSPLIT and LEFTSPLIT area2 goes on the top/left side, otherwise on the bottom/right, so
     * with moveCurrentEditor the current editor, which goes into area2, lands on the requested
     * side. Example: TOPSPLIT puts area2 above and area1 below.
     */
    @Override
    public void splitArea(final AreaSplitType splitType, final boolean moveCurrentEditor) {
        getView().remove(editorPanel);
        isSplit = true;

        area1 = new EditorAreaImpl(manager, this, workspace, frame);
        area2 = new EditorAreaImpl(manager, this, workspace, frame);

        if (splitType == AreaSplitType.TOPSPLIT || splitType == AreaSplitType.BOTTOMSPLIT) {
            splitOrientation = JSplitPane.VERTICAL_SPLIT;
        } else {
            splitOrientation = JSplitPane.HORIZONTAL_SPLIT;
        }

        splitter = new JSplitPane(splitOrientation);
        // The divider is placed later through invokeLater, once the view has its laid-out size.
        setDividerLocation(splitOrientation);


        if (splitType == AreaSplitType.TOPSPLIT || splitType == AreaSplitType.LEFTSPLIT) {
            splitter.setLeftComponent(area2.getView());
            splitter.setRightComponent(area1.getView());
        } else {
            splitter.setLeftComponent(area1.getView());
            splitter.setRightComponent(area2.getView());
        }

        Editor activateEditor = null;
        if (moveCurrentEditor) {
            final Editor curEditor = getCurrentEditor();
            activateEditor = curEditor;
            // Editors are removed from the end backwards, with the current one going straight into
            // area2. The others are collected in reverse and re-added from the end, so area1 keeps
            // the original order. Example: tabs A, B, C with B current: removal order C, B, A
            // gives tmpEList [C, A], and re-adding from the end gives area1 the tabs A, C.
            final List<Editor> tmpEList = new ArrayList<Editor>();
            final List<EditorView> tmpWList = new ArrayList<EditorView>();
            // The history is copied before the loop because removeEditor strips entries from this
            // area's history. The copy without the moved editor becomes area1's history, and
            // setCurrentEditor() then selects its top entry.
            ClcStack<Editor> oldEditorHistory = (getEditorHistory()).createCopy();
            for (int i = editorList.size() - 1; i >= 0; i--) {
                final Editor editor = editorList.get(i);
                EditorView oldEditorView = getEditorViewFromEditor(editor);
                // With doCleanup false the editor and its views survive removal, so they can be
                // re-added to a child area.
                removeEditor(editor, false);
                if (editor == curEditor) {
                    area2.addEditor(editor);
                    area2.transferViewEditors(editor, oldEditorView);
                } else {
                    tmpEList.add(editor);
                    tmpWList.add(oldEditorView);
                }
            }
            for (int i = tmpEList.size() - 1; i >= 0; i--) {
                final Editor editor = tmpEList.get(i);
                area1.addEditor(editor);
                area1.transferViewEditors(editor, tmpWList.get(i));
            }

            oldEditorHistory.removeElement(curEditor);
            area1.setEditorHistory(oldEditorHistory);
            area1.setCurrentEditor();
            workspace.setCurrentEditorArea(area2);
        }

        getView().add(splitter, BorderLayout.CENTER);
        getView().revalidate();
        // Forces a synchronous repaint of the whole area after the layout change.
        getView().paintImmediately(getView().getBounds());
        fireEmpty(false);
        // The split area holds no tabs of its own, so its history is emptied. The moved editor is
        // then selected by searching the children (area1, then area2) and ends up on top of
        // area2's history.
        editorHistory.clear();
        if (activateEditor != null) {
            setCurrentEditor(activateEditor);
        }
    }

    /**
     * Appends the editor at the end of this area's tabs.
     */
    public void transferEditorFromArea(final EditorArea oldArea, final Editor editor) {
        transferEditorFromArea(oldArea, editor, -1);
    }

    /**
     * The old EditorView is fetched before removal because removeEditor drops its tab. Removal
     * with doCleanup false never prompts, even for dirty objects, because the prompt paths need
     * doCleanup. tabIndex -1 appends; any other value inserts at that index. The old and new area
     * may be the same, which setCurrentEditorTabIndex uses to move a tab.
     */
    private void transferEditorFromArea(final EditorArea oldArea, final Editor editor, int tabIndex) {
        EditorView oldView = null;
        if (oldArea instanceof EditorAreaImpl) {
            oldView = ((EditorAreaImpl) oldArea).getEditorViewFromEditor(editor);
        }

        oldArea.removeEditor(editor, false);
        addEditor(editor, tabIndex);

        if (oldView != null) {
            transferViewEditors(editor, oldView);
        }
    }

    /**
     * Returns the EditorView of the tab showing the editor's component, or null when no tab shows
     * it.
     */
    private EditorView getEditorViewFromEditor(final Editor editor) {
        final int tabForEditor = getTabIndexForEditor(editor);
        if (tabForEditor == -1) {
            return null;
        }

        return (EditorView) editorPanel.getComponentAt(tabForEditor);
    }

    /**
     * Moves the alternative editors already created for the old tab, keyed by editor class, into
     * the new tab's map, so switching through the labels reuses them. The entry for the editor's
     * own class is dropped from the old map first; the new view already holds that editor from its
     * constructor. The editor must already have a tab in this area, so callers add it before
     * calling this.
     */
    private void transferViewEditors(final Editor editor, final EditorView oldEditorView) {
        if (oldEditorView == null) {
            return;
        }

        final EditorView newEditorView = getEditorViewFromEditor(editor);

        oldEditorView.getEditorViewMap().remove(editor.getClass());
        newEditorView.getEditorViewMap().putAll(oldEditorView.getEditorViewMap());
    }

    /**
     * Selects the editor on top of the history; an empty history leaves the selection unchanged.
     */
    private void setCurrentEditor() {
        if (editorHistory.size() > 0) {
            setCurrentEditor(editorHistory.peek());
        }
    }

    /**
     * A leaf makes itself the workspace's current area and reports true. A split area asks area1
     * first and asks area2 only when area1 reports false.
     */
    @Override
    public boolean setCurrentArea() {
        if (isSplit()) {
            if (!area1.setCurrentArea()) {
                return area2.setCurrentArea();
            }
            return false;
        } else {
            workspace.setCurrentEditorArea(this);
            return true;
        }
    }

    /**
     * Numeric-orientation form used by setUserState: area1 is always the left/top side. With
     * moveCurrentEditor the current editor goes to area2 and all others keep their order in area1.
     * Example: tabs A, B, C with B current give area1 A, C and area2 B. area2 always becomes the
     * current area.
     */
    @Override
    public void splitArea(final int orientation, final boolean moveCurrentEditor) {
        getView().remove(editorPanel);
        isSplit = true;
        splitOrientation = orientation;

        area1 = new EditorAreaImpl(manager, this, workspace, frame);
        area2 = new EditorAreaImpl(manager, this, workspace, frame);
        splitter = new JSplitPane(orientation);
        setDividerLocation(orientation);
        splitter.setLeftComponent(area1.getView());
        splitter.setRightComponent(area2.getView());

        if (moveCurrentEditor) {
            final Editor curEditor = getCurrentEditor();
            // Always takes index 0, because each removeEditor call takes that editor out of
            // editorList and shrinks the list.
            while (!editorList.isEmpty()) {
                final Editor editor = editorList.get(0);
                EditorView oldEditorView = getEditorViewFromEditor(editor);
                removeEditor(editor, false);
                if (editor == curEditor) {
                    area2.addEditor(editor);
                    area2.transferViewEditors(editor, oldEditorView);
                } else {
                    area1.addEditor(editor);
                    area1.transferViewEditors(editor, oldEditorView);
                }
            }
        }
        fireEmpty(false);

        getView().add(splitter, BorderLayout.CENTER);
        workspace.setCurrentEditorArea(area2);
        getView().revalidate();
        getView().repaint();
        editorHistory.clear();
    }

    /**
     * Runs later on the event thread so the view has its final size, then places the divider at
     * half of it. Example: a horizontal split of an 800-pixel-wide view puts the divider at 400.
     */
    private void setDividerLocation(final int orientation) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (orientation == JSplitPane.HORIZONTAL_SPLIT) {
                    splitter.setDividerLocation(getView().getWidth() / 2);
                } else {
                    splitter.setDividerLocation(getView().getHeight() / 2);
                }
            }
        });
    }

    /**
     * The component that currently fills this area; fusionateArea lifts a child's splitter into
     * its parent through this.
     */
    public JComponent getComponent() {
        if (isSplit()) {
            return splitter;
        } else {
            return editorPanel;
        }
    }

    /**
     * Replaces everything in the area's panel with the given component.
     */
    public void setComponent(final JComponent c) {
        getView().removeAll();
        getView().add(c, BorderLayout.CENTER);
        getView().revalidate();
        getView().repaint();
    }

    /**
     * Empties the menu groups and the history and recurses into both children; it does not remove
     * any editor. The tab pane itself is cleaned only for child areas, so the root keeps a usable
     * tab pane for clearWholeArea.
     */
    public void cleanup() {
        if (selectTabGroup != null) {
            selectTabGroup.clearActions();
            selectTabGroup.clearChildGroups();
        }
        if (showViewGroup != null) {
            showViewGroup.clearActions();
            showViewGroup.clearChildGroups();
        }
        if (editorHistory != null) {
            editorHistory.clear();
        }
        if (getParentArea() != null) {
            editorPanel.cleanup();
        }
        if (area1 != null) {
            area1.cleanup();
        }
        if (area2 != null) {
            area2.cleanup();
        }
    }

    /**
     * Handles three shapes. If both children are leaves, their editors are merged into this area.
     * If one child is split and the other is an empty leaf, the split child's children are lifted
     * up into this area and the intermediate area is dropped. In every other shape, such as both
     * children split or a split child beside a non-empty leaf, nothing changes.
     */
    @Override
    public void fusionateArea() {
        if (isSplit()) {
            EditorArea curArea = workspace.getCurrentEditorArea();
            if (!area1.isSplit() && !area2.isSplit()) {
                // Normal case
                final List<Editor> editorList1 = area1.getEditors();
                final List<Editor> editorList2 = area2.getEditors();
                // isSplit must be false before addEditor below, otherwise addEditor would route
                // every editor back into area1.
                isSplit = false;
                ArrayList<EditorView> tempWList = new ArrayList<EditorView>();
                ArrayList<Editor> tempEList = new ArrayList<Editor>();
                // The merged history is area1's copy with area2's copy pushed on top; it replaces
                // the history built by the addEditor calls at the end.
                ClcStack<Editor> oldHistory = (area1.getEditorHistory()).createCopy();
                oldHistory.pushStack((area2.getEditorHistory()).createCopy());

                // The lists are the children's live lists; walking them backwards keeps earlier
                // indices valid while removeEditor shrinks them.
                for (int i = editorList1.size() - 1; i >= 0; i--) {
                    final Editor editor = editorList1.get(i);
                    tempWList.add(area1.getEditorViewFromEditor(editor));
                    area1.removeEditor(editor, false);
                    tempEList.add(editor);
                }

                for (int i = editorList2.size() - 1; i >= 0; i--) {
                    final Editor editor = editorList2.get(i);
                    tempWList.add(area2.getEditorViewFromEditor(editor));

                    area2.removeEditor(editor, false);
                    tempEList.add(editor);
                }

                // Re-adding from the end of tempEList puts area2's editors first in their order,
                // then area1's. Example: area1 [A, B] and area2 [C, D] give tempEList [B, A, D,
                // C], re-added as C, D, A, B.
                for (int i = tempEList.size() - 1; i >= 0; i--) {
                    final Editor editor = tempEList.get(i);
                    addEditor(editor);
                    transferViewEditors(editor, tempWList.get(i));
                }

                // If the current area was one of the merged children, this area takes over as
                // current.
                if (curArea == area1 || curArea == area2) {
                    workspace.setCurrentEditorArea(this);
                }

                getView().remove(splitter);
                getView().add(editorPanel, BorderLayout.CENTER);
                getView().revalidate();
                getView().repaint();
                area1.cleanup();
                area2.cleanup();
                this.setEditorHistory(oldHistory);
            } else if (area1.isSplit() && !area2.isSplit() && area2.getEditors().size() == 0) {
                // This area adopts area1's splitter and its two children, which are reparented
                // here; area1 itself and the empty area2 are dropped.
                splitter = area1.getSplitter();
                EditorAreaImpl newArea1 = (EditorAreaImpl) area1.getArea1();
                EditorAreaImpl newArea2 = (EditorAreaImpl) area1.getArea2();
                newArea1.setParentArea(this);
                newArea2.setParentArea(this);
                // If the dropped empty child was current, the first leaf of the lifted subtree
                // becomes current.
                if (curArea == area2) {
                    area1.setCurrentRecursively();
                }
                setComponent(area1.getComponent());
                area2 = newArea2;
                area1 = newArea1;
            } else if (area2.isSplit() && !area1.isSplit() && area1.getEditors().size() == 0) {
                splitter = area2.getSplitter();
                EditorAreaImpl newArea1 = (EditorAreaImpl) area2.getArea1();
                EditorAreaImpl newArea2 = (EditorAreaImpl) area2.getArea2();
                newArea1.setParentArea(this);
                newArea2.setParentArea(this);
                if (curArea == area1) {
                    area2.setCurrentRecursively();
                }
                setComponent(area2.getComponent());
                area1 = newArea1;
                area2 = newArea2;
            }
        }
    }

    /**
     * Descends through area1 at each level, so the first (left or top) leaf becomes the current
     * area.
     */
    @Override
    public void setCurrentRecursively() {
        if (isSplit()) {
            getArea1().setCurrentRecursively();
        } else {
            workspace.setCurrentEditorArea(this);
        }
    }

    @Override
    public JSplitPane getSplitter() {
        return splitter;
    }

    @Override
    public EditorArea getArea1() {
        return area1;
    }

    @Override
    public EditorArea getArea2() {
        return area2;
    }

    @Override
    public EditorArea getParentArea() {
        return parentEditorArea;
    }

    /**
     * Used by fusionateArea when grandchild areas are lifted to this area.
     */
    public void setParentArea(final EditorArea area) {
        parentEditorArea = area;
    }

    /**
     * Only reacts when a direct child has no editors; it then fuses and selects the top of the
     * resulting history.
     */
    @Override
    public void fusionateIfEmpty() {
        if (isSplit() && (area1.getEditors().size() == 0 || area2.getEditors().size() == 0)) {

            fusionateArea();
            setCurrentEditor();
        }
    }

    /**
     * Children are handled first, so empty nested areas collapse bottom-up before this level
     * checks its own children.
     */
    @Override
    public void fusionateIfEmptyRecursively() {
        if (isSplit()) {
            area1.fusionateIfEmptyRecursively();
            area2.fusionateIfEmptyRecursively();
            fusionateIfEmpty();
        }
    }

    /**
     * Only this area's own tabs; the menu groups are refreshed once after all removals.
     */
    @Override
    public void removeAllEditors(final boolean cleanup) {
        removeAllEditorsNoGroupUpdate(cleanup, false);
        updateSelectTabAndShowViewGroups();
    }

    /**
     * Also empties every descendant area, then refreshes the groups once.
     */
    @Override
    public void removeAllEditorsRecursively(final boolean cleanup) {
        removeAllEditorsNoGroupUpdate(cleanup, true);
        updateSelectTabAndShowViewGroups();
    }

    /**
     * Passes saveIfDirty false, so no save prompt is shown. In that case removeEditor always
     * returns true, and every editor's history entry is removed.
     */
    private void removeAllEditorsNoGroupUpdate(final boolean cleanup, final boolean recursive) {
        if (recursive) {
            if (area1 != null) {
                area1.removeAllEditorsNoGroupUpdate(cleanup, true);
            }
            if (area2 != null) {
                area2.removeAllEditorsNoGroupUpdate(cleanup, true);
            }
        }
        for (int i = editorList.size() - 1; 0 <= i; i--) { // iterate backwards, removal shrinks the list
            final Editor editor = editorList.get(i);
            if (removeEditor(editor, cleanup, false)) {
                editorHistory.removeElement(editor);
            }
        }
    }

    /**
     * Has an empty body in this class, so the empty and non-empty notifications sent by addEditor,
     * doRemoveStuff, the splits and clearWholeArea have no effect here.
     */
    @Override
    public void fireEmpty(final boolean isEmtpy) {
    }

    /**
     * Matches by the component of each tab view's current editor, not by the editor object itself.
     * A NullPointerException anywhere in the scan, such as from a cleaned-up view whose current
     * editor is null, ends the search with -1.
     */
    @Override
    public int getTabIndexForEditor(final Editor editor) {
        try {
            for (int i = 0; i < editorPanel.getTabCount(); i++) {
                if (((EditorView) editorPanel.getComponentAt(i)).getCurrentEditorInView().getComponent() == editor
                        .getComponent()) {
                    return i;
                }
            }
            return -1;
        } catch (NullPointerException e) {
            return -1;
        }
    }

    @Override
    public void selectTab(final int index) {
        editorPanel.setSelectedIndex(index);
    }

    /**
     * Asks EditorIconManager for an icon keyed by the editor's class key, its menu icon and its
     * first editing object. Any Throwable, for example from an empty editing-objects array, is
     * logged and the plain menu icon is used instead.
     */
    private Icon getEditorIcon(final Editor editor) {
        try {
            return EditorIconManager.getInstance().getEditorIcon(editor.getClassKey(), editor.getMenuIcon(),
                    editor.getEditingObjects(false)[0]);
        } catch (Throwable t) {
            LOGGER.warn("", t);
        }
        return editor.getMenuIcon();
    }

    /**
     * The component of one tab. It shows the current editor (cEditor) above a row of labels, one
     * per editor that can show the same objects, with the current editor's tools panel at the
     * right. Switching through a label swaps cEditor for a cached or newly created editor of that
     * class, all within the same tab.
     */
    private class EditorView extends JPanel implements Cleanupable {
        private static final long serialVersionUID = -4088963300588205191L;

        /**
         * The editor shown in this tab; null after cleanup().
         */
        private Editor cEditor;
        /**
         * One editor instance per editor class for this tab, including the shown one; switching
         * back to a class reuses its instance instead of creating another.
         */
        private final Map<Class<?>, Editor> editorViewMap = new HashMap<Class<?>, Editor>();
        private JPanel viewIconPanel;
        private final List<ELabel> labelList = new ArrayList<ELabel>();
        /**
         * Set once by cleanup(); doRemoveStuff and EditorAreaImpl's change listener check it
         * before using the view.
         */
        private boolean isCleanedUp = false;
        private JComponent toolsPanel;
        /**
         * Holds the editor component in the center and the label/tools row at the bottom;
         * resetEditorView places it either directly in the view or inside a split pane with the
         * settings panel.
         */
        private JPanel editingPanel;

        /**
         * Rebuilds the layout whenever the shown editor's settings panel is expanded or collapsed;
         * setCEditor moves the registration to each new cEditor.
         */
        private final EditorSettingsPanelExpansionListener editorSettingsPanelExpansionListener;

        /**
         * A label for one editor class. Hover shows the hot icon. A release switches this tab to
         * that class's editor, or with Ctrl/Cmd held opens the class in a bottom split instead.
         */
        private class ELabel extends JLabel {
            /**
             * Guards against starting a second switch while one is still queued; it is reset as
             * soon as the busy runnable starts.
             */
            private final AtomicBoolean editorStartInProgress = new AtomicBoolean(false);
            private static final long serialVersionUID = -7669527956421334183L;
            private Class<?> editorClass;
            private Icon normalIcon;
            private Icon hotIcon;
            /**
             * While selected, the hot icon stays after the mouse leaves.
             */
            private boolean selected = false;

            /**
             * The given editor is only used for its icons, class and name; the editor instance
             * actually shown is created by reflection from editorClass when the label is released.
             */
            public ELabel(final Editor editor) {
                normalIcon = editor.getMenuIcon().deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL);
                hotIcon = editor.getMenuIcon().deriveIconVariant(ClcIconSize.size16, ClcIconType.HOT);

                setIcon(normalIcon);
                editorClass = editor.getClass();

                setName(editorClass.getName());

                String modifiertext = Platform.getControlOrCommandShortName();
                setToolTipText("<html>&nbsp;Show " + editor.getName() + "<br>&nbsp;(Press " + modifiertext
                        + " to split view)&nbsp;</html>");

                setBackground(ColorTools.LIGHT_BLUE);
                // The border uses the icon panel's background so it is invisible until select
                // draws a theme-colored one, without changing the label's size. This requires
                // viewIconPanel to exist before any label is created.
                setBorder(BorderFactory.createLineBorder(viewIconPanel.getBackground()));
                addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseEntered(final MouseEvent e) {
                        super.mouseEntered(e);
                        setHotIcon();
                    }

                    @Override
                    public void mouseExited(final MouseEvent e) {
                        super.mouseExited(e);
                        if (!selected) {
                            setNormalIcon();
                        }
                    }


                    @Override
                    public void mouseReleased(final MouseEvent e) {
                        super.mouseClicked(e);
                        if (editor.getMenuIcon().getIconHeight() == 0) // Editor can not be opened otherwise
                        {
                            return;
                        }
                        // compareAndSet fails while a start is pending, so releases arriving
                        // before the busy runnable runs are ignored.
                        if (!editorStartInProgress.compareAndSet(false, true)) {
                            return;
                        }

                        BusyWindow.showBusyMessage("Loading...", getFrame(), new Runnable() {
                            @Override
                            public void run() {
                                editorStartInProgress.set(false);
                                workspace.setCurrentEditorArea(EditorAreaImpl.this);
                                // The area's selected editor, read on the busy thread path; if
                                // there is none the switch is abandoned.
                                final Editor oldEditor = getCurrentEditor();
                                if (oldEditor == null) {
                                    // FIXME: Why does this happen?
                                    return;
                                }

                                // Read before any swap, so the state can be handed to the editor
                                // being switched to.
                                final Serializable oldEditorState = oldEditor.getUserState();

                                // With Ctrl/Cmd held, a fresh instance receives the user state and
                                // opens the view's editing objects through doBottomSplit; this tab
                                // is left unchanged. Null editing objects open nothing.
                                if (Platform.isControlOrCommandDown(e)) {
                                    try {
                                        final Editor ed = (Editor) editorClass.getDeclaredConstructor().newInstance();
                                        transferUserState(oldEditor, oldEditorState, ed);
                                        final ClcObject[] currentObjects = cEditor.getEditingObjects(false);
                                        if (currentObjects != null) {
                                            doBottomSplit(currentObjects, ed);
                                        }
                                    } catch (Exception e1) {
                                        ((GuiExceptionHandler) manager.getExceptionHandlerRegister().getHandler(
                                                e1.getClass())).showOperationFailedDialog(getFrame(), e1,
                                                "Failed to open editor", "Could not create editor");
                                    }
                                    return;
                                }

                                // Reuses the instance cached for this class when there is one.
                                Editor ed = editorViewMap.get(editorClass);
                                if (ed == null) {
                                    try {
                                        // A new editor is built through the no-argument
                                        // constructor, initialized from cEditor and its current
                                        // objects, and given the shared key listener. On any
                                        // exception a partly built editor is cleaned up and set to
                                        // null, so nothing is swapped and an error dialog is
                                        // shown.
                                        ed = (Editor) editorClass.getDeclaredConstructor().newInstance();
                                        transferUserState(oldEditor, oldEditorState, ed);
                                        final ClcObject[] currentObjects = cEditor.getCurrentObjects();
                                        final EditorInitInput editorInitInput =
                                                EditorInitInput.begin().inheritFrom(cEditor).objects(currentObjects)
                                                        .finish();
                                        ed.init(editorInitInput);
                                        for (final ClcObject currentObject : currentObjects) {
                                            currentObject.decreaseUsage();
                                        }

                                        attachKeyListenerToEditor(ed);
                                    } catch (Exception e1) {
                                        if (ed != null) {
                                            ed.cleanup();
                                            ed = null;
                                        }

                                        ((GuiExceptionHandler) manager.getExceptionHandlerRegister().getHandler(
                                                e1.getClass())).showOperationFailedDialog(getFrame(), e1,
                                                "Failed to open editor", "Could not create editor");
                                    }

                                }

                                if (ed != null) {
                                    // Map.put returns the previous value, which equals ed only
                                    // when ed was the cached instance. A reused editor therefore
                                    // gets the old editor's state here, while a new one already
                                    // got it during creation.
                                    if (editorViewMap.put(editorClass, ed) == ed) {
                                        transferUserState(oldEditor, oldEditorState, ed);
                                    }
                                    // Swaps the shown editor inside this view, highlights its
                                    // label, makes it current in the manager and the area, and
                                    // rebinds the dirty listener to it.
                                    replaceEditor(ed);
                                    updateLabels();

                                    manager.getEditorManager().setCurrentEditor(ed);
                                    setCurrentEditor(ed);
                                    doDirtyStuff(ed);
                                    // Focus is requested only after the swap has been laid out.
                                    SwingUtilities.invokeLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (cEditor != null) {
                                                cEditor.requestFocus();
                                            }
                                        }
                                    });

                                    // Replaces the old editor in editorList at the same index,
                                    // keeping tab order, and moves the new one to the top of the
                                    // history. The old editor stays cached in editorViewMap under
                                    // its class.
                                    for (int j = 0; j < editorList.size(); j++) {
                                        if (editorList.get(j) == oldEditor) {
                                            editorList.set(j, ed);
                                            editorHistory.removeElement(oldEditor);
                                            editorHistory.removeElement(ed);
                                            editorHistory.push(ed);
                                            return;
                                        }
                                    }
                                }
                            }

                            // State is transferred only when the source editor reports a changed
                            // user state.
                            private void transferUserState(final Editor srcEditor, final Serializable state,
                                    final Editor dstEditor) {
                                if (srcEditor.hasChangedUserState()) {
                                    dstEditor.transferUserStateFrom(srcEditor.getClass(), state);
                                }
                            }


                        });


                    }

                });

            }

            private void setNormalIcon() {
                setIcon(normalIcon);
            }

            private void setHotIcon() {
                setIcon(hotIcon);
            }

            public Class<?> getEditorClass() {
                return editorClass;
            }

            /**
             * Selected labels get a theme-colored border and the hot icon; unselected ones get a
             * background-colored border and the normal icon.
             */
            public void select(final boolean doSelect) {
                selected = doSelect;
                if (doSelect) {
                    setBorder(BorderFactory.createLineBorder(ClcThemeColor.getThemeColor()));
                    setHotIcon();
                } else {
                    setBorder(BorderFactory.createLineBorder(viewIconPanel.getBackground()));
                    setNormalIcon();
                }
            }

        }

        /**
         * A null argument is ignored and the current editor stays. The listener is removed before
         * it is added, so the new editor never holds it twice. All cached editors are marked not
         * front-most, then only the new one is marked front-most.
         */
        private void setCEditor(final Editor cEditor) {
            if (cEditor != null) {
                cEditor.removeEditorSettingsPanelExpansionListener(editorSettingsPanelExpansionListener);
                this.cEditor = cEditor;
                cEditor.addEditorSettingsPanelExpansionListener(editorSettingsPanelExpansionListener);
                for (final Editor editor : editorViewMap.values()) {
                    editor.setFrontMost(false);
                }
                this.cEditor.setFrontMost(true);
            }
        }

        /**
         * Order matters: viewIconPanel is created before the labels because their borders read its
         * background, and the expansion listener exists before setCEditor registers it.
         * updateLabels and resetEditorView run last, once the map and the panels are filled.
         */
        public EditorView(final Editor initialEditor) {
            setName("editor.area");
            this.setLayout(new BorderLayout());
            editingPanel = new JPanel();
            editingPanel.setLayout(new BorderLayout());
            editingPanel.add(initialEditor.getComponent(), BorderLayout.CENTER);

            viewIconPanel = new JPanel(new BorderLayout());
            viewIconPanel.setName("viewIconPanel");

            this.editorSettingsPanelExpansionListener = new EditorSettingsPanelExpansionListener() {

                @Override
                public void expansionChanged(final boolean isExpanded) {
                    resetEditorView();
                }

            };

            setCEditor(initialEditor);
            // Suitable editors for the initial editor's object types; the returned list is sorted
            // in place with EDITOR_COMPARATOR, so it must be modifiable.
            final Class<?>[] editingObjectTypes = cEditor.getCurrentObjectTypes();
            final List<Editor> editorCol =
                    manager.getEditorManager().getSuitableEditors(editingObjectTypes);

            Collections.sort(editorCol, EDITOR_COMPARATOR);
            final JPanel labelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
            labelPanel.setName("label.panel");

            for (Editor editor : editorCol) {
                final ELabel l = new ELabel(editor);
                labelList.add(l);
                labelPanel.add(l);
            }

            viewIconPanel.add(labelPanel, BorderLayout.WEST);

            toolsPanel = initialEditor.getToolsPanel();
            viewIconPanel.add(toolsPanel, BorderLayout.EAST);
            // The initial editor is cached under its own class, so its label switches back to this
            // same instance.
            editorViewMap.put(initialEditor.getClass(), initialEditor);

            editingPanel.add(viewIconPanel, BorderLayout.SOUTH);
            updateLabels();
            resetEditorView();



        }

        /**
         * Swaps the shown editor component and the tools panel on the right for those of the given
         * editor, then rebuilds the layout.
         */
        public void replaceEditor(final Editor editor) {

            editingPanel.remove(cEditor.getComponent());
            setCEditor(editor);
            editingPanel.add(cEditor.getComponent(), BorderLayout.CENTER);
            viewIconPanel.remove(toolsPanel);
            toolsPanel = cEditor.getToolsPanel();
            viewIconPanel.add(toolsPanel, BorderLayout.EAST);

            resetEditorView();

            this.revalidate();
            this.repaint();
        }

        /**
         * Rebuilds the view's children. Without editor settings, the editing panel fills the view.
         * With settings expanded, a split pane puts the editing panel left and a titled settings
         * panel right, and the title icon collapses it. With settings collapsed, an expand icon
         * sits at the east edge. removeAll drops focus, so when cEditor is the workspace's current
         * objects container the last focus owner is remembered and given focus back later.
         */
        private void resetEditorView() {
            final JComponent currentFocus;

            if (manager.getWorkspaceManager().getCurrentObjectsContainer() == cEditor) {
                currentFocus = manager.getMainFrame().getLatestFocusOwnerInCurrentObjectsContainer();
            } else {
                currentFocus = null;
            }

            try {
                removeAll();
                if (!cEditor.hasEditorSettings()) {
                    this.add(editingPanel, BorderLayout.CENTER);
                    return;
                } else {
                    if (cEditor.isEditorSettingsPanelExpanded()) {
                        final JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
                        // Weight 1.0 gives all extra width on resize to the editing side, so the
                        // settings panel keeps its width.
                        splitPane.setResizeWeight(1.0);
                        splitPane.setLeftComponent(editingPanel);
                        final JPanel settingsPanel = new JPanel();
                        settingsPanel.setName("settings.panel");
                        settingsPanel.setLayout(new BorderLayout());
                        // Keeps the settings panel from being dragged narrower than the width the
                        // Editor type declares.
                        settingsPanel.setMinimumSize(new Dimension(Editor.EDITOR_SETTINGS_PANEL_MINIMUM_WIDTH,
                                Integer.MAX_VALUE));
                        final JComponent settingsHeader =
                                TitlePanel.build(cEditor.getSideTitle() + " Settings")
                                        .setLeftOfTitleIcon(EXPANDED_SETTINGS_ICON)
                                        .setLeftOfTitleClickedRunner(new Runnable() {
                                            @Override
                                            public void run() {
                                                cEditor.setEditorSettingsPanelExpanded(false);
                                                resetEditorView();
                                            }
                                        }).setLeftOfTitleTooltip("Hide side panel").finish();
                        settingsPanel.add(settingsHeader, BorderLayout.NORTH);
                        settingsPanel.add(cEditor.getEditorSettingsPanel(), BorderLayout.CENTER);
                        settingsPanel.add(cEditor.getEditorSettingsTools(), BorderLayout.SOUTH);
                        splitPane.setRightComponent(settingsPanel);
                        this.add(splitPane, BorderLayout.CENTER);
                    } else {
                        this.add(editingPanel, BorderLayout.CENTER);
                        final JLabel expandLabel = new ClcIconLabel(COLLAPSED_SETTINGS_ICON, new Runnable() {
                            @Override
                            public void run() {
                                cEditor.setEditorSettingsPanelExpanded(true);
                                resetEditorView();
                            }
                        });
                        expandLabel.setToolTipText("Show side panel");
                        expandLabel.setName("show.side.panel");
                        final JPanel expandPanel = new JPanel(new BorderLayout());
                        expandPanel.add(expandLabel, BorderLayout.NORTH);
                        this.add(expandPanel, BorderLayout.EAST);
                    }
                }

                this.revalidate();
                this.repaint();
            } finally {
                // In a finally block so focus is restored even after the early return for editors
                // without settings; it only applies if cEditor is still the current objects
                // container.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        if (cEditor == manager.getWorkspaceManager().getCurrentObjectsContainer()
                                && currentFocus != null) {
                            currentFocus.requestFocus();
                        }
                    }
                });
            }
        }

        /**
         * Exactly one label is selected when cEditor's class equals a label's class; labels
         * compare classes by identity.
         */
        private void updateLabels() {
            for (final ELabel eLabel : labelList) {
                eLabel.select(eLabel.getEditorClass() == cEditor.getClass());
            }
        }

        public Editor getCurrentEditorInView() {
            return cEditor;
        }

        /**
         * Cleans every cached editor, which includes cEditor since it is always in the map.
         * Afterwards getCurrentEditorInView returns null, so callers check isCleanedUp before
         * using the view's editor, as doRemoveStuff does.
         */
        @Override
        public void cleanup() {
            for (final Editor editor : editorViewMap.values()) {
                editor.cleanup();
            }
            this.remove(viewIconPanel);
            editorViewMap.clear();

            cEditor.removeEditorSettingsPanelExpansionListener(editorSettingsPanelExpansionListener);
            cEditor = null;
            isCleanedUp = true;
        }

        public boolean isCleanedUp() {
            return isCleanedUp;
        }

        public Map<Class<?>, Editor> getEditorViewMap() {
            return editorViewMap;
        }
    }

    /**
     * location -1 appends; any other value inserts the tab and the editorList entry at that index.
     * A null editor is ignored. In a split area the editor always goes to area1's end, whatever
     * the location.
     */
    public void addEditor(final Editor editor, final int location) {
        if (editor != null) {
            if (!isSplit()) {
                final JComponent comp = new EditorView(editor);
                attachKeyListenerToEditor(editor);
                if (location == -1) {
                    try {
                        // An ArrayIndexOutOfBoundsException from addTab is logged and adding
                        // continues; the tooltip is then set on the last tab.
                        editorPanel.addTab(editor.getTabTitle(), getEditorIcon(editor), comp);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        LOGGER.warn("ArrayOutOfBounds when adding editor", e);
                    }

                    editorPanel.setToolTipTextAt(editorPanel.getTabCount() - 1, editor.getTabToolTip());
                } else {
                    editorPanel.insertTab(editor.getTabTitle(), getEditorIcon(editor), comp, editor.getTabToolTip(),
                            location);
                }
                doDirtyStuff(editor);
                // Notifies non-empty only when the first editor arrives.
                if (editorList.size() == 0) {
                    fireEmpty(false);
                }
                if (location != -1) {
                    editorList.add(location, editor);
                } else {
                    editorList.add(editor);
                }
                // Selection happens after the editorList update, because getCurrentEditor resolves
                // tabs through editorList. A change event fired by addTab before that finds no
                // editor and is skipped by the change listener.
                setCurrentEditor(editor);

                addBusyListener(editor);

                // A click or press anywhere inside the tab's view makes this area the current one.
                comp.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(final MouseEvent e) {
                        workspace.setCurrentEditorArea(EditorAreaImpl.this);
                    }

                    @Override
                    public void mousePressed(final MouseEvent e) {
                        workspace.setCurrentEditorArea(EditorAreaImpl.this);
                    }
                });
                editorHistory.removeElement(editor);
                editorHistory.push(editor);
            } else {
                area1.addEditor(editor, -1); // Always add/move into area 1 in a split based approach.
            }

        }
    }

    /**
     * Adds the shared key forwarder; doRemoveStuff removes it again.
     */
    private void attachKeyListenerToEditor(final Editor editor) {
        editor.getModelView().addKeyListener(editorKeyListener);
    }

    @Override
    public void addEditor(final Editor editor) {
        addEditor(editor, -1);
    }

    /**
     * Removes every dirty listener of the editor and adds one that refreshes the tab's icon, title
     * and tooltip on the event thread whenever the object's fields or dirty flag change. Removing
     * first keeps a single listener after re-adds and replacements.
     */
    private void doDirtyStuff(final Editor editor) {
        editor.removeAllDirtyListeners();
        final ClcObjectListenerAdapter adapter = new ClcObjectListenerAdapter() {
            @Override
            public void fieldsChanged(final ClcObject model, final boolean objectDiscarded) {
                super.fieldsChanged(model, objectDiscarded);
                upd();
            }

            @Override
            public void dirtyChanged(final ClcObject model, final boolean newDirtyValue) {
                upd();
            }

            void upd() {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // The editor may already have been removed from the tabs
                        final int tabIndexForEditor = getTabIndexForEditor(editor);
                        // The tab may already be gone by the time this runs: -1 or an index past
                        // the tab count skips the update.
                        if (tabIndexForEditor < editorPanel.getTabCount() && tabIndexForEditor != -1) {
                            editorPanel.setIconAt(tabIndexForEditor, getEditorIcon(editor));
                            editorPanel.setTitleAt(tabIndexForEditor, getCurrentTitle(editor));
                            editorPanel.setToolTipTextAt(tabIndexForEditor, editor.getTabToolTip());

                        }
                    }
                });
            }

        };
        editor.addDirtyListener(adapter);
    }

    /**
     * Returns "Invalid" with no editor or no object. A dirty object gets a "* " prefix: a tab
     * titled Report becomes "* Report".
     */
    private String getCurrentTitle(final Editor editor) {
        if (editor == null || (editor.getObject() == null)) {
            return "Invalid";
        }
        if (editor.getObject().isDirty()) {
            return getDirtyEditorTitle(editor);
        } else {
            return editor.getTabTitle();
        }
    }

    /**
     * Only for BusyEditor. When it finishes, null models are dropped. With none left, the busy
     * editor is removed with cleanup and its parent fused if a child is now empty. Otherwise the
     * first model whose default editor initializes replaces the busy editor in place, and later
     * ones open as new tabs in that same area. Models without a default editor are skipped; an
     * init failure cleans up the editor and shows a dialog.
     */
    private void addBusyListener(final Editor editor) {
        if (editor instanceof BusyEditor) {
            BusyEditor.DoneListener listener = new BusyEditor.DoneListener() {
                @Override
                public void isDone(final ClcObject[] newModels) {
                    final List<ClcObject> tmp = new ArrayList<ClcObject>();
                    if (newModels != null) {
                        for (ClcObject newModel : newModels) {
                            if (newModel != null) {
                                tmp.add(newModel);
                            }
                        }
                    }
                    if (tmp.size() == 0) {
                        EditorArea area = workspace.getEditorAreaForEditor(editor);
                        if (area != null) {
                            area.removeEditor(editor, true);
                            EditorArea parent = area.getParentArea();
                            if (parent != null) {
                                parent.fusionateIfEmpty();
                            }
                        }
                    } else {
                        ClcObject[] cleanedModels = tmp.toArray(new ClcObject[tmp.size()]);
                        boolean hasReplaced = false;
                        EditorArea area = null;
                        for (ClcObject cleanedModel : cleanedModels) {
                            ClcObject[] model = new ClcObject[] {cleanedModel};
                            Editor theEditor =
                                    getManager().getEditorManager().getDefaultEditor(ClassUtil.getClasses(model));
                            if (theEditor != null) {
                                try {
                                    theEditor.init(getManager(), model, workspace);

                                    if (!hasReplaced) {
                                        hasReplaced = true;
                                        // The area is looked up before the replacement, while the
                                        // busy editor is still in it; later models are added to
                                        // this area.
                                        area = workspace.getEditorAreaForEditor(editor);
                                        workspace.getWorkspaceView().getEditorArea().replaceEditor(editor, theEditor,
                                                true);
                                    } else {
                                        area.addEditor(theEditor);
                                    }
                                } catch (Exception e) {
                                    String errorMsg = "Couldn't Create Editor";
                                    LOGGER.error(errorMsg, e);
                                    theEditor.cleanup();
                                    ((GuiExceptionHandler) manager.getExceptionHandlerRegister().getHandler(
                                            e.getClass())).showOperationFailedDialog(getFrame(), e, "Download Error",
                                            errorMsg);
                                }
                            }
                        }
                    }
                }
            };
            ((BusyEditor) editor).setDoneListner(listener);
        }
    }

    private String getDirtyEditorTitle(final Editor editor) {
        return "* " + editor.getTabTitle();
    }

    /**
     * For a dirty object it counts the other holders of the object's root: usage minus editors
     * referencing it, minus extra editing objects under the same root, minus one. Example: usage
     * 3, one referencing editor, one editing object gives 3 - 1 - 0 - 1 = 1. Prompts happen only
     * when doCleanup and saveIfDirty are both set. A sole editor with outside holders is refused
     * with a warning; with none, the user chooses between cancel, discard and save. Every other
     * case removes without asking.
     */
    @Override
    public boolean removeEditor(final Editor editor, final boolean doCleanup, final boolean saveIfDirty) {
        final ClcObject obj = editor.getObject();
        if (obj != null && obj.isDirty()) {
            final ClcObject objRoot = getObjectRoot(obj);

            final int openEditors = getEditorCount(objRoot);

            int editorsReferencingObjRoot = EditorTools.getEditorAmountReferencingClcObject(obj,
                    manager.getWorkspaceManager());
            // Counts editing objects whose root is the same root, minus one for the main object.
            // Example: two objects under the root gives 1.
            final int nChildrenBeingEdited = (int) Arrays.stream(editor.getEditingObjects(false))
                    .map(this::getObjectRoot)
                    .filter(childObjRoot -> childObjRoot.equals(objRoot))
                    .count()
                    - 1;

            final int usage = objRoot.getUsage();
            int externalReferers = usage - editorsReferencingObjRoot - nChildrenBeingEdited - 1;

            if (openEditors == 1 && externalReferers > 0 && doCleanup && saveIfDirty) {
                ClcMessages.showWarning(getFrame(), EditorTools.getObjectInUseErrorMessage(obj),
                        "Cannot close view");
                return false;
            }

            if (doCleanup && saveIfDirty) {
                boolean lastEditor = (externalReferers == 0);

                if (lastEditor) {
                    final int result = ClcMessages.showConfirm(editorPanel,
                            "Save changes to '" + obj.getName() + "' before closing?", "Save", 2);
                    // Result 0 cancels and keeps the editor; result 2 removes without saving; any
                    // other result saves first and removes only if the save succeeded.
                    if (result == 0) {
                        return false;
                    } else if (result == 2) {
                        // continue with remove
                        doRemoveStuff(editor, doCleanup);
                        return true;
                    }
                    SaveHelper saveHelper = new SaveHelper(manager);
                    boolean saved = saveHelper.save(editor);
                    if (saved) {
                        doRemoveStuff(editor, doCleanup);
                        return true;
                    }
                    return false;
                }
            }
            doRemoveStuff(editor, doCleanup);
            return true;
        }
        doRemoveStuff(editor, doCleanup);
        return true;
    }

    /**
     * Follows getContainerObject to the top. Example: B contained in A, which has no container,
     * gives A. Null gives null.
     */
    private ClcObject getObjectRoot(ClcObject obj) {
        if (obj == null) {
            return null;
        }
        while (obj.getContainerObject() != null) {
            obj = obj.getContainerObject();
        }
        return obj;
    }

    /**
     * Two-argument form: removal may prompt to save when doCleanup is true.
     */
    @Override
    public boolean removeEditor(final Editor editor, final boolean doCleanup) {
        return removeEditor(editor, doCleanup, true);
    }

    /**
     * Finds the tab showing the editor's component; an already cleaned-up view is logged and taken
     * as the match, because its null current editor cannot be compared. It then drops the editor's
     * history entry and key listener, optionally cleans the view, picks the next selection, and
     * removes the tab and the list entry. A match returns early, so the group refresh at the end
     * runs only when no tab matched.
     */
    private void doRemoveStuff(final Editor editor, final boolean doCleanup) {
        final int tabCnt = editorPanel.getTabCount();
        for (int i = 0; i < tabCnt; i++) {
            final EditorView editorView = ((EditorView) editorPanel.getComponentAt(i));
            if (editorView.isCleanedUp()) {
                LOGGER.warn("EditorView is already cleaned up.");
            }

            if (!editorView.isCleanedUp()
                    && editorView.getCurrentEditorInView().getComponent() != editor.getComponent()) {
                continue;
            }

            editorHistory.removeElement(editor);
            final JComponent modelView = editor.getModelView();
            modelView.removeKeyListener(editorKeyListener);

            if (doCleanup && !editorView.isCleanedUp()) {
                try {
                    ((EditorView) editorPanel.getComponentAt(i)).cleanup();
                } catch (Exception e) {
                    final String errorMsg = "Couldn't clean up the open views";
                    LOGGER.error(errorMsg, e);
                    ClcMessages.showError(getFrame(), "View Error", "Couldn't clean up the open views", e,
                            BugSubmission.CLC_URL);
                }
            }
            // The next selection is chosen before the tab is removed, from the history, which no
            // longer holds this editor. Example: history A, C, B (top) with B removed selects C.
            // Otherwise the first list editor is chosen if it is a different one.
            if (editorHistory.size() > 0) {
                setCurrentEditor(editorHistory.peek());
            } else if (editorList.size() > 0 && editorList.get(0) != editor) {
                setCurrentEditor(editorList.get(0));
            }
            try {
                editorPanel.remove(i);
            } catch (ArrayIndexOutOfBoundsException e) {
                LOGGER.error("", e);
            }
            editorList.remove(editor);

            // Only a cleanup removal of the last editor clears the selection and the manager's
            // current editor and reports the area as empty; a move with doCleanup false leaves the
            // manager alone.
            if (editorList.size() == 0 && doCleanup) {
                editorPanel.setSelectedIndex(-1);

                editorPanel.doLayout();
                manager.getEditorManager().setCurrentEditor(null);
                fireEmpty(true);
            }
            if (getCurrentEditor() != null) {
                getCurrentEditor().getModelView().requestFocus();
            }

            return;
        }
        updateSelectTabAndShowViewGroups();
    }

    /**
     * Swaps the editor in place: the tab at the same index gets a new EditorView for the new
     * editor, editorList and history swap entries, and listeners are reattached. doCleanup also
     * cleans the old view and every editor cached in it. A split area passes the call to both
     * children; only the one holding the old editor finds a match. With no match nothing changes.
     */
    @Override
    public void replaceEditor(final Editor oldEditor, final Editor newEditor, final boolean doCleanup) {
        if (!isSplit()) {
            final int tabCnt = editorPanel.getTabCount();
            for (int i = 0; i < tabCnt; i++) {
                final Component ec = oldEditor.getComponent();
                final EditorView editorView = (EditorView) editorPanel.getComponentAt(i);
                // Matches by component identity, like getTabIndexForEditor.
                final Component componentAti = editorView.getCurrentEditorInView().getComponent();
                if (ec == componentAti) {
                    if (doCleanup) {
                        try {
                            editorView.cleanup();
                        } catch (Exception e) {
                            final String errorMsg = "Couldn't clean up the open views";
                            LOGGER.error(errorMsg, e);
                            ClcMessages.showError(getFrame(), "View Error", errorMsg, e, BugSubmission.CLC_URL);
                        }
                    }
                    final JComponent component = new EditorView(newEditor);
                    try {
                        editorPanel.remove(i);
                    } catch (Exception e) {
                        LOGGER.error("The weird mac bug", e);
                    }
                    try {
                        // Inserted at the old index with an empty tooltip; the dirty listener
                        // installed next fills the tooltip on the next change.
                        editorPanel.insertTab(newEditor.getTabTitle(), getEditorIcon(newEditor), component, "", i);
                    } catch (Exception e) {
                        LOGGER.error("The weird mac bug", e);
                    }
                    doDirtyStuff(newEditor);
                    for (int j = 0; j < editorList.size(); j++) {
                        if (editorList.get(j) == oldEditor) {
                            editorList.set(j, newEditor);
                            editorHistory.removeElement(oldEditor);
                            editorHistory.removeElement(newEditor);
                            editorHistory.push(newEditor);
                            break;
                        }
                    }


                    component.addMouseListener(new MouseAdapter() {
                        @Override
                        public void mouseClicked(final MouseEvent e) {
                            workspace.setCurrentEditorArea(EditorAreaImpl.this);
                        }

                        @Override
                        public void mousePressed(final MouseEvent e) {
                            workspace.setCurrentEditorArea(EditorAreaImpl.this);
                        }
                    });
                    attachKeyListenerToEditor(newEditor);
                    // Revalidated so the tab strip is laid out again for the new title width.
                    editorPanel.revalidate(); // for laying out correct tab size
                    manager.getEditorManager().setCurrentEditor(newEditor);
                    setCurrentEditor(newEditor);
                    return;
                }
            }
        } else {
            getArea1().replaceEditor(oldEditor, newEditor, doCleanup);
            getArea2().replaceEditor(oldEditor, newEditor, doCleanup);
        }
    }


    /**
     * Compares by identity with each tab's shown editor and searches depth-first, area1 before
     * area2; returns null when no leaf holds the editor.
     */
    @Override
    public EditorArea getAreaForEditor(final Editor editor) {
        if (!isSplit()) {
            final int tabCnt = editorPanel.getTabCount();
            for (int i = 0; i < tabCnt; i++) {
                if (editor == ((EditorView) editorPanel.getComponentAt(i)).getCurrentEditorInView()) {
                    return this;
                }
            }
            return null;
        } else {
            final EditorArea a1 = getArea1().getAreaForEditor(editor);

            if (a1 != null) {
                return a1;
            }

            return getArea2().getAreaForEditor(editor);
        }
    }

    /**
     * Returns the first editor whose main object is identical to the argument, searching area1
     * before area2; null if none.
     */
    @Override
    public Editor getEditorForObject(final ClcObject object) {
        if (!isSplit()) {
            for (final Editor editor : editorList) {
                if (editor.getObject() == object) {
                    return editor;
                }
            }
            return null;
        } else {
            final Editor e = getArea1().getEditorForObject(object);
            if (e != null) {
                return e;
            }

            return getArea2().getEditorForObject(object);
        }

    }

    /**
     * Matches editors whose main object has the same root as the argument, so an editor on any
     * child object of that root is included. A split area passes the root it already computed
     * down, and getObjectRoot returns a root unchanged. Leaf results are fresh lists, so addAll
     * never touches editorList.
     */
    @Override
    public Collection<Editor> getEditorsForObject(final ClcObject object) {
        final ClcObject objectRoot = getObjectRoot(object);
        if (!isSplit()) {
            final List<Editor> eList = new ArrayList<Editor>();
            for (final Editor editor : editorList) {
                if (editor.getObject() != null && getObjectRoot(editor.getObject()) == objectRoot) {
                    eList.add(editor);
                }
            }
            return eList;
        } else {
            final Collection<Editor> res = getArea1().getEditorsForObject(objectRoot);

            res.addAll(getArea2().getEditorsForObject(objectRoot));

            return res;
        }
    }

    /**
     * Resolves the selected tab through editorList; with no selection (-1) it returns null.
     */
    @Override
    public Editor getCurrentEditor() {
        final int curTab = editorPanel.getSelectedIndex();
        if (curTab >= 0) {
            return getEditorForTab(curTab);
        }
        return null;
    }

    /**
     * A leaf selects the tab whose view shows this exact editor and moves it to the top of the
     * history; a split area tries area1 and then area2. Only on success is the editor manager's
     * current editor updated; otherwise false is returned and nothing changes.
     */
    @Override
    public boolean setCurrentEditor(final Editor editor) {
        boolean res = false;
        if (!isSplit()) {
            final int tabCnt = editorPanel.getTabCount();
            for (int i = 0; i < tabCnt; i++) {
                if (editor == ((EditorView) editorPanel.getComponentAt(i)).getCurrentEditorInView()) {
                    try {
                        editorPanel.setSelectedIndex(i);
                    } catch (Exception e) {
                        LOGGER.warn("Could not select current editor");
                    }
                    res = true;
                    editorHistory.removeElement(editor);
                    editorHistory.push(editor);
                    break;
                }
            }
        } else {
            res = area1.setCurrentEditor(editor) || area2.setCurrentEditor(editor);
        }
        if (res) {
            manager.getEditorManager().setCurrentEditor(editor);
        }
        return res;
    }

    /**
     * Moves the current editor to the given tab index.
     */
    public void setCurrentEditorTabIndex(int newTabIndex) {
        final int curTabIndex = editorPanel.getSelectedIndex();
        if (curTabIndex == newTabIndex) {
            return; //Nothing to do.
        }

        transferEditorFromArea(this, getCurrentEditor(), newTabIndex);
    }

    /**
     * Searches editorList for the editor shown in that tab; returns null when the tab's editor is
     * not in the list, for example after its view was cleaned up.
     */
    public Editor getEditorForTab(final int tabNo) {
        for (final Editor editor : editorList) {
            if (editor == ((EditorView) editorPanel.getComponentAt(tabNo)).getCurrentEditorInView()) {
                return editor;
            }
        }
        return null;
    }

    /**
     * Keys of the nested map written by getUserState and read by setUserState; changing any value
     * stops previously saved layouts from restoring.
     */
    private static final String UKEY_ISSPLIT = "issplit";
    private static final String UKEY_WSNAME = "wsname";
    private static final String UKEY_DIVIDER = "divider";
    private static final String UKEY_ORIENTATION = "orientation";
    private static final String UKEY_AREA1 = "area1";
    private static final String UKEY_AREA2 = "area2";
    private static final String UKEY_EDITORARRAY = "editorarray";
    private static final String UKEY_SELECTEDEDITORINDEX = "editorindex";
    private static final String UKEY_EDITOR_ID = "editorclass";
    private static final String UKEY_EDITOR_OBJECTID = "editorobject";
    private static final String UKEY_EDITOR_USERSTATE = "editorstate";
    private static final String UKEY_EDITOR_PREFVISIBLE = "editorprefvisisble";
    /**
     * A field rather than a local because setUserState decrements it during the loop and the
     * deferred runnable reads the final value later.
     */
    private int selectedTab;


    /**
     * Writes the split flag and workspace name at every level. A split area stores divider,
     * orientation and both child states recursively. A leaf stores, per tab, the editor class key,
     * the object id, the editor's user state and settings-panel visibility, plus the selected tab
     * index. The object id is written only for an object that has a parent and no container
     * object, so editors on contained objects are later skipped on restore.
     */
    @Override
    public Serializable getUserState() {
        final HashMap<String, Object> userMap = new HashMap<String, Object>();
        userMap.put(UKEY_ISSPLIT, isSplit);
        userMap.put(UKEY_WSNAME, workspace.getName());
        if (isSplit()) {
            userMap.put(UKEY_DIVIDER, splitter.getDividerLocation());
            userMap.put(UKEY_ORIENTATION, splitter.getOrientation());
            userMap.put(UKEY_AREA1, area1.getUserState());
            userMap.put(UKEY_AREA2, area2.getUserState());
        } else {
            final List<Map<String, Object>> editorArray = new ArrayList<Map<String, Object>>();
            for (Editor editor : editorList) {
                final Map<String, Object> editorEntry = new HashMap<String, Object>();
                editorEntry.put(UKEY_EDITOR_ID, editor.getClassKey());
                final ClcObject object = editor.getObject();
                if (object != null && object.getParent() != null && object.getContainerObject() == null) {
                    editorEntry.put(UKEY_EDITOR_OBJECTID, object.getId());
                }
                editorEntry.put(UKEY_EDITOR_USERSTATE, editor.getUserState());
                editorEntry.put(UKEY_EDITOR_PREFVISIBLE, editor.isEditorSettingsPanelExpanded());
                editorArray.add(editorEntry);
            }
            userMap.put(UKEY_EDITORARRAY, editorArray);
            userMap.put(UKEY_SELECTEDEDITORINDEX, editorPanel.getSelectedIndex());
        }
        return userMap;
    }

    /**
     * Counts, per root object, the dirty editors in this area; editors whose object's root has no
     * editor here but is still in use are left out. Editors other than the manager's current one
     * are counted unless alsoCurrent is set. Example: two dirty editors on objects under root R
     * give R -> 2. A split area without doRecursive returns an empty map.
     */
    private Map<ClcObject, Integer> getDirtyObjs(final boolean doRecursive, final boolean alsoCurrent) {
        final MapOfCounts<ClcObject> map = MapOfCounts.createEmpty();
        if (!isSplit()) {
            for (final Editor editor : editorList) {
                final ClcObject obj = editor.getObject();
                boolean hasDirtyParent = false;
                if (obj != null) {
                    ClcObject root = getObjectRoot(obj);
                    if (getEditorForObject(root) == null && root.getUsage() > 0) {
                        hasDirtyParent = true;
                    }
                }
                if (obj != null && obj.isDirty() && !hasDirtyParent
                        && (alsoCurrent || editor != manager.getEditorManager().getCurrentEditor())) {
                    map.add(getObjectRoot(obj), 1);
                }
            }
        } else if (doRecursive) {
            final Map<ClcObject, Integer> s1 = area1.getDirtyObjs(true, alsoCurrent);
            final Map<ClcObject, Integer> s2 = area2.getDirtyObjs(true, alsoCurrent);
            map.add(MapOfCounts.createWrapping(s1));
            map.add(MapOfCounts.createWrapping(s2));
        }
        return map.asMap();
    }

    /**
     * Keeps a root when its editor count is at most its root usage, skipping the current editor's
     * object unless alsoCurrent. Roots counted above their root usage are kept only when the
     * workbench shuts down and the root usage is above zero. Example: count 2 with root usage 3 is
     * kept; count 2 with root usage 1 is kept only on shutdown.
     */
    @Override
    public Set<ClcObject> getDirtyObjects(final boolean doRecursive, final boolean alsoCurrent, boolean shutDownWorkbench) {
        final Map<ClcObject, Integer> map = getDirtyObjs(doRecursive, alsoCurrent);

        final Set<ClcObject> result = new HashSet<ClcObject>();

        for (final Map.Entry<ClcObject, Integer> entry : map.entrySet()) {
            final ClcObject object = entry.getKey();
            if (entry.getValue() <= object.getRootUsage()) {
                if (!alsoCurrent && manager.getEditorManager().getCurrentEditor().getObject() == object) {
                    continue;
                }
                result.add(object);
            } else {
                if (shutDownWorkbench && entry.getKey().getRootUsage() > 0) {
                    result.add(object);
                }
            }
        }

        return result;
    }

    /**
     * Collects each editor's main object; an editor without one adds null, which HashSet accepts.
     * A split area merges the children's fresh sets.
     */
    @Override
    public Set<ClcObject> getAllEditingObjects() {
        if (!isSplit()) {
            final Set<ClcObject> set = new HashSet<ClcObject>();
            for (final Editor editor : editorList) {
                final ClcObject obj = editor.getObject();
                set.add(obj);
            }
            return set;
        } else {
            final Set<ClcObject> s1 = area1.getAllEditingObjects();
            final Set<ClcObject> s2 = area2.getAllEditingObjects();
            s1.addAll(s2);
            return s1;
        }
    }

    /**
     * Counts editors across the workspace manager, not just this area, on the given object.
     */
    private int getEditorCount(final ClcObject object) {
        return getManager().getWorkspaceManager().getEditorsForObject(object).size();
    }


    /**
     * A split state calls splitArea without moving editors, places the divider later on the event
     * thread, and restores both children recursively. A leaf state recreates each editor from its
     * class id and a persisted object fetched by id, initialized in the saved workspace. Each
     * entry that cannot be restored before the selected one lowers selectedTab, so the same editor
     * gets selected. Example: saved tabs A, B, C with C selected and A failing gives index 1,
     * which is C.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void setUserState(final Serializable state) {
        final Map<String, Object> userMap = (Map<String, Object>) state;
        final boolean isSp = (Boolean) userMap.get(UKEY_ISSPLIT);
        final Workspace savedWorkspace =
                manager.getWorkspaceManager().getWorkspaceByName((String) userMap.get(UKEY_WSNAME));
        if (isSp) {
            final int dividerLoc = (Integer) userMap.get(UKEY_DIVIDER);
            final int orientation = (Integer) userMap.get(UKEY_ORIENTATION);
            final Serializable area1state = (Serializable) userMap.get(UKEY_AREA1);
            final Serializable area2state = (Serializable) userMap.get(UKEY_AREA2);
            splitArea(orientation, false);
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    splitter.setDividerLocation(dividerLoc);
                }
            });

            area1.setUserState(area1state);
            area2.setUserState(area2state);
        } else {
            selectedTab = (Integer) userMap.get(UKEY_SELECTEDEDITORINDEX);
            final List<Map<String, Object>> editorArray = (List<Map<String, Object>>) userMap.get(UKEY_EDITORARRAY);
            int counter = 0;
            for (final Map<String, Object> editorEntry : editorArray) {
                final String editorId = (String) editorEntry.get(UKEY_EDITOR_ID);
                final Class<?> editorClass = getManager().getEditorManager().getEditorClassById(editorId);
                final String objectID = (String) editorEntry.get(UKEY_EDITOR_OBJECTID);
                final Serializable editorState = (Serializable) editorEntry.get(UKEY_EDITOR_USERSTATE);
                final boolean editorPrefVisible = (Boolean) editorEntry.get(UKEY_EDITOR_PREFVISIBLE);
                if (objectID != null) {
                    Editor editor = null;
                    try {
                        // A PersistenceException is treated as a missing object: the entry is
                        // skipped silently apart from the index adjustment.
                        final PersistenceStructure structure = PersistenceModelManager.getInstance().fetch(objectID);
                        final ClcObject edObject = structure.getObject();
                        if (editorClass != null) {
                            editor = (Editor) editorClass.getDeclaredConstructor().newInstance();
                            editor.init(manager, new ClcObject[] {edObject}, savedWorkspace);
                            editor.setUserState(editorState);
                            addEditor(editor);
                            editor.setEditorSettingsPanelExpanded(editorPrefVisible);
                        } else {
                            if (counter < selectedTab) {
                                selectedTab--;
                            }
                        }
                    } catch (PersistenceException e) {
                        if (counter < selectedTab) {
                            selectedTab--;
                        }
                    } catch (Exception e) {
                        final String errorMsg = "Couldn't create Editor";
                        LOGGER.error(errorMsg, e);
                        if (editor != null) {
                            editor.cleanup();
                        }

                        ((GuiExceptionHandler) manager.getExceptionHandlerRegister().getHandler(e.getClass()))
                                .showOperationFailedDialog(getFrame(), e, "Failed to initialize editor", errorMsg);

                        if (counter < selectedTab) {
                            selectedTab--;
                        }
                    }
                } else {
                    if (counter < selectedTab) {
                        selectedTab--;
                    }
                }
                counter++;
            }
            // Selection is deferred until the added tabs are laid out; an out-of-range index
            // throws and the exception is ignored, leaving the current selection.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        editorPanel.setSelectedIndex(selectedTab);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Returns the live list; fusionateArea removes editors through it while walking it backwards.
     */
    protected List<Editor> getEditors() {
        return editorList;
    }

    @Override
    public boolean isSplit() {
        return isSplit;
    }

    @Override
    public Collection<Editor> getEditorList() {
        return editorList;
    }

    @Override
    public int getSplitOrientation() {
        return splitOrientation;
    }

    /**
     * Only the root acts. cleanup() runs first, which leaves the root's tab pane intact, and
     * cleanUpAllEditors then removes and cleans every editor without save prompts. isSplit is
     * reset only afterwards, since cleanUpAllEditors needs it to reach the children. The area ends
     * as one empty tab pane that is current, with no current editor.
     */
    @Override
    public void clearWholeArea() {
        if (getParentArea() != null) {
            return; // Only the root area is cleared
        }

        cleanup();
        cleanUpAllEditors();

        areaPanel.removeAll();
        isSplit = false;
        editorHistory.clear();
        getView().removeAll();
        getView().setLayout(new BorderLayout());
        getView().add(editorPanel, BorderLayout.CENTER);
        editorList.clear();
        workspace.setCurrentEditorArea(this);
        manager.getEditorManager().setCurrentEditor(null);
        fireEmpty(true);

        updateSelectTabAndShowViewGroups();
    }

    /**
     * If this area is one side of a vertical split whose other side is a leaf, the objects open in
     * that other side instead of splitting again. Otherwise they open in the current area, which
     * is then split with the new editor moved to the bottom. The editor argument is passed as
     * given, null from the one-argument form.
     */
    @Override
    public Editor doBottomSplit(ClcObject[] co, final Editor editor) {
        final EditorArea pa = getParentArea();
        manager.getWorkspaceManager().getCurrentWorkspace().getWorkspaceView().unZoom();
        if (pa != null && pa.isSplit() && pa.getSplitOrientation() == JSplitPane.VERTICAL_SPLIT) {
            // In a bottom split already
            if (pa.getArea1() == this && pa.getArea2().getArea1() == null && pa.getArea2().getArea2() == null) {
                // just add to the other area in parent
                workspace.setCurrentEditorArea(pa.getArea2());
                return workspace.edit(co, editor);
            } else if (pa.getArea2() == this && pa.getArea1().getArea1() == null && pa.getArea1().getArea2() == null) {
                workspace.setCurrentEditorArea(pa.getArea1());
                return workspace.edit(co, editor);
            } else {
                final Editor e = workspace.edit(co, editor);
                workspace.splitCurrentArea(e, AreaSplitType.BOTTOMSPLIT);
                return e;
            }

        } else {
            final Editor e = workspace.edit(co, editor);
            workspace.splitCurrentArea(e, AreaSplitType.BOTTOMSPLIT);
            return e;
        }

    }

    @Override
    public Editor doBottomSplit(final ClcObject[] co) {
        return doBottomSplit(co, null);
    }

    /**
     * Dialogs use the frame passed at construction, or the manager's main frame when that was
     * null.
     */
    @Override
    public JFrame getFrame() {
        return frame != null ? frame : manager.getMainFrame();
    }

    /**
     * Switches to the next or previous view. Looks up the views that can show the objects of the
     * current view, ordered by preferred location, and opens the one after or before the current view.
     */
    private static abstract class SwitchViewAction extends AbstractAction {

        private static final long serialVersionUID = 1L;
        private final EditorArea area;
        private final WorkbenchManager manager;


        /**
         * Forward step with wrap-around: with 3 editors, index 2 goes to 0; an index of -1
         * (current class not in the list) goes to 0.
         */
        public final static SwitchViewAction getSwitchForwardAction(final EditorArea area) {
            return new SwitchViewAction(area) {

                private static final long serialVersionUID = 1L;

                @Override
                protected Editor getNextSuitableEditor(final List<Editor> editors, final int index) {
                    return editors.get(Math.floorMod(index + 1, editors.size()));
                }

            };
        }

        /**
         * Backward step with wrap-around: with 3 editors, index 0 goes to 2, and an index of -1
         * goes to floorMod(-2, 3) = 1.
         */
        public final static SwitchViewAction getSwitchBackwardAction(final EditorArea area) {
            return new SwitchViewAction(area) {

                private static final long serialVersionUID = 1L;

                @Override
                protected Editor getNextSuitableEditor(final List<Editor> editors, final int index) {

                    return editors.get(Math.floorMod(index - 1, editors.size()));
                }

            };
        }


        /**
         * The manager is taken from the area once, when the action is built.
         */
        private SwitchViewAction(final EditorArea area) {
            this.area = area;
            this.manager = area.getManager();
        }


        /**
         * Uses the area's current editor, falling back to the manager's; does nothing without an
         * editor or without current objects. The suitable editors are sorted like the label row
         * and the current class is located by equal classes. The chosen entry from that list is
         * the instance itself, which is initialized with the current objects and replaces the
         * current editor with cleanup. It is then made current and front-most, and gets focus once
         * the swap is laid out.
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            Editor currentEditor = area.getCurrentEditor();
            if (currentEditor == null) {
                currentEditor = manager.getEditorManager().getCurrentEditor();
            }
            if (currentEditor == null) {
                return;
            }
            final ClcObject[] currentObjects = currentEditor.getCurrentObjects();
            if (currentObjects.length <= 0) {
                return;
            }

            final Class<?>[] classes = currentEditor.getCurrentObjectTypes();
            final EditorManager editorManager = this.manager.getEditorManager();
            final List<Editor> suitableEditors = editorManager.getSuitableEditors(classes);
            Collections.sort(suitableEditors, EDITOR_COMPARATOR);


            int idx = -1;
            for (int i = 0; i < suitableEditors.size(); i++) {
                final Editor editor = suitableEditors.get(i);
                if (editor.getClass().equals(currentEditor.getClass())) {
                    idx = i;
                    break;
                }
            }

            final Editor newEditor = getNextSuitableEditor(suitableEditors, idx);
            final Workspace currentWorkspace = this.manager.getWorkspaceManager().getCurrentWorkspace();
            newEditor.init(this.manager, currentObjects, currentWorkspace);

            this.area.replaceEditor(currentEditor, newEditor, true);
            this.area.setCurrentEditor(newEditor);
            currentEditor.setFrontMost(false);
            newEditor.setFrontMost(true);

            SwingUtilities.invokeLater(() -> newEditor.requestFocus());

        }

        /**
         * Picks the target from the sorted suitable editors, given the current editor's index in
         * that list or -1 when its class is not found.
         */
        protected abstract Editor getNextSuitableEditor(List<Editor> editors, int index);
    }

}
