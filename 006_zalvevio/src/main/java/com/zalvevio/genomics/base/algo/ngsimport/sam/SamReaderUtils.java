/*
 * Opens SAM, BAM and CRAM files with htsjdk, with validation set to SILENT. For CRAM files the
 * reader gets reference bases from the given references, or from a lazy htsjdk source when none
 * are given; open failures become AlgoException.
 */
package com.zalvevio.genomics.base.algo.ngsimport.sam;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.symbol.SymbolSourceTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.genomics.base.algo.ngsimport.sam.builders.SamTools;

import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.cram.ref.CRAMLazyReferenceSource;
import htsjdk.samtools.cram.ref.ReferenceSource;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class SamReaderUtils {

  public static SamReader createSamReader(File file, List<ClcObject> references) throws AlgoException {
    SamReaderFactory samReaderFactory = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT);
    if(SamTools.isCRAMFile(file)) {
      if(references.size() == 0) {
        samReaderFactory = samReaderFactory.referenceSource(new CRAMLazyReferenceSource());
      } else {
        // The given references are exposed to htsjdk through ClcReferenceSequenceFile.
        Iterator<SymbolSource> refIterator = SymbolSourceTools.getSymbolSourceIterator(references);
        samReaderFactory = samReaderFactory.referenceSource(new ReferenceSource(new ClcReferenceSequenceFile(refIterator)));
      }
    }
    SamReader reader = null;
    try {
      reader = samReaderFactory.open(file);
    } catch(RuntimeException e) {
      throw new AlgoException("Could not open file: " + file.getPath(), e);
    }
    return reader;
  }

}
