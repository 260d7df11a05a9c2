/*
 * Reports every position in any requested interval as covered, and returns null for its name,
 * short name, id and blob shape.
 */
package com.zalvevio.gene.editors.primer.info;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.gene.editors.primer.PrimerEditorCommonModel;

import java.awt.Shape;
import java.util.Arrays;

/**
 * This class does not do anything really interesting. The calcBooleanInterval method is overridden to make every
 * primer be present.
 */
public class IsCoveredDataProvider extends AbstractBinaryLazyDataProvider {
   public IsCoveredDataProvider(PrimerEditorCommonModel editorModel) {
      super(editorModel);
   }

   /**
    * Ignores the sequence and the length and returns end - start entries, all true.
    */
   protected boolean[] calcBooleanInterval(Sequence sequence, int start, int end, int length) throws PersistenceException {
      boolean[] res = new boolean[end - start];
      Arrays.fill(res, true);
      return res;
   }

   public String getName() {
      return null;
   }

   public String getShortName() {
      return null;
   }

   public String getId() {
      return null;
   }

   public Shape getBlobShape() {
      return null;
   }
}
