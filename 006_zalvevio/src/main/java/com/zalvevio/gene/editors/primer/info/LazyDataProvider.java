package com.zalvevio.gene.editors.primer.info;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

/**
 * Interface to be used to provide data about a specific feature.
 */
public interface LazyDataProvider {
   /**
    * Check if data is available.
    */
   boolean isDataAvailable();

   /**
    * Recalculate all the data.
    */
   void recalculateData();

   /**
    * @return the name of the data - fx 'melting temperature'
    */
   String getName();

   /**
    * @return a short name for the data - fx 'melt. temp.'
    */
   String getShortName();

   /**
    * @return a unique identifier for the data fx 'PrimerMeltingTempInfoDataProvider'.
    */
   String getId();

   /**
    * @return true, if the position is covered by the type specified (fx covered by a forward primer).
    */
   boolean isCoveredByType(Sequence sequence, int start, int end, String aType);

   /**
    * @return a count of the number of times the position are covered by that feature.
    */
   int getFeatureCount(Sequence sequence, int start, int end);

   /**
    * @return <code>true</code> if the position is covered by feature annotations (they must be well defined) with the type
    * specified by the getType function.
    */
   boolean isWelldefined(Sequence sequence, int start, int end);

   /**
    * @return a more specific name for the data provided - this is used to identify different primers according to their type.
    * If, for instance forward and reverse primers are annotated, these types can be returned by this function.
    */
   String getType(Sequence sequence, int start, int end);
}
