package com.zalvevio.api.clc.plugins.editors.graphics.gis.tracks.match;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.DefaultProperty;
import com.zalvevio.api.clc.gui.binding.NonPersistentProperty;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.AbstractMatchColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.MatchColorModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.awt.Color;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default implementation for MatchColorModel.
 */
public class DefaultMatchColorModel extends AbstractMatchColorModel {

    /** DNA alphabet. */
    private static final Alphabet DNA = AlphabetTools.getDnaAlphabet();

    /** Default value indicating if aggregation is on or off. */
    public static final boolean AGGREGATION_DEFAULT = false;

    /** Default value indicating if paired reads are displayed as connected or disconnected. */
    public static final boolean PAIRS_DISCONNECTED_DEFAULT = false;

    /** Default value indicating if reverse paired reads should be highlighted. */
    public static final boolean HIGHLIGHT_PAIRED_REVERSE_READS_DEFAULT = true;

    /** Default color for each of the symbols in the DNA alphabet. */
    private final Color[] symbolColors = NucleotideColorTools.getRasmolTrackSymbolColors();

    /** Forward read color. */
    private final Color forward = new Color(0, 200, 0);

    /** Reverse read color. */
    private final Color reverse = new Color(200, 0, 0);

    /** Paired read color. */
    private final Color paired = new Color(0, 0, 200);

    /** Paired read reverse color. */
    private final Color pairedReversed = new Color(0, 150, 200);

    /** Ambiguous pair color. */
    private final Color ambiguous = new Color(200, 200, 0);

    /** Map containing read types and their corresponding colors. */
    private final Map<MatchColorModel.ReadTypeEnum, Property<Color>> readColorMap;

    /** Map containing symbol and nucleotide variants and their corresponding colors. */
    private final Map<Byte, Property<Color>> symbolColorMap;

    /** True if parameters for aggregation of match tracks should be used, false otherwise. */
    private final Property<Boolean> isAggregated = new NonPersistentProperty<>("aggregation", Boolean.class, AGGREGATION_DEFAULT);

    /** True if parameters for presentation of paired reads are enabled, false otherwise. */
    private final Property<Boolean> pairsDisconnected = new NonPersistentProperty<>("pairsDisconnected", Boolean.class,
            PAIRS_DISCONNECTED_DEFAULT);

    /** True if parameters for highlighting paired reverse reads are enabled, false otherwise. */
    private final Property<Boolean> highlightReversePairedReads = new NonPersistentProperty<>("highlightPairedReverseReads", Boolean.class, HIGHLIGHT_PAIRED_REVERSE_READS_DEFAULT);

    /** Byte representing an ambiguous nucleotide variant. */
    private static final byte AMBIGUOUS_VARIANT = -1;

    /** Byte representing a nucleotide variant being a deletion. */
    private static final byte DELETION = -2;

    /** Default colors for properties. */
    public DefaultMatchColorModel() {

        // setup read color map
        readColorMap = new EnumMap<>(MatchColorModel.ReadTypeEnum.class);
        readColorMap.put(MatchColorModel.ReadTypeEnum.FORWARD,
                new DefaultProperty<>(MatchColorModel.ReadTypeEnum.FORWARD.name(), Color.class, forward));
        readColorMap.put(MatchColorModel.ReadTypeEnum.REVERSE,
                new DefaultProperty<>(MatchColorModel.ReadTypeEnum.REVERSE.name(), Color.class, reverse));
        readColorMap.put(MatchColorModel.ReadTypeEnum.AMBIGUOUS,
                new DefaultProperty<>(MatchColorModel.ReadTypeEnum.AMBIGUOUS.name(), Color.class, ambiguous));
        readColorMap.put(MatchColorModel.ReadTypeEnum.PAIRED,
                new DefaultProperty<>(MatchColorModel.ReadTypeEnum.PAIRED.name(), Color.class, paired));
        readColorMap.put(MatchColorModel.ReadTypeEnum.PAIRED_REVERSE,
                new DefaultProperty<>(MatchColorModel.ReadTypeEnum.PAIRED_REVERSE.name(), Color.class, pairedReversed));

        // setup symbol color map
        symbolColorMap = new HashMap<>();
        // Keys are boxed bytes 0..size()-1, one per DNA symbol index. Lookups must pass a Byte,
        // because an Integer key never matches. Each property is named after the symbol's long
        // name.
        for (byte i = 0; i < DNA.size(); i++) {
            symbolColorMap.put(i, new DefaultProperty<>(DNA.getSymbol(i).getLongName(), Color.class, symbolColors[i]));
        }
        // add ambiguous and deletion variant type
        symbolColorMap.put(AMBIGUOUS_VARIANT, new DefaultProperty<>("ambiguousVariant", Color.class, Color.GRAY));
        // Both variant keys are negative, so they cannot collide with symbol indices, which start
        // at 0.
        symbolColorMap.put(DELETION, new DefaultProperty<>("deletionVariant", Color.class, Color.LIGHT_GRAY));
    }

    /**
     * Get a lighter color of the read type color-
     * The HSB of the original color is modified and translated into a new RGB color.
     *
     * @param color The color to get a light version of
     * @return A lighter version of the read type color
     */
    private Color getLighter(Color color) {
        // Example: forward (0,200,0) has saturation 1 and brightness about 0.78. These become 0.65
        // and min(1.02,1)=1, giving roughly (89,255,89).
        float[] hsbColor = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
        // Multiply brightness and saturation with factors to get lighter color
        return Color.getHSBColor(hsbColor[0], hsbColor[1] * 0.65f, Math.min(hsbColor[2] * 1.3f, 1f));
    }

    @Override
    public Color getReadColor(MatchColorModel.ReadTypeEnum readType) {
        // Only the five read types put in the constructor have an entry. Any other value,
        // including null, gets null from the map and fails here with a NullPointerException.
        return readColorMap.get(readType).getValue();
    }

    @Override
    public Color getDimReadColor(MatchColorModel.ReadTypeEnum readType) {
        return getLighter(getReadColor(readType));
    }

    @Override
    public Color getSymbolColor(Byte symbol) {
        // A null or any negative symbol maps to the deletion colour. This includes -1, so the
        // ambiguous colour is reached only through the fallback below.
        Property<Color> color = (symbol == null || symbol < 0) ? symbolColorMap.get(DELETION) : symbolColorMap.get(symbol);
        if (color != null) {
            return color.getValue();
        } else {
            // A non-negative symbol with no entry, at or above DNA.size(), falls back to the
            // ambiguous-variant colour.
            return symbolColorMap.get(AMBIGUOUS_VARIANT).getValue();
        }
    }

    @Override
    public Color getSemiTransparentSymbolColor(Byte symbol) {
        // Uses the same null, negative and unmapped fallbacks as getSymbolColor.
        return ColorTools.getMoreTransparent(getSymbolColor(symbol));
    }

    @Override
    public Properties getProperties() {
        List<Property<?>> properties = new ArrayList<>();
        // The EnumMap yields read colours in enum declaration order. The HashMap's symbol colours
        // have no guaranteed order, and the three flags always come last.
        properties.addAll(readColorMap.values());
        properties.addAll(symbolColorMap.values());
        properties.add(isAggregated);
        properties.add(pairsDisconnected);
        properties.add(highlightReversePairedReads);

        return Properties.create(properties.toArray(new Property[properties.size()]));
    }

    @Override
    public EffectOfChange getEffectOfChange(Property<?> property) {
        // a change in aggregation has no effect on the presentation
        if ("aggregation".equals(property.getName())) {
            // Matched by name, so this string must stay equal to the name given to isAggregated.
            // All other properties, including pairsDisconnected, trigger REVALIDATE.
            return EffectOfChange.NONE;
        } else {
            return EffectOfChange.REVALIDATE;
        }
    }

}
