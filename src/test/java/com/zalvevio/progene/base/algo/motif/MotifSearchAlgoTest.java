/*
 * Runs the motif search over one fixed DNA sequence and turns each row of the table it makes into
 * a short text, so tests can compare their expected hits as a list. Settings go through a
 * MotifSearchParameters wrapper over the default parameter object. Annotations are switched off
 * first, so the table is the single output. A second helper runs the parameters' own validation
 * without any run and returns the kinds of problem reported, in order.
 */
package com.zalvevio.progene.base.algo.motif;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.algorithm.AlgoExecutor;
import com.zalvevio.api.base.algorithm.CollectingOutputHandler;
import com.zalvevio.api.base.algorithm.CollectingParameterValidationHandler;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.progene.base.algo.motif.MotifSearchAccuracy;
import com.zalvevio.api.progene.base.algo.motif.MotifSearchParameters;
import com.zalvevio.api.progene.base.algo.motif.MotifSearchType;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBean;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.ParameterValidationType;

/**
 * The Motif Search tool (MotifSearchAlgo with its MotifSearchParameters) run by AlgoExecutor, its hits read from the
 * motif table it makes.
 */
class MotifSearchAlgoTest {

    /**
     * GAATTC occurs here at residues 2 to 7 and 9 to 14. GGAA starts the sequence, and TTCC
     * follows at 5 to 8.
     */
    private static final String SEQUENCE = "GGAATTCCGAATTC";

    @BeforeAll
    static void factories() {
        FactoryManager.setInstance(new FactoryManagerImpl());
    }

    /** Runs the tool on the sequence, making the table only; the hits as "start-end match strand", start 1-based. */
    private static List<String> hits(Consumer<MotifSearchParameters> settings) throws Exception {
        Sequence sequence = FactoryManager.getInstance().getSequenceFactory().createSequence("s", SEQUENCE, AlphabetTools.DNATYPE);
        MotifSearchAlgo algo = new MotifSearchAlgo(null);
        AlgoParameters parameters = algo.createNewDefaultParameterObject();
        MotifSearchParameters p = new MotifSearchParameters(parameters);
        // Annotations are switched off before the test's settings are applied, so a test could
        // still turn them back on.
        p.addAnnotationsKey.put(false);
        settings.accept(p);
        // The parameters reach the algorithm only after the settings have edited them.
        algo.setParameters(parameters);
        algo.setInputObjectsIteratorProvider(new KnownEndIteratorProvider<Sequence>(1) {
            @Override
            protected Iterator<Sequence> getNewIterator() {
                return List.of(sequence).iterator();
            }
        });
        CollectingOutputHandler handler = new CollectingOutputHandler();
        List<Exception> exceptions = new ArrayList<>();
        AlgoExecutor.execute(algo, handler, null, exceptions, null);
        assertEquals(List.of(), exceptions);
        // Exactly one output is expected, and it is the table.
        assertEquals(1, handler.getOutputObjects().size());
        GeneralClcTabular table = (GeneralClcTabular) handler.getOutputObjects().get(0);
        List<String> hits = new ArrayList<>();
        for (int row = 0; row < table.getRowCount(); row++) {
            // Columns 1, 2, 3 and 6 give start, end, matched text and strand. The first GAATTC
            // site therefore reads "2-7 GAATTC Plus".
            hits.add(table.getValueAt(row, 1) + "-" + table.getValueAt(row, 2) + " " + table.getValueAt(row, 3) + " " + table.getValueAt(row, 6));
        }
        return hits;
    }

    @Test
    void simpleMotifFindsEveryExactSite() throws Exception {
        assertEquals(List.of("2-7 GAATTC Plus", "9-14 GAATTC Plus"), hits(p -> {
            p.searchStringKey.put("GAATTC");
            p.accuracyKey.put(MotifSearchAccuracy.HUNDRED);
        }));
    }

    @Test
    void simpleMotifTakesIupacCodes() throws Exception {
        assertEquals(List.of("2-7 GAATTC Plus", "9-14 GAATTC Plus"), hits(p -> {
            // In IUPAC codes, N stands for any base and S for C or G, so both GAATTC sites match
            // at full accuracy. The match column shows the sequence's own residues, not the
            // pattern.
            p.searchStringKey.put("GANTTS");
            p.accuracyKey.put(MotifSearchAccuracy.HUNDRED);
        }));
    }

    /** GAATTG matches GAATTC in 5 of 6 positions: 83 %, enough for 80 but not for 90. */
    @Test
    void accuracyIsTheShareOfMatchingPositions() throws Exception {
        List<String> eighty = hits(p -> {
            p.searchStringKey.put("GAATTG");
            p.accuracyKey.put(MotifSearchAccuracy.EIGHTY);
        });
        // At 80 % the match column still shows the sequence's GAATTC, not the query GAATTG.
        assertEquals(List.of("2-7 GAATTC Plus", "9-14 GAATTC Plus"), eighty);
        assertEquals(List.of(), hits(p -> {
            p.searchStringKey.put("GAATTG");
            p.accuracyKey.put(MotifSearchAccuracy.NINETY);
        }));
    }

    /** GGAA is at 1-4 on the plus strand and at 5-8 on the minus strand (TTCC on the plus strand). */
    @Test
    void negativeStrandHitsAreGivenInForwardPositions() throws Exception {
        // The minus-strand hit reports GGAA as its match, which is the text read on that strand,
        // together with the plus-strand coordinates of TTCC.
        assertEquals(List.of("1-4 GGAA Plus", "5-8 GGAA Minus"), hits(p -> {
            p.searchStringKey.put("GGAA");
            p.accuracyKey.put(MotifSearchAccuracy.HUNDRED);
            p.includeNegativeStrandKey.put(true);
        }));
    }

    @Test
    void javaRegularExpressionMatches() throws Exception {
        // With the Java search type the string is a regular expression. GA+T takes one or more
        // A's, so it matches GAAT at 2 to 5 and at 9 to 12. No accuracy setting is needed.
        assertEquals(List.of("2-5 GAAT Plus", "9-12 GAAT Plus"), hits(p -> {
            p.motifSearchTypeKey.put(MotifSearchType.JAVA);
            p.searchStringKey.put("GA+T");
        }));
    }

    /** The parameter check the tool's settings pass before a run (MotifSearchParameters.validate). */
    private static List<ParameterValidationType> problems(Consumer<MotifSearchParameters> settings) throws Exception {
        // Validation runs on a parameter object built from defaults, and no algorithm run takes
        // place.
        MotifSearchParameters p = new MotifSearchParameters(new MotifSearchAlgo(null).createNewDefaultParameterObject());
        settings.accept(p);
        CollectingParameterValidationHandler handler = new CollectingParameterValidationHandler();
        p.validate(handler, null, NullActivity.INSTANCE);
        List<ParameterValidationType> types = new ArrayList<>();
        // Only each problem's type is kept, in the order the handler collected them.
        for (AlgoParameterValidationBean bean : handler.validations().getValidations()) {
            types.add(bean.getValidationType());
        }
        return types;
    }

    @Test
    void refusesSearchStringsThatDoNotFitTheSearchType() throws Exception {
        // A plain motif passes. A blank string is Missing. A space inside the motif is Invalid. A
        // dot under the plain motif type is an Inconsistency. An unbalanced parenthesis under the
        // Java type is also an Inconsistency. The motif-list type with nothing else changed
        // reports Missing.
        assertEquals(List.of(), problems(p -> p.searchStringKey.put("GAATTC")));
        assertEquals(List.of(ParameterValidationType.Missing), problems(p -> p.searchStringKey.put(" ")));
        assertEquals(List.of(ParameterValidationType.Invalid), problems(p -> p.searchStringKey.put("GA TT")));
        assertEquals(List.of(ParameterValidationType.Inconsistency), problems(p -> p.searchStringKey.put("GA.T")));
        assertEquals(List.of(ParameterValidationType.Inconsistency), problems(p -> {
            p.motifSearchTypeKey.put(MotifSearchType.JAVA);
            p.searchStringKey.put("GA(T");
        }));
        assertEquals(List.of(ParameterValidationType.Missing), problems(p -> p.motifSearchTypeKey.put(MotifSearchType.MOTIF_LIST)));
    }

    @Test
    void refusesARunThatMakesNeitherTableNorAnnotations() throws Exception {
        // Turning off both annotations and the table leaves the run with no output. Validation
        // reports this as a single Inconsistency, even with a valid search string.
        assertEquals(List.of(ParameterValidationType.Inconsistency), problems(p -> {
            p.searchStringKey.put("GAATTC");
            p.addAnnotationsKey.put(false);
            p.createTableKey.put(false);
        }));
    }
}
