/*
 * Builds a Swing step-by-step dialog with three areas: a left column of numbered step labels, with
 * the current one in bold; a right panel showing the current step's title and details; and a row
 * of Previous, Next, Finish, Cancel and Help buttons. Subclasses supply the steps through
 * getSteps, and every navigation and state method reads that array by index, so it must keep
 * returning the same non-empty array. The UI is built lazily on the first getMainPanel call, which
 * then enters step 0. createDialog wraps that panel in a dialog whose Enter, Escape and close
 * actions all end in finish. Navigation goes through setCurrentStep, which calls stepExit and
 * stepEntered on the steps and reports moves and out-of-range attempts to registered
 * WizardListeners.
 */
package com.zalvevio.api.free.wizard.stat;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.gui.icon.ClcIconButton;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.theme.TitlePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.help.HelpBroker;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * The wizard is responsible a class used to controll a number of steps and the wizard layout.
 * It deals with fetching a title of a step and an advanced panel. Worth noting is that it keeps
 * track of the step and may instruct the evryStep if needed to be exited or entered. It finally
 * broadcast finish event.
 */
@Deprecated
public abstract class Wizard implements UserSettingsStateable {
    /**
     * The button and panel fields stay null until getMainPanel first runs init, so getters and
     * canFinish that touch them depend on that call having happened.
     */
    private JButton nextButton;
    private JButton previousButton;
    private JButton finishButton;
    private JButton cancelButton;

    private JPanel buttonPanel;
    private JPanel mainPanel;
    private JPanel stepPanel;
    /**
     * Holds one label per step, index-aligned with getSteps(); its length is the step count that
     * setCurrentStep checks against.
     */
    private StepLabel[] stepLabels;
    private JPanel wizardSplitter;
    private JPanel componentPanel;
    private JPanel advancedPanel;

    /**
     * Records the outcome of the most recent finish call: true for Finish, false for Cancel,
     * Escape or window close.
     */
    private boolean isFinished = false;
    private final String title;
    private final HelpBroker helpBroker;
    private final String helpPropertyId;
    /**
     * A CopyOnWriteArrayList lets a listener add or remove listeners while an event is being
     * fired, because each loop iterates over a snapshot.
     */
    private final Collection<WizardListener> wizardListeners = new CopyOnWriteArrayList<WizardListener>();

    /**
     * Index of the step on screen, into both getSteps() and stepLabels; setCurrentStep only ever
     * moves it to a value from 0 to length - 1.
     */
    int currentStep = 0;
    private ClcIconButton helpButton;

    /**
     * Must return a non empty array of steps. The array is used to access the text that should be put into
     * the labels on the left of the wizard.
     *
     * @return Array of wizard steps.
     */
    protected abstract WizardStep[] getSteps();

    protected Wizard(String title, HelpBroker helpBroker, String helpPropertyId) {
        this.title = title;
        this.helpBroker = helpBroker;
        this.helpPropertyId = helpPropertyId;
    }

    @SuppressWarnings({"WeakerAccess"})
    public HelpBroker getHelpBroker() {
        return helpBroker;
    }

    /**
     * Returns a dialog of the wizard.
     *
     * @param dialog The owner dialog.
     * @param wizard The wizard to be used by the dialog.
     * @return A wizard dialog, with default close operation set.
     */
    public static JDialog createDialog(JDialog dialog, Wizard wizard) {
        // Both overloads differ only in the owner type passed to the JDialog constructor.
        JDialog jDialog = new JDialog(dialog);
        // Closing disposes the dialog, while the window listener added in initWizardDialog also
        // reports the close to listeners as a cancel.
        jDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);/* by default we dispose all data */
        initWizardDialog(jDialog, wizard);
        return jDialog;
    }

    public static JDialog createDialog(JFrame frame, Wizard wizard) {
        JDialog jDialog = new JDialog(frame);
        jDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);/* by default we dispose all data */
        initWizardDialog(jDialog, wizard);
        return jDialog;
    }

    private static void initWizardDialog(final JDialog dialog, final Wizard wizard) {

        dialog.setTitle(wizard.getTitle());
        dialog.getContentPane().setLayout(new BorderLayout());
        // getMainPanel must run before getFinishButton below, because the finish button is only
        // created during the lazy init it triggers.
        dialog.getContentPane().add(wizard.getMainPanel(), BorderLayout.CENTER);

        // Making Finish the default button means Enter anywhere in the dialog triggers
        // finish(true) while the button is enabled.
        dialog.getRootPane().setDefaultButton(wizard.getFinishButton());

        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                wizard.finish(false);/* Default value should clear the job as with cancel*/
            }
        });

        dialog.setName("wizard.dialog");
        mapEscape(dialog, wizard);
    }

    private static void mapEscape(final JDialog dialog, final Wizard wizard) {
        // The binding uses WHEN_ANCESTOR_OF_FOCUSED_COMPONENT so that Escape reaches the root pane
        // from whichever child has focus.
        InputMap im = dialog.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        dialog.getRootPane().getActionMap().put("cancel", new AbstractAction() {
            private static final long serialVersionUID = 4643914536365572494L;

            public void actionPerformed(ActionEvent e) {
                wizard.finish(false);
            }
        });
    }

    public String getTitle() {
        return title;
    }

    public JButton getFinishButton() {
        return finishButton;
    }

    private void init() {

        initUI();
        // On this first call currentStep is already 0, so setCurrentStep skips stepExit but still
        // builds step 0's panel and calls stepEntered on it.
        setCurrentStep(0);
    }

    private void initUI() {

        initStepPanel();
        initButtonPanel();

        wizardSplitter = new JPanel();
        wizardSplitter.setLayout(new GridBagLayout());

        // Weight 0 on x and 1 on y with vertical fill keeps the step column at its preferred width
        // and full height, leaving extra width to the component panel that setCurrentStep adds at
        // column 1.
        wizardSplitter.add(stepPanel, new GridBagConstraints(0, 0, 1, 1, 0, 1,
                GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
                new Insets(5, 10, 0, 10), 0, 0));

        componentPanel = new JPanel();
        componentPanel.setLayout(new GridBagLayout());
        componentPanel.setBorder(BorderFactory.createEtchedBorder());

        mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.add(wizardSplitter, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
    }

    public JPanel getMainPanel() {

        // Lazy construction: the whole UI and the first step are built on the first call, and
        // later calls return the same panel.
        if (mainPanel == null) {
            init();
        }
        return mainPanel;
    }


    public Serializable getUserState() {

        // Produces one entry per step in step order, which setUserState relies on to hand each
        // saved entry back to the step at the same index.
        ArrayList<Serializable> points = new ArrayList<Serializable>();

        WizardStep[] steps = getSteps();

        for (int i = 0; i < steps.length; i++) {
            WizardStep step = steps[i];
            points.add(step.getUserState());
        }

        return points;
    }

    public void setUserState(Serializable state) {

        // The state must be the ArrayList that getUserState produces; any other type fails this
        // cast with a ClassCastException.
        ArrayList points = (ArrayList) state;

        WizardStep[] steps = getSteps();

        for (int i = 0; i < steps.length; i++) {
            WizardStep step = steps[i];
            // A null state or a list shorter than the step array leaves the remaining steps
            // untouched; for example, a 2-entry list given to 3 steps restores steps 0 and 1 only.
            if (points != null && i < points.size()) {
                step.setUserState((Serializable) points.get(i));
            }
        }
    }

    private void buildComponentPanel() {

        // The panel is rebuilt from scratch on every step change, so components from the previous
        // step do not linger.
        componentPanel.removeAll();

        WizardStep step = getSteps()[currentStep];

        TitlePanel titlePanel = new TitlePanel(step.getTitle());

        componentPanel.add(titlePanel, new GridBagConstraints(0, 0, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 5), 0, 0));


        // Rows are fixed: title at 0, details at 1 taking all spare space, optional advanced rows
        // at 2 and 3, then an empty label at 4.
        final int detailsComponentRow = 1;
        componentPanel.add(step.getDetailsComponent(), new GridBagConstraints(0, detailsComponentRow, 1, 1, 1, 1,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(5, 5, 0, 5), 0, 0));

        final int advancedPanelRow = detailsComponentRow + 1;
        JComponent advancedDetailsComponent = step.getAdvancedDetailsComponent();
        // A step whose getAdvancedDetailsComponent returns null gets no rows 2 and 3, while the
        // empty label still goes to row 4.
        if (advancedDetailsComponent != null) {
            componentPanel.add(advancedPanel, new GridBagConstraints(0, advancedPanelRow, 1, 1, 0, 0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                    new Insets(5, 5, 0, 5), 0, 0));

            componentPanel.add(advancedDetailsComponent, new GridBagConstraints(0, advancedPanelRow + 1, 1, 1, 0, 0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                    new Insets(5, 5, 0, 5), 0, 0));
            // The advanced details start hidden every time the step is shown.
            advancedDetailsComponent.setVisible(false);
        }

        final int spacerPanelRow = advancedPanelRow + 2;
        componentPanel.add(new JLabel(), new GridBagConstraints(0, spacerPanelRow, 1, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(5, 5, 0, 5), 0, 0));

        // revalidate and repaint are needed because children were swapped after the panel may
        // already be visible.
        componentPanel.revalidate();
        componentPanel.repaint();
    }


    private void setCurrentStep(int newCurrentStep) {
        // if we go below first step then we stick
        if (newCurrentStep < 0) {
            fireLow();
            return;
        }

        if (newCurrentStep > stepLabels.length - 1) {
            fireHigh();
            return;
        }

        StepLabel oldStep = stepLabels[currentStep];
        // Clicking the label of the step already shown skips stepExit but still rebuilds the panel
        // and calls stepEntered again.
        if (currentStep != newCurrentStep) {
            getSteps()[currentStep].stepExit();
        }
        // The old label is reset to plain before currentStep changes, so exactly one label is bold
        // after the switch.
        oldStep.setFont(oldStep.getFont().deriveFont(Font.PLAIN));

        currentStep = newCurrentStep;

        StepLabel newStep = stepLabels[currentStep];
        newStep.setFont(newStep.getFont().deriveFont(Font.BOLD));

        nextButton.setEnabled(getNextButtonEnabling());
        previousButton.setEnabled(getPreviousButtonEnabling());
        buildComponentPanel();

        // Re-adding the same componentPanel each time is harmless, because Swing removes a
        // component from its old parent before adding it.
        wizardSplitter.add(componentPanel, new GridBagConstraints(1, 0, 1, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(5, 0, 0, 5), 0, 0));

        // stepEntered runs only after the new panel is in place, and listeners hear stepChanged
        // last, with the updated index.
        getSteps()[currentStep].stepEntered();

        fireStepCounter();
    }

    protected boolean getNextButtonEnabling() {
        // With 3 steps, Next is enabled at indices 0 and 1 and disabled at 2; subclasses may
        // override both enabling rules.
        return currentStep < stepLabels.length - 1;
    }

    protected boolean getPreviousButtonEnabling() {

        if (currentStep > 0) {
            return true;
        }

        return false;
    }

    public List<Serializable> getParameterValues() {

        List<Serializable> paramValues = new ArrayList<Serializable>();

        for (WizardStep step : getSteps()) {
            // Collects each step's own value into one list, in step order.
            paramValues.add(step.getParameterValues());
        }

        return paramValues;
    }

    protected String getFinishButtonTitle() {
        // A one-step wizard shows "OK" instead of "Finish", matching the hidden Next and Previous
        // buttons.
        return (getSteps().length > 1) ? "Finish" : "OK";
    }

    protected String getCancelButtonTitle() {
        return "Cancel";
    }

    private void initButtonPanel() {

        buttonPanel = new JPanel();

        buttonPanel.setLayout(new FlowLayout());

        previousButton = new JButton("Previous");
        buttonPanel.add(previousButton);

        nextButton = new JButton("Next");

        buttonPanel.add(nextButton);

        finishButton = new JButton(getFinishButtonTitle());
        finishButton.setName("OK");

        buttonPanel.add(finishButton);


        cancelButton = new JButton(getCancelButtonTitle());
        buttonPanel.add(cancelButton);


        DefaultClcIcon helpIcon = new DefaultClcIcon("actions/help_blue");
        helpButton = new ClcIconButton("Help", helpIcon);
        // Clicking Help opens the help topic that HelpFetcher resolves from helpPropertyId in the
        // broker's help set.
        helpBroker.enableHelpOnButton(helpButton, HelpFetcher.fetchHelpReference(helpPropertyId), helpBroker.getHelpSet());
        buttonPanel.add(helpButton);

        nextButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                setCurrentStep(currentStep + 1);
            }
        });


        previousButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                setCurrentStep(currentStep - 1);
            }
        });
        finishButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                finish(true);
            }
        });
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                finish(false);
            }
        });

        // All five buttons get the widest preferred width and the Next button's preferred height;
        // for example, widths 60, 80, 70, 65 and 75 give every button a width of 80.
        int[] widths = new int[]{
                nextButton.getPreferredSize().width,
                previousButton.getPreferredSize().width,
                finishButton.getPreferredSize().width,
                cancelButton.getPreferredSize().width,
                helpButton.getPreferredSize().width};

        int maxWidth = 0;

        for (int width : widths) {
            if (width > maxWidth) {
                maxWidth = width;
            }
        }

        Dimension newDimension = nextButton.getPreferredSize();
        newDimension.width = maxWidth;
        nextButton.setPreferredSize(newDimension);
        previousButton.setPreferredSize(newDimension);
        finishButton.setPreferredSize(newDimension);
        cancelButton.setPreferredSize(newDimension);
        helpButton.setPreferredSize(newDimension);
        // Navigation buttons are only shown when there is more than one step.
        nextButton.setVisible(getSteps().length > 1);
        previousButton.setVisible(getSteps().length > 1);

    }

    protected void finish(boolean isFinished) {
        // The flag is set before listeners are notified, so a listener calling isFinished() inside
        // done sees the new value.
        this.isFinished = isFinished;

        fireFinish(isFinished);
    }

    public boolean isFinished() {
        return isFinished;
    }


    private void initStepPanel() {

        stepPanel = new JPanel() {
            private static final long serialVersionUID = -4277825792331785316L;

            @Override
            public void paintComponent(Graphics g) {
                Graphics2D g2d = (Graphics2D) g;

                // Fills the panel with a diagonal gradient from white at the top-left corner to
                // the panel's background colour at the bottom-right.
                int width = (int) this.getBounds().getWidth();
                int height = (int) this.getBounds().getHeight();
                g2d.setPaint(new GradientPaint(0, 0, new Color(255, 255, 255), width, height, this.getBackground()));
                g2d.fillRect(0, 0, width, height);
            }
        };
        stepPanel.setLayout(new GridBagLayout());

        WizardStep[] steps = getSteps();
        stepLabels = new StepLabel[steps.length];
        for (int i = 0; i < steps.length; i++) {
            final WizardStep step = steps[i];
            // Labels are numbered from 1; step 0 titled "Source" is shown as "1. Source", and the
            // label stores index 0 for click navigation.
            StepLabel label = new StepLabel(String.valueOf(i + 1) + ". " + step.getTitle(), i);
            // With a single step the label column holds no visible text, since there is nothing to
            // navigate between.
            if (steps.length == 1) {
                label.setVisible(false);
            }
            stepLabels[i] = label;
            stepPanel.add(label, new GridBagConstraints(0, i, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(5, 5, 0, 5), 0, 0));

            // Clicking a label jumps straight to that step, using the index stored in the label
            // rather than the loop variable.
            label.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    StepLabel label = (StepLabel) e.getComponent();
                    setCurrentStep(label.getIndex());
                }
            });
        }

        // This empty label at row n carries all the weight, pushing the step labels to the top and
        // the image to the bottom.
        stepPanel.add(new JLabel(), new GridBagConstraints(0, steps.length, 1, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(5, 5, 0, 5), 0, 0));

        JLabel label = new JLabel(IconLoader.loadIcon(ProgramInfo.getWizardImagePath()));
        stepPanel.add(label, new GridBagConstraints(0, steps.length + 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));

        Dimension size = stepPanel.getPreferredSize();
        // Adding 20 pixels of slack and using it also as the minimum size keeps GridBagLayout from
        // squeezing the step column below its labels' width.
        size.width += 20;

        stepPanel.setPreferredSize(size);
        stepPanel.setMinimumSize(size);
        stepPanel.setBorder(BorderFactory.createEtchedBorder());
    }


    public void canFinish(boolean canFinish) {
        // Only valid after getMainPanel has built the buttons, since finishButton is null before
        // that.
        finishButton.setEnabled(canFinish);
    }

    public void addWizardListener(WizardListener listener) {
        wizardListeners.add(listener);
    }

    public void removeWizardListener(WizardListener listener) {
        wizardListeners.remove(listener);
    }

    protected void fireStepCounter() {
        // Reports the index that setCurrentStep has just settled on.
        for (WizardListener wizardListener : wizardListeners) {
            wizardListener.stepChanged(currentStep);
        }
    }

    private void fireFinish(boolean finished) {
        for (WizardListener wizardListener : wizardListeners) {
            wizardListener.done(finished);
        }
    }

    /**
     * Fired when navigation tries to go below step 0.
     */
    private void fireLow() {
        for (WizardListener wizardListener : wizardListeners) {
            wizardListener.stepCountLow();
        }

    }

    /**
     * Fired when navigation tries to go past the last step.
     */
    private void fireHigh() {
        for (WizardListener wizardListener : wizardListeners) {
            wizardListener.stepCountHigh();
        }

    }

    /**
     * A step label that remembers its position, so a click handler can find its step from the
     * event's component alone.
     */
    private class StepLabel extends JLabel {
        private static final long serialVersionUID = 2799362706900522965L;
        private final int stepIndex;

        public StepLabel(String s, int stepIndex) {
            super(s);
            this.stepIndex = stepIndex;
        }

        public int getIndex() {
            return stepIndex;
        }
    }

    public static Wizard createWizard(final WizardStepComponent[] components, String title, HelpBroker broker, String helpPropertyId) {
        // Builds a wizard whose steps come from the given components, each creating one step.
        return new Wizard(title, broker, helpPropertyId) {

            private WizardStep[] steps;

            @Override
            protected WizardStep[] getSteps() {
                // The steps are created on the first call and cached, so every later getSteps call
                // returns the same step objects and their state.
                if (steps == null) {
                    steps = new WizardStep[components.length];
                    for (int i = 0; i < steps.length; i++) {
                        steps[i] = components[i].createWizardStep();
                    }
                }
                return steps;
            }
        };
    }
}
