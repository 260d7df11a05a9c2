/*
 * Lets a provider expose the model that builds its alignment graph nodes.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

public interface AlignmentGraphNodeProvider {

    AlignmentGraphNodeProviderModel getNodeProviderModel();

}
