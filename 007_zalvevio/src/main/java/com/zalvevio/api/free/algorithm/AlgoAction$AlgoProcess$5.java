/*
 * Opens an algorithm's output objects once it finishes, and saves any that cannot be opened. call
 * raises the usage count of each output object without a parent before anything else. Objects for
 * which getEditorsForObject finds no editors are passed to openObjects. Objects that come back
 * unopened are saved directly if they have a parent. Parentless ones go to SaveAsPanel.doSave.
 * Each path releases the parentless counts, except for objects handed to doSave, whose counts the
 * AlgoAction$AlgoProcess$5$1 handler releases.
 */
package com.zalvevio.api.free.algorithm;

import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.SaveAsPanel;
import com.zalvevio.api.free.gui.dialog.ClcMessages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

class AlgoAction$AlgoProcess$5 implements Callable<Object> {
   final List val$out;
   final AlgoSaveWizardStepModel val$algoSaveWizardStepModel;
   final AlgoAction.AlgoProcess this$1;

   AlgoAction$AlgoProcess$5(AlgoAction.AlgoProcess process, List out, AlgoSaveWizardStepModel algoSaveWizardStepModel) {
      this.this$1 = process;
      this.val$out = out;
      this.val$algoSaveWizardStepModel = algoSaveWizardStepModel;
   }

   /**
    * Lowers the usage count once per list entry, so an object listed twice is released twice.
    */
   private void decreaseUsage(List<ClcObject> objects) {
      Iterator iterator = objects.iterator();

      while(iterator.hasNext()) {
         ClcObject object = (ClcObject)iterator.next();
         object.decreaseUsage();
      }

   }

   public Object call() throws Exception {
      this.this$1.progressMeasurer.setCurrentActivity("Opening results");
      // Only the keys are used, with null values, so the map acts as a set and an object repeated
      // in the output is offered for opening once.
      HashMap withoutEditors = new HashMap();
      ArrayList parentless = new ArrayList();
      Iterator outIterator = this.val$out.iterator();

      while(outIterator.hasNext()) {
         ClcObject object = (ClcObject)outIterator.next();
         if(object.getParent() == null) {
            parentless.add(object);
            object.increaseUsage();
         }

         Collection editors = AlgoAction.getEditorsForObject(object, this.this$1.this$0.manager);
         if(editors.isEmpty()) {
            withoutEditors.put(object, (Object)null);
         }
      }

      // objects that could not be opened are saved instead
      Collection notOpened = this.this$1.this$0.openObjects(withoutEditors.keySet(), this.val$algoSaveWizardStepModel);
      // Everything opened, so every count raised above is released and nothing is saved.
      if(notOpened.isEmpty()) {
         this.decreaseUsage(parentless);
         return null;
      } else {
         ClcMessages.showError(this.this$1.this$0.manager.getCurrentMainFrame(), "Could not open elements", "An error occurred while opening elements. Click OK to save instead.");
         ArrayList toSave = new ArrayList();
         Iterator notOpenedIterator = notOpened.iterator();

         while(notOpenedIterator.hasNext()) {
            ClcObject object = (ClcObject)notOpenedIterator.next();
            // Parentless objects are collected for the SaveAsPanel path, while objects with a
            // parent are saved in place.
            if(object.getParent() == null) {
               toSave.add(object);
            } else {
               object.save();
            }
         }

         // Every unopened object had a parent and was already saved, so all parentless counts can
         // be released now.
         if(toSave.isEmpty()) {
            this.decreaseUsage(parentless);
            return null;
         } else {
            // For example, with parentless {A, B} and toSave {B}, A is released here and B only
            // after its save finishes. Without removeAll, B would be released twice.
            parentless.removeAll(toSave);
            this.decreaseUsage(parentless);
            SaveAsPanel.doSave(this.this$1.this$0.manager.getCurrentMainFrame(), (ClcObject[])toSave.toArray(new ClcObject[toSave.size()]), this.this$1.this$0.manager, new AlgoAction$AlgoProcess$5$1(this), NullActivity.INSTANCE);
            return null;
         }
      }
   }
}
