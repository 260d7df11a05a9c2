/*
 * Plugs fusion data objects into headless plot export. supports accepts only FusionDataClcObject
 * instances. createGraphics wraps that object's data in a FusionDataProvider, builds one
 * RnaFusionRootNode from it and returns that node as a one-element drawing array.
 */
package com.zalvevio.genomics.base.algo.fusion.report;

import com.zalvevio.api.clc.datatypes.bioinformatics.rnascan.FusionDataClcObject;
import com.zalvevio.api.clc.datatypes.bioinformatics.rnascan.FusionDataObject;
import com.zalvevio.api.clc.exportplugins.pdf.HeadlessPlotExportInput;
import com.zalvevio.api.clc.exportplugins.pdf.HeadlessPlotExportOutput;
import com.zalvevio.api.clc.exportplugins.pdf.HeadlessPlotExportProvider;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.genomics.base.algo.fusion.readcount.FusionDataProvider;

public class RnaFusionHeadlessPlotExportProvider implements HeadlessPlotExportProvider
{
	@Override
	public boolean supports(ClcObject clcObject)
	{
		return clcObject instanceof FusionDataClcObject;
	}

	@Override
	public HeadlessPlotExportOutput createGraphics(HeadlessPlotExportInput headlessPlotExportInput)
	{
		ClcObject object = headlessPlotExportInput.getObject();
		// The cast depends on supports having accepted the object first; any other object type
		// makes it throw ClassCastException.
		FusionDataClcObject fusionDataProviderClcObject = (FusionDataClcObject) object;
		FusionDataObject data = fusionDataProviderClcObject.getData();
		RnaFusionRootNode rfn = new RnaFusionRootNode(new FusionDataProvider(data));
		// The output always holds exactly one root node.
		RootDrawingNode[] ret = { rfn };
		return new HeadlessPlotExportOutput(ret);
	}
}
