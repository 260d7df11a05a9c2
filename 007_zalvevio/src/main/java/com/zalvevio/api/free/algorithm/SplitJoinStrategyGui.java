/*
 * Abstract split-join strategy that creates its GuiInstance panel lazily on first use and keeps
 * it. Subclasses supply the panel through createGui and read split parameters from a panel in
 * getSplitParameters.
 */
package com.zalvevio.api.free.algorithm;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;

import javax.swing.JPanel;

public abstract class SplitJoinStrategyGui {
   private SplitJoinStrategyGui.GuiInstance guiInstance;

   /**
    * Reads from the panel it is given, not from the cached one held in guiInstance.
    */
   public abstract AlgoParameters getSplitParameters(SplitJoinStrategyGui.GuiInstance gui);

   protected abstract SplitJoinStrategyGui.GuiInstance createGui();

   public final void enableGui(boolean enabled) {
      this.getGui().setEnabled(enabled);
   }

   /**
    * The first call builds the panel with createGui and caches it, and later calls return that
    * same panel. So enableGui also creates the panel if none exists yet.
    */
   public final SplitJoinStrategyGui.GuiInstance getGui() {
      if(this.guiInstance == null) {
         this.guiInstance = this.createGui();
      }

      return this.guiInstance;
   }

   public abstract static class GuiInstance extends JPanel {
      private static final long serialVersionUID = 5337376099406669017L;

      public abstract AlgoParametersInterpreter getAlgoParametersInterpreter();

      public abstract void setEnabled(boolean enabled);
   }
}
