/*
 * Wizard step in which the user picks a folder for a new object through a save panel. The panel is
 * created lazily the first time the view's UI is requested. Its selection callback marks the step
 * committable and notifies listeners. Until the panel exists, the accessors return defaults and
 * the enter and exit hooks skip registration.
 */
package com.zalvevio.framework.components.dynamic_wizard.createobject;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.SaveAsPanel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import javax.swing.JComponent;

public class SaveToProjectStep extends ClcWizardStepModel{
    
    private ClcWizardStepView view = null;
    private SaveAsPanel panel = null;
    /**
     * Set only by ProjectSavePanel.nodeSelected; true while the panel reports a non-null
     * selection.
     */
    boolean committable = false;
    private final boolean createFolders;
    /**
     * Read only when the panel is created, so setObjectName takes effect only if called before the
     * view's UI is first requested.
     */
    private String objectName = "Unnamed";

    public SaveToProjectStep(){
        createFolders = false;
    }

    @Override
    public void cleanup(){
        super.cleanup();
        if(panel!=null){
            panel.cleanNavigators();
            panel.cleanup();
        }
    }

    @Override
    public boolean isCommitable(){
        return committable;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getDescription() {
        return "Save in folder";
    }

    public ClcWizardStepModel next() {
        // Returns null, so this step names no following step.
        return null;
    }

    @Override
    public String getUniqueStepID() {
        return "save_to_project_step";
    }
    

    /*package*/ class ProjectSavePanel extends SaveAsPanel{
        private static final long serialVersionUID = -242745647224670106L;

        /*package*/ ProjectSavePanel(WorkbenchManager manager, boolean createFolders, String nodeName) {
            super(manager,createFolders,nodeName);
        }

        @Override
        protected void nodeSelected(Class<?>[] classes) {
            super.nodeSelected(classes);
            // A non-null class array makes the step committable and a null one clears it;
            // listeners are notified in both cases.
            SaveToProjectStep.this.committable = (classes != null);
            SaveToProjectStep.this.fireModelChanged();
        }
    }

    public String getSelectedName(){
        // These accessors return placeholder results while the panel has not been built.
        if(panel!=null)
        {
            return panel.getSelectedName();
        }
        return "NA";
    }

    public void addObject(ClcObject object){
        if(panel!=null)
        {
           panel.addObjectToSelectedNode(object, null);
        }
    }

    public ClcObject[] getSelectedObjects(){
        if(panel!=null)
        {
            return panel.getSelectedObjects();
        }
        return null;
    }

    private SaveAsPanel createPanel(boolean createFolders){
        return new ProjectSavePanel(getModel().getManager(),createFolders,objectName);
    }

    @Override
    protected void stepEntered() {
        super.stepEntered();
        if(panel!=null)
            panel.register();
    }

    @Override
    protected void stepExited() {
        super.stepExited();
        if(panel!=null)
            panel.deRegister();        
    }

    @Override
    public ClcWizardStepView getView() {
        if(view ==null){
           view = new ClcWizardStepView(this) {
               @Override
               public boolean commit(){
                   return true;
               }
               @Override
               public void updateUI() {}

               @Override
               public JComponent getUI() {
                   // The first call builds the panel with the current objectName and with
                   // createFolders, which the constructor fixes at false.
                   if(panel == null){
                       panel = createPanel(createFolders);
                   }
                   return panel;
               }
           };
        }
        return view;
    }


}
