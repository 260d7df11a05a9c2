package com.zalvevio.client.thin.gui.admin.slavenodes;

import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog used for batch creation of new nodes. 
 *
 */
public class CreateSlaveNodeRangeDialogDialog extends DialogBox {

	private Button okButton;
	private Button cancelButton;
	private VerticalPanel rootPanel;
	private HTML text;
	private HorizontalPanel buttonsPanel;
	private ClusterConfigurationEditor clusterConfigurationEditor;
	private Node newNode;
	private TextBox numberOfNodes;
	private HorizontalPanel numberOfNodesPanel;
	private static final String[] captions;
	
	public CreateSlaveNodeRangeDialogDialog(ClusterConfigurationEditor clusterConfigurationEditor) {
		super.setAnimationEnabled(true);
		setGlassEnabled(true); // Enable translucent background
		this.clusterConfigurationEditor = clusterConfigurationEditor;
		text = new HTML();
		numberOfNodes = new TextBox();
		numberOfNodes.setText("");
		
		numberOfNodesPanel = new HorizontalPanel();
		numberOfNodesPanel.add(new Label(captions[5]));
		numberOfNodesPanel.add(numberOfNodes);
		cancelButton = new Button("");
		okButton = new Button("");
		okButton.setEnabled(true);
		cancelButton.setEnabled(true);
		rootPanel = new VerticalPanel();
		buttonsPanel = new HorizontalPanel();
		buttonsPanel.setStyleName(captions[4]);
		ClickListener clickListener  = createClickListener();
		okButton.addClickListener(clickListener);
		cancelButton.addClickListener(clickListener);
		
		// Template node used to fill out new nodes
		newNode = new Node("");	
		newNode.setSupportedCommandIds(new ArrayList<String>());
		String host = Window.Location.getHostName();
		String port = Window.Location.getPort();
		newNode.setDisplayName(host);
		newNode.setServiceHost(host);
		newNode.setServicePort(port);
		SlaveNodeConfigurationEditor slaveNodeConfigurationEditor = new SlaveNodeConfigurationEditor(newNode, true,true);
		
		buttonsPanel.add(cancelButton);
		buttonsPanel.add(okButton);
		rootPanel.add(text);
		rootPanel.add(slaveNodeConfigurationEditor);
		rootPanel.add(numberOfNodesPanel);
		rootPanel.add(buttonsPanel);
		setWidget(rootPanel);
		hide();
	}
	
	private ClickListener createClickListener() {
		return new ClickListener(){
			public void onClick(Widget widget) {
				if (widget.equals(okButton)) {
					createNodes();
					hide();
				}else if (widget.equals(cancelButton)) {
					hide();
				}
			}
		};
	}
	

	private void createNodes() {
		Integer startNumber = Integer.valueOf(0);
		String serviceHost = newNode.getServiceHost();
		
		// Detect the separator in serviceHost
		int index = serviceHost.lastIndexOf("");
		
		Integer amount = new Integer(numberOfNodes.getText());
		String hostName =serviceHost;
		
		// Separator detected: the part after it is the start number, cut it out of the host name
		if (index > -1) {
			startNumber = new Integer(serviceHost.substring(index+1, serviceHost.length()));
			hostName = serviceHost.substring(0, index+1);
		}
		
		// No separator detected
		else {							
				// Is last character a number? start incrementing from the last number in the host address
			if (isInteger(serviceHost.charAt(serviceHost.length()-1))) {		
				int i = serviceHost.length()-1;
			
				char last = serviceHost.charAt(i);
				
				// Get last number in address
				while (isInteger(last)) {
					i--;
					last = serviceHost.charAt(i);
				}
				
				// Set start number and remove the number after the "last number" character found. "Last number" is not removed. Example: host10name27 -> host10name
				startNumber = new Integer(serviceHost.substring(i+1, serviceHost.length()));
				if ((serviceHost.charAt(i+1) == '0'))
					hostName = serviceHost.substring(0, i+2);	
				else	
					hostName = serviceHost.substring(0, i+1);
			}
			else {
				startNumber = Integer.valueOf(1);
			}
		}
		
		// Create nodes	
		for (int i = 0; i < amount.intValue(); i++) {
			Integer value = new Integer(startNumber.intValue()+i);
			String svrval = Integer.toString(value.intValue());
			String newid = Window.Location.getHost()+""+System.currentTimeMillis()+i;
			String displayname = newNode.getDisplayName() + " " + svrval;
			String servicehost = hostName+svrval;
			String serviceport = newNode.getServicePort();
			List<String> cmdIds = new ArrayList<String>(newNode.getSupportedCommandIds());
			// Create the node
			clusterConfigurationEditor.createNewNode(newid, displayname, servicehost, serviceport, cmdIds,false);
		}
	}
	
	/**
	 * 
	 * @param ch A character
	 * @return true if the parameter is an integer. False otherwise
	 */
	private boolean isInteger(char ch) {
		try {
			Integer i = new Integer(String.valueOf(ch));	
			return true;
		}catch(NumberFormatException n) {
			return false;
		}
	}
	
	
	/**
	 * Shows the dialog. 
	 *
	 */
	public void showDialog() {
		
		text.setHTML(captions[1]);
		cancelButton.setVisible(true);
		cancelButton.setHTML(captions[3]);
		okButton.setHTML(captions[2]);
		setHTML(captions[0]);
		
		center();
		show();
	}
	
	// Decodes the captions, each character XORed with a repeating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 92;
					break;
				case 1:
					key = 80;
					break;
				case 2:
					key = 117;
					break;
				case 3:
					key = 99;
					break;
				default:
					key = 63;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	static {
		String[] encoded = { "", "", "", "", "", "" };
		captions = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			captions[i] = decode(encoded[i]);
		}
	}
	
	
	

}
