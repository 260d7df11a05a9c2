/*
 * Builds an editing panel for a single Node. It has text boxes for host, port and display name,
 * plus command check boxes grouped inside collapsible panels. Every edit is written straight into
 * the Node passed to the constructor: text box change listeners and check box click handlers both
 * end in widgetChange, which updates the node, refreshes the header and fires a ValueChangeEvent.
 * While building, fillInCommands reads the cached command references, can add every listed command
 * id to the node, and then drops node ids that match no known command.
 */
package com.zalvevio.client.thin.gui.admin.slavenodes;

import com.zalvevio.client.thin.gui.admin.Controllable;
import com.zalvevio.client.thin.helper.CommandRefsGrouper;
import com.zalvevio.client.thin.helper.ServiceFacade;
import com.zalvevio.client.thin.helper.StyleHelper;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.ChangeListener;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DisclosurePanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * GUI Component for editing slave node configurations. 
 *
 */
public class SlaveNodeConfigurationEditor extends HorizontalPanel implements Controllable, HasValueChangeHandlers<Void>{

	private Node conf;
	private TextBox host;
	private TextBox port;
	private TextBox displayname;
	private DisclosurePanel disclosurePanel;
	private Grid grid;
	private VerticalPanel cmdCheckBoxPanel;
	private VerticalPanel disclosureContent;
	private ClickHandler clickListener;
	private ChangeListener changeListener;
	/**
	 * Every check box created, including hidden master-command ones, so setEnabled can reach all
	 * of them.
	 */
	private ArrayList<CheckBox> checkBoxes;
	private boolean filloutInitialConfiguration; // add all available command ids to the configuration
	/**
	 * Assigned once in the static initializer; the constructor and helpers read fixed indexes from
	 * it.
	 */
	private static final String labels[];
		
	public SlaveNodeConfigurationEditor(Node conf, boolean open, boolean filloutInitialConfiguration) {
		// Six rows are allocated, but only rows 0 to 3 are filled below.
		grid = new Grid(6,2);
		this.conf = conf;
		this.filloutInitialConfiguration = filloutInitialConfiguration;
		cmdCheckBoxPanel = new VerticalPanel();
		disclosureContent = new VerticalPanel();
		// The header is the service host followed by the display name; widgetChange rebuilds it
		// the same way after each edit.
		disclosurePanel = new DisclosurePanel(conf.getServiceHost()+""+conf.getDisplayName(),open);		
		disclosurePanel.setAnimationEnabled(true);
		
		grid.setStyleName(StyleHelper.getName(grid));
		changeListener = createChList();
		clickListener = createClickListener();
		checkBoxes = new ArrayList<CheckBox>();
		host  = new TextBox();
		port = new TextBox();
		displayname = new TextBox();
		// This must run after checkBoxes and clickListener exist, because createCheckBoxPanel adds
		// to the list and registers the handler on each box.
		fillInCommands();
		
		host.addChangeListener(changeListener);
		port.addChangeListener(changeListener);
		displayname.addChangeListener(changeListener);
		
		host.setText(conf.getServiceHost());
		port.setText(conf.getServicePort());
		displayname.setText(conf.getDisplayName());
		
		grid.setText(0, 0, labels[2]);
		grid.setText(1, 0, labels[3]);
		grid.setText(2, 0, labels[1]);
		grid.setText(3, 0, labels[0]);
		
		grid.setWidget(0, 1, host);
		grid.setWidget(1, 1, port);
		grid.setWidget(2, 1, displayname);
		grid.setWidget(3, 1, cmdCheckBoxPanel);
		
		disclosureContent.add(grid);
		disclosurePanel.setContent(disclosureContent);
		
		add(disclosurePanel);
	}
	
	private void fillInCommands() {
		Collection<ServerCommandReference> refs = ServiceFacade.getFacade().getCachedReferences();
		CommandRefsGrouper grouper = new CommandRefsGrouper(refs);
		List<ServerCommandReference> commands;
		
		
		// add algo references
		commands = grouper.getAlgos();
		// Groups are added in the order algos, external apps, others; direct commands get no check
		// boxes.
		addCheckBoxesFrom(commands, labels[8]);
		
	
		// add external applications
		commands = grouper.getExternalApps();
		addCheckBoxesFrom(commands, labels[7]);
		
		// add others
		commands = grouper.getOthers();
		addCheckBoxesFrom(commands, labels[6]);
		
		// make a list containing all known commands.
		commands = new ArrayList<ServerCommandReference>();
		// Direct commands are included here, so their ids survive the cleanup even though no box
		// shows them.
		commands.addAll(grouper.getAlgos());
		commands.addAll(grouper.getExternalApps());
		commands.addAll(grouper.getDirectCommands());
		commands.addAll(grouper.getOthers());
		
		
		// cleanup unused command references
		removeMissingCommandsFromConf(commands);
	
	}
	
	private void addCheckBoxesFrom(List<ServerCommandReference> commands, String headerText	) {
		DisclosurePanel commandsPanel = new DisclosurePanel(headerText);
		commandsPanel.setAnimationEnabled(true);
		commandsPanel.setOpen(true);
		VerticalPanel commandCheckBoxes = new VerticalPanel();
		HorizontalPanel mainPanel = new HorizontalPanel();
		mainPanel.add(new Image(GWT.getModuleBaseURL()+labels[4]));
		mainPanel.add(commandCheckBoxes);
		
		for (ServerCommandReference ref : commands) {
		
			// The node's list is changed in place before the enabled test, so a command added here
			// is shown checked.
			if (filloutInitialConfiguration && !isInConfList(ref)) {			
				List<String> ids =  conf.getSupportedCommandIds();
				ids.add(ref.getId());
			}
			
			boolean enabled = isInConfList(ref)?true:false;
			Widget checkBoxPanel = createCheckBoxPanel(ref,enabled);
			// A master command still gets a box created and kept in checkBoxes; it is just not
			// placed in the panel.
			if (!ref.isMasterCommand()) { // dont add master commands in the check list
				commandCheckBoxes.add(checkBoxPanel);
			}
		}
		commandsPanel.setContent(mainPanel);
		cmdCheckBoxPanel.add(commandsPanel);
	}
	
	private Widget createCheckBoxPanel(ServerCommandReference ref,boolean enabled) {
		HorizontalPanel panel = new HorizontalPanel();
		CommandReferenceCheckBox checkBox = new CommandReferenceCheckBox(ref);
		checkBoxes.add(checkBox);
		checkBox.setChecked(enabled);
		checkBox.addClickHandler(clickListener);
		panel.add(checkBox);
		
		// Add command reference text
		Label label = new Label(ref.getName());
		label.setTitle(labels[5]+ref.getId()+"");
		panel.add(label);
		return panel;
	}
	

	
	/**
	 * Known ids are gathered first, then invalid ones are removed in a second pass, so the node's
	 * list is not changed while it is iterated. Example: node ids [a, x] with known [a, b] leave
	 * [a]. A null list yields nothing to remove.
	 */
	private void removeMissingCommandsFromConf(List<ServerCommandReference> list) {

		ArrayList<String> ser = new ArrayList<String>();
		for (ServerCommandReference ref : list) {
			ser.add(ref.getId());
		}
		ArrayList<String> nonValid = new ArrayList<String>();
		List<String> m = conf.getSupportedCommandIds();
		
		for (String id : (m!=null?m:new ArrayList<String>())) {
			if (!ser.contains(id)) {
				nonValid.add(id);
			}
		}
		for (String id : nonValid) {
			m.remove(id);
		}
	}
	
	/**
	 * A linear search where a null id list counts as not configured.
	 */
	private boolean isInConfList(ServerCommandReference ref) {
		List<String> m = conf.getSupportedCommandIds();
		for (String id : (m!=null?m:new ArrayList<String>())) {
			if (id.equals(ref.getId())) {
				return true;
			}
		}
		return false;
	}
	

	
	private ClickHandler createClickListener() {
		return new ClickHandler(){

			@Override
			public void onClick(ClickEvent event) {
				// The event source is the check box that was clicked; widgetChange works out which
				// case it is.
				widgetChange((Widget)event.getSource());			
			}

		};
	}
	
	private class CommandReferenceCheckBox extends CheckBox {
		public ServerCommandReference commandRef;
		public CommandReferenceCheckBox(ServerCommandReference ref) {
			this.commandRef = ref;
			setEnabled(true);
		}
		
		/**
		 * A master command's box is always disabled, including for the constructor's
		 * setEnabled(true) and the editor-wide setEnabled.
		 */
		@Override
		public void setEnabled(boolean enabled) {
			if (this.commandRef.isMasterCommand()) {
				super.setEnabled(false);
			}else {
				super.setEnabled(enabled);
			}
		}
	}
	
	/**
	 * Returns the same Node instance given to the constructor, already holding every edit made so
	 * far.
	 */
	public Node getNode() {
		return conf;
	}
	
	private void widgetChange(Widget widget) {
		// Text boxes are matched by identity against this editor's own fields.
		if (widget == host) {
			conf.setServiceHost(host.getText());	
		}
		else if (widget == port) {
			conf.setServicePort(port.getText());
		}
		else if (widget == displayname) {
			conf.setDisplayName(displayname.getText());
		}
		else if (widget instanceof CommandReferenceCheckBox) {
			CommandReferenceCheckBox c = (CommandReferenceCheckBox) widget;
			// Checking appends the id, creating the list if the node has none. Unchecking walks a
			// copy so the removals do not disturb the iteration, and it removes every occurrence
			// of the id.
			if (c.isChecked()) {
				List<String> ids = conf.getSupportedCommandIds();
				if (ids == null) {
					ids = new ArrayList<String>();
					conf.setSupportedCommandIds(ids);
				}
				ids.add(c.commandRef.getId());
			}
			else {
				List<String> ids = conf.getSupportedCommandIds();
				List<String> cpy = new ArrayList<String>(ids);
				for (String id : cpy!=null?cpy:new ArrayList<String>()) {
					if (id.equals(c.commandRef.getId())) {
						ids.remove(id);
					}
				}
			}
		}
		
		// Update the header text
		((HasText)disclosurePanel.getHeader()).setText((conf.getServiceHost()+""+conf.getDisplayName()));
		// The event carries a null value; listeners must call getNode to see the changes.
		ValueChangeEvent.fire(this, null);
	}
	
	private ChangeListener createChList() {
		return new ChangeListener() {

			public void onChange(Widget sender) {
				widgetChange(sender);
			}

		    };
	}


	/**
	 * Master-command boxes ignore this through the CommandReferenceCheckBox override.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		host.setEnabled(enabled);
		port.setEnabled(enabled);
		displayname.setEnabled(enabled);
		for (CheckBox cb :checkBoxes) {
			cb.setEnabled(enabled);
		}
	}
	
	// Decodes the labels, each character XORed with a repeating five-value key
	private static String decode(String encoded) {
		// Each character is XORed with a key chosen by its position modulo 5; for example,
		// position 7 uses the key for 7 % 5 = 2, which is 65. The result is interned.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 72;
					break;
				case 1:
					key = 16;
					break;
				case 2:
					key = 65;
					break;
				case 3:
					key = 71;
					break;
				default:
					key = 61;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	static {
		// Decoding into a local array and assigning it once keeps labels final.
		String[] encoded = { "", "", "", "", "", "", "", "", "" };
		String[]tempLabels = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			tempLabels[i] = decode(encoded[i]);
		}
		labels=tempLabels;
	}

	/**
	 * Handlers registered here receive the event fired at the end of widgetChange.
	 */
	public HandlerRegistration addValueChangeHandler(ValueChangeHandler<Void> handler) {
		return addHandler(handler,ValueChangeEvent.getType());
	}

}
