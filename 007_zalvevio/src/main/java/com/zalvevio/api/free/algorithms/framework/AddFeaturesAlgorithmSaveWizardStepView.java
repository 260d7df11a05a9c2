/*
 * Shows one checkbox per modification description and then one per creation description, grouped
 * under "Output options", and keeps them in step with the model in both directions. Each box
 * stores its array position in the "index" client property, and a listener shared by its group
 * reads that property to tell the model which flag to change. suppressEvents keeps the listeners
 * from writing back to the model while the view itself reselects the boxes from model state.
 */
package com.zalvevio.api.free.algorithms.framework;

import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

final class AddFeaturesAlgorithmSaveWizardStepView
         extends  AlgorithmSaveWizardStepView {
    
    private final JCheckBox[] modificationCheckBoxes;
    private final JCheckBox[] creationCheckBoxes;
    /**
     * True only while updateUIInternal copies model state into the boxes.
     */
    private boolean suppressEvents=false;
    
    public AddFeaturesAlgorithmSaveWizardStepView(AlgorithmSaveWizardStepModel model) {
        super(model);
        StandardLayout l=new StandardLayout();
         ClcWizardStepModel n=getModel();
         // The cast relies on the model being the add-features step model; that model's createView
         // passes itself here.
         final AddFeaturesAlgorithmSaveWizardStepModel saveModel = (AddFeaturesAlgorithmSaveWizardStepModel) n;
         String[] modificationDescriptions=saveModel.getModificationDescriptions();
         modificationCheckBoxes=new JCheckBox[modificationDescriptions.length];
         ItemListener modificationItemListener=new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (!suppressEvents) {
                    JCheckBox source = (JCheckBox) e.getSource();
                     // Reads back the Integer stored in the loop below and unboxes it to the flag
                     // position.
                     int index=(Integer)source.getClientProperty("index");
                    saveModel.setWillModifyObject(index, e.getStateChange()==ItemEvent.SELECTED);
                }
            }         
        };
         // The flag and tooltip arrays are indexed with the same i as the descriptions, so they
         // need at least as many entries as there are descriptions.
         for (int i=0; i<modificationCheckBoxes.length; i++) {
             modificationCheckBoxes[i]=new JCheckBox(modificationDescriptions[i]);
             // The initial selection is set before the listener is added, so it sends nothing to
             // the model.
             modificationCheckBoxes[i].setSelected(saveModel.getWillModifyObjects()[i]);
             modificationCheckBoxes[i].putClientProperty("index", i);
             modificationCheckBoxes[i].addItemListener(modificationItemListener);
             modificationCheckBoxes[i].setToolTipText(saveModel.getModificationDescriptionsToolTipText()[i]);
             l.addComp(modificationCheckBoxes[i]);
         }
         creationCheckBoxes=new JCheckBox[saveModel.getCreationDescriptions().length];
         ItemListener creationItemListener=new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (!suppressEvents) {
                    JCheckBox source = (JCheckBox) e.getSource();
                     int index=(Integer)source.getClientProperty("index");
                    saveModel.setWillCreateObject(index, e.getStateChange()==ItemEvent.SELECTED);
                }
             }
        };
         for (int i=0; i<creationCheckBoxes.length; i++) {
             creationCheckBoxes[i]=new JCheckBox(saveModel.getCreationDescriptions()[i]);
             creationCheckBoxes[i].setSelected(saveModel.getWillCreateObjects()[i]);
             creationCheckBoxes[i].putClientProperty("index", i);
             creationCheckBoxes[i].addItemListener(creationItemListener);
             creationCheckBoxes[i].setToolTipText(saveModel.getCreationDescriptionsToolTipText()[i]);
             l.addComp(creationCheckBoxes[i]);
         }
         panel.addComponentGroupAbove("Output options", l);        
        // Runs with events suppressed and reselects each box from the model's current flags.
        updateUIInternal();
    }
    
    private void  updateUIInternal() {
        final AddFeaturesAlgorithmSaveWizardStepModel saveModel = (AddFeaturesAlgorithmSaveWizardStepModel) getModel();
        // setSelected fires itemStateChanged when the state changes. Without this flag, each
        // change made here would call the model's setter and fire another model change.
        this.suppressEvents=true;
        for (int i=0; i<modificationCheckBoxes.length; i++) {
            modificationCheckBoxes[i].setSelected(saveModel.getWillModifyObjects()[i]);
        }
        for (int i=0; i<creationCheckBoxes.length; i++) {
            creationCheckBoxes[i].setSelected(saveModel.getWillCreateObjects()[i]);
        }
        this.suppressEvents=false;        
    }
    
    /**
     * The base view refreshes first, then the checkboxes are resynced from the model.
     */
    public void   updateUI() {
        super.updateUI();  
        updateUIInternal();
        
    }
    
}
