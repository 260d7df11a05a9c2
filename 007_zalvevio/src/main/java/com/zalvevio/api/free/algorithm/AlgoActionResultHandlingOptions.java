/*
 * Toggles logging and opening results for workbench-run algorithm actions.
 */
package com.zalvevio.api.free.algorithm;

public interface AlgoActionResultHandlingOptions {
   void setMakeLog(boolean makeLog);

   void openResultIfWorkbenchExecution();
}
