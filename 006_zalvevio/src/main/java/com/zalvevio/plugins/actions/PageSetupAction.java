/*
 * Provides the menu action that shows a modal page setup dialog over one PageSetupModel and keeps
 * that model's settings across sessions through a string-keyed map. execute builds a new dialog on
 * each run, parented to the dialog passed to setOwner or else to the main frame, and pressing OK
 * tells every observer added through addObserver. getUserState and setUserState translate between
 * the model and the saved map, and setUserState defers the model's change event to the Swing event
 * thread. The owner given to setOwner is used for one execute call only.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.print.PageSetupDialog;
import com.zalvevio.api.clc.print.PageSetupModel;
import com.zalvevio.api.clc.print.PageSetupable;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.misc.ClcObserver;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class PageSetupAction extends ClcAction implements UserSettingsStateable, PageSetupable, Cleanupable {

    /**
     * Parent for the next dialog only; execute clears it once the dialog closes, so a caller must
     * call setOwner before each run that needs a dialog parent.
     */
    private Dialog owner;
    public static final String PLUGIN_GROUP = "free";
    private PageSetupDialog pageSetup;
    private static final long serialVersionUID = 4022884873512880171L;
    /**
     * Keys of the saved user-state map; a value saved under a key that is later renamed is no
     * longer read, because setUserState skips keys it cannot find.
     */
    private static final String UKEY_FOOTER_TEXT = "footertext";
    private static final String UKEY_HEADER_TEXT = "headertext";
    private static final String UKEY_HORIZONTAL_PAGES = "horizontalpages";
    private static final String UKEY_VERTICAL_PAGES = "verticalpages";
    private static final String UKEY_MULTI_PAGES_PER_SHEET = "multiPagesPerSheet";
    private static final String UKEY_ORIENTATION = "orientation";
    private static final String UKEY_PAPER_SIZE = "papersize";
    private static final String UKEY_FIT_TO_PAGES_X = "fittopagesx";
    private static final String UKEY_FIT_TO_PAGES_Y = "fittopagesy";
    private static final String UKEY_SHOW_PAGE_NUMBER = "showpagenumber";
    /**
     * Copy-on-write list, so notifyObservers walks a snapshot and an observer added during a
     * notification is first called on the next one.
     */
    private List<ClcObserver> observers = new CopyOnWriteArrayList<ClcObserver>();
    /**
     * Handed to each dialog that execute creates and filled by setUserState; being final, it lives
     * as long as the action.
     */
    private final PageSetupModel model = new PageSetupModel();


    public void setOwner(Dialog owner) {
        this.owner = owner;
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        this.manager = manager;
        // The print group may be absent, so the action is registered in it only when it is
        // defined; it is enabled at once because appliesTo accepts any types.
        ActionGroup g = StaticActionGroupDefinitions.FILE_PRINT_GROUP;
        if (g != null) {
            g.addAction(this);
        }
        setEnabled(true);
    }


    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/printer_setup");
    }

    @Override
    public boolean appliesTo(Class<?>[] types) {
        return true;
    }

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "page_setup_action";
    }

    @Override
    public String getName() {
        return "Page Setup";
    }

    @Override
    public boolean invokesDialog() {
        return true;
    }

    @Override
    public int getPreferredMenuLocation() {
        return 20;
    }

    public JComponent getToolbarComponent() {
        return null;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    public boolean isInToolBar() {
        return false;
    }

    protected void execute(ActionEvent e) {
        // No owner was supplied, so the main frame becomes the parent; both branches build the
        // same dialog and differ only in that parent.
        if (owner == null) {
            pageSetup = new PageSetupDialog(getManager().getCurrentMainFrame(), getManager(), "OK", "Cancel", "Help") {

                private static final long serialVersionUID = 5922224373042155063L;

                // Runs the dialog's own confirm handling first and then tells this action's
                // observers, so they see the settings as OK left them.
                @Override
                protected void confirmPressed() {
                    super.confirmPressed();
                    PageSetupAction.this.notifyObservers();
                }
            };
        } else {
            pageSetup = new PageSetupDialog(owner, getManager(), "OK", "Cancel", "Help") {

                private static final long serialVersionUID = -5634920198457836242L;

                @Override
                protected void confirmPressed() {
                    super.confirmPressed();
                    PageSetupAction.this.notifyObservers();
                }
            };
        }
        pageSetup.setPageSetupModel(model);

        // Modal, so setVisible blocks until the dialog is closed and the setOwner(null) below runs
        // only afterwards.
        pageSetup.setModal(true);
        pageSetup.setLocationRelativeTo(getManager().getCurrentMainFrame());
        pageSetup.setVisible(true);

        setOwner(null);
    }

    @Override
    public Serializable getUserState() {
        Map<String, Serializable> map = new HashMap<String, Serializable>();
        // Values are copied out only once execute has built a dialog; until then an empty map is
        // returned.
        if (pageSetup != null) {
            map.put(UKEY_FOOTER_TEXT, model.getFooterText());
            map.put(UKEY_HEADER_TEXT, model.getHeaderText());
            map.put(UKEY_HORIZONTAL_PAGES, model.getHorizontalPages());
            map.put(UKEY_VERTICAL_PAGES, model.getVerticalPages());
            map.put(UKEY_MULTI_PAGES_PER_SHEET, model.isAllowMultiplePagesPerSheet());
            map.put(UKEY_ORIENTATION, model.getOrientation());
            map.put(UKEY_PAPER_SIZE, model.getPaperSizeIndex());
            map.put(UKEY_FIT_TO_PAGES_X, model.isFitToPagesX());
            map.put(UKEY_FIT_TO_PAGES_Y, model.isFitToPagesY());
            map.put(UKEY_SHOW_PAGE_NUMBER, model.isShowPageNumber());
        }
        return (Serializable)map;
    }

    @Override
    public void setUserState(Serializable state) {
        // Each key is read on its own and applied only when present, so a saved map lacking some
        // keys leaves those model settings as they were; a value of another type makes its cast
        // throw ClassCastException.
        Map<String, Serializable> map = (HashMap<String, Serializable>)state;
        if (map != null) {
            String s = (String)map.get(UKEY_FOOTER_TEXT);
            if (s != null) {
                model.setFooterText(s);
            }
            s = (String)map.get(UKEY_HEADER_TEXT);
            if (s != null) {
                model.setHeaderText(s);
            }
            Integer i = (Integer)map.get(UKEY_HORIZONTAL_PAGES);
            if (i != null) {
                model.setHorizontalPages(i);
            }
            i = (Integer)map.get(UKEY_VERTICAL_PAGES);
            if (i != null) {
                model.setVerticalPages(i);
            }
            i = (Integer)map.get(UKEY_ORIENTATION);
            if (i != null) {
                model.setOrientation(i);
            }
            i = (Integer)map.get(UKEY_PAPER_SIZE);
            if (i != null) {
                model.setPaperSizeIndex(i);
            }
            Boolean b = (Boolean)map.get(UKEY_FIT_TO_PAGES_X);
            if (b != null) {
                model.setFitToPagesX(b);
            }
            b = (Boolean)map.get(UKEY_FIT_TO_PAGES_Y);
            if (b != null) {
                model.setFitToPagesY(b);
            }
            b = (Boolean)map.get(UKEY_SHOW_PAGE_NUMBER);
            if (b != null) {
                model.setShowPageNumber(b);
            }
            b = (Boolean)map.get(UKEY_MULTI_PAGES_PER_SHEET);
            if (b != null) {
                model.setAllowMultiplePagesPerSheet(b);
            }
            // fireModelChanged runs later on the Swing event thread, after every setter above has
            // completed.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    model.fireModelChanged();
                }

            });
        }
    }

    /**
     * Returns the model held by the most recent dialog once one exists, otherwise the field that
     * execute hands to the next dialog.
     */
    public PageSetupModel getPageSetupModel() {
        if (pageSetup != null) {
            return pageSetup.getPageSetupModel();
        }
        return model;
    }

    public void notifyObservers() {
        for (ClcObserver o : observers) {
            o.update(this);
        }
    }

    public void addObserver(ClcObserver o) {
        observers.add(o);
    }

    /**
     * Removes the observers held by the model; this action's own observer list is left as it is.
     */
    public void cleanup() {
        model.removeObservers();
    }
}
