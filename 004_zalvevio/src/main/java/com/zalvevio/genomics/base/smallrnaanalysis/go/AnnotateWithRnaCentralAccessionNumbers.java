/*
 * Adds RNAcentral identifiers to mature small RNA samples by chaining two lookups built once per
 * run: miRNA product name to accession number, taken from the annotations of the chosen sequence
 * lists, and that accession to an RNAcentral id joined with its NCBI taxon id, taken from the
 * chosen mapping tables. calculate builds both maps, then passes them to annotateSample for each
 * input sample. annotateSample splits every row's consensus name into miRNA names and runs each
 * name through both maps. The first RNAcentral hit becomes the row's identifier. Each annotated
 * copy is renamed, given a history entry and posted to the output channel.
 */
package com.zalvevio.genomics.base.smallrnaanalysis.go;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.expressiondata.ExpressionData;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.main.base.data.experiment.Columns;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaMatureSample;
import com.zalvevio.genomics.base.smallrnaanalysis.MirAnnotationSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class AnnotateWithRnaCentralAccessionNumbers extends Algo {

    /**
     * Used only for debug output of the per-row combined URS and MIMAT values in annotateSample.
     */
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Plugin, AnnotateWithRnaCentralAccessionNumbers.class);

    public static long serialVersionUID = 384219047L;

    /**
     * The {@code CLASS_KEY} (algorithm identifier) returned by {@link
     * #getClassKey()}.
     */
    public static final String CLASS_KEY = "ann_w_rna_central_accession_numbers";

    /**
     * {@code NAME} of this algorithm, returned by {@link #getName()}.
     */
    public static final String NAME = "Annotate with RNAcentral Accession Numbers";

    /**
     * {@code VERSION} of this algorithm, returned by {@link #getVersion()}.
     */
    public static final double VERSION = 1.0;

    /**
     * Takes one mature miRNA sample per channel. checkParametersAndInput reports any input of
     * another type, and calculate casts every input to SmallRnaMatureSample.
     */
    public static final ChannelDescription<SmallRnaMatureSample> MATURE_SAMPLE_INPUT = new ChannelDescription<>(
            "Mature miRNA sample",
            "Mature miRNA sample",
            SmallRnaMatureSample.class,
            "mirna-mature-sample-input",
            Multiplicity.ONE
    );

    /**
     * Receives the annotated copies that calculate posts, one per input sample.
     */
    public static final ChannelDescription<ExpressionData> MATURE_SAMPLE_OUTPUT = new ChannelDescription<>(
            "Annotated mature miRNA sample",
            "Annotated mature miRNA Sample",
            ExpressionData.class,
            "mirna-mature-sample-output",
            Multiplicity.ONE
    );

    /**
     * Create an {@code AnnotateWithRnaCentralAccessionNumbers} algorithm.
     *
     * @param applicationContext
     *            the application context
     */
    public AnnotateWithRnaCentralAccessionNumbers(ApplicationContext applicationContext) {
        // Both channels must be registered here, because calculate reads inputs from this channel
        // and posts to the output channel by its description.
        super(applicationContext);
        this.addInputChannel(MATURE_SAMPLE_INPUT.createDefaultInputChannel());
        this.addOutputChannel(MATURE_SAMPLE_OUTPUT.createDefaultOutputChannel());
    }

    /**
     * @return {@link #NAME}
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * @return {@link #CLASS_KEY}
     */
    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    /**
     * @return {@link #VERSION}
     */
    @Override
    public double getVersion() {
        return VERSION;
    }

    /**
     * Create an {@link AnnotateWithRnaCentralAccessionNumbersParameters} object
     * for the provided {@link AlgoParameters}.
     *
     * @param parameters
     *            {@link AlgoParameters} object
     *
     * @return {@link AnnotateWithRnaCentralAccessionNumbersParameters} corresponding to the
     *         specified {@link AlgoParameters}
     */
    protected AnnotateWithRnaCentralAccessionNumbersParameters createParameters(AlgoParameters parameters) {
        // Wraps the raw parameters so that the two data keys, mirBaseMappingKey and mirBaseKey,
        // can be read as fields. calculate, checkParametersAndInput and getInterpreter all rebuild
        // the wrapper through this method.
        return new AnnotateWithRnaCentralAccessionNumbersParameters(parameters);
    }

    /**
     * Perform this algorithm: annotate every input sample and post it to the output channel.
     */
    @Override
    public void calculate(OutputHandler outputHandler, CallableExecutor callableExecutor)
            throws AlgoException, InterruptedException {
        final Activity activity = getActivity();

        // Parameters are wrapped once and shared by both map loaders and every sample, so all
        // samples are annotated against the same reference data.
        final AnnotateWithRnaCentralAccessionNumbersParameters parameters = createParameters(getParameters());

        // Progress is split 0.1 for the mapping tables, 0.2 for the sequence lists and 0.7 for the
        // samples, which adds up to the whole activity. Both maps must be complete before any
        // sample is processed, because each lookup needs the full maps.
        Map<String, String> rnaCentralToMirbaseMap = loadRnaCentralToMirbaseMap(parameters, activity.getChildActivity(0.1));
        Map<String, String> mirbaseToMimatMap = loadMirbaseNameToMimatMap(parameters, activity.getChildActivity(0.2));

        final Activity annotationIterationActivity = activity.getChildActivity(0.7);
        KnownEndIterator<? extends ClcObject> iter = this.getInputObjectsIterator();
        int inputCount = iter.getElementCount();
        while (iter.hasNext()) {
            // Each sample gets an equal share of the 0.7 slice. With 4 inputs, each share is 0.25
            // of that slice.
            Activity thisSampleActivity = annotationIterationActivity.getChildActivity(1.0 / inputCount);
            SmallRnaMatureSample matureSample = (SmallRnaMatureSample) iter.next();

            SmallRnaMatureSample annotatedSample = annotateSample(matureSample, parameters, rnaCentralToMirbaseMap, mirbaseToMimatMap, thisSampleActivity);

            // The output name is derived from the input sample's name and tagged "annotated". The
            // new object is built fresh by annotateSample, so it does not carry the old name.
            String name = AlgoOutputNamingTools.createExtraTaggedName(matureSample.getName(), "annotated");
            // Renaming and adding history inside a no-undo block keeps these setup edits out of
            // the new object's undo history.
            annotatedSample.startNoUndoBlock();
            annotatedSample.setName(name);
            annotatedSample.addHistory(AlgoHistoryTools.createEnrichedEntry(annotatedSample, this));
            annotatedSample.endNoUndoBlock();
            post(MATURE_SAMPLE_OUTPUT, outputHandler, annotatedSample);
        }
    }

    /**
     * Returns a map keyed by the "External id" column, not by RNAcentral id. Each value is the
     * RNAcentral id and the taxon id joined by an underscore: a row with RNAcentral id U, External
     * id E and taxon 9606 yields E -> "U_9606". All tables feed one map, so a repeated External id
     * keeps the value from the last row read, and later tables win.
     */
    private Map<String, String> loadRnaCentralToMirbaseMap(final AnnotateWithRnaCentralAccessionNumbersParameters parameters, final Activity activity) throws AlgoException, InterruptedException {
        activity.setCurrentActivity("Mapping from RNAcentral to miRBase accession numbers");

        Map<String, String> mirbaseNameToUrsMap = new TreeMap<>();
        Collection<ClcObject> mappingTables = parameters.mirBaseMappingKey.getClcObjects(this.getApplicationContext());
        for (ClcObject mappingTable : mappingTables) {
            // Each table gets an equal share of this child activity. When no tables are selected,
            // the loop body never runs and the map stays empty.
            Activity thisMappingTableActivity = activity.getChildActivity(1.0 / mappingTables.size());
            ClcTableModel tableModel = ((GeneralClcTabular) mappingTable).getTableModel();
            // findColumnIndex throws AlgoException if a column is missing. This ends the run
            // before any sample is touched. checkParametersAndInput checks the same three names in
            // advance.
            int rnacentralIdColumnIndex = findColumnIndex(tableModel, "RNAcentral id");
            int externalIdColumnIndex = findColumnIndex(tableModel, "External id");
            int ncbiTaxonIdColumnIndex = findColumnIndex(tableModel, "NCBI taxon id");

            int tableRowCount = tableModel.getRowCount();
            for (int tableRowIndex = 0; tableRowIndex < tableRowCount; tableRowIndex++) {
                String value = (String) tableModel.getValueAt(tableRowIndex, rnacentralIdColumnIndex);
                String mirbaseName = (String) tableModel.getValueAt(tableRowIndex, externalIdColumnIndex);

                String taxonId = (String) tableModel.getValueAt(tableRowIndex, ncbiTaxonIdColumnIndex);

                String accessionValue = value + "_" + taxonId;

                mirbaseNameToUrsMap.put(mirbaseName, accessionValue);

                // Progress and the stop check run on rows 0, 10000, 20000 and so on, which keeps
                // their cost low on large tables. A stop request raises InterruptedException from
                // here.
                if (tableRowIndex % 10_000 == 0) {
                    thisMappingTableActivity.setProgress(tableRowIndex, tableRowCount);
                    thisMappingTableActivity.checkStop();
                }
            }
        }
        activity.setProgress(1.0);
        return mirbaseNameToUrsMap;
    }

    /**
     * Fills a map from each annotation's product name to its accession by reading the
     * MirAnnotationSet of every sequence in every selected sequence list. Annotations with a null
     * product or a null accession are skipped. A repeated product name keeps the last accession
     * seen.
     */
    private Map<String, String> loadMirbaseNameToMimatMap(final AnnotateWithRnaCentralAccessionNumbersParameters parameters, final Activity activity) throws InterruptedException {
        activity.setCurrentActivity("Mapping miRNA names to MIMAT accession numbers");

        Map<String, String> mirnaNameToMimatMap = new TreeMap<>();
        Collection<ClcObject> miRBases = parameters.mirBaseKey.getClcObjects(this.getApplicationContext());

        for (ClcObject mirBaseObject : miRBases) {
            Activity thisMiRBaseActivity = activity.getChildActivity(1.0 / miRBases.size());
            SequenceList annotationBase = (SequenceList) mirBaseObject;
            int sequenceCount = annotationBase.size();
            for (int sequenceIndex = 0; sequenceIndex < sequenceCount; sequenceIndex++) {
                Sequence s = annotationBase.getSequence(sequenceIndex);
                // One sequence can carry several annotations, so one sequence can add several map
                // entries.
                MirAnnotationSet annotationSet = new MirAnnotationSet(s);

                for (MirAnnotationSet.MirAnnotation annotation : annotationSet.getAnnotations()) {
                    String product = annotation.getProduct();
                    String accession = annotation.getAccession();
                    if (product != null && accession != null) {
                        mirnaNameToMimatMap.put(product, accession);
                    }
                }

                // Like the table loader, this reports progress and checks for stop only on every
                // 10000th sequence, starting with the first.
                if (sequenceIndex % 10_000 == 0) {
                    thisMiRBaseActivity.setProgress(sequenceIndex, sequenceCount);
                    thisMiRBaseActivity.checkStop();
                }
            }
        }
        activity.setProgress(1.0);
        return mirnaNameToMimatMap;
    }


    /**
     * Builds the annotated copy of one sample. A row's name is split on '/' characters;
     * StringUtils.split treats each character of "//" as a separator and merges runs of them. Each
     * part is looked up in mirbaseToMimatMap, and any accession found is then looked up in
     * mirbaseToRnaCentralMap, which is keyed by External id. For example, "a//b", where a maps to
     * accession X with External id X -> "U1_9606" and b maps to nothing, yields accessions [X],
     * RNAcentral [U1_9606] and identifier "U1_9606".
     */
    private SmallRnaMatureSample annotateSample(final SmallRnaMatureSample sample, final AnnotateWithRnaCentralAccessionNumbersParameters parameters, final Map<String, String> mirbaseToRnaCentralMap, final Map<String, String> mirbaseToMimatMap, final Activity activity) throws InterruptedException {
        TemporaryObjectManager tempManager = new TemporaryObjectManager();

        // The copy comes from sample.createObject() and is filled only with a new identifier
        // column. Its construction edits are dropped from the undo manager.
        SmallRnaMatureSample returnValue = (SmallRnaMatureSample) sample.createObject();
        returnValue.getUndoManager().discardAllEdits();
        // While registered, the copy is disposed by disposeAll in the finally block if anything
        // throws, including a stop request. It is deregistered only after its column is written,
        // so a successful run returns it undisposed.
        tempManager.registerClcObject(returnValue);
        try {
            int sampleRowCount = sample.getRowCount();
            Collection<String> mimatAccessionValues = new ArrayList<>(sampleRowCount);
            Collection<String> rnaCentralMappedValues = new ArrayList<>(sampleRowCount);
            Collection<String> mainAccessionValues = new ArrayList<>(sampleRowCount);

            for (int rowIndex = 0; rowIndex < sampleRowCount; rowIndex++) {
                AssemblySequenceCluster rowConsensus = (AssemblySequenceCluster) sample.getRowObject(rowIndex);
                String rowConsensusName = rowConsensus.getName();
                String[] rowNameComponents = StringUtils.split(rowConsensusName, "//");
                Collection<String> mimatAccessionNumbers = new ArrayList<>();
                Collection<String> rnaCentralAccessionNumbers = new ArrayList<>();
                for (String rowNameComponent : rowNameComponents) {
                    String thisMimatNumber = mirbaseToMimatMap.get(rowNameComponent);
                    String thisRnaCentralAccesionNumber = null;
                    // A part with no accession is skipped entirely, so it adds nothing to either
                    // list and cannot produce an RNAcentral id.
                    if (thisMimatNumber != null) {
                        mimatAccessionNumbers.add(thisMimatNumber);
                        thisRnaCentralAccesionNumber = mirbaseToRnaCentralMap.get(thisMimatNumber);
                        if (thisRnaCentralAccesionNumber != null) {
                            rnaCentralAccessionNumbers.add(thisRnaCentralAccesionNumber);
                        }
                    }
                }

                // process and accumulate the results
                String thisRowMatureIdCombinedValue = StringUtils.join(mimatAccessionNumbers, ", ");
                mimatAccessionValues.add(thisRowMatureIdCombinedValue);
                String thisRowRnacentralCombinedValue = StringUtils.join(rnaCentralAccessionNumbers, ", ");
                rnaCentralMappedValues.add(thisRowRnacentralCombinedValue);
                // The identifier is the RNAcentral value of the first matching name part, in name
                // order. A row with no match gets an empty string, which keeps the column one
                // entry per row.
                String thisRowMainAccessionValue = rnaCentralAccessionNumbers.size() > 0 ? rnaCentralAccessionNumbers.iterator().next() : "";
                mainAccessionValues.add(thisRowMainAccessionValue);
                if (rowIndex % 10_000 == 0) {
                    activity.setProgress(rowIndex, sampleRowCount);
                    activity.checkStop();
                }
            }
            returnValue.startNoUndoBlock();
            // Only the identifier column is stored. The joined MIMAT and RNAcentral lists per row
            // are only written to the debug log below.
            returnValue.putSampleColumn(SampleColumnEnum.IDENTIFIER, Columns.wrap(mainAccessionValues));
            returnValue.endNoUndoBlock();
            tempManager.deregisterClcObject(returnValue);

            if (logger.isDebugEnabled()) {
                logger.debug("Got URS values: " + rnaCentralMappedValues);
                logger.debug("Got MIMAT values: " + mimatAccessionValues);
            }
        } finally {
            // disposeAll runs whether or not the body succeeded. After a normal run it finds
            // nothing registered, because the copy was deregistered above.
            tempManager.disposeAll();
        }
        return returnValue;
    }

    /**
     * Returns the index of the first column whose name matches exactly, case included. The names
     * scanned are collected only so that the exception message can list every column in the table
     * when none matches.
     */
    private static int findColumnIndex(ClcTableModel tableModel, String columnName) throws AlgoException {
        int columnCount = tableModel.getColumnCount();
        Collection<String> columnNames = new ArrayList<>(columnCount);
        for (int i = 0; i < columnCount; i++) {
            String thisColumnName = tableModel.getColumnName(i);
            columnNames.add(thisColumnName);
            if (columnName.equals(thisColumnName)) {
                return i;
            }
        }
        throw new AlgoException("Did not find expected column " + columnName + " in table; got " + columnNames);
    }

    /**
     * Check that the input and the parameters are valid and complete.
     *
     * @param msg
     *            methods should add a message describing any problems to this
     *            descriptor.
     */
    @Override
    public void checkParametersAndInput(Target<String> msg) {
        // Problems are reported by adding messages to msg rather than by throwing, so one call can
        // report several invalid inputs and tables together.
        super.checkParametersAndInput(msg);
        KnownEndIterator<? extends ClcObject> iter = this.getInputObjectsIterator();
        while (iter.hasNext()) {
            ClcObject next = iter.next();
            if (!(next instanceof SmallRnaMatureSample)) {
                msg.put(next.getName() + " is not a " + "Mature small RNA sample");
            }
        }

        final AnnotateWithRnaCentralAccessionNumbersParameters parameters = this.createParameters(this.getParameters());
        // Each mapping table is checked for the same three columns that loadRnaCentralToMirbaseMap
        // looks up. The AlgoException from findColumnIndex is turned into a message per table, so
        // the remaining tables are still checked.
        for (ClcObject mappingTableObject : parameters.mirBaseMappingKey.getClcObjects(this.getApplicationContext())) {
            GeneralClcTabular mappingTable = (GeneralClcTabular) mappingTableObject;
            try {
                ClcTableModel tableModel = mappingTable.getTableModel();
                findColumnIndex(tableModel, "RNAcentral id");
                findColumnIndex(tableModel, "External id");
                findColumnIndex(tableModel, "NCBI taxon id");
            } catch (AlgoException e) {
                msg.put("Invalid mapping table: " + e.getMessage());
            }
        }
    }

    /**
     * Get the {@link AlgoParametersInterpreter} for these parameters.
     *
     * @param parameters
     *            {@link AlgoParameters} object
     * @return the interpreter for the given parameters
     */
    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        // Uses the same wrapper as createParameters, so the interpreter reads the parameters
        // exactly as calculate does.
        return createParameters(parameters);
    }
}
