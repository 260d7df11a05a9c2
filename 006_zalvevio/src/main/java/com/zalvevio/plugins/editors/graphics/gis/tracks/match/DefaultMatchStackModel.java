/*
 * Holds the settings of a read-stack view as named, bindable properties. The constructor wraps
 * each given value in a DefaultProperty, and each getter unboxes that property's current value, so
 * a change made through getProperties() shows up in the getters. getProperties() exposes fourteen
 * properties, including a non-persistent "aggregation" flag that starts false and has no getter
 * here. The row-limit message is a plain string and is not part of the property set.
 * getEffectOfChange asks for revalidation on every change except one to aggregation.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.match;

import com.zalvevio.api.base.util.OptionalValue;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.editors.graphics.gradient.OptionalColorGradientModelProperty;
import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.DefaultProperty;
import com.zalvevio.api.clc.gui.binding.NonPersistentProperty;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.AbstractMatchStackModel;

/**
 * Default non-interactive stack model. All interactive settings needs to be the
 * same from sample to sample and track to track. Non-interactive allow setting
 * individual property values from sample to sample and track to track.
 * 
 */
public class DefaultMatchStackModel extends AbstractMatchStackModel {

    /**
     * Each Property field is created once in the constructor and, being final, is never replaced,
     * so listeners and bindings attached to it stay attached for the model's lifetime; only the
     * value inside changes.
     */
    private final Property<Boolean> heightDeterminesLayout;
    private final Property<Integer> stackRowLimit;
    /**
     * Fixed at construction: unlike the other settings it is not wrapped in a property, so it
     * cannot be bound, changed or listed by getProperties().
     */
    private final String stackRowLimitExceededMessage;
    private final Property<Boolean> showMismatches;
    private final Property<Boolean> prioritizeMismatches;
    private final Property<Boolean> showMatchingAsDots;
    private final Property<Boolean> showUnalignedEnds;
    private final Property<Boolean> pairsDisconnected;
    private final Property<Integer> scrollStep;
    private final Property<Double> insertionsThreshold;
    private final Property<OptionalValue<ColorGradientModel>> qualityScores;
    private final Property<Boolean> showOverflowGraphOnly;
    private final Property<Boolean> stackCoverageTypes;
    private final Property<Boolean> highlightReversePairedReads;

    /**
     * Starts false and is a NonPersistentProperty, unlike the DefaultProperty settings; it has no
     * constructor parameter or getter here and is reached only through getProperties() under the
     * name "aggregation", the same name getEffectOfChange matches.
     */
    private final Property<Boolean> isAggregated = new NonPersistentProperty<Boolean>("aggregation", Boolean.class, false);

    /**
     * Creates the a new model with the given properties. All parameters are
     * internal and should NOT be user properties.
     */
    public DefaultMatchStackModel(
            final boolean heightDeterminesLayout,
            final int stackRowLimit,
            final String stackRowLimitExceededMessage,
            final boolean showMismatches,
            final boolean prioritizeMismatches,
            final boolean showMatchingAsDots,
            final boolean showUnalignedEnds,
            final boolean pairsDisconnected,
            final int scrollStep,
            final double insertionsThreshold,
            final boolean showOverflowGraphOnly,
            final boolean stackCoverageTypes,
            final boolean highlightReversePairedReads) {
        // The first argument of each DefaultProperty is the name used for lookups through
        // Properties.getProperty and matched by getEffectOfChange, so renaming one of these
        // strings changes which callers find the property.
        this.heightDeterminesLayout = new DefaultProperty<Boolean>("heightDeterminesLayout", Boolean.class, heightDeterminesLayout);
        this.stackRowLimit = new DefaultProperty<Integer>("stackRowLimit", Integer.class, stackRowLimit);
        this.stackRowLimitExceededMessage = stackRowLimitExceededMessage;
        this.showMismatches = new DefaultProperty<Boolean>("showMismatches", Boolean.class, showMismatches);
        this.prioritizeMismatches = new DefaultProperty<Boolean>("prioritizeMismatches", Boolean.class, prioritizeMismatches);
        this.showMatchingAsDots = new DefaultProperty<Boolean>("showMatchingAsDots", Boolean.class, showMatchingAsDots);
        this.showUnalignedEnds = new DefaultProperty<Boolean>("showUnalignedEnds", Boolean.class, showUnalignedEnds);
        this.pairsDisconnected = new DefaultProperty<Boolean>("pairsDisconnected", Boolean.class, pairsDisconnected);
        this.scrollStep = new DefaultProperty<Integer>("scrollStep", Integer.class, scrollStep);
        this.insertionsThreshold = new DefaultProperty<Double>("insertionsThreshold", Double.class, insertionsThreshold);
        this.showOverflowGraphOnly = new DefaultProperty<Boolean>("showOverflowGraphOnly", Boolean.class, showOverflowGraphOnly);
        this.stackCoverageTypes = new DefaultProperty<Boolean>("stackCoverageTypes", Boolean.class, stackCoverageTypes);
        // Default for quality scores: an OptionalValue built with false around a
        // ColorGradientModel constructed from the registry entry's READ_QUALITY_GRADIENT_MODEL.
        OptionalValue<ColorGradientModel> qualityScoresDefault = new OptionalValue<ColorGradientModel>(false, new ColorGradientModel(MatchStackModelNonInteractiveRegistryEntry.READ_QUALITY_GRADIENT_MODEL));
        this.qualityScores = new OptionalColorGradientModelProperty("showQualityScores", qualityScoresDefault);
        // Sets the property's current value to that same default object right after creating it,
        // so getQualityScores returns it from the start.
        this.qualityScores.setValue(qualityScoresDefault);
        // Registered as "highlightPairedReverseReads", which differs from the field and parameter
        // name; lookups by name must use the registered string.
        this.highlightReversePairedReads = new DefaultProperty<>("highlightPairedReverseReads", Boolean.class, highlightReversePairedReads);
    }

    /**
     * Whether the height of the intervals is used as determining how intervals
     * are laid out.
     */
    @Override
    public boolean heightDeterminesLayout() {
        // Each getter unboxes the property's current value, so it reflects any change made through
        // the bound property since construction.
        return heightDeterminesLayout.getValue();
    }

    /**
     * Maximum number of rows. See also {@link #getStackRowLimitExceededMessage()
     * }.
     */
    @Override
    public int getStackRowLimit() {
        return stackRowLimit.getValue();
    }

    /**
     * Message shown when number of rows for stack is exceeded.
     */
    @Override
    public String getStackRowLimitExceededMessage() {
        return stackRowLimitExceededMessage;
    }

    @Override
    public boolean isShowMismatches() {
        return showMismatches.getValue();
    }

    @Override
    public boolean isPrioritizeMismatches() {
        return prioritizeMismatches.getValue();
    }

    @Override
    public boolean isShowMatchingAsDot() {
        return showMatchingAsDots.getValue();
    }

    @Override
    public boolean isShowUnalignedEnds() {
        return showUnalignedEnds.getValue();
    }

    /**
     * Whether to entries for the session should be disconnected (e.g. paired
     * reads/read mappings).
     */
    @Override
    public boolean isPairsDisconnected() {
        return pairsDisconnected.getValue();
    }

    @Override
    public boolean isShowOverflowGraphOnly() {
        return showOverflowGraphOnly.getValue();
    }

    @Override
    public boolean isStackCoverageTypes() {
        return stackCoverageTypes.getValue();
    }

    /**
     * Returns the number of reads to scroll by when using the keyboard to
     * scroll up or down.
     */
    @Override
    public int getScrollStep() {
        return scrollStep.getValue();
    }

    @Override
    public double getInsertionsThreshold() {
        return insertionsThreshold.getValue();
    }

    @Override
    public OptionalValue<ColorGradientModel> getQualityScores() {
        return qualityScores.getValue();
    }

    @Override
    public boolean isHighlightingPairedReverseReads() {
        return highlightReversePairedReads.getValue();
    }

    @Override
    public Properties getProperties() {
        // Lists the bindable settings in a fixed order, fourteen in all, including the
        // non-persistent aggregation flag; the row-limit message is left out because it is a plain
        // string.
        return Properties.create(
                heightDeterminesLayout,
                stackRowLimit,
                showMismatches,
                prioritizeMismatches,
                showMatchingAsDots,
                showUnalignedEnds,
                pairsDisconnected,
                scrollStep,
                insertionsThreshold,
                qualityScores,
                showOverflowGraphOnly,
                stackCoverageTypes,
                highlightReversePairedReads,
                isAggregated);
    }

    @Override
    public EffectOfChange getEffectOfChange(Property<?> property) {
        // Compared by name, so any property named "aggregation" yields NONE: toggling aggregation
        // alone does not trigger the revalidation that every other setting causes.
        if ("aggregation".equals(property.getName())) {
            return EffectOfChange.NONE;
        }
        return EffectOfChange.REVALIDATE;
    }
}
