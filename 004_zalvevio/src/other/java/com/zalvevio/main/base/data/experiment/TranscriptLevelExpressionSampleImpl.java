/*
 * A transcript-level expression sample that can sit inside a gene-level RNA-Seq sample. When it
 * does, its table shows every column in the Transcripts view and hides the three expression value
 * columns in any other view. getTranscriptRows maps a gene row of the container to the range of
 * transcript rows that carry that gene's name; it builds the lookup array on first use and keeps
 * it. Missing features are not read as not expressed. The cached array is transient and is not
 * written to the value object.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.main.base.data.experiment.ChoiceExperimentalSampleClcTableModel;
import com.zalvevio.api.main.base.data.experiment.ColumnKey;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSampleClcTableModel;
import com.zalvevio.api.main.base.data.experiment.HiddenColumnsExperimentalSampleClcTableModel;
import com.zalvevio.api.main.base.data.experiment.RnaSeqSample;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.TranscriptLevelExpressionSample;
import com.zalvevio.api.main.base.data.experiment.TranscriptLevelExpressionSampleTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.plugins.microarray.object.value.TranscriptLevelExpressionSampleImplValue;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

class TranscriptLevelExpressionSampleImpl extends AbstractExperimentalSample implements TranscriptLevelExpressionSample,
        Replaceable, LazyReferenceUser {

    @Override
    protected boolean sameContentsAsInner(AbstractClcObject object) {
        TranscriptLevelExpressionSampleImpl other = (TranscriptLevelExpressionSampleImpl) object;

        // The cached gene-to-transcript array is compared too. Two samples with equal columns
        // therefore compare unequal if only one of them has built its array so far.
        return super.sameContentsAsInner(other) && Arrays.equals(geneRow2TranscriptRow, other.geneRow2TranscriptRow);

    }

    @Override
    public ExperimentalSampleClcTableModel getIntrinsicTableModel() {
        final ClcObject container = getContainerObject();
        // Without an RNA-Seq container there is no view to choose by, so the plain model is
        // returned.
        if (!(container instanceof RnaSeqSample)) {
            return super.getIntrinsicTableModel();
        }

        final ExperimentalSampleClcTableModel standardModel = super.getIntrinsicTableModel();

        final HiddenColumnsExperimentalSampleClcTableModel tableModelWithExpressionHidden =
                new HiddenColumnsExperimentalSampleClcTableModel(standardModel,
                        new ColumnKey[]{SampleColumnEnum.EXPR_VAL, SampleColumnEnum.EXPR_VAL_NORM,
                        SampleColumnEnum.EXPR_VAL_TRANSF});

        // The container's view is read inside get, not here, so the choice follows whatever view
        // the container has when get is called.
        return new ChoiceExperimentalSampleClcTableModel(new Source<ExperimentalSampleClcTableModel>() {
            public ExperimentalSampleClcTableModel get() {
                if ("Transcripts".equals(((RnaSeqSample) container).getView())) {
                    return standardModel;
                } else {
                    return tableModelWithExpressionHidden;
                }
            }
        });
    }

    @Override
    protected AbstractExperimentalSample createEmptyClone() {
        return new TranscriptLevelExpressionSampleImpl(0);
    }

    /**
     * Entry i holds the first transcript row of gene row i, and entry i + 1 holds its exclusive
     * end, so the length is the gene count plus one. It is null until first use.
     */
    private transient int[] geneRow2TranscriptRow;

    /**
     * See description of {@link java.io.Serializable} and {@link #restoreState} for details
     */
    public TranscriptLevelExpressionSampleImpl() {
    }


    TranscriptLevelExpressionSampleImpl(int size) {
        super(size);
    }

    /**
     * Get the transcript rows that match the gene in <code>geneRow</code>
     *
     * @param geneRow The gene row
     * @return The start (inclusive) and end (non-inclusive) of the transcript range
     */
    public DoubleInt getTranscriptRows(int geneRow) {
        // The container has to be the gene-level RnaSeqSample; a container of another type fails
        // the cast, and no container throws.
        if (geneRow2TranscriptRow == null) {
            RnaSeqSample geneLevelData = (RnaSeqSample) getContainerObject();
            if (geneLevelData == null) {
                throw new IllegalStateException("No ambient gene-level sample");
            }
            geneRow2TranscriptRow = new int[geneLevelData.getRowCount() + 1];
            MovableObjectIterator<String> geneNames = geneLevelData.getSampleColumn(
                    SampleColumnEnum.PROBE_ID).getMovableObjectIterator();
            MovableObjectIterator<String> transcriptGeneNames = getSampleColumn(SampleColumnEnum.GENE_NAME)
                    .getMovableObjectIterator();
            // Walks both name columns once, in step: for each gene, it consumes transcripts while
            // their gene name equals that gene's name. For example, genes A, B, C with transcript
            // gene names A, A, C give {0, 2, 2, 3}, so B gets the empty range [2, 2).
            int geneRowIndex = 0;
            int transcriptRowIndex = 0;
            String currentTranscriptGene = null;
            if (transcriptGeneNames.hasNext()) {
                currentTranscriptGene = transcriptGeneNames.next();
            }
            while (geneNames.hasNext()) {
                geneRow2TranscriptRow[geneRowIndex] = transcriptRowIndex;
                String currentGene = geneNames.next();
                // A transcript whose gene name does not match waits for a later gene, so
                // transcripts must be grouped by gene in the gene column's order. Once transcripts
                // run out, the current name becomes null and no gene matches it.
                while (currentGene.equals(currentTranscriptGene)) {
                    transcriptRowIndex++;
                    if (transcriptGeneNames.hasNext()) {
                        currentTranscriptGene = transcriptGeneNames.next();
                    } else {
                        currentTranscriptGene = null;
                    }
                }
                geneRowIndex++;
            }
            // The closing entry makes geneRow + 1 valid for the last gene.
            geneRow2TranscriptRow[geneRowIndex] = transcriptRowIndex;
        }
        // geneRow must be between 0 and the gene count minus 1.
        return new DoubleInt(geneRow2TranscriptRow[geneRow], geneRow2TranscriptRow[geneRow + 1]);
    }

    public Set<SampleColumnEnum<?>> getPossibleExpressionColumnEnums() {
        Set<SampleColumnEnum<?>> possible = new LinkedHashSet<SampleColumnEnum<?>>(getSampleColumns().keySet());
        // Keeps the columns this sample actually has that also appear in the tools' enum set, in
        // this sample's column order.
        possible.retainAll(TranscriptLevelExpressionSampleTools.getCreateSampleColumnEnums());
        return possible;
    }

    public boolean missingFeatureMeansNotExpressed() {
        return false;
    }

    @Override
    public String getClassKey() {
        return "TranscriptLevelExpressionSampleImpl";
    }

    @Override
    public void restoreState(Object object) throws ObjectStreamException {

        TranscriptLevelExpressionSampleImplValue replacement = (TranscriptLevelExpressionSampleImplValue) object;

        super.restoreStateAbstractExperimentalSample(replacement);

    }

    public Object writeReplace() throws ObjectStreamException {

        // Only the base sample state is written. After a restore, the gene-to-transcript array is
        // rebuilt the first time it is needed.
        TranscriptLevelExpressionSampleImplValue replacement = new TranscriptLevelExpressionSampleImplValue();
        super.writeReplaceAbstractExperimentalSample(replacement);
        return replacement;

    }

}
