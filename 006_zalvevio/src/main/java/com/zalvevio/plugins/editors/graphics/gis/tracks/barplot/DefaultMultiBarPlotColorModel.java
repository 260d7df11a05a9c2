/*
 * Multi bar plot color model that takes its fill colors from a replaceable color provider property
 * and caches the last arrays it produced. A provider change empties both caches. A request for a
 * count other than the cached array's length asks the provider again. Partial-data colors are more
 * transparent copies of the fill colors for the same count, so they depend on getFillColors.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.barplot;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.DefaultProperty;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.barplot.AbstractMultiBarPlotColorModel;

import java.awt.Color;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DefaultMultiBarPlotColorModel extends AbstractMultiBarPlotColorModel {

    private static final Color MISSING_COLOR = ColorTools.getMoreTransparent(Color.GRAY);
    private static final Color BACKGROUND_COLOR = null;
    private static final Color[] NO_COLORS = new Color[0];

    private final Property<MultiBarPlotColorProvider> colorProvider;

    /**
     * The empty array also marks the cache as empty, so a request for zero colors returns it
     * without asking the provider.
     */
    private Color[] cachedFillColors = NO_COLORS;
    private Color[] cachedPartialDataFillColors = NO_COLORS;

    public DefaultMultiBarPlotColorModel(MultiBarPlotColorProvider colorProvider) {
        this.colorProvider = new DefaultProperty<>("colorProvider", MultiBarPlotColorProvider.class);
        this.colorProvider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                cachedFillColors = NO_COLORS;
                cachedPartialDataFillColors = NO_COLORS;
            }
        });
        this.colorProvider.setValue(colorProvider);
    }

    @Override
    public Color[] getFillColors(int count) {
        // Only the length is compared, so one array is cached at a time; alternating requests for
        // 3 and 5 colors go to the provider on every call.
        if (cachedFillColors.length == count) {
            return cachedFillColors;
        }
        MultiBarPlotColorProvider provider = colorProvider.getValue();
        cachedFillColors = provider.getColors(count);
        return cachedFillColors;
    }

    @Override
    public Color[] getPartialDataFillColors(int count) {
        if (cachedPartialDataFillColors.length == count) {
            return cachedPartialDataFillColors;
        }
        // May replace the fill cache for this count; the loop follows the length of the array the
        // provider returned.
        Color[] fillColors = getFillColors(count);
        cachedPartialDataFillColors = new Color[count];
        for (int i = 0; i < fillColors.length; i++) {
            cachedPartialDataFillColors[i] = ColorTools.getMoreTransparent(fillColors[i]);
        }
        return cachedPartialDataFillColors;
    }

    @Override
    public Color getMissingDataFillColor() {
        return MISSING_COLOR;
    }

    @Override
    public Color getBackgroundColor() {
        return BACKGROUND_COLOR;
    }

    @Override
    public Properties getProperties() {
        return Properties.create(colorProvider);
    }

    @Override
    public EffectOfChange getEffectOfChange(Property<?> property) {
        return EffectOfChange.REPAINT;
    }

}
