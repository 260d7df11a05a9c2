package com.zalvevio.gene.editors.primer;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceEditorModel;

/**
 * The region identifiers are plain text, so anything keyed on them depends on their exact wording.
 * getPrimerEngine is narrowed to the sequence engine.
 */
public interface PrimerEditorModel extends SequenceEditorModel, PrimerEditorCommonModel {

   /** The identifier string for forward primer regions */
   String FORWARD = "Forward primer region";
   /** The identifier string for reverse primer regions */
   String REVERSE = "Reverse primer region";
   /** The identifier string for forward inner primer regions */
   String FORWARD_INNER = "Forward inner primer region";
   /** The identifier string for reverse inner primer regions */
   String REVERSE_INNER = "Reverse inner primer region";
   /** The identifier string for forward TaqMan probe primer regions */
   String FORWARD_TAQMAN = "Forward TaqMan probe region";
   /** The identifier string for reverse TaqMan probe primer regions */
   String REVERSE_TAQMAN = "Reverse TaqMan probe region";
   /** The identifier string for regions that should not be used with primers */
   String NONPRIMER = "No primers";
   /** The identifier string for the region to be amplified */
   String AMPLIFICATION_REGION = "Region to amplify";
   /** The identifier string for the TaqMan primer/probe region */
   String AMPLIFICATION_TAQMAN_REGION = "TaqMan primer/probe region";

   /** Returns the primer sequence engine used with this editor model
    *
    * @return the primer sequence engine
    */
   PrimerSequenceEngine getPrimerEngine();

}
