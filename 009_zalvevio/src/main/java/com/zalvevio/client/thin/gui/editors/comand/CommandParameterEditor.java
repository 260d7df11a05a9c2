/*
 * Builds the GWT widgets a command form uses to pick its source objects, its destination object
 * and its execution environment, and keeps the picked values on this editor. Clicking either
 * selection button opens a modal selector dialog. On a choice, the editor stores it, redraws the
 * summary panels and check images, and asks the process service to qualify the command reference.
 * Each successful qualification report goes to the observer, which is how the surrounding form
 * learns of changes. The environment list box writes its selection straight into the shared
 * ServerCommandParameters, and subclasses change descriptions, constraints and the ok checks
 * through the protected hooks.
 */
package com.zalvevio.client.thin.gui.editors.comand;

import com.zalvevio.client.thin.gui.images.CheckImage;
import com.zalvevio.client.thin.gui.processes.ExecutionEnvironmentsListBox;
import com.zalvevio.client.thin.gui.selectors.clcurl.ClcUrlSelectionListener;
import com.zalvevio.client.thin.gui.selectors.clcurl.ClcUrlSelector;
import com.zalvevio.client.thin.gui.selectors.clcurl.TreeSelectionAcceptor;
import com.zalvevio.client.thin.gui.selectors.clcurl.impl.ClcUrlSelectorImplObject;
import com.zalvevio.client.thin.gui.views.ClcUrlParameterHtml;
import com.zalvevio.client.thin.helper.ExceptionHelper;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.ServiceLocator;
import com.zalvevio.client.thin.helper.grid.Callable;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.constrain.ClcObjectTypeConstraint;
import com.zalvevio.client.thin.model.constrain.ClcObjectTypeConstraints;
import com.zalvevio.client.thin.model.executionenvironment.ServerExecutionEnvironment;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

public class CommandParameterEditor {

    /**
     * Receives every qualification report, from both the one-shot request and the requalification
     * after each change.
     */
    protected ParameterObserver observer;
    private ServerCommandParameters commandParameters;
    private ExecutionEnvironmentsListBox environmentsListBox;
    /**
     * May be replaced by the list a selector hands back, so it is not always the list created in
     * init.
     */
    private List<ClcUrlParameter> source;
    private String sourceDescription;
    /**
     * Never null in normal use: "no destination" is an empty ClcUrlParameter, which
     * isDestinationOk and the label rendering test with isEmpty.
     */
    private ClcUrlParameter destination;
    private String destinationDescription;

    /**
     * Built lazily; showSelector compares the clicked button by identity against these fields to
     * decide between source and destination mode.
     */
    private Button sBut;
    private Button dBut;
    private VerticalPanel sourceLabel;
    private VerticalPanel destLabel;

    private ServerCommandReference commandReference;
    private CheckImage sourceOk;
    private CheckImage destOk;

    /**
     * The check images must exist before init runs, because init ends in updateSourceAndDestUi,
     * which sets their checked state and would fail on null images.
     */
    CommandParameterEditor(ServerCommandReference commandReference,
                           ServerCommandParameters commandParameters,
                           ParameterObserver observer) {
        this.observer = observer;
        this.commandReference = commandReference;
        this.commandParameters = commandParameters;
        this.sourceOk = new CheckImage(false);
        this.destOk = new CheckImage(false);
        init();
    }

    /**
     * Order matters: descriptions are set before the lazy buttons read them, and both label panels
     * are created before updateSourceAndDestUi fills them.
     */
    protected void init() {

        this.destinationDescription = strings[6];
        this.sourceDescription = strings[5];
        this.source = new ArrayList<ClcUrlParameter>();
        this.destination = new ClcUrlParameter();

        environmentsListBox = new ExecutionEnvironmentsListBox(false, new ChangeHandler() {
            @Override
            public void onChange(ChangeEvent changeEvent) {
                // A user change writes the new environment into the shared parameters and then
                // triggers requalification through reflectModel.
                commandParameters.
                        setExecutionEnvironment((ServerExecutionEnvironment) environmentsListBox.getSelectedItem());
                reflectModel();
            }
        });
        // The current environment is passed so the list box can preselect it; the callable below
        // runs once population is done.
        environmentsListBox.populate(commandParameters.getExecutionEnvironment(), createEnvListBoxPopulatedHandler());


        environmentsListBox.setWidth(strings[1]);

        this.sourceLabel = new VerticalPanel();
        this.destLabel = new VerticalPanel();
        // Resetting the buttons means the next getSourceBut or getDestBut call builds a fresh
        // button with the current description.
        this.sBut = null;
        this.dBut = null;


        updateSourceAndDestUi();
    }

    /**
     * Copies the initially selected environment into the parameters without requalifying, unlike
     * the change handler.
     */
    private Callable createEnvListBoxPopulatedHandler() {
        return new Callable() {
            @Override
            public void done() {
                commandParameters.
                        setExecutionEnvironment((ServerExecutionEnvironment) environmentsListBox.getSelectedItem());
            }
        };
    }

    /**
     * The button text is read from the description only when the button is first built, so
     * changing the description later does not relabel an existing button.
     */
    private Widget getSourceBut() {
        if (sBut == null) {
            sBut = new Button(getSourceDescription());
            sBut.setWidth(strings[1]);
            sBut.addClickHandler(
                    new ClickHandler() {
                        public void onClick(ClickEvent event) {
                            showSelector(sBut, getSourceConstraints());
                        }
                    }
            );
        }
        return sBut;
    }

    private Widget getDestBut() {
        if (dBut == null) {
            dBut = new Button(getDestinationDescription());
            dBut.setWidth(strings[1]);
            dBut.addClickHandler(
                    new ClickHandler() {
                        public void onClick(ClickEvent event) {
                            showSelector(dBut, getDestinationConstraints());
                        }
                    }
            );
        }
        return dBut;
    }

    /**
     * The observer gets the report before the caller's callback receives this editor, so the
     * callback sees an already updated observer; failures go only to the callback.
     */
    void requestQualification(final AsyncCallback<CommandParameterEditor> callback) {
        ServiceLocator.getProcessService().qualify(LoginManager.getManager().getSessionID(), commandReference, new AsyncCallback<QualificationReport>() {
            public void onFailure(Throwable caught) {
                callback.onFailure(caught);
            }

            public void onSuccess(QualificationReport qReport) {
                setQualificationReport(qReport);
                callback.onSuccess(CommandParameterEditor.this);
            }
        });
    }

    /**
     * Hook called after every environment change and every accepted selection; subclasses can
     * override it to react differently.
     */
    protected void reflectModel() {
        updateQReport();
    }

    /**
     * Unlike requestQualification, there is no caller callback: failures go to ExceptionHelper
     * under the tag, and successes reach the observer.
     */
    private void updateQReport() {

        System.out.println(strings[3]);
        ServiceLocator.getProcessService().qualify(LoginManager.getManager().getSessionID(), commandReference, new AsyncCallback<QualificationReport>() {
            private static final String tag = decode("", QUALIFY_KEY);


            @Override
            public void onFailure(Throwable caught) {
                ExceptionHelper.dealWithThrowable(tag, caught);
            }

            @Override
            public void onSuccess(QualificationReport result) {
                setQualificationReport(result);
            }

        });

    }

    /**
     * The single point where reports leave this editor; both qualification paths pass through
     * here.
     */
    protected void setQualificationReport(QualificationReport rep) {

        observer.parametersUpdated(rep);
    }

    private void showSelector(final Button but, ClcObjectTypeConstraints constraints) {
        // DialogBox(true, true) makes the dialog auto-hiding and modal, so a click outside closes
        // it without calling either listener method.
        final DialogBox dialog = new DialogBox(true, true);

        ArrayList<ClcUrlParameter> list = new ArrayList<ClcUrlParameter>();
        ClcUrlSelector selector = null;

        ClcUrlSelectionListener o = new ClcUrlSelectionListener() {

            public void elementsSelected(List<ClcUrlParameter> urls) {
                dialog.hide();
                // Identity against the lazily built buttons chooses the mode, so only the two
                // buttons from getSourceBut and getDestBut are handled.
                if (but == sBut) {
                    // An empty or null result clears the stored list in place rather than
                    // replacing it, keeping the same list object.
                    if (urls == null || urls.size() <= 0) {
                        getSource().clear();
                    } else {
                        setSource(urls);
                    }
                } else if (but == dBut) {
                    ClcUrlParameter clcUrlParameterDestination;
                    if (urls == null || urls.size() <= 0) {
                        // A fresh empty parameter marks "no destination", which isDestinationOk
                        // reports as not ok and updateSourceAndDestUi leaves undrawn.
                        clcUrlParameterDestination = new ClcUrlParameter();
                    } else {
                        // Only the first returned entry is kept, since the destination holds a
                        // single parameter.
                        clcUrlParameterDestination = urls.get(0);
                    }
                    setDestination(clcUrlParameterDestination);
                }
                // The UI is redrawn from the stored values first; requalification then runs
                // asynchronously.
                updateSourceAndDestUi();
                reflectModel();
            }

            public void cancelSelected() {
                dialog.hide();
            }
        };

        if (but == sBut) {
            if (getSource() != null) {
                // The current sources are copied into a new list, so the selector's preselection
                // list is not the editor's own list.
                list.addAll(getSource());
            }
            selector = new ClcUrlSelectorImplObject(o, TreeSelectionAcceptor.ONLY_LEAVES, list, constraints, 0, false);
        } else if (but == dBut) {
            if (!getDestination().isEmpty()) {
                list.add(getDestination());
            }
            // Destination mode accepts tree nodes only and preselects the current destination
            // unless it is empty.
            selector = new ClcUrlSelectorImplObject(o, TreeSelectionAcceptor.ONLY_NODES, list, constraints, 1, false);
        }

        dialog.setWidget(selector.getUi());
        dialog.center();
        // The dialog caption copies the clicked button's HTML, so it reads the same as the button.
        dialog.setHTML(but.getHTML());
        dialog.show();
    }

    /**
     * At most three source entries are drawn; for five sources, three ClcUrlParameterHtml widgets
     * and then one Label are added and the loop stops, while exactly three sources add no Label.
     */
    private void updateSourceAndDestUi() {
        int counter = 0;

        List<ClcUrlParameter> s = getSource();
        sourceLabel.clear();
        if (s != null) {
            for (ClcUrlParameter obj : s) {
                if (counter < 3) {
                    sourceLabel.add(new ClcUrlParameterHtml(obj));
                    counter++;
                } else {
                    sourceLabel.add(new Label(strings[7]));
                    break;
                }
            }
        }

        ClcUrlParameter d = getDestination();
        destLabel.clear();
        if (d != null && !d.isEmpty()) {
            destLabel.add(new ClcUrlParameterHtml(d));
        }
        // Check images are refreshed after every redraw, so they always follow the stored values.
        updateSourceDestCheckmarks();
    }

    /**
     * Wraps a single allowed class name in a new constraint set; the destination uses it for its
     * filter.
     */
    protected ClcObjectTypeConstraints createSimpleFilter(String className) {

        ClcObjectTypeConstraints contraints = new ClcObjectTypeConstraints();
        ClcObjectTypeConstraint constraint = new ClcObjectTypeConstraint();
        constraint.setAllowedObjectClassName(className);

        contraints.getObjectTypeConstraints().add(constraint);

        return contraints;
    }

    /**
     * Places the two widgets side by side with three pixels of spacing.
     */
    private Widget sumWidgets(Widget w1, Widget w2) {
        HorizontalPanel hp = new HorizontalPanel();
        hp.setSpacing(3);
        hp.add(w1);
        hp.add(w2);
        return hp;
    }

    /**
     * Prefixes the widget with an image loaded relative to the GWT module base URL.
     */
    private Widget applySpace(Widget widget) {
        Image i = new Image(GWT.getModuleBaseURL() + strings[0]);
        HorizontalPanel hp = new HorizontalPanel();
        hp.add(i);
        hp.add(widget);
        return hp;
    }

    private void updateSourceDestCheckmarks() {
        sourceOk.setChecked(isSourceOk());
        destOk.setChecked(isDestinationOk());
    }

    /**
     * Relies on source being non-null, which init and the empty-selection path keep by clearing
     * instead of nulling.
     */
    protected boolean isSourceOk() {
        return !(getSource().isEmpty());
    }

    protected boolean isDestinationOk() {
        return !(this.getDestination().isEmpty());
    }

    protected List<ClcUrlParameter> getSource() {
        return source;
    }

    /**
     * Stores the given list itself, so a later clear on an empty selection empties that same list.
     */
    protected void setSource(List<ClcUrlParameter> source) {
        this.source = source;
    }

    protected ClcUrlParameter getDestination() {
        return destination;
    }

    protected void setDestination(ClcUrlParameter destination) {
        this.destination = destination;
    }

    protected String getSourceDescription() {
        return sourceDescription;
    }

    protected void setSourceDescription(String sourceDescription) {
        this.sourceDescription = sourceDescription;
    }

    protected String getDestinationDescription() {
        return destinationDescription;
    }

    protected void setDestinationDescription(String destinationDescription) {
        this.destinationDescription = destinationDescription;
    }

    /**
     * Overridable: the source selector gets a new, empty constraint set.
     */
    protected ClcObjectTypeConstraints getSourceConstraints() {
        return new ClcObjectTypeConstraints();
    }

    protected ClcObjectTypeConstraints getDestinationConstraints() {
        return createSimpleFilter(strings[2]);
    }

    /**
     * Each call builds a new panel around the same check image and button; GWT moves a widget out
     * of its old parent when it is added to a new one.
     */
    public Widget getWidgetSourceSelection() {
        return sumWidgets(sourceOk, getSourceBut());
    }

    public Widget getWidgetDestinationSelection() {
        return sumWidgets(destOk, getDestBut());
    }

    public Widget getWidgetSourceDescription() {
        return sourceLabel;
    }

    public Widget getWidgetDestinationDescription() {
        return destLabel;
    }

    /**
     * The environment list box is shown with the leading image from applySpace.
     */
    public Widget getWidgetExecutionEnvironment() {
        return applySpace(environmentsListBox);
    }

    /**
     * Built fresh on each call, unlike the label panels, which are shared instances.
     */
    public Widget getWidgetParameter() {
        return new HTML(strings[4]);
    }

    protected ServerCommandReference getCommandReference() {
        return commandReference;
    }

    protected ServerCommandParameters getCommandParameters() {
        return commandParameters;
    }

    // Strings are stored XOR-scrambled with a repeating key and unscrambled on class load.
    private static String decode(String encoded, int[] key) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % key.length]);
        }
        return new String(chars).intern();
    }

    private static final int[] STRINGS_KEY = {46, 43, 29, 38, 91};

    private static final int[] QUALIFY_KEY = {10, 123, 118, 96, 100};

    private static final String strings[] = new String[]{
            decode("", STRINGS_KEY), decode("", STRINGS_KEY), decode("", STRINGS_KEY), decode("", STRINGS_KEY),
            decode("", STRINGS_KEY), decode("", STRINGS_KEY), decode("", STRINGS_KEY), decode("", STRINGS_KEY)
    };
}
