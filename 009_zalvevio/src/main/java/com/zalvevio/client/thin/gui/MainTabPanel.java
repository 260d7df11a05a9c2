/*
 * Shows details for a model tree item across editor, history, sequence, export and import tabs,
 * and adds user module, admin and debug tabs for the logged-in session. populate(CLCTreeItem)
 * keeps at most one server fetch in flight: a request that arrives while one is pending is parked
 * in nextToFetch, and TreeItemCallback fills or clears the viewers and then starts the parked item
 * through fetchDoneReadQue. Listeners registered on LoginManager build the session tabs on login
 * and remove them on logout. The selected tab index is written to the session context before
 * logout and restored after the next login. setModelTree must be called before a login succeeds,
 * since the login listener hands modelTree to several panels.
 */
package com.zalvevio.client.thin.gui;

import com.zalvevio.client.thin.api.CLCServerApiDataAsync;
import com.zalvevio.client.thin.gui.admin.AdminTabStackPanel;
import com.zalvevio.client.thin.gui.admin.debug.DebugPanel;
import com.zalvevio.client.thin.gui.editors.ElementInfoEditor;
import com.zalvevio.client.thin.gui.module.ModuleManager;
import com.zalvevio.client.thin.gui.module.model.Module;
import com.zalvevio.client.thin.gui.module.model.ModuleType;
import com.zalvevio.client.thin.helper.ExceptionHelper;
import com.zalvevio.client.thin.helper.ILoginListener;
import com.zalvevio.client.thin.helper.ILogoutListener;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.ServiceLocator;
import com.zalvevio.client.thin.helper.StyleHelper;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.PostParameters;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ObjectNotFoundException;
import com.zalvevio.client.thin.model.exceptions.PersistenceModelNotFoundException;
import com.zalvevio.client.thin.model.tree.CLCTreeItem;
import com.zalvevio.client.thin.model.viewer.ClcObjectThin;
import com.google.gwt.event.logical.shared.BeforeSelectionEvent;
import com.google.gwt.event.logical.shared.BeforeSelectionHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TabPanel;

import java.util.List;

public class MainTabPanel extends TabPanel {

    private HistoryTable historyTable;
    private CLCServerApiDataAsync clcService;
    private SequenceTextPanel sequenceHtml;
    private ExportButtonList exportButtonList;
    private DebugPanel debugPanel;
    private FileUploadPanel fileUploadPanel;
    private LoginManager manager;
    private ModelTree modelTree;
    private AdminTabStackPanel adminTabStackPanel;
    private QueryPanel queryPanel;
    private Label emptyImportLabel;
    private ElementInfoEditor elementInfo;
    /**
     * Created once in the constructor and reused for every fetch. Its handlers read
     * currentlyFecthing, so that field must keep pointing at the requested item until the callback
     * has run.
     */
    private AsyncCallback getClcThinCallback;
    /**
     * Item whose server fetch is in flight. Null means idle, and populate(CLCTreeItem) checks
     * exactly that before sending a new request.
     */
    private CLCTreeItem currentlyFecthing;
    /**
     * Holds at most one waiting item. A later request overwrites an earlier one, so after three
     * quick selections A, B, C with A in flight, only C is fetched next.
     */
    private CLCTreeItem nextToFetch;
    /**
     * Tab header widgets. impTab is shared by the placeholder label and the upload panel, which
     * take turns occupying the import tab.
     */
    private HTML histTab;
    private HTML seqTab;
    private HTML expTab;
    private HTML impTab;
    private HTML editTab;
    private HTML adminTab;
    private HTML debugTab;
    /**
     * Session context key under which the tab index is saved on logout and read back on login. It
     * is taken from table z, so z must already be filled when instances are created, which the
     * static initializer guarantees.
     */
    private String LAST_SELECTED_TAB_SESSION_KEY = MainTabPanel.z[7];
    /**
     * Captured once at construction. The selection, login and logout code all iterate this same
     * list and filter it by module type.
     */
    private List<Module> modules;
    /**
     * String table filled once by the static initializer below. Its entries supply tab captions,
     * style name suffixes and the session key.
     */
    private static final String[] z;

    static {
        // Builds each entry by XOR-ing its characters with a key picked by position modulo 5, then
        // interning the result. The state i1 selects the slot written next: the first pass (i1 =
        // -1, default branch) fills slot 0, case 0 fills slot 1, and so on until case 11 fills
        // slot 12 and publishes the array.
        String[] ss = new String[13];
        String[] ss1 = ss;
        int i = 0;
        String s = "";
        int i1 = -1;
        l1: while (true) {
            int i2 = i1;
            char[] cs = s.toCharArray();
            int length = cs.length;
            int i3 = 0;
            int i4 = length;
            char[] cs1 = cs;
            int i5;
            if (length <= 1) {
                i5 = 0;
            } else {
                i5 = 1;
            }
            while (true) {
                if (i5 == 0) {
                    char[] cs2 = cs1;
                    int i6 = i3;
                    while (true) {
                        char c = cs2[i6];
                        int i7;
                        // The key cycles every five characters; for example, the character at
                        // position 7 uses 7 % 5 = 2, which selects the third constant.
                        switch (i3 % 5) {
                            case 0:
                                i7 = 126;
                                break;
                            case 1:
                                i7 = 43;
                                break;
                            case 2:
                                i7 = 38;
                                break;
                            case 3:
                                i7 = 14;
                                break;
                            default:
                                i7 = 80;
                                break;
                        }
                        cs2[i6] = (char) (c ^ i7);
                        i3++;
                        if ((i4 = i4) != 0) {
                            break;
                        }
                        cs2 = cs1;
                        i6 = i4;
                    }
                    i5 = 1;
                    continue;
                }
                if ((i4 = i4) <= i3) {
                    // Interning makes equal entries share one String instance.
                    String s1 = new String(cs1).intern();
                    int i6 = i4;
                    switch (i2) {
                        case 0:
                            ss1[i] = s1;
                            ss1 = ss;
                            i = 2;
                            s = "";
                            i1 = 1;
                            continue l1;
                        case 1:
                            ss1[i] = s1;
                            ss1 = ss;
                            i = 3;
                            s = "";
                            i1 = 2;
                            continue l1;
                        case 2:
                            ss1[i] = s1;
                            ss1 = ss;
                            i = 4;
                            s = "";
                            i1 = 3;
                            continue l1;
                        case 3:
                            ss1[i] = s1;
                            ss1 = ss;
                            i = 5;
                            s = "";
                            i1 = 4;
                            continue l1;
                        case 4:
                            ss1[i] = s1;
                            ss1 = ss;
                            i = 6;
                            s = "";
                            i1 = 5;
                            continue l1;
                        case 5:
                            ss1[i] = s1;
                            ss1 = ss;
                            i = 7;
                            s = "";
                            i1 = 6;
                            continue l1;
                        case 6:
                            ss1[i] = s1;
                            ss1 = ss;
                            i = 8;
                            s = "";
                            i1 = 7;
                            continue l1;
                        case 7:
                            ss1[i] = s1;
                            ss1 = ss;
                            i = 9;
                            s = "";
                            i1 = 8;
                            continue l1;
                        case 8:
                            ss1[i] = s1;
                            ss1 = ss;
                            i = 10;
                            s = "";
                            i1 = 9;
                            continue l1;
                        case 9:
                            ss1[i] = s1;
                            ss1 = ss;
                            i = 11;
                            s = "";
                            i1 = 10;
                            continue l1;
                        case 10:
                            ss1[i] = s1;
                            ss1 = ss;
                            i = 12;
                            s = "";
                            i1 = 11;
                            continue l1;
                        case 11:
                            ss1[i] = s1;
                            // z is assigned only after the last slot is written, so the finished
                            // table is never seen half filled.
                            z = ss;
                            break l1;
                        default:
                            ss1[i] = s1;
                            ss1 = ss;
                            i = 1;
                            s = "";
                            i1 = 0;
                            continue l1;
                    }
                }
                i5 = 0;
            }
        }
    }

    public MainTabPanel()
    {
        super();
        // Registered first so that a user module tab is repopulated before the selection handler
        // notifies the new tab that it is visible.
        super.addBeforeSelectionHandler(createHandler());
        addSelectionHandler(createSelectionHandler());
        // The callback must exist before any populate call can send a request.
        getClcThinCallback = createCallBackMethod();
        clcService = ServiceLocator.getClcService();
        historyTable = new HistoryTable();
        sequenceHtml = new SequenceTextPanel();
        exportButtonList = new ExportButtonList();
        emptyImportLabel = new Label();
        elementInfo = new ElementInfoEditor();
        // Module list is read here, before any login, so the listeners below work on the modules
        // installed at construction.
        modules = ModuleManager.getInstance().getInstalledModules();

        // Each tab's caption comes from z, and its style name is the panel's base style name from
        // StyleHelper followed by a per-tab suffix from z.
        histTab = new HTML(z[11]);
        String tabHistoryStyleName = StyleHelper.getName(this) + z[3];
        histTab.setStyleName(tabHistoryStyleName);

        seqTab = new HTML(z[6]);
        String tabSequenceStyleName = StyleHelper.getName(this) + z[5];
        seqTab.setStyleName(tabSequenceStyleName);

        expTab = new HTML(z[10]);
        String tabExportStyleName = StyleHelper.getName(this) + z[4];
        expTab.setStyleName(tabExportStyleName);

        impTab = new HTML(z[12]);
        String tabImportStyleName = StyleHelper.getName(this) + z[0];
        impTab.setStyleName(tabImportStyleName);

        editTab = new HTML(z[1]);
        String tabEditorStyleName = StyleHelper.getName(this) + z[8];
        editTab.setStyleName(tabEditorStyleName);

        adminTab = new HTML(z[2]);
        String tabAdministrationStyleName = StyleHelper.getName(this) + z[9];
        adminTab.setStyleName(tabAdministrationStyleName);

        // The editor tab is added first so it is always at index 0, which is the tab that
        // selectTab(0) later picks.
        add(elementInfo, editTab);
        
        // In limited mode only the editor tab is shown. The other viewers are still constructed,
        // so populate and clearContainers can call them unconditionally.
        if(!CLCClient.getServerInformation().isLimitedMode()){
            add(historyTable, histTab);
            add(sequenceHtml, seqTab);
            add(exportButtonList, expTab);
            // Placeholder for the import tab. On login it is swapped for a FileUploadPanel, and on
            // logout it is swapped back.
            add(emptyImportLabel, impTab);
        }

        selectTab(0);
        getDeckPanel().setAnimationEnabled(true);
        setVisible(true);
        // The logout listener is registered before the login listener. Both stay registered for
        // the lifetime of this panel.
        manager = LoginManager.getManager();
        manager.addListener(createLogoutListener());
        manager.addListener(createLoginListener());
        
    }

    /**
     * After a tab becomes selected, tells its content widget that it is now visible, if the widget
     * implements VisibilityNotification.
     */
    private SelectionHandler<Integer> createSelectionHandler(){
         return new SelectionHandler<Integer>(){
             @Override
            public void onSelection(SelectionEvent<Integer> event) {
                if(getWidget(event.getSelectedItem()) instanceof VisibilityNotification){
                    ((VisibilityNotification)getWidget(event.getSelectedItem())).notifyVisible();
                }
            }
         };
    }


    /**
     * Before a tab switch, repopulates the user module whose UI is the target tab, so the module
     * shows fresh data when it appears.
     */
    private BeforeSelectionHandler<Integer> createHandler(){
        return new BeforeSelectionHandler<Integer>(){
            @Override
            public void onBeforeSelection(BeforeSelectionEvent<Integer> event) {
               for(Module module : modules){
                   if(module.getModuleType().equals(ModuleType.MODULE_USER)){
                       // GWT returns -1 for a widget not currently in the panel, so module UIs
                       // that were removed at logout never match a real tab index.
                       int widgetIndex = getWidgetIndex(module.getUi());
                       // event.getItem() is an Integer, and the int widget index is autoboxed for
                       // the equals comparison.
                       if(event.getItem().equals(widgetIndex)){
                           module.populate();
                       }
                   }
               }
            }
        };
    }

    /**
     * Builds the session tabs after a successful login. The two failure callbacks leave the panel
     * unchanged.
     */
    private ILoginListener createLoginListener() {
        return new ILoginListener() {
            private static final String[] z;

            static {
                // Fills a two-slot table in the same way but with its own keys. Slot 0 is the
                // debug tab caption and slot 1 is the debug tab style suffix.
                String[] ss = new String[2];
                String[] ss1 = ss;
                int i = 0;
                String s = "";
                int i1 = -1;
                l1: while (true) {
                    int i2 = i1;
                    char[] cs = s.toCharArray();
                    int length = cs.length;
                    int i3 = 0;
                    int i4 = length;
                    char[] cs1 = cs;
                    int i5;
                    if (length <= 1) {
                        i5 = 0;
                    } else {
                        i5 = 1;
                    }
                    while (true) {
                        if (i5 == 0) {
                            char[] cs2 = cs1;
                            int i6 = i3;
                            while (true) {
                                char c = cs2[i6];
                                int i7;
                                switch (i3 % 5) {
                                    case 0:
                                        i7 = 58;
                                        break;
                                    case 1:
                                        i7 = 47;
                                        break;
                                    case 2:
                                        i7 = 73;
                                        break;
                                    case 3:
                                        i7 = 107;
                                        break;
                                    default:
                                        i7 = 106;
                                        break;
                                }
                                cs2[i6] = (char) (c ^ i7);
                                i3++;
                                if ((i4 = i4) != 0) {
                                    break;
                                }
                                cs2 = cs1;
                                i6 = i4;
                            }
                            i5 = 1;
                            continue;
                        }
                        if ((i4 = i4) <= i3) {
                            String s1 = new String(cs1).intern();
                            int i6 = i4;
                            switch (i2) {
                                case 0:
                                    ss1[i] = s1;
                                    z = ss;
                                    break l1;
                                default:
                                    ss1[i] = s1;
                                    ss1 = ss;
                                    i = 1;
                                    s = "";
                                    i1 = 0;
                                    continue l1;
                            }
                        }
                        i5 = 0;
                    }
                }
            }

            @Override
            public void loginFailedNotAuthorized(NotAuthorizedException ex) {
            }

            @Override
            public void loginFailedServiceException(Throwable caught) {
            }

            // Swaps the import placeholder for an upload panel, appends user module tabs, then
            // adds admin and debug tabs when permitted, restores the saved tab and selects items
            // named in the URL.
            @Override
            public void loginSucceeded(CLCClientSession session) {
                // Removes the placeholder. In limited mode it was never added, and nothing
                // replaces it here.
                remove(emptyImportLabel);

                if(!CLCClient.getServerInformation().isLimitedMode()){
                    // A new upload panel is created for every login. The logout cleanup removes
                    // the previous one.
                    fileUploadPanel = new FileUploadPanel();
                    add(fileUploadPanel, impTab);
                    fileUploadPanel.setModelTree(modelTree);
                }
                elementInfo.setModelTree(modelTree);
                modelTree.addTreeListener(fileUploadPanel);

                // User modules each get their own tab, appended after the fixed tabs with an HTML
                // headline, and are populated right away.
                for (Module module : MainTabPanel.this.modules) {
                    if(module.getModuleType().equals(ModuleType.MODULE_USER)){
                        add(module.getUi(), module.getHtmlHeadline(), true);
                        module.populate();
                    }
                }

                // Admin tab only for admin sessions. setMyTabIndex is called after add so that the
                // recorded index is the panel's real position.
                if (session.isAdmin()) {
                    adminTabStackPanel = new AdminTabStackPanel();
                    add(adminTabStackPanel, adminTab);
                    addTabListener(adminTabStackPanel);
                    adminTabStackPanel.setMyTabIndex(getWidgetIndex(adminTabStackPanel));
                    adminTabStackPanel.setModelTree(modelTree);
                    adminTabStackPanel.setQueryPanel(queryPanel);
                    // Admin modules live inside the stack panel instead of getting top-level tabs.
                    for (Module module : modules) {
                        if(module.getModuleType().equals(ModuleType.MODULE_ADMIN)){
                            adminTabStackPanel.addModule(module);
                        }
                    }
                }
                // The debug tab requires both server debug mode and an admin session.
                if(CLCClient.getServerInformation().isDebugMode() && session.isAdmin()){
                    debugPanel = new DebugPanel();
                    debugPanel.setModelTree(modelTree);
                    debugTab = new HTML(z[0]);
                    String debugTabStyleName = StyleHelper.getName(MainTabPanel.this) + z[1];
                    debugTab.setStyleName(debugTabStyleName);
                    add(debugPanel, debugTab);
                    for (Module module : modules) {
                        if(module.getModuleType().equals(ModuleType.MODULE_ADMIN_DEBUG)){
                            debugPanel.addModule(module);
                        }
                    }
                }
                // Reads the tab index saved by logoutImminent during the previous logout, stored
                // as a decimal string.
                String lastSelectedTab = (String) session.getSessionContext().get(LAST_SELECTED_TAB_SESSION_KEY);
                if(lastSelectedTab != null && !lastSelectedTab.equals("")){
                    Integer lastSelectedTabInt = Integer.valueOf(lastSelectedTab);
                    if(!lastSelectedTabInt.equals(-1)){
                        // An index larger than the widget count is skipped and the current
                        // selection stays. An index equal to the count, or any other index that
                        // selectTab rejects, is handled by the catch, which selects the first tab
                        // instead.
                        if(lastSelectedTabInt <= MainTabPanel.this.getWidgetCount()){
                            try {
                                selectTab(lastSelectedTabInt);
                            } catch (Exception e) {
                                MainTabPanel.this.getTabBar().selectTab(0);
                            }
                        }
                    }
                    else{
                        // A saved -1 means no tab was selected at logout, so the first tab is
                        // used.
                        MainTabPanel.this.getTabBar().selectTab(0);
                    }
                }
                // Runs last so that the tabs exist before tree selection triggers populate calls.
                selectQueriedObjects();
            }

            // For each value of the URL query parameter keyed by CLC_URL_URL_PARAMETER_KEY, wraps
            // the value in a ClcUrlParameter and asks the model tree to select it. When the
            // parameter is absent, nothing is selected.
            private void selectQueriedObjects() {
                //Select query list
                final List<String> paramList = Window.Location.getParameterMap().get(PostParameters.CLC_URL_URL_PARAMETER_KEY);
                if(paramList != null){
                    for (String text : paramList) {
                        modelTree.select(new ClcUrlParameter("", text));
                    }
                }
            }

        };
    }

    /**
     * Successful and failed logouts both run the same teardown, so the panel returns to its
     * pre-login layout either way.
     */
    private ILogoutListener createLogoutListener() {
        return new ILogoutListener() {

            @Override
            public void logoutFailed(Throwable e) {
                doLogoutClear();
            }

            @Override
            public void logoutSucceeded() {
                doLogoutClear();
            }

            @Override
            public boolean logoutImminent(CLCClientSession session) {
                // Saves the selected index as a string before the session ends, for loginSucceeded
                // to restore. The method always returns true.
                session.getSessionContext().put(LAST_SELECTED_TAB_SESSION_KEY, String.valueOf(getTabBar().getSelectedTab()));
                return true;
            }

            // Clears the viewers, deselects all tabs, then removes the session-specific tabs. Null
            // checks cover admin, debug and upload panels that exist only for some sessions.
            private void doLogoutClear() {
                clearContainers();
                selectTab(-1);

                if(adminTabStackPanel!=null){
                    adminTabStackPanel.clear();
                    remove(adminTabStackPanel);
                }

                if(debugPanel!=null){
                    debugPanel.clear();
                    remove(debugPanel);
                }

                // Puts the placeholder back in the import slot. It is appended while user module
                // tabs are still present. After they are removed below, it ends up right after the
                // export tab, for example at index 4 next to editor, history, sequence and export.
                if(fileUploadPanel != null){
                    fileUploadPanel.stopProgressBar();
                    fileUploadPanel.clear();
                    remove(fileUploadPanel);
                    add(emptyImportLabel, impTab);
                }
                // Every module is cleared. Only user modules are removed as tabs, because admin
                // and debug modules sat inside panels that were already removed.
                for (Module module : modules) {
                    module.clear();
                    if(module.getModuleType().equals(ModuleType.MODULE_USER)){
                        remove(module.getUi());
                    }
                }
            }
        };
    }


    /**
     * Marks the viewers as waiting and requests the thin object from the server. If a fetch is
     * already running, the item is parked instead, replacing any earlier parked item.
     */
    public void populate(CLCTreeItem objectToExamine)
    {
        if(currentlyFecthing== null)
        {
            setVisible(true);
            // The export list is filled directly from the tree item and does not wait for the
            // server reply.
            exportButtonList.populate(objectToExamine);

            elementInfo.setIsWaitingForData(objectToExamine);
            historyTable.setIsWaitingForData(objectToExamine);
            sequenceHtml.setIsWaitingForData(objectToExamine);

            // Recycled items and unknown file objects get the waiting state but no request.
            // currentlyFecthing stays null, so the next populate call proceeds at once.
            if(!objectToExamine.isRecycled() && !objectToExamine.isUnknownClcFileObject())
            {
                currentlyFecthing = objectToExamine;
                // The request carries the current session id from the login manager. Its result
                // arrives in getClcThinCallback.
                clcService.getClcObjectThin(objectToExamine.getObjectReference(), manager.getSessionID(), this.getClcThinCallback);
            }
        }
        else
        {
            nextToFetch = objectToExamine;
        }
    }

    /**
     * Pushes the server object and its tree item into the three detail viewers. The export list is
     * handled separately in populate(CLCTreeItem).
     */
    public void populate(ClcObjectThin darkObject, CLCTreeItem treeItem)
    {
        elementInfo.populate(darkObject, treeItem);
        historyTable.populate(darkObject, treeItem);
        sequenceHtml.populate(darkObject, treeItem);
    }

    /**
     * Empties the detail viewers and the export list. Used after a failed fetch and at logout.
     */
    public void clearContainers()
    {
        elementInfo.clearClcObjectData();
        sequenceHtml.clearClcObjectData();
        historyTable.clearClcObjectData();
        exportButtonList.unPopulate();
    }

    private AsyncCallback createCallBackMethod()
        {
            return new TreeItemCallback();
        }

    /**
     * Handles replies for the item in currentlyFecthing. Both paths end with fetchDoneReadQue so a
     * parked request still runs.
     */
    private class TreeItemCallback implements AsyncCallback
       {
           private static final String[] z;

           static {
               // Three-slot table for the failure messages. Slots 1 and 2 go before and after the
               // item title for a missing object, and slot 0 is used for a missing persistence
               // model.
               String[] ss = new String[3];
               String[] ss1 = ss;
               int i = 0;
               String s = "";
               int i1 = -1;
               l1: while (true) {
                   int i2 = i1;
                   char[] cs = s.toCharArray();
                   int length = cs.length;
                   int i3 = 0;
                   int i4 = length;
                   char[] cs1 = cs;
                   int i5;
                   if (length <= 1) {
                       i5 = 0;
                   } else {
                       i5 = 1;
                   }
                   while (true) {
                       if (i5 == 0) {
                           char[] cs2 = cs1;
                           int i6 = i3;
                           while (true) {
                               char c = cs2[i6];
                               int i7;
                               switch (i3 % 5) {
                                   case 0:
                                       i7 = 105;
                                       break;
                                   case 1:
                                       i7 = 87;
                                       break;
                                   case 2:
                                       i7 = 53;
                                       break;
                                   case 3:
                                       i7 = 55;
                                       break;
                                   default:
                                       i7 = 28;
                                       break;
                               }
                               cs2[i6] = (char) (c ^ i7);
                               i3++;
                               if ((i4 = i4) != 0) {
                                   break;
                               }
                               cs2 = cs1;
                               i6 = i4;
                           }
                           i5 = 1;
                           continue;
                       }
                       if ((i4 = i4) <= i3) {
                           String s1 = new String(cs1).intern();
                           int i6 = i4;
                           switch (i2) {
                               case 0:
                                   ss1[i] = s1;
                                   ss1 = ss;
                                   i = 2;
                                   s = "";
                                   i1 = 1;
                                   continue l1;
                               case 1:
                                   ss1[i] = s1;
                                   z = ss;
                                   break l1;
                               default:
                                   ss1[i] = s1;
                                   ss1 = ss;
                                   i = 1;
                                   s = "";
                                   i1 = 0;
                                   continue l1;
                           }
                       }
                       i5 = 0;
                   }
               }
           }

           public TreeItemCallback()
           {
           }

           @Override
           public void onFailure(Throwable caught) {
               // An authorization failure starts a new login. The other failures are reported
               // through ExceptionHelper, specific messages first and then the generic handler.
               if(caught instanceof NotAuthorizedException){
                    manager.doLogin();
               }
               else if(caught instanceof ObjectNotFoundException){
                    ExceptionHelper.dealWithThrowable(z[1] + currentlyFecthing.getTitle() + z[2], caught);
               }
               else if(caught instanceof PersistenceModelNotFoundException){
                    ExceptionHelper.dealWithThrowable(z[0], caught);
               }
               else{
                    ExceptionHelper.dealWithThrowable(caught, MainTabPanel.this);
               }
               // Viewers are cleared before dequeuing, so a failed item never leaves stale data
               // from an earlier object on screen.
               clearContainers();
               fetchDoneReadQue();
           }

           @Override
           public void onSuccess(Object result)
           {
                ClcObjectThin darkObject = (ClcObjectThin) result;
                // The HTML description is taken from the tree item, because the server result is
                // given it here before display.
                darkObject.setHtmlDescription(currentlyFecthing.getHtml());
                populate(darkObject, currentlyFecthing);
                // Must follow populate, which passes currentlyFecthing as the tree item. Resetting
                // the field first would hand the viewers null.
                fetchDoneReadQue();
           }


       }

    /**
     * Marks the fetch as finished and starts the parked item, if any.
     */
    private void fetchDoneReadQue()
    {
        // Reset before calling populate, so the parked item is fetched now instead of being parked
        // again.
        currentlyFecthing = null;
        if(nextToFetch != null)
        {
            populate(nextToFetch);
            // Cleared after the call. populate does not change nextToFetch while idle, so the
            // parked item is not lost or run twice.
            nextToFetch = null;
        }
    }

    /**
     * Passes the download form to the export list, which uses it for file exports.
     */
    public void setDownloadForm(FileDownloadForm fileDownloadForm)
    {
        exportButtonList.setDownloadForm(fileDownloadForm);
    }

    public void setModelTree(ModelTree modelTree) {
        this.modelTree = modelTree;
    }

    public void setQueryPanel(QueryPanel queryPanel) {
        this.queryPanel = queryPanel;
    }

    /**
     * Only acts when a debug tab exists for this session. It hands the command to the debug panel
     * and switches to that tab.
     */
    public void setDebugCommand(ServerCommandReference command) {
        if(debugPanel!= null){
            debugPanel.setDebugCommand(command);
            getWidgetIndex(debugPanel);
            selectTab(getWidgetIndex(debugPanel));
        }
    }

    public ModelTree getModelTree() {
        return modelTree;
    }


}
