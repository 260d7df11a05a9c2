/*
 * Shared base for the primer track nodes. It holds the application context, a strand data provider
 * and a number format capped at two fraction digits. getState sorts a sequence position into one
 * of three states. It first asks the strand provider whether the whole primer span lies in primer
 * regions; only then does it count data providers that fail there. createPrimerSequence turns a
 * primer into a DNA sequence with one primer feature and a single export history entry.
 */
package com.zalvevio.gene.editors.primer.drawing;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.datatypes.bioinformatics.primer.Primer;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.LetterBoxNode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.gene.editors.primer.info.BinaryLazyDataProvider;
import com.zalvevio.gene.editors.primer.info.Probe5endDataProvider;
import com.zalvevio.gene.editors.primer.info.StrandDataProvider;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractPrimerNode extends LetterBoxNode {


    public static final int STATE_IRRELEVANT = 0;

    public static final int STATE_OK = 1;

    public static final int STATE_INVALID = 2;

    /**
     * Both constructors cap this at two fraction digits, so 37.4567 formats as 37.46;
     * PrimerGraphNode hands it to its mouse listener.
     */
    protected final DecimalFormat decimalFormat = new DecimalFormat();

    protected final ApplicationContext applicationContext;

    protected final StrandDataProvider strandProvider;

    public static final String overlappingString = "Ambiguous results due to overlapping primer regions.";

    public AbstractPrimerNode(ApplicationContext applicationContext, PositionProvider letterPositionProvider, PositionProvider linePositionProvider, StrandDataProvider strandProvider) {
        super(letterPositionProvider, linePositionProvider);
        this.applicationContext = applicationContext;
        decimalFormat.setMaximumFractionDigits(2);
        this.strandProvider = strandProvider;
    }

    public AbstractPrimerNode(ApplicationContext applicationContext, PositionProvider letterPositionProvider, PositionProvider linePositionProvider, StrandDataProvider strandProvider, double minY, double maxY) {
        super(letterPositionProvider, linePositionProvider, minY, maxY);
        this.applicationContext = applicationContext;
        decimalFormat.setMaximumFractionDigits(2);
        this.strandProvider = strandProvider;
    }

    public NucleotideSequence createPrimerSequence(Primer primer) {

        // The name and bases come from the primer and are typed as DNA; the cast relies on the
        // factory returning a nucleotide sequence for that type.
        NucleotideSequence seq = (NucleotideSequence) FactoryManager.getInstance().getSequenceFactory().createSequence(primer.getName(), primer.getSeqString(), AlphabetTools.DNATYPE);
        // The region runs from 0 to the sequence length, so the single feature spans the whole
        // primer.
        Feature feature = new Feature("Primer", new Region(0, seq.getLength()));
        feature.setType(FeatureTypes.PRIMER);
        feature.addAnnotation("note", "GC:                  " + primer.getGcContent());
        feature.addAnnotation("note", "Melting temperature: " + primer.getMeltTemp());
        feature.addAnnotation("note", "Self annealing:      " + primer.getSelfAnneal());
        feature.addAnnotation("note", "Self end annealing:  " + primer.getSelfEndAnneal());
        // The feature and history edits run inside a no-undo block. The history is cleared after
        // the feature is added, so the export entry added below is the only entry left.
        seq.startNoUndoBlock();
        seq.addFeature(feature);
        seq.clearHistory();
        HistoryEntry entry = new HistoryEntry("Exported from primer analysis", applicationContext);
        Sequence template = primer.getTemplate();
        // A primer without a template still exports; the entry then refers to no object.
        if (template != null) {
            entry.addReferredObject(template);
        }
        seq.addHistory(entry);
        seq.endNoUndoBlock();
        return seq;

    }

    /**
     * Returns the state of a primer item.
     * One of STATE_IRRELEVANT, STATE_OK, STATE_INVALID
     */
    public int getState(StrandDataProvider strandProvider, BinaryLazyDataProvider dataProvider, Sequence sequence, int start, int length) {

        // The single provider is wrapped in a list so both overloads apply the same rules.
        List<BinaryLazyDataProvider> dataproviders = new ArrayList<BinaryLazyDataProvider>();
        dataproviders.add(dataProvider);
        return getState(strandProvider, dataproviders, sequence, start, length);
    }

    /**
     * Returns the state of a primer item.
     * One of STATE_IRRELEVANT, STATE_OK, STATE_INVALID
     */
    public int getState(StrandDataProvider strandProvider, List<BinaryLazyDataProvider> dataProviders, Sequence sequence, int start, int length) {

        // The strand provider's validity answer selects the walk direction below: true walks
        // forward from start, false walks backward.
        boolean isOnPosStrand = strandProvider.isValid(sequence, start, length);

        String curType = strandProvider.getType(sequence, start, length);
        // A null type or "No primers" at the start position gives STATE_IRRELEVANT without
        // consulting any data provider.
        if (curType == null || curType.equals("No primers")) {
            return STATE_IRRELEVANT;
        }
        // every position of the primer, in strand direction, must lie in a primer region
        if (isOnPosStrand) {
            for (int i = 0; i < length; i++) {
                if (strandProvider.getType(sequence, start + i, length).equals("No primers")) {
                    return STATE_IRRELEVANT;
                }
            }
        } else {
            // On this strand the span runs leftward; for example, start 50 and length 3 checks
            // positions 50, 49 and 48.
            for (int i = 0; i < length; i++) {
                if (strandProvider.getType(sequence, start - i, length).equals("No primers")) {
                    return STATE_IRRELEVANT;
                }
            }
        }
        int numInValid = 0;
        Iterator<BinaryLazyDataProvider> iter = dataProviders.iterator();
        while (iter.hasNext()) {
            BinaryLazyDataProvider blp = iter.next();
            // A provider counts as failing when it reports the position invalid. A
            // Probe5endDataProvider counts only when the position is also covered by a forward or
            // reverse TaqMan probe region.
            if (!blp.isValid(sequence, start, length) &&
                    (!(blp instanceof Probe5endDataProvider) || (
                    blp.isCoveredByType(sequence, start, length, "Forward TaqMan probe region") ||
                    blp.isCoveredByType(sequence, start, length, "Reverse TaqMan probe region")))) {
                numInValid++;
            }
        }
        // One failing provider is enough for STATE_INVALID; an empty provider list yields
        // STATE_OK.
        if (numInValid == 0) {
            return STATE_OK;
        } else {
            return STATE_INVALID;
        }
    }

    

}
