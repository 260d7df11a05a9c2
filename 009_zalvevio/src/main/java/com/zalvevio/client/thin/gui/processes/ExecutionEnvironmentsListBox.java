/*
 * List box of server execution environments. fetchItems asks the process service for the
 * environments of the current session and hands the result to the base class.
 * getListItemIdentifier tells the base class how to key and label each entry: the id comes from
 * toString, and the label is the grid preset name or defaultLabel. defaultLabel is built once in
 * the static block.
 */
package com.zalvevio.client.thin.gui.processes;

import com.zalvevio.client.thin.gui.editors.listbox.ItemsListBox;
import com.zalvevio.client.thin.gui.editors.listbox.ListItemIdentifier;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.ServiceLocator;
import com.zalvevio.client.thin.model.executionenvironment.ServerCLCExecutionEnvironment;
import com.zalvevio.client.thin.model.executionenvironment.ServerExecutionEnvironment;
import com.zalvevio.client.thin.model.executionenvironment.ServerGridExecutionEnvironment;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

public class ExecutionEnvironmentsListBox extends ItemsListBox<ServerExecutionEnvironment>{

	public ExecutionEnvironmentsListBox(boolean showDefaultOnTop, ChangeHandler changeHandler) {
		super(showDefaultOnTop, changeHandler);
	}
	
	public ExecutionEnvironmentsListBox() {
		super();
	}

	@Override
	protected ListItemIdentifier<ServerExecutionEnvironment> getListItemIdentifier(ServerExecutionEnvironment selectedItem) {
		return new ListItemIdentifier<ServerExecutionEnvironment>() {
			
			@Override
			public String getId(ServerExecutionEnvironment value) {
				// Two environments whose toString results match share one id.
				return value.toString();
			}
			
			@Override
			public String getDisplayValue(ServerExecutionEnvironment value) {
				// Only grid environments show their own preset name, read through getGridPreset.
				// CLC environments and any other subtype show the same defaultLabel.
				if(value instanceof ServerCLCExecutionEnvironment)
					return defaultLabel;
				else if(value instanceof ServerGridExecutionEnvironment)
					return ((ServerGridExecutionEnvironment)value).getGridPreset().getPresetName();
				else
					return defaultLabel;
			}
			
		};
	}
	
	@Override
	protected void fetchItems(final AsyncCallback<List<ServerExecutionEnvironment>> callBack) {
		ServiceLocator.getProcessService().getExecutionEnvironments(LoginManager.getManager().getSessionID(), new AsyncCallback<List<ServerExecutionEnvironment>>() {
			
			@Override
			public void onSuccess(List<ServerExecutionEnvironment> result) {
				callBack.onSuccess(result);
			}
			
			@Override
			public void onFailure(Throwable caught) {
				callBack.onFailure(caught);
			}
		});
	}
	
	private static final String defaultLabel;
	static {
		// Builds the single label by XORing each character with one of five keys, chosen by its
		// position modulo 5. The result is interned and stored once.
		char[] chars = "".toCharArray();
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
							key = 32;
							break;
						case 1:
							key = 93;
							break;
						case 2:
							key = 52;
							break;
						case 3:
							key = 89;
							break;
						default:
							key = 34;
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
				defaultLabel = value;
				break;
			}
			mode = 0;
		}
	}

}
