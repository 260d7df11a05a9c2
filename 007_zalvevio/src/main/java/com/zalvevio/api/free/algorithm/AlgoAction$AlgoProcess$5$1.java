/*
 * Save callback that runs the base handler's behaviour, then releases one usage count on the
 * object, both when saving succeeds and when it fails.
 */
package com.zalvevio.api.free.algorithm;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.framework.navigation.CanSaveObject;

class AlgoAction$AlgoProcess$5$1 extends CanSaveObject.SaveHandler {
   final AlgoAction$AlgoProcess$5 this$2;

   AlgoAction$AlgoProcess$5$1(AlgoAction$AlgoProcess$5 outer) {
      this.this$2 = outer;
   }

   /**
    * The count released here is the one taken in AlgoAction$AlgoProcess$5.call for a parentless
    * object that was then passed to SaveAsPanel.doSave.
    */
   public void savingFailed(ClcObject object) {
      super.savingFailed(object);
      object.decreaseUsage();
   }

   public void objectSaved(ClcObject object) {
      super.objectSaved(object);
      object.decreaseUsage();
   }
}
