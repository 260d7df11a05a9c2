/*
 * Reads a FASTA file whose headers split into separator-delimited fields and turns entries of one
 * chosen species into immune gene sequences. consumeHeader parses a header into a Gene, or into
 * null when the entry is filtered out. consumeSymbols appends sequence text to that gene, and the
 * next startConsumingSequence or finish() completes it. consumeHeader clears the pending gene, so
 * a gene is completed only if startConsumingSequence or finish runs before the next header.
 * Completion computes the motif position, strips gaps and 5' padding, and writes the sequence to a
 * per-type consumer, adding a second copy when the id names an alternative gene.
 */
package com.zalvevio.genomics.base.algo.immune.reference.importer;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListSequenceConsumer;
import com.zalvevio.api.genomics.base.immune.references.Chain;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;

import java.io.IOException;
import java.util.Set;

/**
 * Binds the generic reader to the parameter's file and an ImgtConsumer.
 */
final class ImgtFastaReader extends ImmuneFastaReader {

    ImgtFastaReader(ImportImmuneReferenceParameters param, boolean checkFileValidityOnly) throws IOException {
        super(param.file.getFile(), new ImgtConsumer(param, checkFileValidityOnly));
    }

    static class ImgtConsumer extends ImmuneSequenceConsumer {

        /**
         * Number of fields a header is split into; ImgtSpeciesSelector splits headers with the
         * same count.
         */
        static final int ELEMENT_COUNT = 16;
        static final String MISSING_SPECIES = "[No species]";
        private static final int ACCESSION_NUMBER = 0, GENE = 1;
        private static final int SPECIES = 2, FUNC = 3, LABEL = 4, CODON_START = 7;
        private static final int ADDED_NT_AT_5_PRIME = 8;
        /**
         * These are character offsets into the gene name, not field indices: chars 0-2 give the
         * chain, char 3 the segment type letter, and the id starts at 4. For example "TRBV5-1*01"
         * gives chain "TRB", type "V", id "5-1" and allele "01".
         */
        private static final int CHAIN_END = 3, TYPE_END = 4;

        private static final String SPECIES_SEPARATOR = "_";

        private static final char ALLELE_SEPARATOR = '*';
        /**
         * "/" separates an alternative gene name inside the id; alternatives starting with "OR"
         * get no duplicate.
         */
        private static final String ALTERNATIVE_GENE_SEPARATOR = "/", ORPHON = "OR";

        private final String species;
        private final Set<ImportImmuneReferenceParameters.AlleleFunctionality> allowedFunctionality;
        /**
         * Becomes true at the first startConsumingSequence and is never reset, so every later call
         * completes the previous entry.
         */
        private boolean consumingSequence = false;
        /**
         * Null when the header is for another species or was filtered out; consumeSymbols then
         * discards that entry's symbols.
         */
        private Gene currentGene = null;

        private ImgtConsumer(ImportImmuneReferenceParameters param, boolean checkFileValidityOnly) {
            super(param, checkFileValidityOnly);
            species = param.species.get();
            allowedFunctionality = param.getAllowedFunctionality();
        }

        @Override
        int expectedElementCount() {
            return ELEMENT_COUNT;
        }

        @Override
        boolean shouldHeaderEndInSeparator() {
            return true;
        }

        @Override
        public void consumeHeader(String[] elements) {
            // Cleared first so that symbols of a rejected entry can never be appended to the
            // previous gene.
            currentGene = null;
            if (isRightSpecies(elements)) {
                //if not, we won't do anything with the sequence anyway
                currentGene = getGene(elements, allowedFunctionality, onlyFirstAllele);
            }
        }

        private boolean isRightSpecies(String[] elements) {
            String parsedSpecies = parseSpecies(elements);
            // Exact, case-sensitive match with the chosen species; entries with a blank species
            // match only a choice of MISSING_SPECIES.
            return parsedSpecies.equals(species);
        }

        static String parseSpecies(String[] elements) {
            String parsedSpecies = elements[SPECIES];
            int indexOf = parsedSpecies.indexOf(SPECIES_SEPARATOR);
            // Keeps the text before the first underscore: "Homo sapiens_x" becomes "Homo sapiens",
            // a field with no underscore is kept whole, and a leading underscore throws.
            if (indexOf == 0) {
                throw new ImmuneParseException("Did not expect species name to start with _: " + parsedSpecies);
            } else if (indexOf > 0) {
                parsedSpecies = (String) parsedSpecies.subSequence(0, indexOf);
            }

            parsedSpecies = parsedSpecies.trim();
            if (parsedSpecies.isBlank()) {
                //entries without species are grouped under a placeholder name
                parsedSpecies = MISSING_SPECIES;
            }

            return parsedSpecies;
        }

        static ImgtFastaReader.Gene getGene(String[] elements, Set<ImportImmuneReferenceParameters.AlleleFunctionality> possibleFunctionality, boolean onlyFirstAllele) {
            // Filters in order (functionality, label, name length, chain); any failure returns
            // null and the entry is skipped.
            ImportImmuneReferenceParameters.AlleleFunctionality functionality = ImportImmuneReferenceParameters.AlleleFunctionality.from(elements[FUNC]);
            if (!possibleFunctionality.contains(functionality)) {
                return null;
            }

            ImgtLabel label = ImgtLabel.from(elements[LABEL]);
            if (label == null) {
                return null;
            }

            final String fullGeneName = elements[GENE];
            // Requires at least 7 characters (TYPE_END + 3), so "TRBV5-1" passes and "TRBV12" is
            // rejected.
            if (fullGeneName.length() < TYPE_END + 3) {
                return null;
            }

            String chainAsString = fullGeneName.substring(0, CHAIN_END);
            if (!Chain.isRecognizedChain(chainAsString)) {
                return null;
            }
            Chain chain = Chain.fromString(chainAsString);
            // The SegmentType comes from the label, while the letter from the name is kept as text
            // beside it.
            String segmentTypeAsString = fullGeneName.substring(CHAIN_END, TYPE_END);

            SegmentType segmentType = label.segmentType;

            // The codon start falls back to 1 when parseInt yields no value.
            int codonStart = parseInt(elements[CODON_START]).orElse(1);
            // The lambdas require a leading "+" and strip it, so "+2" reads as 2; without a value
            // the count is 0.
            int addedNtAt5Prime = parseInt(elements[ADDED_NT_AT_5_PRIME], s -> s.startsWith("+"), s -> s.substring(1)).orElse(0);
            String id = fullGeneName.substring(TYPE_END);
            if (id.startsWith("-")) {
                //a leading dash in the id is ignored
                id = id.substring(1);
            }

            // The allele is the text after the first "*"; with no "*" it stays empty and the id is
            // unchanged. A null from getUpdatedAllele drops the entry.
            String allele = "";
            int indexOf = id.indexOf(ALLELE_SEPARATOR);
            if (indexOf >= 0) {
                allele = id.substring(indexOf + 1);
                id = id.substring(0, indexOf);
            }

            allele = getUpdatedAllele(allele, onlyFirstAllele);
            if (allele == null) {
                return null;
            }

            // Holds only header metadata for now; the sequence arrives later through
            // consumeSymbols.
            Gene gene = new Gene();
            gene.codonStart = codonStart;
            gene.addedNtAt5Prime = addedNtAt5Prime;
            gene.accession = elements[ACCESSION_NUMBER];
            gene.geneBuilder.chain(chain).segmentType(segmentType, segmentTypeAsString).id(id).allele(allele);
            return gene;
        }

        @Override
        public boolean isConsumingSequence() {
            return consumingSequence;
        }

        @Override
        public void startConsumingSequence() {
            // The first call only sets the flag, because there is no earlier entry to complete.
            if (consumingSequence) {
                //a new sequence starts, so the previous gene is finished
                tryFinishGene();
            }

            consumingSequence = true;
        }

        private void tryFinishGene() {
            // A gene whose motif position cannot be calculated is dropped silently; currentGene is
            // cleared in every case.
            if (currentGene != null && currentGene.calculateMotifPos()) {
                String sequence = currentGene.getUngappedSequence();
                // Order matters: tryFinishAsDuplicatedGene then changes the same builder's chain,
                // so the primary gene must be finished first.
                ImmuneGene immuneGene = currentGene.geneBuilder.finish();

                consumeGeneAsSequence(sequence, immuneGene);
                tryFinishAsDuplicatedGene(sequence);
            }

            currentGene = null;
        }

        private void tryFinishAsDuplicatedGene(String sequence) {
            // Only the builder's chain is replaced for the duplicate; the id, allele and segment
            // type stay as parsed, and the sequence is shared.
            String id = currentGene.geneBuilder.getId();
            int indexOf = id.indexOf(ALTERNATIVE_GENE_SEPARATOR);
            if (indexOf < 0) {
                return;
            }

            String possibleAlternativeGene = id.substring(indexOf + 1);
            if (possibleAlternativeGene.startsWith(ORPHON)) {
                //we do not create a duplicate sequence for orphons
                return;
            }

            //the alternative gene name lacks the chain prefix
            String chainPrefix = currentGene.geneBuilder.getChain().getName().substring(0, 2);
            String fullGeneName = chainPrefix + possibleAlternativeGene;

            String chainAsString = fullGeneName.substring(0, CHAIN_END);
            if (!Chain.isRecognizedChain(chainAsString)) {
                return;
            }

            Chain chain = Chain.fromString(chainAsString);
            currentGene.geneBuilder.chain(chain);
            ImmuneGene newImmuneGene = currentGene.geneBuilder.finish();

            consumeGeneAsSequence(sequence, newImmuneGene);
        }

        private void consumeGeneAsSequence(String sequence, ImmuneGene immuneGene) {
            // Null means this gene's type is not wanted, and nothing is written.
            SequenceListSequenceConsumer consumer = getConsumerIfRightTypeOrNull(immuneGene);
            if (consumer == null) {
                return;
            }

            // Writes in a fixed order: start, the gene's own fields, accession, species, then
            // symbols.
            consumer.startConsumingSequence();
            immuneGene.addTo(consumer);

            consumer.consumeAccession(currentGene.accession);
            //the species name is used as latin name
            consumer.consumeLatinName(species);
            consumer.consumeSymbols(sequence);
        }

        @Override
        public void consumeSymbols(String symbols) {
            if (!consumingSequence) {
                // Symbols that arrive before any sequence start are a state error.
                throw new IllegalStateException("Cannot consume symbols");
            }
            if (currentGene == null) {
                return;
            }

            currentGene.sequenceBuilder.append(symbols);
        }

        @Override
        void finish() {
            // The last entry has no following sequence start, so without this call the final gene
            // would be lost.
            tryFinishGene();
        }
    }

    /**
     * Collects one entry's metadata and sequence text. calculateMotifPos must run before
     * getUngappedSequence, because it snapshots the buffer into sequence.
     */
    static class Gene {

        private ImmuneGene.Builder geneBuilder = new ImmuneGene.Builder();
        private StringBuilder sequenceBuilder = new StringBuilder();
        private String sequence = null;
        private int codonStart, addedNtAt5Prime;
        private String accession = null;

        boolean calculateMotifPos() {
            sequence = sequenceBuilder.toString();
            return geneBuilder.calculateMotifPos(sequence, codonStart);
        }

        String getUngappedSequence() {
            if (sequence == null) {
                throw new IllegalStateException("Motif position should be calculated first");
            }

            // Removes gaps first, then drops addedNtAt5Prime leading characters; an ungapped
            // "ACGTT" with 2 gives "GTT".
            return MotifFinder.removeGaps(sequence).substring(addedNtAt5Prime);
        }

        Chain getChain() {
            return geneBuilder.getChain();
        }

        SegmentType getSegmentType() {
            return geneBuilder.getSegmentType();
        }
    }

    /**
     * Maps the header's label field to a segment type, with three labels mapping to C; getGene
     * skips the entry when from returns null.
     */
    private static enum ImgtLabel implements ImportImmuneUtils.AsStringable {
        C_EX_1("EX1", SegmentType.C), C_H_1("CH1", SegmentType.C), C_REGION("C-REGION", SegmentType.C),
        J_REGION("J-REGION", SegmentType.J), D_REGION("D-REGION", SegmentType.D), V_REGION("V-REGION", SegmentType.V);

        private final String label;
        private final SegmentType segmentType;

        private ImgtLabel(String label, SegmentType segmentType) {
            this.label = label;
            this.segmentType = segmentType;
        }

        @Override
        public String getAsString() {
            return label;
        }

        static ImgtLabel from(String label) {
            return ImportImmuneUtils.enumFromString(label, values());
        }
    }
}
