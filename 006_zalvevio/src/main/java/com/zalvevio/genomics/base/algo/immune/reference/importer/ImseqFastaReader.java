/*
 * Reads IMSEQ-formatted reference fasta, where each header is expected to have five elements:
 * chain, segment type, id, allele and motif position. Each usable header becomes an ImmuneGene,
 * which starts a sequence in the consumer for that gene's type. Later symbol lines go to that same
 * consumer. Headers with an unknown chain, an unknown non-BCR segment type or an allele that
 * getUpdatedAllele rejects are skipped together with their symbols.
 */
package com.zalvevio.genomics.base.algo.immune.reference.importer;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListSequenceConsumer;
import com.zalvevio.api.genomics.base.immune.ImmuneRepertoireException;
import com.zalvevio.api.genomics.base.immune.references.Chain;
import com.zalvevio.api.genomics.base.immune.references.ReceptorType;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;

import java.io.IOException;
import java.util.regex.Pattern;

final class ImseqFastaReader extends ImmuneFastaReader {

    /**
     * Matches an id that begins with one letter followed by a hyphen.
     */
    private static final Pattern STARTS_WITH_LETTER = Pattern.compile("^[A-Za-z]-");

    ImseqFastaReader(ImportImmuneReferenceParameters param, boolean checkFileValidityOnly) throws IOException {
        super(param.file.getFile(), new ImseqConsumer(param, checkFileValidityOnly));
    }

    static class ImseqConsumer extends ImmuneSequenceConsumer {

        /**
         * Shared between consumeHeader and consumeSymbols. Null means the symbols that follow are
         * dropped. It is package-private so subclasses can set it.
         */
        ImmuneGene currentGene = null;

        ImseqConsumer(ImportImmuneReferenceParameters param, boolean checkFileValidityOnly) {
            super(param, checkFileValidityOnly);
        }

        @Override
        int expectedElementCount() {
            return 5;
        }

        @Override
        boolean shouldHeaderEndInSeparator() {
            return false;
        }

        @Override
        public void consumeHeader(String[] elements) {
            // Headers that do not parse into a gene are skipped, and currentGene becomes null so
            // their symbols are dropped too.
            this.currentGene = parseCurrentGene(elements);
            if (this.currentGene == null) {
                return;
            }
            // Null means no consumer is returned for this gene's type, so the header and its
            // symbols are skipped.
            SequenceListSequenceConsumer consumer = getConsumerIfRightTypeOrNull(this.currentGene);
            if (consumer == null) {
                return;
            }
            // The sequence is started here rather than in startConsumingSequence, which does
            // nothing in this class.
            consumer.startConsumingSequence();
            this.currentGene.addTo(consumer);
        }

        ImmuneGene parseCurrentGene(String[] elements) {
            try {
                String chainAsString = elements[0];
                if (!Chain.isRecognizedChain(chainAsString)) {
                    return null;
                }
                Chain chain = Chain.fromString(elements[0]);

                String segmentTypeAsString = elements[1];
                SegmentType segmentType;
                if (!SegmentType.isRecognizedSegmentType(segmentTypeAsString)) {
                    // For BCR, an unrecognised segment type is taken as a constant (C) segment.
                    // For other receptor types the header is rejected.
                    if (chain.getReceptorType() == ReceptorType.BCR) {
                        segmentType = SegmentType.C;
                    } else {
                        // Not recognized so can't be our gene
                        return null;
                    }
                } else {
                    segmentType = SegmentType.fromString(elements[1]);
                }
                // For example, chain "IGH" with segment "IGHV" leaves the label "V".
                if (segmentTypeAsString.startsWith(chainAsString)) {
                    // Strip the chain prefix
                    segmentTypeAsString = segmentTypeAsString.substring(chainAsString.length());
                }
                String id = elements[2];
                // For "M-IgE" the segment label becomes "M" and the id becomes "IgE".
                if (chain.getReceptorType() == ReceptorType.BCR && segmentType == SegmentType.C &&
                        STARTS_WITH_LETTER.matcher(id).find()) {
                    // E.g. M-IgE
                    segmentTypeAsString = id.substring(0, 1);
                    id = id.substring(2);
                }
                String allele = elements[3];
                // A null allele here skips the whole gene.
                allele = getUpdatedAllele(allele);
                if (allele == null) {
                    return null;
                }
                String motifPos = elements[4];
                // A blank motif position is an error only for segment types that need one. For the
                // others it is passed on as it is.
                if (segmentType.shouldHaveMotifPos() && motifPos.isBlank()) {
                    throw new ImmuneParseException("Found empty motif position");
                }

                return new ImmuneGene.Builder()
                        .chain(chain)
                        .segmentType(segmentType, segmentTypeAsString)
                        .id(id)
                        .allele(allele)
                        .motifPos(motifPos)
                        .finish();
            } catch (ImmuneRepertoireException e) {
                // This can't really happen
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean isConsumingSequence() {
            // True as soon as any per-type consumer is inside a sequence.
            for (SequenceListSequenceConsumer consumer : consumers.values()) {
                if (consumer.isConsumingSequence()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void startConsumingSequence() {
            // Sequences are started in consumeHeader
        }

        @Override
        public void consumeSymbols(String symbols) {
            // Symbols following a skipped header are discarded.
            if (this.currentGene == null) {
                return;
            }
            SequenceListSequenceConsumer consumer = getConsumerIfRightTypeOrNull(this.currentGene);
            if (consumer == null) {
                return;
            }
            consumer.consumeSymbols(symbols);
        }

        /**
         * No closing work is done by this consumer.
         */
        @Override
        void finish() {
            // Don't do anything
        }
    }
}
