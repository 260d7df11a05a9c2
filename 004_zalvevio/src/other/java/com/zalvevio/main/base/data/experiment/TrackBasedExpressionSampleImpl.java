/*
 * An experimental sample tied to one expression track of a genome. It stores the genome object but
 * only the track's ID, and it offers exactly one view, the one it was built with. Which expression
 * columns it offers depends on that view name, compared without regard to case. Empty clones share
 * the genome, track ID and view but start with no rows. Serialization copies the base sample state
 * plus the genome and track ID into a value object and back.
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

final public class TrackBasedExpressionSampleImpl extends AbstractExperimentalSample implements TrackBasedExpressionSample, Replaceable, LazyReferenceUser {
    final private static long serialVersionUID = -775514308704084141L;

    private Genome genome;
    private String trackId;

    TrackBasedExpressionSampleImpl(int rowCount, String view, Genome genome, ExpressionTrack track) {
        super(rowCount);
        initView(view);
        this.genome = genome;
        // Only the ID is kept, not the track object, so the track argument must not be null.
        trackId = track.getId();
    }

    private TrackBasedExpressionSampleImpl(TrackBasedExpressionSampleImpl other) {
        // The clone has zero rows and takes the view, genome and track ID from the source by
        // reference.
        super(0);
        initView(other.getView());
        genome = other.genome;
        trackId = other.trackId;
    }

    /* For serialization */
    public TrackBasedExpressionSampleImpl() {
    }

    public boolean missingFeatureMeansNotExpressed() {
        return true;
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.main.base.data.experiment.TrackBasedExpressionSampleImpl";
    }

    @Override
    final AbstractExperimentalSample createEmptyClone() {
        return new TrackBasedExpressionSampleImpl(this);
    }

    @Override
    public Set<String> getPossibleViews() {
        // The only view offered is the current one, which matches what asSampleView accepts.
        return Collections.singleton(getView());
    }

    @Override
    public ExperimentalSample asSampleView(String view) {
        // The match here is case-sensitive, unlike the view checks in
        // getPossibleExpressionColumnEnums. Any other name throws, so this method never returns a
        // different sample.
        if (getView().equals(view)) {
            return this;
        } else {
            throw new IllegalArgumentException("Unknown view: " + view);
        }
    }

    @Override
    public Set<SampleColumnEnum<?>> getPossibleExpressionColumnEnums() {
        // For example, the view "transcripts" gives RPKM plus unique and total transcript hits.
        // "GENES" gives RPKM plus gene and exon hit counts. Any other view gives an empty set.
        if (getView().equalsIgnoreCase("Transcripts")) {
            return CreateSet.of((SampleColumnEnum<?>)SampleColumnEnum.RPKM,
                    (SampleColumnEnum<?>)SampleColumnEnum.UNIQUE_HITS_TRANSCRIPT,
                    (SampleColumnEnum<?>)SampleColumnEnum.TOTAL_HITS_TRANSCRIPT);
        } else if (getView().equalsIgnoreCase("Genes")) {
            return CreateSet.<SampleColumnEnum<?>>of(SampleColumnEnum.RPKM, SampleColumnEnum.UNIQUE_HITS_GENE,
                    SampleColumnEnum.TOTAL_HITS_GENE,
                    SampleColumnEnum.UNIQUE_HITS_EXON, SampleColumnEnum.TOTAL_HITS_EXON);
        } else {
            return Collections.emptySet();
        }
    }

    @Override
    public void restoreState(Object object) throws ObjectStreamException {
        TrackBasedExpressionSampleImplValue2 replacement = (TrackBasedExpressionSampleImplValue2) object;
        // restore fields:
        genome = (Genome) replacement.genome;
        trackId = replacement.trackId;
        super.restoreStateAbstractExperimentalSample(replacement);
    }

    public Object writeReplace() throws ObjectStreamException {
        TrackBasedExpressionSampleImplValue2 replacement = new TrackBasedExpressionSampleImplValue2();
        super.writeReplaceAbstractExperimentalSample(replacement);
        // insert fields here:
        replacement.genome = genome;
        replacement.trackId = trackId;
        return replacement;
    }

    public Genome getGenome() {
        return genome;
    }

    public String getTrackId() {
        return trackId;
    }
}
