/*
 * Keeps a JTabbedPane in step with an ordered map from tab descriptions to ToolboxTabEntry
 * records, each holding a tab instance, its creation position and whether it is currently in the
 * pane. Hidden tabs are removed from the pane but kept in the map, so show, hide, save and restore
 * all convert between map order and pane position by counting the shown entries that come earlier.
 * ToolboxTabsListener appends entries for tabs registered later, and delayedInitAll marks the
 * panel initialized so those later tabs get initialized on arrival. getUserState and setUserState
 * persist shown flags, the selected tab and each tab's own state under settings keys.
 */
package com.zalvevio.framework.workspace;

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

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Main panel used for the workspace view. A view can have multiple ToolboxTabs showing different GUI components.
 * 
 * From this panel, Toolbox tabs (instances of ClcToolboxTabs) can be controlled.
 * 
 * @see com.zalvevio.api.clc.framework.workspace.toolbox.ClcToolboxTab
 */
public class ToolboxPanel extends JPanel implements ToolboxView {

    private static final long serialVersionUID = -6823920246149561327L;
    /**
     * Icon shown at the right of the title bar; clicking it runs CalculationAreaHider.
     */
    public static final ClcIcon hideIcon = new DefaultClcIcon("actions/sidepanel_down");
    
    /**
     * Package-visible so CalculationAreaHider can reach the workspace manager.
     */
    final WorkbenchManager manager;
    private final Workspace workspace;
    private JTabbedPane tabbedPane;

    /**
     * Built as a LinkedHashMap, so iteration follows creation order; every counting loop below
     * relies on that order matching the pane's tab order.
     */
    private Map<ToolboxTabManager.ClcToolboxTabDescription, ToolboxTabEntry> tabEntries;

    /**
     * Set by delayedInitAll and read by ToolboxTabsListener to decide whether a newly added tab is
     * initialized right away.
     */
    boolean initialized = false;

    public ToolboxPanel(final WorkbenchManager manager, final Workspace workspace) {
        this.manager = manager;
        this.workspace = workspace;

        setName("toolbox.view");

        buildLayout();
    }

    private Collection<ToolboxTabEntry> allEntries() {
        return tabEntries.values();
    }

    /**
     * Calls cleanup on every tab, hidden ones included.
     */
    public void cleanup() {
        for (ToolboxTabEntry tabEntry : allEntries()) {
            tabEntry.getTab().cleanup();
        }
    }

    private void buildLayout() {
        setLayout(new BorderLayout());
        tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);

        tabbedPane.setName("toolbox.tab");

        createTabEntries();
        // Selecting index 1 needs at least two tab descriptions; JTabbedPane throws for an index
        // past the end.
        tabbedPane.setSelectedIndex(1);

        // The listener is registered after the initial entries exist, so tabs registered later are
        // appended behind them.
        manager.getToolboxTabManager().addToolboxTabChangedListener(new ToolboxTabsListener(this));
        
        // The title text depends on the license mode, and the title bar's hide icon runs
        // CalculationAreaHider.
        add(TitlePanel.build(getTitle(manager))
                .setRightOfTitleIcon(hideIcon)
                .setRightOfTitleClickedRunner(new CalculationAreaHider(this))
                .setRightOfTitleTooltip("Hide toolbox")
                .finish(), BorderLayout.NORTH);
        add(tabbedPane, BorderLayout.CENTER);
    }

    /**
     * The pane position is the number of shown entries up to this entry's creation index. For
     * example, with A shown, B hidden and C being shown, the loop counts only A, so C is inserted
     * at position 1.
     */
    public void showToolboxTab(ToolboxTabManager.ClcToolboxTabDescription entry) {
        ToolboxTabEntry tabEntry = tabEntries.get(entry);
        int counted = 0;
        for (ToolboxTabEntry entry2 : tabEntries.values()) {
            if (entry2.getIndex() > tabEntry.getIndex()) {
                break;
            }
            if (entry2.isShown()) {
                counted++;
            }
        }
        showTab(tabEntry, counted);
    }

    /**
     * delayedInit runs on every show, whatever the initialized flag; the entry is marked shown
     * only after insertion.
     */
    private void showTab(final ToolboxTabEntry entry, int index) {
        ClcToolboxTab tab = entry.getTab();
        tabbedPane.insertTab(tab.getTabTitle(), null, tab.getTabComponent(), null, index);
        tab.delayedInit(this);
        entry.setShown(true);
    }

    /**
     * Counts the shown entries before the target in map order to find its pane position. For
     * example, with A shown, B hidden and C shown, hiding C removes pane position 1.
     */
    public void hideToolboxTab(final ToolboxTabManager.ClcToolboxTabDescription entry) {
        ToolboxTabEntry tabEntry = tabEntries.get(entry);
        int counted = 0;
        for (ToolboxTabEntry entry2 : tabEntries.values()) {
            if (entry2.equals(tabEntry)) {
                hideTab(tabEntry, counted);
                break;
            }
            if (entry2.isShown()) {
                counted++;
            }
        }
    }

    /**
     * The tab leaves the pane and is cleaned up, but its entry stays in the map so it can be shown
     * again later.
     */
    private void hideTab(ToolboxTabEntry entry, int index) {
        tabbedPane.removeTabAt(index);
        entry.setShown(false);
        entry.getTab().cleanup();
    }

    /**
     * The description must have an entry in the map; an unknown one makes get return null and the
     * call throws.
     */
    public boolean isToolboxTabShown(final ToolboxTabManager.ClcToolboxTabDescription entry) {
        return tabEntries.get(entry).isShown();
    }

    private void createTabEntries() {
        tabEntries = new LinkedHashMap<ToolboxTabManager.ClcToolboxTabDescription, ToolboxTabEntry>();
        for (ToolboxTabManager.ClcToolboxTabDescription entry : manager.getToolboxTabManager().getToolboxTabDescriptions()) {
            createEntry(entry);
        }
    }

    /**
     * The index is the pane's tab count before the append, which is the position the tab gets; new
     * entries start shown. Package-visible for ToolboxTabsListener.
     */
    ToolboxTabEntry createEntry(ToolboxTabManager.ClcToolboxTabDescription tabdescription) {
        ToolboxTabEntry entry = new ToolboxTabEntry(tabdescription, tabbedPane.getTabCount(), true);
        tabEntries.put(tabdescription, entry);
        tabbedPane.addTab(entry.getTab().getTabTitle(), entry.getTab().getTabComponent());
        return entry;
    }

    /**
     * Per-tab record; its tab instance is created from the description for this panel's workspace.
     */
    class ToolboxTabEntry {

        public ClcToolboxTab tab;
        public int index;
        public boolean shown;

        public ToolboxTabEntry(ToolboxTabManager.ClcToolboxTabDescription entry, int index, boolean shown) {
            this.tab = entry.getTabInstance(workspace);
            this.index = index;
            this.shown = shown;
        }

        public ClcToolboxTab getTab() {
            return tab;
        }

        public int getIndex() {
            return index;
        }

        public boolean isShown() {
            return shown;
        }

        public void setShown(boolean val) {
            this.shown = val;
        }
    }

    /**
     * The flag is set before the loop, and each tab's delayedInit receives this panel.
     */
    public void delayedInitAll() {
        this.initialized = true;
        for (ToolboxTabEntry tabEntry : allEntries()) {
            tabEntry.getTab().delayedInit(this);
        }
    }

    /**
     * The result holds "visible_tab_classkeys" (settings key to shown flag),
     * "selected_tab_classkey" and each tab's own state under its settings key.
     */
    public Serializable getUserState() {
        HashMap result = new HashMap();

        // Save whether specific tabs are shown/hidden
        Map saveInfo = new HashMap();
        for (ToolboxTabEntry entry : allEntries()) {
            saveInfo.put(entry.getTab().getTabSettingsKey(), entry.isShown());
        }
        result.put("visible_tab_classkeys", saveInfo);

        // Save the currently selected tab
        int selectedIndex = tabbedPane.getSelectedIndex();
        // Maps the selected pane position back to an entry. Hidden entries met while counted
        // equals the position are recorded but replaced by the next shown one. For example, with A
        // shown, B hidden, C shown and selection 1, B is recorded and then C replaces it. With no
        // selection (-1), no key is saved.
        int counted = 0;
        for (ToolboxTabEntry entry : allEntries()) {
            if (counted == selectedIndex) {
                result.put("selected_tab_classkey", entry.getTab().getTabSettingsKey());
            }
            if (entry.isShown()) {
                counted++;
            }
        }

        // Save all of the tabs states
        for (ToolboxTabEntry entry : allEntries()) {
            result.put(entry.getTab().getTabSettingsKey(), entry.getTab().getUserState());
        }
        return result;
    }

    public void setUserState(final Serializable obj) {
        // Expects the HashMap layout written by getUserState.
        HashMap info = (HashMap) obj;

        // Check if the tab visibility was saved
        if (info.containsKey("visible_tab_classkeys")) {

            // Run through the shown tabs
            Map savedShownTabs = (Map) info.get("visible_tab_classkeys");
            int currentIndex = 0; //The wanted index of the current entry in the list, which makes index continious even with hidden tabs
            for (ToolboxTabEntry entry : allEntries()) {
                // Check if the tab is currently shown
                // Pressumes all tabs are initially visible
                Boolean info2 = (Boolean) savedShownTabs.get(entry.getTab().getTabSettingsKey());
                // Only an explicit FALSE hides a tab, so tabs with no saved flag stay shown.
                // Already-hidden tabs are gone from the pane, so currentIndex is the entry's
                // current pane position.
                if (Boolean.FALSE.equals(info2)) {
                    hideTab(entry, currentIndex);
                    // Hidden tabs does not increment index
                } else {
                    currentIndex++;
                }
            }
        }

        // Position 1 is the default when nothing usable was saved.
        int selectedIndex = 1;
        if (info.containsKey("selected_tab_classkey")) {
            // This reverses the counting in getUserState: the position is the number of shown
            // entries before the saved key. If no entry matches, the selection stays 1.
            int newIndex = 0;
            String savedSelectedTab = (String) info.get("selected_tab_classkey");
            for (ToolboxTabEntry entry : allEntries()) {
                if (savedSelectedTab.equals(entry.getTab().getTabSettingsKey())) {
                    selectedIndex = newIndex;
                    break;
                }
                if (entry.isShown()) {
                    newIndex++;
                }
            }
        } else if (info.containsKey("selectedindex")) {
            // "selectedindex" holds a raw pane position and is read only when no selected settings
            // key exists.
            selectedIndex = (Integer) info.get("selectedindex");

            //Ensure to be valid. If not, fall back to index 1
            selectedIndex = selectedIndex < tabbedPane.getTabCount() ? selectedIndex : 1;
        }

        // Set the selectedIndex state, if valid index
        if (selectedIndex < tabbedPane.getTabCount()) {
            tabbedPane.setSelectedIndex(selectedIndex);
        }

        // Set the state for each tab
        for (ToolboxTabEntry entry : allEntries()) {
            // Every tab gets its saved value; a tab with no saved key receives null.
            entry.getTab().setUserState((Serializable) info.get(entry.getTab().getTabSettingsKey()));
        }

    }
    
    /**
     * Appends "(Limited Mode)" to the title when the license manager reports limited mode.
     */
    public static String getTitle(WorkbenchManager manager) {
        return manager.getLicenseManager().isLimited()? "Toolbox (Limited Mode)" : "Toolbox";
    }
    
}
