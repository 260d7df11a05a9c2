package com.zalvevio.base.algo.sequencestatistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.xformation.lmx.Lmx;
import com.xformation.lmx.LmxHostidType;
import com.xformation.lmx.LmxSettings;
import com.zalvevio.api.base.algorithm.AlgoExecutor;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CollectingOutputHandler;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.framework.FeatureSet;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.baseimplementation.license.LicenseServerConfiguration;
import com.zalvevio.baseimplementation.license.LmxCenter;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * The Create Sequence Statistics tool (SequenceStatisticsAlgo with its report calculators) run by AlgoExecutor.
 */
class SequenceStatisticsAlgoTest {

    private static ApplicationContext context;

    /** The application context the tool runs with, made behind the licence check (in limited mode). */
    @BeforeAll
    static void context() throws Exception {
        FactoryManager.setInstance(new FactoryManagerImpl());
        limitedLicenceState();
        context = ApplicationContext.createContext();
    }

    private static List<Report> run(AlgoParameters parameters, Sequence... sequences) throws Exception {
        SequenceStatisticsAlgo algo = new SequenceStatisticsAlgo(context, false);
        algo.setParameters(parameters);
        algo.setInputObjectsIteratorProvider(new KnownEndIteratorProvider<Sequence>(sequences.length) {
            @Override
            protected Iterator<Sequence> getNewIterator() {
                return List.of(sequences).iterator();
            }
        });
        CollectingOutputHandler handler = new CollectingOutputHandler();
        List<Exception> exceptions = new ArrayList<>();
        AlgoExecutor.execute(algo, handler, null, exceptions, null);
        assertEquals(List.of(), exceptions);
        List<Report> reports = new ArrayList<>();
        for (ClcObject o : handler.getOutputObjects()) {
            reports.add((Report) o);
        }
        return reports;
    }

    private static void rows(List<ReportElement> elements, List<String[]> rows) {
        for (ReportElement e : elements) {
            if (e instanceof ReportCompositeElement) {
                rows(((ReportCompositeElement) e).getReportElementList(), rows);
            } else if (e instanceof ReportTableElement) {
                for (String[] row : ((ReportTableElement) e).getTable().getTable()) {
                    rows.add(row);
                }
            }
        }
    }

    private static Sequence sequence(String name, String residues, String type) {
        return FactoryManager.getInstance().getSequenceFactory().createSequence(name, residues, type);
    }

    private static AlgoParameters layout(SequenceStatisticsParameters.LayoutOptions layout) {
        AlgoParameters parameters = new SequenceStatisticsAlgo(context, false).createNewDefaultParameterObject();
        new SequenceStatisticsParameters(parameters).layout.put(layout);
        return parameters;
    }

    /** The rows of the report's tables whose first cell is the given label. */
    private static List<List<String>> rows(Report report, String label) {
        List<String[]> all = new ArrayList<>();
        rows(report.getReportElements(), all);
        List<List<String>> found = new ArrayList<>();
        for (String[] row : all) {
            if (row.length > 0 && label.equals(row[0])) {
                found.add(List.of(row).subList(1, row.length));
            }
        }
        return found;
    }

    @Test
    void nucleotideCountsGcContentAndDinucleotides() throws Exception {
        List<Report> reports = run(layout(SequenceStatisticsParameters.LayoutOptions.INDIVIDUAL),
                sequence("dna", "AACCCGGGGT", AlphabetTools.DNATYPE));
        assertEquals(1, reports.size());
        Report report = reports.get(0);
        assertEquals("dna statistics", report.getName());
        assertEquals(List.of(List.of("10bp")), rows(report, "Length"));
        assertEquals(List.of(List.of("4", "0.400")), rows(report, "Guanine (G)"));
        assertEquals(List.of(List.of("7", "0.700")), rows(report, "C + G"));
        assertEquals(List.of(List.of("3", "0.300")), rows(report, "A + T"));
        // pairs AA AC CC CC CG GG GG GG GT: counts, then fractions of the 9 pairs
        List<List<String>> fromG = rows(report, "G");
        assertEquals(List.of("0", "0", "3", "1"), fromG.get(0));
        assertEquals(List.of("0.000", "0.000", "0.333", "0.111"), fromG.get(1));
        assertEquals(List.of("0", "2", "1", "0"), rows(report, "C").get(0));
    }

    @Test
    void proteinCompositionWeightAndExtinction() throws Exception {
        Report report = run(layout(SequenceStatisticsParameters.LayoutOptions.INDIVIDUAL),
                sequence("prot", "MKKWG", AlphabetTools.PROTEINTYPE)).get(0);
        assertEquals(List.of(List.of("2", "0.400")), rows(report, "Lysine (K)"));
        assertEquals(List.of(List.of("3", "0.600")), rows(report, "Hydrophobic (A,F,G,I,L,M,P,V,W)"));
        assertEquals(List.of(List.of("2", "0.400")), rows(report, "Positively Charged (R & K)"));
        // average residue masses M 131.1926, K 128.1741, W 186.2132, G 57.0519, plus one water 18.0153
        double weight = Double.parseDouble(rows(report, "Weight").get(0).get(0).replace(" Da", "").replace(",", ""));
        assertEquals(131.1926 + 2 * 128.1741 + 186.2132 + 57.0519 + 18.0153, weight, 0.01);
        // one tryptophan (5690 per M per cm) and no tyrosine or cysteine
        assertEquals("5,690", rows(report, "Non-reduced cysteines").get(0).get(0));
    }

    @Test
    void comparativeLayoutMakesOneReportWithAColumnPerSequence() throws Exception {
        List<Report> reports = run(layout(SequenceStatisticsParameters.LayoutOptions.COMPARATIVE),
                sequence("one", "AACCCGGGGT", AlphabetTools.DNATYPE), sequence("two", "ACGT", AlphabetTools.DNATYPE));
        assertEquals(1, reports.size());
        assertEquals("one comp statistics", reports.get(0).getName());
        assertEquals(List.of(List.of("7", "2"), List.of("0.700", "0.500")), rows(reports.get(0), "C + G"));
    }

    @Test
    void nucleotideAndProteinSequencesAreNotMixed() throws Exception {
        SequenceStatisticsAlgo algo = new SequenceStatisticsAlgo(context, false);
        algo.setParameters(layout(SequenceStatisticsParameters.LayoutOptions.INDIVIDUAL));
        Sequence[] input = { sequence("dna", "ACGT", AlphabetTools.DNATYPE), sequence("prot", "MKW", AlphabetTools.PROTEINTYPE) };
        algo.setInputObjectsIteratorProvider(new KnownEndIteratorProvider<Sequence>(2) {
            @Override
            protected Iterator<Sequence> getNewIterator() {
                return List.of(input).iterator();
            }
        });
        CollectingOutputHandler handler = new CollectingOutputHandler();
        List<Exception> exceptions = new ArrayList<>();
        AlgoExecutor.execute(algo, handler, null, exceptions, null);
        assertEquals(1, exceptions.size());
        assertInstanceOf(AlgoWarningException.class, exceptions.get(0));
        assertEquals(List.of(), handler.getOutputObjects());
    }

    /**
     * An LmxCenter as its constructor and init() leave it, without the check of the licence library that init()
     * begins with (it fails here), then in limited mode as checkApplicationFeature enters it when the application
     * feature can't be checked out and the user chooses the viewing mode.
     */
    private static LmxCenter limitedLicenceState() throws Exception {
        Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        LmxCenter center = (LmxCenter) ((sun.misc.Unsafe) unsafeField.get(null)).allocateInstance(LmxCenter.class);
        char fs = File.separatorChar;
        set(center, "builtInFeatures", new HashSet<String>());
        set(center, "localHostName", "");
        set(center, "fs", fs);
        set(center, "licenseFilePath", ProgramInfo.getProductHomeDir() + fs + "licenses" + fs);
        set(center, "licenseText", "");
        set(center, "serverConfig", new LicenseServerConfiguration());
        set(center, "maxSessions", 100);
        FeatureSet featureSet = ProgramInfo.getFeatureSet();
        set(center, "featureSet", featureSet);
        set(center, "productID", featureSet.getProductId());
        set(center, "majorVersion", ProgramInfo.getMajorVersion());
        set(center, "minorVersion", ProgramInfo.getMinorVersion());
        set(center, "appFeatureName", call(LmxCenter.class, center, "getDefaultAppFeatureName"));
        Lmx lmx = new Lmx();
        set(center, "lmxInstance", lmx);
        set(center, "divider", ':');
        lmx.init();
        lmx.setOption(LmxSettings.LMX_OPT_ALLOW_BORROW, 1);
        call(LmxCenter.class, center, "setupLicensePath");
        set(center, "hostID", lmx.getHostidSimple(LmxHostidType.LMX_HOSTID_ETHERNET).replaceAll("ETHERNET=", ""));
        set(center, "checkedOutFeatures", new ConcurrentHashMap<>());
        set(center, "applicationFeatureLicenseIssue", Optional.empty());
        call(LmxCenter.class, center, "setBuildInFeatures", featureSet, true);
        Field instance = LmxCenter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, center);
        return center;
    }

    private static Object call(Class<?> type, Object target, String name, Object... args) throws Exception {
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
