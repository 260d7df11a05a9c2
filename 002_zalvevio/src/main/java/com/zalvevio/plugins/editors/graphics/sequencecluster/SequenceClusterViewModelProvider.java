/*
 * Supplies the packed match track's view models, each built fresh on request from the editor's
 * assembly and layout settings. Dispatch is by exact class identity. A requested type that is not
 * one of the six listed interfaces, including a subtype of one, gets null.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.InsertionPositionsModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.PrefetchModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModelProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.font.FontModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.MatchColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.MatchStackModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySidePanelModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.plugins.editors.graphics.DefaultMatchColorModel;
import com.zalvevio.plugins.editors.graphics.DefaultMatchStackModel;

class SequenceClusterViewModelProvider implements TrackSessionViewModelProvider
{

	final boolean ensureExactSize;
	final SequenceClusterBlockNode blockNode;
	
	SequenceClusterViewModelProvider(SequenceClusterBlockNode blockNode, boolean ensureExactSize)
	{
		this.blockNode = blockNode;
		this.ensureExactSize = ensureExactSize;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public <T extends TrackSessionViewModel> T getTrackSessionViewModel(Class<T> c, TrackSession<?> session)
	{
		AssemblySidePanelModel assemblyModel = blockNode.editor3.getAssemblyModel();
		SequenceLayoutModel sequenceModel = blockNode.editor3.getLayoutModel();
		
		if (c == MatchStackModel.class)
		{
			// The mismatch setting fills two consecutive flags of the stack model, next to the
			// exact-size flag and the packed height.
			boolean showMismatches = assemblyModel.isPackedShowMismatches();
			return (T) c.cast(new DefaultMatchStackModel
			(
				ensureExactSize,
				assemblyModel.getPackedHeight().getValue(), 
				showMismatches, 
				showMismatches, 
				sequenceModel.showAlignmentDots(),
				assemblyModel.showSequenceEnds(),
				assemblyModel.isPairsDisconnected(),
				1, 
				0.0, 
				false,
				false, 
				false
			));
		}
		else if (c == MatchColorModel.class)
		{
			// Reads are drawn with the full color scheme whatever the side panel settings are.
			MatchColorModel matchColorMode = 
				new DefaultMatchColorModel
				(
					MatchColorModel.ReadRenderingColorSchemeEnum.COLOR_FULL
				)
			;
			return (T) c.cast(matchColorMode);
		}
		else if (c == HeightModel.class)
		{
			// Packed rows are capped at the alignment's maximum coverage. Each row takes 13 units
			// at horizontal scale 1 or more and 5 below, plus a base of 50. With 10 packed rows,
			// coverage 4 and scale 1.5, the height is 50 + 4 × 13 = 102.
			double packedHeight = Math.min(assemblyModel.getPackedHeight().getValue(), blockNode.editor3.getGlobalAlignment().getMaxCoverage());
			double rowsHeight = blockNode.getScaleX()>=1 ? 13: 5;
			double heightModel = 50 + packedHeight * rowsHeight;
			return (T) c.cast(new FixedHeightModel(this, heightModel));
		}
		else if (c == FontModel.class)
		{
			return (T) c.cast(new ClusterFontModel(this));
		}
		else if (c == PrefetchModel.class)
		{
			return (T) c.cast(new FixedPrefetchModel(this));
		}
		else if (c == InsertionPositionsModel.class)
		{
			return (T) c.cast(new EmptyInsertionPositionsModel(this));
		}
		return null;
	}
}
