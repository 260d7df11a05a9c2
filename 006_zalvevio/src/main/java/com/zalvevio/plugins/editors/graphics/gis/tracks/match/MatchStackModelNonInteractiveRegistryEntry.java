/*
 * Supplies the default view model for match stack tracks and holds the quality-score gradient that
 * the interactive subclass uses to seed its gradient chooser.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.match;

import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackSessionViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.AbstractMatchStackModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.MatchStackModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceQualityScoreGradientModels;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

public class MatchStackModelNonInteractiveRegistryEntry extends AbstractTrackSessionViewModelRegistryEntry<MatchStackModel> {

    public static final MatchStackModelNonInteractiveRegistryEntry INSTANCE = new MatchStackModelNonInteractiveRegistryEntry();

    static final ColorGradientModel READ_QUALITY_GRADIENT_MODEL = SequenceQualityScoreGradientModels.createQualityScoreGradientModel();

    /**
     * Protected so MatchStackModelInteractiveRegistryEntry can extend it; INSTANCE serves direct
     * use.
     */
    protected MatchStackModelNonInteractiveRegistryEntry() {
        super();
    }

    /**
     * The track type is not consulted, so every track type gets the same defaults.
     */
    @Override
    public MatchStackModel createDefaultViewModel(final TrackType<?> trackType) {

        final boolean heightDeterminesLayout = true;
        // The row limit is MEDIUM's row count, and the exceeded message is built from that same
        // number, so both stay consistent when the default level changes.
        final int stackRowLimit = MatchStackModel.StackRowLimitEnum.MEDIUM.getRows();
        final String stackRowLimitExceededMessage = AbstractMatchStackModel.getDefaultStackRowLimitExceededMessage(stackRowLimit);
        final boolean showMismatches = true;
        final boolean prioritizeMismatches = true;
        final boolean showMatchingAsDots = false;
        final boolean showUnalignedEnds = true;
        final boolean pairsDisconnected = false;
        final int scrollStep = 1;
        double insertionsThreshold = 1.0d;
        final boolean showOverflowGraphOnly = false;
        final boolean stackCoverageTypes = true;
        final boolean highlightReversePairedReads = true;

        // Arguments are positional and many are adjacent booleans, so they must follow the
        // constructor's parameter order exactly; a swap still compiles.
        return new DefaultMatchStackModel(heightDeterminesLayout, stackRowLimit, stackRowLimitExceededMessage, showMismatches,
                prioritizeMismatches, showMatchingAsDots, showUnalignedEnds, pairsDisconnected, scrollStep, insertionsThreshold,
                showOverflowGraphOnly, stackCoverageTypes, highlightReversePairedReads);
    }
}
