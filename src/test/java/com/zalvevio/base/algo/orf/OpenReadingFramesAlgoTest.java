package com.zalvevio.base.algo.orf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.algo.orf.OpenReadingFramesParameters;
import com.zalvevio.api.base.algo.orf.OpenReadingFramesParameters.StartCodonMode;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoExecutor;
import com.zalvevio.api.base.algorithm.CollectingOutputHandler;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * The Find Open Reading Frames tool (OpenReadingFramesAlgo) run by AlgoExecutor, annotating the input and making its table.
 */
class OpenReadingFramesAlgoTest {

    @BeforeAll
    static void factories() {
        FactoryManager.setInstance(new FactoryManagerImpl());
    }

    /** Runs the tool on one DNA sequence; object modifications run at once, as the workbench runs them on its event thread. */
    private static List<?> run(String residues, int minLength, StartCodonMode mode, boolean bothStrands) throws Exception {
        Sequence input = FactoryManager.getInstance().getSequenceFactory().createSequence("s", residues, AlphabetTools.DNATYPE);
        OpenReadingFramesAlgo algo = new OpenReadingFramesAlgo(null);
        algo.setParameters(algo.createNewDefaultParameterObject());
        OpenReadingFramesParameters p = new OpenReadingFramesParameters(algo.getParameters());
        p.minLength.put(minLength);
        p.startCodonMode.put(mode);
        p.bothStrands.put(bothStrands);
        algo.setInputObjectsIteratorProvider(new KnownEndIteratorProvider<ClcObject>(1) {
            @Override
            protected Iterator<ClcObject> getNewIterator() {
                return List.<ClcObject>of(input).iterator();
            }
        });
        CollectingOutputHandler handler = new CollectingOutputHandler();
        List<Exception> exceptions = new ArrayList<>();
        AlgoExecutor.execute(algo, handler, null, exceptions, callable -> {
            try {
                return callable.call();
            } catch (Exception e) {
                throw new AlgoException(e);
            }
        });
        assertEquals(List.of(), exceptions);
        return handler.getOutputObjects();
    }

    private static List<Feature> orfs(Sequence sequence) {
        return sequence.getFeatures().stream().filter(f -> f.getType().equals(FeatureTypes.ORF)).collect(Collectors.toList());
    }

    /** ATG AAA TTT TAG at residues 3..14: one ORF of 3 codons plus the stop, and one table row. */
    @Test
    void findsTheFrameFromAtgToTheStopCodon() throws Exception {
        List<?> out = run("CCATGAAATTTTAGCC", 3, StartCodonMode.AUG, true);
        Sequence annotated = (Sequence) out.get(0);
        List<Feature> orfs = orfs(annotated);
        assertEquals(1, orfs.size());
        Region region = orfs.get(0).getRegion();
        assertEquals(2, region.getFirstPos().getMin());
        assertEquals(14, region.getLastPos().getMax());
        assertTrue(List.of(orfs.get(0).getAnnotation("note")).contains("Start codon: ATG"));
        GeneralClcTabular table = (GeneralClcTabular) out.get(1);
        assertEquals(1, table.getRowCount());
        assertEquals("Start", table.getColumnName(1));
        assertEquals(3, table.getValueAt(0, 1));
        assertEquals(14, table.getValueAt(0, 2));
    }

    /** The same frame is shorter than 4 codons, so a minimum of 4 finds nothing and makes no table. */
    @Test
    void framesShorterThanTheMinimumAreLeftOut() throws Exception {
        List<?> out = run("CCATGAAATTTTAGCC", 4, StartCodonMode.AUG, true);
        assertEquals(1, out.size());
        assertEquals(List.of(), orfs((Sequence) out.get(0)));
    }

    /** With any start codon, frame 1 opens at CCA and stops at TGA: residues 1..6, besides the ATG frame. */
    @Test
    void anyCodonStartsAFrame() throws Exception {
        List<?> out = run("CCATGAAATTTTAGCC", 1, StartCodonMode.ANY, false);
        List<Integer> starts = orfs((Sequence) out.get(0)).stream().map(f -> f.getRegion().getFirstPos().getMin())
                .sorted().collect(Collectors.toList());
        assertEquals(List.of(0, 2), starts);
    }

    /** GCTATTTCAT reads ATGAAATAGC on the minus strand: an ORF on residues 2..10 of the minus strand. */
    @Test
    void findsAFrameOnTheMinusStrand() throws Exception {
        List<Feature> orfs = orfs((Sequence) run("GCTATTTCAT", 2, StartCodonMode.AUG, true).get(0));
        assertEquals(1, orfs.size());
        Region region = orfs.get(0).getRegion();
        assertEquals(Region.STRAND_MINUS, region.getStrand());
        assertEquals(1, region.getFirstPos().getMin());
        assertEquals(10, region.getLastPos().getMax());
        assertEquals(List.of(), orfs((Sequence) run("GCTATTTCAT", 2, StartCodonMode.AUG, false).get(0)));
    }
}
