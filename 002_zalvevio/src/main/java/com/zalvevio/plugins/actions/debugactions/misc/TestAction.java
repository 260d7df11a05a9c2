/*
 * Adds a debug menu action that opens a three-step wizard and keeps the step values across runs.
 * execute builds an anonymous TestWizardModel, loads its step states from userState and shows it
 * in a ClcWizardDialog. When the wizard finishes, the model's step states are written back to
 * userState, which getUserState and setUserState also read and replace. Step1 holds two text
 * values and a checkbox flag that makes next() choose between Step2a and Step2b; those two share
 * Step2's single text value and view logic. Each step builds its view and Swing components on
 * first request and then reuses them.
 */
package com.zalvevio.plugins.actions.debugactions.misc;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.framework.history.ClcStack;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.components.PersistenceStructureBrowser;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardDialog;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.io.Serializable;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class TestAction extends ClcAction implements UserSettingsStateable {
    public static final String PLUGIN_GROUP = "free";

    private static final long serialVersionUID = -6293603772183459287L;

    @Override
    public boolean appliesTo(Class<?>[] types) {
        return true;
    }

    /**
     * Kept from init so execute can get the main frame and pass the manager to the wizard model.
     */
    private WorkbenchManager workbenchManager;

    private ClcWizardDialog wizardDialog;
    /**
     * Serialized step states of the last finished wizard, null until a wizard finishes or
     * setUserState supplies a value. Each execute reads it before the dialog opens, and the finish
     * hook replaces it.
     */
    private Serializable userState = null;

    @Override
    public Serializable getUserState() {
        return userState;
    }

    @Override
    public void setUserState(Serializable s) {
        userState = s;
    }

    @Override
    public void init(WorkbenchManager workbenchManager) {
        super.init(workbenchManager);
        this.workbenchManager = workbenchManager;
        StaticActionGroupDefinitions.DEBUG_MISC_GROUP.addAction(this);
    }

    public ClcIcon createIcon() {
        return EmptyIcon.getInstance();
    }

    @Override
    public String getName() {
        return "Wizard Test";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "ref_action";
    }

    protected void execute(ActionEvent e) {
        // TestWizardModel is abstract, so an anonymous subclass is created on every run. Besides
        // setUserState, its finish override is the only code shown that writes userState.
        TestWizardModel wizardModel = new TestWizardModel(workbenchManager, null) {

            @Override
            public void finish() {
                super.finish();
                // Runs after the base finish and captures the states of all steps, so the next
                // execute reopens the wizard with these values.
                userState = saveStepStates().asSerializable();
                getStep1Value1();
                getStep1Value2();
                isStep1GoToStep2a();
                getStep2aValue();
                getStep2bValue();
            }

        };
        // States are loaded before the dialog is built. Views fill their components from the step
        // fields when getUI first runs, so they show the restored values.
        wizardModel.loadStepStates(State.fromSerializable(userState));
        wizardDialog = new ClcWizardDialog(workbenchManager.getCurrentMainFrame(), wizardModel);
        wizardDialog.setVisible(true);
    }

    @Override
    public int getPreferredMenuLocation() {
        return 20;
    }

    public boolean isInToolBar() {
        return false;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    public JComponent getToolbarComponent() {
        return null;
    }

    /**
     * First wizard step. loadState fills its fields, the view's updateUI shows them, and commit
     * writes the component values back. goToStep2a decides which step comes next.
     */
    class Step1 extends ClcWizardStepModel {
        private String value1 = "Default value 1";
        private String value2 = "Default value 2";
        private boolean goToStep2a = true;
        private ClcWizardStepView view;

        @Override
        public boolean isCommitable() {
            return true;
        }

        @Override
        public void loadState(State state) {
            super.loadState(state);
            // Each get passes the current field value as the fallback argument.
            value1 = state.get("vkey1", String.class, value1);
            value2 = state.get("vkey2", String.class, value2);
            goToStep2a = state.get("vkeyb", Boolean.class, goToStep2a);
        }

        @Override
        public State saveState() {
            State state = super.saveState();
            state.put("vkey1", value1);
            state.put("vkey2", value2);
            state.put("vkeyb", goToStep2a);
            return state;
        }

        public String getDescription() {
            return "This is step 1";
        }

        public String getShortDescription() {
            return "Step 1";
        }

        /**
         * A checked box leads to the model's single step2a instance and a cleared box to step2b.
         * getModel is cast because only TestWizardModel has these getters.
         */
        public ClcWizardStepModel next() {
            return goToStep2a ? ((TestWizardModel) getModel()).getStep2a() : ((TestWizardModel) getModel())
                    .getStep2b();
        }

        @Override
        public String getUniqueStepID() {
            return "step1";
        }

        @Override
        public ClcWizardStepView getView() {
            // The view is created once per step and cached, so the same components and their
            // contents survive moving back and forth between steps.
            if (view == null) {
                view = new ClcWizardStepView(this) {

                    private JTextField f1;
                    private JTextField f2;
                    private JCheckBox cBox;
                    private StandardLayout ui;

                    public boolean commit() {
                        // The text fields exist only after getUI has run. Before that, commit
                        // leaves the stored values unchanged and still returns true. cBox is
                        // created together with f1 and f2.
                        if (f1 != null && f2 != null) {
                            value1 = f1.getText();
                            value2 = f2.getText();
                            goToStep2a = cBox.isSelected();
                        }
                        return true;
                    }

                    public void updateUI() {
                        // Returns early when either value is null, for example after
                        // setValue1(null). Otherwise it copies the stored values into the
                        // components, which getUI must already have built.
                        if (value1 == null || value2 == null) {
                            return;
                        }
                        f1.setText(value1);
                        f2.setText(value2);
                        cBox.setSelected(goToStep2a);
                    }

                    public JComponent getUI() {
                        // Components are built only once. The updateUI call at the end fills them
                        // from the step's current fields.
                        if (ui == null) {
                            ui = new StandardLayout();
                            f1 = new JTextField();
                            f2 = new JTextField();
                            cBox = new JCheckBox("Go to step 2a");
                            ui.addComps(new JLabel("Enter value 1"), f1);
                            // getManager is called on the enclosing TestAction instance, not on
                            // the view or the step.
                            ui.addComp(new PersistenceStructureBrowser(TestAction.this.getManager()) {

                                private static final long serialVersionUID = 3581038050404513312L;

                                public String getObjectDescription() {
                                    return "Select sequence";
                                }

                                protected MultiSelectRestrictor getMultiSelector() {
                                    return null;
                                }

                            });
                            ui.addComps(new JLabel("Enter value 2"), f2);
                            ui.addComp(cBox);
                            updateUI();
                        }
                        return ui;
                    }

                };
            }
            return view;
        }

        /**
         * @return the value1
         */
        public String getValue1() {
            return value1;
        }

        /**
         * @param value1
         *        the value1 to set
         */
        public void setValue1(String value1) {
            this.value1 = value1;
        }

        /**
         * @return the value2
         */
        public String getValue2() {
            return value2;
        }

        /**
         * @param value2
         *        the value2 to set
         */
        public void setValue2(String value2) {
            this.value2 = value2;
        }

        /**
         * @return the goToStep2a
         */
        public boolean isGoToStep2a() {
            return goToStep2a;
        }

        /**
         * @param goToStep2a
         *        the goToStep2a to set
         */
        public void setGoToStep2a(boolean goToStep2a) {
            this.goToStep2a = goToStep2a;
        }

    }

    /**
     * Shared base for the two alternative second steps: one text value persisted under stateKey,
     * shown in a single text field. Subclasses supply only the description, the step ID and the
     * initial field text.
     */
    private abstract class Step2 extends ClcWizardStepModel {
        private String value = "Step2value"; 
        private String stateKey = "keystep2";
        private ClcWizardStepView view;
        private StandardLayout layout;
        private JTextField textField;

        @Override
        public boolean isCommitable() {
            return true;
        }

        @Override
        public void loadState(State state) {
            super.loadState(state);
            // Step2a and Step2b both read and write the same key string, keystep2.
            value = state.get(stateKey, String.class, value);
        }

        @Override
        public State saveState() {
            State state = super.saveState();
            state.put(stateKey, value);
            return state;
        }

        public ClcWizardStepModel next() {
            // Returns null rather than a further step, for both second steps.
            return null;
        }

        protected abstract String getFieldValue();

        @Override
        public ClcWizardStepView getView() {
            if (view == null) {
                view = new ClcWizardStepView(this) {

                    public boolean commit() {
                        // There is no null check here as there is in Step1, so getUI must have
                        // built textField before commit or updateUI runs.
                        value = textField.getText();
                        return true;
                    }

                    public void updateUI() {
                        textField.setText(value);
                    }

                    public JComponent getUI() {
                        if (layout == null) {
                            layout = new StandardLayout();
                            // The field starts with the subclass text, and the updateUI call two
                            // lines below then sets it to value.
                            textField = new JTextField(getFieldValue());
                            layout.addComp(textField);
                            updateUI();
                        }
                        return layout;
                    }

                };
            }
            return view;
        }

        /**
         * Returns the step's current value, not the key string.
         */
        public String getStateKey() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

    }

    private class Step2a extends Step2 {

        public String getDescription() {
            return "Step 2a";
        }

        @Override
        public String getUniqueStepID() {
            return "step2a";
        }

        @Override
        protected String getFieldValue() {
            return "Step 2 a field";
        }

    }

    private class Step2b extends Step2 {

        public String getDescription() {
            return "Step 2b";
        }

        @Override
        public String getUniqueStepID() {
            return "step2b";
        }

        @Override
        protected String getFieldValue() {
            return "Step 2 b field";
        }

    }

    /**
     * Owns one instance of each step. Step1.next() therefore returns the same Step2a or Step2b
     * object every time, and the finish hook can read values from all three steps.
     */
    abstract class TestWizardModel extends ClcWizardModel {

        private Step1 step1 = new Step1();
        private Step2a step2a = new Step2a();
        private Step2b step2b = new Step2b();

        public TestWizardModel(WorkbenchManager wm, String description) {
            super(wm, description);
        }

        /**
         * Finishing is allowed once the step stack holds at least one entry: size 0 gives false,
         * and 1 or more gives true.
         */
        public boolean isFinishable(ClcStack<ClcWizardStepModel> arg0) {
            return arg0.size() >= 1;
        }

        protected ClcWizardStepModel getFirstStep() {
            return step1;
        }

        public String getDescription() {
            return "Wizard Example";
        }

        public String getStep1Value1() {
            return step1.getValue1();
        }

        public String getStep1Value2() {
            return step1.getValue2();
        }

        public boolean isStep1GoToStep2a() {
            return step1.isGoToStep2a();
        }

        /**
         * getStateKey returns the step's value, so this yields the text last committed or loaded
         * for step 2a.
         */
        public String getStep2aValue() {
            return step2a.getStateKey();
        }

        public String getStep2bValue() {
            return step2b.getStateKey();
        }

        /**
         * @return the step1
         */
        public Step1 getStep1() {
            return step1;
        }

        /**
         * @return the step2a
         */
        public Step2a getStep2a() {
            return step2a;
        }

        /**
         * @return the step2b
         */
        public Step2b getStep2b() {
            return step2b;
        }
    }

}
