/*
 * Builds an admin panel for editing the cluster configuration: the server mode, the master node's
 * host, port and display name, and the list of slave nodes. One SlaveNodeManagerConfiguration in
 * the conf field is the shared model. Change handlers write user edits straight into it, and every
 * save or fetch replaces it with the object the server returns and then rebuilds the widgets
 * through updateGui. Saving goes through warnSave, which may first check for orphaned commands or
 * missing grid environments and ask for confirmation before doSave sends the configuration.
 * updateButtonState decides which controls are usable after each change.
 */
package com.zalvevio.client.thin.gui.admin.slavenodes;

import com.zalvevio.client.thin.gui.CLCClient;
import com.zalvevio.client.thin.gui.admin.Controllable;
import com.zalvevio.client.thin.gui.dialogs.ConfirmationDialog;
import com.zalvevio.client.thin.gui.dialogs.DialogCallBack;
import com.zalvevio.client.thin.gui.images.BusyImage;
import com.zalvevio.client.thin.gui.images.EnablealbleImage;
import com.zalvevio.client.thin.helper.ExceptionHelper;
import com.zalvevio.client.thin.helper.JobNodeConfigurationHelper;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.ServiceFacade;
import com.zalvevio.client.thin.helper.ServiceLocator;
import com.zalvevio.client.thin.helper.useragent.UserAgent;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ServerState;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.SlaveNodeManagerConfiguration;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.exceptions.IncompatibleSoapApiException;
import com.zalvevio.client.thin.model.exceptions.RemoteJobNodeConfigurationException;
import com.zalvevio.client.thin.model.executionenvironment.ServerExecutionEnvironment;
import com.zalvevio.client.thin.model.executionenvironment.ServerGridExecutionEnvironment;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DecoratorPanel;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/*
 * Gui element to ad, delete and edit slave nodes configurations
 */
public class ClusterConfigurationEditor extends VerticalPanel implements Controllable {
	/**
	 * The shared model that every handler reads and writes. It is replaced wholesale by the
	 * server's reply after each successful fetch or save, so widgets and editors must be rebuilt
	 * from it afterwards.
	 */
	private SlaveNodeManagerConfiguration conf;
	private VerticalPanel nodesPanel;
	private VerticalPanel mainPanel;
	/**
	 * Every button that setEnabled toggles. Each updateGui run appends a new add button and one
	 * delete button per node, and nothing removes entries from this list.
	 */
	private List<Button> buttons;
	/**
	 * Editors for the current slave nodes. updateGui clears and refills this list, and
	 * createNewNode appends to it.
	 */
	private List<SlaveNodeConfigurationEditor> editors;
	private Button save;
	private Button createNodesButton;
	/**
	 * Assigned by createAddButton during updateGui. updateButtonState dereferences it without a
	 * null check, so updateGui must have run first.
	 */
	private Button createNodeButton;
	/**
	 * Hidden by init and by each updateGui, and shown once a master field or a node editor reports
	 * a change. It uses the same click path as save.
	 */
	private Button saveNodesButton;
	private DecoratorPanel serverModePanel;
	private DecoratorPanel nodesDecoratorPanel;
	private HorizontalPanel savePanel;
	private ListBox serverModes;
	private EnablealbleImage saveBusyImage;
	private Label saveBusyLabel;
	private TextBox masterHost;
	private Grid masternodeGrid;
	private TextBox masterPort;
	private TextBox masterDisplayname;
	/**
	 * One handler shared by the mode list and the three master text boxes. It tells them apart by
	 * event source.
	 */
	private ChangeHandler chListener;
	/**
	 * Created once and re-added by every rebuild; only its text changes.
	 */
	private Label jobNodeCountLabel;

	/**
	 * Decoded once when the class loads. All code reads these arrays by index, so the order of
	 * entries must be kept.
	 */
	private static final String[] TEXTS = decode(new String[] {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "" }, new int[] { 67, 57, 33, 15, 71 });
	private static final String[] ENVIRONMENT_WARNING_TEXTS = decode(new String[] {
			"", "", "", "" }, new int[] { 32, 111, 70, 21, 93 });
	private static final String[] DELETE_DIALOG_TEXTS = decode(new String[] {
			"", "", "", "", "", "", "" }, new int[] { 52, 20, 72, 121, 108 });

	/**
	 * Restores texts stored in masked form: each char is XOR-ed with the key, repeated over the positions.
	 */
	private static String[] decode(String[] masked, int[] key) {
		String[] texts = new String[masked.length];
		for (int i = 0; i < masked.length; i++) {
			char[] chars = masked[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				// The key repeats over the positions. With a five-entry key, the sixth char (j =
				// 5) uses key[0] again.
				chars[j] = (char) (chars[j] ^ key[j % key.length]);
			}
			// Interning makes equal decoded texts share one instance.
			texts[i] = new String(chars).intern();
		}
		return texts;
	}
	
	/**
	 * Fills the widgets from the given configuration and then disables all input. Only a later
	 * setEnabled(true) or a mode change through updateButtonState makes the panel editable.
	 */
	public ClusterConfigurationEditor(SlaveNodeManagerConfiguration conf) {
		this.conf=conf;
		init();
		updateGui();
		setEnabled(false);
	}

	/**
	 * Builds the widgets and requests the configuration. The widgets stay empty and conf stays
	 * null until the asynchronous reply arrives in getConf.
	 */
	public ClusterConfigurationEditor() {
		init();
		getConf();;
	}
	
	private void init(){
		// Created first because the mode list and the text boxes below attach it.
		chListener=createListener();
		serverModes=new ListBox(false);
		// Each item's value is the enum name, which the change handler and updateGui match against
		// ServerState names.
		serverModes.addItem(ServerState.SINGLE_SERVER.name()+" "+ServerState.SINGLE_SERVER.toString()+" ",ServerState.SINGLE_SERVER.name());
		serverModes.addItem(ServerState.MASTER_NODE.name()+" "+ServerState.MASTER_NODE.toString()+" ",ServerState.MASTER_NODE.name());
		serverModes.addItem(ServerState.EXECUTION_NODE.name()+" "+ServerState.EXECUTION_NODE.toString()+" ",ServerState.EXECUTION_NODE.name());
		serverModes.addChangeHandler(chListener);
		serverModePanel=new DecoratorPanel();
		nodesDecoratorPanel=new DecoratorPanel();
		save=new Button(TEXTS[26]);
		save.addClickHandler(createSave());
		saveNodesButton=new Button(TEXTS[21]);
		// Both save buttons lead into warnSave, so either one takes the same confirmation path.
		saveNodesButton.addClickHandler(createSave());
		saveNodesButton.setVisible(false);
		buttons=new ArrayList<Button>();
		editors=new ArrayList<SlaveNodeConfigurationEditor>();
		nodesPanel=new VerticalPanel();
		savePanel=new HorizontalPanel();
		nodesDecoratorPanel.setWidget(nodesPanel);
		mainPanel=new VerticalPanel();
		jobNodeCountLabel=new Label("");
		masternodeGrid=new Grid(3,2);
		masterHost=new TextBox();
		masterPort=new TextBox();
		masterDisplayname=new TextBox();
		
		// Grid rows are 0 for host, 1 for port and 2 for display name, matching the widgets placed
		// in column 1.
		masternodeGrid.setText(0, 0, TEXTS[24]);
		masternodeGrid.setText(1, 0, TEXTS[23]);
		masternodeGrid.setText(2, 0, TEXTS[27]);
		masternodeGrid.setWidget(0, 1, masterHost);
		masternodeGrid.setWidget(1, 1, masterPort);
		masternodeGrid.setWidget(2, 1, masterDisplayname);	
		
		masterHost.addChangeHandler(chListener);
		FocusHandler handler=createHostFocuListener();
		masterHost.addFocusHandler(handler);
		masterPort.addFocusHandler(handler);
		masterDisplayname.addFocusHandler(handler);
		masterPort.addChangeHandler(chListener);
		masterDisplayname.addChangeHandler(chListener);
		
		saveBusyImage=new BusyImage();
		saveBusyImage.setEnabled(true);
		saveBusyLabel=new Label();
		
		mainPanel.add(new Label(TEXTS[25]));
		mainPanel.add(serverModes);
		mainPanel.add(masternodeGrid);
		savePanel.add(save);
		savePanel.add(saveBusyImage);
		savePanel.add(saveBusyLabel);
		mainPanel.add(savePanel);
		serverModePanel.setWidget(mainPanel);
		add(serverModePanel);
		add(nodesDecoratorPanel);
		// Registered so setEnabled reaches them. The add and delete buttons are registered later,
		// as updateGui creates them.
		buttons.add(save);
		buttons.add(saveNodesButton);
	}
	
	private ChangeHandler createListener(){
		return new ChangeHandler(){
			@Override
			public void onChange(ChangeEvent event) {
				if (event.getSource()==serverModes){
					// Maps the selected value back to a ServerState by name. If no name matches,
					// conf keeps its old state.
					String s= serverModes.getValue(serverModes.getSelectedIndex());
					for (int i=0;i<ServerState.values().length;i++){
						if (s.equals(ServerState.values()[i].name())){
							conf.setServerState(ServerState.values()[i]);
						}							
					}
					// Switching to master mode pre-fills the master host fields, but only when the
					// host box is still empty.
					if (conf.getServerState().equals(ServerState.MASTER_NODE)){
						proposeMasterHostSettings();
					}
				} else if (event.getSource() == masterHost){
					// Master field edits go only into the local conf. Nothing is sent until a
					// save, so the save-nodes button is revealed.
					conf.getMasterNode().setServiceHost(masterHost.getText());
					saveNodesButton.setVisible(true);
				} else if (event.getSource() == masterPort){
					conf.getMasterNode().setServicePort(masterPort.getText());
					saveNodesButton.setVisible(true);
				} else if (event.getSource() == masterDisplayname){
					conf.getMasterNode().setDisplayName(masterDisplayname.getText());
					saveNodesButton.setVisible(true);
				}
				// Runs for every source, so the button states and the count label follow each
				// edit.
				updateButtonState();
			}
		};
	}
	
	/**
	 * The single-server choice disables everything. Any other mode enables everything and then
	 * blocks node creation once the slave count reaches the job node limit from the server
	 * information. For example, a limit of 2 with 2 nodes disables the add button.
	 */
	private void updateButtonState(){
		System.out.println(TEXTS[12]);
		// Reads the mode from the list box rather than from conf. The list's selection is what the
		// user currently sees.
		if (serverModes.getValue(serverModes.getSelectedIndex()).equals(ServerState.SINGLE_SERVER.name())){
			setEnabled(false);
		} else {
			setEnabled(true);
			if (conf.getSlavenodes().size()>=CLCClient.getServerInformation().getJobNodes()){
				createNodeButton.setEnabled(false);
				if (createNodesButton!=null){
					createNodesButton.setEnabled(false);
				}
			}
		}
		// Runs after the branch above, so save stays enabled whenever a host is entered, even in
		// single-server mode.
		save.setEnabled(!masterHost.getText().equals(""));
		// The mode list is always re-enabled here, so the user can leave single-server mode after
		// setEnabled(false).
		serverModes.setEnabled(true);
		updateJobNodeCountLabel();
	}
	
	private void updateJobNodeCountLabel(){
		// Shows the slave count and the limit with fixed texts around them. With 1 node and a
		// limit of 3, the text is "1", TEXTS[20], "3" and TEXTS[19] joined.
		jobNodeCountLabel.setText(""+conf.getSlavenodes().size()+TEXTS[20]+CLCClient.getServerInformation().getJobNodes()+TEXTS[19]);
	}
	
	private ClickHandler createSave(){
		return new ClickHandler(){
			@Override
			public void onClick(ClickEvent event) {
				warnSave();
			}
		};
	}
	
	/**
	 * Locks the panel while the request runs. On success, conf becomes the server's returned
	 * configuration and the GUI is rebuilt. On failure, the panel is unlocked and conf keeps the
	 * local edits.
	 */
	private void doSave(){
		setStateChangingConfiguration(true);
		ServiceLocator.getAdminService().setServerConfiguration(LoginManager.getManager().getSessionID(), conf, new AsyncCallback<ServerConfiguration>() {
			@Override
			public void onFailure(Throwable caught) {
				setStateChangingConfiguration(false);
				displayConfigurationError(caught);
			}

			@Override
			public void onSuccess(ServerConfiguration result) {
				conf=(SlaveNodeManagerConfiguration) result;
				setStateChangingConfiguration(false);
				updateGui();
			}
		});
	}
	
	/**
	 * Called with true before each server request and with false in the callbacks that end it.
	 */
	private void setStateChangingConfiguration(boolean state){
		setEnabled(!state);
		saveBusyImage.setEnabled(!state);
		saveBusyLabel.setText(state?TEXTS[2]:"");
	}
	
	/**
	 * Asks for confirmation before saving a master node configuration, otherwise saves directly.
	 */
	private void warnSave(){
		if (conf.getServerState().equals(ServerState.MASTER_NODE)){
			// A null list and an empty list both count as having no slave nodes.
			boolean countSlaveNodes=(conf.getSlavenodes()!=null&&conf.getSlavenodes().size()>0);
			if (countSlaveNodes){
				// The orphan check uses cached command references, while the environment check
				// asks the server. Any mode other than master saves with no checks.
				checkForOrphaneCommands(conf);
			}
			else {
				checkForNoExecutionEnvironment(conf);
			}
		} else {
			doSave();
		}
	}
	
	/**
	 * The parameter shadows the field. The panel stays locked while the request and any dialog are
	 * pending, and warnAndOrSave then either saves or unlocks.
	 */
	private void checkForNoExecutionEnvironment(final SlaveNodeManagerConfiguration conf){
		setStateChangingConfiguration(true);
		ServiceLocator.getProcessService().getExecutionEnvironments(LoginManager.getManager().getSessionID(), new AsyncCallback<List<ServerExecutionEnvironment>>() {
			@Override
			public void onSuccess(List<ServerExecutionEnvironment> result) {
				boolean noGridEnvironment=true;
				// A null list counts as having no grid environment. One grid environment anywhere
				// in the list is enough to choose the second pair of texts.
				if (result!=null){
					for (ServerExecutionEnvironment e:result){
						if (e instanceof ServerGridExecutionEnvironment){
							noGridEnvironment=false;
						}
					}
				}
				String title=noGridEnvironment?ENVIRONMENT_WARNING_TEXTS[3]:ENVIRONMENT_WARNING_TEXTS[1];
				String message=noGridEnvironment?ENVIRONMENT_WARNING_TEXTS[2]:ENVIRONMENT_WARNING_TEXTS[0];
					
				warnAndOrSave(title, message);
			}

			@Override
			public void onFailure(Throwable caught) {
				ExceptionHelper.dealWithThrowable(caught);
				setStateChangingConfiguration(false);
			}
		});;	
	}
	
	/**
	 * Reached both while locked, from the environment check, and unlocked, from the orphan check.
	 * Declining unlocks in either case. Confirming calls doSave, which locks again for the
	 * request.
	 */
	private void warnAndOrSave(String title, String message){
		ConfirmationDialog dialog=new ConfirmationDialog();
		dialog.showConfirmationDialog(new DialogCallBack() {
			@Override
			public void dialogConfirmed(boolean confirmed, String text) {
				if (confirmed){
					doSave();
				}
				else {
					setStateChangingConfiguration(false);
				}
			}	
		},null, title, message, TEXTS[22], TEXTS[21]);
	}
	
	private void checkForOrphaneCommands(SlaveNodeManagerConfiguration conf){
		// Uses the client's cached command references, so no request is made before the dialog.
		Collection<ServerCommandReference> commands=ServiceFacade.getFacade().getCachedReferences();
		List<ServerCommandReference> orphaneCommands=JobNodeConfigurationHelper.getOrphaneCommands(conf.getSlavenodes(), commands.toArray(new ServerCommandReference[] {}));
		if (orphaneCommands.size()>0){
			String commandNames="";
			String sep="";
			// Joins the names with the separator placed before every name except the first.
			// Commands A, B and C give "A", sep, "B", sep, "C".
			for (ServerCommandReference c:orphaneCommands){
				commandNames=commandNames+sep+c.getName();
				sep=TEXTS[18];
			}
			String message=TEXTS[14]+(orphaneCommands.size()==1?"":"")+TEXTS[16]+commandNames+TEXTS[17];
			warnAndOrSave(TEXTS[15], message);
		}
		else {
			doSave();
		}
	}
	
	/**
	 * Collecting the configuration of list of slave nodes configured on the server.
	 */
	private void getConf() {
		// On failure, conf and the widgets are left as they were. On success, everything is
		// disabled, and then updateGui's call to updateButtonState re-enables controls according
		// to the loaded mode.
		ServiceLocator.getAdminService().getServerConfiguration(LoginManager.getManager().getSessionID(),ServerConfigurationModule.SUBSYSTEM_CLUSTER, new AsyncCallback<ServerConfiguration>() {
			public void onFailure(Throwable caught) {
				ExceptionHelper.dealWithThrowable(caught);
			}
			public void onSuccess(ServerConfiguration result) {
				conf=(SlaveNodeManagerConfiguration) result;
				setEnabled(false);
				updateGui();
			}
		});
	}
	
	/**
	 * Update all GUI slave nodes configurations
	 */
	private void updateGui(){
		// Rebuilds the node panel from scratch. Its first three children are the heading, the
		// count label and the button row, and createNewNode relies on that order.
		System.out.println(TEXTS[0]);
		editors.clear();
		nodesPanel.clear();
		List<Node>nodes=conf.getSlavenodes();
		saveNodesButton.setVisible(false);
		//Adding the all slave nodes editor widgets.
		nodesPanel.add(new Label(TEXTS[1]));
		nodesPanel.add(jobNodeCountLabel);
		HorizontalPanel hp=new HorizontalPanel();
		// A fresh add button is created on every rebuild and appended to buttons.
		hp.add(createAddButton());
		hp.add(saveNodesButton);
		nodesPanel.add(hp);
		if (nodes!=null){
			for (Node n:nodes){
				SlaveNodeConfigurationEditor e=new SlaveNodeConfigurationEditor(n,false,false);
				// Any change in a node editor reveals the save button.
				e.addValueChangeHandler(new ValueChangeHandler<Void>() {
					public void onValueChange(ValueChangeEvent<Void> event) {
						saveNodesButton.setVisible(true);
					}
				});
				editors.add(e);
				nodesPanel.add(createEditorPanel(e));
			}			
		}
		//update top panel
		for (int i=0;i<serverModes.getItemCount();i++){
			if (serverModes.getValue(i).equals(conf.getServerState().name())){
				serverModes.setSelectedIndex(i);
			}
		}
		
		// conf must have a master node here; its fields are copied into the boxes without null
		// checks.
		String serviceHost=conf.getMasterNode().getServiceHost();
		String servicePort=conf.getMasterNode().getServicePort();
		String displayName=conf.getMasterNode().getDisplayName();
		
		masterHost.setText(serviceHost);
		masterPort.setText(servicePort);
		masterDisplayname.setText(displayName);
		updateButtonState();
	}
	
	private Widget createAddButton(){
		createNodeButton=new Button(TEXTS[5]);
		buttons.add(createNodeButton);
		createNodeButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				createNewNodeDialog();
			}
		});
		return createNodeButton;
	}
	
	/**
	 * Open a dialog window for the creation of a new slave nodes configuration
	 */
	private void createNewNodeDialog(){
		final DialogBox db=new DialogBox();
		VerticalPanel p=new VerticalPanel();
		HorizontalPanel saveRow=new HorizontalPanel();
		saveRow.setStyleName(TEXTS[9]);
		db.setGlassEnabled(true);
		db.setAnimationEnabled(true);
		db.setHTML(TEXTS[8]);
		// The node name is the page's host string followed by the current time in milliseconds.
		// Two nodes created on the same host therefore differ only in that number.
		final Node newNode=new Node(Window.Location.getHost()+System.currentTimeMillis());
		List<String> commands=new ArrayList<String>();
		newNode.setSupportedCommandIds(commands);
		newNode.setDisplayName("");
		newNode.setServiceHost("");
		newNode.setServicePort("");
		ScrollPanel sp=new ScrollPanel();
		sp.add(new SlaveNodeConfigurationEditor(newNode,true, true));
		// Height is 80 percent of the window's client height. A 1000-pixel window gives "800"
		// followed by TEXTS[11].
		sp.setHeight(new Integer((int) Math.round(Window.getClientHeight()*0.8)).toString()+TEXTS[11]);
		sp.setWidth(TEXTS[6]);
		p.add(sp);
		final Button cancelButton=new Button(TEXTS[10]);
		final Button createButton=new Button(TEXTS[7]);
		createButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// The node is added to conf before the request so that it is sent with the
				// configuration. Both buttons are disabled so that a second click cannot add the
				// node again while the request is pending.
				conf.getSlavenodes().add(newNode);
				createButton.setEnabled(false);
				cancelButton.setEnabled(false);
				ServiceLocator.getAdminService().setServerConfiguration(LoginManager.getManager().getSessionID(), conf,new AsyncCallback<ServerConfiguration>() {
					@Override
					public void onFailure(Throwable caught) {
						createButton.setEnabled(true);
						cancelButton.setEnabled(true);
						// Removing the node again on failure keeps conf matching what the server
						// holds, and the re-enabled buttons allow a retry.
						conf.getSlavenodes().remove(newNode);
						displayConfigurationError(caught);
					}

					@Override
					public void onSuccess(ServerConfiguration result) {
						// The dialog closes only on success, and the GUI is rebuilt from the
						// server's reply. Cancel just hides the dialog, and conf is untouched
						// because the node is added only on create.
						db.hide();
						conf=(SlaveNodeManagerConfiguration) result;
						updateGui();
					}
				});;
			}
		});
		cancelButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				db.hide();
			}
		});
		// Button order depends on the platform: create comes first on Windows and last elsewhere.
		if (UserAgent.isWindows()){
			saveRow.add(createButton);
		}
		saveRow.add(cancelButton);
		if (!UserAgent.isWindows()){
			saveRow.add(createButton);
		}
		p.add(saveRow);
		db.setWidget(p);
		db.center();
		db.show();
	}
	
	/**
	 * Display an error message.
	 * @param t The error
	 */
	private void displayConfigurationError(Throwable t){
		// The two remote-configuration exception types get their own message texts. Everything
		// else falls back to the generic handler.
		if (t instanceof  RemoteJobNodeConfigurationException){
			ExceptionHelper.dealWithThrowable(TEXTS[4],t);
		} else if (t instanceof IncompatibleSoapApiException){
			ExceptionHelper.dealWithThrowable(TEXTS[3],t);
		} else {
			ExceptionHelper.dealWithThrowable(t);
		}
	}

	/**
	 * Creates a new Graphical node editor
	 */
	public void createNewNode(String name, String displayname, String hostname, String port, List<String> commandIds, boolean addNow) {
		Node n=new Node(name);
		List<String> commands=new ArrayList<String>();
		n.setSupportedCommandIds(commands);
		n.setDisplayName(displayname);
		n.setServiceHost(hostname);
		n.setServicePort(port);
		if (commandIds!=null){
			// A non-null commandIds replaces the empty list set just above, so null leaves the
			// node with no commands.
			n.setSupportedCommandIds(commandIds);
		}
		SlaveNodeConfigurationEditor e=new SlaveNodeConfigurationEditor(n,addNow, true);
		// Index 2 puts the editor after the heading and the count label, ahead of the button row
		// that updateGui adds. The node is added to conf locally only; nothing is sent to the
		// server here.
		nodesPanel.insert(createEditorPanel(e), 2);
		editors.add(e);
		conf.getSlavenodes().add(n);
		updateButtonState();
	}
	
	/**
	 * Creates the widget used to rendering the node configurations.
	 */
	private Widget createEditorPanel(SlaveNodeConfigurationEditor e){
		HorizontalPanel hp=new HorizontalPanel();
		// The delete button sits left of the editor, in the same row that a confirmed delete
		// removes from nodesPanel.
		hp.add(createDeleteButton(hp,e));
		hp.add(e);
		return hp;
	}

	/**
	 * Creates the delete button for each slave node configuration.
	 * @param hp Panel element to remove from the nodesPanel.
	 * @param editorToRemove Editor object to remove from node list.
	 */
	private Widget createDeleteButton(final HorizontalPanel hp , final SlaveNodeConfigurationEditor editorToRemove){
		final Button deleteBut=new Button(TEXTS[13]);
		buttons.add(deleteBut);
		deleteBut.addClickHandler(new ClickHandler(){
			@Override
			public void onClick(ClickEvent event) {
				ConfirmationDialog dialog=new ConfirmationDialog();
				dialog.showConfirmationDialog(new DialogCallBack() {
					@Override
					public void dialogConfirmed(boolean isOK, String text) {
						if (isOK){
							// The row and the node are removed locally first, and then the whole
							// configuration is saved.
							nodesPanel.remove(hp);
							conf.getSlavenodes().remove(editorToRemove.getNode());
							doSave();
							updateButtonState();
						}
					}
				}, deleteBut, DELETE_DIALOG_TEXTS[5], DELETE_DIALOG_TEXTS[2]+editorToRemove.getNode().getDisplayName()+DELETE_DIALOG_TEXTS[1]+DELETE_DIALOG_TEXTS[0]+editorToRemove.getNode().getDisplayName()+"", DELETE_DIALOG_TEXTS[3], DELETE_DIALOG_TEXTS[6]+editorToRemove.getNode().getDisplayName()+DELETE_DIALOG_TEXTS[4]);
			}
		});
		return deleteBut;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// Goes over every registered button, including those created by earlier rebuilds.
		for (Button b:buttons){
			b.setEnabled(enabled);
		}
		setSlaveEditorsEnabled(enabled);
		serverModes.setEnabled(enabled);
		masterHost.setEnabled(enabled);
		masterPort.setEnabled(enabled);
		masterDisplayname.setEnabled(enabled);
	}
	
	private void setSlaveEditorsEnabled(boolean enabled){
		for (SlaveNodeConfigurationEditor e:editors){
			e.setEnabled(enabled);
		}
	}

	/**
	 * Collecting the slave node properties from the actual server.
	 */
	public void refresh() {
		getConf();
	}
	
	private FocusHandler createHostFocuListener(){
		return new FocusHandler(){
			@Override
			public void onFocus(FocusEvent event) {
				// Focusing any of the three master boxes runs the proposal, which changes nothing
				// once the host box holds text.
				proposeMasterHostSettings();
			}
		};
		};
		
	private void proposeMasterHostSettings(){
		/**If no host has been chosen local server is selected**/
		CLCClientSession session=LoginManager.getManager().getLoginSession();
		// Defaults come from the login session. Server "h" on port 8080 proposes host "h", port
		// "8080" and display name "h".
		String masternodeHost=session.getServerName();
		String masternodePort=Integer.toString(session.getServerPort());
		String masternodeName=masternodeHost;
		// Fills the boxes and conf only while the host box is empty, so entered values are never
		// overwritten.
		if (masterHost.getText().equals("")){
			masterHost.setText(masternodeHost);
			masterPort.setText(masternodePort);
			masterDisplayname.setText(masternodeName);
			conf.getMasterNode().setDisplayName(masternodeName);
			conf.getMasterNode().setServiceHost(masternodeHost);
			conf.getMasterNode().setServicePort(masternodePort);
			updateButtonState();
		}
	}
}
