/*
 * Implements one named workspace: it holds the navigator list, the main editor area from its
 * WorkspaceView plus any detached editor areas in their own JFrames, and this workspace's favorite
 * and frequently used toolbox actions. Opening objects goes through edit, which picks a circular
 * editor, the default editor or an import plugin route. Saving and closing go through
 * saveAllDirtyObjects and closeEditorArea, which collect dirty objects, ask the user, take reader
 * locks, then save in place or through SaveAsPanel. getUserState and setUserState persist the
 * name, navigator states, favorites and detached frame geometry, and several restore steps run
 * later on the Swing event thread. Listener lists report navigator changes, editor-area switches
 * and favorites changes.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.ClassUtil;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionManager;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.FavoriteActionEntry;
import com.zalvevio.api.free.actions.framework.FavoriteActions;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListener;
import com.zalvevio.api.free.datatypes.ClcObjectListenerAdapter;
import com.zalvevio.api.free.datatypes.ClcXml;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackList;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic.ReaderLock;
import com.zalvevio.api.free.datatypes.project.CorruptClcFileObject;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.api.free.editors.framework.AreaSplitType;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.framework.currentobject.CurrentContainerManager;
import com.zalvevio.api.free.framework.navigation.CanSaveObject.SaveHandler;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.navigation.NavigatorSource;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.framework.workspace.WorkspaceEditorAreaListener;
import com.zalvevio.api.free.framework.workspace.WorkspaceListener;
import com.zalvevio.api.free.framework.workspace.WorkspaceView;
import com.zalvevio.api.free.framework.workspace.WorkspaceViewTabListener;
import com.zalvevio.api.free.gui.SaveAsPanel;
import com.zalvevio.api.free.gui.dialog.BusyDialog;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;
import com.zalvevio.api.free.util.BrowserLauncher;
import com.zalvevio.api.free.util.ScreenUtil;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.action.FavoriteActionEntryImpl;
import com.zalvevio.framework.action.tree.FrequentActionInfo;
import com.zalvevio.framework.action.tree.favorites.CustomFavoritesContainer;
import com.zalvevio.framework.action.tree.favorites.FavoritesActionGroup;
import com.zalvevio.framework.action.tree.favorites.FavoritesEntry;
import com.zalvevio.framework.editor.EditorAreaImpl;
import com.zalvevio.framework.editor.EditorTools;
import com.zalvevio.framework.general.ApplicationFrame;
import com.zalvevio.framework.general.ApplicationFrame.StatusPanelHandler;
import com.zalvevio.framework.general.ClcGlassPane;
import com.zalvevio.plugins.preferences.OpenCircularSequencesInCircularViewPreference;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;

/**
 * Instances come only from package code, since the constructor is package-private; compareTo and
 * toString both work on the workspace name.
 */
public class WorkspaceImpl implements Workspace {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core,
			WorkspaceImpl.class.getSimpleName());

	/**
	 * Keys under which getUserState stores each part of the state; setUserState reads the same
	 * keys back, so renaming one makes that part of previously saved state unreadable.
	 */
	private static final String UKEY_NAME = "name";
	private static final String UKEY_PANELSTATE = "panelstate";
	private static final String UKEY_NAVSTATE = "navstate";
	private static final String UKEY_DETACHED_EDITORAREA_STATES = "detachedEditorAreaStates";
	private static final String UKEY_DETACHED_FRAME_BOUNDS = "detachedFrameBounds";
	private static final String UKEY_DETACHED_FRAME_EXPANDEDSTATES = "detachedFrameExpandedState";
	private static final String UKEY_FAVORITES_KEY = "favoritesEntries";
	private static final String UKEY_FREQUENT_KEY = "frequentEntries";

	// used to load the old settings from before KranseKagen.
	private static final String TOOLBOX_FAVORITES_KEY = "toolbox_favorites_entries_v2";
	/**
	 * Both keys are read only from the nested favoritestate child by
	 * readPreKransekageFavoritesSettings, and only when the top-level state has no
	 * UKEY_FAVORITES_KEY entry.
	 */
	private static final String TOOLBOX_FREQUENT_KEY = "toolbox_frequent_entries_v2";

	/**
	 * Orders frequent actions by invocation weight, heaviest first; weights 3.2, 0.5 and 1.9 are
	 * ranked 3.2, 1.9, 0.5.
	 */
	private static final Comparator<FrequentActionInfo> FREQUENT_ACTIONS_COMPARATOR = Comparator
			.comparing(FrequentActionInfo::getInvocationWeight).reversed();

	/**
	 * Caps how many keys getFrequentActionsClassKeys returns; only actions that still exist and
	 * are in the action tree count toward it.
	 */
	private static final int MAX_FREQUENT_ITEMS = 10;
	/**
	 * Not final because setUserState overwrites it with the saved name.
	 */
	private String uniqueName;
	private final WorkbenchManager manager;
	private final WorkspaceView workspaceView;
	/**
	 * Appended on the Swing event thread by addNavigator together with the view's tab, so an index
	 * taken from workspaceView selects the navigator at the same position here.
	 */
	private final List<Navigator> navigatorList = new ArrayList<Navigator>();
	/**
	 * A copy-on-write list lets a listener remove itself while an event is being fired without a
	 * ConcurrentModificationException.
	 */
	private final List<WorkspaceListener> workspaceListeners = new CopyOnWriteArrayList<WorkspaceListener>();
	/**
	 * Kept in a field so cleanup can remove the very same listener instance from the view.
	 */
	private final WorkspaceViewTabListener curNavListener;
	private final List<WorkspaceEditorAreaListener> editorAreaListeners = new CopyOnWriteArrayList<WorkspaceEditorAreaListener>();
	private final CurrentContainerManager currentContainerManager;
	/**
	 * Null until setCurrentEditorArea runs for the first time.
	 */
	private EditorArea currentEditorArea;
	/**
	 * While set, getNavigator and getCurrentNavigator answer from this source and ignore
	 * navigatorList.
	 */
	private NavigatorSource registeredNavigatorSource = null;
	/**
	 * Only the areas in their own frames, in creation order; the main area is not stored here but
	 * is put first by getEditorAreas. Entries are added by newDetachedEditorArea and removed by
	 * attemptToCleaupFrame.
	 */
	private final List<EditorArea> detachedEditorAreas = new CopyOnWriteArrayList<EditorArea>();
	private List<ChangeListener> favoritesChangeListeners = new CopyOnWriteArrayList<>();
	/**
	 * Ordered favorites; each entry is a single action or an action group, told apart by isGroup.
	 * setUserState replaces the whole list.
	 */
	private List<FavoriteActionEntryImpl> favoriteActions = new ArrayList<>();
	/**
	 * Usage records with decaying weights, kept unsorted; they are ranked only on a copy in
	 * getFrequentActionsClassKeys.
	 */
	private List<FrequentActionInfo> frequentActions = new ArrayList<FrequentActionInfo>();

	/**
	 * Navigators are added through the navigation manager only after workspaceView exists, because
	 * addNavigator hands each one to the view.
	 */
	WorkspaceImpl(WorkbenchManager manager, String uniqueName) {
		this.uniqueName = uniqueName;
		this.manager = manager;
		this.currentContainerManager = new CurrentContainerManagerImpl();
		this.workspaceView = new WorkspaceViewImpl(manager, this);
		this.workspaceView.setName(uniqueName);
		manager.getNavigationManager().addNavigatorInstancesToWorkspace(this);
		// Any tab switch in the view, whatever the tab number, becomes a fireNavigatorChanged
		// call.
		this.curNavListener = (tabNumber) -> {
			fireNavigatorChanged();
		};
		this.workspaceView.addTabListener(curNavListener);

		ActionManager actionManager = manager.getActionManager();
		// Every performed action is offered to updateFrequentlyUsedActions, which decides whether
		// it is recorded.
		actionManager.addActionPerformedListener((action, e) -> {
			updateFrequentlyUsedActions(action);
		});
	}

	/**
	 * returns true if this workspace contains no editor areas or if all the
	 * editor areas are empty.
	 */
	public boolean containsNoEditors() {
		for (EditorArea area : getEditorAreas()) {
			// A split area makes the method return false at once, without its sub-areas being
			// inspected.
			if (area.isSplit() || area.getEditorList().size() > 0)
				return false;
		}
		return true;
	}

	@Override
	public CurrentContainerManager getCurrentContainerManager() {
		return this.currentContainerManager;
	}

	@Override
	public void cleanup() {
		// Tears down in order: the tab listener, then the view, then each navigator is
		// deregistered as a current-objects container with the main frame.
		this.workspaceView.removeTabListener(this.curNavListener);
		this.workspaceView.cleanup();
		for (Navigator navigator : this.navigatorList)
			this.manager.getMainFrame().deRegisterCurrentObjectsContainer(navigator);
	}

	@Override
	public EditorArea getCurrentEditorArea() {
		return this.currentEditorArea;
	}

	@Override
	public void setCurrentEditorArea(EditorArea editorArea) {
		// Tab selection moves from the old area to the new one before listeners are told, so
		// listeners already see the new area selected. editorArea is used unconditionally and must
		// not be null; oldArea is null on the first call.
		EditorArea oldArea = this.currentEditorArea;
		this.currentEditorArea = editorArea;
		if (oldArea != null) {
			oldArea.getTabs().setSelected(false);
		}
		editorArea.getTabs().setSelected(true);

		// move the menubar to the active window
		if (Platform.getCurrentPlatform() == Platform.MAC) {
			// On Mac the one real menubar is handed from the old area's frame to the new one; a
			// null old area stands for the main frame.
			moveMenubarToActiveJFrame(oldArea == null ? null : oldArea.getFrame(), editorArea.getFrame());
		}

		fireCurrentEditorArea(oldArea, editorArea);
	}

	private void moveMenubarToActiveJFrame(JFrame oldFrame, JFrame newFrame) {
		// A null old frame means the main frame currently holds the menubar; when old and new
		// frame are the same, nothing moves.
		final JFrame nonNullOldFrame = oldFrame == null ? this.manager.getMainFrame() : oldFrame;
		if (nonNullOldFrame == newFrame)
			return; // about to set the last JMenuBar that was set.

		final JMenuBar menuBar = this.manager.getMainFrame().getMenu();
		// The swap runs later on the event thread; the old frame gets a dummy bar first because a
		// Swing component such as the JMenuBar can have only one parent at a time.
		SwingUtilities.invokeLater(() -> {
			nonNullOldFrame.setJMenuBar(createDummyMenuBar(menuBar));
			nonNullOldFrame.validate();

			newFrame.setJMenuBar(menuBar);
			newFrame.validate();
		});
	}

	/**
	 * Creates a dummy menu bar with the same menus as realMenuBar such that the Mac
	 * OS window which previously had the real menubar gets a substitute one.
	 */
	private static JMenuBar createDummyMenuBar(JMenuBar realMenuBar) {
		JMenuBar dummyMenuBar = new JMenuBar();
		// Only top-level JMenu entries are copied, with text and mnemonic only; the dummy menus
		// are empty, so the old window shows the same titles but they open nothing.
		for (MenuElement menuElement : realMenuBar.getSubElements()) {
			if (menuElement.getComponent() instanceof JMenu) {
				JMenu jMenu = (JMenu) menuElement.getComponent();
				JMenu dummyJMenu = new JMenu(jMenu.getText());
				dummyJMenu.setMnemonic(jMenu.getMnemonic());
				dummyMenuBar.add(dummyJMenu);
			}
		}
		return dummyMenuBar;
	}

	@Override
	public void setCurrentEditorArea(Editor editor) {
		// Does nothing if no area of this workspace holds the editor.
		EditorArea area = getEditorAreaForEditor(editor);
		if (area != null) {
			setCurrentEditorArea(area);
		}
	}

	@Override
	public List<Navigator> getNavigators() {
		// Returns the live list rather than a copy, so callers also see navigators appended later
		// by addNavigator.
		return this.navigatorList;
	}

	@Override
	public void addEditorAreaListener(WorkspaceEditorAreaListener listener) {
		this.editorAreaListeners.add(listener);
	}

	@Override
	public void removeEditorAreaListener(WorkspaceEditorAreaListener listener) {
		this.editorAreaListeners.remove(listener);
	}

	private void fireCurrentEditorArea(EditorArea oldArea, EditorArea newArea) {
		for (WorkspaceEditorAreaListener listener : this.editorAreaListeners)
			listener.currentEditorAreaChanged(oldArea, newArea);
	}

	@Override
	public String getName() {
		return this.uniqueName;
	}

	@Override
	public WorkspaceView getWorkspaceView() {
		return this.workspaceView;
	}

	@Override
	public Navigator getNavigator(String navigatorID) {
		// A registered temporary source fully replaces the lookup: its answer is returned even
		// when null and navigatorList is not searched. Otherwise the first navigator whose class
		// key equals navigatorID is returned, or null if none matches.
		if (this.registeredNavigatorSource != null)
			return this.registeredNavigatorSource.getNavigator(navigatorID);
		for (Navigator nav : this.navigatorList) {
			if (nav.getClassKey().equals(navigatorID)) {
				return nav;
			}
		}
		return null;
	}

	@Override
	public Serializable getUserState() {
		// Navigator states go into one map keyed by each navigator's user-state key, so two
		// navigators sharing a key keep only the state of the later one.
		State s = new State();
		s.put(UKEY_NAME, this.uniqueName);
		s.put(UKEY_FAVORITES_KEY, this.favoriteActions);
		s.put(UKEY_FREQUENT_KEY, this.frequentActions);
		s.put(UKEY_PANELSTATE, this.workspaceView.getUserState());

		Map<Serializable, Serializable> navigatorMap = new HashMap<Serializable, Serializable>();
		for (Navigator navigator : this.navigatorList) {
			navigatorMap.put(navigator.getUserStateKey(), navigator.getUserState());
		}
		s.put(UKEY_NAVSTATE, navigatorMap);

		// The three lists are parallel: index i of states, bounds and extended states all belong
		// to the i-th detached area, and setUserState restores them by that shared index.
		List<Serializable> editorAreaStates = new ArrayList<Serializable>();
		List<Rectangle> frameBounds = new ArrayList<Rectangle>();
		List<Integer> frameExpandedStates = new ArrayList<Integer>();
		for (int i = 0; i < this.detachedEditorAreas.size(); i++) {
			EditorArea editorArea = this.detachedEditorAreas.get(i);
			editorAreaStates.add(editorArea.getUserState());
			// The root of a detached area's view is the JFrame built by newDetachedEditorArea; its
			// bounds and JFrame extended state are stored.
			JFrame frame = (JFrame) SwingUtilities.getRoot(editorArea.getView());
			frameBounds.add(frame.getBounds());
			frameExpandedStates.add(frame.getExtendedState());
		}
		s.put(UKEY_DETACHED_EDITORAREA_STATES, editorAreaStates);
		s.put(UKEY_DETACHED_FRAME_BOUNDS, frameBounds);
		s.put(UKEY_DETACHED_FRAME_EXPANDEDSTATES, frameExpandedStates);
		return s.asSerializable();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setUserState(Serializable s) {
		// The name is applied at once; navigator states are applied later on the event thread,
		// after any addNavigator tasks queued there earlier.
		final State state = State.fromSerializable(s);
		this.uniqueName = state.get(UKEY_NAME, String.class);
		SwingUtilities.invokeLater(() -> {
			final Map<Serializable, Serializable> navigatorMap = state.get(UKEY_NAVSTATE, Map.class);
			for (Navigator navigator : this.navigatorList) {
				// A navigator without a saved entry receives null from the map.
				navigator.setUserState(navigatorMap.get(navigator.getUserStateKey()));
			}
		});
		// The presence of UKEY_FAVORITES_KEY selects the format: if present, both lists are read
		// from the top level and a missing frequent list becomes empty; otherwise the nested panel
		// state is read.
		if (state.containsKey(UKEY_FAVORITES_KEY)) {
			this.favoriteActions = state.get(UKEY_FAVORITES_KEY, List.class, new ArrayList<>());
			this.frequentActions = state.get(UKEY_FREQUENT_KEY, List.class, new ArrayList<>());
		} else {
			readPreKransekageFavoritesSettings(state);
		}

		// The panel state is applied synchronously, between the two deferred steps.
		this.workspaceView.setUserState(state.get(UKEY_PANELSTATE, Serializable.class));

		SwingUtilities.invokeLater(() -> {
			List<Serializable> editorAreaStates = state.get(UKEY_DETACHED_EDITORAREA_STATES, List.class);
			List<Rectangle> frameBounds = state.get(UKEY_DETACHED_FRAME_BOUNDS, List.class);
			List<Integer> frameExpandedStates = state.get(UKEY_DETACHED_FRAME_EXPANDEDSTATES, List.class);
			// Detached frames are rebuilt only when at least one area state exists and the bounds
			// list has the same length as the state list.
			if (editorAreaStates != null && editorAreaStates.size() > 0 && editorAreaStates.size() == frameBounds.size()) {
				for (int i = 0; i < editorAreaStates.size(); i++) {
					// Each saved area gets a fresh detached area, which is registered in
					// detachedEditorAreas before its state is applied.
					final EditorArea editorArea = newDetachedEditorArea();
					final JFrame frame = editorArea.getFrame();
					editorArea.setUserState(editorAreaStates.get(i));

					// dispose of frame and don't restore editor area if the editor count is zero
					if (editorArea.getAllEditingObjects().size() == 0) {
						frame.dispose();
					} else {
						// pack lays out the restored editors first, then the saved bounds, passed
						// through ScreenUtil.getBoundsWithinScreen, replace the packed size.
						frame.pack();
						frame.setBounds(ScreenUtil.getBoundsWithinScreen(frameBounds.get(i)));
						// visibility is set before the extended state is applied
						frame.setVisible(this.manager.getWorkspaceManager().getCurrentWorkspace() == this);
						// The expanded-state list may be missing from the state, in which case
						// each frame keeps its normal state.
						if (frameExpandedStates != null) {
							frame.setExtendedState(frameExpandedStates.get(i));
						}
					}
				}
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void readPreKransekageFavoritesSettings(State state) {
		final State favTreeState = state.getChild(UKEY_PANELSTATE).getChild("calcstate").getChild("favoritestate");
		final Iterable<FavoritesEntry> oldFavorites = favTreeState.get(TOOLBOX_FAVORITES_KEY,
				CustomFavoritesContainer.class);
		this.favoriteActions = new ArrayList<>();
		if (oldFavorites != null) {
			for (FavoritesEntry favoritesEntry : oldFavorites) {
				this.favoriteActions.add(new FavoriteActionEntryImpl(favoritesEntry.getWrappedClassKey(),
						favoritesEntry instanceof FavoritesActionGroup));
			}
		}

		// A missing frequent list defaults to an empty list.
		final List<FrequentActionInfo> freqState = favTreeState.get(TOOLBOX_FREQUENT_KEY, List.class, new ArrayList<>());
		// remove the find element action.
		Iterator<FrequentActionInfo> it = freqState.iterator();
		// Removal goes through the iterator, because removing from the list inside a for-each loop
		// would throw ConcurrentModificationException.
		while (it.hasNext()) {
			FrequentActionInfo frequentActionInfo = it.next();
			if ("find_element".equals(frequentActionInfo.actionKey))
				it.remove();
		}

		this.frequentActions = freqState;
	}

	@Override
	public void addNavigator(final Navigator navigator) {
		// List and view are updated together on the event thread, keeping list order and tab order
		// aligned; callers see the navigator only after this queued task has run.
		SwingUtilities.invokeLater(() -> {
			this.navigatorList.add(navigator);
			this.workspaceView.addNavigator(navigator);
		});
	}

	@Override
	public Navigator getCurrentNavigator() {
		// A temporary source takes precedence. Otherwise the view's selected tab index picks from
		// navigatorList; an index past the end, such as 3 with only 2 navigators added so far,
		// yields null.
		if (this.registeredNavigatorSource != null) {
			return this.registeredNavigatorSource.getSelectedNavigator();
		}
		int currentNavigatorIndex = this.workspaceView.getCurrentNavigatorIndex();
		if (currentNavigatorIndex < this.navigatorList.size()) {
			return this.navigatorList.get(currentNavigatorIndex);
		}
		return null;
	}

	@Override
	public void setCurrentNavigator(Navigator navigator) {
		// Matches by identity, not equals; only on a match is the view index set and listeners
		// told, otherwise nothing happens.
		int cnt = 0;
		for (Navigator n : this.navigatorList) {
			if (n == navigator) {
				getWorkspaceView().setCurrentNavigatorIndex(cnt);
				fireNavigatorChanged();
				return;
			}
			cnt++;
		}
	}

	@Override
	public void setCurrentNavigatorIndex(int index) {
		// Unlike setCurrentNavigator, this does not call fireNavigatorChanged itself.
		this.workspaceView.setCurrentNavigatorIndex(index);
	}

	@Override
	public void addWorkSpaceListener(WorkspaceListener listener) {
		this.workspaceListeners.add(listener);
	}

	public void removeWorkspaceListener(WorkspaceListener listener) {
		this.workspaceListeners.remove(listener);
	}

	private void fireNavigatorChanged() {
		// Each listener receives getCurrentNavigator evaluated afresh, so a registered temporary
		// source decides the reported navigator.
		for (WorkspaceListener listener : this.workspaceListeners) {
			listener.currentNavigatorChanged(getCurrentNavigator());
		}
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public Editor edit(ClcObject[] models, Editor editor) {
		// A null editor defers to edit(models) to choose one; otherwise the given editor is opened
		// in the view and returned unchanged.
		if (editor == null) {
			return edit(models);
		}
		WorkspaceView vsv = getWorkspaceView();
		vsv.edit(models, editor);
		return editor;
	}

	@Override
	public void splitCurrentArea(final Editor editor, final AreaSplitType splitType) {
		// Deferred to the event thread; any zoom is undone first, then the area holding the editor
		// is split, or nothing happens when no area holds it.
		SwingUtilities.invokeLater(() -> {
			getWorkspaceView().unZoom();
			EditorArea area = getEditorAreaForEditor(editor);
			if (area != null) {
				area.splitArea(splitType, true);
			}
		});
	}

	@Override
	public Editor edit(ClcObject[] models) {

		// The preference is looked up by the id circ_pref and may be absent, which skips the
		// circular route.
		final OpenCircularSequencesInCircularViewPreference preference = (OpenCircularSequencesInCircularViewPreference) this.manager
				.getPreferenceManager().getPluginById("circ_pref");

		// open plasmids etc in circular view.
		if (preference != null && preference.openInCircularView() && models != null && models.length == 1
				&& models[0] instanceof Sequence && !((Sequence) models[0]).isLinear()) {
			// Only a single non-linear Sequence reaches here; the circular editor class is looked
			// up by id and built through its no-argument constructor. Any failure is logged and
			// control falls through to the default editor.
			try {
				Editor circularEditor = this.manager.getEditorManager()
						.getEditorClassById("com.zalvevio.plugins.editors.graphics.circular.CircularSequenceEditor")
						.getDeclaredConstructor().newInstance();
				return edit(models, circularEditor);
			} catch (Exception e) {
				LOGGER.error("", e);
			}

		}

		// The default editor is chosen from the runtime classes of all models together. If there
		// is none, FileObjects among the models are opened by import or external launch, other
		// objects are ignored, and null is returned.
		Class<?>[] classes = ClassUtil.getClasses(models);
		Editor editor = this.manager.getEditorManager().getDefaultEditor(classes);
		if (editor != null) {
			edit(models, editor);
		} else {
			for (ClcObject clcObject : models) {
				if (clcObject instanceof FileObject)
					openFileObject((FileObject) clcObject);
			}
		}

		return editor;
	}

	/**
	 * A corrupt file only produces an error message. Otherwise suitable import plugins are tried
	 * in turn, each with the file also passed in the parameter map under the key file; the first
	 * that returns at least one object wins.
	 */
	private void openFileObject(FileObject clcObject) {
		FileObject file = clcObject;
		if (file instanceof CorruptClcFileObject) {
			ClcMessages.showError(this.manager.getCurrentMainFrame(), "Corrupt element",
					"Element " + file.getName() + " is corrupt and cannot be opened!");
			return;
		}

		List<ImportPlugin> sp = this.manager.getImportPluginManager().findSuitablePlugins(this.manager,
				new File[] { file.getFile() });

		if (!sp.isEmpty()) {
			boolean succes = false;
			Iterator<ImportPlugin> iter = sp.iterator();
			while (iter.hasNext()) {
				try {
					ImportPlugin ip = iter.next();
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("file", file.getFile());
					// Each attempt opens its own input stream on the file; a plugin that throws or
					// returns nothing is skipped and the next one is tried.
					ClcObject[] objects = ip
							.doImport(new BufferedInputStream(new FileInputStream(file.getFile())), file.getName(), map,
									new ProgressMeasurer());
					if (objects != null && objects.length > 0) {
						List<ClcObject> tmp = new ArrayList<ClcObject>();
						// Imported FileObjects are unwrapped to their contained object, so editors
						// receive that object rather than the wrapper.
						for (int j = 0; j < objects.length; j++) {
							ClcObject object = objects[j];
							if (object instanceof FileObject) {
								tmp.add(((FileObject) object).getObject());
							} else {
								tmp.add(object);
							}
						}
						objects = tmp.toArray(new ClcObject[tmp.size()]);
						// Opening goes through whichever workspace is current, which may not be
						// this one.
						this.manager.getWorkspaceManager().getCurrentWorkspace().editMixedObjects(objects);
						succes = true;
						break;
					}
				} catch (Exception e) {
					LOGGER.warn("Encountered an unexpected exception", e);
				}
			}
			// When every plugin failed or returned nothing, the user is offered an external launch
			// instead.
			if (!succes) {
				launchFile(file);
			}
		} else {
			// lets ask if we should launch the file.
			launchFile(file);
		}
	}

	/**
	 * While its never-show flag allows, the confirmation dialog is shown and each answer is stored
	 * under the .dolaunch key; once the user suppresses the dialog, the stored answer is reused
	 * without asking.
	 */
	private void launchFile(FileObject file) {
		// offer to launch file
		try {
			String url;
			Integer answer;
			String neverShowDialogAgainKey;
			ClcMessages.NeverShowAgainResult neverShowDialogAgain;
			String doLaunchKey;

			neverShowDialogAgainKey = "open_action_external_launch_key";
			neverShowDialogAgain = new ClcMessages.NeverShowAgainResult();
			doLaunchKey = neverShowDialogAgainKey + ".dolaunch";

			if (this.manager.getUserSettingsManager().shouldDialogShow(neverShowDialogAgainKey)) {
				answer = ClcMessages.showConfirm(this.manager.getCurrentMainFrame(),
						"You are about to open this file using another application, "
								+ "which could potentially damage your computer." + Platform.getLineSeparator()
								+ Platform.getLineSeparator() + "Do you want to proceed?",
						"Launch External File", JOptionPane.YES_NO_OPTION, neverShowDialogAgain);
				this.manager.getUserSettingsManager().setDialogShouldShow(neverShowDialogAgainKey,
						!neverShowDialogAgain.isSet());
				this.manager.getUserSettingsManager().putObject(doLaunchKey, answer);
			} else {
				// Reads the stored answer through toString and parseInt, so this branch depends on
				// an answer stored when the dialog was last shown.
				answer = Integer.parseInt(this.manager.getUserSettingsManager().getObject(doLaunchKey).toString());
			}

			// The file is opened through its URL only when the answer equals 3; any other value
			// does nothing.
			if (answer == 3) {
				url = file.getFile().toURI().toURL().toString();
				LOGGER.info(url);
				BrowserLauncher.openURL(url);
			}
		} catch (IOException ex) {
			// A failure turning the file into a URL or launching it is logged and shown in an
			// error dialog.
			String message = "Could not open file";
			ClcLogger.Persistence.error(message, ex);
			ClcMessages.showError(this.manager.getCurrentMainFrame(), "Execution Error", message, ex,
					BugSubmission.CLC_URL);
		}
	}

	@Override
	public int compareTo(Workspace o) {
		// Two workspaces with equal names compare as equal.
		return getName().compareTo(o.getName());
	}

	@Override
	public void initCalculationActions() {
		this.workspaceView.initCalculationActions();
	}

	@Override
	public void doBottomSplit(ClcObject object, Editor editor) {
		// Acts on the current workspace's current area, which need not belong to this workspace,
		// and does nothing when no area is current.
		EditorArea ea = this.manager.getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
		if (ea != null) {
			ea.doBottomSplit(new ClcObject[] { object }, editor);
		}
	}

	@Override
	public boolean saveAllDirtyObjects(boolean isShuttingDown, boolean showCancel, boolean justCurrentEditorArea,
			boolean alsoCurrent, SaveHandler saveHandler) {
		// Returns false when the user aborts, a save fails, an object cannot be locked, or a sole
		// view of a still-used object would close; true otherwise. The scope is either every area
		// of this workspace, searched recursively, or only the current editor's area without
		// recursion.
		Collection<EditorArea> relevantEditorAreas;
		boolean doRecursive;
		if (!justCurrentEditorArea) {
			relevantEditorAreas = getEditorAreas();
			doRecursive = true;
		} else {
			Editor ce = this.manager.getEditorManager().getCurrentEditor();
			if (ce == null) {
				// With no current editor the narrow scope has no area, and false is returned.
				return false;
			}
			EditorArea ea = getEditorAreaForEditor(ce);
			relevantEditorAreas = Collections.singleton(ea);
			doRecursive = false;
		}

		// A LinkedHashSet drops objects that are dirty in several areas and keeps first-seen order
		// for the save loop.
		Set<ClcObject> toBeSaved = new LinkedHashSet<>();

		for (EditorArea editorArea : relevantEditorAreas) {
			Set<ClcObject> dirtyObjects = editorArea.getDirtyObjects(doRecursive, alsoCurrent, isShuttingDown);
			toBeSaved.addAll(dirtyObjects);
		}

		// continueSave is cleared by Cancel, Escape or closing the window and aborts the whole
		// call; doSave is cleared by No or the N key and skips saving but still runs the close
		// checks below. AtomicBoolean is used because the dialog's anonymous classes can only
		// capture effectively final variables.
		AtomicBoolean continueSave = new AtomicBoolean(true);
		AtomicBoolean doSave = new AtomicBoolean(true);
		if (toBeSaved.size() > 0) {
			ClcDialog dialog = new ClcDialog(this.manager.getCurrentMainFrame(), "Yes", "No", null) {

				private static final long serialVersionUID = -2643435244572409803L;
				private Action ca = null;

				@Override
				protected void confirmPressed() {
					super.confirmPressed();
				}

				protected Action getCancelAction() {
					if (this.ca == null) {
						this.ca = new AbstractAction() {

							private static final long serialVersionUID = -5474164063088698143L;

							@Override
							public void actionPerformed(ActionEvent actionEvent) {
								doSave.set(false);
								dispose();
							}
						};
					}
					return this.ca;

				}

				@Override
				protected void cancelPressed() {
					super.cancelPressed();
				}

				// Escape is bound to the abort action, and N to the same action as the No button.
				protected void mapEscape() {
					InputMap map = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
					map.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
					map.put(KeyStroke.getKeyStroke(KeyEvent.VK_N, 0), "no");
					ActionMap actionMap = getRootPane().getActionMap();

					Action close = new AbstractAction() {

						private static final long serialVersionUID = -3551166822456758177L;

						@Override
						public void actionPerformed(ActionEvent ae) {
							continueSave.set(false);
							dispose();
						}
					};
					actionMap.put("cancel", close);
					actionMap.put("no", getCancelAction());
				}
			};
			dialog.setName("save.object.dialog");

			JLabel label = new JLabel("Some elements are not saved in workspace \"" + getName() + "\". Save these?");
			JButton cancelBut = new JButton("Cancel");
			cancelBut.addActionListener(e -> {
				continueSave.set(false);
				dialog.dispose();
			});
			dialog.setComponent(label);
			dialog.setTitle("Save");
			dialog.addWindowListener(new WindowAdapter() {

				@Override
				public void windowClosing(WindowEvent e) {
					continueSave.set(false);
					dialog.dispose();
				}
			});
			// Without showCancel the user can still abort with Escape or by closing the window.
			if (showCancel) {
				dialog.addButton(cancelBut);
			}
			dialog.pack();
			dialog.setAlwaysOnTop(true);
			dialog.setLocationRelativeTo(this.manager.getCurrentMainFrame());

			// setModal before setVisible makes setVisible block until a handler disposes the
			// dialog, so both flags are settled when read below.
			dialog.setModal(true);
			dialog.setVisible(true);

			// Aborting here leaves every object unsaved and untouched.
			if (!continueSave.get()) {
				return continueSave.get();
			}
		} else if (saveHandler != null) {
			// With nothing dirty the handler hears at once that saving is done; control still
			// continues below with doSave set and an empty set.
			saveHandler.savingIsDone();
		}

		if (doSave.get()) {
			// savingIsDone runs once, when the last tracked object reports that it is no longer
			// dirty; each object's listener detaches itself on that change.
			DoneSavingHandler doneSavingHandler = new DoneSavingHandler(() -> {
				if (saveHandler != null) {
					saveHandler.savingIsDone();
				}
			});

			// A separate copy, because toBeSaved is shrunk below by objects that could not be
			// locked while this copy still tracks them.
			Collection<ClcObject> remainingToBeSaved = new ArrayList<ClcObject>(toBeSaved);
			doneSavingHandler.addCondition(() -> remainingToBeSaved.isEmpty());
			ClcObjectListener listener = new ClcObjectListenerAdapter() {
				@Override
				public void dirtyChanged(final ClcObject model, final boolean newDirtyValue) {
					super.dirtyChanged(model, newDirtyValue);
					if (!newDirtyValue) {
						model.removeClcObjectListener(this);
						remainingToBeSaved.remove(model);
						doneSavingHandler.checkConditions();
					}
				}
			};
			for (ClcObject o : toBeSaved) {
				o.addClcObjectListener(listener);
			}

			// Objects that could not be read-locked are left out of the save loop and reported
			// after it.
			ReaderLock readerLock = PermissionToolsBasic.getReaderLock(toBeSaved, "Object is being saved", this);
			toBeSaved.removeAll(readerLock.getNotLocked());

			List<ClcObject> objectsNotInPersistence = new ArrayList<>();
			BusyDialog bd = new BusyDialog(this.manager.getCurrentMainFrame(), "Saving All Views..", false);
			bd.setVisible(true);
			boolean res;
			for (ClcObject clcObject : toBeSaved) {
				// Objects with a persistence parent are saved in place; objects without one are
				// collected and handed to SaveAsPanel.doSave afterwards.
				if (clcObject.getParent() != null) {
					res = false;
					try {
						res = clcObject.save();
					} catch (PersistenceException e) {
						((GuiExceptionHandler) this.manager.getExceptionHandlerRegister().getHandler(e.getClass()))
								.showOperationFailedDialog(this.manager.getCurrentMainFrame(), e,
										"Save operation failed", "Could not save the object " + clcObject.getName());
						res = false;
					}

					// Each object's lock is released right after its own save attempt, whether it
					// succeeded or not.
					readerLock.release(clcObject);

					// stop here, don't continue with closing.
					if (!res) {
						// On the first failure the remaining locks are released and false is
						// returned; objects after it are not attempted.
						readerLock.releaseAll();
						bd.setVisible(false);

						return res;
					}
					if (saveHandler != null) {
						saveHandler.objectSaved(clcObject);
					}
				} else {
					objectsNotInPersistence.add(clcObject);
				}
			}

			bd.dispose();

			// Any object that could not be locked makes the whole call return false, after the
			// in-place saves already made.
			if (!readerLock.getNotLocked().isEmpty()) {
				String message;
				message = readerLock.getNotLockedMessage("be saved");
				ClcMessages.showWarning(this.manager.getCurrentMainFrame(), message + "\nTry saving again later.",
						"Could not save all objects");
				readerLock.releaseAll();

				return false;
			}

			int objNIPSize = objectsNotInPersistence.size();
			// Counts one report per new object, success or failure; the busy window closes at
			// zero. With 3 new objects, the third objectSaved or savingFailed call disposes it.
			CountDownLatch newObjectsCountDownLatch = new CountDownLatch(objNIPSize);
			if (objNIPSize > 0) {
				Activity activity = new ProgressMeasurer();
				BusyWindow bwin = new BusyWindow("Saving...", this.manager.getCurrentMainFrame(), false, activity);

				// add handler that releases reader lock and dismisses busy window.
				SaveHandler releaseReaderLock = new SaveHandler() {

					@Override
					public void objectSaved(ClcObject obj) {
						super.objectSaved(obj);
						readerLock.release(obj);
						checkDispose();
					}

					@Override
					public void savingFailed(ClcObject obj) {
						super.savingFailed(obj);
						readerLock.release(obj);
						checkDispose();
					}

					private void checkDispose() {
						newObjectsCountDownLatch.countDown();
						if (0L == newObjectsCountDownLatch.getCount()) {
							bwin.dispose();
						}
					}
				};

				if (saveHandler != null) {
					releaseReaderLock.addSubHandler(saveHandler);
				}

				bwin.setVisible(true);

				// The result of SaveAsPanel.doSave is returned directly, without the close checks
				// in the other branch.
				res = SaveAsPanel.doSave(this.manager.getCurrentMainFrame(),
						objectsNotInPersistence.toArray(new ClcObject[0]), this.manager, releaseReaderLock, activity);
				return res;
			}
		} else {
			// When saving was declined outside shutdown, closing is refused if an object's only
			// view would close while others still use it. Example: one editor, root usage 3, one
			// editor referencing the root: 3 - 1 = 2 > 1, so a warning is shown and false
			// returned.
			if (!isShuttingDown) {
				for (ClcObject object : toBeSaved) {
					int editorCount = this.manager.getWorkspaceManager().getEditorsForObject(object).size();
					int editorsReferencingObjRoot = EditorTools.getEditorAmountReferencingClcObject(object,
							this.manager.getWorkspaceManager());
					if (editorCount == 1 && object.getRootUsage() - editorsReferencingObjRoot > editorCount) {
						ClcMessages.showWarning(this.manager.getCurrentMainFrame(),
								EditorTools.getObjectInUseErrorMessage(object), "Cannot close view");
						return false;
					}
				}
				if (saveHandler != null) {
					saveHandler.savingIsDone();
				}
			} else if (saveHandler != null) {
				saveHandler.savingIsDone();
			}
		}

		// Reached after in-place saves with no new objects, or after a declined save that passed
		// the checks.
		return true;
	}

	@Override
	public Editor[] editMixedObjects(ClcObject[] objs) {
		// Opens each object separately through the current workspace, so the result is parallel to
		// objs; slots for recycled and ClcXml objects stay null. A recycled object shows one error
		// each but does not stop the loop.
		Editor[] editors = new Editor[objs.length];

		for (int i = 0; i < objs.length; i++) {
			ClcObject obj = objs[i];
			if (isRecycled(obj)) {
				ClcMessages.showError(this.manager.getCurrentMainFrame(), "Error",
						"Cannot view element(s) from the Recycle Bin");
			} else if (!(obj instanceof ClcXml)) {
				editors[i] = this.manager.getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[] { obj });
			}
		}
		return editors;
	}

	/**
	 * Walks up the parent containers until none is left and answers true as soon as one is a
	 * RecycleBin. For an object in a folder inside the bin, the folder's parent is the bin, so the
	 * result is true.
	 */
	private boolean isRecycled(PersistenceStructure o) {
		PersistenceContainer c = o.getParent();
		if (c == null)
			return false;
		if (c instanceof RecycleBin)
			return true;
		return isRecycled(c);
	}

	/**
	 * Only one source is held; a second call replaces the first.
	 */
	public void registerTemporaryNavigatorSource(NavigatorSource tabs) {
		this.registeredNavigatorSource = tabs;
	}

	public void deRegisterTemporaryNavigatorSource() {
		this.registeredNavigatorSource = null;
	}

	/**
	 * Returns the EditorArea that contains the editor.
	 *
	 * @param editor the editor to check for.
	 * @return the EditorArea or null if the Editor is not in the EditorArea.
	 */
	@Override
	public EditorArea getEditorAreaForEditor(Editor editor) {
		// Searches the main area first, then detached areas in creation order, and returns
		// whatever area getAreaForEditor reports for the first match.
		for (EditorArea editorArea : getEditorAreas()) {
			EditorArea areaForEditor = editorArea.getAreaForEditor(editor);
			if (areaForEditor != null) {
				return areaForEditor;
			}
		}
		return null;
	}

	@Override
	public JFrame detachEditor(Editor editor) {
		// remember old tab size.
		EditorArea oldArea = getEditorAreaForEditor(editor);
		// The editor is taken out of its current area with false passed to removeEditor, and the
		// parent area is asked to merge if that left it empty.
		if (oldArea != null) {
			// this is an old EditorArea.
			oldArea.removeEditor(editor, false);
			if (oldArea.getParentArea() != null) {
				oldArea.getParentArea().fusionateIfEmpty();
			}
		}

		final EditorArea detachedEditorArea = newDetachedEditorArea();
		final JFrame frame = detachedEditorArea.getFrame();
		frame.setIconImage(WorkbenchManager.getSharedInstance().getMainFrame().getIconImage());// image for windows
		if (oldArea != null) {
			// The new view takes the old view's current size as preferred size, so pack gives the
			// detached window about the size the editor had.
			detachedEditorArea.getView().setPreferredSize(oldArea.getView().getSize());
		}
		frame.setLocationRelativeTo(this.manager.getCurrentMainFrame());
		frame.pack();

		frame.setVisible(true);

		// Adding the editor and making the new area current are deferred until after the frame is
		// shown.
		SwingUtilities.invokeLater(() -> {
			detachedEditorArea.addEditor(editor);
			setCurrentEditorArea(detachedEditorArea);
		});

		return frame;
	}

	@Override
	public Collection<EditorArea> getEditorAreas() {
		// A fresh list on each call, main area first; changing it does not affect the workspace.
		final List<EditorArea> editorAreas = new ArrayList<>();
		editorAreas.add(getWorkspaceView().getEditorArea());
		editorAreas.addAll(this.detachedEditorAreas);
		return editorAreas;
	}

	/**
	 * Only use this for Editor Areas added to the Workspace. Otherwise,
	 * getAllEditingObjects won't work
	 */
	private EditorArea newDetachedEditorArea() {
		final JPanel frameContentPanel = new JPanel(new BorderLayout());
		// add status panel for detached windows
		final StatusPanelHandler statusPanelHandler;
		// Only an ApplicationFrame main frame supplies a status panel; attemptToCleaupFrame
		// removes the same handler again.
		if (this.manager.getMainFrame() instanceof ApplicationFrame) {
			ApplicationFrame applicationFrame = (ApplicationFrame) this.manager.getMainFrame();
			statusPanelHandler = applicationFrame.newStatusPanel();
			frameContentPanel.add(statusPanelHandler.getStatusPanel(), BorderLayout.SOUTH);
			applicationFrame.addStatusPanelUpdater(statusPanelHandler);
		} else {
			statusPanelHandler = null;
		}

		final JFrame frame = new JFrame();
		frame.setMinimumSize(new Dimension(600, 200));
		frame.setGlassPane(new ClcGlassPane());
		frame.setIconImage(WorkbenchManager.getSharedInstance().getMainFrame().getIconImage());// image for windows
		// Closing does nothing by itself; the windowClosing handler below asks about unsaved
		// objects, and the frame is disposed only if attemptToCleaupFrame succeeds.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		EditorArea editorArea = new EditorAreaImpl(this.manager, null, this, frame) {
			@Override
			public void fireEmpty(boolean isEmtpy) {
				if (isEmtpy) {

					boolean success = attemptToCleaupFrame(this, statusPanelHandler);

					if (!success)
						throw new IllegalStateException("Could not empty an already-empty EditorArea");
				}
			}

			@Override
			public boolean removeEditor(Editor editor, boolean doCleanup, boolean saveIfDirty) {
				// Removing the last editor from an unsplit detached area closes its frame.
				boolean removedEditor = super.removeEditor(editor, doCleanup, saveIfDirty);
				if (removedEditor && getEditors().size() == 0 && !isSplit()) {
					fireEmpty(true); // this should be called in super? - What about mac frames?
				}
				return removedEditor;
			}
		};
		frameContentPanel.add(editorArea.getView(), BorderLayout.CENTER);
		frame.setContentPane(frameContentPanel);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				attemptToCleaupFrame(editorArea, statusPanelHandler);
			}

			@Override
			public void windowActivated(WindowEvent e) {
				// Activating a detached frame makes its area current unless it already is.
				if (getCurrentEditorArea().getFrame() != frame)
					setCurrentEditorArea(editorArea);
			}
		});

		// Menu actions with accelerators are bound on the frame's content panel, so their
		// shortcuts also work while focus is in the detached window.
		for (ClcAction action : this.manager.getActionManager().getAllActions()) {
			if (action.isInMenu() && (action.getValue(Action.ACCELERATOR_KEY) != null)) {
				frameContentPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
						(KeyStroke) action.getValue(Action.ACCELERATOR_KEY), action.getClassKey());
				frameContentPanel.getActionMap().put(action.getClassKey(), action);
			}
		}

		// Registration makes the area visible to getEditorAreas, getUserState and the hide and
		// show on workspace switches.
		this.detachedEditorAreas.add(editorArea);
		return editorArea;
	}

	private boolean attemptToCleaupFrame(EditorArea editorArea, StatusPanelHandler statusPanelHandler) {
		// Only a successful close removes the area from the workspace, unhooks its status panel
		// and disposes its frame; on failure everything stays in place.
		boolean closeSuccessful = closeEditorArea(this.manager, editorArea, this);
		if (closeSuccessful) {
			this.detachedEditorAreas.remove(editorArea);

			if (statusPanelHandler != null) {
				((ApplicationFrame) this.manager.getMainFrame()).removeStatusPanelUpdater(statusPanelHandler);
			}
			editorArea.getFrame().dispose();
		}
		return closeSuccessful;
	}

	@Override
	public void noLongerCurrentWorkspace() {
		// Hides detached frames so only the current workspace's windows are visible;
		// becameCurrentWorkspace shows them again.
		for (EditorArea editorArea : this.detachedEditorAreas) {
			JFrame frame = (JFrame) SwingUtilities.getRoot(editorArea.getView());
			if (frame.isVisible()) {
				frame.setVisible(false);
			}
		}
	}

	@Override
	public void becameCurrentWorkspace() {
		for (EditorArea editorArea : this.detachedEditorAreas) {
			JFrame frame = (JFrame) SwingUtilities.getRoot(editorArea.getView());
			if (!frame.isVisible()) {
				frame.setVisible(true);
			}
		}
	}

	private static boolean closeEditorArea(WorkbenchManager manager, EditorArea editorArea, Object requester) {
		// Dirty objects whose only open editor is this one are saved by this close. If such an
		// object's root is still used elsewhere, closing is refused. Example: root usage 2, one
		// editor, no track list references: 2 - 0 > 1, so a warning appears and false is returned.
		Set<ClcObject> dirtyObjectsWithSaveResponsibility = new HashSet<>();
		final Set<ClcObject> dirtyObjects = editorArea.getDirtyObjects(true, true, false);

		for (final ClcObject dirtyObject : dirtyObjects) {
			final ClcObject rootOfDirtyObject = getObjectRoot(dirtyObject);
			int openEditorsForDirtyObject = manager.getWorkspaceManager().getEditorsForObject(dirtyObject).size();
			int readOnlyEditorReferences = 0;
			// Track lists open for editing that contain a Track root are subtracted from its
			// usage, so they do not block the close.
			if (rootOfDirtyObject instanceof Track) {
				readOnlyEditorReferences = getTrackListReferenceCountForObject(manager, (Track<?>) rootOfDirtyObject);
			}
			// Objects also open in other editors are not added to the set saved here.
			if (openEditorsForDirtyObject == 1) {
				if (rootOfDirtyObject.getUsage() - readOnlyEditorReferences > 1) {
					String message = "'" + dirtyObject.getName()
							+ "' is currently used by a running process or other view. You should either save your changes or undo them before closing this view.";
					ClcMessages.showWarning(manager.getCurrentMainFrame(), message, "Cannot close view");
					return false;
				}
				dirtyObjectsWithSaveResponsibility.add(dirtyObject);
			}
		}
		// Cancel aborts the close; Yes saves and aborts only if saving fails, then falls through
		// to No; No closes without saving.
		if (dirtyObjectsWithSaveResponsibility.size() > 0) {
			YesNoCancelDialog.YesNoCancelResult showResult = YesNoCancelDialog.show(manager.getCurrentMainFrame(),
					"Some elements are not saved. Save these elements?", "Unsaved elements");

			switch (showResult) {
			case CANCEL:
				return false;
			case YES:
				boolean saveSuccesful = saveObjects(manager, dirtyObjectsWithSaveResponsibility, null, requester);
				if (!saveSuccesful) {
					return false;
				}
			case NO:
			default:
			}
		}
		// Reached when nothing needed saving, the user chose No, or saving succeeded.
		editorArea.removeAllEditorsRecursively(true);

		return true;
	}

	/**
	 * Follows container objects upward; an object without a container is its own root, and null
	 * yields null.
	 */
	private static ClcObject getObjectRoot(ClcObject obj) {
		if (obj == null)
			return null;
		while (obj.getContainerObject() != null) {
			obj = obj.getContainerObject();
		}
		return obj;
	}

	/**
	 * Same sequence as the save part of saveAllDirtyObjects: lock, save in place, warn about
	 * objects that could not be locked, then hand parentless objects to SaveAsPanel. The set
	 * passed in is modified and loses the objects that could not be locked.
	 */
	private static boolean saveObjects(WorkbenchManager manager, Set<ClcObject> clcObjects, SaveHandler saveHandler,
			Object requester) {
		ReaderLock readerLock = PermissionToolsBasic.getReaderLock(clcObjects, "Object is being saved", requester);
		clcObjects.removeAll(readerLock.getNotLocked());

		List<ClcObject> objectsNotInPersistence = new ArrayList<>();
		BusyDialog bd = new BusyDialog(manager.getCurrentMainFrame(), "Saving All Views..", false);
		bd.setVisible(true);
		boolean res;
		for (ClcObject clcObject : clcObjects) {
			if (clcObject.getParent() != null) {
				res = false;
				try {
					res = clcObject.save();
				} catch (PersistenceException e) {
					((GuiExceptionHandler) manager.getExceptionHandlerRegister().getHandler(e.getClass()))
							.showOperationFailedDialog(manager.getCurrentMainFrame(), e, "Save operation failed",
									"Could not save the object " + clcObject.getName());
					res = false;
				}

				readerLock.release(clcObject);

				// stop here, don't continue with closing.
				if (!res) {
					readerLock.releaseAll();
					bd.setVisible(false);

					return res;
				}
				if (saveHandler != null) {
					saveHandler.objectSaved(clcObject);
				}
			} else {
				objectsNotInPersistence.add(clcObject);
			}
		}

		bd.dispose();

		if (!readerLock.getNotLocked().isEmpty()) {
			String message;
			message = readerLock.getNotLockedMessage("be saved");
			ClcMessages.showWarning(manager.getCurrentMainFrame(), message + "\nTry saving again later.",
					"Could not save all objects");
			readerLock.releaseAll();

			return false;
		}

		int objNIPSize = objectsNotInPersistence.size();

		if (objNIPSize > 0) {
			final Activity activity = new ProgressMeasurer();
			final BusyWindow bwin = new BusyWindow("Saving...", manager.getCurrentMainFrame(), false, activity);

			// add handler that releases reader lock and dismisses busy window.
			SaveHandler releaseReaderLock = new SaveHandler() {
				// Counts per-object reports; the busy window closes when the count equals the
				// number of new objects. With 2 new objects, the second report disposes it.
				private int objCounter = 0;

				@Override
				public void objectSaved(ClcObject obj) {
					super.objectSaved(obj);
					readerLock.release(obj);
					checkDispose();
				}

				@Override
				public void savingFailed(ClcObject obj) {
					super.savingFailed(obj);
					readerLock.release(obj);
					checkDispose();
				}

				private void checkDispose() {
					this.objCounter++;
					if (this.objCounter == objNIPSize) {
						bwin.dispose();
					}
				}
			};

			if (saveHandler != null) {
				releaseReaderLock.addSubHandler(saveHandler);
			}

			bwin.setVisible(true);
			// With new objects present, the outcome is whatever SaveAsPanel.doSave returns.
			return SaveAsPanel.doSave(manager.getCurrentMainFrame(), objectsNotInPersistence.toArray(new ClcObject[0]),
					manager, releaseReaderLock, activity);
		}

		return true;
	}

	/**
	 * Objects are first collected into a set, so a track list open in several areas or workspaces
	 * is counted only once.
	 */
	private static int getTrackListReferenceCountForObject(WorkbenchManager manager, Track<?> object) {
		// count number of TrackList objects that reference it.
		int trackListReferenceCount = 0;
		// only track lists open for editing are counted.
		Set<ClcObject> allEditingObjects = new HashSet<>();
		for (Workspace workspace : manager.getWorkspaceManager().getWorkspaceList()) {
			for (EditorArea editorArea : workspace.getEditorAreas()) {
				allEditingObjects.addAll(editorArea.getAllEditingObjects());
			}
		}
		for (ClcObject edited : allEditingObjects) {
			if (edited instanceof TrackList) {
				if (((TrackList) edited).getTracks().contains(object)) {
					trackListReferenceCount++;
				}
			}
		}
		return trackListReferenceCount;
	}

	/**
	 * Modal dialog whose button, key and window handlers write the choice into the static result:
	 * Yes gives YES, No or N gives NO, and Cancel, Escape or closing gives CANCEL.
	 */
	private static class YesNoCancelDialog {
		public static enum YesNoCancelResult {
			YES, NO, CANCEL
		};

		/**
		 * Shared by all calls; the handlers set it before the modal setVisible returns, and show
		 * then returns it.
		 */
		private static YesNoCancelResult result;

		public static YesNoCancelResult show(final Window parent, String message, String title) {
			ClcDialog dialog = new ClcDialog(parent, "Yes", "No", null) {

				private static final long serialVersionUID = -2643435244572409803L;
				private Action ca = null;

				@Override
				protected void confirmPressed() {
					super.confirmPressed();
					result = YesNoCancelResult.YES;
				}

				protected Action getCancelAction() {
					if (this.ca == null) {
						this.ca = new AbstractAction() {

							private static final long serialVersionUID = -5474164063088698143L;

							@Override
							public void actionPerformed(ActionEvent actionEvent) {
								result = YesNoCancelResult.NO;
								dispose();
							}
						};
					}
					return this.ca;

				}

				@Override
				protected void cancelPressed() {
					super.cancelPressed();
				}

				protected void mapEscape() {
					InputMap map = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
					map.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
					map.put(KeyStroke.getKeyStroke(KeyEvent.VK_N, 0), "no");
					ActionMap actionMap = getRootPane().getActionMap();

					Action close = new AbstractAction() {

						private static final long serialVersionUID = -3551166822456758177L;

						@Override
						public void actionPerformed(ActionEvent ae) {
							result = YesNoCancelResult.CANCEL;
							dispose();
						}
					};
					actionMap.put("cancel", close);
					actionMap.put("no", getCancelAction());
				}
			};
			dialog.setName("save.object.dialog");

			JLabel label = new JLabel("Some elements are not saved. Save these?");
			JButton cancelBut = new JButton("Cancel");
			cancelBut.addActionListener(e -> {
				result = YesNoCancelResult.CANCEL;
				dialog.dispose();
			});
			dialog.setComponent(label);
			dialog.setTitle("Save");
			dialog.addWindowListener(new WindowAdapter() {

				@Override
				public void windowClosing(WindowEvent e) {
					result = YesNoCancelResult.CANCEL;
					dialog.dispose();
				}
			});
			// Cancel is always offered here, unlike saveAllDirtyObjects, where it depends on
			// showCancel.
			dialog.addButton(cancelBut);
			dialog.pack();
			dialog.setLocationRelativeTo(parent);
			dialog.setModal(true);
			dialog.setVisible(true);
			return result;
		}
	}

	/**
	 * Calls the 'callback' after checkConditions() is called and all Condition
	 * instances after this time are satisfied. The 'callback' will be be called at
	 * most once.
	 */
	private static class DoneSavingHandler {
		private final Runnable callback;
		private final Collection<Condition> conditions = new ArrayList<>();
		private boolean notified;

		public DoneSavingHandler(Runnable callback) {
			this.callback = callback;
		}

		public void addCondition(Condition condition) {
			this.conditions.add(condition);
		}

		public void checkConditions() {
			// The check and the notified flag change under the lock, while the callback runs
			// outside it, so concurrent checks run it at most once without holding the lock during
			// the callback.
			synchronized (this) {
				if (this.notified) {
					return;
				}

				for (Condition condition : this.conditions) {
					if (!condition.isSatisfied()) {
						return;
					}
				}
				this.notified = true;
			}
			this.callback.run();
		}

		public static interface Condition {
			public boolean isSatisfied();
		}
	}

	public FavoriteActions getFavoriteActions() {
		// Returns a snapshot: favorites are copied into an unmodifiable list and the frequent keys
		// are computed once at creation, so later changes need a new call.
		return new FavoriteActions() {
			private final List<FavoriteActionEntry> favoriteEntries = Collections
					.unmodifiableList(new ArrayList<FavoriteActionEntry>(WorkspaceImpl.this.favoriteActions));
			// Computing the keys also assigns preferred positions to the stored frequent infos.
			private final List<String> frequentActionsClassKeys = getFrequentActionsClassKeys();

			@Override
			public List<FavoriteActionEntry> getFavoriteEntries() {
				return this.favoriteEntries;
			}

			@Override
			public List<String> getFrequentlyUsedActions() {
				return this.frequentActionsClassKeys;
			}
		};
	}

	public void addActionAsFavorite(ClcAction action) {
		// Appends at the end; an action that is already a favorite stays where it is.
		addActionsAsFavorite(this.favoriteActions.size(), false, action);
	}

	/**
	 * Inserts the actions in the given order from index onward, each after the previous one. With
	 * moveIfPresent an existing non-group entry is removed first, and index drops by one when it
	 * lay before. Example: [A,B,C], insert A at 3 with move: A at 0 is removed, index becomes 2,
	 * result [B,C,A].
	 */
	public void addActionsAsFavorite(int index, boolean moveIfPresent, ClcAction... actions) {
		boolean changed = false;
		for (ClcAction action : actions) {
			String classKey = action.getClassKey();
			boolean add = true;
			for (int i = 0; i < this.favoriteActions.size(); i++) {
				FavoriteActionEntryImpl favoriteEntry = this.favoriteActions.get(i);
				// A group entry with the same class key does not count as a duplicate of an
				// action.
				if (!favoriteEntry.isGroup() && Objects.equals(classKey, favoriteEntry.getClassKey())) {
					// already a favorite: either move it to the new index or skip it
					if (moveIfPresent) {
						this.favoriteActions.remove(i);
						if (i < index)
							index--;
					} else {
						add = false;
					}
					break;
				}
			}
			if (add) {
				this.favoriteActions.add(index, new FavoriteActionEntryImpl(classKey, false));
				index++;
				changed = true;
			}
		}
		// Listeners are notified once per call, and only if something was inserted.
		if (changed)
			fireFavoritesChanged();
	}

	public void addActionGroupAsFavorite(ActionGroup actionGroup) {
		String classKey = actionGroup.getClassKey();
		// A group is appended only when no group entry has its key; an action entry with the same
		// key does not prevent it.
		if (this.favoriteActions.stream()
				.noneMatch(fa -> fa.isGroup() && Objects.equals(classKey, fa.getClassKey()))) {
			this.favoriteActions.add(new FavoriteActionEntryImpl(classKey, true));
			fireFavoritesChanged();
		}
	}

	/**
	 * Removes only the first entry with the key, whether action or group, and fires a change only
	 * when something was removed.
	 */
	public boolean removeFavorite(String classkey) {
		Iterator<FavoriteActionEntryImpl> it = this.favoriteActions.iterator();
		while (it.hasNext()) {
			if (it.next().getClassKey().equals(classkey)) {
				it.remove();
				fireFavoritesChanged();
				return true;
			}
		}
		return false;
	}

	/**
	 * Ranks a copy by weight, keeps the first MAX_FREQUENT_ITEMS actions still present in the
	 * action tree, and keeps each preferred slot unless a heavier action already holds it. Actions
	 * without a slot then get the lowest free ones: with slots {0,2} used, two unplaced actions
	 * receive 1 and 3. Returned keys follow weight order, not slot order.
	 */
	private List<String> getFrequentActionsClassKeys() {
		if (this.frequentActions.isEmpty())
			return Collections.emptyList();

		List<FrequentActionInfo> rankedActionInfos = new ArrayList<FrequentActionInfo>(this.frequentActions);
		Collections.sort(rankedActionInfos, FREQUENT_ACTIONS_COMPARATOR);

		// reusable probe for position lookups.
		SingleInt n = new SingleInt(0);

		// find used slots in the array.
		Set<SingleInt> usedActionPositions = CreateSet.of();
		List<FrequentActionInfo> visibleActionInfos = CreateList.of();
		for (FrequentActionInfo info : rankedActionInfos) {
			ClcAction action = this.manager.getActionManager().getAction(info.actionKey);
			if (action == null || !action.isInActionTree()) {
				continue;
			}
			visibleActionInfos.add(info);
			if (info.hasPreferredPosition()) {
				n.n = info.getPreferredPosition();
				// One probe is mutated instead of allocating per lookup, so SingleInt must compare
				// by value for contains to work; a fresh instance is stored so later probe changes
				// do not alter set members. A slot taken by a heavier action is dropped here and
				// reassigned in the second pass.
				if (usedActionPositions.contains(n)) {
					info.clearPreferredPosition();
				} else {
					usedActionPositions.add(new SingleInt(info.getPreferredPosition()));
				}
			}
			// Lower-ranked infos beyond the cap keep their positions untouched.
			if (visibleActionInfos.size() >= MAX_FREQUENT_ITEMS) {
				break;
			}
		}

		// add new positions to the list.
		n.n = 0;
		for (FrequentActionInfo info : visibleActionInfos) {
			if (info.hasPreferredPosition()) {
				continue;
			}
			while (usedActionPositions.contains(n)) {
				n.n++;
			}
			info.setPreferredPosition(n.n);
			usedActionPositions.add(new SingleInt(n.n));
		}

		return visibleActionInfos.stream().map(FrequentActionInfo::getActionKey).collect(Collectors.toList());
	}

	/**
	 * updates the list of frequently used actions.
	 */
	private void updateFrequentlyUsedActions(ClcAction action) {
		// this method is called for every action, from all workspaces. This means
		// that
		// we have to check that we are the current workspace before we do anything;
		if (this.manager.getWorkspaceManager().getCurrentWorkspace() != this || !action.isInActionTree()) {
			return;
		}
		// Only actions inside the toolbox top group, at any depth, are tracked.
		List<ClcAction> toolboxActions = StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP.getContainedActionsDeep();
		if (!toolboxActions.contains(action))
			return;

		// update invocation weights
		boolean exists = false;
		// Each tracked invocation decays every weight and adds 1 to the invoked action. Example:
		// an invoked action at 2.0 becomes 2.0 * 0.99 + 1 = 2.98, while an untouched 2.0 becomes
		// 1.98.
		for (FrequentActionInfo info : this.frequentActions) {
			info.invocationWeight *= 0.99; // multiply exponential decay factor;
			if (info.actionKey.equals(action.getClassKey())) {
				info.invocationWeight += 1.0d;
				exists = true;
			}
		}

		// add it
		if (!exists) {
			// A new action starts at weight 1 without decay, equal to the boost an existing action
			// gets.
			this.frequentActions.add(new FrequentActionInfo(action.getClassKey(), 1.0f));
		}

		// Fired on every tracked invocation, even when the visible frequent list does not change.
		fireFavoritesChanged();
	}

	/** Adds a ChangeListener that is notified if the favorites list changes */
	public void addFavoritesChangeListener(ChangeListener listener) {
		this.favoritesChangeListeners.add(listener);
	}

	/** Removes a ChangeListener that is notified if the favorites list changes */
	public void removeFavoritesChangeListener(ChangeListener listener) {
		this.favoritesChangeListeners.remove(listener);
	}

	private void fireFavoritesChanged() {
		// One event object, with this workspace as source, is shared by all listeners.
		final ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener listener : this.favoritesChangeListeners) {
			listener.stateChanged(event);
		}
	}
}
