/*
 * A Swing panel with a title bar and a tabbed pane of toolbox tabs for one workspace. At
 * construction it adds a tab for every description already registered and subscribes to the tab
 * manager so later registrations are appended too. The ordered map `tabs` records each tab's
 * original pane index and visibility. Show and hide turn that into a current pane position by
 * counting the visible tabs ahead of it. getUserState and setUserState save and restore which tabs
 * are visible, which one is selected (by settings key) and each tab's own state.
 */
package com.zalvevio.framework.workspace.toolbox;

import com.zalvevio.api.clc.framework.workspace.toolbox.ClcToolboxTab;
import com.zalvevio.api.clc.framework.workspace.toolbox.ToolboxTabManager;
import com.zalvevio.api.clc.framework.workspace.toolbox.ToolboxView;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.theme.TitlePanel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

/**
 * The side panel that contains the view of the toolbox.
 */
public class ToolboxViewImpl extends JPanel implements ToolboxView {

  private class TabDetails {

    public ClcToolboxTab instance;
    /**
     * The index inside this instance of the tab pane.
     */
    public int paneIndex;
    /**
     * True if shown in the pane.
     */
    public boolean visible;
      
    /**
     * The instance comes from the description for this panel's workspace, so it is the same object
     * the manager caches for that workspace.
     */
    public TabDetails(ToolboxTabManager.ClcToolboxTabDescription tabDesc, int paneIndex, boolean enabled) {
      instance = tabDesc.getTabInstance(workspace);
      this.paneIndex = paneIndex;
      this.visible = enabled;
    }

    public ClcToolboxTab getInstance() {
      return instance;
    }

    public int getPaneIndex() {
      return paneIndex;
    }

    public boolean isVisible() {
      return visible;
    }

    public void setVisibility(boolean visible) {
      this.visible = visible;
    }
  }
  private static final int DEFAULT_TAB_INDEX = 1;
  private static final long serialVersionUID = -6823920246149561327L;
  /**
   * Only read in setUserState, and only when no selected-tab key is present; getUserState never
   * writes it.
   */
  private static final String UKEY_SELECTEDINDEX = "selectedindex";
  private static final String UKEY_SELECTED_TAB_CLASSKEY = "selected_tab_classkey";
  private static final String UKEY_VISBLE_TAB_CLASSKEYS = "visible_tab_classkeys";
  public static final ClcIcon TOOLBOX_COLLAPSE_ICON = new DefaultClcIcon("actions/sidepanel_down");
  private static final String COLLAPSE_TOOL_BOX_TOOLTIP = "Hide toolbox";
  
  private static final String TOOLBOX_TITLE = "Toolbox";
  private static final String TOOLBOX_TITLE_LIMITED = TOOLBOX_TITLE + " (Viewing Mode)";
  
  private final WorkbenchManager manager;
  private final Workspace workspace;
  private JTabbedPane tabPane;
  private Map<ToolboxTabManager.ClcToolboxTabDescription, TabDetails> tabs;
  /**
   * Set by initCalculationActions; decides whether tabs registered later get delayedInit at once.
   */
  private boolean actionsInitilized = false;

  public ToolboxViewImpl(WorkbenchManager manager, Workspace workspaceOwner) {
    this.manager = manager;
    this.workspace = workspaceOwner;
    setName("toolbox.view");
    init();
  }

  private Collection<TabDetails> getTabDetails() {
    return tabs.values();
  }

  /**
   * Every tab is cleaned up, hidden ones included.
   */
  public void cleanup() {
    for (TabDetails tab : getTabDetails()) {
      tab.getInstance().cleanup();
    }
  }

  private void init() {
    setLayout(new BorderLayout());

    tabPane = new JTabbedPane(SwingConstants.TOP);
    tabPane.setName("toolbox.tab");
    addStaticTabs();

    // The second tab is selected by default.
    tabPane.setSelectedIndex(DEFAULT_TAB_INDEX);

    // Listen to toolbox tabs being added.
    manager.getToolboxTabManager().addToolboxTabChangedListener(new ToolboxTabManager.ToolboxTabsChangedListener() {

      @Override
      public void toolboxTabAdded(ToolboxTabManager.ClcToolboxTabDescription clcToolboxTabDescription) {
        // A tab registered after construction is appended at the end and shown.
        TabDetails tabDetails = addToolboxTab(clcToolboxTabDescription);
        if (actionsInitilized) {
          // Init immediately, if the actions initialization has been completed already.
          tabDetails.getInstance().delayedInit(ToolboxViewImpl.this);
        }
      }
    });

    JComponent titlePanel = TitlePanel.build(ToolboxViewImpl.getToolboxTitle(manager)).
            setRightOfTitleIcon(TOOLBOX_COLLAPSE_ICON).
            setRightOfTitleClickedRunner(new Runnable() {

      @Override
      public void run() {
        // Collapsing hides the calculation area of the current workspace, looked up at click time.
        manager.getWorkspaceManager().getCurrentWorkspace().getWorkspaceView().showCalculationArea(false);
      }
    }).setRightOfTitleTooltip(COLLAPSE_TOOL_BOX_TOOLTIP).finish();

    add(titlePanel, BorderLayout.NORTH);
    add(tabPane, BorderLayout.CENTER);
  }

  @Override
  public void showToolboxTab(ToolboxTabManager.ClcToolboxTabDescription tabDescription) {
    // Calculate the correct insert position and delegate
    TabDetails tabDetails = tabs.get(tabDescription);
    // Counts visible tabs up to this one in map order. For A(0, shown), B(1, hidden), C(2, shown),
    // showing B counts A to 1, skips hidden B, stops at C, and inserts at 1.
    int tabIndex = 0;
    for (TabDetails otherTab : tabs.values()) {
      // Stop when this is reached
      if (otherTab.getPaneIndex() > tabDetails.getPaneIndex()) {
        break;
      } else {
        if (otherTab.isVisible()) {
          tabIndex++;
        }
      }
    }
    doShowTab(tabDetails, tabIndex);
  }

  private void doShowTab(TabDetails tabDetails, int tabIndex) {
    ClcToolboxTab tabInstance = tabDetails.getInstance();
    // The tab is inserted with no icon or tooltip. delayedInit runs on every show, so tabs must
    // accept repeated calls.
    tabPane.insertTab(tabInstance.getTabTitle(), null, tabInstance.getTabComponent(), null, tabIndex); 
    // Do the delayed init
    tabInstance.delayedInit(ToolboxViewImpl.this);
    tabDetails.setVisibility(true);
  }

  @Override
  public void hideToolboxTab(ToolboxTabManager.ClcToolboxTabDescription tabDescription) {
    // Calculate the correct remove position and delegate
    TabDetails tabDetails = tabs.get(tabDescription);
    // The remove position is the number of visible tabs ahead of this one. For A shown, B hidden,
    // C shown, hiding C removes pane index 1.
    int tabIndex = 0;
    for (TabDetails otherTab : tabs.values()) {
      if (otherTab.equals(tabDetails)) {
        doHideTab(tabDetails, tabIndex);
        break;
      } else {
        if (otherTab.isVisible()) {
          tabIndex++;
        }
      }
    }
  }

  private void doHideTab(TabDetails tabDetails, int tabIndex) {
    tabPane.removeTabAt(tabIndex);
    tabDetails.setVisibility(false);

    ClcToolboxTab tabInstance = tabDetails.getInstance();
    // Cleanup follows removal; a later show runs delayedInit again.
    tabInstance.cleanup();
  }

  @Override
  public boolean isToolboxTabShown(ToolboxTabManager.ClcToolboxTabDescription tabDescription) {
    // The description must be known to this view; otherwise get returns null and this throws
    // NullPointerException.
    return tabs.get(tabDescription).isVisible();
  }

  private void addStaticTabs() {
    tabs = new LinkedHashMap<ToolboxTabManager.ClcToolboxTabDescription, TabDetails>();
    Collection<ToolboxTabManager.ClcToolboxTabDescription> toolboxTabDescriptions = manager.getToolboxTabManager().getToolboxTabDescriptions();
    for (ToolboxTabManager.ClcToolboxTabDescription tab : toolboxTabDescriptions) {
      addToolboxTab(tab);
    }
  }

  private TabDetails addToolboxTab(ToolboxTabManager.ClcToolboxTabDescription tabDesc) {
    // The original pane index is the tab count at the time of adding, and the tab starts visible.
    TabDetails tabDetails = new TabDetails(tabDesc, tabPane.getTabCount(), true);
    tabs.put(tabDesc, tabDetails);
    tabPane.addTab(tabDetails.getInstance().getTabTitle(), tabDetails.getInstance().getTabComponent());
    return tabDetails;
  }

  public void initCalculationActions() {
    // Marks actions ready, then runs delayedInit on every tab, hidden ones included.
    actionsInitilized = true;
    for (TabDetails tab : getTabDetails()) {
      tab.getInstance().delayedInit(this);
    }
  }

  /**
   * Return the state representing the open tabs in the toolbox the selected
   * tab.
   */
  public Serializable getUserState() {
    // Holds the visibility map, the selected tab's key and each tab's own state under that tab's
    // settings key.
    HashMap<String, Serializable> state = new HashMap<String, Serializable>();

    HashMap<String, Boolean> visibleTabs = new HashMap<String, Boolean>();
    for (TabDetails tabDetails : getTabDetails()) {
      visibleTabs.put(tabDetails.getInstance().getTabSettingsKey(), tabDetails.isVisible());
    }
    state.put(UKEY_VISBLE_TAB_CLASSKEYS, visibleTabs);

    // Find the correct selected index and store it
    int selectedIndex = tabPane.getSelectedIndex();
    // Maps the pane selection back to a tab by walking in map order. A hidden tab shares the count
    // of the next visible one, so the later visible tab overwrites it. For A shown, B hidden, C
    // shown, with selection 1, B is stored first and then C replaces it. With no selection (-1),
    // no key is stored.
    int tabIndex = 0;
    for (TabDetails tabDetails : getTabDetails()) {
      if (tabIndex == selectedIndex) {
        state.put(UKEY_SELECTED_TAB_CLASSKEY, tabDetails.getInstance().getTabSettingsKey());
      }
      if (tabDetails.isVisible()) {
        tabIndex++;
      }
    }

    // Store tab states
    for (TabDetails tab : getTabDetails()) {
      // Each tab's own state is saved whether or not it is visible.
      state.put(tab.getInstance().getTabSettingsKey(), tab.getInstance().getUserState());
    }

    return state;
  }

  /**
   * @see #getUserState()
   */
  public void setUserState(Serializable state) {
    // The state must be the HashMap built by getUserState; any other type fails with
    // ClassCastException.
    @SuppressWarnings("unchecked")
    HashMap<String, Serializable> set = (HashMap<String, Serializable>) state;

    if (set.containsKey(UKEY_VISBLE_TAB_CLASSKEYS)) {
      // Only tabs explicitly saved as hidden are hidden; tabs missing from the saved map stay
      // visible. tabIndex counts the tabs kept, which is the pane position of the next tab while
      // all start shown.
      int tabIndex = 0;
      Map<String, Boolean> visibleTabs = (Map<String, Boolean>) set.get(UKEY_VISBLE_TAB_CLASSKEYS);
      for (TabDetails tabDetails : getTabDetails()) {
        Boolean visible = visibleTabs.get(tabDetails.getInstance().getTabSettingsKey());
        if (Boolean.FALSE.equals(visible)) {
          doHideTab(tabDetails, tabIndex);
        } else {
          tabIndex++;
        }
      }
    }

    // Select the correct tab
    int selectedTab = DEFAULT_TAB_INDEX; // No tab selected at all, set to "standard" selected tab
    if (set.containsKey(UKEY_SELECTED_TAB_CLASSKEY)) {
      int tabIndex = 0;
      // Resolves the saved key to a pane position by counting visible tabs ahead of it. For A
      // shown, B hidden, C shown, key C gives 1. An unknown key leaves the default.
      String selectedTabClasskey = (String)set.get(UKEY_SELECTED_TAB_CLASSKEY);
      for (TabDetails tabDetails : getTabDetails()) {
        if (selectedTabClasskey.equals(tabDetails.getInstance().getTabSettingsKey())) {
          selectedTab = tabIndex;
          break;
        }
        if (tabDetails.isVisible()) {
          tabIndex++;
        }
      }
    } else if (set.containsKey(UKEY_SELECTEDINDEX)) {
      selectedTab = (Integer) set.get(UKEY_SELECTEDINDEX);
      // An index beyond the current tab count falls back to the default.
      selectedTab = selectedTab < tabPane.getTabCount() ? selectedTab : DEFAULT_TAB_INDEX;
    }
    
    // Guards the default too, so a pane with fewer than two tabs keeps its current selection.
    if (selectedTab < tabPane.getTabCount()) {
      tabPane.setSelectedIndex(selectedTab);
    }

    // Settings for each tab
    for (TabDetails tab : getTabDetails()) {
      // Not every TabDetails key may be present...
      tab.getInstance().setUserState(set.get(tab.getInstance().getTabSettingsKey()));
    }

  }

  public static String getToolboxTitle(final WorkbenchManager workbenchManager) {
    // Adds the viewing-mode suffix when the license manager reports a limited license.
    return workbenchManager.getLicenseManager().isLimited() ? TOOLBOX_TITLE_LIMITED : TOOLBOX_TITLE;
  }
} // End of class ToolboxViewImpl
