/*
 * Builds a document-modal Swing dialog that presents a ClcWizardModel: a numbered list of steps on
 * the left, the current step's view in the centre, and Help, Reset, Previous, Next, Finish and
 * Cancel buttons along the bottom. The constructor wires the parts in a fixed order: buttons
 * first, then the step list, then the main layout, then a listener on the model. After that the
 * model drives the dialog: listener callbacks toggle buttons, swap in the new step's view and
 * rebuild the step list, while the buttons call back into the model to move, finish or cancel.
 * Help targets, the shared tooltip dismiss delay and the approval flag are state shared across
 * these paths, and each closing path shown here ends in dispose, which exits the current step and
 * cleans up the model.
 */
package com.zalvevio.api.free.wizard.dynamic;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.actions.framework.FactoryRestorable;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.gui.components.MultiSelectPanel;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.theme.TitlePanel;
import com.zalvevio.api.free.help.HelpButtonUtils;
import com.zalvevio.api.free.usage.UsageInformationCollector;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import javax.help.HelpBroker;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;

/**
 * Dialog showing the contained wizard model.
 *
 */
public class ClcWizardDialog extends JDialog implements HelpUserActivatable {

    /**
     * Assigned as the dialog's component name in initDialog.
     */
    public static final String DIALOG_NAME = "wizard";
    private static final long serialVersionUID = 5935622838365088351L;
    private ClcWizardModel wizardModel = null;
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "ClcWizardDialog");
    private JButton nextButton;
    private JButton previousButton;
    private JButton finishButton;
    private JButton cancelButton;
    private JButton helpButton;
    private JButton factoryButton;
    private JPanel bottomPanel;
    private JPanel mainPanel;
    private JPanel stepPanel;
    private JPanel componentPanel;
    /**
     * Help broker and ID set through enableHelp; when both are non-null they take priority over
     * any per-step or model help in updateHelpButton.
     */
    private HelpBroker aDefaultHelpBroker;
    private String aDefaultHelpId;
    // keep the original timeout to reset to when wizard is closed
    private int tooltipLength;
    /**
     * Set only on the successful Finish path, so closing the window, pressing Escape or pressing
     * Cancel leaves it false.
     */
    private boolean userHasApproved = false;

    /**
     * Fifty seconds in milliseconds, applied to the application-wide ToolTipManager while the
     * wizard is shown.
     */
    private static final int WIZARD_TOOLTIP_DISMISSDELAY = 50 * 1000;


    public ClcWizardDialog(Window owner, ClcWizardModel model) {
        super(owner);
        initDialog(owner, model);
    }

    /**
     * init must run before initSize and the modality setting, because it creates the buttons and
     * panels that the layout and the Escape mapping depend on.
     */
    private void initDialog(Window owner, ClcWizardModel model) {
        setTitle(model.getDescription());
        wizardModel = model;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        init();
        setName(DIALOG_NAME);
        initSize();
        setTitle(wizardModel.getDescription());
        setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
        setLocationRelativeTo(owner);
    }

    @Override
    public final void setVisible(boolean b) {
        // The current delay is saved only when the dialog is shown, and dispose later restores it,
        // because ToolTipManager is shared by the whole application.
        if (b) {
            // Extend tooltip delay so not annoy users when the tooltip disappears
            tooltipLength = ToolTipManager.sharedInstance().getDismissDelay();
            ToolTipManager.sharedInstance().setDismissDelay(WIZARD_TOOLTIP_DISMISSDELAY);
        }
        super.setVisible(b);
    }


    @Override
    public void dispose() {
        // Exits the current step and cleans up the model before the window is released. This
        // method is reached from Finish, Cancel, Escape and the window close button.
        ToolTipManager.sharedInstance().setDismissDelay(tooltipLength);
        wizardModel.getCurrentStep().stepExited();
        wizardModel.cleanup();
        MultiSelectPanel.clearNavigatorUserStates();
        super.dispose();
    }


    /**
     * Will set the height of the dialog to this value if it is less.
     * @param minimumHeight
     */
    public void ensureHeightAtLeast(int minimumHeight) {
        // Example: at 750x400 with minimumHeight 580, the size becomes 750x580. At 750x600 the
        // size is left alone, and the width never changes.
        final Dimension dimension = getSize();
        if (dimension.getHeight() < minimumHeight) {
            setSize((int) dimension.getWidth(), minimumHeight);
        }
    }

    public final boolean userHasApproved() {
        return userHasApproved;
    }


    private void initSize() {
        // The starting size is 900x580 on platforms other than Windows and 750x580 on Windows. The
        // user can shrink it no further than 500x200.
        if (Platform.getCurrentPlatform() != Platform.WINDOWS) {
            // needed when top panel gets more text, 750 on Windows
            setSize(900, 580);
        } else {
            setSize(750, 580); // needed when top panel gets more text
        }
        setMinimumSize(new Dimension(500, 200));
    }


    public final JButton getFinishButton() {
        return finishButton;
    }

    private void init() {
        // The order matters: initButtonPanel creates bottomPanel and cancelButton, and
        // updateStepPanel creates stepPanel; initMainPanel adds the first two and wraps the third,
        // and mapEscape needs cancelButton.
        initButtonPanel();
        updateStepPanel();
        initMainPanel();
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        initModelListener();
        if (finishButton != null) {
            // Making Finish the default button means Enter in the dialog triggers the finish path.
            getRootPane().setDefaultButton(finishButton);
        }
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent windowEvent) {
                super.windowClosing(windowEvent);
                // Closing the window counts as a cancel: the model is told before the dialog is
                // disposed, the same as with the Cancel button.
                ClcWizardDialog.this.wizardModel.cancel();
                ClcWizardDialog.this.dispose();
            }
        });
        mapEscape();
    }

    private boolean isSingleStep = false;

    /**
     * Called from initButtonPanel with the default false. A later call hides Previous and Next and
     * relabels Finish as "OK" for one-step wizards, or restores them.
     */
    public final void setSingleStep(boolean isSingleStep) {
        this.isSingleStep = isSingleStep;
        if (nextButton != null) {
            nextButton.setVisible(!isSingleStep);
            previousButton.setVisible(!isSingleStep);
            if (isSingleStep) {
                finishButton.setText("OK");
            } else {
                finishButton.setText("Finish");
            }
        }
    }

    /**
     * Map escape to do a cancel action.
     */
    protected final void mapEscape() {
        // WHEN_IN_FOCUSED_WINDOW makes Escape work wherever the focus is inside the dialog, not
        // only when Cancel has focus.
        InputMap map = cancelButton.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW);
        map.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        ActionMap actionMap = cancelButton.getActionMap();
        // Does the same as the Cancel button: cancels the model, then disposes.
        Action close = new AbstractAction() {
            private static final long serialVersionUID = -6654485128705611406L;

            @Override
            public void actionPerformed(ActionEvent ae) {
                ClcWizardDialog.this.wizardModel.cancel();
                ClcWizardDialog.this.dispose();
            }
        };
        actionMap.put("cancel", close);
    }

    private void updateStepPanel() {
        GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0);
        // stepPanel is created once. Later calls only replace its labels, so the scroll pane built
        // in initMainPanel keeps the same panel.
        if (stepPanel == null) {
            ImageIcon image = IconLoader.loadIcon(ProgramInfo.getWizardImagePath());
            final Image im = image.getImage();
            stepPanel = new JPanel() {
                private static final long serialVersionUID = -2834066551272196531L;

                @Override
                public void paintComponent(Graphics g) {
                    Graphics2D graphichs = (Graphics2D) g;
                    int x = (int) getBounds().getWidth();
                    int y = (int) getBounds().getHeight();
                    // Paints a gradient from white at the top-left to the panel background at the
                    // bottom-right, then draws the wizard image 5 pixels from the left and bottom
                    // edges.
                    graphichs.setPaint(new GradientPaint(0, 0, new Color(255, 255, 255), x, y, getBackground()));
                    graphichs.fillRect(0, 0, x, y);
                    graphichs.drawImage(im, 5, getHeight() - im.getHeight(null) - 5, null);
                }
                @Override
                public Dimension getMinimumSize() {
                    // Returning the preferred size stops the layout from squeezing the step list
                    // narrower than its labels.
                    return getPreferredSize();
                }
            };
            stepPanel.setLayout(new GridBagLayout());
            stepPanel.setBorder(BorderFactory.createEtchedBorder());
        }
        stepPanel.removeAll();
        LinkedHashSet<ClcWizardStepModel> steps = new LinkedHashSet<>();
        ClcWizardStepModel currentStep = null;
        try {
            final List<ClcWizardStepModel> stepHistory = wizardModel.getStepHistory();
            // The LinkedHashSet keeps the visit order and drops repeats, so a step seen twice in
            // the history is listed once.
            steps = new LinkedHashSet<>(stepHistory);
            // The last step in the history is treated as current. The model's own current step is
            // used only when the history is empty.
            currentStep = stepHistory.isEmpty() ? wizardModel.getCurrentStep() : stepHistory.get(stepHistory.size() - 1);

            // also get the next steps not yet visited
            for (ClcWizardStepModel tempStep = currentStep; tempStep != null; tempStep = tempStep.next()) {
                steps.add(tempStep);
            }

            // TODO: also include other branches not visited? but how do we know which branch is
            // selected unless we put it into the history?
        } catch (RuntimeException e) {
            UsageInformationCollector usageInformationCollector = WorkbenchManager.getSharedInstance().getUsageInformationCollector();
            final SidePanelFailedToRenderException wrapEx = new SidePanelFailedToRenderException("SidePanel failed to render properly", e);
            if (usageInformationCollector != null) {
                usageInformationCollector.uncaughtException(wrapEx);
            }
            ClcLogger.UserInterface.error("Error occured:\n", wrapEx);
            assert false : "WizardModel with description \"" + wizardModel.getDescription() + "\" failed to render properly.";
        }

        // Steps before the current one are plain, the current one is bold, and the ones after it
        // are italic. In the A, B, C example with B current, the labels read "1. A", bold "2. B"
        // and italic "3. C".
        boolean hasPassedCurrent = false;
        int counter = 1;

        for (ClcWizardStepModel model : steps) {

            // do not add branching steps to the step panel
            if (model.isBranchingStep()) {
                continue;
            }

            String description = getModelDescription(model);
            // The "<br>" break works because the label is rendered as HTML.
            description = StringTools.wrapWholeWord(description, 25, "<br>");
            if (model.equals(currentStep)) {
                description = "<b>" + description + "</b>";
                hasPassedCurrent = true;
            } else if (hasPassedCurrent) {
                description = "<i>" + description + "</i>";
            }

            JLabel label = createStepPanelLabel(counter++, description);

            stepPanel.add(label, gc);
            gc.gridy++;
        }
        // A final empty label with all the vertical weight takes up the spare height, which keeps
        // the step labels packed at the top.
        gc.weighty = 1;
        stepPanel.add(new JLabel(""), gc);
        gc.anchor = GridBagConstraints.SOUTH;
        gc.insets.bottom = 5;
        stepPanel.revalidate();
        stepPanel.repaint();

    }

    /**
     * Uses the short description unless it is null or exactly "Set parameters", then falls back to
     * the full description, then to "Set parameters". Example: a short text of "Set parameters"
     * with the full text "Trim reads" shows "Trim reads".
     */
    private String getModelDescription(final ClcWizardStepModel model) {
        String shortDescription = model.getShortDescription();
        final String name = "Set parameters";
        if (shortDescription != null && !shortDescription.equals(name)) {
            return shortDescription;
        }

        String description = model.getDescription();
        if (description != null) {
            return description;
        }

        return name;
    }

    private JLabel createStepPanelLabel(int index, String description) {
        // A two-cell HTML table aligns the number to the top, so a wrapped description stays
        // indented beside its number.
        return new JLabel("<html><table><tr><td valign=\"top\">" + index + ".</td><td>" + description + "</td></tr></table></html>") {
            private static final long serialVersionUID = -1569626477598112040L;

            @Override
            public Dimension getMinimumSize() {
                return getPreferredSize();
            }
        };
    }

    /**
     * Rebuilds the centre area for a new step: a title, the Reset state, the help target and the
     * step's view. The title and the view come from the model's current step, while Reset and help
     * come from the passed step.
     */
    private void updateComponentPanel(ClcWizardStepModel currentStep) {
        componentPanel.removeAll();
        JPanel top = new JPanel();
        top.setLayout(new GridBagLayout());
        TitlePanel headLine = new TitlePanel(wizardModel.getCurrentStep().getDescription());
        top.add(headLine, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        factoryButton.setEnabled(currentStep.canRestore());
        // Both disableHelp and the enable inside updateHelpButton are queued with invokeLater, so
        // they run in this order and the new help target ends up in effect.
        disableHelp();
        String helpSetName = currentStep.getHelpSetName();
        String helpSetId = currentStep.getHelpId();
        updateHelpButton(helpSetName, helpSetId);
        componentPanel.add(top, BorderLayout.NORTH);
        JComponent ui = wizardModel.getCurrentStep().getView().getUI();
        componentPanel.add(ui, BorderLayout.CENTER);
        componentPanel.revalidate();
        componentPanel.repaint();
    }

    /**
     * Chooses the help target by priority: the defaults from enableHelp, then the step's help set
     * and ID, then the model's help set and ID. If none of these has both values, help is
     * disabled.
     */
    private void updateHelpButton(String helpSetName, String helpSetId) {

        if (aDefaultHelpBroker != null && aDefaultHelpId != null) {
            enableHelpButton(aDefaultHelpBroker, aDefaultHelpId);
            return;
        }

        if (Null.notNull(helpSetName, helpSetId)) {
            HelpBroker helpBroker = HelpFetcher.fetchHelpBrooker(helpSetName);
            String helpSet = HelpFetcher.fetchHelpReferenceForWorkbenchActions(helpSetId);
            enableHelpButton(helpBroker, helpSet);
            return;
        }

        // fallback
        helpSetName = wizardModel.getHelpSetName();
        helpSetId = wizardModel.getHelpPropertyId();

        if (Null.notNull(helpSetName, helpSetId)) {
            HelpBroker helpBroker = HelpFetcher.fetchHelpBrooker(helpSetName);
            String helpSet = HelpFetcher.fetchHelpReferenceForWorkbenchActions(helpSetId);
            enableHelpButton(helpBroker, helpSet);
        } else {
            disableHelp();
        }
    }

    private void initMainPanel() {
          // Builds the layout only once: buttons at the bottom, the step list in a borderless
          // scroll pane on the left, and an etched component panel in the centre that
          // updateComponentPanel fills.
          if (mainPanel == null) {
              mainPanel = new JPanel();
              mainPanel.setLayout(new BorderLayout());

              mainPanel.add(bottomPanel, BorderLayout.SOUTH);
              JScrollPane pane = new JScrollPane(stepPanel);
              pane.setBorder(new EmptyBorder(0, 0, 0, 0));
              mainPanel.add(pane, BorderLayout.WEST);
              componentPanel = new JPanel();
              componentPanel.setLayout(new BorderLayout());
              componentPanel.setBorder(BorderFactory.createEtchedBorder());
              mainPanel.add(componentPanel, BorderLayout.CENTER);
          }
    }

    private void initModelListener() {
        // Maps model events onto the dialog: enable flags onto their buttons, a step change onto a
        // rebuilt centre panel, and a history change onto a rebuilt step list. The remaining
        // callbacks do nothing here.
        wizardModel.addListener(new ClcWizardListener() {

            @Override
            public void update() {
            }

            @Override
            public void finishableChanged(boolean finishAble) {
                finishButton.setEnabled(finishAble);
            }

            @Override
            public void nextableChanged(boolean nextAble) {
                nextButton.setEnabled(nextAble);
            }

            @Override
            public void resetChanged(boolean resetAble) {
                factoryButton.setEnabled(resetAble);
            }

            @Override
            public void helpChanged(String helpSetName, String helpSetId) {
                updateHelpButton(helpSetName, helpSetId);
            }

            @Override
            public void currentStep(ClcWizardStepModel oldStep, ClcWizardStepModel newStep) {
                updateComponentPanel(newStep);
                factoryButton.setEnabled(newStep.canRestore());
            }

            @Override
            public void previousChanged(boolean previousAble) {
                previousButton.setEnabled(previousAble);
            }

            @Override
            public void historyChanged(List<ClcWizardStepModel> stepHistory) {
                updateStepPanel();
            }

            @Override
            public void userFinishes() {
            }

            @Override
            public void userCancels() {
            }
        });
    }

    /**
     * The bottom row has three grid columns: Help and Reset on the left with a 20-pixel inset, an
     * empty label with all the horizontal weight in the middle, and the navigation buttons on the
     * right.
     */
    private void initButtonPanel() {
        bottomPanel = new JPanel();
        bottomPanel.setLayout(new GridBagLayout());
        JPanel butPanel = new JPanel();
        butPanel.setLayout(new FlowLayout());
        JPanel helpPanel = new JPanel();
        helpPanel.setLayout(new FlowLayout());
        helpButton = new JButton("Help");
        helpButton.setToolTipText("Help on: \"" + wizardModel.getDescription() + "\"");
        helpButton.setName("Help");
        helpButton.setEnabled(false);
        factoryButton = new JButton("Reset");
        factoryButton.setToolTipText("Reset to CLC Standard Settings");
        factoryButton.setName("Reset");
        // Reset acts only when the current step implements FactoryRestorable. After restoring,
        // fireModelChanged is called on the step so that its model-change notification goes out.
        factoryButton.addActionListener(gainFocusAndExecuteWrapper(factoryButton, new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                ClcWizardStepModel model = wizardModel.getCurrentStep();
                if (model instanceof FactoryRestorable) {
                    ((FactoryRestorable) model).restoreToFactory();
                    model.fireModelChanged();
                }
            }
        }));

        helpPanel.add(helpButton);
        helpPanel.add(factoryButton);
        bottomPanel.add(helpPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
        bottomPanel.add(new JLabel(), new GridBagConstraints(1, 0, 1, 1, 1d, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        bottomPanel.add(butPanel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
        previousButton = new JButton("Previous");
        previousButton.setMnemonic(KeyEvent.VK_P);
        butPanel.add(previousButton);
        nextButton = new JButton("Next");
        nextButton.setName("ClcWizardDialog.next");
        nextButton.setMnemonic(KeyEvent.VK_N);
        butPanel.add(nextButton);
        finishButton = new JButton("Finish");
        finishButton.setName("ClcWizardDialog.finish");
        finishButton.setMnemonic(KeyEvent.VK_F);
        butPanel.add(finishButton);
        cancelButton = new JButton("Cancel");
        cancelButton.setName("ClcWizardDialog.cancel");
        cancelButton.setMnemonic(KeyEvent.VK_C);
        butPanel.add(cancelButton);
        // Next moves the model forward and then rebuilds the step list. A ClcWizardException is
        // shown in an error dialog instead of passing out of the handler.
        nextButton.addActionListener(gainFocusAndExecuteWrapper(nextButton, e -> {
            try {
                wizardModel.nextStep();
                updateStepPanel();
            } catch (ClcWizardException clcWizardException) {
                ClcMessages.showError(nextButton, "Error", "An unexpected error ocurred", clcWizardException, null);
            }
        }));
        previousButton.addActionListener(gainFocusAndExecuteWrapper(previousButton, ee -> {
            wizardModel.previousStep();
            updateStepPanel();
        }));
        finishButton.addActionListener(gainFocusAndExecuteWrapper(finishButton, e -> {
            // beginCommit and endCommit are called around the view's commit whether or not it
            // succeeds. A false result leaves the dialog open on the same step.
            wizardModel.getCurrentStep().beginCommit();
            boolean committed = wizardModel.getCurrentStep().getView().commit();
            wizardModel.getCurrentStep().endCommit();

            if (!committed) {
                return;
            }

            // Only after a successful commit is the step state saved and finish called. A
            // ClcWizardAbortFinishException from finish keeps the dialog open and leaves
            // userHasApproved false.
            wizardModel.saveStepState();
            try {
                wizardModel.finish();
            } catch (ClcWizardAbortFinishException ex) {
                return;
            }

            dispose();
            userHasApproved = true;

        }));

        // Unlike the other buttons, Cancel is not wrapped in the focus wrapper, so it runs at
        // once, even while another field still has focus.
        cancelButton.addActionListener(e -> {
            wizardModel.cancel();
            dispose();
        });
        JButton [] buttons = { nextButton, previousButton, finishButton, cancelButton, helpButton, factoryButton };
        // All six buttons get the widest preferred width and Next's preferred height. Example:
        // with preferred widths of 70 for Next and 90 for Previous, every button becomes 90 wide.
        int maxWidth = Arrays.stream(buttons).mapToInt(c -> c.getPreferredSize().width).max().getAsInt();
        Dimension dim = nextButton.getPreferredSize();
        dim.width = maxWidth;
        for (JButton button : buttons) {
            button.setPreferredSize(dim);
        }
        // The first enabled states of Next and Previous are read from the model later on the event
        // thread, not during construction.
        SwingUtilities.invokeLater(() -> {
            nextButton.setEnabled(wizardModel.canProgressNext());
            previousButton.setEnabled(wizardModel.canPrevious());
        });

        setSingleStep(this.isSingleStep);
    }

    /**
     * The wrapper's retry count lives in the returned listener object, so each button has its own
     * count.
     */
    private ActionListener gainFocusAndExecuteWrapper(JButton button, ActionListener actionListener) {
        // Requests focus on the button before running the action, so that a previously focused
        // field loses focus first. Retries up to RETRY_LIMIT times, then logs and gives up.
        return new ActionListener() {
            int retryCount = 0;
            static final int RETRY_LIMIT = 10;
            @Override
            public void actionPerformed(ActionEvent e) {
                retry(button, e);
            }

            private void retry(JButton button, ActionEvent e) {
                // Example: a click while a text field has focus fails the first check, so the
                // count goes to 1, focus is requested and the check runs again on a later event.
                // Once the button owns focus, the action runs.
                if (!exec(e) && retryCount < RETRY_LIMIT) {
                    retryCount++;
                    button.requestFocusInWindow();
                    SwingUtilities.invokeLater(() -> retry(button, e));
                } else if (retryCount == RETRY_LIMIT) {
                    LOGGER.info("Failed to request focus, as a result the action cannot be performed");
                    retryCount = 0;
                }
            }

            private boolean exec(ActionEvent e) {
                // A disabled button counts as handled, so the action is skipped and no retry
                // follows.
                if (!button.isEnabled()) {
                    return true;
                }
                if (button.isFocusOwner()) {
                    actionListener.actionPerformed(e);
                    return true;
                }
                return false;
            }
        };
    }


    @Override
    public final void enableHelp(HelpBroker helpBroker, String helpID) {
        // Storing these makes them the first choice in updateHelpButton, so later step changes
        // keep this help target.
        aDefaultHelpBroker = helpBroker;
        aDefaultHelpId = helpID;
        enableHelpButton(helpBroker, helpID);
    }

    @Override
    public final void disableHelp() {
        // Runs later on the event thread: it removes every listener from the Help button, turns
        // off the help shortcut and disables the button.
        SwingUtilities.invokeLater(() -> {
            for (ActionListener actionL : helpButton.getActionListeners()) {
                helpButton.removeActionListener(actionL);
            }

            HelpButtonUtils.disableHelpKeyShortcut(getRootPane(), helpButton);
            helpButton.setEnabled(false);
        });
    }


    private void enableHelpButton(HelpBroker helpBroker, String helpID) {
        // A null or empty help ID disables help instead of registering an empty target.
        if (Null.isEmpty(helpID)) {
            disableHelp();
            return;
        }

        SwingUtilities.invokeLater(() -> {
            // Old listeners are removed first so that the button opens only the newest help
            // target.
            for (ActionListener actionL : helpButton.getActionListeners()) {
                helpButton.removeActionListener(actionL);
            }

            helpBroker.enableHelpOnButton(helpButton, helpID, helpBroker.getHelpSet());
            // The shortcut is enabled and the button switched on only when the button was
            // disabled, that is, on a change from the disabled state.
            if (!helpButton.isEnabled()) {
                HelpButtonUtils.enableHelpKeyShortcut(getRootPane(), helpButton);
                helpButton.setEnabled(true);
            }
        });
    }

    /**
     * Used to log when the side panel fails to render properly.
     */
    private static final class SidePanelFailedToRenderException extends Exception {
        private static final long serialVersionUID = 1L;

        public SidePanelFailedToRenderException(String message, Exception e) {
            super(message, e);
        }
    }


}
