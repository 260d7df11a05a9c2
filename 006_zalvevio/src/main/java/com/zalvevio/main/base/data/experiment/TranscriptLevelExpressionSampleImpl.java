/*
 * Represents a sample whose rows are transcripts grouped under the gene rows of a containing
 * RnaSeqSample. getTranscriptRows lazily builds a transient array that maps each gene row to where
 * its transcript rows start. It builds the array by walking the container's PROBE_ID column and
 * this sample's GENE_NAME column in step. Content equality also compares that array. Inside an
 * RnaSeqSample, the table model hides the three expression value columns unless the container's
 * view is "Transcripts". Serialization moves only base-class state, so the mapping is rebuilt
 * after loading.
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

class TranscriptLevelExpressionSampleImpl extends AbstractExperimentalSample implements TranscriptLevelExpressionSample, Replaceable, LazyReferenceUser {
    public TranscriptLevelExpressionSampleImpl() {
    }

    TranscriptLevelExpressionSampleImpl(int rowCount) {
        super(rowCount);
    }

    @Override
    protected boolean sameContentsAsInner(AbstractClcObject other) {
        // Two null arrays count as equal, but a built array and a null one do not, so the result
        // depends on whether getTranscriptRows has run.
        TranscriptLevelExpressionSampleImpl that = (TranscriptLevelExpressionSampleImpl) other;
        return super.sameContentsAsInner(that) &&
                Arrays.equals(this.geneRow2TranscriptRow, that.geneRow2TranscriptRow);
    }

    @Override
    protected AbstractExperimentalSample createEmptyClone() {
        // No own fields need copying, so a fresh zero-row instance is enough.
        return new TranscriptLevelExpressionSampleImpl(0);
    }

    @Override
    public ExperimentalSampleClcTableModel getIntrinsicTableModel() {
        final ClcObject container = this.getContainerObject();
        // With no container, or a container of another type, the base model is used unchanged.
        if (!(container instanceof RnaSeqSample)) {
            return super.getIntrinsicTableModel();
        }

        final ExperimentalSampleClcTableModel normal = super.getIntrinsicTableModel();
        // Both models are built once per call, and the Source below picks between them on each
        // get.
        final ExperimentalSampleClcTableModel exprHidden = new HiddenColumnsExperimentalSampleClcTableModel(normal,
                new ColumnKey[] { SampleColumnEnum.EXPR_VAL, SampleColumnEnum.EXPR_VAL_NORM, SampleColumnEnum.EXPR_VAL_TRANSF });

        // The choice is made on each request, since the container's view may change.
        return new ChoiceExperimentalSampleClcTableModel(new Source<ExperimentalSampleClcTableModel>() {
            public ExperimentalSampleClcTableModel get() {
                RnaSeqSample geneLevel = (RnaSeqSample) container;
                if (!"Transcripts".equals(geneLevel.getView())) {
                    // Hide the expression value columns
                    return exprHidden;
                }
                return normal;
            }
        });

    }

    // Cached as transient field (rebuilt by getTranscriptRows())
    private transient int[] geneRow2TranscriptRow;

    /**
     * Returns the half-open range [start, end) of transcript rows for geneRow. For example, with
     * genes A,B,C and GENE_NAME A,A,C the array becomes {0,2,2,3}, so gene 0 gives (0,2), gene 1
     * gives the empty (2,2) and gene 2 gives (2,3). Both columns must list genes in the same
     * order, because transcripts are only counted while they match the current gene.
     */
    public DoubleInt getTranscriptRows(int geneRow) {
        if (geneRow2TranscriptRow == null) {
            RnaSeqSample geneSample = (RnaSeqSample) getContainerObject();
            // The container is needed only to build the mapping, and once the array is cached a
            // later null container is not checked.
            if (geneSample == null) {
                throw new IllegalStateException("No ambient gene-level sample");
            }
            // The extra slot holds the end bound of the last gene; geneRow must be between 0 and
            // rowCount-1, or an ArrayIndexOutOfBoundsException follows.
            geneRow2TranscriptRow = new int[geneSample.getRowCount() + 1];
            MovableObjectIterator<String> geneIds = geneSample.getSampleColumn(SampleColumnEnum.PROBE_ID).getMovableObjectIterator();
            MovableObjectIterator<String> txGeneIds = getSampleColumn(SampleColumnEnum.GENE_NAME).getMovableObjectIterator();
            int gRow = 0;
            int tRow = 0;
            String peekedTxGeneId = txGeneIds.hasNext() ? txGeneIds.next() : null;
            while (geneIds.hasNext()) {
                geneRow2TranscriptRow[gRow] = tRow;
                String geneId = geneIds.next();
                // When transcripts run out, peekedTxGeneId is null, equals returns false, and the
                // loop stops.
                while (geneId.equals(peekedTxGeneId)) {
                    ++tRow;
                    peekedTxGeneId = txGeneIds.hasNext() ? txGeneIds.next() : null;
                }
                ++gRow;
            }
            geneRow2TranscriptRow[gRow] = tRow;
        }
        return new DoubleInt(geneRow2TranscriptRow[geneRow], geneRow2TranscriptRow[geneRow + 1]);
    }

    public Set<SampleColumnEnum<?>> getPossibleExpressionColumnEnums() {
        // Keeps the sample's own column order and restricts it to the enums that
        // TranscriptLevelExpressionSampleTools can create.
        Set<SampleColumnEnum<?>> result = new LinkedHashSet<SampleColumnEnum<?>>(getSampleColumns().keySet());
        result.retainAll(TranscriptLevelExpressionSampleTools.getCreateSampleColumnEnums());
        return result;
    }

    public String getClassKey() {
        return "TranscriptLevelExpressionSampleImpl";
    }

    // Member fields: none (other than those defined by base classes)
    public void restoreState(Object replaceValue) throws ObjectStreamException {
        TranscriptLevelExpressionSampleImplValue value = (TranscriptLevelExpressionSampleImplValue) replaceValue;
        super.restoreStateAbstractExperimentalSample(value);
    }

    public Object writeReplace() throws ObjectStreamException {
        TranscriptLevelExpressionSampleImplValue value = new TranscriptLevelExpressionSampleImplValue();
        super.writeReplaceAbstractExperimentalSample(value);
        return value;
    }

    /**
     * Always false, the opposite of TrackBasedExpressionSampleImpl.
     */
    public boolean missingFeatureMeansNotExpressed() {
        return false;
    }

}
