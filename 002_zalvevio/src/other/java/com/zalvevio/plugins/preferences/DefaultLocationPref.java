/*
 * Lets the user choose which persistence model is the default data location. The persisted state
 * is a State with one "file_home" entry. It holds the default model's id, or the local settings'
 * default data directory when there is no default model, and setPreferences hands that string to
 * PersistenceModelManager. The view is a label plus a combo box backed by the shared models list.
 * updateUI clears that list and refills it through ModelListHandler, and savePreferences makes the
 * selected model the default.
 */
package com.zalvevio.plugins.preferences;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceFactory;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.persistence.filemodel.FileSystemPersistenceModel;
import com.zalvevio.api.free.framework.persistence.model.PersistenceModelDescriptionBean;
import com.zalvevio.api.free.framework.preferences.PreferenceConstants;
import com.zalvevio.api.free.framework.preferences.PreferenceGroup;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.Serializable;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

public class DefaultLocationPref extends PreferencePlugin {

    // UI
    JComponent view;

    /**
     * Package-visible so that ModelListHandler can add active models and set the selection. The
     * view's combo box shares this same instance, so changes appear without rebuilding the view.
     */
    final DefaultComboBoxModel<PersistenceModel> models = new DefaultComboBoxModel<>();

    private static final Logger log = ClcLogger.getLogger(ClcLogger.Core, DefaultLocationPref.class.getSimpleName());



    /**
     * {@inheritDoc}  
     */
    @Override
    public Serializable getPreferences() {
        State state = new State();
        state.put("file_home", getDefaultLocation());
        return state.asSerializable();
    }

    private static final String persistenceModelClassName = FileSystemPersistenceModel.class.getName();

    /**
     * Describes a file-system persistence model rooted at the local settings' default data
     * directory. The directory is passed as the only constructor argument, together with the class
     * name held in persistenceModelClassName.
     */
    public PersistenceModelDescriptionBean createDescriptionBean() {
        String dir = PersistenceFactory.getLocalSettingsManager().getDefaultDataDir();
        return new PersistenceModelDescriptionBean(persistenceModelClassName,new Object[] {dir});
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPreferences(Serializable pref) {
        State state = State.fromSerializable(pref);

        // A missing key or a null value leaves the current default model untouched.
        if (state.containsKey("file_home")) {
            String uri_str = (String)state.get("file_home", String.class);
            if (uri_str!= null){

                try {
                    // Use the one user choose

                    PersistenceModelManager.getInstance().setDefaultPersistenceModel(uri_str);

                } catch (PersistenceException e) {
               
                    // The identical call is repeated once after the first PersistenceException. If
                    // the retry also fails, a warning is logged and the method returns normally.
                    try {
                        // Retry once
                        PersistenceModelManager.getInstance().setDefaultPersistenceModel(uri_str);
                    } catch (PersistenceException e1) {
                        log.warn("",e);
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(WorkbenchManager man) {
        super.init(man);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JComponent getPreferenceView(){
        // The panel is built once and reused. Because the combo box is bound to models, later
        // reloads update it in place.
        if (view == null) {

            view = new JPanel();
            view.setLayout(new GridBagLayout());

            JLabel label = new JLabel("Default Data Location:");

            JComboBox models_combo = new JComboBox(models);

            // The label at column 0 and the combo box at column 1 keep their natural sizes. The
            // empty panel at column 2 has weightx 1 and horizontal fill, so it takes all the extra
            // width and keeps both to the left.
            GridBagConstraints cons = new GridBagConstraints(0,0,1,1,0,0, GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(2, 2, 2, 0), 0, 0);
            view.add(label,cons);

            cons.gridx++;
            view.add(models_combo,cons);

            cons.gridx++;
            cons.fill = GridBagConstraints.HORIZONTAL;
            cons.weightx =1;
            view.add(new JPanel(),cons);
        }

        return view;
    }

    private void reloadModels() {

        // Clearing first stops entries from piling up across repeated updateUI calls;
        // ModelListHandler refills the list when the listing result arrives.
        models.removeAllElements();

        PersistenceModelManager.getInstance().list(new ModelListHandler(this));
    }





    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "default_persistence_location";
    }


    @Override
    public PreferenceGroup getGroup() {
        return PreferenceConstants.ADVANCED;
    }

    protected boolean savePreferences() {
        try {
            PersistenceModelManager.getInstance().setDefaultPersistenceModel(((PersistenceModel) models.getSelectedItem()).getId());
        } catch (PersistenceException e) {
            // A PersistenceException is shown as an error dialog over the view's window and
            // reported by returning false; success returns true.
            ClcMessages.showError(SwingUtilities.windowForComponent(view), "Error", e.getMessage());
            return false;
        }
        return true;
    }


    @Override
    public void updateUI() {
     reloadModels();
    }

    @Override
    public String getName() {
        return "Default Data Location";
    }


    /**
     * Return the default location, either the location the user has defined
     * or the default data directory from the local settings.
     */

    public static String getDefaultLocation() {
        //If not user defined we get the one from the local settings
        PersistenceModel dpm = PersistenceModelManager.getInstance().getDefaultPersistenceModel();
        return dpm == null ?
                PersistenceFactory.getLocalSettingsManager().getDefaultDataDir() :
                dpm.getId();
    }

}
