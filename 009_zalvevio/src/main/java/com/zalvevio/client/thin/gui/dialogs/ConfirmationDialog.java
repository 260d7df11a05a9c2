package com.zalvevio.client.thin.gui.dialogs;

import com.zalvevio.client.thin.helper.ILogoutListener;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.useragent.UserAgent;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DisclosurePanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

/**
 * A simple class that shows a modal confirmation dialog
 *        
 *
 */

public class ConfirmationDialog extends DialogBox implements ILogoutListener, CloseHandler<PopupPanel>{

	private Button okButton;
	private Button cancelButton;
	private VerticalPanel rootPanel;
	private HTML text;
	private HorizontalPanel buttonsPanel;
	private DialogCallBack currentCallBack;
	private TextBox textInputField;
	private Grid inputFieldGrid;
	private HTML textInputFieldHeadline;
	private VerticalPanel contentPanel;

	/**
	 * Flag which is set by the click handler when the OK-button is pressed.
	 */
	protected boolean closedByOk;
	
	/**
	 * Creates the dialog without showing it.
	 */
	public ConfirmationDialog() {
		init();
	}
	
	public ConfirmationDialog(String disclosureHeadline,String info) {
		init();
		final DisclosurePanel disclosurePanel = new DisclosurePanel(disclosureHeadline);
		disclosurePanel.setOpen(false);
		disclosurePanel.setContent(new Label(info));
		rootPanel.add(disclosurePanel);
	}
	
	private void init() {
		
		this.setAnimationEnabled(true);
		this.setAutoHideEnabled(true);
		this.setGlassEnabled(true);
		
		this.contentPanel = new VerticalPanel();
		this.contentPanel.setSpacing(5);
		this.text = new HTML();
		this.contentPanel.add(text);
		
		this.textInputFieldHeadline = new HTML();
		this.textInputField = new TextBox();
		this.inputFieldGrid = new Grid(1,2);
		
		inputFieldGrid.setWidget(0,0,textInputFieldHeadline);
		inputFieldGrid.setWidget(0,1,textInputField);
		
		this.cancelButton = new Button("");
		this.okButton = new Button("");

		okButton.setEnabled(true);
		cancelButton.setEnabled(true);

		this.rootPanel = new VerticalPanel();
		this.buttonsPanel = new HorizontalPanel();
		buttonsPanel.setStyleName(buttonsStyleName);

		ClickHandler cl = createClickListener();
		okButton.addClickHandler(cl);
		cancelButton.addClickHandler(cl);

		if (UserAgent.isWindows()) {
			buttonsPanel.add(okButton);
			buttonsPanel.add(cancelButton);
		} else {
			buttonsPanel.add(cancelButton);
			buttonsPanel.add(okButton);
		}

		rootPanel.add(contentPanel);
		rootPanel.add(inputFieldGrid);
		rootPanel.add(buttonsPanel);

		setWidget(rootPanel);
		this.hide();
		LoginManager.getManager().addListener(this);

		this.addCloseHandler(this);
	}

	/**
	 * Creates the handler shared by the ok and cancel buttons.
	 */
	private ClickHandler createClickListener() {
		
		ClickHandler cl = new ClickHandler() {

			public void onClick(ClickEvent event) {

				closedByOk = (event.getSource().equals(okButton));
				hide();
			}
		};
		
		return cl;
	}
	
	
	/**
	 * Shows the dialog as a info box with no cancel button
	 * @param parent
	 * @param pop
	 * @param header
	 * @param info
	 * @param oktext
	 */
	public void showInformationDialog(DialogCallBack parent, Widget pop, String header,
			String info, String oktext) {		
		
		showConfirmationDialogWithInput(parent, pop, header, info, "", "", oktext);
	}		


	public void showInformationDialog(DialogCallBack parent, Widget pop, String header,
			Widget content, String oktext) {		
		
		contentPanel.add(content);
		showConfirmationDialogWithInput(parent, pop, header, null, "", "", oktext);
	}		

	public void showConfirmationDialog(DialogCallBack parent, Widget pop, String header,
			String info, String canceltext, String oktext) {	
		
		
		showConfirmationDialogWithInput(parent, pop, header, info, "", canceltext, oktext);
	}

	public void showConfirmationDialogWithWidget(DialogCallBack parent, Widget pop, String header,
			Widget content, String canceltext, String oktext) {		
		
		contentPanel.add(content);
		showConfirmationDialogWithInput(parent, pop, header, null, "", canceltext, oktext);
	}		
	public void showConfirmationDialogWithInput(DialogCallBack parent, Widget pop, String header,
			String info, String inputHeadline, String canceltext, String oktext) {		

		if (pop != null) {
			posistionPop(pop);
		} else {
			center();
		}

		currentCallBack = parent;
		if(info != null) {
			text.setHTML(info);
		}
		if (canceltext == null || canceltext.equals("")) {
			cancelButton.setVisible(false);
			cancelButton.setHTML("");
		} else {
			cancelButton.setVisible(true);
			cancelButton.setHTML(canceltext);
		}
		
		if (inputHeadline == null || inputHeadline.equals("")) {
			textInputField.setVisible(false);
			textInputFieldHeadline.setVisible(false);
		} else {
			textInputFieldHeadline.setHTML(inputHeadline);
			textInputField.setVisible(true);
			textInputFieldHeadline.setVisible(true);
		}
		
		
		okButton.setHTML(oktext);
		this.setHTML(header);
		closedByOk = false;
		show();
	}


	/**
	 * Place the dialog 150 pixels to the left of and 10 pixels below the top of the given widget
	 * @param relativeTo
	 */
	private void posistionPop(Widget relativeTo) {
		this.setPopupPosition(relativeTo.getAbsoluteLeft()-150, relativeTo.getAbsoluteTop()+10);
	}

	public void logoutFailed(Throwable caught) {
	}

	public boolean logoutImminent(CLCClientSession session) {
		return true;
	}

	public void logoutSucceeded() {
		hide();
	}
	
	public void setOkButtonEnabled(boolean flag) {
		okButton.setEnabled(flag);
	}

	public void onClose(CloseEvent<PopupPanel> event) {
		if(currentCallBack != null) {
			currentCallBack.dialogConfirmed(closedByOk,textInputField.getText());
		}
	}

	
	private static final String buttonsStyleName = "\u001a8z\u001bA(\'\u0007]0z^\u0019; \u001c".toString();
}
