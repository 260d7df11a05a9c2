/*
 * Runnable whose run method does nothing.
 */
package com.zalvevio.api.free.algorithm;

class AlgoAction$AlgoProcess$6 implements Runnable {
   final AlgoAction.AlgoProcess this$1;

   AlgoAction$AlgoProcess$6(AlgoAction.AlgoProcess process) {
      this.this$1 = process;
   }

   public void run() {
   }
}
