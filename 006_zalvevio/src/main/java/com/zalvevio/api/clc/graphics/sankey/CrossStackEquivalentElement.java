package com.zalvevio.api.clc.graphics.sankey;

/**
 * A {@code SankeyPlotElement} that has an equivalent {@code SankeyPlotElement} on other {@code SankeyPlotStack}s. It is used to track the development of an element through the stacks - e.g. a taxon could be present in a specific set of samples and getting the Sankey flow plot to show the movement of that taxon at abundance > 0 at any time is thus done simply by marking each instance of that taxon (from different samples) as being equivalent to the other instances (from other samples). All instances will be drawn with the same color, and only their parts that actually flow on from one sample to the next will be drawn.
 */
public interface CrossStackEquivalentElement extends SankeyPlotElement {

    /**
     * Returns the equivalence definition. It should implement {@code equals(Object)} and {@code hashCode()} correctly.
     * @return the definition
     */
    public CrossStackEquivalenceDefinition getEquivalenceDefinition();

    /**
     * Returns the shared definition, so all equivalent elements across stacks get the same color.
     * Equal definitions must therefore map to the same color.
     */
    @Override
    public default SankeyPlotColorable getForColoring() {
        return getEquivalenceDefinition();
    }
}
