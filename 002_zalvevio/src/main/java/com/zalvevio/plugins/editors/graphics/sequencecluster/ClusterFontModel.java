/*
 * Font model for the packed track that follows the editor's text layout font instead of keeping
 * its own.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.DefaultProperty;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.font.AbstractFontModel;

import java.awt.Font;

class ClusterFontModel extends AbstractFontModel
{

	final SequenceClusterViewModelProvider viewModelProvider;
	
	ClusterFontModel(SequenceClusterViewModelProvider viewModelProvider)
	{
		this.viewModelProvider = viewModelProvider;
	}
	
	@Override
	public Font getFont()
	{
		return viewModelProvider.blockNode.editor3.getTextLayoutModel().getFont();
	}

	
	@Override
	public Properties getProperties()
	{
		// Builds a new property from the font current at call time, so the returned properties are
		// a snapshot.
		Property<Font> property =  new DefaultProperty<Font>("font", Font.class, viewModelProvider.blockNode.editor3.getTextLayoutModel().getFont());
		return Properties.create(property);
	}

	@Override
	public EffectOfChange getEffectOfChange(Property<?> property)
	{
		// Any property change, whatever its name, asks the renderer to rescale.
		return EffectOfChange.RESCALE;
	}
	
}
