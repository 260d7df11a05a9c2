package com.zalvevio.client.thin.gui.admin.templatecommand.subeditors;

import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.ServiceLocator;
import com.zalvevio.client.thin.helper.grid.Callable;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.SafeFileDirectories;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.SafeFileDirectory;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.ListBox;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class SafeFilesListBox extends ListBox {

	private SafeFileDirectory[] formats;
	private SafeFileDirectory predefinedSafeFileDirectory = null;
	private Callable asyncDone = null;
	private List<SafeFileDirectory> safeFileDirectoriesToOmit;
	/**
	 * Holds the result from populateFromServer. IMPORTANT: This list is
	 * populated with safe files even if a list of safefiles to omit was
	 * specified.
	 */
	private List<SafeFileDirectory> serverSafeFiles;

	public SafeFilesListBox() {
		super();
		this.serverSafeFiles = null;
	}

	public SafeFilesListBox(boolean isMultipleSelect,
			final ChangeHandler changeHandler) {
		super(isMultipleSelect);
		if (changeHandler != null)
			addChangeHandler(changeHandler);

		this.serverSafeFiles = null;
	}

	public SafeFileDirectory getSelectedDir() {
		int selectedIndex = super.getSelectedIndex();
		if (selectedIndex == -1)
			return null;
		return formats[selectedIndex];
	}

	public void reset() {
	}

	@SuppressWarnings("deprecation")
	public void populateFromServer() {
		clear();
		addItem(POPULATING_FROM_SERVER_TEXT);
		final AsyncCallback<ServerConfiguration> callback = new AsyncCallback<ServerConfiguration>() {

			@Override
			public void onSuccess(final ServerConfiguration result) {
				clear();
				final SafeFileDirectories safeFileDirectories = (SafeFileDirectories) result;
				SafeFilesListBox.this.serverSafeFiles = safeFileDirectories
						.getSafeFileDirectories();

				// serverSafeFiles now holds all server safe files. In addition
				// we need to exclude the safefiles in
				// safeFileDirectoriesToOmit.
				List<SafeFileDirectory> safeFileDirs = new ArrayList<SafeFileDirectory>();
				for (SafeFileDirectory safeFileDirectory : SafeFilesListBox.this.serverSafeFiles) {
					if (safeFileDirectoriesToOmit != null) {
						if (safeFileDirectoriesToOmit.contains(safeFileDirectory))
							continue;
					}
					safeFileDirs.add(safeFileDirectory);
					SafeFilesListBox.this.addItem(safeFileDirectory
							.getConfiguredSafeDirectoryPath());
				}
				formats = safeFileDirs.toArray(new SafeFileDirectory[0]);

				// Preselect the predefined safe file directory, if any
				if (predefinedSafeFileDirectory != null)
					setSelected(predefinedSafeFileDirectory);

				if (asyncDone != null)
					asyncDone.done();
			}

			@Override
			public void onFailure(final Throwable caught) {
				clear();
				addItem(caught.getMessage());

				if (asyncDone != null)
					asyncDone.done();
			}
		};
		String sessionID = LoginManager.getManager().getSessionID();
		ServiceLocator.getAdminService().getServerConfiguration(sessionID,
				ServerConfigurationModule.SUBSYSTEM_SAFE_FILES, callback);

	}

	public void selectHeadlineElement() {
		setSelectedIndex(0);
	}

	/**
	 * Populates the list box with the safe file directories from the server.
	 * 
	 * @param predefinedSafeFileDirectory
	 *            when the server has answered: Select this
	 *            SafeFileDirectory in the list box. May be null
	 * @param asyncDone
	 *            To be run as done. May be null
	 */
	public void populateFromServer(
			SafeFileDirectory predefinedSafeFileDirectory, Callable asyncDone) {
		this.asyncDone = asyncDone;
		this.predefinedSafeFileDirectory = predefinedSafeFileDirectory;
		this.safeFileDirectoriesToOmit = null;
		populateFromServer();
	}

	/**
	 * Populates the list box from the server. All safefiles except those in
	 * safeFileDirectoriesToOmit will be added.
	 * 
	 * @param safeFileDirectoriesToOmit
	 *            safe files we want to exclude. May be null
	 * @param asyncDone
	 *            To be run as done. May be null
	 */
	public void populateFromServer(
			List<SafeFileDirectory> safeFileDirectoriesToOmit, Callable asyncDone) {
		this.asyncDone = asyncDone;
		this.predefinedSafeFileDirectory = null;
		this.safeFileDirectoriesToOmit = safeFileDirectoriesToOmit;
		populateFromServer();
	}

	// Selects the first item whose value matches the directory's path, if any
	private void setSelected(SafeFileDirectory toBeSelected) {
		int itemCount = super.getItemCount();
		for (int i = 0; i < itemCount; i++) {
			if (getValue(i).equals(
					toBeSelected.getConfiguredSafeDirectoryPath())) {
				setSelectedIndex(i);
				return;
			}
		}
	}

	/**
	 * @return a list of all server safe files (including the omitted ones)
	 *         or null if not yet populated
	 */
	public List<SafeFileDirectory> getServerSafeFiles() {
		return serverSafeFiles;
	}

	private static String POPULATING_FROM_SERVER_TEXT = "".intern();
}
