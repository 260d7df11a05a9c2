/*
 * Starts the thin web client. On module load it asks the server for its information
 * asynchronously, and only when that reply arrives does the callback store it in a static field.
 * The callback then either builds the whole user interface or shows a license message. A valid
 * license leads to obtaining the service facade, building and wiring the panels, then a
 * cookie-based login, in that order. The stored server information and the main tab panel are
 * static, so other classes read them through the static getters, and reSetServerInformation
 * replaces the information later.
 */
package com.zalvevio.client.thin.gui;

import com.zalvevio.client.thin.gui.login.LogInOutPanel;
import com.zalvevio.client.thin.helper.ExceptionHelper;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.ResultHandler;
import com.zalvevio.client.thin.helper.ServiceFacade;
import com.zalvevio.client.thin.helper.ServiceLocator;
import com.zalvevio.client.thin.helper.StyleHelper;
import com.zalvevio.client.thin.model.ServerInformation;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalSplitPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.VerticalSplitPanel;

public class CLCClient implements EntryPoint {
	private QueryPanel queryPanel;
	private FileDownloadForm downloadForm;
	private ModelTree modelTree;
	/**
	 * Static so that getMainTabPanel can reach it; it stays null until createAndLaunchApplication
	 * has run after a successful server reply with a valid license.
	 */
	private static MainTabPanel previewTabPanel;
	private FlowPanel rootPanel;
	private LogInOutPanel logOutPanel;
	private VerticalPanel queryMsgArea;
	private static ServerInformation serverInformation;//License information is stored here.
	private static final String[] STRINGS;

	// Decodes the XOR-obfuscated string table.
	static {
		String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
		STRINGS = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				switch (pos % 5) {
					case 0:
						key = 70;
						break;
					case 1:
						key = 22;
						break;
					case 2:
						key = 51;
						break;
					case 3:
						key = 29;
						break;
					default:
						key = 37;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			STRINGS[index] = new String(chars).intern();
		}
	}

	/**
	 * Returns the server information received from the server.
	 * @return serverinformation contains license information
	 */
	public static ServerInformation getServerInformation() {
		// Null until the first server reply succeeds, since only the callbacks assign the field.
		return serverInformation;
	}
	
	/**
	 * This is the entry point method.
	 */
	public void onModuleLoad() {
		// The call returns at once; all interface building happens later inside the callback.
		ServiceLocator.getClcService().getServerInformation(createGetConfigCallback());
	}

	private void createAndLaunchApplication() {
		System.out.println(STRINGS[1]);
		// Only reached from onSuccess after serverInformation was assigned and its license
		// checked, so the field is set here.
		System.out.println(STRINGS[0]+serverInformation.getProductName());

		rootPanel = new FlowPanel();
		modelTree = new ModelTree();
		queryPanel = new QueryPanel();
		queryMsgArea = new VerticalPanel();
		queryMsgArea.setWidth(STRINGS[3]);
		queryMsgArea.add(queryPanel);
		downloadForm = new FileDownloadForm();
		previewTabPanel = new MainTabPanel();
		logOutPanel = new LogInOutPanel();
		// The tab panel, query panel and model tree hold references to one another, so all of them
		// must be constructed before this wiring; the download form is handed to the tab panel as
		// well.
		previewTabPanel.setModelTree(modelTree);
		previewTabPanel.setQueryPanel(queryPanel);
		queryPanel.setPreviewTabPanel(previewTabPanel);
		queryPanel.setModelTree(modelTree);
		modelTree.setPreviewTabPanel(previewTabPanel);
		previewTabPanel.setDownloadForm(downloadForm);
		
		//setting up the main GUI
		VerticalSplitPanel queryModelSplitPanel = new VerticalSplitPanel();
		VerticalPanel infoPanel = new VerticalPanel();
		HorizontalSplitPanel dataDetailsSplitPanel = new HorizontalSplitPanel();
		infoPanel.add(downloadForm);
		// Layout: the model tree sits above the query area on the left and the tab panel is on the
		// right, with the login panel above both in the root flow panel.
		queryModelSplitPanel.setTopWidget(modelTree);
		queryModelSplitPanel.setBottomWidget(queryMsgArea);
		dataDetailsSplitPanel.setLeftWidget(queryModelSplitPanel);
		dataDetailsSplitPanel.setRightWidget(previewTabPanel);
		dataDetailsSplitPanel.setSplitPosition(STRINGS[4]);
		rootPanel.add(logOutPanel);
		rootPanel.add(dataDetailsSplitPanel);
		rootPanel.setStylePrimaryName(StyleHelper.getName(this));
		RootPanel.get().add(rootPanel);
		// The attribute is removed only after the root panel has been attached to the page, so the
		// change applies to the rendered split panel element.
		DOM.removeElementAttribute(dataDetailsSplitPanel.getElement(), STRINGS[2]);
	}

	/**
	 * On success checks if licence is valid and creates the application. Otherwise shows the invalid license message.
	 */
	private AsyncCallback<ServerInformation> createGetConfigCallback() {
		return new AsyncCallback<ServerInformation>() {
			@Override
			public void onFailure(Throwable caught) {
				caught.printStackTrace();
				ExceptionHelper.dealWithThrowable(caught);
			}

			@Override
			public void onSuccess(ServerInformation result) {
				serverInformation = result;
				if (serverInformation.isValidLicense()) {
					// The facade is obtained before the GUI is built and before the cookie login
					// starts.
					ServiceFacade.getFacade();
					createAndLaunchApplication();
					LoginManager.getManager().doCookieLogin();
				}
				else {
					showLicenseInvalidMessage();
				}
			}
		};
	}
	private void showLicenseInvalidMessage() {
		rootPanel = new FlowPanel();
		DockPanel dockPanel = new DockPanel();
		dockPanel.setWidth(STRINGS[3]);
		// A label with a fixed height acts as a spacer above the centred message.
		Label lbl = new Label(" ");
		lbl.setHeight(STRINGS[5]);
		dockPanel.add(lbl, DockPanel.NORTH);
		VerticalPanel centerPanel = new VerticalPanel();
		// The message is assembled from string-table pieces placed around the module's base URL.
		HTML messageHtml = new HTML(STRINGS[11] + GWT.getModuleBaseURL() + STRINGS[10] +
		STRINGS[13] + STRINGS[8] + STRINGS[9] + STRINGS[7] + STRINGS[12] + STRINGS[6]);
		centerPanel.add(messageHtml);
		dockPanel.add(centerPanel, DockPanel.CENTER);
		dockPanel.setCellHorizontalAlignment(centerPanel, HasHorizontalAlignment.ALIGN_CENTER);
		RootPanel.get().add(dockPanel);
	}


	/**
	 * Fetches the server information again, stores it and passes the result or the error to the handler, if one is given.
	 */
	public static void reSetServerInformation(final ResultHandler<ServerInformation> handler){
		ServiceLocator.getClcService().getServerInformation(new AsyncCallback<ServerInformation>(){
			@Override
			public void onFailure(Throwable caught) {
				// Without a handler, failures are dropped and the stored information keeps its old
				// value.
				if (handler != null) {
					handler.handleError(caught);
				}
			}

			@Override
			public void onSuccess(ServerInformation result) {
				// Later calls to getServerInformation see this new value.
				serverInformation = result;
				if (handler != null) {
					handler.handleResult(result);
				}
			}
		});
	}

	public static void reSetServerInformation() {
		reSetServerInformation(null);
	}

	public static MainTabPanel getMainTabPanel() {
		return previewTabPanel;
	}
}
