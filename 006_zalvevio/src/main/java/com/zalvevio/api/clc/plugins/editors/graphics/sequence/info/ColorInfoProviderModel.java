/*
 * Marker for color info provider models; it adds nothing to InfoProviderModel.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

public interface ColorInfoProviderModel extends InfoProviderModel
{

}
