package com.zalvevio.gene.editors.primer.info;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

/**
 * This interface extends BinaryLazyDataProvider and allows for getting valued data also.
 */
public interface LimitedDataProvider extends BinaryLazyDataProvider {
   /**
    * Get the value of a primer at a specific position and primer length.
    */
   double getValue(Sequence sequence, int start, int length, String type);

   /**
    * Get the value of a primer at a specific position and primer length.
    */
   double getValue(Sequence sequence, int start, int length);

   /**
    * @return the minimum possible limit for this type of data
    */
   double getMinimumLimit(Sequence sequence);

   /**
    * @return the maximum possible limit for this type of data
    */
   double getMaximumLimit(Sequence sequence);

   /**
    * @return the smallest allowed value to be shown for this type of data
    */
   double getMinimum();

   /**
    * @return the largest allowed value to be shown for this type of data
    */
   double getMaximum();

   /**
    * Short label for the data, such as "Tm" or "G/C" in these providers. Keep it brief; the full
    * label comes from getName.
    */
   String getShortName();
}
