/*
 * Colourable key whose equals and hashCode identify equivalent elements across stacks.
 */
package com.zalvevio.api.clc.graphics.sankey;

public interface CrossStackEquivalenceDefinition extends SankeyPlotColorable {

    public int hashCode();

    public boolean equals(Object obj);
}
