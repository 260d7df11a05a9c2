/*
 * Implements the PacBio importer facade by handing the stream, quality flag, line counter and
 * builder unchanged to PacBioFastaReader.readSingleSequence and returning its result.
 */
package com.zalvevio.genomics.base.algo.ngsimport.pacbio;

import com.zalvevio.api.base.algo.ngsimport.PacBioImporterFacade;
import com.zalvevio.api.base.math.misc.SingleLong;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.genomics.base.algo.ngsimport.LookAheadLineReader;

import java.io.IOException;
import java.text.ParseException;

@ClcObfuscationExclude
public class PacBioImporterFacadeImpl implements PacBioImporterFacade {
    @Override
    public BasicSequence getSingleFastaSequence(LookAheadLineReader stream, boolean omitQuality, SingleLong currentLine, SequenceBuilder builder) throws IOException, ParseException {
        return PacBioFastaReader.readSingleSequence(stream, omitQuality, currentLine, builder);
    }
}
