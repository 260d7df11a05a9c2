/*
 * Shows a server's process list as a six-column grid in an admin panel and sends stop, pause,
 * resume, requeue and reorder requests for each entry. populate fetches the lists through the
 * admin service, a callback stores them in jobQueue, and updateUi rebuilds the grid from that
 * snapshot. Rows for the getRunningProcesses list come first, with processes that have children
 * ahead of the others, followed by the getQueuedProcesses list numbered from 1. A button click
 * disables every recorded control image and then calls a service; each completed action leads to a
 * fresh fetch, which rebuilds the grid and creates new buttons whose enabled state comes from the
 * server data.
 */
package com.zalvevio.client.thin.gui.admin;

import com.zalvevio.client.thin.gui.CssColours;
import com.zalvevio.client.thin.gui.dialogs.ClcProcessInspector;
import com.zalvevio.client.thin.gui.dialogs.PopUp;
import com.zalvevio.client.thin.gui.images.ControllableImage;
import com.zalvevio.client.thin.gui.processes.ManualProgressBar;
import com.zalvevio.client.thin.helper.ExceptionHelper;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.ServiceLocator;
import com.zalvevio.client.thin.model.exceptions.ProcessNotRequeueableException;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.processes.ServerProcessManagerProcesses;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.FocusWidget;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ServerCommandQueueEditor extends FlowPanel{

    /**
     * Latest snapshot from the server, replaced by both fetch callbacks and read by updateUi; it
     * is null until the first successful fetch, so updateUi must not run before then.
     */
    private ServerProcessManagerProcesses jobQueue;
    private VerticalPanel jobsInQueuePanel;
    /**
     * Holds every control image created during the current rebuild; it is cleared at the start of
     * updateUi, so disableInputWidgets only reaches buttons that are on screen.
     */
    private ArrayList<Object> focusWidgets;
    /**
     * Auto-update is switched off here when an auto fetch fails, or when a control action fails
     * with anything other than ProcessNotRequeueableException.
     */
    private AutoPopulateable controller;
    /**
     * Set when populate sends a request and cleared only by queueAutoCallBack, so overlapping auto
     * fetches are skipped; fetches made through createGetCallBack never touch it.
     */
    private boolean currentlyPopulating;

    /**
     * Both callbacks are built once in the constructor; populate reuses the first, and the stop,
     * pause, resume and requeue listeners all share the second.
     */
    private AsyncCallback<ServerProcessManagerProcesses> queueAutoCallBack;
    private AsyncCallback<ServerProcessManagerProcesses> createCtrJobCallBack;

    /**
     * Display texts and image paths, looked up by position (for example texts[8] for the empty
     * running list), filled once by the static initializer.
     */
    private static final String[] texts;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", ""};
        int[] key = {47, 41, 110, 70, 33};
        texts = new String[encoded.length];
        // Index i of texts always comes from encoded[i], using the same five-value key for every
        // entry.
        for(int i = 0; i < encoded.length; i++){
            texts[i] = decodeText(encoded[i], key);
        }
    }

    // each character is xored with the key, cycling through it
    private static String decodeText(String encoded, int[] key){
        // The key index wraps with the modulo: with a five-value key, character 7 uses key[7 % 5],
        // which is key[2]. Applying the same key twice restores the input, because XOR is its own
        // inverse.
        char[] chars = encoded.toCharArray();
        for(int i = 0; i < chars.length; i++){
            chars[i] = (char) (chars[i] ^ key[i % key.length]);
        }
        return new String(chars).intern();
    }

    /**
     * The inner panel is added only once; every later rebuild clears and refills it instead of
     * replacing it.
     */
    public ServerCommandQueueEditor(AutoPopulateable controller){
        this.controller = controller;
        focusWidgets = new ArrayList<Object>();
        jobsInQueuePanel = new VerticalPanel();
        add(jobsInQueuePanel);
        currentlyPopulating = false;
        queueAutoCallBack = createGetAutoCallBack();
        createCtrJobCallBack = createCtrJobCallBack();

    }
    /**
     * Clears currentlyPopulating on both outcomes so the next populate can send again; a failure
     * also stops auto-update, so polling does not repeat the failing call.
     */
    private AsyncCallback<ServerProcessManagerProcesses> createGetAutoCallBack(){
        return new AsyncCallback<ServerProcessManagerProcesses>() {

            public void onFailure(Throwable caught) {
                controller.setAutoUpdate(false);
                ExceptionHelper.dealWithThrowable(caught);
                currentlyPopulating = false;
            }

            public void onSuccess(ServerProcessManagerProcesses result) {
                jobQueue = result;
                updateUi();
                currentlyPopulating = false;

            }
        };
    }
    /**
     * A new instance is made for each call; it refreshes the grid but leaves auto-update and
     * currentlyPopulating unchanged, and a failure is only reported.
     */
    private AsyncCallback<ServerProcessManagerProcesses> createGetCallBack(){
        return new AsyncCallback<ServerProcessManagerProcesses>() {

            public void onFailure(Throwable caught) {
                ExceptionHelper.dealWithThrowable(caught);

            }

            public void onSuccess(ServerProcessManagerProcesses result) {
                jobQueue = result;
                updateUi();
            }
        };
    }
    /**
     * Every outcome ends with a fresh fetch through createGetCallBack, because only a rebuild
     * replaces the buttons that the clicking listener disabled.
     */
    private AsyncCallback<ServerProcessManagerProcesses> createCtrJobCallBack(){
        return new AsyncCallback<ServerProcessManagerProcesses>(){
            private final String message = decodeText("", new int[]{40, 122, 102, 71, 57});

            public void onFailure(Throwable caught) {
                // A non-requeueable process only gets a dialog and keeps auto-update on; every
                // other failure turns auto-update off and goes to ExceptionHelper.
                if(caught instanceof ProcessNotRequeueableException){
                    PopUp.showDialog(message);
                    ServiceLocator.getAdminService().getProcessManagerProcesses(LoginManager.getManager().getSessionID(), createGetCallBack());
                }
                else{
                    controller.setAutoUpdate(false);
                    ExceptionHelper.dealWithThrowable(caught);
                    ServiceLocator.getAdminService().getProcessManagerProcesses(LoginManager.getManager().getSessionID(), createGetCallBack());
                }

            }

            public void onSuccess(ServerProcessManagerProcesses result) {
                ServiceLocator.getAdminService().getProcessManagerProcesses(LoginManager.getManager().getSessionID(), createGetCallBack());
            }
        };
    }

    /**
     * Old rows and their buttons are dropped first. The grid has one row per process plus one:
     * with 2 running and 3 queued it has 6 rows, and the last row stays empty. Both lists are
     * asked for their size before the null check below, so both must be non-null here.
     */
    private void updateUi(){
        focusWidgets.clear();
        jobsInQueuePanel.clear();
        Map<String, String> styleMap = createColorMap(jobQueue);
        // building the rows, first for the running jobs
        ArrayList<ClcProcessReflection> alreadyRunningProcesses = jobQueue.getQueuedProcesses();
        // By the code, alreadyRunningProcesses holds getQueuedProcesses and queuedProcesses holds
        // getRunningProcesses; the upper rows come from the running list.
        ArrayList<ClcProcessReflection> queuedProcesses = jobQueue.getRunningProcesses();
        Grid grid = new Grid(alreadyRunningProcesses.size()+queuedProcesses.size()+1, 6);
        int currentRow = 0;
        // When the running list is empty, a text message goes above the grid and the queued rows
        // start at grid row 0.
        if(queuedProcesses != null  && queuedProcesses.size() > 0){
            // first show all parent jobs
            for(ClcProcessReflection refl : queuedProcesses){
                Set<String> childProcesses = refl.getChildProcessIds();
                if(childProcesses != null && childProcesses.size() > 0){
                    addRunningReflection(refl, styleMap, grid, currentRow);
                    currentRow++;
                }
            }
            // then show the rest
            for(ClcProcessReflection refl : queuedProcesses){
                Set<String> childProcesses = refl.getChildProcessIds();
                // This test is the exact negation of the first pass's test, so each running
                // process gets exactly one row.
                if(childProcesses != null && !childProcesses.isEmpty()){
                    continue;
                }
                addRunningReflection(refl, styleMap, grid, currentRow);
                currentRow++;
            }
        }
        else{
            jobsInQueuePanel.add(new HTML(texts[8]));
        }
        if(alreadyRunningProcesses.size() != 0){
            // The place shown in column 0 counts from 1 and is separate from the grid row: after 2
            // running rows, queued entries fill rows 2 to 4 with places 1 to 3.
            int counter = 1;
		    for(ClcProcessReflection skans : alreadyRunningProcesses){
                createQueueGuiReflection(skans, styleMap, alreadyRunningProcesses, grid, currentRow, counter);
                counter++;
			    currentRow++;
		    }
        }
        // The grid is added after the optional message, so the message appears above it.
        jobsInQueuePanel.add(grid);
    }
    /**
     * Gives each running process that has children one style from CssColours and assigns the same
     * style to its own id and to every child id, so the whole family shares a colour. Only the
     * running list is scanned; a queued entry gets a style only if its id is a child of a running
     * parent. If a child id appears under two parents, the later parent's style overwrites the
     * earlier one.
     */
    private Map<String, String> createColorMap(ServerProcessManagerProcesses queue){
        Map<String, String> colorMap = new HashMap<String, String>();
        CssColours cssColours = new CssColours();
        for(ClcProcessReflection ref : queue.getRunningProcesses()){
            Set<String> children = ref.getChildProcessIds();
            if(children != null && children.size() > 0){
                String nextStyle = cssColours.getNextCssStyle();
                colorMap.put(ref.getProcessID(), nextStyle);
                for(String unillary : children){
                    colorMap.put(unillary, nextStyle);
                }
            }
        }
        return colorMap;
    }

    public void populate(){
        // A call made while a fetch is still outstanding is dropped rather than queued.
        if(! currentlyPopulating){
            currentlyPopulating = true;
            ServiceLocator.getAdminService().getProcessManagerProcesses(LoginManager.getManager().getSessionID(), queueAutoCallBack);
        }
    }

    /**
     * A null reflection leaves the row empty. A parent shows texts[3] in place of its executing
     * server. Column 4 is filled only for requeueable processes and column 5 only when the process
     * has exceptions; otherwise those cells stay empty.
     */
    private void addRunningReflection(ClcProcessReflection refl, Map<String, String> colorMap, Grid grid, int row){
        if(refl != null){
            Label userName = new Label(refl.getUsername()); // username
            Label executingServer;
            if(refl.getChildProcessIds() != null && refl.getChildProcessIds().size() > 0){
                executingServer = new Label(texts[3]);
            }
            else{
                executingServer = new Label(refl.getExecutingServerDescription()); // executing server
            }
            // The style is null for processes outside any parent/child family; their labels keep
            // the default style and the progress bar is built without one.
            String style = colorMap.get(refl.getProcessID());
            ManualProgressBar progress;
            if(style != null){
                executingServer.setStyleName(style);
                userName.setStyleName(style);
                progress = new ManualProgressBar(refl, style);
            }
            else{
                progress = new ManualProgressBar(refl);
            }
            grid.setWidget(row, 0, executingServer); // Executing server
            grid.setWidget(row, 1, progress); // progress
            grid.setWidget(row, 2, userName);   // userName
            grid.setWidget(row, 3, createControllButtons(refl)); // stop pause resume
            if(refl.isRequeueable()){
                grid.setWidget(row, 4, createRequeueButton(refl)); // requeue
            }
            if(refl.getProcessExceptions() != null && refl.getProcessExceptions().size() > 0 ){
                grid.setWidget(row, 5, createProcessInspectionDialogButton(refl));
            }
        }
    }
    /**
     * Clicking opens an inspector dialog for this process; the image is not recorded in
     * focusWidgets, so a pending action never disables it.
     */
    private Widget createProcessInspectionDialogButton(final ClcProcessReflection clcProcessReflection){
        Image image = new Image(GWT.getModuleBaseURL() + texts[5]);
        image.setStyleName(texts[4]);
        image.setTitle(texts[6]);
        image.addClickHandler(new ClickHandler(){
            public void onClick(ClickEvent event) {
                new ClcProcessInspector(clcProcessReflection).show();
            }
        });
        return image;
    }
    private void createQueueGuiReflection(ClcProcessReflection refl, Map<String, String> colorMap,
                                            ArrayList<ClcProcessReflection> selfRef, Grid grid, int row, int place){
        String exeServer = refl.getExecutingServerDescription();
        // A null server is treated as empty, and then no suffix is added; otherwise texts[7]
        // followed by the server name is appended to the description.
        if(exeServer == null){
            exeServer = "";
        }
        String prefExecutionDescription = exeServer.equals("")? "" : texts[7] +
                                                        exeServer + "";
        Label command = new Label(refl.getDescription() + prefExecutionDescription); // command
        Label placeL = new Label(Integer.toString(place) + ""); // place in queue
        Label userName = new Label(refl.getUsername()); // userName
        String style = colorMap.get(refl.getProcessID());
        if(style != null){
            command.setStyleName(style);
            placeL.setStyleName(style);
            userName.setStyleName(style);
        }
        grid.setWidget(row, 0, placeL); // PlaceInQueue
        grid.setWidget(row, 1, command);
        grid.setWidget(row, 2, userName);
        grid.setWidget(row, 3, createControllButtons(refl)); // stop pause resume
        // selfRef is the whole queued list, and the arrows use it to tell whether this entry is
        // first or last.
        grid.setWidget(row, 4, createCommandMoveButtons(refl, selfRef)); // arrows

    }
    /**
     * Each of the three buttons sets its own enabled state from the process flags.
     */
    private HorizontalPanel createControllButtons(ClcProcessReflection refl){
        HorizontalPanel panel = new HorizontalPanel();
        panel.add(createStopButton(refl));
        panel.add(createPauseButton(refl));
        panel.add(createResumeButton(refl));
        return panel;
    }
    private Widget createRequeueButton(ClcProcessReflection refl){
        ControllableImage image = new ControllableImage(createRqListener(refl),
                                GWT.getModuleBaseURL() + texts[2],
                                GWT.getModuleBaseURL() + texts[1]);
        // addRunningReflection only calls this when isRequeueable is true, so the button is
        // enabled there.
        image.setEnabled(refl.isRequeueable());
        focusWidgets.add(image);
        image.setTitle(texts[0] + refl.getDescription());
        return image;
    }
    private Widget createStopButton(ClcProcessReflection refl){
        ControllableImage image = new ControllableImage(createStopListener(refl),
                                                        GWT.getModuleBaseURL() +
                                                        texts[9],
                                                        GWT.getModuleBaseURL() +
                                                        texts[11]);
        image.setEnabled(refl.isStoppable());
        image.setTitle(texts[10] + refl.getDescription());
        focusWidgets.add(image);
        return image;
    }
    private Widget createPauseButton(ClcProcessReflection refl){
        ControllableImage image = new ControllableImage(createPauseListener(refl), GWT.getModuleBaseURL() +
                                                             texts[22],
                                                             GWT.getModuleBaseURL() +
                                                             texts[24]);
        // Pause is active only when the process is suspendable and not yet suspended; resume uses
        // the opposite test, so at most one of the two is enabled.
        if(refl.isSuspendable()){
            image.setEnabled(!refl.isSuspended());
        }
        else{
            image.setEnabled(false);
        }
        focusWidgets.add(image);
        image.setTitle(texts[23] + refl.getDescription());
        return image;
    }
    private Widget createResumeButton(ClcProcessReflection refl){
        ControllableImage image = new ControllableImage(createResumeListener(refl), GWT.getModuleBaseURL() +
                                                texts[19],
                                                GWT.getModuleBaseURL() +
                                                texts[21]);
        if(refl.isSuspendable()){
            image.setEnabled(refl.isSuspended());
        }
        else{
            image.setEnabled(false);
        }
        focusWidgets.add(image);
        image.setTitle(texts[20] + refl.getDescription());
        return image;
    }
    private MuteableClickListener createRqListener(final ClcProcessReflection clcProcessReflection){
        return new MuteableClickListener(){
            public void onClick(Widget sender) {
                // A muted listener ignores clicks. Otherwise every recorded button is disabled
                // before the request goes out, so no second action can be sent until the follow-up
                // fetch rebuilds the grid.
                if(!isDeaf()){
                    disableInputWidgets();
                    ServiceLocator.getProcessService().doStopRequeueProcess( LoginManager.getManager().getSessionID(),
                            clcProcessReflection.getProcessID(), createCtrJobCallBack);
                }
            }
        };
    }
    private MuteableClickListener createStopListener(final ClcProcessReflection clcProcessReflection){
        return new MuteableClickListener(){
            public void onClick(Widget sender) {
                // Uses the same guard and disabling order as the requeue listener; only the
                // service call differs.
                if(!isDeaf()){
                disableInputWidgets();
                ServiceLocator.getProcessService().doStopProcess( LoginManager.getManager().getSessionID(),
                        clcProcessReflection.getProcessID(), createCtrJobCallBack);
                }
            }
        };
    }
    private MuteableClickListener createPauseListener(final ClcProcessReflection clcProcessReflection){
        return new MuteableClickListener(){

            public void onClick(Widget sender) {
                // Suspends through the process service; the shared callback then fetches the list
                // again.
                if(!isDeaf()){
                disableInputWidgets();
                ServiceLocator.getProcessService().doSuspendProcess(LoginManager.getManager().getSessionID(),
                        clcProcessReflection.getProcessID(), createCtrJobCallBack);
                }
            }
        };
    }
    private MuteableClickListener createResumeListener(final ClcProcessReflection clcProcessReflection){
        return new MuteableClickListener(){
            public void onClick(Widget sender) {
                // Resumes through the process service; the shared callback then fetches the list
                // again.
                if(!isDeaf()){
                disableInputWidgets();
                ServiceLocator.getProcessService().doResumeProcess(LoginManager.getManager().getSessionID(),
                        clcProcessReflection.getProcessID(), createCtrJobCallBack);
            }
            }
        };
    }
    private Widget createCommandMoveButtons(ClcProcessReflection refl, ArrayList<ClcProcessReflection> selfRef){
        VerticalPanel panel = new VerticalPanel();
        ControllableImage upArrow = new ControllableImage(createUpListener(refl),
                                        GWT.getModuleBaseURL() + texts[13],
                                        GWT.getModuleBaseURL() + texts[18]);
        ControllableImage downArrow = new ControllableImage(createDownListener(refl),
                                        GWT.getModuleBaseURL() + texts[12],
                                        GWT.getModuleBaseURL() + texts[16]);
        // indexOf uses equals: in a three-entry list, index 0 gets no up arrow and index 2 gets no
        // down arrow; a single entry gets neither.
        upArrow.setEnabled(selfRef.indexOf(refl) > 0);
        downArrow.setEnabled(selfRef.indexOf(refl) < selfRef.size() -1);
        upArrow.setTitle(texts[15] +refl.getDescription() + texts[17]);
        downArrow.setTitle(texts[15] + refl.getDescription() + texts[14]);
		panel.add(upArrow);
		panel.add(downArrow);
        focusWidgets.add(upArrow);
		focusWidgets.add(downArrow);
        return panel;
    }
    private MuteableClickListener createDownListener(final ClcProcessReflection clcProcessReflection){
		return new MuteableClickListener(){
			public void onClick(Widget sender) {
				// The down arrow calls processManagerMoveProcessBackward, and its fresh callback
				// takes the returned list directly without a second fetch. On failure the buttons
				// stay disabled until a later fetch rebuilds the grid.
				if(!isDeaf()){
                    disableInputWidgets();
					ServiceLocator.getAdminService().processManagerMoveProcessBackward(LoginManager.getManager()
						.getSessionID(),
						clcProcessReflection, createGetCallBack());
				}
			}
		};
	}
	private MuteableClickListener createUpListener(final ClcProcessReflection clcProcessReflection){
		return new MuteableClickListener(){
			public void onClick(Widget sender) {
				// The up arrow calls processManagerMoveProcessForward and handles the result the
				// same way as the down arrow.
				if(!isDeaf()){
                    disableInputWidgets();
					ServiceLocator.getAdminService().processManagerMoveProcessForward(
                            LoginManager.getManager().getSessionID(), clcProcessReflection, createGetCallBack());
				}
			}
		};
	}
    private void disableInputWidgets(){
		// FocusWidget entries are disabled directly; Image entries are disabled through
		// ControllableImage.setEnabled.
		for(Object widget : focusWidgets){
			if(widget instanceof FocusWidget){
				((FocusWidget)widget).setEnabled(false);
			}
            else if(widget instanceof Image){
                ((ControllableImage)widget).setEnabled(false);
            }
		}
    }
}
