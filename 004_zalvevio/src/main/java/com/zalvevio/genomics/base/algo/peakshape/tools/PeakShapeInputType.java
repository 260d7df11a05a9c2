/*
 * Defines the kinds of object that can feed a peak-shape run, and turns each into bounded inputs.
 * Each constant states how many objects it consumes and how many bounded inputs it yields, tests
 * the first object's type, gives one color per output and a baseline. computeOutput appends
 * results to the shared PeakShapeInputMapping: ChIP-seq kinds add a statistics object and then the
 * normalized inputs built from it, while coverage and graph tracks add only bounded inputs.
 * inputCompatible is the gate to call before computeOutput, since computeOutput itself casts and
 * indexes without checking.
 */
package com.zalvevio.genomics.base.algo.peakshape.tools;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputTools;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputType;
import com.zalvevio.api.clc.algo.peakshape.PKSChIPSeqStats;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;

import java.awt.Color;

/**
 * Types of objects that can be inputs to peak shape. These generate bounded inputs
 */
public enum PeakShapeInputType implements PKSBoundedInputType {

   /**
    * Consumes one read mapping and yields two bounded inputs, matching its two colors.
    */
   CHIP_SEQ_FWD_REV("ChIP-seq Forward and Reverse", 1, 2) {

      @Override
      public boolean accepts(ClcObject... inputs) {
         return inputs[0] instanceof ReadMappingObject;
      }

      @Override
      public Color[] getColors() {
         return new Color[]{new Color(0, 200, 0), new Color(200, 0, 0)};
      }

      // Stats are computed first because the normalization call takes them, and they are kept in
      // mapping.stats alongside the outputs.
      @Override
      void computeOutput(final PeakShapeInputMapping mapping, final Activity act, final ClcObject... input) throws InterruptedException, AlgoException {
         final ClcObject in = input[0];
         final ReadMappingTools.ReadMappingAndGenome t = ReadMappingTools.asReadMappingAndGenome(IterableTools.getSingletonIterable(in));
         final PKSChIPSeqStats stats = new PKSChIPSeqStats();
         final String name = in.getName();
         stats.computeStats(t.readMapping, t.genome, name, act);
         mapping.stats.add(stats);
         // addAll is used because this normalization returns several inputs, one per declared
         // output.
         mapping.boundedInputs.addAll(PKSBoundedInputTools.getNormalizedChIPSeqReadMapping(t.readMapping, t.genome, stats, name));
      }
   },
   /**
    * Uses the same stats as the two-output kind but adds a single aligned bounded input.
    */
   CHIP_SEQ_ALIGNED("ChIP-seq aligned", 1, 1) {

      @Override
      public boolean accepts(ClcObject... inputs) {
         return inputs[0] instanceof ReadMappingObject;
      }

      @Override
      public Color[] getColors() {
         return new Color[]{ColorTools.getDarker(ColorTools.GRAPH)};
      }

      @Override
      void computeOutput(final PeakShapeInputMapping mapping, final Activity act, final ClcObject... input) throws InterruptedException, AlgoException {
         final ClcObject in = input[0];
         final ReadMappingTools.ReadMappingAndGenome t = ReadMappingTools.asReadMappingAndGenome(IterableTools.getSingletonIterable(in));
         final PKSChIPSeqStats stats = new PKSChIPSeqStats();
         final String name = in.getName();
         stats.computeStats(t.readMapping, t.genome, name, act);
         mapping.stats.add(stats);
         mapping.boundedInputs.add(PKSBoundedInputTools.getNormalizedAlignedChIPSeqReadMapping(t.readMapping, t.genome, stats, name));
      }
   },
   /**
    * Uses raw coverage with no ChIP-seq stats, so mapping.stats gains nothing for this kind.
    */
   MAPPING_COVERAGE("Mapping coverage", 1, 1) {

      @Override
      public boolean accepts(ClcObject... inputs) {
         return inputs[0] instanceof ReadMappingObject;
      }

      @Override
      public Color[] getColors() {
         return new Color[]{ColorTools.getDarker(ColorTools.GRAPH)};
      }

      @Override
      double getBaseline() {
         return 0.0;
      }

      @Override
      void computeOutput(final PeakShapeInputMapping mapping, final Activity act, final ClcObject... input) throws InterruptedException, AlgoException {
         final ClcObject in = input[0];
         final ReadMappingTools.ReadMappingAndGenome t = ReadMappingTools.asReadMappingAndGenome(IterableTools.getSingletonIterable(in));
         final String name = in.getName();
         mapping.boundedInputs.add(PKSBoundedInputTools.getRawCoverage(t.readMapping, t.genome, name));
      }
   },
   /**
    * The graph track becomes a bounded input directly, without stats or normalization.
    */
   GRAPH_TRACK("Graph Track", 1, 1) {
      @Override
      public boolean accepts(ClcObject... inputs) {
         return inputs[0] instanceof GraphTrack;
      }

      @Override
      double getBaseline() {
         return 0.0;
      }

      @Override
      public Color[] getColors() {
         return new Color[]{ColorTools.getDarker(ColorTools.GRAPH)};
      }

      @Override
      void computeOutput(final PeakShapeInputMapping mapping, final Activity act, final ClcObject... in) {
         // The cast relies on accepts having already confirmed a GraphTrack, because this method
         // does not check.
         mapping.boundedInputs.add(PKSBoundedInputTools.fromGraphTrack((GraphTrack) in[0]));
      }
   };
   private final String displayName;
   private final int inputSize;
   private final int outputSize;

   private PeakShapeInputType(String displayName, int inputSize, int outputSize) {
      this.displayName = displayName;
      this.inputSize = inputSize;
      this.outputSize = outputSize;
   }

   // Implements PKSBoundedInputType
   @Override
   public String getName() {
      return displayName;
   }

   @Override
   public int getInputSize() {
      return inputSize;
   }

   @Override
   public int getOutputSize() {
      return outputSize;
   }

   /**
    * Each constant returns as many colors as its outputSize: two for the forward/reverse kind and
    * one for the rest.
    */
   public abstract Color[] getColors();

   abstract boolean accepts(ClcObject... inputs);

   abstract void computeOutput(PeakShapeInputMapping mapping, final Activity act, final ClcObject... input)
           throws InterruptedException, AlgoException;

   /**
    * The length test runs first, so accepts reads inputs[0] only when the count is right; for
    * example two objects offered to CHIP_SEQ_ALIGNED fail before any type check.
    */
   @Override
   public boolean inputCompatible(ClcObject... inputs) {
      return inputs.length == getInputSize() && accepts(inputs);
   }

   /**
    * The default of 1.0 holds for the two ChIP-seq kinds, while coverage and graph tracks override
    * it with 0.0.
    */
   double getBaseline() {
      return 1.0;
   }
}
