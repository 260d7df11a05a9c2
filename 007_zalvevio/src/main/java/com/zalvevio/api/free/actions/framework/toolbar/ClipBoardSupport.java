package com.zalvevio.api.free.actions.framework.toolbar;

import javax.swing.ActionMap;

/**
 * Helper class to facilitate the handling of the ability to copy, cut,  paste or delete objects or text selections in
 * a general way.
 *   
 *   Basic usage: Call {@code isX} to check if a string, similar to an action command string,  denotes a particular 
 * operation: 
 * <ul>
 * <li>{@code isCopy}, {@code isCut}, {@code isPaste}: JComponent map actions for standard {@link javax.swing.TransferHandler}'s.
 * <li>{@code isDelete}: Often used for a more specific delete operation. 
 * </ul>
 * 
 */
public final class ClipBoardSupport {
   /**
    * Not allowed to instantiate - only static methods. 
    */
   private ClipBoardSupport() {
   }
   
   // String key values: Shortcut interpretation for {@link JComponent}'s.
   
   public static boolean isCopy(String actionID){
      // equals is called on the constant, so a null actionID gives false.
      return ClipBoardAction.KEYID_COPY.equals(actionID);
   }
   
   public static boolean isCut(String actionID){
      return ClipBoardAction.KEYID_CUT.equals(actionID);
   }
   
   public static boolean isPaste(String actionID){      
      return ClipBoardAction.KEYID_PASTE.equals(actionID);
   }
   
   public static boolean isDelete(String actionID){
      return ClipBoardAction.KEYID_DELETE.equals(actionID);
   }

   /**
    * Can be used with isCopy, isCut and etc. to answer if a cut/copy/paste/delete has been requested that can be handled.
    * 
    * @param canCopy True if copy is possible
    * @param canCut True if cut is possible
    * @param canPaste True if paste is possible
    * @param canDelete True if delete is possible
    * @param actionID The {@code String} identifier of the action, e.g. {@code ActionEvent.getActionCommand()}.
    * 
    * @return True if an action was requested resulting in a cut, a copy, paste or delete
    */
   public static boolean getCanDoOperation(boolean canCopy, boolean canCut, boolean canPaste, boolean canDelete, String actionID){
      // True only if actionID names an operation that is also allowed. For example canCopy=true
      // with a paste ID gives false.
      return (canCopy && isCopy(actionID)) 
                 || (canCut && isCut(actionID)) 
                 || (canPaste && isPaste(actionID))
                 || (canDelete && isDelete(actionID));
   }
         
   /**
    * Removes actions for cut and past in map, optionally to include a copy action also, frequently used as a preparation 
    * previous to adding new cut, copy, paste,  delete actions.
    */  
   public static void removeClipActions(ActionMap actionMap, boolean copyToo) {
      // A null map is ignored.
      if (null != actionMap) {
         // DISABLED_ACTION instead of null, because put with null removes the key and a parent
         // map's action would show through. getActionFromMap still treats it as absent.
         actionMap.put(ClipBoardAction.KEYID_CUT, ClipBoardAction.DISABLED_ACTION);
         actionMap.put(ClipBoardAction.KEYID_PASTE, ClipBoardAction.DISABLED_ACTION);
         if (copyToo)
            actionMap.put(ClipBoardAction.KEYID_COPY, ClipBoardAction.DISABLED_ACTION);
      }
   }      
}
