/*
 * Menu action in the File print group that shows a modal page setup dialog. One PageSetupModel
 * lives as long as the action, and every dialog it creates is handed that same model. Confirming a
 * dialog notifies the observers added through addObserver. Settings are saved and restored as a
 * map of named values through getUserState and setUserState. Restored values are written into the
 * shared model, and a model-change event is then queued on the Swing event thread.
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

/**
 * Action for the GUI to display a page setup dialog.
 */
public class PageSetupAction extends ClcAction implements UserSettingsStateable, PageSetupable, Cleanupable  {

    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = 4022884873512880171L;

    private PageSetupDialog pageSetupDialog;
    /**
     * Copy-on-write list, so notifyObservers iterates a snapshot; an observer added while a
     * notification is running is not called in that pass.
     */
    private List<ClcObserver> observers = new CopyOnWriteArrayList<ClcObserver>();
    /**
     * Parent for the next dialog only. execute clears it after the dialog closes, so setOwner must
     * be called before each invocation that should be parented to a dialog.
     */
    private Dialog owner;
    /**
     * The single model shared by every dialog instance and by the saved user state, so restored
     * settings and dialog edits meet in one object.
     */
    private final PageSetupModel pageSetupModel = new PageSetupModel();

    public void setOwner(Dialog owner) {
        this.owner = owner;
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        this.manager = manager;
        // The group is checked for null before registering, but the action is enabled either way.
        ActionGroup group = StaticActionGroupDefinitions.FILE_PRINT_GROUP;
        if (group!=null) {
            group.addAction(this);
        }
        setEnabled(true);
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon( "actions/printer_setup" );
    }

    public boolean appliesTo(Class<?>[] baseClass) {
        return true;
    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "page_setup_action";
    }

    public String getName() {
        return "Page Setup";
    }

    public boolean invokesDialog() {
        return true;
    }

    public int getPreferredMenuLocation() {
        return 20;
    }


    public JComponent getToolbarComponent() {
        return null;  
    }

    public boolean isInMenu() {
        return true;
    }

    public boolean isInToolBar() {
        return false;
    }

    /**
     * Builds a fresh dialog on every call. It is parented to the owner dialog when one was set,
     * and to the current main frame otherwise.
     */
    protected void execute(ActionEvent e) {
        if (owner==null) {
            pageSetupDialog = new PageSetupDialog(getManager().getCurrentMainFrame(), getManager(), "OK", "Cancel", "Help") {
                private static final long serialVersionUID = 5922224373042155063L;
                // Observers are notified only from the confirm path, after the base confirm
                // handling has run.
                @Override
                protected void confirmPressed() {
                    super.confirmPressed();
                    PageSetupAction.this.notifyObservers();
                }
            };
        } else {
            pageSetupDialog = new PageSetupDialog(owner, getManager(), "OK", "Cancel", "Help") {
                private static final long serialVersionUID = -5634920198457836242L;
                @Override
                protected void confirmPressed() {
                    super.confirmPressed();
                    PageSetupAction.this.notifyObservers();
                }
            };
        }
        pageSetupDialog.setPageSetupModel(pageSetupModel);
        // Modal, so setVisible below blocks until the dialog is closed.
        pageSetupDialog.setModal(true);
        pageSetupDialog.setLocationRelativeTo(getManager().getCurrentMainFrame());
        pageSetupDialog.setVisible(true);
        // Runs only after the modal dialog has closed. Resetting the owner makes a later call
        // without setOwner fall back to the main frame.
        this.setOwner(null);
    }


    public Serializable getUserState() {
        java.util.HashMap<String, Serializable> map = new java.util.HashMap<String, Serializable>();
        // Nothing is saved until a dialog has been opened in this session. Restoring the resulting
        // empty map leaves every model value as it is.
        if (pageSetupDialog != null){
            map.put("footertext", pageSetupModel.getFooterText());
            map.put("headertext", pageSetupModel.getHeaderText());
            map.put("horizontalpages", pageSetupModel.getHorizontalPages());
            map.put("verticalpages", pageSetupModel.getVerticalPages());
            map.put("multiPagesPerSheet", pageSetupModel.isAllowMultiplePagesPerSheet());
            map.put("orientation", pageSetupModel.getOrientation());
            map.put("papersize", pageSetupModel.getPaperSizeIndex());
            map.put("fittopagesx", pageSetupModel.isFitToPagesX());
            map.put("fittopagesy", pageSetupModel.isFitToPagesY());
            map.put("showpagenumber", pageSetupModel.isShowPageNumber());
        }

        return map;
    }

    public void setUserState(Serializable o) {
        // A null state skips restoring entirely. Each key is optional, and a missing key leaves
        // that model value unchanged.
        Map m = (HashMap)o;
        if (m != null) {
            String ftext = (String)m.get("footertext");
            if (ftext != null)
                pageSetupModel.setFooterText(ftext);
            String htext = (String)m.get("headertext");
            if (htext != null)
                pageSetupModel.setHeaderText(htext);
            Integer hpages = (Integer)m.get("horizontalpages");
            if (hpages != null)
                pageSetupModel.setHorizontalPages(hpages);
            Integer vpages = (Integer)m.get("verticalpages");
            if (vpages != null)
                pageSetupModel.setVerticalPages(vpages);
            Integer orien = (Integer)m.get("orientation");
            if (orien != null)
                pageSetupModel.setOrientation(orien);
            Integer psize = (Integer)m.get("papersize");
            if (psize != null)
                pageSetupModel.setPaperSizeIndex(psize);
            Boolean fpx = (Boolean)m.get("fittopagesx");
            if (fpx != null)
                pageSetupModel.setFitToPagesX(fpx);
            Boolean fpy = (Boolean)m.get("fittopagesy");
            if (fpy != null)
                pageSetupModel.setFitToPagesY(fpy);
            Boolean spn = (Boolean)m.get("showpagenumber");
            if (spn != null)
                pageSetupModel.setShowPageNumber(spn);
            Boolean mppspn = (Boolean)m.get("multiPagesPerSheet");
            if (mppspn != null){
                pageSetupModel.setAllowMultiplePagesPerSheet(mppspn);
            }

            // The change event is queued on the Swing event thread, so listeners react once, after
            // all the fields above have been set.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    pageSetupModel.fireModelChanged();
                }
            });
        }

    }

    /**
     * Returns the model of the most recently created dialog once one exists, and the action's own
     * model before that.
     */
    public PageSetupModel getPageSetupModel() {
        if (pageSetupDialog != null)
            return pageSetupDialog.getPageSetupModel();
        else
            return pageSetupModel;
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
     * Removes the observers registered on the shared page setup model.
     */
    public void cleanup() {
        pageSetupModel.removeObservers();
    }
}
