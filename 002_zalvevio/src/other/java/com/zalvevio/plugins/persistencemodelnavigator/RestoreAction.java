/*
 * A recycle-bin menu action that moves selected structures back to their original containers.
 * After init, a listener added on the Swing event thread reruns updateEnabled whenever the
 * selected types change, and appliesTo just returns that flag. execute runs under a busy window.
 * For each selected structure, it asks the model's recycle bin for the original container and
 * moves the structure there. The restored structure is selected once the move reports success.
 * Errors are logged, and the last one thrown directly is shown to the user.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.base.persistence.model.RecycleBinRestoreSupport;
import com.zalvevio.api.base.persistence.model.VoidResultHandler;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.navigation.NavigatorListener;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;

public class RestoreAction extends ClcAction{

	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "RestoreAction");
	private static final long serialVersionUID = -6291731241682393199L;
	public static final String PLUGIN_GROUP ="free";

	@Override
	public boolean appliesTo(Class<?>[] objects) {
		// The given classes are ignored; only the flag from updateEnabled matters.
		return isEnabled();
	}

	@Override
	public void init(final WorkbenchManager manager) {
		super.init(manager);
	
		putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_E));
		StaticActionGroupDefinitions.EDIT_RECYCLE_GROUP.addAction(this);
		setEnabled(false);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				 // The listener is bound to the navigator of the workspace current when this runs.
				 PersistenceModelNavigator nav = (PersistenceModelNavigator) manager.getWorkspaceManager().getCurrentWorkspace().getNavigator("persistencemodel_navigator");
				nav.addNavigatorListener(new NavigatorListener() {

					@Override
					public void currentObjectsChanged(ClcObject[] oldObjects, ClcObject[] newObjects) {
					}

					@Override
					public void currentObjectTypesChanged(Class<?>[] oldSelectedObjectTypes, Class<?>[] newSelectedObjectTypes) {
						updateEnabled(nav);
					}
				});
			}
		});
	}
	private void updateEnabled(PersistenceModelNavigator navigator) {
		setEnabled(false);
		// The action is enabled only for a non-empty selection in which every structure's parent
		// supports restore. For [a in bin, b in folder], the loop disables it at b and returns. An
		// empty array gives false, and a null array leaves it disabled.
		PersistenceStructure[] pss = navigator.getCurrentStructures();
		if (pss != null) {
			for (PersistenceStructure ps : pss) {
				if (!(ps.getParent() instanceof RecycleBinRestoreSupport)) {
					setEnabled(false);
					return;
				}
			}
			setEnabled(pss.length > 0);
		}

	}

	@Override
	protected void execute(ActionEvent event) throws Exception {
		Navigator nav = (Navigator)manager.getWorkspaceManager().getCurrentWorkspace().getCurrentNavigator();
		// If the current navigator is not a persistence model navigator, nothing happens.
		if(nav instanceof PersistenceModelNavigator) {
			// The selection is read once, before the busy window, so the loop works on a fixed
			// array.
			final PersistenceStructure[] selected = ((PersistenceModelNavigator)nav).getSelectedStructures();
			BusyWindow.showBusyMessage("<HTML>Restoring to original folder...<HTML>", manager.getCurrentMainFrame(), new Runnable() {
				
				@Override
				public void run() {
					// ex keeps only the last exception thrown by a restore call; earlier ones are
					// only logged.
					PersistenceException ex = null;
					for (final PersistenceStructure struct : selected) {
						PersistenceModel pm = struct.getPersistenceModel();
						// Structures without a model, or whose recycle bin lacks restore support,
						// are skipped without notice.
						if (pm != null ) {
							RecycleBin rb = pm.getRecycleBin();
							if (rb instanceof RecycleBinRestoreSupport) {
								try {
									((RecycleBinRestoreSupport) rb).getOriginalContainer(struct).moveBefore(new VoidResultHandler() {

										// Selecting the restored structure is posted to the Swing
										// event thread, so it runs there whichever thread calls
										// this handler.
										@Override
										protected void handleResult() {
											//select restored object
											SwingUtilities.invokeLater(new Runnable() {
												
												@Override
												public void run() {
													((PersistenceModelNavigator)nav).setSelectedStructure(struct);
												}
											});
											
										}

										// Failures reported through the handler are only logged;
										// they never reach ex or the message shown below.
										@Override
										protected void handleException(PersistenceException e) {
											logger.error("", e);
										}
									}, (PersistenceStructure) struct, null, null);
								} catch (PersistenceException e) {
									ex = e;
									logger.error("", e);
								}
							}
						}
					}
					
					// A single message is shown after the loop, carrying the text of the last
					// thrown exception.
					if (ex != null) 
						ClcMessages.showInformation(getManager().getCurrentMainFrame(), ex.getMessage(), "Could not restore" , ClcMessages.getDimensionForLongMessage());
				}
			});
		}
	}

	@Override
	public String getName() {
		return "Restore";
	}

	@Override
	public int getPreferredMenuLocation() {
		return 200;
	}
	
	@Override
	public boolean isInMenu(){
		return true;
	}

	@Override
	public boolean isInToolBar() {
		return false;
	}

	@Override
	public double getVersion() {
		return 1.0;
	}
	
	@Override
	public String getClassKey() {
		return "restore_action";
	}
}
