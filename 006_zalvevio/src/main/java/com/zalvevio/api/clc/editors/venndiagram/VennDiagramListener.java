package com.zalvevio.api.clc.editors.venndiagram;

/**
 * The listener for updates in the Venn diagram
 */
public interface VennDiagramListener {

   /**
    * Method to call when the diagram updates
    */
   void diagramUpdated();
}
