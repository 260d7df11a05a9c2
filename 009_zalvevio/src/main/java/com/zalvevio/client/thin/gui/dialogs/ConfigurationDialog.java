package com.zalvevio.client.thin.gui.dialogs;

import com.zalvevio.client.thin.gui.admin.Saveable;
import com.zalvevio.client.thin.gui.admin.Savelistener;
import com.zalvevio.client.thin.gui.editors.Controllable;
import com.zalvevio.client.thin.gui.editors.MotherEditor;
import com.zalvevio.client.thin.helper.ILogoutListener;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.useragent.UserAgent;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

/**
 * Widget used for pop up boxes that ask the user to confirm a 
 * given configuration
 * 
 *
 */

public class ConfigurationDialog extends DialogBox implements ILogoutListener, Controllable, Savelistener {

	private Button okButton;
	private Button cancelButton;
	private VerticalPanel rootPanel;
	private HorizontalPanel buttonsPanel;
	private MotherEditor motherEditor;
	private IsSerializable newConf;
	private boolean hideOnSave;

	
	private static final String[] dialogLabels = {
		"KQ<\u001f/+1YW=X^K`T",
		"<S4\u00116$<",
		"]2<6$7\u0006\u0010Lr\u0002\u000b\u0001n\u000036f\u000100\b;+"
	};


	/**
	 * Creates a new dialog box.
	 * 
	 * @param mother
	 * The editor that originated this dialog.
	 * 
	 * @param widget
	 * The widget that the user should be configuring
	 *  
	 * @param configuration
	 * The configuration backing this widget
	 * 
	 * @param config
	 * The caption of the dialog
	 */

	public ConfigurationDialog(MotherEditor mother, Widget widget,
			IsSerializable configuration, String config) {
		this(mother, widget, configuration, config,dialogLabels[0] ,dialogLabels[1]);
	}
	

	/**
	 * Creates a new dialog box.
	 * 
	 * @param mother
	 * The editor that originated this dialog.
	 * 
	 * @param widget
	 * The widget that the user should be configuring
	 *  
	 * @param configuration
	 * The configuration backing this widget
	 * 
	 * @param config
	 * The caption of the dialog
	 * 
	 * @param cancelLabel
	 * The label of the cancel button
	 * 
	 * @param okLabel
	 * The label of the ok button
	 * 
	 */

	public ConfigurationDialog(MotherEditor motherEditor, Widget widget,
			IsSerializable newConf, String config, String cancelLabel,String okLabel ) {
		
		super();
		super.setGlassEnabled(true);
		super.setAnimationEnabled(true);
		super.setHTML(config);

		this.newConf = newConf;
		this.motherEditor = motherEditor;

		this.rootPanel = new VerticalPanel();
		super.setWidget(rootPanel);

		LoginManager.getManager().addListener(this);

		// Cancel button
		this.cancelButton = createCancelBut(cancelLabel);
		// Save Button
		this.okButton = createSaveBut(okLabel);

		buttonsPanel = new HorizontalPanel();
		buttonsPanel.setStyleName(dialogLabels[2]);
		
		if (UserAgent.isWindows()) {
			buttonsPanel.add(okButton);
			buttonsPanel.add(cancelButton);
		} else {
			buttonsPanel.add(cancelButton);
			buttonsPanel.add(okButton);
		}

		rootPanel.add(widget);
		rootPanel.add(buttonsPanel);

		this.center();
		
		if (widget instanceof Saveable) {
			((Saveable) widget).addSavelistner(this);
		}
		
		//hide dialog on save as default behavior
		hideOnSave = true;
	}
	
	/**
	 * Sets whether to hide the dialog or not when handling the save event.
	 * Setting to false will make the dialog remain visible when saving. 
	 * Per default the dialog will be hidden on save.
	 */
	public void enableHideOnSave() {
		hideOnSave = true;
	}
	
	/**
	 * Sets whether to hide the dialog or not when handling the save event.
	 * Setting to false will make the dialog remain visible when saving. 
	 * Per default the dialog will be hidden on save.
	 */
	public void disableHideOnSave() {
		hideOnSave = false;
	}
	
	/**
	 * Returns true if the dialog will be hidden for all save events.
	 * (per default this is true)
	 */
	public boolean hideOnSave() {
		return hideOnSave;
	}
	
	/**
	 * Creates the cancel Button
	 */
	private Button createCancelBut(String label) {
		
		Button cancelBut = new Button(label);
		cancelBut.addClickHandler(new ClickHandler() {

			public void onClick(ClickEvent event) {
				motherEditor.cancelSubConfiguration(newConf);
				hideAndRemoveListener();		
				if (!hideOnSave) {
					hide();	
				}
			}
		});

		return cancelBut;
	}

	/**
	 * Creates the ok Button
	 */
	private Button createSaveBut(String label) {
		
		Button okBut = new Button(label);
		okBut.addClickHandler(new ClickHandler() {

			public void onClick(ClickEvent event) {
				save();
			}
		});

		return okBut;

	}
	
	private void save() {
		okButton.setEnabled(false);
		hideAndRemoveListener();
		motherEditor.addAnsSaveSubConfiguration(newConf);
	}

	public void logoutFailed(Throwable caught) {
	}

	public boolean logoutImminent(CLCClientSession session) {
		return true;
	}

	public void logoutSucceeded() {
		hide();
	}

	private void hideAndRemoveListener() {
		LoginManager.getManager().removeListener(this);
		if (hideOnSave) {
			hide();
		}
	}
	
	public void setEnabled(boolean b) {
		okButton.setEnabled(b);
	}

	public void handleSaveEvent() {
		save();
	}

}
