/*
 * Lets the user pick which active persistence model is the default data location, and stores that
 * choice as the model id. getPreferences saves the id under one key in a State, and setPreferences
 * passes the stored id back to PersistenceModelManager. The combo box model is a field, so
 * updateCombo can refill it whether or not the panel exists. savePreferences makes the selected
 * entry the new default.
 */
package com.zalvevio.plugins.preferences;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.IteratorResultHandler;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.location.LocationManagerFactory;
import com.zalvevio.api.clc.persistence.filemodel.FileSystemPersistenceModel;
import com.zalvevio.api.free.framework.persistence.model.PersistenceModelDescriptionBean;
import com.zalvevio.api.free.framework.preferences.PreferenceConstants;
import com.zalvevio.api.free.framework.preferences.PreferenceGroup;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.Serializable;
import java.util.Iterator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

/**
 * Persistence model plugin used for preferences.
 */
public class DefaultLocationPref extends PreferencePlugin {

	private final static Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "DefaultLocationPref");
	/**
	 * Class name of the file-system persistence model, used as the type in the description that
	 * getDefaultDescription builds.
	 */
	private static final String DEFAULTLOCATIONTYPE = FileSystemPersistenceModel.class.getName();
	private static final String UKEY_HOME = "file_home";

	private JComponent view;

	/**
	 * Shared by the combo box created in getPreferenceView and by updateCombo, which refills it.
	 */
	private final DefaultComboBoxModel<PersistenceModel> comboModel = new DefaultComboBoxModel<PersistenceModel>();

    @Override
	public Serializable getPreferences() {
        State map = new State();
		map.put(UKEY_HOME, getDefaultLocation());
        return map.asSerializable();
    }

	/**
	 * Describes a file-system model rooted at the default data directory. The single-element
	 * argument array holds that directory path.
	 */
	public PersistenceModelDescriptionBean getDefaultDescription() {
		final String dataDir = LocationManagerFactory.getInstance().getDefaultDataLocation();
		return new PersistenceModelDescriptionBean(DEFAULTLOCATIONTYPE, new Object[] { dataDir });
	}

    @Override
    public void setPreferences(Serializable current) {
		State map = State.fromSerializable(current);
		// When the key is missing or the id is null, the current default model is kept.
		if (map.containsKey(UKEY_HOME)) {
			String did = (String) map.get(UKEY_HOME, String.class);
			if (did != null) {
				// If the call fails, it is tried once more with the same id. If that also fails, a
				// warning is logged and the default stays unchanged.
				try {
					PersistenceModelManager.getInstance().setDefaultPersistenceModel(did);
				} catch (PersistenceException e) {
					try {
						PersistenceModelManager.getInstance().setDefaultPersistenceModel(did);
					} catch (PersistenceException e1) {
						LOGGER.warn("", e);
					}
				}
			}
		}


    }

    @Override
    public void init(WorkbenchManager manager0) {
        super.init(manager0);
    }

    @Override
    public JComponent getPreferenceView() {
		if (view == null) {
			view = new JPanel();
			view.setLayout(new GridBagLayout());

			final JLabel locLabel = new JLabel("Default Data Location:");
			final JComboBox<PersistenceModel> cBox = new JComboBox<PersistenceModel>(comboModel);
			GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 0), 0, 0);

			view.add(locLabel, gbc);
			gbc.gridx++;
			view.add(cBox, gbc);
			gbc.gridx++;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1.0;
			view.add(new JPanel(), gbc);
		}
		return view;
	}

	/**
	 * Rebuilds the combo from the persistence model list. Each model's active status is refreshed
	 * before the check, only active models are added, and the current default model is then
	 * selected. A listing error shows an error dialog over the window that holds the view.
	 */
	private void updateCombo() {
		comboModel.removeAllElements();
		PersistenceModelManager.getInstance().list(new IteratorResultHandler() {

            @Override
			protected void handleResult(Iterator<PersistenceStructure> res) {
				while (res.hasNext()) {
					PersistenceModel persistenceModel = (PersistenceModel) res.next();
					persistenceModel.updateActive();
					if (persistenceModel.isActive()) {
						comboModel.addElement(persistenceModel);
					}
				}
				comboModel.setSelectedItem(PersistenceModelManager.getInstance().getDefaultPersistenceModel());
			}

            @Override
            protected void handleException(PersistenceException e) {
				ClcMessages.showError(SwingUtilities.windowForComponent(view), "Error", "Could not list Persistence Models", e, BugSubmission.CLC_URL);
			}
		});
	}

    @Override
	public PreferenceGroup getGroup() {
		return PreferenceConstants.ADVANCED;
	}

	/**
	 * When the manager rejects the selected model id, an error message is shown and false is
	 * returned, so the choice does not become the default.
	 */
	protected boolean savePreferences() {
		try {
			PersistenceModelManager.getInstance().setDefaultPersistenceModel(((PersistenceModel) comboModel.getSelectedItem()).getId());
			return true;
		} catch (PersistenceException e) {
			ClcMessages.showError(SwingUtilities.windowForComponent(view), "Error", e.getMessage());
		}
		return false;
	}

    @Override
	public void updateUI() {
		updateCombo();
    }

    @Override
	public String getName() {
		return "Default Data Location";
    }

	public double getVersion() {
        return 1.0;
    }

    @Override
	public String getClassKey() {
		return "default_persistence_location";
	}

    /**
     * Returns the id of the current default model, or the default data directory path when no
     * default model is set. getPreferences stores this result.
     */
    public static String getDefaultLocation() {
		PersistenceModel dfm = PersistenceModelManager.getInstance().getDefaultPersistenceModel();
		if (dfm == null) {
			return LocationManagerFactory.getInstance().getDefaultDataLocation();
		}
		return dfm.getId();
	}

}
