/*
 * Holds an experimental sample that is tied to one genome and one expression track id, and offers
 * a single fixed view. The package constructor keeps the genome and only the track's id. The
 * private copy constructor, reached through createEmptyClone, carries over the view, genome and
 * track id but starts with zero rows. writeReplace fills a value object with the base-class state
 * and then genome and trackId, and restoreState reads these back before restoring the base state.
 * The expression columns offered depend on whether the view is "Transcripts" or "Genes", compared
 * ignoring case.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.TrackBasedExpressionSample;
import com.zalvevio.data.Replaceable;
import com.zalvevio.plugins.microarray.object.value.TrackBasedExpressionSampleImplValue2;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.Set;

public final class TrackBasedExpressionSampleImpl extends AbstractExperimentalSample implements TrackBasedExpressionSample, Replaceable, LazyReferenceUser {
    private static final long serialVersionUID = -775514308704084141L;

    /**
     * Always returns true, whereas the transcript-level sample returns false.
     */
    public boolean missingFeatureMeansNotExpressed() {
        return true;
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.main.base.data.experiment.TrackBasedExpressionSampleImpl";
    }

    /**
     * Only the track's id is stored, so expressionTrack must be non-null; getTrackId later returns
     * exactly this id.
     */
    TrackBasedExpressionSampleImpl(int rowCount, String view, Genome genome, ExpressionTrack expressionTrack) {
        super(rowCount);
        this.initView(view);
        this.genome = genome;
        this.trackId = expressionTrack.getId();
    }

    @Override
    final AbstractExperimentalSample createEmptyClone() {
        return new TrackBasedExpressionSampleImpl(this);
    }

    /**
     * super(0) gives the clone no rows, and it shares the same Genome reference as the original.
     */
    private TrackBasedExpressionSampleImpl(TrackBasedExpressionSampleImpl original) {
        super(0);
        this.initView(original.getView());
        this.genome = original.genome;
        this.trackId = original.trackId;
    }

    /**
     * Leaves genome and trackId null until restoreState assigns them from the value object.
     */
    public TrackBasedExpressionSampleImpl() {
    }

    /**
     * The set holds exactly the current view, and asSampleView accepts only that name.
     */
    public Set<String> getPossibleViews() {
        return Collections.singleton(getView());
    }

    public ExperimentalSample asSampleView(String viewName) {
        // This comparison is case-sensitive, unlike getPossibleExpressionColumnEnums, so with view
        // "Genes" a request for "genes" throws.
        if (getView().equals(viewName)) {
            return this;
        }
        throw new IllegalArgumentException("Unknown view: "+viewName);
    }

    public Set<SampleColumnEnum<?>> getPossibleExpressionColumnEnums() {
        // For example, a view named "transcripts" also matches here and yields RPKM plus the
        // unique and total transcript hit columns.
        if (getView().equalsIgnoreCase("Transcripts")) {
            return CreateSet.of(SampleColumnEnum.RPKM, SampleColumnEnum.UNIQUE_HITS_TRANSCRIPT, SampleColumnEnum.TOTAL_HITS_TRANSCRIPT);
        }
        if (getView().equalsIgnoreCase("Genes")) {
            return CreateSet.of(SampleColumnEnum.RPKM, SampleColumnEnum.UNIQUE_HITS_GENE, SampleColumnEnum.TOTAL_HITS_GENE,
                    SampleColumnEnum.UNIQUE_HITS_EXON, SampleColumnEnum.TOTAL_HITS_EXON);
        }
        // Any other view yields an empty set rather than an error.
        return Collections.emptySet();
    }
    
    /**************************************************************
     * Serialization and deserialization
     **************************************************************/

    // Member fields: genome, trackId
    public void restoreState(Object replaceValue) throws ObjectStreamException {
        // Any other value type fails this cast with ClassCastException.
        TrackBasedExpressionSampleImplValue2 value = (TrackBasedExpressionSampleImplValue2) replaceValue;
        this.genome = (Genome) value.genome;
        this.trackId = value.trackId;
        super.restoreStateAbstractExperimentalSample(value);
    }

    public Object writeReplace() throws ObjectStreamException {
        TrackBasedExpressionSampleImplValue2 value = new TrackBasedExpressionSampleImplValue2();
        super.writeReplaceAbstractExperimentalSample(value);
        value.genome = genome;
        value.trackId = trackId;
        return value;
    }

    public Genome getGenome() {
        return this.genome;
    }

    public String getTrackId() {
        return this.trackId;
    }

    private Genome genome;
    private String trackId;
}
