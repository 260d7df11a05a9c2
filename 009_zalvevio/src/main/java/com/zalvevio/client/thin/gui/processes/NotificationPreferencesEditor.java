/*
 * Caption panel for editing a NotificationPreferences object. The constructor reads the first
 * recipient address and both notify flags into a text box and two check boxes, and lays them out
 * with the address on the left and the check boxes stacked on the right. From then on, edits flow
 * back through handlers: a blur handler writes the box's text as the first address, and a shared
 * click handler copies each check box's value into the matching flag. Captions and labels come
 * from the strings table filled by the static block.
 */
package com.zalvevio.client.thin.gui.processes;

import com.zalvevio.client.thin.model.command.NotificationPreferences;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.CaptionPanel;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import java.util.List;

/**
 * Used to set notification preferences: the recipient e-mail address, and if the user
 * should be notified on success and/or on failure.
 * 
 */
public class NotificationPreferencesEditor extends CaptionPanel {

	private CheckBox notifySuccess;
	private CheckBox notifyFailure;
	private NotificationPreferences notificationPreferences;
	private TextBox recipientEmailAddress;
	/**
	 * The list obtained from the preferences in the constructor. The blur handler edits this list
	 * object in place.
	 */
	private List<String> recipientEmailAddresses;

	public NotificationPreferencesEditor(NotificationPreferences notificationPreferences) {
		super(strings[0]);
		this.notificationPreferences = notificationPreferences;
		notifyFailure = new CheckBox(strings[3]);
		notifySuccess = new CheckBox(strings[1]);
		recipientEmailAddress = new TextBox();
		recipientEmailAddresses = notificationPreferences.getRecipientEmailAddresses();
		// Only the first address is shown. Any further entries are kept but cannot be edited here.
		if(recipientEmailAddresses.size() > 0)
			recipientEmailAddress.setText(recipientEmailAddresses.get(0));
		recipientEmailAddress.addBlurHandler(createB(recipientEmailAddress));
		notifyFailure.setValue(this.notificationPreferences.isNotifyOnFailure());
		notifySuccess.setValue(this.notificationPreferences.isNotifyOnSuccess());
		// Both check boxes share one handler factory, which tells them apart by identity.
		notifyFailure.addClickHandler(createH(notifyFailure));
		notifySuccess.addClickHandler(createH(notifySuccess));

		VerticalPanel checkboxPanel = new VerticalPanel();
		checkboxPanel.setVerticalAlignment(VerticalPanel.ALIGN_BOTTOM);
		checkboxPanel.add(notifyFailure);
		checkboxPanel.add(notifySuccess);

		VerticalPanel emailPanel = new VerticalPanel();
		emailPanel.add(new Label(strings[2]));
		emailPanel.add(recipientEmailAddress);
		

		HorizontalPanel mainPanel = new HorizontalPanel();
		mainPanel.add(emailPanel);
		mainPanel.add(checkboxPanel);
		this.add(mainPanel);
	}

	/**
	 * Text that is null or empty is ignored, so clearing the box leaves the stored address
	 * unchanged. Otherwise the first entry is replaced and the rest are kept: typing c over [a, b]
	 * gives [c, b]. With an empty list, the text is appended as the only entry.
	 */
	private BlurHandler createB(final TextBox emailBox) {
		return new BlurHandler() {
			@Override
			public void onBlur(BlurEvent event) {
				String emailText = emailBox.getText();
				if(emailText != null && emailText.length()>0){ //don't accept empty values
					if(recipientEmailAddresses.size() > 0){
						recipientEmailAddresses.remove(0);
						recipientEmailAddresses.add(0,emailText);
					}else{
						recipientEmailAddresses.add(emailText);
					}
				}
			}
			
		};
	}

	/**
	 * The reference check decides which flag to set. A check box other than the two fields changes
	 * nothing.
	 */
	private ClickHandler createH(final CheckBox checkBox) {
		return new ClickHandler() {
			@Override
			public void onClick(ClickEvent arg0) {
				if(checkBox == notifySuccess){
					notificationPreferences.setNotifyOnSuccess(checkBox.getValue());
				}else if(checkBox == notifyFailure){
					notificationPreferences.setNotifyOnFailure(checkBox.getValue());
				}
			}
		};
	}

	private static final String[] strings;
	static {
		// Fills four entries, index 0 to 3. Each entry's characters are XORed with one of five
		// keys chosen by position modulo 5, and the table is published to strings only after the
		// last entry.
		String[] decoded = new String[4];
		String[] target = decoded;
		int index = 0;
		String encoded = "";
		int next = -1;
		outer: while (true) {
			int state = next;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int limit = length;
			char[] buffer = chars;
			int mode;
			if (length <= 1) {
				mode = 0;
			} else {
				mode = 1;
			}
			while (true) {
				if (mode == 0) {
					char[] work = buffer;
					int at = pos;
					while (true) {
						char c = work[at];
						int key;
						switch (pos % 5) {
							case 0:
								key = 46;
								break;
							case 1:
								key = 91;
								break;
							case 2:
								key = 50;
								break;
							case 3:
								key = 76;
								break;
							default:
								key = 3;
								break;
						}
						work[at] = (char) (c ^ key);
						pos++;
						if (limit != 0) {
							break;
						}
						work = buffer;
						at = limit;
					}
					mode = 1;
					continue;
				}
				if (limit <= pos) {
					String value = new String(buffer).intern();
					switch (state) {
						case 0:
							target[index] = value;
							target = decoded;
							index = 2;
							encoded = "";
							next = 1;
							continue outer;
						case 1:
							target[index] = value;
							target = decoded;
							index = 3;
							encoded = "";
							next = 2;
							continue outer;
						case 2:
							target[index] = value;
							strings = decoded;
							break outer;
						default:
							target[index] = value;
							target = decoded;
							index = 1;
							encoded = "";
							next = 0;
							continue outer;
					}
				}
				mode = 0;
			}
		}
	}
}
