/*
 * Exposes the pair-distance estimation through the facade interface by wrapping a single
 * EstimateReadPairedDistanceAlglet, built from the given context, mapper command line and
 * executable variant. Every channel getter returns the wrapped alglet's own channel, so inputs
 * placed and handlers added through the facade reach that alglet directly. Because one alglet and
 * one command-line object back the facade, repeated calculate calls run on the same instance.
 */
package com.zalvevio.genomics.base.algo.pairdist;

import com.zalvevio.api.base.algorithm.ActivityProvider;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperCommandLine;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoExecutableVariant;
import com.zalvevio.api.genomics.base.pairdist.EstimateReadPairedDistanceAlgletFacade;
import com.zalvevio.api.genomics.base.pairdist.FastaReadFileDescription;
import com.zalvevio.api.genomics.base.pairdist.PairDistResult;

public class EstimateReadPairedDistanceAlgletFacadeImpl implements EstimateReadPairedDistanceAlgletFacade {
   private final EstimateReadPairedDistanceAlglet alglet;

   public EstimateReadPairedDistanceAlgletFacadeImpl(ApplicationContext context, ReadMapperCommandLine cmd, ReadMappingAlgoExecutableVariant variant) {
      this.alglet = new EstimateReadPairedDistanceAlglet(context, cmd, variant);
   }

   public InputChannel<FastaReadFileDescription> getReadFastaInputChannel() {
      return this.alglet.getReadFastaInputChannel();
   }

   public InputChannel<FileUtil.TemporaryFileManager> getIndexFileInputChannel() {
      return this.alglet.getIndexFileInputChannel();
   }

   public OutputChannel<PairDistResult> getPairDistanceOutputChannel() {
      return this.alglet.getPairDistanceOutputChannel();
   }

   /**
    * Forwards the parameters, temporary object manager and activity provider unchanged; the
    * wrapped alglet reports no parameter interpreters of its own.
    */
   public void calculate(AlgoParameters parameters, TemporaryObjectManager tom, ActivityProvider activities) throws AlgoException, InterruptedException {
      this.alglet.calculate(parameters, tom, activities);
   }
}
