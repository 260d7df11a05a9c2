/*
 * Supplies the species found in an IMGT-format reference file as choices for a file-driven
 * parameter, and keeps the parse result for reuse. getValuesFromFile parses the whole file with a
 * header-only SpeciesConsumer. That consumer reuses ImgtFastaReader's species and gene parsing and
 * records, for each species, the receptor types of its non-C genes. The consumer is cached, and
 * the sorted species names are returned. getCachedSpeciesAndTypes returns the cached map only when
 * a fresh ImgtSpeciesState for the current file matches cachedForState; otherwise it returns null,
 * and getSpeciesAndTypes reparses.
 */
package com.zalvevio.genomics.base.algo.immune.reference.importer;

import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.support.LocalFileDynamicTokenKeyStrategy;
import com.zalvevio.api.clc.io.parser.FastaReader;
import com.zalvevio.api.genomics.base.immune.references.ReceptorType;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;

import java.io.BufferedReader;
import java.io.File;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImgtSpeciesSelector extends LocalFileDynamicTokenKeyStrategy {

    private final ImportImmuneReferenceParameters param;
    /**
     * Set only by getValuesFromFile; null after a non-IMGT request.
     */
    private SpeciesConsumer cachedConsumer;

    public ImgtSpeciesSelector(ImportImmuneReferenceParameters param) {
        super(param.file);
        this.param = param;
    }

    @Override
    protected List<String> getValuesFromFile(File file) throws Exception {
        // Other formats offer no species list, and the cache is cleared so stale IMGT results
        // cannot be returned.
        if (param.fileFormat.get() != ImportImmuneReferenceParameters.FileFormat.IMGT) {
            cachedConsumer = null;
            return Collections.emptyList();
        }

        SpeciesConsumer consumer = parseFileReturnConsumer(file);
        cachedConsumer = consumer;
        return consumer.getSpecies();
    }

    private SpeciesConsumer parseFileReturnConsumer(File file) throws Exception {
        SpeciesConsumer consumer = new SpeciesConsumer();
        try (BufferedReader reader = FileUtil.getBufferedReader(file)) {
            // Reads the whole file with no progress reporting; only the consumer's map is kept.
            FastaReader.parse(reader, null, consumer, NullActivity.INSTANCE, -1);
            return consumer;
        }
    }

    @Override
    protected LocalFileDynamicTokenKeyStrategy.State getStateForFile(File file) {
        // The state includes the format and allowed functionality, so changing either invalidates
        // the cache even for the same file.
        return new ImgtSpeciesState(file);
    }

    /**
     * Always reparses the file and ignores the cache.
     */
    Map<String, Set<ReceptorType>> getSpeciesAndTypes(File file) throws Exception {
        SpeciesConsumer consumer = parseFileReturnConsumer(file);
        return consumer.speciesAndTypes;
    }

    Map<String, Set<ReceptorType>> getCachedSpeciesAndTypes() {
        // Built from the current parameter values and compared with the state recorded for the
        // cached parse.
        ImgtSpeciesState state = new ImgtSpeciesState(param.file.getFile());
        if (state.sameAs(cachedForState) && cachedConsumer != null) {
            return cachedConsumer.speciesAndTypes;
        } else {
            return null;
        }
    }

    private class SpeciesConsumer implements FastaReader.FastaConsumer {

        private final Map<String, Set<ReceptorType>> speciesAndTypes = new HashMap<>();
        private final Set<ImportImmuneReferenceParameters.AlleleFunctionality> allowedFunctionality;
        private boolean consumingSequence = false;

        SpeciesConsumer() {
            // Functionality is captured once, so later parameter changes do not affect this parse.
            allowedFunctionality = param.getAllowedFunctionality();
        }

        @Override
        public void consumeHeader(String header) {
            // Uses the importer's field count, and getGene is called with onlyFirstAllele set to
            // true.
            String[] elements = ImmuneSequenceConsumer.splitToElements(header, ImgtFastaReader.ImgtConsumer.ELEMENT_COUNT, true);
            String species = ImgtFastaReader.ImgtConsumer.parseSpecies(elements);

            ImgtFastaReader.Gene gene = ImgtFastaReader.ImgtConsumer.getGene(elements, allowedFunctionality, true);
            // A species is recorded only through an accepted non-C gene, so species with only
            // filtered or C genes never appear in the list.
            if (gene != null && gene.getSegmentType() != SegmentType.C) {
                //C genes are ignored
                Set<ReceptorType> set = speciesAndTypes.computeIfAbsent(species, k -> EnumSet.noneOf(ReceptorType.class));
                ReceptorType type = gene.getChain().getReceptorType();
                set.add(type);
            }
        }

        @Override
        public boolean isConsumingSequence() {
            return consumingSequence;
        }

        @Override
        public void startConsumingSequence() {
            consumingSequence = true;
        }

        @Override
        public void consumeSymbols(String symbols) {
            //we don't care
        }

        private List<String> getSpecies() {
            // Sorted in natural string order, e.g. keys "Mus", "Homo" give ["Homo", "Mus"];
            // Stream.toList returns an unmodifiable list.
            return speciesAndTypes.keySet().stream().sorted().toList();
        }
    }

    private class ImgtSpeciesState extends LocalFileDynamicTokenKeyStrategy.State {

        private final ImportImmuneReferenceParameters.FileFormat format;
        private final Set<ImportImmuneReferenceParameters.AlleleFunctionality> functionality;

        protected ImgtSpeciesState(File file) {
            super(file);

            format = param.fileFormat.get();
            functionality = param.getAllowedFunctionality();
        }

        @Override
        protected boolean sameAs(State state) {
            if (!super.sameAs(state)) {
                return false;
            }

            if (!(state instanceof ImgtSpeciesSelector.ImgtSpeciesState imgtSpeciesState)) {
                return false;
            }

            // Equal only when the base state matches and both the format and the allowed
            // functionality set are equal.
            return format.equals(imgtSpeciesState.format) && functionality.equals(imgtSpeciesState.functionality);
        }
    }
}
