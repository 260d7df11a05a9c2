/*
 * Creates the mouse input listeners attached to the three kinds of primer drawing nodes. Each
 * method takes the node, the primer rendering context, the data providers the node draws from, a
 * strand data provider and an integer offset. They differ in their data: the ultra compact node
 * gets a list of binary providers, the graph node gets one limited provider plus a number format,
 * and the blob node gets one binary provider.
 */
package com.zalvevio.gene.editors.primer;

import com.zalvevio.gene.editors.primer.drawing.PrimerBlobNode;
import com.zalvevio.gene.editors.primer.drawing.PrimerGraphNode;
import com.zalvevio.gene.editors.primer.drawing.PrimerUltraCompactNode;
import com.zalvevio.gene.editors.primer.info.BinaryLazyDataProvider;
import com.zalvevio.gene.editors.primer.info.LimitedDataProvider;
import com.zalvevio.gene.editors.primer.info.StrandDataProvider;

import java.text.DecimalFormat;
import java.util.List;

import javax.swing.event.MouseInputListener;

public interface PrimerInfoProviderFactory {

   MouseInputListener createPrimerUltraCompactNodeMouseInputListener(
       PrimerUltraCompactNode node,
       PrimerCanvasRendererContext context,
       List<BinaryLazyDataProvider> info,
       StrandDataProvider strandDataProvider,
       int offset
   );

   MouseInputListener createPrimerGraphNodeMouseInputListener(
       PrimerGraphNode node,
       PrimerCanvasRendererContext context,
       LimitedDataProvider info,
       StrandDataProvider strandDataProvider,
       int offset,
       DecimalFormat format
   );

   MouseInputListener createPrimerBlobNodeMouseInputListener(
       PrimerBlobNode node,
       PrimerCanvasRendererContext context,
       BinaryLazyDataProvider info,
       StrandDataProvider strandDataProvider,
       int offset
   );
}
