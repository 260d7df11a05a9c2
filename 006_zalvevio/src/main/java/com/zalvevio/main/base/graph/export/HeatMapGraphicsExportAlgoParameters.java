/*
 * Defines the parameters of a heat map graphics export on top of the general graphics export
 * parameters. Field initialisers build the groups, a scale factor, one PerDimensionParameters set
 * for columns and one for rows, and a legend switch. The constructor then registers every key, the
 * per-dimension ones through addKeys. Every key stays enabled regardless of the input.
 */
package com.zalvevio.main.base.graph.export;

import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.baseimplementation.exportplugins.graphics.GraphicsExportAlgoParameters;

import org.apache.commons.lang3.StringUtils;

public class HeatMapGraphicsExportAlgoParameters extends GraphicsExportAlgoParameters {
    /**
     * The groups are declared before any key because field initialisers run in text order, and
     * each key's inGroup call needs its group to exist already.
     */
    public final ParameterGroup heatMapTopGroup = ParameterGroup.topLevel("heatMapSettings", "Heat map specifics");
    public final ParameterGroup labelGroup = ParameterGroup.childOf(heatMapTopGroup, "Labels");
    public final ParameterGroup treeGroup = ParameterGroup.childOf(heatMapTopGroup, "Tree");
    public final ParameterGroup metadataGroup = ParameterGroup.childOf(heatMapTopGroup, "Metadata");
    public final ParameterGroup legendGroup = ParameterGroup.childOf(heatMapTopGroup, "Legend");
    
    /**
     * The description is built when the field is initialised, naming the default factor and the
     * value that getDefaultResolution returns at that moment.
     */
    public final EnumKey<ScaleFactor> scaleFactor = Keys.newEnumKey(this, "scaleFactor", ScaleFactor.class)
            .withOptionKey("scale-factor")
            .labelled("Size of labels")
            .describedAs("The size of labels, legends, trees etc relative to the raster part of the heat map. " + ScaleFactor.getDefault().getName() + " is recommended for resolution " + getDefaultResolution())
            .mandatory()
            .defaultsTo(ScaleFactor.getDefault())
            .inGroup(labelGroup)
            .done();
    
    /**
     * Created after the groups so its keys can be placed in them; the argument "column" yields
     * keys such as showColumnLabels.
     */
    public final PerDimensionParameters columnParameters = new PerDimensionParameters("column");
    
    public final PerDimensionParameters rowParameters = new PerDimensionParameters("row");
    
    public final BooleanKey showLegend = Keys.newBooleanKey(this, "showLegend")
            .withOptionKey("show-legend")
            .labelled("Show legend")
            .describedAs("Show legend for the heat map colors")
            .mandatory()
            .defaultsTo(true)
            .inGroup(legendGroup)
            .done();
    
    /**
     * Every key defined above is passed to addExtraKey here: the scale factor first, then the
     * column keys, then the row keys, and the legend last.
     */
    public HeatMapGraphicsExportAlgoParameters(AlgoParameters parameters) {
        super(parameters, NO_VIEW_SETTINGS_CLASS_KEY);
        addExtraKey(scaleFactor);
        columnParameters.addKeys();
        rowParameters.addKeys();
        addExtraKey(showLegend);
    }

    @Override
    protected boolean isKeyEnabled(Key<?> key, AlgoInputSelection input) {
        // all keys are always enabled
        
        return true;
    }

    /**
     * Label size choices whose integer factor runs from 1 for TINY to 4 for LARGE; getName
     * supplies the displayed text.
     */
    public enum ScaleFactor implements Named {
        TINY("Tiny", 1),
        SMALL("Small", 2),
        MEDIUM("Medium", 3),
        LARGE("Large", 4);
        
        private final String name;
        private final int factor;

        private ScaleFactor(String name, int factor) {
            this.name = name;
            this.factor = factor;
        }

        @Override
        public String getName() {
            return name;
        }

        public int getFactor() {
            return factor;
        }
        
        /**
         * MEDIUM, factor 3, is the default used both by defaultsTo and by the scaleFactor
         * description.
         */
        public static ScaleFactor getDefault() {
            return MEDIUM;
        }
    }
    
    /**
     * Inner class, so each key it creates belongs to the enclosing parameters object and goes into
     * that object's groups.
     */
    public class PerDimensionParameters {
        public final BooleanKey showLabels;
        public final BooleanKey showTree;
        public final BooleanKey showMetadata;
        public final StringKey restrictToMetadata;
        
        public PerDimensionParameters(String nomer) {
            // Example: nomer "row" gives capitalized "Row", the key name showRowLabels, the option
            // key show-row-labels and the label "Show labels for rows (if enough room)".
            String capitalized = StringUtils.capitalize(nomer);

            showLabels = Keys.newBooleanKey(HeatMapGraphicsExportAlgoParameters.this, "show" + capitalized + "Labels")
                .withOptionKey("show-" +  nomer + "-labels")
                .labelled("Show labels for " + nomer + "s (if enough room)")
                .mandatory()
                .defaultsTo(true)
                .inGroup(labelGroup)
                .done();

            showTree = Keys.newBooleanKey(HeatMapGraphicsExportAlgoParameters.this, "show" + capitalized + "Tree")
                .withOptionKey("show-" +  nomer + "-tree")
                .labelled("Show tree for " + nomer + "s")
                .describedAs("Show tree for " + nomer + "s (if available)")
                .mandatory()
                .defaultsTo(true)
                .inGroup(treeGroup)
                .done();

            // Metadata is off by default, unlike labels and trees, which default to true.
            showMetadata = Keys.newBooleanKey(HeatMapGraphicsExportAlgoParameters.this, "show" + capitalized + "Metadata")
                .withOptionKey("show-" +  nomer + "-metadata")
                .labelled("Show metadata for " + nomer + "s")
                .describedAs("Show metadata for " + nomer + "s (if available)")
                .mandatory()
                .defaultsTo(false)
                .inGroup(metadataGroup)
                .done();

            // Optional with no default. HeatMapAccessorForExport reads it as a list of category
            // captions, where an empty list keeps every category and unknown names produce only a
            // warning.
            restrictToMetadata = Keys.newStringKey(HeatMapGraphicsExportAlgoParameters.this, "restrictTo" + capitalized + "Metadata")
                    .withOptionKey("restrict-to-" +  nomer + "-metadata")
                    .labelled("Show only the following metadata for " + nomer + "s")
                    .describedAs("Restrict to the given metadata categories for " + nomer + "s. The export will fail if metadata with the given category was not found.")
                    .optional()
                    .inGroup(metadataGroup)
                    .done();
        }
        
        /**
         * Registers the four keys of this dimension; the constructor calls it once for columns and
         * once for rows.
         */
        public void addKeys() {
            addExtraKey(showLabels);
            addExtraKey(showTree);
            addExtraKey(showMetadata);
            addExtraKey(restrictToMetadata);
                    
        }
    }
}
