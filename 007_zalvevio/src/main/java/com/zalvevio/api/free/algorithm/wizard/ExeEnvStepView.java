/*
 * Builds the Swing panel for an ExeEnvStepModel: one radio button per environment in a single
 * ButtonGroup, a reason label under each inactive one, each environment's custom UI, and a skip
 * checkbox. Selecting a button sets the model's selection by name, validates that environment's
 * custom UI and reports the result to the model. getUI creates the panel once and calls updateUI,
 * which rebuilds everything on each call unless the modelUpdate flag is set during a selection
 * event. commit validates again, stores the skip preference and saves the environment's user state
 * into the model.
 */
package com.zalvevio.api.free.algorithm.wizard;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.misc.ExplainedBoolean;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.AlgoExecutionEnvironment;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

final class ExeEnvStepView extends ClcWizardStepView
{
    /**
     * Longest reason text shown for an inactive environment; longer reasons are cut.
     */
    private static final int MAX_LENGTH_REASON = 500;
    /**
     * Created in getUI; updateUI uses it directly, so getUI must run before updateUI.
     */
    private StandardLayout                      panel;
    private final List<AlgoExecutionEnvironment>      exeEnvs;
    /**
     * Name-to-button lookup rebuilt on every updateUI, used to reselect the model's chosen
     * environment.
     */
    private final TreeMap<String, JRadioButton> buttonMap          = new TreeMap<String, JRadioButton>();
    private final JLabel                        errorLabel         = new JLabel("");
    /**
     * Panel background colour, used to hide the error label by painting its text in the same
     * colour.
     */
    private Color grey;
    private JCheckBox                           skipBox;
    private Box.Filler                          filler;
    private final Source<?>                          activeDecision;
    private final ExeEnvStepModel exeEnvStepModel;
    /**
     * This is set to true when the model is updated. When this happens we do not need to rebuild the UI
     * and thus this is used to indicate whether to rebuild UI.
     */
    private boolean modelUpdate = false;

    public ExeEnvStepView(ExeEnvStepModel model, List<AlgoExecutionEnvironment> algoExecutionEnvironments, Source<?> activeDecision)
    {
        super(model);
        this.exeEnvStepModel = model;
        // The view works on its own copy of the list, so later changes to the caller's list do not
        // reach the view.
        this.exeEnvs = new LinkedList<AlgoExecutionEnvironment>();
        this.exeEnvs.addAll(algoExecutionEnvironments);
        this.activeDecision = activeDecision;
    }

    @Override
    public boolean commit()
    {
        final AlgoExecutionEnvironment selectedAlgoExecutionEnvironment = getExeEnvModel().getSelectedAlgoExecutionEnvironment();

        // With nothing selected commit fails at once, leaving the skip preference unchanged.
        if (selectedAlgoExecutionEnvironment == null)
        {
            return false;
        }

        // The skip preference is stored before validation, so it is recorded even when validation
        // then fails.
        this.getExeEnvModel().setSkipThisStep(skipBox.isSelected());
        final ExplainedBoolean validateCustomUI = selectedAlgoExecutionEnvironment.validateCustomUI();

        final boolean isValid = validateCustomUI.getValue();
        if (!isValid)
        {
            // The reason is shown in red and commit returns false, so the wizard stays on this
            // step.
            errorLabel.setText(validateCustomUI.getReason());
            errorLabel.setForeground(Color.RED);
            return false;
        } else
        {
            errorLabel.setForeground(grey);
        }

        final String name = selectedAlgoExecutionEnvironment.getName();
        // Only after successful validation, the environment's user state is saved in the model
        // under its name so updateUI can restore it later.
        if (selectedAlgoExecutionEnvironment instanceof UserSettingsStateable)
        {
            final Serializable state = (((UserSettingsStateable) selectedAlgoExecutionEnvironment).getUserState());
            if (state != null)
            {
                getExeEnvModel().setExecutionEnvironmentUserSettingsState(name, state);
            }
        }
        return isValid;
    }

    @Override
    public JComponent getUI()
    {
        if (panel == null)
        {
            panel = new StandardLayout();

            // Captured once from the new panel and reused to hide the error label.
            grey = panel.getBackground();

            errorLabel.setForeground(grey);

            updateUI();
        }
        return panel;
    }

    @Override
    public void updateUI()
    {
        // Set by the item listener while it calls setValidSelection; returning here keeps the
        // panel and its buttons from being rebuilt in the middle of a selection event.
        if (modelUpdate)
        {
            return;
        }

        // Full rebuild: old components are removed and buttons, listeners and custom UIs are added
        // again.
        panel.removeAll();

        panel.addComp(errorLabel);

        buttonMap.clear();
        ButtonGroup bg = new ButtonGroup();
        /* The action instance that is a AlgoAction will be stored */
        AlgoAction action = null;
        boolean atleastOnEnvActive = false;
        for (AlgoExecutionEnvironment s : exeEnvs)
        {
            final String name = s.getName();
            if (s instanceof UserSettingsStateable)
            // Implementing the UserSettingsStateable interface indicates that
            // some data will be persistent for this specific AlgoExecutionEnvironment on the user's system.
            {
                // Saved user state is pushed back into the environment before its button and
                // custom UI are added.
                final Serializable state = this.getExeEnvModel().getExecutionEnvironmentUserSettingsState(name);
                if (state != null)
                {
                    ((UserSettingsStateable) s).setUserState(state);
                }
            }

            final JRadioButton rb = new JRadioButton(name);
            // Inactive environments still get a disabled button, followed by an indented label
            // with the reason and its tooltip.
            final ExplainedBoolean active = s.isActive(activeDecision);
            boolean value = active.getValue();
            rb.setEnabled(value);
            if (value)
            {
                atleastOnEnvActive = true;
            }

            bg.add(rb);
            if (value)
            {
                panel.addComp(rb);
            } else
            {

                panel.addComp(rb);

                String reason = active.getReason();
                // Long reasons are cut to exactly 500 characters, e.g. a 600-character reason
                // keeps its first 497 characters plus three dots.
                if (reason.length() > MAX_LENGTH_REASON)
                {
                    reason = reason.substring(0, MAX_LENGTH_REASON - 3) + "...";
                }

                JLabel      label = new JLabel(reason);
                label.setToolTipText(active.getTooltip());

                panel.addCompWithIndent(label, 2);

            }

            if (action == null)
            {
                action = (AlgoAction) getModel().getModel().getManager().getActionManager().getAction(s.getActionKey());
            }

            final JComponent customEnvironmentUI = s.getCustomEnvironmentUI();

            rb.addItemListener(new ItemListener()
            {
                @Override
                public void itemStateChanged(ItemEvent e)
                {
                    final boolean selected = e.getStateChange() == ItemEvent.SELECTED;
                    if (customEnvironmentUI != null)
                    {
                        // The custom UI is enabled when its button is selected and disabled when
                        // it is deselected.
                        toggle(customEnvironmentUI, selected);
                    }

                    if (selected)
                    {
                        ExeEnvStepView.this.getExeEnvModel().setSelectedAlgoExecutionEnvironmentName(name);
                        AlgoExecutionEnvironment selectedAlgoExeEnvironment = ExeEnvStepView.this
                                .getExeEnvModel()
                                .getSelectedAlgoExecutionEnvironment();
                        final ExplainedBoolean validateCustomUI = selectedAlgoExeEnvironment.validateCustomUI();
                        final boolean isValid = validateCustomUI.getValue();
                        if (!isValid)
                        {
                            errorLabel.setText(validateCustomUI.getReason());
                            errorLabel.setForeground(Color.RED);
                        } else
                        {
                            ExeEnvStepView.this.errorLabel.setForeground(ExeEnvStepView.this.grey);
                        }
                        /* We flip this boolean to not trigger a view update when this happens.*/
                        ExeEnvStepView.this.modelUpdate = true;
                        ExeEnvStepView.this.exeEnvStepModel.setValidSelection(isValid);
                        ExeEnvStepView.this.modelUpdate = false;

                    }
                }
            });

            buttonMap.put(name, rb);

            if (customEnvironmentUI != null)
            {
                // Custom UIs start disabled and become enabled only when their button is selected.
                toggle(customEnvironmentUI, false);
                panel.addComp(customEnvironmentUI);
            }
        }

        // Fixed 8-pixel vertical gap between the environments and the checkbox.
        filler = new Box.Filler(new Dimension(0, 0), new Dimension(0, 8), new Dimension(0, 8));

        panel.addComp(filler);

        skipBox = new JCheckBox("Remember setting and skip this step");
        skipBox.setToolTipText("<html>Next time you run this analysis, you will go directly to step 2. <br> To change this later on, just click the <b>Previous</b> button.</html>");
        // With no active environment the checkbox is disabled, since there is nothing to remember.
        skipBox.setEnabled(atleastOnEnvActive);
        panel.addComp(skipBox);

        panel.revalidate();
        panel.repaint();

        // Reselecting the model's choice on the new button fires its item listener, which
        // validates that environment again and updates the error label.
        final String selectedAlgoExecutionEnvironment = getExeEnvModel().getSelectedAlgoExecutionEnvironmentName();
        if (selectedAlgoExecutionEnvironment != null)
        {
            final JRadioButton jRadioButton = buttonMap.get(selectedAlgoExecutionEnvironment);
            // Guards against a selected name that has no button in this rebuild.
            if (jRadioButton != null)
            {
                jRadioButton.setSelected(true);
            }

        }
        skipBox.setSelected(getExeEnvModel().doesUserPreferToSkipThisStep());

        // With no active environment the selection is marked invalid; the isCommitable check stops
        // this from repeating if the model change leads to another updateUI.
        if (exeEnvStepModel.isCommitable() && (!atleastOnEnvActive))
        {
            exeEnvStepModel.setValidSelection(atleastOnEnvActive);
        }
    }

    private ExeEnvStepModel getExeEnvModel()
    {
        return (ExeEnvStepModel)getModel();
    }

    private void toggle(JComponent customEnvironmentUI, boolean selected)
    {
        toggleEnabledNess(customEnvironmentUI, selected);
    }

    /**
     * Recurses through child components first, then sets the component itself, so a whole custom
     * UI tree is enabled or disabled together.
     */
    private void toggleEnabledNess(JComponent component, boolean enable)
    {
        final Component[] components = component.getComponents();
        for (Component c : components)
        {
            if (c instanceof JComponent)
            {
                toggleEnabledNess((JComponent) c, enable);
            }
        }

        component.setEnabled(enable);
    }

}
