/*
 * Extracts a profile for each input over every region of a feature track and writes each profile
 * set into its own graphlet track. The builder keeps its own mode, bin count and bin size, and
 * overrides the base getters so that filter-derived values are never used; its validate replaces
 * the base one, so no filter is needed. call() walks the input types in order, gives each type the
 * next run of bounded inputs as wide as its output size, streams profiles into a sink for one
 * track, and attaches history to each finished track.
 */
package com.zalvevio.genomics.base.algo.peakshape.tools;

import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInput;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputType;
import com.zalvevio.api.clc.algo.peakshape.PKSSaveGraphletBuilder;
import com.zalvevio.api.clc.algo.peakshape.PKSTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrackBuilder;
import com.zalvevio.genomics.base.algo.peakshape.GraphletTrackSink;
import com.zalvevio.genomics.base.algo.peakshape.ProfileExtractionTools;

import java.util.List;

public class SaveGraphletBuilderImpl extends PeakShapeBuilderBase<PKSSaveGraphletBuilder> implements PKSSaveGraphletBuilder {

   private List<PKSBoundedInputType> inputTypes = null;
   private FeatureTrack regions = null;
   /**
    * Shadows the base mode; the getMode override returns this field, so the base filter setters do
    * not affect extraction.
    */
   private PKSTools.Mode mode = null;
   private int binCount = 0;
   private int binSize2 = 0;

   public SaveGraphletBuilderImpl() {
      super("Saving graphlet");
   }

   @Override
   public PKSSaveGraphletBuilder build() {
      return this;
   }

   /**
    * REGION mode rescales each region into nBins, so no bin size is needed.
    */
   @Override
   public PKSSaveGraphletBuilder extractResize(int nBins) {
      binCount = nBins;
      mode = PKSTools.Mode.REGION;
      return this;
   }

   @Override
   public PKSSaveGraphletBuilder extractAroundCenter(int nBins, int binSize) {
      binCount = nBins;
      binSize2 = binSize;
      mode = PKSTools.Mode.FIXED_AROUND_CENTER;
      return this;
   }

   /**
    * The types are matched to the inputs in order, each type taking getOutputSize consecutive
    * bounded inputs.
    */
   @Override
   public PKSSaveGraphletBuilder input(List<PKSBoundedInput> boundedInputs, List<PKSBoundedInputType> types) {
      super.input(boundedInputs);
      inputTypes = types;
      return this;
   }

   @Override
   int getSize() {
      return binCount;
   }

   @Override
   PKSTools.Mode getMode() {
      return mode;
   }

   @Override
   int getBinSize() {
      return binSize2;
   }

   @Override
   public PKSSaveGraphletBuilder regions(FeatureTrack regions) {
      this.regions = regions;
      return this;
   }

   /**
    * Only regions, mode and the bin settings are checked here, so a builder with no filter passes.
    */
   @Override
   void validate() {
      Null.check(regions, mode);
      if (binCount <= 0) {
         throw new IllegalStateException();
      }
      if (!PKSTools.Mode.REGION.equals(mode) && binSize2 == 0) {
         throw new IllegalStateException();
      }
      if (getActivity() == null) {
         activity(NullActivity.INSTANCE);
      }
      // Without explicit types, each bounded input is treated as a one-output graph track, giving
      // one graphlet track per input.
      if (inputTypes == null) {
         inputTypes = CreateList.of();
         for (int i = 0; i < getInputs().size(); ++i) {
            inputTypes.add(PeakShapeInputType.GRAPH_TRACK);
         }
      }
   }

   @Override
   public List<GraphletTrack> call() throws InterruptedException {
      validate();
      if (!Null.isEmpty(getActivityName())) {
         getActivity().setCurrentActivity(getActivityName());
      }
      TrackFactory factory = FactoryManager.getInstance().getTrackFactory();
      final Genome genome = regions.getGenome();
      // i is the index of the first bounded input for the current type, and it advances by that
      // type's output size.
      int i = 0;
      final List<GraphletTrack> result = CreateList.of();
      for (final PKSBoundedInputType inputType : inputTypes) {
         final String label = getInputs().get(i).getName();
         // Each track is named after the builder name and the label of its type's first input; a
         // builder named P with input X gives "P - X".
         GraphletTrackBuilder builder = factory.createGraphletTrackBuilder(getName2() + " - " + label, genome);
         GraphletTrackSink sink = new GraphletTrackSink(builder, inputType, getSize());
         // For example, types [CHIP_SEQ_FWD_REV, GRAPH_TRACK] over 3 inputs pass inputs 0–1 and
         // then input 2; each pass gets an equal 1/n share of the progress.
         ProfileExtractionTools.extractProfiles(getInputs().subList(i, i + inputType.getOutputSize()), regions, sink, getActivity().getChildActivity(1.0 / inputTypes.size()));
         GraphletTrack track = builder.finish();
         AlgoHistoryWriter.addEnrichedHistory(track, getHistory(), getIgnoredKeys());
         result.add(track);
         i += inputType.getOutputSize();
      }
      return result;
   }
}
