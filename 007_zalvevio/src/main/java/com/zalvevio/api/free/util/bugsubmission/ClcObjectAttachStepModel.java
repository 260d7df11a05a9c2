/*
 * Wizard step that lets the user pick workspace elements to attach to a bug report and choose
 * whether to attach them at all. The model lazily creates one inner view. That view's getUI builds
 * a checkbox above a multi-select panel whose restrictor rejects folders and caps the combined
 * file size. commit copies the checkbox state and the selection back into doAttach and objectList.
 * The select panel is stored on the model itself, so stepEntered and stepExited can register and
 * deregister it, but only after getUI has built it.
 */
package com.zalvevio.api.free.util.bugsubmission;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.project.FolderObject;
import com.zalvevio.api.free.gui.components.DefaultMultiSelectRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectPanel;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectSettings;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

class ClcObjectAttachStepModel extends ClcWizardStepModel {

    /**
     * 52,428,800 bytes; the restriction text divides it by 1024*1024 to show 50.
     */
    private static final long MAXIMUM_ATTACHMENT_SIZE = 50L * 1024L * 1024L; // 50 MB

    /**
     * Created inside the view's getUI and null until then, so the register, deRegister and cleanup
     * calls below are guarded against null.
     */
    private MultiSelectPanel selectPanel;
    private ClcWizardStepView view = null;
    private ClcObject[] objectList = null;
    private boolean doAttach = false;

    public String getUniqueStepID() {
        return "clcobject_attach_step";
    }

    /**
     * Created on first request and reused afterwards, so the UI state survives moving back and
     * forth between steps.
     */
    public ClcWizardStepView getView() {
        if (view == null) {
            view = new ClcObjectAttachStepView(this);
        }
        return view;
    }

    public ClcObject[] getObjectList() {
        return objectList;
    }

    public ClcWizardStepModel next() {
        return null;
    }

    protected void stepEntered() {
        super.stepEntered();
        if (selectPanel != null) {
            selectPanel.register();
        }
    }

    protected void stepExited() {
        super.stepExited();
        if (selectPanel != null) {
            selectPanel.deRegister();
        }
    }

    public void setObjectList(ClcObject[] objectList) {
        this.objectList = objectList;
    }

    /**
     * The view in turn cleans up the select panel, so both are released through this one call.
     */
    public void cleanup() {
        super.cleanup();
        if (view != null) {
            view.cleanup();
        }
    }

    public boolean getDoAttach() {
        return doAttach;
    }

    public String getDescription() {
        return "Attach elements";
    }

    public void setDoAttach(boolean doAttach) {
        this.doAttach = doAttach;
    }

    private class ClcObjectAttachStepView extends ClcWizardStepView {

        private JPanel panel = null;
        private JCheckBox attachBox;

        public ClcObjectAttachStepView(ClcWizardStepModel model) {
            super(model);
        }

        /**
         * Relies on getUI having run, since attachBox and selectPanel are only created there;
         * commit always reports success.
         */
        public boolean commit() {
            ClcObjectAttachStepModel model = (ClcObjectAttachStepModel) getModel();
            model.setDoAttach(attachBox.isSelected());
            model.setObjectList(selectPanel.getSelectedObjects());
            return true;
        }

        public void updateUI() {
        }

        public void cleanup() {
            super.cleanup();
            if (selectPanel != null) {
                selectPanel.cleanup();
            }

        }

        public JComponent getUI() {
            if (panel == null) {
                panel = new JPanel();
                attachBox = new JCheckBox("Attach elements to Bug Report");

                // Set up the MultiSelectPanel for  elements.
                WorkbenchManager manager = getModel().getModel().getManager();
                // The restriction text is computed from the constant, so 50L * 1024 * 1024 bytes /
                // (1024 * 1024) yields "Maximum 50MB of total data and no folders!".
                MultiSelectRestrictor allR = new DefaultMultiSelectRestrictor() {

                    public String getRestrictionDescription() {
                        return String.format("Maximum %dMB of total data and no folders!", MAXIMUM_ATTACHMENT_SIZE/(1024*1024));
                    }

                    // The check is strictly less than, so with 30 MB already selected a 20 MB
                    // candidate gives exactly 50 MB and is refused, while a 19 MB candidate is
                    // allowed.
                    public boolean canAddObject(ClcObject[] currentSelectedObjects, ClcObject candidateObject) {
                        return !(candidateObject instanceof FolderObject) &&
                                getTotalSizeOf(currentSelectedObjects) + getTotalSizeOf(candidateObject) < MAXIMUM_ATTACHMENT_SIZE;
                    }

                    public boolean verifySelection(ClcObject[] selectedObjects) {
                        return true;
                    }

                    public ClcIcon getIcon() {
                        return EmptyIcon.getInstance();
                    }
                };
                MultiSelectSettings settings = MultiSelectSettings.begin(allR, "Select elements to attach").done();
                // Anonymous subclass so that adding objects also ticks the attach checkbox.
                selectPanel = new MultiSelectPanel(manager, settings) {
                    private static final long serialVersionUID = -7753814951942541306L;

                    @Override
                    protected void objectsAdded(List<ClcObject> objects) {
                        super.objectsAdded(objects);
                        // Adding elements implies the user wants them sent, but the box stays
                        // editable and can be cleared again before commit.
                        attachBox.setSelected(true);
                    }
                };

                panel.setLayout(new BorderLayout());
                panel.add(attachBox, BorderLayout.NORTH);
                panel.add(selectPanel, BorderLayout.CENTER);
            }
            return panel;
        }
    }

    /**
     * Sizes of zero or below are dropped by the filter, so an object reporting -1 adds nothing to
     * the total; an empty array sums to 0.
     */
    private long getTotalSizeOf(ClcObject... selectedObjects) {
        return Arrays.stream(selectedObjects).mapToLong(x -> x.getObjectHolder().getFileSize()).filter(x -> x > 0).sum();
    }
}
