/*
 * Annotates mature miRNA samples with RNAcentral accessions by writing one to each row's
 * identifier column. calculate first builds two lookup maps: MIMAT accession to an RNAcentral id
 * plus taxon string, from the mapping tables, and miRNA name to MIMAT accession, from miRBase
 * sequence lists. Both maps are shared across every input sample. For each sample,
 * addGOToMatureSample makes a copy, splits each row's cluster name into miRNA names and resolves
 * them through both maps. The first RNAcentral hit becomes that row's identifier. Each copy is
 * renamed with a tag, given a history entry and posted to the output channel.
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
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.smallrnaanalysis.MirBaseSequenceInterpreter;
import com.zalvevio.api.main.base.data.experiment.Columns;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaMatureSample;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class AnnotateWithRnaCentralAccessionNumbersAlgo extends Algo {

    public static long algoVersionUID = 384219047L;
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Plugin, AnnotateWithRnaCentralAccessionNumbersAlgo.class);

    public static final String CLASS_KEY = "ann_w_rna_central_accession_numbers";
    public static final String NAME = "Annotate with RNAcentral Accession Numbers";
    public static final double VERSION = 1.0;
    private static final String TAG = "annotated";

    /**
     * The three phase weights add up to 1.0: 10% for the mapping tables, 20% for the miRBase lists
     * and 70% for annotating samples.
     */
    private static final double URS_TO_MIMAT_RELATIVE_PROGRESS = 0.1;
    private static final double MIRNA_TO_MIMAT_RELATIVE_PROGRESS = 0.2;
    private static final double ANNOTATE_EXPRESSION_TRACK_RELATIVE_PROGRESS = 0.7;

    public static final ChannelDescription<SmallRnaMatureSample> SAMPLE_INPUT = new ChannelDescription<SmallRnaMatureSample>("Mature miRNA sample", "Mature miRNA sample", SmallRnaMatureSample.class, "mirna-mature-sample-input", Multiplicity.ONE);
    public static final ChannelDescription<ExpressionData> SAMPLE_OUTPUT = new ChannelDescription<ExpressionData>("Annotated mature miRNA sample", "Annotated mature miRNA Sample", ExpressionData.class, "mirna-mature-sample-output", Multiplicity.ONE);

    public AnnotateWithRnaCentralAccessionNumbersAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(SAMPLE_INPUT.createDefaultInputChannel());
        addOutputChannel(SAMPLE_OUTPUT.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    protected AnnotateWithRnaCentralAccessionNumbersParameters getInterpreter(AlgoParameters parameters)
    {
        return new AnnotateWithRnaCentralAccessionNumbersParameters(parameters);
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor)
            throws AlgoException, InterruptedException
    {
        Activity activity = getActivity();
        AnnotateWithRnaCentralAccessionNumbersParameters p = getInterpreter(getParameters());
        Activity ursToMimatActivity = activity.getChildActivity(URS_TO_MIMAT_RELATIVE_PROGRESS);
        Map<String, String> mimatToUrsMapping = getMIMATToUrsMapping(p, ursToMimatActivity);
        Activity mirnaToMimatActivity = activity.getChildActivity(MIRNA_TO_MIMAT_RELATIVE_PROGRESS);
        Map<String,String> mirnaToMimatMapping = getMirnaNameToMIMATMapping(p, mirnaToMimatActivity);
        Activity addGoActivity = activity.getChildActivity(ANNOTATE_EXPRESSION_TRACK_RELATIVE_PROGRESS);
        // Each input gets an equal share of the annotation phase; with 4 inputs, each child
        // activity is given 1.0/4 = 0.25.
        KnownEndIterator<? extends ClcObject> iterator = getInputObjectsIterator();
        int elementCount = iterator.getElementCount();
        while (iterator.hasNext()) {
            Activity subActivity = addGoActivity.getChildActivity(1.0/elementCount);
            SmallRnaMatureSample sample = (SmallRnaMatureSample) iterator.next();
            SmallRnaMatureSample withGO = addGOToMatureSample(sample, p, mimatToUrsMapping, mirnaToMimatMapping, subActivity);
            String newName = AlgoOutputNamingTools.createExtraTaggedName(sample.getName(), TAG);
            // Renaming and adding history inside a no-undo block keeps these changes out of the
            // copy's undo history.
            withGO.startNoUndoBlock();
            withGO.setName(newName);
            HistoryEntry historyEntry = AlgoHistoryTools.createEnrichedEntry(withGO, this);
            withGO.addHistory(historyEntry);
            withGO.endNoUndoBlock();
            post(SAMPLE_OUTPUT, handler, withGO);
        }
    }

    /**
     * Every row of every mapping table maps its "External id" value to "<RNAcentral id>_<NCBI
     * taxon id>", so ids X and Y give "X_Y". Later rows and later tables overwrite earlier entries
     * for the same key. A missing column throws AlgoException before any row of that table is
     * read.
     */
    private Map<String, String> getMIMATToUrsMapping(AnnotateWithRnaCentralAccessionNumbersParameters p, Activity activity) throws AlgoException, InterruptedException {
        activity.setCurrentActivity("Mapping from RNAcentral to miRBase accession numbers");
        Map<String,String> result = new TreeMap<String,String>();
        Collection<ClcObject> clcObjects = p.mirBaseMappingKey.getClcObjects(getApplicationContext());
        for (ClcObject each : clcObjects) {
            Activity curActivity = activity.getChildActivity(1.0/clcObjects.size());
            GeneralClcTabular table = (GeneralClcTabular) each;
            ClcTableModel tableModel = table.getTableModel();
            int ursColumnIndex = findColumnIndex(tableModel, "RNAcentral id");
            int mimatColumnIndex = findColumnIndex(tableModel, "External id");
            int rnaTypeColumnIndex = findColumnIndex(tableModel, "NCBI taxon id");
            int rowCount = tableModel.getRowCount();
            for (int i = 0; i < rowCount; i++) {
                String urs = (String) tableModel.getValueAt(i, ursColumnIndex);
                String mimat = (String) tableModel.getValueAt(i, mimatColumnIndex);
                String rnaType = (String) tableModel.getValueAt(i, rnaTypeColumnIndex);
                String ursWithType = urs + "_" + rnaType;
                // TreeMap with natural ordering throws NullPointerException on a null key, so
                // every "External id" cell must be non-null.
                result.put(mimat, ursWithType);
                // Progress is reported and a stop request checked at row 0 and every 10000 rows
                // after it, which keeps the cost per row low.
                if (i % 10000 == 0) {
                    curActivity.setProgress(i, rowCount);
                    curActivity.checkStop();
                }
            }
        }
        activity.setProgress(1.0);
        return result;
    }

    /**
     * Reads miRBase features from each sequence and maps miRNA name to MIMAT accession. Features
     * lacking either value are skipped, and a later feature with the same name overwrites an
     * earlier one.
     */
    private Map<String, String> getMirnaNameToMIMATMapping(AnnotateWithRnaCentralAccessionNumbersParameters p, Activity activity) throws InterruptedException {
        activity.setCurrentActivity("Mapping miRNA names to MIMAT accession numbers");
        Map<String,String> result = new TreeMap<String,String>();
        Collection<ClcObject> clcObjects = p.mirBaseKey.getClcObjects(getApplicationContext());
        for (ClcObject each : clcObjects) {
            Activity curActivity = activity.getChildActivity(1.0/clcObjects.size());
            SequenceList sequenceList = (SequenceList) each;
            int size = sequenceList.size();
            for (int i = 0; i < size; i++) {
                Sequence sequence = sequenceList.getSequence(i);
                MirBaseSequenceInterpreter seqInterpreter = new MirBaseSequenceInterpreter(sequence);
                Collection<MirBaseSequenceInterpreter.MirnaFeature> mirnaFeatures = seqInterpreter.getMirnaFeatures();
                for (MirBaseSequenceInterpreter.MirnaFeature mirnaFeature : mirnaFeatures) {
                    String mirnaName = mirnaFeature.getMirnaSequenceName();
                    String mimat = mirnaFeature.getMimatIdentifier();
                    if (mirnaName != null && mimat != null) {
                        result.put(mirnaName, mimat);
                    }
                }
                if (i % 10000 == 0) {
                    curActivity.setProgress(i, size);
                    curActivity.checkStop();
                }
            }
        }
        activity.setProgress(1.0);
        return result;
    }

    /**
     * The copy comes from createObject with its undo edits discarded, and it stays registered with
     * the temporary manager while the rows are processed. If anything throws first, the finally
     * block's disposeAll runs while it is still registered. On success it is deregistered before
     * disposeAll runs.
     */
    private SmallRnaMatureSample addGOToMatureSample(SmallRnaMatureSample matureSample, AnnotateWithRnaCentralAccessionNumbersParameters p,
                                                     Map<String, String> mimatToUrsMapping, Map<String, String> mirnaToMimatMapping,
                                                     Activity activity) throws InterruptedException {
        TemporaryObjectManager tom = new TemporaryObjectManager();
        SmallRnaMatureSample annotatedSample = (SmallRnaMatureSample) matureSample.createObject();
        annotatedSample.getUndoManager().discardAllEdits();
        tom.registerClcObject(annotatedSample);
        try {
            int rowCount = matureSample.getRowCount();
            Collection<String> mimatValues = new ArrayList<String>(rowCount);
            Collection<String> ursValues = new ArrayList<String>(rowCount);
            Collection<String> identifiers = new ArrayList<String>(rowCount);
            for (int i = 0; i < rowCount; i++) {
                AssemblySequenceCluster cluster = (AssemblySequenceCluster) matureSample.getRowObject(i);
                String clusterName = cluster.getName(); // e.g. hsa-miR-1998//hsa-miR-595//hsa-miR-3201
                // StringUtils.split treats "//" as a set of separator characters, so any run of
                // '/' splits and empty tokens are dropped; "hsa-miR-1998//hsa-miR-595" gives two
                // names.
                String[] mirnaNames = StringUtils.split(clusterName, "//");
                Collection<String> curMimatValues = new ArrayList<String>();
                Collection<String> curUrsValues = new ArrayList<String>();
                for (String mirnaName : mirnaNames) {
                    // A name without a MIMAT accession adds nothing; a MIMAT accession without an
                    // RNAcentral entry still goes into the MIMAT list.
                    String mimat = mirnaToMimatMapping.get(mirnaName);
                    if (mimat != null) {
                        curMimatValues.add(mimat);
                        String urs = mimatToUrsMapping.get(mimat);
                        if (urs != null) {
                            curUrsValues.add(urs);
                        }
                    }
                }
                // An empty list joins to "", so rows with no hits get empty strings.
                String mimatValue = StringUtils.join(curMimatValues, ", ");
                mimatValues.add(mimatValue);
                String ursValue = StringUtils.join(curUrsValues, ", ");
                ursValues.add(ursValue);
                // The first RNAcentral value, in the order the names appear in the cluster name,
                // becomes the identifier. Rows without one get "", so identifiers keeps exactly
                // one entry per row, aligned with row indexes.
                if (curUrsValues.size() > 0) {
                    String firstUrsValue = curUrsValues.iterator().next();
                    identifiers.add(firstUrsValue);
                } else {
                    identifiers.add("");
                }
                if (i % 10000 == 0) {
                    activity.setProgress(i, rowCount);
                    activity.checkStop();
                }
            }
            annotatedSample.startNoUndoBlock();
            // Only the identifier column is written to the copy; the joined MIMAT and RNAcentral
            // lists appear only in the debug log below.
            annotatedSample.putSampleColumn(SampleColumnEnum.IDENTIFIER, Columns.wrap(identifiers));
            annotatedSample.endNoUndoBlock();
            tom.deregisterClcObject(annotatedSample);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Got URS values: " + ursValues);
                LOGGER.debug("Got MIMAT values: " + mimatValues);
            }
        } finally {
            tom.disposeAll();
        }
        return annotatedSample;
    }

    /**
     * Returns the index of the first column whose name equals columnName exactly. Otherwise it
     * throws AlgoException listing every column name it saw.
     */
    private static int findColumnIndex(ClcTableModel tableModel, String columnName) throws AlgoException {
        int columnCount = tableModel.getColumnCount();
        Collection<String> columnNames = new ArrayList<String>(columnCount);
        for (int j = 0; j < columnCount; j++) {
            String curColumnName = tableModel.getColumnName(j);
            columnNames.add(curColumnName);
            if (columnName.equals(curColumnName)) {
                return j;
            }
        }
        throw new AlgoException("Did not find expected column " + columnName + " in table; got " + columnNames);
    }

    /**
     * Adds to problems instead of throwing: one entry per input that is not a mature small RNA
     * sample, and one per mapping table lacking any of the three columns calculate reads.
     */
    @Override
    public void checkParametersAndInput(Target<String> problems)
    {
        super.checkParametersAndInput(problems);
        KnownEndIterator<? extends ClcObject> iterator = getInputObjectsIterator();
        while (iterator.hasNext()) {
            ClcObject object = iterator.next();
            if (!(object instanceof SmallRnaMatureSample)) {
                problems.put(object.getName() + " is not a Mature small RNA sample");
            }
        }
        AnnotateWithRnaCentralAccessionNumbersParameters p = getInterpreter(getParameters());
        Collection<ClcObject> clcObjects = p.mirBaseMappingKey.getClcObjects(getApplicationContext());
        for (ClcObject each : clcObjects) {
            GeneralClcTabular table = (GeneralClcTabular) each;
            try {
                ClcTableModel tableModel = table.getTableModel();
                findColumnIndex(tableModel, "RNAcentral id");
                findColumnIndex(tableModel, "External id");
                findColumnIndex(tableModel, "NCBI taxon id");
            } catch (AlgoException e) {
                problems.put("Invalid mapping table: " + e.getMessage());
            }
        }
    }

}
