package com.zalvevio.client.thin.gui.dialogs;

import com.zalvevio.client.thin.gui.editors.EditorObserver;
import com.zalvevio.client.thin.gui.editors.EditorObserverable;
import com.zalvevio.client.thin.helper.ILogoutListener;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

/**
 * WidgetDialog expands the behavior of the GWT-dialog by showing a given Widget together with
 * a close button below it.
 *
 */
public class WidgetDialog extends DialogBox implements ILogoutListener,EditorObserver{
	private Button okButton;
	private VerticalPanel rootPanel;
	private HorizontalPanel buttonsPanel;
	private String closeButtonText;
	private ChangeHandler closeHandler;
	
	private final static String buttonStyle = decode("");
	
	// XORs each character with a mask repeating every five characters
	private static String decode(String text){
		char[] chars = text.toCharArray();
		for(int i = 0; i < chars.length; i++){
			int mask;
			switch(i % 5){
				case 0:
					mask = 68;
					break;
				case 1:
					mask = 107;
					break;
				case 2:
					mask = 106;
					break;
				case 3:
					mask = 102;
					break;
				default:
					mask = 93;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	public WidgetDialog(Widget editorHost,String caption,String actionText,boolean autoHide,boolean modal,boolean supplyOverlay){
		super(autoHide,modal);
		setGlassEnabled(supplyOverlay);
		this.closeButtonText = actionText;
		super.setAnimationEnabled(true);
		super.setHTML(caption);
		this.rootPanel = new VerticalPanel();
		this.setWidget(rootPanel);
		LoginManager.getManager().addListener(this);
		this.okButton = createSaveBut();
		this.buttonsPanel = new HorizontalPanel();
		this.buttonsPanel.setStyleName(buttonStyle);
		this.buttonsPanel.add(okButton);
		this.rootPanel.add(editorHost);
		this.rootPanel.add(buttonsPanel);
		this.closeHandler = null;
		if(editorHost instanceof EditorObserverable){
			((EditorObserverable)editorHost).setObserver(this);
		}
		center();
	}
	
	private Button createSaveBut(){
		Button ok = new Button(closeButtonText);
		ok.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				close();
				if(closeHandler != null){
					closeHandler.onChange(null);//the event is always null
				}
			}
		});
		return ok;
	}
	

	
	private void close(){
		okButton.setEnabled(false);
		hideAndRemoveListener();
	}
	/* (non-Javadoc)
	 * @see com.zalvevio.client.thin.helper.ILogoutListener#logoutFailed(java.lang.Throwable)
	 */
	@Override
	public void logoutFailed(Throwable cause) {}
	
	/* (non-Javadoc)
	 * @see com.zalvevio.client.thin.helper.ILogoutListener#logoutImminent(com.zalvevio.client.thin.model.CLCClientSession)
	 */
	@Override
	public boolean logoutImminent(CLCClientSession session) {return true;}
	
	/* (non-Javadoc)
	 * @see com.zalvevio.client.thin.helper.ILogoutListener#logoutSucceeded()
	 */
	@Override
	public void logoutSucceeded() {
		hide();
	}
	
	private void hideAndRemoveListener(){
		LoginManager.getManager().removeListener(this);
		hide();
	}
	/**
	 * Sets a ChangeHandler that is informed when this dialog is closed.
	 * 
	 * Clients must be aware that a null value is sent as the event in the ChangeHandler.
	 * @param onCloseHandler the handler called when the close button is clicked
	 */
	public void setCloseHandler(ChangeHandler onCloseHandler){
		closeHandler = onCloseHandler;
	}
	

	@Override
	public void editorValidationStateChange(ValidationState state) {
		okButton.setEnabled(!state.equals(ValidationState.VALIDATING));		
	}
}
