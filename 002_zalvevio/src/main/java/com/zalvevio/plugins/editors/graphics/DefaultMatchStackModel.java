/*
 * Stores the settings of a match stack as thirteen named, bindable properties: twelve come from
 * constructor arguments and one, quality scores, is built here. Each getter reads its property's
 * current value, so edits made through bound widgets show up with no further calls. getProperties
 * hands every property to the binding layer, where MatchStackRegistryEntry looks them up by the
 * names given here. getEffectOfChange answers revalidation for any of them.
 */
package com.zalvevio.plugins.editors.graphics;

import com.zalvevio.api.base.util.OptionalValue;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.DefaultProperty;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.AbstractMatchStackModel;

public class DefaultMatchStackModel extends AbstractMatchStackModel
{
    /**
     * The Boolean, Integer and Double properties are unboxed by their getters, so each must keep a
     * non-null value.
     */
    private final Property<Boolean> heightDeterminesLayoutProperty;
    private final Property<Integer> stackRowLimitProperty;
    private final Property<Boolean> showMismatchesProperty;
    private final Property<Boolean> prioritizeMismatchesProperty;
    private final Property<Boolean> showMatchingAsDotsProperty;
    private final Property<Boolean> showUnalignedEndsProperty;
    private final Property<Boolean> pairsDisconnectedProperty;
    private final Property<Integer> scrollStepProperty;
    private final Property<Double> insertionsThresholdProperty;
    /**
     * Holds an enabled flag together with a color gradient, and is registered under the name
     * showQualityScores, not under the field name.
     */
    private final Property<OptionalValue<ColorGradientModel>> qualityScoresProperty;
    private final Property<Boolean> showOverflowGraphOnlyProperty;
    private final Property<Boolean> showReadTypeSpecificCoverageProperty;
    private final Property<Boolean> highlightPairedReverseReadsProperty;

    /**
     * Arguments are positional and mostly booleans, so callers must keep this order.
     * MatchStackRegistryEntry.createDefaultViewModel passes true, the medium row limit, true,
     * true, false, true, false, 1, 1.0, false, false, false, which gives heightDeterminesLayout
     * on, showMatchingAsDots off and scrollStep 1.
     */
    public DefaultMatchStackModel(boolean heightDeterminesLayout, int stackRowLimit, boolean showMismatches, boolean prioritizeMismatches, boolean showMatchingAsDots, boolean showUnalignedEnds, boolean pairsDisconnected, int scrollStep, double insertionsThreshold, boolean showOverflowGraphOnly, boolean showReadTypeSpecificCoverage, boolean highlightPairedReverseReads)
    {
        // Property names are the keys used when binding widgets, so renaming one breaks the
        // matching lookup in MatchStackRegistryEntry.
        heightDeterminesLayoutProperty = new DefaultProperty<Boolean>("heightDeterminesLayout", Boolean.class, heightDeterminesLayout);
        stackRowLimitProperty = new DefaultProperty<Integer>("stackRowLimit", Integer.class, stackRowLimit);
        showMismatchesProperty = new DefaultProperty<Boolean>("showMismatches", Boolean.class, showMismatches);
        prioritizeMismatchesProperty = new DefaultProperty<Boolean>("prioritizeMismatches", Boolean.class, prioritizeMismatches);
        showMatchingAsDotsProperty = new DefaultProperty<Boolean>("showMatchingAsDots", Boolean.class, showMatchingAsDots);
        showUnalignedEndsProperty = new DefaultProperty<Boolean>("showUnalignedEnds", Boolean.class, showUnalignedEnds);
        pairsDisconnectedProperty = new DefaultProperty<Boolean>("pairsDisconnected", Boolean.class, pairsDisconnected);
        scrollStepProperty = new DefaultProperty<Integer>("scrollStep", Integer.class, scrollStep);
        insertionsThresholdProperty = new DefaultProperty<Double>("insertionsThreshold", Double.class, insertionsThreshold);
        showOverflowGraphOnlyProperty = new DefaultProperty<Boolean>("showOverflowGraphOnly", Boolean.class, showOverflowGraphOnly);
        showReadTypeSpecificCoverageProperty = new DefaultProperty<Boolean>("showReadTypeSpecificCoverage", Boolean.class, showReadTypeSpecificCoverage);
        // Quality scores start disabled, with a gradient built from the shared
        // qualityColorGradient. Reading that static field initializes MatchStackRegistryEntry
        // first, so its static block has already set the index, start and end.
        final OptionalValue<ColorGradientModel> value = new OptionalValue<ColorGradientModel>(false, new ColorGradientModel(MatchStackRegistryEntry.qualityColorGradient));
        final Class<?> aClass = value.getClass();
        // A generic class literal cannot be written, so the wrapper's runtime class serves as the
        // property type through an unchecked cast. MatchStackRegistryEntry gets the same class
        // from its widget's value when it looks the property up.
        qualityScoresProperty = new DefaultProperty<OptionalValue<ColorGradientModel>>("showQualityScores", (Class<OptionalValue<ColorGradientModel>>) aClass);
        qualityScoresProperty.setValue(value);

        highlightPairedReverseReadsProperty = new DefaultProperty<Boolean>("highlightPairedReverseReads", Boolean.class, highlightPairedReverseReads);
    }

    @Override
    public boolean heightDeterminesLayout()
    {
        return heightDeterminesLayoutProperty.getValue();
    }

    @Override
    public int getStackRowLimit()
    {
        return stackRowLimitProperty.getValue();
    }

    @Override
    public boolean isShowMismatches()
    {
        return showMismatchesProperty.getValue();
    }

    @Override
    public boolean isPrioritizeMismatches()
    {
        return prioritizeMismatchesProperty.getValue();
    }

    @Override
    public boolean isShowMatchingAsDot()
    {
        return showMatchingAsDotsProperty.getValue();
    }

    @Override
    public boolean isShowUnalignedEnds()
    {
        return showUnalignedEndsProperty.getValue();
    }

    @Override
    public boolean isPairsDisconnected()
    {
        return pairsDisconnectedProperty.getValue();
    }

    @Override
    public boolean isShowOverflowGraphOnly()
    {
        return showOverflowGraphOnlyProperty.getValue();
    }

    @Override
    public boolean isShowReadTypeSpecificCoverage()
    {
        return showReadTypeSpecificCoverageProperty.getValue();
    }

    @Override
    public int getScrollStep()
    {
        return scrollStepProperty.getValue();
    }

    @Override
    public double getInsertionsThreshold()
    {
        return insertionsThresholdProperty.getValue();
    }

    @Override
    public OptionalValue<ColorGradientModel> getQualityScores()
    {
        // Returns the stored wrapper, not just a flag, so the enabled state and the gradient are
        // read together.
        return qualityScoresProperty.getValue();
    }

    @Override
    public boolean isHighlightingPairedReverseReads()
    {
        return highlightPairedReverseReadsProperty.getValue();
    }

    @Override
    public Properties getProperties()
    {
        // The order here fixes the order inside the returned Properties, but the registry entry
        // finds properties by name, not by position.
        return Properties.create(heightDeterminesLayoutProperty, stackRowLimitProperty, showMismatchesProperty, prioritizeMismatchesProperty, showMatchingAsDotsProperty, showUnalignedEndsProperty, pairsDisconnectedProperty, scrollStepProperty, insertionsThresholdProperty, qualityScoresProperty, showOverflowGraphOnlyProperty, showReadTypeSpecificCoverageProperty, highlightPairedReverseReadsProperty);
    }

    @Override
    public EffectOfChange getEffectOfChange(Property<?> property)
    {
        return EffectOfChange.REVALIDATE;
    }
}
