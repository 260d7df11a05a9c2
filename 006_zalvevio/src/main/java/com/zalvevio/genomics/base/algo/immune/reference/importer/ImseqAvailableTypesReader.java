package com.zalvevio.genomics.base.algo.immune.reference.importer;

import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.genomics.base.immune.references.ReceptorType;

import java.io.IOException;
import java.text.ParseException;
import java.util.EnumSet;
import java.util.Set;

/**
 * Utility class used by {@link ImportImmuneReferenceParameters} to find what receptor types are present in an IMSEQ
 * file. Reading stops once all receptor types have been found.
 */
class ImseqAvailableTypesReader extends ImmuneFastaReader {

    /**
     * Reads whatever file param.file currently holds, with the consumer created in non-validity
     * mode (false).
     */
    ImseqAvailableTypesReader(ImportImmuneReferenceParameters param) throws IOException {
        super(param.file.getFile(), new ImseqAvailableTypesConsumer(param));
    }

    Set<ReceptorType> getAvailableTypes() throws IOException, ParseException, InterruptedException {
        parse(NullActivity.INSTANCE);
        // The cast holds because the constructor always passes an ImseqAvailableTypesConsumer.
        return ((ImseqAvailableTypesConsumer) consumer).getAvailableTypes();
    }

    private static class ImseqAvailableTypesConsumer extends ImseqFastaReader.ImseqConsumer {
        private final Set<ReceptorType> availableTypes = EnumSet.noneOf(ReceptorType.class);

        ImseqAvailableTypesConsumer(ImportImmuneReferenceParameters param) {
            super(param, false);
        }

        @Override
        public boolean stopConsuming() {
            // Stops reading as soon as every ReceptorType has been seen, so large files need not
            // be read to the end.
            return availableTypes.size() == ReceptorType.values().length;
        }

        @Override
        public void consumeHeader(String[] elements) {
            // Headers that parseCurrentGene rejects add no type. Examples are an unknown chain, or
            // an unrecognised segment on a non-BCR chain.
            this.currentGene = super.parseCurrentGene(elements);
            if (this.currentGene == null) {
                return;
            }
            // Dont care about the size of the consumer and all the stuff that depends on it
            availableTypes.add(this.currentGene.getChain().getReceptorType());
        }

        @Override
        public void consumeSymbols(String symbols) {
            // Only the headers are needed to find the types
        }

        Set<ReceptorType> getAvailableTypes() {
            return availableTypes;
        }
    }
}
