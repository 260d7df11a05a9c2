/*
 * Picks local files for a local file key and, when the wizard runs remotely, marks the chosen
 * files for remote use. Marking happens after the base class has handled the selection. It is
 * repeated only when the selection changes or the state switches to remote, and switching back to
 * local unmarks the files once.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.clc.algorithm.parameter.keys.localfile.LocalFileKey;
import com.zalvevio.api.clc.algorithm.parameter.keys.localfile.LocalFileKeyForRemoteUseException;
import com.zalvevio.api.clc.algorithm.parameter.keys.localfile.LocalFileKeyForRemoteUseWarningException;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.free.algorithm.wizard.InputError;
import com.zalvevio.api.free.gui.components.FileBrowser;

import java.awt.Component;
import java.util.List;

public class LocalFileKeyWizardWidget extends AbstractFileKeyWizardWidget<LocalFileKey> {
	
	/**
	 * Only local locations are enabled in the browser; server and cloud locations are switched
	 * off.
	 */
	private static final boolean LOCAL = true;
	private static final boolean SERVER = false;
	private static final boolean CLOUD = false;

	private List<ClcUrlBean> previousUpdateSelectedUrls = null;
	private Boolean previousUpdateIsRemote = null;

	public LocalFileKeyWizardWidget(WizardState state, LocalFileKey key) {
		super(state, key);
		fileBrowser.setEnabledLocations(LOCAL, SERVER, CLOUD);
	}

	@Override
	protected FileBrowser createBrowser(final LocalFileKey key) {
		return new FileBrowser(FileBrowser.SelectionMode.FILES_ONLY, key.getFilter());
	}
	
	@Override
	public void updateParameters(WizardErrorHandler errorHandler) {
		super.updateParameters(errorHandler);
		
		// when running remotely, the selected local files must be marked for remote use
		boolean isRemote = Boolean.TRUE.equals(state.isRemote());
		if (isRemote) {
			List<ClcUrlBean> selectedUrls = fileBrowser.getSelectedUrls();

			// updateParameters is called a lot, so marking would otherwise also be done for every update.
			// Limit it only to when selections change since only then it makes sense to try again
			if (previousUpdateIsRemote == null || !previousUpdateIsRemote
					|| previousUpdateSelectedUrls == null
					|| !previousUpdateSelectedUrls.equals(selectedUrls)) {
				try {
					key.markLocalFilesForRemoteUse();
				} catch (LocalFileKeyForRemoteUseWarningException e) {
					errorHandler.put(InputError.createWarning(e.getMessage(), new Component[] {fileBrowser}));
				} catch (LocalFileKeyForRemoteUseException e) {
					errorHandler.put(InputError.createGeneralError(e.getMessage(), new Component[] {fileBrowser}));
					// On error the remembered selection and remote flag stay unchanged, so the
					// next update tries the marking again.
					return;
				}

				previousUpdateSelectedUrls = selectedUrls;
				previousUpdateIsRemote = true;
			}
		} else if (previousUpdateIsRemote != null && previousUpdateIsRemote) {
			key.markLocalFilesNotForRemoteUse();
			previousUpdateIsRemote = false;
		}
	}

}
