package com.zalvevio.base.algo.sequencestatistics;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.CollectingParameterValidationHandler;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.algorithms.report.ReportCalculator;
import com.zalvevio.api.clc.base.algo.report.AdvancedComparativeNucleotideSequenceStatisticsReportCalculator;
import com.zalvevio.api.clc.base.algo.report.AdvancedComparativeProteinSequenceStatisticsReportCalculator;
import com.zalvevio.api.clc.base.algo.report.AdvancedIndividualNucleotideSequenceStatisticsReportCalculator;
import com.zalvevio.api.clc.base.algo.report.AdvancedIndividualProteinSequenceStatisticsReportCalculator;
import com.zalvevio.api.clc.base.algo.report.AminoAcidBackgroundDistributions;
import com.zalvevio.api.clc.datatypes.report.ReportFrontPageStringElement;
import com.zalvevio.api.clc.util.bioinformatics.ProteinStatisticTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * An algorithm that produces a report on either a set of selected sequences or an individual sequence (depending
 * on what are produced by the option 'Layout' produce separate statistics or a combined report.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class SequenceStatisticsAlgo extends Algo implements PermissionController {

    /** ID used in registrations */
    public static final String ID = "create_sequence_statistics";
    /** Version */
    public static final double VERSION = 1.2;
    public static long algoVersionUID = 182543221990210L;

    /** Input channel description */
    public static final ChannelDescription<SequenceSource> INPUT =
            new ChannelDescription<SequenceSource>("Sequences", "Input sequences", SequenceSource.class, "input_seqs", Multiplicity.AT_LEAST_ONE);

    /** Output channel description */
    public static final ChannelDescription<Report> OUTPUT =
            new ChannelDescription<Report>("Report", "Resulting report", Report.class, "output_report");

    /** Produce a report for the Ambient report. */
    private final boolean forAmbientReport;

    /** The report used for the algorithm */
    private List<Report> reportList;

    /** The report used for the Ambient report */
    private List<List<ReportElement>> reportElementsList;

    /**
     * Create a sequence statistics algo
     */
    public SequenceStatisticsAlgo(ApplicationContext applicationContext, final boolean forAmbientReport) {
        // The input and output channels are added here, in the constructor, so every instance has
        // them before parameters or input are checked.
        super(applicationContext);
        this.forAmbientReport = forAmbientReport;
        addInputChannel(INPUT.createDefaultInputChannel());
        addOutputChannel(OUTPUT.createDefaultOutputChannel());
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return  "Sequence statistics";
    }

    /**
     * {@inheritDoc}
     */
    public String getClassKey() {
        return ID;
    }

    /**
     * {@inheritDoc}
     */
    public double getVersion() {
        return VERSION;
    }

    @Override
    protected SequenceStatisticsParameters getInterpreter(AlgoParameters parameters) {
        return new SequenceStatisticsParameters(parameters);
    }

    /**
     * Checks parameters and input. The input must contain only sequences or a SequenceList.
     * Furthermore, the input sequences must be either all individual or comparative.
     * If input is comparative, it must be a list of 2 or more sequences.
     * @param problems the problems are added to this collection
     */
    public void checkParametersAndInput(Target<String> problems) {
        // The base checks run first. Any type problems found below are added after them in the
        // same target.
        super.checkParametersAndInput(problems);
        ClcObject[] refObject = null;
        for (ClcObject o : getInputObjectsIteratorProvider()) {
            // One object that is neither a Sequence nor a SequenceList ends the whole check. It
            // reports a single problem and skips parameter validation.
            if (!(o instanceof Sequence) && !(o instanceof SequenceList)) {
                problems.put("Only sequences or SequenceList allowed as input");
                return;
            }
            // The first input object becomes the reference type. Every object, including the
            // first, is then checked against it.
            if (refObject == null) {
                refObject = new ClcObject[]{o};
            }
            SelectionAddConstraint.UNIQUE_TYPE.check(null, refObject, o, problems);
        }
        SequenceStatisticsParameters p = new SequenceStatisticsParameters(getParameters());
        CollectingParameterValidationHandler handler = new CollectingParameterValidationHandler();
        try {
            // The key checker's isEnabled can reset the background distribution flag as a side
            // effect, so this validation may change the parameters.
            p.createKeyChecker(getApplicationContext()).validate(p.getKeyObjects(), AlgoInputSelection.of(this), handler, getActivity());
        } catch (InterruptedException e) {
            //Interruption is ignored; the validations collected so far are used
        }
        Collection<AlgoParameterValidationBean> validations = handler.validations().getValidations();
        // Only the first collected validation is reported, even when several were found.
        if (validations.size() > 0) {
            final AlgoParameterValidationBean next = validations.iterator().next();
            problems.put(next.getValidation());
        }
    }

    /**
     * Enriches a history entry with the parameter settings.
     * @param hisEntry the history entry
     */
    void enrichHistoryWithParameters(HistoryEntry hisEntry) {
        SequenceStatisticsParameters p = new SequenceStatisticsParameters(getParameters());
        p.layout.enrichHistoryEntry(hisEntry);
        p.includeBackgroundDistOfAminoAcids.enrichHistoryEntry(hisEntry);
        // The species is written to history only when the background distribution is used, because
        // it is ignored otherwise.
        if (p.includeBackgroundDistOfAminoAcids.get()) {
            p.basedOn.enrichHistoryEntry(hisEntry);
        }
        p.extinctionCoefficients.enrichHistoryEntry(hisEntry);
    }


    /**
     * Finds report calculator based on the input:
     * if proteins and comparative - use the AdvancedComparativeProteinSequenceStatisticsReportCalculator.
     * if proteins and individual - use the AdvancedIndividualProteinSequenceStatisticsReportCalculator.
     * if nucleotide and comparative - use the AdvancedComparativeNucleotideSequenceStatisticsReportCalculator.
     * if nucleotide and individual - use the AdvancedIndividualNucleotideSequenceStatisticsReportCalculator.
     * Also bakground distributions (if 'Include background distribution of amino acids' is checked) and extinction
     * coefficients (selected by the user (see parameters) are taken into account when calculating the reports.
     * Finally, one report per input sequence is created, except if more input sequences are selected
     * and the parameter 'Layout' is set to be comparative. Then only one output is produced. If the
     * parameter 'Layout' is set to indivual, one report per sequence is created.
     *
     * @param handler     the handler to which output objects should be sent
     * @param copyExecutor unused - modifies no input
     * @throws com.zalvevio.api.base.algorithm.AlgoException
     */
    public void calculate(final OutputHandler handler, final CallableExecutor copyExecutor) throws AlgoException, InterruptedException {
        SequenceStatisticsParameters p = getInterpreter(getParameters());
        List<Sequence> seqList = getAllSequences();

        if (forAmbientReport) {
            reportElementsList = new ArrayList<List<ReportElement>>();
        } else {
            reportList = new ArrayList<Report>();
        }

        // A single sequence always takes the individual path, even with the Comparative layout. So
        // a comparative report always covers at least two sequences.
        if (p.layout.get() == SequenceStatisticsParameters.LayoutOptions.INDIVIDUAL || seqList.size() == 1) {
            for (int i = 0; i < seqList.size(); i++) {
                checkStop();
                // Progress is the share of sequences already finished. For example, with 4
                // sequences the third starts at 2 / 4 = 0.5.
                setProgress(i / (double) seqList.size());
                Sequence seq = seqList.get(i);
                // Only ProteinSequence is labelled protein. Every other sequence type is labelled
                // nucleotide.
                final HistoryEntry hisEntry = new HistoryEntry("Created " + (seq instanceof ProteinSequence ? "protein" : "nucleotide") + " sequence statistics", getApplicationContext());
                ClcObject[] referredObj = new ClcObject[]{seq};
                // A sequence without an id is not added as a referred object, but its history
                // entry is still written.
                if (seq.getId() != null) {
                    hisEntry.addReferredObjects(referredObj);
                }
                enrichHistoryWithParameters(hisEntry);


                //Get the report to be returned
                final ReportCalculator calculator;
                try {
                    calculator = getReportCalculator(seq);
                } catch (PersistenceException e) {
                    throw new AlgoException("Failed to get report calculator", e);
                }
                // Each sequence's calculator gets an equal 1 / n share of the progress. For
                // example, with 4 sequences each share is 0.25.
                Activity child = getChildMeasurer(1.0 / seqList.size());
                // In ambient mode only the report elements are kept. No Report object, name or
                // history is created, and nothing is posted.
                if (forAmbientReport) {
                    reportElementsList.add(calculator.createReportElements(child));
                } else {
                    final Report report = calculator.createReport(child);
                    // Name, history and front page info go inside a no-undo block, so none of
                    // these setup steps becomes an undoable edit.
                    report.startNoUndoBlock();
                    report.setName(seq.getName() + " statistics");
                    report.addHistory(hisEntry);
                    report.addReportElements(getSequenceInfo(new Sequence[]{seq}));
                    report.endNoUndoBlock();
                    reportList.add(report);
                }
            }
        } else {
            Sequence[] seqArray = seqList.toArray(new Sequence[seqList.size()]);
            // Protein or nucleotide is decided by the first sequence in the list only.
            final HistoryEntry hisEntry = new HistoryEntry("Created comparative " + (useProteinSequences() ? "protein" : "nucleotide") + " sequence statistics", getApplicationContext());
            hisEntry.addReferredObjects(seqArray);
            enrichHistoryWithParameters(hisEntry);

            //Get the report to be returned
            final ReportCalculator calculator;
            try {
                calculator = getReportCalculator(seqList);
            } catch (PersistenceException e) {
                throw new AlgoException("Failed to get report calculator", e);
            }
            if (forAmbientReport) {
                // In ambient mode the elements are stored for getReportElement and nothing is
                // posted.
                reportElementsList.add(calculator.createReportElements(getChildMeasurer(1.0)));
            } else {
                Report report = calculator.createReport(getChildMeasurer(1.0));

                //Add history and metadata to the report (don't record undo yet)
                report.startNoUndoBlock();
                // The comparative report is named after the first sequence in input order.
                report.setName(seqArray[0].getName() + " comp statistics");
                report.addHistory(hisEntry);
                report.addReportElements(getSequenceInfo(seqArray));
                report.endNoUndoBlock();
                reportList.add(report);
            }
        }
        setProgress(1.0);

        // reportList is null in ambient mode, so posting is skipped entirely.
        if (reportList != null) {
            handler.postOutputObjects(reportList, this);
            // An empty list happens only when the input expands to no sequences on the individual
            // path.
            if (reportList.size() == 0)
                handler.postMessage("No output produced", this);
            postToChannel(OUTPUT, reportList);
        }
    }

    /**
     * Returns all sequences which are either directly selected or by a sequence list.
     * @return list of sequences
     */
    private List<Sequence> getAllSequences() {
        List<Sequence> result = new ArrayList<Sequence>();
        // SequenceList inputs are expanded into their members in place, keeping input order. Other
        // object types are dropped silently.
        for (ClcObject object : getInputObjectsIteratorProvider()) {
            if (object instanceof Sequence) {
                result.add((Sequence) object);
            } else if (object instanceof SequenceList) {
                SequenceList slist = (SequenceList) object;
                for (Sequence s : slist.asListOfSequences()) {
                    result.add(s);
                }
            }
        }
        return result;
    }

    /**
     * Returns the sequence info to be added to the the report (displayed on the front page).
     * @param seqs array of sequences used for calculating the report
     * @return the report element list added to the report
     */
    private List<ReportElement> getSequenceInfo(Sequence[] seqs){
        List<ReportElement> info = new ArrayList<ReportElement>();

        //Add when and by which user.
        info.add(new ReportFrontPageStringElement("Statistics generated by: "));
        // The front page records the user name of the current user context, not of the sequences'
        // owner.
        info.add(new ReportFrontPageStringElement(getApplicationContext().getUserContext().getUsername()));

        //Add names of sequences used for calculation
        StringBuffer sequenceNames = new StringBuffer();
        for(int i = 0; i< seqs.length;i++ ){
             // Every name, including the last, is followed by ", ". For example, A and B give "A,
             // B, ".
             sequenceNames.append(seqs[i].getName() + ", ");
        }
        // The label is "Sequences" only when more than one sequence went into this report.
        if (seqs.length > 1){
            info.add(new ReportFrontPageStringElement("Sequences: "));
        } else{
            info.add(new ReportFrontPageStringElement("Sequence: "));
        }
        info.add(new ReportFrontPageStringElement(new String(sequenceNames)));
        Date now = new Date();
        info.add(new ReportFrontPageStringElement("Date: "));
        // Date.toString uses the JVM default time zone and the fixed format "EEE MMM dd HH:mm:ss
        // zzz yyyy".
        info.add(new ReportFrontPageStringElement(now.toString()));

        return info;
    }

    /**
     * Gets the matching report calulator depending on
     * whether or not the input is a protein or nucleotide sequence.
     * If the input is a comparative it needs a list of sequences
     * instead of a single sequence.
     *
     * @param sequence the sequence for wich a report is created
     * @return a report calculator for protein or nucleotide sequences
     */
    private ReportCalculator getReportCalculator(Sequence sequence) throws PersistenceException, InterruptedException {
        SequenceStatisticsParameters p = getInterpreter(getParameters());
        boolean useBackgroundDist = p.includeBackgroundDistOfAminoAcids.get();
        // The species name is read even when the background distribution is off. The flag passed
        // alongside it decides whether it is used.
        String backgroundDist = p.basedOn.get().getName();

        //input is an protein sequence
        if (sequence instanceof ProteinSequence) {
            // Any sequence that is not a ProteinSequence is cast to NucleotideSequence. Another
            // Sequence type would throw ClassCastException here.
            return new AdvancedIndividualProteinSequenceStatisticsReportCalculator(getApplicationContext(),
                    (ProteinSequence) sequence, useBackgroundDist, backgroundDist, p.extinctionCoefficients.get());
        }
        //input is a nucleotide sequence
        return new AdvancedIndividualNucleotideSequenceStatisticsReportCalculator(getApplicationContext(),
                (NucleotideSequence) sequence);
    }

    /**
     * Gets the matching report calulator depending on
     * whether or not the input is a protein or nucleotide sequence.
     * If the input is a individual it needs a sequence instead of a list of sequences.
     *
     * @param sequences a list of sequences for wich a comperative report is created
     * @return a report calculator for (comparative) protein or nucleotide sequences
     */
    private ReportCalculator getReportCalculator(List<Sequence> sequences) throws PersistenceException, InterruptedException {
        SequenceStatisticsParameters p = getInterpreter(getParameters());
        boolean useBackgroundDist = p.includeBackgroundDistOfAminoAcids.get();
        String backgroundDist = p.basedOn.get().getName();

        //input is an protein sequence
        if (useProteinSequences()) {
            // The whole list is treated as protein when its first sequence is a protein.
            return new AdvancedComparativeProteinSequenceStatisticsReportCalculator(getApplicationContext(),
                    sequences, useBackgroundDist, backgroundDist, p.extinctionCoefficients.get());
        }
        //input is a nucleotide sequence
        return new AdvancedComparativeNucleotideSequenceStatisticsReportCalculator(getApplicationContext(), sequences);
    }


    /**
     * {@inheritDoc}
     */
    public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
        // Only changing residues and inserting or deleting residues are denied on the input. All
        // other operations get no permission restrictions.
        return Permissions.union( Permissions.SEQUENCE_CHANGE_RESIDUES,
                Permissions.SEQUENCE_INSERT_DELETE_RESIDUES);
    }
    /**
     * {@inheritDoc}
     */
    public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }
    /**
     * {@inheritDoc}
     */
    public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }
    /**
     * {@inheritDoc}
     */
    public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }
    /**
     * {@inheritDoc}
     */
    public String getReason() {
        return "Creating sequence statistics";
    }

    /**
     * Checks if multiple sequences are selected.
     * @return boolean true if multiple sequences are selected
     */
    public boolean multipleSeqSelected(){
        // Each call rebuilds the list from the input, expanding sequence lists.
        return getAllSequences() != null && getAllSequences().size() > 1;
    }
    /**
     * Checks if the first of the inputted sequences is a protein sequence
     * @return boolean true if the first sequence is a protein sequence
     */
    public boolean useProteinSequences() {
        // Only the first expanded sequence decides the result. An empty input gives false.
        return getAllSequences() != null && getAllSequences().size() > 0 && getAllSequences().get(0) instanceof ProteinSequence;
    }

    /**
     * If the Layout parameter is set to 'Individual' the algorithm returns x reports (x = number of sequences)
     * If the layout parameter is set to 'Comparative' the algorithm only returns 1 report.
     * @return the number of output objects
     */
    public int getOutputObjectsCount(){
        SequenceStatisticsParameters p = getInterpreter(getParameters());
        // This follows only the layout setting. In calculate, Comparative with one sequence also
        // gives one report, so both agree.
        if(p.layout.get() == SequenceStatisticsParameters.LayoutOptions.INDIVIDUAL){
            return getAllSequences().size();
        } else{
            return 1;
        }
    }
    /**
     * Returns the first report element created for the Ambient report.
     * @return the report element to be displayed in the ambientReport.
     */
    public ReportElement getReportElement(){
        // Requires a prior calculate run on an instance created with forAmbientReport true, and
        // that run must have produced at least one element list with at least one element.
        // Otherwise this throws.
        return reportElementsList.get(0).get(0);
    }
}
