/*
 * Supplies the default view-model setup for feature (annotation) tracks. It gives a fresh height
 * model and picks a granularity threshold from the track's feature types. createDefaultViewModels
 * asks the session registry for one default font, bar-plot color, feature font, feature color and
 * feature layout model. It then binds the feature font to the general font and the bar-plot fill
 * color to the feature base color. Subclasses only choose the widget factory passed to the
 * constructor.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.features;

import com.zalvevio.api.clc.gui.binding.Binder;
import com.zalvevio.api.clc.gui.binding.WidgetId;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackSessionViewModelRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelRegistryEntryWidgetFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.barplot.BarPlotColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features.FeatureColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features.FeatureFontModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features.FeatureLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.font.FontModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.DefaultHeightModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;

import java.awt.Color;
import java.awt.Font;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public abstract class AbstractFeatureViewModelRegistryEntry extends AbstractTrackViewModelRegistryEntry {

    /**
     * The widget id and the three model classes are fixed here, so a subclass supplies nothing but
     * the widget factory.
     */
    protected AbstractFeatureViewModelRegistryEntry(TrackViewModelRegistryEntryWidgetFactory widgetFactory) {
        super(
                WidgetId.of("features", "Annotations", "Annotation properties"),
                widgetFactory,
                FeatureFontModel.class,
                HeightModel.class,
                BarPlotColorModel.class
        );
    }

    @Override
    public HeightModel getDefaultHeightModel(TrackType<?> trackType) {
        // Each call builds a new model, so no two tracks share one height model instance.
        return new DefaultHeightModel();
    }

    @Override
    public Granularity getDefaultGranularityThreshold(TrackType<?> trackType) {
        // Track types that are not feature tracks skip every rule below and get the superclass
        // threshold.
        if (trackType instanceof FeatureTrackType) {
            Set<String> types = ((FeatureTrackType) trackType).getFeatureTypes();
            // The checks run in order and the first match wins, so a mixed set such as {GENE, SNP}
            // returns TEN at the SNP check before the gene rule is reached.
            if (types.contains( FeatureTypes.VARIATION))
                return Granularity.TEN;
            if (types.contains( FeatureTypes.SNP))
                return Granularity.TEN;
            if (types.contains( FeatureTypes.DIP))
                return Granularity.TEN;
            if (types.contains( FeatureTypes.STS))
                return Granularity.HUNDRED;
            if (types.contains( FeatureTypes.REPEAT_REGION))
                return Granularity.HUNDRED;
            // These rules apply only to a single-type set; {GENE, CDS} skips them, fails the
            // MRNA_LIKE name test and ends at HUNDRED.
            if (types.size()==1) {
                if (types.contains(FeatureTypes.GENE))
                    return Granularity.HUNDRED_THOUSAND;
                if (types.contains(FeatureTypes.CDS))
                    return Granularity.HUNDRED_THOUSAND;
                if (types.contains(FeatureTypes.EXON))
                    return Granularity.HUNDRED_THOUSAND;
                if (types.contains(FeatureTypes.MRNA))
                    return Granularity.HUNDRED_THOUSAND;
                if (types.contains(FeatureTypes.MISC_RNA))
                    return Granularity.HUNDRED_THOUSAND;
                if (types.contains(FeatureTypes.SOURCE))
                    return Granularity.TEN_MILLION;
            }
            // The name test runs only after every type-based rule has failed to match.
            if (((FeatureTrackType) trackType).equalName(FeatureTrackType.MRNA_LIKE)) {
                return Granularity.HUNDRED_THOUSAND;
            }

            // This is the fallback for any feature track no rule above matched, including one
            // whose type set is empty.
            return Granularity.HUNDRED;
        }
        return super.getDefaultGranularityThreshold(trackType);
    }

    @Override
    public List<TrackSessionViewModel> createDefaultViewModels(TrackType<?> trackType, TrackSessionViewModelRegistry sessionRegistry) {
        // The plain FontModel is created only as the other end of the font binding below.
        FontModel fm = sessionRegistry.createDefaultViewModel(trackType, FontModel.class);
        BarPlotColorModel bpcm = sessionRegistry.createDefaultViewModel(trackType, BarPlotColorModel.class);
        FeatureFontModel ffm = sessionRegistry.createDefaultViewModel(trackType, FeatureFontModel.class);
        FeatureColorModel fcm = sessionRegistry.createDefaultViewModel(trackType, FeatureColorModel.class);
        FeatureLayoutModel flm = sessionRegistry.createDefaultViewModel(trackType, FeatureLayoutModel.class);

        // Font binding
        Binder.bind(ffm.getProperties(), "font", fm.getProperties(), "font", Font.class);

        // Color binding
        Binder.bind(bpcm.getProperties(), "fillColor", fcm.getProperties(), "base color", Color.class);
        // The FontModel fm is left out of the returned list and stays linked only through the font
        // binding; the list order is bar-plot color, feature font, feature color, layout.
        return Arrays.asList(bpcm, ffm, fcm, flm);
    }
}
