/*
 * Builds and lays out a heat map as a tree of drawing nodes: a scalable raster in the middle, with
 * label, tree, legend, metadata and selection nodes placed around it. Each pair of side nodes
 * (top/bottom or left/right) shares one presentation model. That model is fed by a private inner
 * environment class, which reads on demand from the outer Environment, the display settings and
 * the heat map accessor. layout() places the parts outward from the raster in a fixed order,
 * accumulating their sizes per side in a CurExtents. It then stores those sizes as the
 * non-scalable margins, sets the node bounds and sizes the selection overlays. activate() and
 * deactivate() switch the child nodes on and off in mirrored order, skipping tree and metadata
 * nodes that were never built because the accessor reported no such data.
 */
package com.zalvevio.api.gene.base.graphics.heatmap;

import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.graphics.DrawingContext;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.graphics.legend.MultipleCategoryLegendNode;
import com.zalvevio.api.main.base.data.experiment.heatmap.ScalableRasterDataModel;

import java.awt.Font;
import java.awt.event.MouseEvent;
import java.util.List;

public class HeatMapRootNode extends RootDrawingNode implements HeatMapRootNodeWithNonScalableParts {

	/**
	 * Side flag passed to node constructors and to getProtrusion: top and left are both the
	 * leading side (true), bottom and right the trailing side (false).
	 */
	private static final boolean LEFT_IS_LEADING = true;
	private static final boolean RIGHT_IS_LEADING = !LEFT_IS_LEADING;
	private static final boolean TOP_IS_LEADING = LEFT_IS_LEADING;
	private static final boolean BOTTOM_IS_LEADING = !TOP_IS_LEADING;
	/**
	 * Scalable offsets used on the placement axis: leading-side nodes get 0 and trailing-side
	 * nodes get 1, paired with the negative and positive fixed offsets set in the layout methods.
	 */
	private static final double SCALEABLE_OFFSET_LEADING = 0;
	private static final double SCALEABLE_OFFSET_TRAILING = 1;
	/**
	 * Returned from the label, tree and legend environments' isHorizontal, so column parts report
	 * horizontal and row parts vertical.
	 */
	private static final boolean COLUMN_IS_HORIZONTAL = true;
	private static final boolean ROW_IS_HORIZONTAL = !COLUMN_IS_HORIZONTAL;
	/**
	 * Gap added before each part and in the extra margins; every extent below is built from sums
	 * of this value and part sizes.
	 */
	private static final double MARGIN = 5;

	
	/**
	 * Source of every shared object the root and its child models need. The selection model
	 * defaults return the null-object selection model, so tree and selection environments always
	 * have a target to call. The metadata legend default throws, but the constructor only asks for
	 * it when metadata exists and metadata legends are shown.
	 */
	public interface Environment {
	
		public DrawingContext getDrawingContext();
		public HeatMapAccessor getHeatMapAccessor();
		public HeatMapDisplaySettings getDisplaySettings();
		
		public ScalableRasterDataModel getRasterDataModel();
		public ColorGradientModel getColorGradientModel();
		
		public default HeatMapSelectionModel getColumnSelectionModel(){
			return NullHeatMapSelectionModel.NULL_INSTANCE;
		};
		public default HeatMapSelectionModel getRowSelectionModel(){
			return NullHeatMapSelectionModel.NULL_INSTANCE;
		};

		public default MultipleCategoryLegendNode.Environment getMetadataLegendEnvironment() {
			throw new UnsupportedOperationException("getMetadataLegendEnvironment must be implemented if the heat map has metadata");
		}
	}
	
	/**
	 * Kept so inner environment classes can fetch the drawing context, raster data and colour
	 * gradient on each call rather than caching them.
	 */
	private final Environment environment;
	private final HeatMapAccessor heatMapAccessor;
	private final HeatMapDisplaySettings displaySettings;

	/**
	 * Raster model and node for the data cells; the raster node is added first, and layout treats
	 * its scaled size as the origin for all other parts.
	 */
	private final RasterNodePresentationModel rasterNodePresentationModel;
	private final RasterNode rasterNode;

	/**
	 * One presentation model drives both column label nodes; top and bottom nodes differ only in
	 * their side flag.
	 */
	protected final LabelNodePresentationModel columnLabelNodesPresentationModel;
	protected final LabelNode columnsTopLabelNode;
	protected final LabelNode columnsBottomLabelNode;
	
	protected final LabelNodePresentationModel rowLabelNodesPresentationModel;
	protected final LabelNode rowsLeftLabelNode;
	protected final LabelNode rowsRightLabelNode;
	
	/**
	 * This model and both column tree nodes are null when the accessor has no column tree; the
	 * same holds for the row tree fields.
	 */
	protected final TreeNodePresentationModel columnTreeNodesPresentationModel;
	protected final TreeNode columnsTopTreeNode;
	protected final TreeNode columnsBottomTreeNode;
	
	protected final TreeNodePresentationModel rowTreeNodesPresentationModel;
	protected final TreeNode rowsLeftTreeNode;
	protected final TreeNode rowsRightTreeNode;
	
	protected final LegendNodePresentationModel columnLegendNodePresentationModel;
	protected final LegendNode columnsTopLegendNode;
	protected final LegendNode columnsBottomLegendNode;
	
	protected final LegendNodePresentationModel rowLegendNodePresentationModel;
	protected final LegendNode rowsLeftLegendNode;
	protected final LegendNode rowsRightLegendNode;
	
	/**
	 * Null together with both column metadata nodes when the accessor has no column metadata; the
	 * row metadata fields follow the same rule.
	 */
	protected final MetadataNodePresentationModel columnMetadataNodePresentationModel;
	protected final ColumnMetadataNode columnsTopMetadataNode;
	protected final ColumnMetadataNode columnsBottomMetadataNode;

	protected final RowMetadataNodePresentationModel rowMetadataNodePresentationModel;
	protected final RowMetadataNode rowsLeftMetadataNode;
	protected final RowMetadataNode rowsRightMetadataNode;
	
	/**
	 * Null unless some metadata exists and the settings ask for metadata legends.
	 */
	protected final MultipleCategoryLegendNode metadataLegendNode;
	
	/**
	 * Selection models and nodes always exist, one per axis; their extensions are recomputed at
	 * the end of each layout.
	 */
	protected final SelectionNodePresentationModel columnSelectionNodePresentationModel;
	protected final ColumnSelectionNode columnSelectionNode;
	
	protected final SelectionNodePresentationModel rowSelectionNodePresentationModel;
	protected final RowSelectionNode rowSelectionNode;
	

	/**
	 * Extents of the non-scalable parts on each side of the raster.
	 */
	protected static class CurExtents {
		/**
		 * Each side starts at zero for a fresh layout and is only ever increased by the layout
		 * steps.
		 */
		public double top = 0;
		public double bottom = 0;
		public double left = 0;
		public double right = 0;
	}
	
	/**
	 * Copies of the final extents from the last layout; they stay zero until layout first runs,
	 * and feed the bounds and the non-scalable size getters.
	 */
	protected double nonScaleableLeft = 0;
	protected double nonScaleableRight = 0;
	protected double nonScaleableTop = 0;
	protected double nonScaleableBottom = 0;

	/**
	 * Reads the display settings and accessor once and keeps them. Tree and metadata parts are
	 * built only when the accessor reports such data. Label nodes are constructed before the tree
	 * nodes but added as children after them.
	 */
	public HeatMapRootNode(Environment environment) {
		this.environment = environment;
		this.displaySettings = environment.getDisplaySettings();
		this.heatMapAccessor = environment.getHeatMapAccessor();
		
		//
		//Data raster node
		//
		RasterNodePresentationModel.Environment rasterNodeEnvironment = new RasterNodeEnvironmentImpl();
		this.rasterNodePresentationModel = new RasterNodePresentationModel(rasterNodeEnvironment);
		this.rasterNode = new RasterNode(rasterNodePresentationModel);
		addChild(rasterNode);


		//
		// Labels
		//
		ColumnLabelNodeEnvironmentImpl horizontalLabelEnvironment = new ColumnLabelNodeEnvironmentImpl();
		this.columnLabelNodesPresentationModel = new LabelNodePresentationModel(horizontalLabelEnvironment);
		this.columnsTopLabelNode = new LabelNode(columnLabelNodesPresentationModel, TOP_IS_LEADING);
		this.columnsBottomLabelNode = new LabelNode(columnLabelNodesPresentationModel, BOTTOM_IS_LEADING);

		RowLabelNodeEnvironmentImpl verticalLabelEnvironment = new RowLabelNodeEnvironmentImpl();
		this.rowLabelNodesPresentationModel = new LabelNodePresentationModel(verticalLabelEnvironment);
		this.rowsLeftLabelNode = new LabelNode(rowLabelNodesPresentationModel, LEFT_IS_LEADING);
		this.rowsRightLabelNode = new LabelNode(rowLabelNodesPresentationModel, RIGHT_IS_LEADING);

		// With no column tree, both tree node fields stay null; activate, deactivate and getters
		// check for that, and layoutTrees skips the column block.
		if (heatMapAccessor.hasColumnTree()) {
			ColumnTreeNodeEnvironmentImpl horizontalTreeNodeEnvironment = new ColumnTreeNodeEnvironmentImpl();
			this.columnTreeNodesPresentationModel = new TreeNodePresentationModel(horizontalTreeNodeEnvironment);
			this.columnsTopTreeNode = new TreeNode(columnTreeNodesPresentationModel, TOP_IS_LEADING);
			addChild(columnsTopTreeNode);
			this.columnsBottomTreeNode = new TreeNode(columnTreeNodesPresentationModel, BOTTOM_IS_LEADING);
			addChild(columnsBottomTreeNode);
		} else {
			this.columnTreeNodesPresentationModel = null;
			this.columnsTopTreeNode = null;
			this.columnsBottomTreeNode = null;
		}
		if (heatMapAccessor.hasRowTree()) {
			RowTreeNodeEnvironmentImpl verticalTreeNodeEnvironment = new RowTreeNodeEnvironmentImpl();
			this.rowTreeNodesPresentationModel = new TreeNodePresentationModel(verticalTreeNodeEnvironment);
			this.rowsLeftTreeNode = new TreeNode(rowTreeNodesPresentationModel, LEFT_IS_LEADING);
			addChild(rowsLeftTreeNode);
			this.rowsRightTreeNode = new TreeNode(rowTreeNodesPresentationModel, RIGHT_IS_LEADING);
			addChild(rowsRightTreeNode);
		} else {
			this.rowTreeNodesPresentationModel = null;
			this.rowsLeftTreeNode = null;
			this.rowsRightTreeNode = null;
		}
		// Label nodes always exist, whatever their display position, because layoutLabels and the
		// selection extensions always query the label models.
		addChild(columnsTopLabelNode);
		addChild(columnsBottomLabelNode);
		addChild(rowsLeftLabelNode);
		addChild(rowsRightLabelNode);
		
		
		//
		//legend nodes
		//
		ColumnLegendNodeEnvironmentImpl columnLegendEnvironment = new ColumnLegendNodeEnvironmentImpl();
		// Legend nodes are built for both axes and both sides unconditionally, so layoutLegend
		// needs no null checks.
		this.columnLegendNodePresentationModel = new LegendNodePresentationModel(columnLegendEnvironment);
		this.columnsTopLegendNode = new LegendNode(columnLegendNodePresentationModel, TOP_IS_LEADING);
		addChild(columnsTopLegendNode);
		this.columnsBottomLegendNode = new LegendNode(columnLegendNodePresentationModel, BOTTOM_IS_LEADING);
		addChild(columnsBottomLegendNode);

		RowLegendNodeEnvironmentImpl rowLegendEnvironment = new RowLegendNodeEnvironmentImpl();
		this.rowLegendNodePresentationModel = new LegendNodePresentationModel(rowLegendEnvironment);
		this.rowsLeftLegendNode = new LegendNode(rowLegendNodePresentationModel, LEFT_IS_LEADING);
		addChild(rowsLeftLegendNode);
		this.rowsRightLegendNode = new LegendNode(rowLegendNodePresentationModel, RIGHT_IS_LEADING);
		addChild(rowsRightLegendNode);
		
		
		//
		//metadata/annotations nodes
		//
		
		if (heatMapAccessor.hasColumnMetadatas()) {
			ColumnMetadataNodeEnvironmentImpl columnMetadataNodeEnvironment = new ColumnMetadataNodeEnvironmentImpl();
			this.columnMetadataNodePresentationModel = new MetadataNodePresentationModel(columnMetadataNodeEnvironment);
			this.columnsTopMetadataNode = new ColumnMetadataNode(columnMetadataNodePresentationModel, TOP_IS_LEADING);
			addChild(columnsTopMetadataNode);
			this.columnsBottomMetadataNode = new ColumnMetadataNode(columnMetadataNodePresentationModel, BOTTOM_IS_LEADING);
			addChild(columnsBottomMetadataNode);
		} else {
			this.columnMetadataNodePresentationModel = null;
			this.columnsTopMetadataNode = null;
			this.columnsBottomMetadataNode = null;
		}

		if (heatMapAccessor.hasRowMetadatas()) {
			RowMetadataNodeEnvironmentImpl rowMetadataNodeEnvironment = new RowMetadataNodeEnvironmentImpl();
			this.rowMetadataNodePresentationModel = new RowMetadataNodePresentationModel(rowMetadataNodeEnvironment);
			this.rowsLeftMetadataNode = new RowMetadataNode(rowMetadataNodePresentationModel, LEFT_IS_LEADING);
			addChild(rowsLeftMetadataNode);
			this.rowsRightMetadataNode = new RowMetadataNode(rowMetadataNodePresentationModel, RIGHT_IS_LEADING);
			addChild(rowsRightMetadataNode);
		} else {
			this.rowMetadataNodePresentationModel = null;
			this.rowsLeftMetadataNode = null;
			this.rowsRightMetadataNode = null;
		}

		// getMetadataLegendEnvironment is only called on this path, so an environment without
		// metadata never hits its throwing default.
		if ((heatMapAccessor.hasColumnMetadatas() || heatMapAccessor.hasRowMetadatas())
			&& displaySettings.isShowMetadataLegends()) {
			MultipleCategoryLegendNode.Environment metadataLegendEnvironment = environment
					.getMetadataLegendEnvironment();
			this.metadataLegendNode = new MultipleCategoryLegendNode(metadataLegendEnvironment);
			addChild(metadataLegendNode);
		} else {
			this.metadataLegendNode = null;
		}
		
		
		//
		//Selection nodes
		//
		ColumnSelectionNodeEnvironmentImpl columnSelectionEnvironment = new ColumnSelectionNodeEnvironmentImpl();
		this.columnSelectionNodePresentationModel = new SelectionNodePresentationModel(columnSelectionEnvironment);
		this.columnSelectionNode = new ColumnSelectionNode(columnSelectionNodePresentationModel);
		addChild(columnSelectionNode);

		RowSelectionNodeEnvironmentImpl rowSelectionEnvironment = new RowSelectionNodeEnvironmentImpl();
		this.rowSelectionNodePresentationModel = new SelectionNodePresentationModel(rowSelectionEnvironment);
		this.rowSelectionNode = new RowSelectionNode(rowSelectionNodePresentationModel);
		addChild(rowSelectionNode);
	}

	/**
	 * Raster and selection presentation models are activated before their nodes. The label, tree,
	 * legend and metadata nodes are activated directly, with null checks where the node may not
	 * exist. The metadata legend is wired by adding its mouse listener to this root.
	 */
	public void activate() {
		rasterNodePresentationModel.activate();
		rasterNode.activate();

		columnsTopLabelNode.activate();
		columnsBottomLabelNode.activate();
		rowsLeftLabelNode.activate();
		rowsRightLabelNode.activate();
		if (columnsTopTreeNode != null)
			columnsTopTreeNode.activate();
		if (columnsBottomTreeNode != null)
			columnsBottomTreeNode.activate();
		if (rowsLeftTreeNode != null)
			rowsLeftTreeNode.activate();
		if (rowsRightTreeNode != null)
			rowsRightTreeNode.activate();
		
		columnsTopLegendNode.activate();
		columnsBottomLegendNode.activate();
		rowsLeftLegendNode.activate();
		rowsRightLegendNode.activate();
		
		if (columnsTopMetadataNode != null) {
			columnsTopMetadataNode.activate();
		}
		if (columnsBottomMetadataNode != null)
			columnsBottomMetadataNode.activate();
		if (rowsLeftMetadataNode != null)
			rowsLeftMetadataNode.activate();
		if (rowsRightMetadataNode != null)
			rowsRightMetadataNode.activate();
		
		// The same listener object is removed in deactivate, so both calls must see the same
		// getMouseInputListener result.
		if (metadataLegendNode != null) {
			addMouseInputListener(metadataLegendNode.getMouseInputListener());
		}
		
		columnSelectionNodePresentationModel.activate();
		columnSelectionNode.activate();
		
		rowSelectionNodePresentationModel.activate();
		rowSelectionNode.activate();
	}

	/**
	 * Undoes activate in reverse order, from the selection nodes back to the raster presentation
	 * model, removing the metadata legend listener on the way.
	 */
	public void deactivate() {
		rowSelectionNode.deactivate();
		rowSelectionNodePresentationModel.deactivate();
		
		columnSelectionNode.deactivate();
		columnSelectionNodePresentationModel.deactivate();
		
		if (metadataLegendNode != null) {
			removeMouseInputListener(metadataLegendNode.getMouseInputListener());
		}
		
		if (rowsRightMetadataNode != null)
			rowsRightMetadataNode.deactivate();
		if (rowsLeftMetadataNode != null)
			rowsLeftMetadataNode.deactivate();
		if (columnsBottomMetadataNode != null)
			columnsBottomMetadataNode.deactivate();
		if (columnsTopMetadataNode != null)
			columnsTopMetadataNode.deactivate();
		
		rowsRightLegendNode.deactivate();
		rowsLeftLegendNode.deactivate();
		columnsBottomLegendNode.deactivate();
		columnsTopLegendNode.deactivate();
		
		if (columnsBottomTreeNode != null)
			columnsBottomTreeNode.deactivate();
		if (columnsTopTreeNode != null)
			columnsTopTreeNode.deactivate();
		if (rowsRightTreeNode != null)
			rowsRightTreeNode.deactivate();
		if (rowsLeftTreeNode != null)
			rowsLeftTreeNode.deactivate();
		
		rowsRightLabelNode.deactivate();
		rowsLeftLabelNode.deactivate();
		columnsBottomLabelNode.deactivate();
		columnsTopLabelNode.deactivate();
		
		rasterNodePresentationModel.deactivate();
	}

	/**
	 * The no-argument size update simply reruns the full layout.
	 */
	protected void setSize() {
		layout();
	}
	
	/**
	 * Bounds run from minus the left extent to the right extent plus scaleX, and likewise
	 * vertically, so the raster spans 0..scale on each axis. Example: left 40, right 30, scaleX
	 * 200 give a horizontal range of -40 to 230.
	 */
	private void updateSizeByScaleable() {
		setSize(-nonScaleableLeft, nonScaleableRight+scaleX, -nonScaleableTop, nonScaleableBottom+scaleY);
	}
	
	/**
	 * Cell sizes depend on the scale, so every rescale triggers a new layout.
	 */
	@Override
	public void setScale(double scaleX, double scaleY) {
		super.setScale(scaleX, scaleY);
		layout();
	}
	
	/**
	 * Sum of left and right margins from the last layout; zero before any layout has run.
	 */
	@Override
	public double getNonScalableWidth() {
		return nonScaleableLeft + nonScaleableRight;
	}
	
	@Override
	public double getNonScalableHeight() {
		return nonScaleableTop + nonScaleableBottom;
	}
	
	/**
	 * Cell size is the scale divided by the number of names, for example 300 over 60 columns gives
	 * 5. With an empty name list the double division gives infinity, or NaN when the scale is also
	 * zero. Label models must be laid out first because layoutLabels reads their protrusions. The
	 * extents must be recorded before updateSizeByScaleable, which reads the stored fields.
	 */
	public void layout() {
		// Fetches the accessor afresh from the environment, while the rest of the class uses the
		// reference stored at construction.
		HeatMapAccessor heatMapAccessor = environment.getHeatMapAccessor();
		double cellSizeX = scaleX / heatMapAccessor.getColumnNames().size();
		double cellSizeY = scaleY / heatMapAccessor.getRowNames().size();

		columnLabelNodesPresentationModel.doLayout(cellSizeX);
		rowLabelNodesPresentationModel.doLayout(cellSizeY);
		
		CurExtents extents = new CurExtents();
		layout(extents);
		setMaxMetadataLabelSize(extents);
		recordNonScaleableSizes(extents);
		updateSizeByScaleable();
		setSelectionNodeExtensions(extents);
	}

	/**
	 * Parts are stacked outward from the raster on each side: labels nearest, then metadata, trees
	 * and legends, and finally extra margins. Each step reads and grows the same extents, so
	 * reordering these calls moves the parts.
	 */
	protected void layout(CurExtents extents) {
		layoutLabels(extents);
		layoutMetadata(extents);
		layoutTrees(extents);
		layoutLegend(extents);
		
		addAdditionalExtents(extents);
	}
	
	/**
	 * Each shown label side adds MARGIN, places its node at the current extent (negative for top
	 * and left, positive for bottom and right), then may add the label protrusion plus another
	 * MARGIN.
	 */
	protected void layoutLabels(CurExtents extents) {
		ScalableRasterDataModel rasterDataModel = environment.getRasterDataModel();
		
		//move the label nodes, depending on display positions
		final double halfColWhenScaled = 0.5 / rasterDataModel.getWidth();
		final double halfRowWhenScaled = 0.5 / rasterDataModel.getHeight();
		DisplayPosition columnLabelDisplayPosition = displaySettings.getColumnLabelDisplayPosition();
		// Label room is reserved when all labels are drawn, or when room is kept for
		// highlighted-only labels; otherwise only the first MARGIN is added and the next part sits
		// right after it.
		final boolean addColumnLabelExtent = !columnLabelNodesPresentationModel.drawHighlightedOnly()
				|| displaySettings.isMakeRoomForHighlightedOnlyLabels();
		// Example: with an empty top extent, top becomes 5, the node is placed at -5, and a
		// protrusion of 40 brings top to 50.
		if (isShowLeading(columnLabelDisplayPosition)) {
			extents.top += MARGIN;
			columnsTopLabelNode.setOffset(0, -extents.top);
			columnsTopLabelNode.setScalableOffset(halfColWhenScaled, SCALEABLE_OFFSET_LEADING);
			if (addColumnLabelExtent)
				extents.top += columnLabelNodesPresentationModel.getProtrusion(TOP_IS_LEADING)+MARGIN;
		}
		if (isShowTrailing(columnLabelDisplayPosition)) {
			extents.bottom+=MARGIN;
			columnsBottomLabelNode.setOffset(0, extents.bottom);
			columnsBottomLabelNode.setScalableOffset(halfColWhenScaled, SCALEABLE_OFFSET_TRAILING);
			if (addColumnLabelExtent)
				extents.bottom += columnLabelNodesPresentationModel.getProtrusion(BOTTOM_IS_LEADING)+MARGIN;
		}
		// Row labels follow the same steps horizontally, growing left and right instead of top and
		// bottom.
		DisplayPosition rowLabelDisplayPosition = displaySettings.getRowLabelDisplayPosition();
		final boolean addRowLabelExtent = !rowLabelNodesPresentationModel.drawHighlightedOnly()
				|| displaySettings.isMakeRoomForHighlightedOnlyLabels();
		if (isShowLeading(rowLabelDisplayPosition)) {
			extents.left += MARGIN;
			rowsLeftLabelNode.setOffset(-extents.left, 0);
			rowsLeftLabelNode.setScalableOffset(SCALEABLE_OFFSET_LEADING, halfRowWhenScaled);
			if (addRowLabelExtent)
				extents.left += rowLabelNodesPresentationModel.getProtrusion(LEFT_IS_LEADING)+MARGIN;
		}
		if (isShowTrailing(rowLabelDisplayPosition)) {
			extents.right += MARGIN;
			rowsRightLabelNode.setOffset(extents.right, 0);
			rowsRightLabelNode.setScalableOffset(SCALEABLE_OFFSET_TRAILING, halfRowWhenScaled);
			if (addRowLabelExtent)
				extents.right += rowLabelNodesPresentationModel.getProtrusion(RIGHT_IS_LEADING)+MARGIN;
		}
	}
	
	/**
	 * Metadata is placed after the labels on each shown side: MARGIN, then the node at the current
	 * extent, then the node's own size.
	 */
	protected void layoutMetadata(CurExtents extents) {

		//
		//move the metadata nodes, depending on display positions
		//
		DisplayPosition columnMetadataDisplayPosition  = displaySettings.getColumnMetadataDisplayPosition();
		// A position other than NONE without column metadata throws here, before the null metadata
		// nodes would be used.
		if (DisplayPosition.NONE != columnMetadataDisplayPosition && columnMetadataNodePresentationModel == null) {
			throw new IllegalStateException("Column metadata is not available");
		}
		if (isShowLeading(columnMetadataDisplayPosition)) {
			extents.top += MARGIN;
			columnsTopMetadataNode.setOffset(0, -extents.top);
			columnsTopMetadataNode.setScalableOffset(0, SCALEABLE_OFFSET_LEADING);
			extents.top += columnsTopMetadataNode.getSize();
		}
		if (isShowTrailing(columnMetadataDisplayPosition)) {
			extents.bottom += MARGIN;
			columnsBottomMetadataNode.setOffset(0, extents.bottom);
			columnsBottomMetadataNode.setScalableOffset(0, SCALEABLE_OFFSET_TRAILING);
			extents.bottom += columnsBottomMetadataNode.getSize();
		}
		
		DisplayPosition rowMetadataDisplayPosition  = displaySettings.getRowMetadataDisplayPosition();
		// Same guard for row metadata.
		if (DisplayPosition.NONE != rowMetadataDisplayPosition && rowMetadataNodePresentationModel == null) {
			throw new IllegalStateException("Row metadata is not available");
		}
		if (isShowLeading(rowMetadataDisplayPosition)) {
			extents.left += MARGIN;
			rowsLeftMetadataNode.setOffset(-extents.left, 0);
			rowsLeftMetadataNode.setScalableOffset(0, SCALEABLE_OFFSET_LEADING);
			extents.left += rowsLeftMetadataNode.getSize();
		}
		if (isShowTrailing(rowMetadataDisplayPosition)) {
			extents.right += MARGIN;
			rowsRightMetadataNode.setOffset(extents.right, 0);
			rowsRightMetadataNode.setScalableOffset(SCALEABLE_OFFSET_TRAILING, 0);
			extents.right += rowsRightMetadataNode.getSize();
		}
		
		//update extent, in case no trees follow the metadata
		DisplayPosition columnTreeDisplayPosition = displaySettings.getColumnTreeDisplayPosition();
		DisplayPosition rowTreeDisplayPosition = displaySettings.getRowTreeDisplayPosition();
		if (isShowLeading(columnMetadataDisplayPosition) && !isShowLeading(columnTreeDisplayPosition)) {
			extents.top+=MARGIN;
		}
		if (isShowTrailing(columnMetadataDisplayPosition) && !isShowTrailing(columnTreeDisplayPosition)) {
			extents.bottom+=MARGIN;
		}
		if (isShowLeading(rowMetadataDisplayPosition) && !isShowLeading(rowTreeDisplayPosition)) {
			extents.left+=MARGIN;
		}
		if (isShowTrailing(rowMetadataDisplayPosition) && !isShowTrailing(rowTreeDisplayPosition)) {
			extents.right+=MARGIN;
		}
	}

	/**
	 * Trees are placed after labels and metadata. Each tree first receives the extent reached so
	 * far as its baseline extension, then gets MARGIN, its offset and its depth added.
	 */
	protected void layoutTrees(CurExtents extents) {

		//
		//Move the tree nodes. depending on display positions
		//
		DisplayPosition columnTreeDisplayPosition = displaySettings.getColumnTreeDisplayPosition();
		// When a column tree position is set but the accessor has no column tree, this block is
		// skipped and the top and bottom extents stay as they are.
		if (DisplayPosition.NONE == columnTreeDisplayPosition || heatMapAccessor.hasColumnTree()) {
			if (isShowLeading(columnTreeDisplayPosition)) {
				columnsTopTreeNode.setBaseLineExtension(extents.top);
				extents.top += MARGIN;
				columnsTopTreeNode.setOffset(0, -extents.top);
				columnsTopTreeNode.setScalableOffset(0, SCALEABLE_OFFSET_LEADING);
				extents.top += columnTreeNodesPresentationModel.getTreeDepth();
			}
			if (isShowTrailing(columnTreeDisplayPosition)) {
				columnsBottomTreeNode.setBaseLineExtension(extents.bottom);
				extents.bottom += MARGIN;
				columnsBottomTreeNode.setOffset(0, extents.bottom);
				columnsBottomTreeNode.setScalableOffset(0, SCALEABLE_OFFSET_TRAILING);
				extents.bottom += columnTreeNodesPresentationModel.getTreeDepth();
			}
		}
		
		DisplayPosition rowTreeDisplayPosition = displaySettings.getRowTreeDisplayPosition();
		// Unlike the column case, a row tree position without row tree data throws instead of
		// being skipped.
		if (DisplayPosition.NONE != rowTreeDisplayPosition && rowTreeNodesPresentationModel == null) {
			throw new IllegalStateException("Row tree is not available");
		}
		if (isShowLeading(rowTreeDisplayPosition)) {
			rowsLeftTreeNode.setBaseLineExtension(extents.left);
			extents.left += MARGIN;
			rowsLeftTreeNode.setOffset(-extents.left, 0);
			rowsLeftTreeNode.setScalableOffset(SCALEABLE_OFFSET_LEADING, 0);
			extents.left += rowTreeNodesPresentationModel.getTreeDepth();
		}
		if (isShowTrailing(rowTreeDisplayPosition)) {
			rowsRightTreeNode.setBaseLineExtension(extents.right);
			extents.right += MARGIN;
			rowsRightTreeNode.setOffset(extents.right, 0);
			rowsRightTreeNode.setScalableOffset(SCALEABLE_OFFSET_TRAILING, 0);
			extents.right += rowTreeNodesPresentationModel.getTreeDepth();
		}
	}
	
	/**
	 * Legends are the outermost parts, placed after trees with MARGIN plus the legend model's size
	 * on each shown side.
	 */
	protected void layoutLegend(CurExtents extents) {
		DisplayPosition columnLegendDisplayPosition = displaySettings.getColumnLegendDisplayPosition();
		if (isShowLeading(columnLegendDisplayPosition)) {
			extents.top+=MARGIN;
			columnsTopLegendNode.setOffset(0, -extents.top);
			columnsTopLegendNode.setScalableOffset(0, SCALEABLE_OFFSET_LEADING);
			extents.top += columnLegendNodePresentationModel.getSize();
		}
		if (isShowTrailing(columnLegendDisplayPosition)) {
			extents.bottom+=MARGIN;
			columnsBottomLegendNode.setOffset(0, extents.bottom);
			columnsBottomLegendNode.setScalableOffset(0, SCALEABLE_OFFSET_TRAILING);
			extents.bottom += columnLegendNodePresentationModel.getSize();
		}

		
		DisplayPosition rowLegendDisplayPosition = displaySettings.getRowLegendDisplayPosition();
		if (isShowLeading(rowLegendDisplayPosition)) {
			extents.left+=MARGIN;
			rowsLeftLegendNode.setOffset(-extents.left, 0);
			rowsLeftLegendNode.setScalableOffset(SCALEABLE_OFFSET_LEADING, 0);
			extents.left += rowLegendNodePresentationModel.getSize();
		}
		if (isShowTrailing(rowLegendDisplayPosition)) {
			extents.right+=MARGIN;
			rowsRightLegendNode.setOffset(extents.right, 0);
			rowsRightLegendNode.setScalableOffset(SCALEABLE_OFFSET_TRAILING, 0);
			extents.right += rowLegendNodePresentationModel.getSize();
		}
	}
	
	/**
	 * Adds 2×MARGIN (10) on any side that has neither a label that took room nor a tree, then
	 * MARGIN on every side.
	 */
	protected void addAdditionalExtents(CurExtents extents) {

		//
		//update extents if there are no labels nor tree
		//
		final double extraMarginWhenNoLabelNorTree = MARGIN * 2;
		
		// Recomputes the same condition as layoutLabels, so a side whose labels are shown but took
		// no room counts as having no label.
		final boolean addedColumnLabelExtent = !columnLabelNodesPresentationModel.drawHighlightedOnly()
				|| displaySettings.isMakeRoomForHighlightedOnlyLabels();
		// Example: column labels BOTH but highlighted-only without reserved room, and the column
		// tree NONE; top then gets 10 here and 5 more below.
		if ((!isShowLeading(displaySettings.getColumnLabelDisplayPosition()) || !addedColumnLabelExtent)
				&& !isShowLeading(displaySettings.getColumnTreeDisplayPosition())) {
			extents.top += extraMarginWhenNoLabelNorTree;
		}
		if ((!isShowTrailing(displaySettings.getColumnLabelDisplayPosition()) || !addedColumnLabelExtent)
				&& !isShowTrailing(displaySettings.getColumnTreeDisplayPosition())) {
			extents.bottom += extraMarginWhenNoLabelNorTree;
		}
		
		final boolean addedRowLabelExtent = !rowLabelNodesPresentationModel.drawHighlightedOnly()
				|| displaySettings.isMakeRoomForHighlightedOnlyLabels();
		if ((!isShowLeading(displaySettings.getRowLabelDisplayPosition()) || !addedRowLabelExtent)
				&& !isShowLeading(displaySettings.getRowTreeDisplayPosition())) {
			extents.left += extraMarginWhenNoLabelNorTree;
		}
		if ((!isShowTrailing(displaySettings.getRowLabelDisplayPosition()) || !addedRowLabelExtent)
				&& !isShowTrailing(displaySettings.getRowTreeDisplayPosition())) {
			extents.right += extraMarginWhenNoLabelNorTree;
		}
		
		//update extents just to make room for a little extra margin..
		extents.top += MARGIN;
		extents.bottom += MARGIN;
		extents.left += MARGIN;
		extents.right += MARGIN;
	}

	/**
	 * Runs after the extents are complete. Column metadata labels are capped by the larger of the
	 * left and right extents.
	 */
	private void setMaxMetadataLabelSize(CurExtents extents) {
		if (columnMetadataNodePresentationModel != null) {
			double maxLabelSize = Math.max(extents.left, extents.right);
			columnsTopMetadataNode.setMaxLabelSize(maxLabelSize);
			columnsBottomMetadataNode.setMaxLabelSize(maxLabelSize);
		}
		if (rowMetadataNodePresentationModel != null) {
			double maxLabelWidth = Math.max(extents.left, extents.right);

			double maxLabelHeight;
			// When column metadata labels are shown, row metadata label height is capped by the
			// larger column label protrusion; otherwise by the larger of the top and bottom
			// extents.
			if (isShowingColumnMetadataLabels()) {
				//limit the height to the column label protrusions
				double topLabelSize = columnLabelNodesPresentationModel.getProtrusion(TOP_IS_LEADING);
				double bottomLabelSize = columnLabelNodesPresentationModel.getProtrusion(BOTTOM_IS_LEADING);
				maxLabelHeight = Math.max(topLabelSize, bottomLabelSize);
			} else {
				maxLabelHeight = Math.max(extents.top, extents.bottom);
			}
			
			rowsLeftMetadataNode.setMaxLabelWidth(maxLabelWidth);
			rowsLeftMetadataNode.setMaxLabelHeight(maxLabelHeight);
			rowsRightMetadataNode.setMaxLabelWidth(maxLabelWidth);
			rowsRightMetadataNode.setMaxLabelHeight(maxLabelHeight);
		}
	}

	/**
	 * True only when column metadata exists, is visible on at least one side, and shows labels on
	 * at least one side.
	 */
	private boolean isShowingColumnMetadataLabels() {
		if (columnMetadataNodePresentationModel == null) return false;
		if (!columnMetadataNodePresentationModel.isVisible(TOP_IS_LEADING)
				&& !columnMetadataNodePresentationModel.isVisible(BOTTOM_IS_LEADING))
			return false;
		if (!columnMetadataNodePresentationModel.isShowLabelLeading()
				&& !columnMetadataNodePresentationModel.isShowLabelTrailing())
			return false;
		return true;
	}
	
	/**
	 * Drawing extensions reach the full side extent minus half a margin, for example top 70 gives
	 * 67.5. Active extensions cover only the label protrusion plus MARGIN, for example protrusion
	 * 40 gives 45.
	 */
	private void setSelectionNodeExtensions(CurExtents extents) {
		
		final double topDrawingExtension = extents.top - 0.5*MARGIN;
		final double bottomDrawingExtension = extents.bottom - 0.5*MARGIN;
		final double topActiveExtension = columnLabelNodesPresentationModel.getProtrusion(TOP_IS_LEADING)+MARGIN;
		final double bottomActiveExtension = columnLabelNodesPresentationModel.getProtrusion(BOTTOM_IS_LEADING)+MARGIN;
		columnSelectionNode.setTopDrawingExtension(topDrawingExtension);
		columnSelectionNode.setBottomDrawingExtension(bottomDrawingExtension);
		columnSelectionNode.setTopActiveExtension(topActiveExtension);
		columnSelectionNode.setBottomActiveExtension(bottomActiveExtension);
		
		final double leftDrawingExtension = extents.left - 0.5*MARGIN;
		final double rightDrawingExtension = extents.right - 0.5*MARGIN;
		final double leftActiveExtension = rowLabelNodesPresentationModel.getProtrusion(LEFT_IS_LEADING)+MARGIN;
		final double rightActiveExtension = rowLabelNodesPresentationModel.getProtrusion(RIGHT_IS_LEADING)+MARGIN;
		rowSelectionNode.setLeftDrawingExtension(leftDrawingExtension);
		rowSelectionNode.setRightDrawingExtension(rightDrawingExtension);
		rowSelectionNode.setLeftActiveExtension(leftActiveExtension);
		rowSelectionNode.setRightActiveExtension(rightActiveExtension);
	}

	/**
	 * Stores the finished extents for the bounds and the non-scalable size getters.
	 */
	private void recordNonScaleableSizes(CurExtents curExtents) {
		this.nonScaleableLeft = curExtents.left;
		this.nonScaleableRight = curExtents.right;
		this.nonScaleableTop = curExtents.top;
		this.nonScaleableBottom = curExtents.bottom;
	}

	/**
	 * True for LEADING and BOTH. Any other constant reaches the default and throws, and a null
	 * position makes the enum switch throw a NullPointerException.
	 */
	private static boolean isShowLeading(DisplayPosition displayPosition) {
		switch (displayPosition) {
			case LEADING:
				return true;

			case BOTH:
				return true;

			case TRAILING:
				return false;

			case NONE:
				return false;

			default:
				throw new IllegalArgumentException("Unexpected display position " + displayPosition);
		}
	}

	/**
	 * True for TRAILING and BOTH, with the same failure cases as isShowLeading.
	 */
	private static boolean isShowTrailing(DisplayPosition displayPosition) {
		switch (displayPosition) {
			case LEADING:
				return false;

			case BOTH:
				return true;

			case TRAILING:
				return true;

			case NONE:
				return false;

			default:
				throw new IllegalArgumentException("Unexpected display position " + displayPosition);
		}
	}

	public HeatMapAccessor getHeatMapAccessor() {
		return heatMapAccessor;
	}

	/**
	 * Forwards every call to the outer environment, so the raster model sees whatever objects the
	 * environment returns at that moment.
	 */
	private class RasterNodeEnvironmentImpl implements RasterNodePresentationModel.Environment {

		@Override
		public DrawingContext getDrawingContext() {
			return environment.getDrawingContext();
		}

		@Override
		public ScalableRasterDataModel getRasterDataModel() {
			return environment.getRasterDataModel();
		}

		@Override
		public ColorGradientModel getColorGradientModel() {
			return environment.getColorGradientModel();
		}
	}


	/**
	 * Column labels use the column names. Side visibility is derived from the column label
	 * position at call time, so changing the setting takes effect without rebuilding the model.
	 */
	private class ColumnLabelNodeEnvironmentImpl implements LabelNodePresentationModel.Environment {

		@Override
		public DrawingContext getDrawingContext() {
			return environment.getDrawingContext();
		}

		@Override
		public boolean isHorizontal() {
			return COLUMN_IS_HORIZONTAL;
		}

		@Override
		public List<String> getLabels() {
			return heatMapAccessor.getColumnNames();
		}

		@Override
		public Font getFont() {
			return displaySettings.getFont();
		}

		@Override
		public boolean isShowLeading() {
			return HeatMapRootNode.isShowLeading(displaySettings.getColumnLabelDisplayPosition());
		}

		@Override
		public boolean isShowTrailing() {
			return HeatMapRootNode.isShowTrailing(displaySettings.getColumnLabelDisplayPosition());
		}

		@Override
		public String getExtraDetails(String columnName) {
			return heatMapAccessor.getColumnExtraDetails(columnName);
		}
	}

	/**
	 * Row counterpart of the column label environment, using row names, row extra details and the
	 * row label position.
	 */
	private class RowLabelNodeEnvironmentImpl implements LabelNodePresentationModel.Environment {

		@Override
		public boolean isHorizontal() {
			return ROW_IS_HORIZONTAL;
		}

		@Override
		public DrawingContext getDrawingContext() {
			return environment.getDrawingContext();
		}

		@Override
		public List<String> getLabels() {
			return heatMapAccessor.getRowNames();
		}

		@Override
		public Font getFont() {
			return displaySettings.getFont();
		}

		@Override
		public boolean isShowLeading() {
			return HeatMapRootNode.isShowLeading(displaySettings.getRowLabelDisplayPosition());
		}

		@Override
		public boolean isShowTrailing() {
			return HeatMapRootNode.isShowTrailing(displaySettings.getRowLabelDisplayPosition());
		}

		@Override
		public String getExtraDetails(String columnName) {
			return heatMapAccessor.getRowExtraDetails(columnName);
		}
	}

	/**
	 * Shared by the column and the row tree environments. Side visibility comes from the
	 * subclass's tree position, and selection support and tree selections from its selection
	 * model, which may be the null-object model.
	 */
	private abstract class AbstractColumnTreeNodeEnvironment implements TreeNodePresentationModel.Environment {

		@Override
		public DrawingContext getDrawingContext() {
			return environment.getDrawingContext();
		}

		protected abstract DisplayPosition getTreeDisplayPosition();
		
		protected abstract HeatMapSelectionModel getSelectionModel();

		@Override
		public boolean isShowLeading() {
			return HeatMapRootNode.isShowLeading(getTreeDisplayPosition());
		}

		@Override
		public boolean isShowTrailing() {
			return HeatMapRootNode.isShowTrailing(getTreeDisplayPosition());
		}
		
		@Override
		public boolean isSelectionSupported() {
			return getSelectionModel().isSelectionSupported();
		}
		
		/**
		 * Passes the mouse event and the from/to range straight to the axis selection model.
		 */
		@Override
		public void onSelected(MouseEvent e, int from, int to) throws UnsupportedOperationException {
			getSelectionModel().select(e, from, to);
		}
	}

	/**
	 * Column tree data, size and position come from the accessor and display settings, with the
	 * column selection model.
	 */
	private class ColumnTreeNodeEnvironmentImpl extends AbstractColumnTreeNodeEnvironment {

		@Override
		protected DisplayPosition getTreeDisplayPosition() {
			return displaySettings.getColumnTreeDisplayPosition();
		}

		@Override
		protected HeatMapSelectionModel getSelectionModel() {
			return environment.getColumnSelectionModel(); 
		}

		@Override
		public int[] getTree() {
			return heatMapAccessor.getColumnTree();
		}

		@Override
		public boolean isHorizontal() {
			return COLUMN_IS_HORIZONTAL;
		}

		@Override
		public TreeSize getTreeSize() {
			return displaySettings.getColumnTreeSize();
		}
	}

	/**
	 * Row tree counterpart, reporting vertical and using row tree data, size, position and
	 * selection model.
	 */
	private class RowTreeNodeEnvironmentImpl extends AbstractColumnTreeNodeEnvironment {

		@Override
		protected DisplayPosition getTreeDisplayPosition() {
			return displaySettings.getRowTreeDisplayPosition();
		}

		@Override
		protected HeatMapSelectionModel getSelectionModel() {
			return environment.getRowSelectionModel();
		}

		@Override
		public int[] getTree() {
			return heatMapAccessor.getRowTree();
		}

		@Override
		public boolean isHorizontal() {
			return ROW_IS_HORIZONTAL;
		}

		@Override
		public TreeSize getTreeSize() {
			return displaySettings.getRowTreeSize();
		}
	}

	/**
	 * Metadata node side visibility follows the metadata position. Labels are shown on a side only
	 * when the subclass allows labels and the other axis's labels are shown on that side. Example:
	 * column metadata with row labels LEADING shows leading labels only.
	 */
	private abstract class AbstractMetadataNodeEnvironment implements MetadataNodePresentationModel.Environment {

		protected abstract DisplayPosition getMetadataDisplayPosition();
		protected abstract DisplayPosition getOppositeLabelDisplayPosition();

		@Override
		public boolean isShowLeading() {
			return HeatMapRootNode.isShowLeading(getMetadataDisplayPosition());
		}

		@Override
		public boolean isShowLabelLeading() {
			return isShowLabel() && HeatMapRootNode.isShowLeading(getOppositeLabelDisplayPosition());
		}
		
		protected abstract boolean isShowLabel();

		@Override
		public boolean isShowTrailing() {
			return HeatMapRootNode.isShowTrailing(getMetadataDisplayPosition());
		}

		@Override
		public boolean isShowLabelTrailing() {
			return isShowLabel() && HeatMapRootNode.isShowTrailing(getOppositeLabelDisplayPosition());
		}

		@Override
		public Font getFont() {
			return displaySettings.getFont();
		}
	}

	/**
	 * Column metadata pairs with the row label position and the column names and metadata.
	 */
	private class ColumnMetadataNodeEnvironmentImpl extends AbstractMetadataNodeEnvironment {

		@Override
		protected DisplayPosition getMetadataDisplayPosition() {
			return displaySettings.getColumnMetadataDisplayPosition();
		}
		
		@Override
		protected DisplayPosition getOppositeLabelDisplayPosition() {
			return displaySettings.getRowLabelDisplayPosition();
		}

		/**
		 * Refuses labels when the setting is off, or when row labels draw highlighted-only without
		 * reserved room, the case in which layoutLabels adds no row label extent.
		 */
		@Override
		protected boolean isShowLabel() {
			if (!displaySettings.isShowColumnMetadataLabels()) return false;
			if (rowLabelNodesPresentationModel.drawHighlightedOnly()
					&& !displaySettings.isMakeRoomForHighlightedOnlyLabels())
				return false;
			return true;
		}
		
		@Override
		public List<String> getNames() {
			return heatMapAccessor.getColumnNames();
		}

		@Override
		public HeatMapMetadataAccessor getMetadatasAccessor() {
			return heatMapAccessor.getColumnMetadatas();
		}
	}
	
	/**
	 * Row metadata pairs with the column label position. It adds a rotation flag and extra
	 * conditions on when labels are shown.
	 */
	private class RowMetadataNodeEnvironmentImpl extends AbstractMetadataNodeEnvironment implements RowMetadataNodePresentationModel.RowEnvironment {

		@Override
		protected DisplayPosition getMetadataDisplayPosition() {
			return displaySettings.getRowMetadataDisplayPosition();
		}
		
		@Override
		protected DisplayPosition getOppositeLabelDisplayPosition() {
			return displaySettings.getColumnLabelDisplayPosition();
		}

		/**
		 * Mirrors the column rule, using the row label setting and the column label model's
		 * highlighted-only mode.
		 */
		@Override
		protected boolean isShowLabel() {
			if (!displaySettings.isShowRowMetadataLabels()) return false;
			if (columnLabelNodesPresentationModel.drawHighlightedOnly()
					&& !displaySettings.isMakeRoomForHighlightedOnlyLabels())
					return false;
			return true;
		}
		
		@Override
		public List<String> getNames() {
			return heatMapAccessor.getRowNames();
		}

		@Override
		public HeatMapMetadataAccessor getMetadatasAccessor() {
			return heatMapAccessor.getRowMetadatas();
		}

		/**
		 * Labels rotate whenever column labels are not drawn flat.
		 */
		@Override
		public boolean isRotateLabel() {
			boolean drawFlat = columnLabelNodesPresentationModel.drawFlat();
			return !drawFlat;
		}
		
		/**
		 * Unrotated labels count as hidden with more than one category. Example: flat column
		 * labels and 3 categories return true, while a single category returns false.
		 */
		private boolean isMultipleAndNotRotated() {
			if (!isRotateLabel()) {
				//labels that are not rotated are hidden when there are multiple metadata categories
				List<? extends HeatMapMetadataCategory> categories = getMetadatasAccessor().getCategories();
				return categories.size() > 1;
			}
			return false;
		}
		
		/**
		 * Narrows the inherited result: leading labels also disappear when isMultipleAndNotRotated
		 * holds.
		 */
		@Override
		public boolean isShowLabelLeading() {
			boolean fromSuper = super.isShowLabelLeading();
			if (!fromSuper)
				return false;

			if (isMultipleAndNotRotated()) {
				return false;
			}
			return true;
		}
		
		/**
		 * Same narrowing for the trailing side.
		 */
		@Override
		public boolean isShowLabelTrailing() {
			boolean fromSuper = super.isShowLabelTrailing();
			if (!fromSuper)
				return false;

			if (isMultipleAndNotRotated()) {
				return false;
			}
			return true;
		}
	}
	
	/**
	 * The value range is read once at construction, while the gradient and font are fetched on
	 * every call.
	 */
	private abstract class LegendNodeEnvironmentImpl implements LegendNodePresentationModel.Environment {

		private final HeatMapRange range;
		
		public LegendNodeEnvironmentImpl() {
			range = environment.getHeatMapAccessor().getRange();
		}
		
		@Override
		public ColorGradientModel getColorGradientModel() {
			return environment.getColorGradientModel();
		}

		@Override
		public double getMinValue() {
			return range.getMinValue();
		}

		@Override
		public double getMaxValue() {
			return range.getMaxValue();
		}

		@Override
		public Font getFont() {
			return displaySettings.getFont();
		}
	}
	
	/**
	 * Column legends report horizontal and take their sides from the column legend position; the
	 * row class mirrors this.
	 */
	private class ColumnLegendNodeEnvironmentImpl extends LegendNodeEnvironmentImpl {
		
		@Override
		public boolean isHorizontal() {
			return COLUMN_IS_HORIZONTAL;
		}

		@Override
		public boolean isShowLeading() {
			return HeatMapRootNode.isShowLeading(displaySettings.getColumnLegendDisplayPosition());
		}

		@Override
		public boolean isShowTrailing() {
			return HeatMapRootNode.isShowTrailing(displaySettings.getColumnLegendDisplayPosition());
		}
	}
	
	private class RowLegendNodeEnvironmentImpl extends LegendNodeEnvironmentImpl {
		
		@Override
		public boolean isHorizontal() {
			return ROW_IS_HORIZONTAL;
		}

		@Override
		public boolean isShowLeading() {
			return HeatMapRootNode.isShowLeading(displaySettings.getRowLegendDisplayPosition());
		}

		@Override
		public boolean isShowTrailing() {
			return HeatMapRootNode.isShowTrailing(displaySettings.getRowLegendDisplayPosition());
		}
	}
	
	/**
	 * Both selection environments share the drawing context; each subclass supplies its item count
	 * and selection model.
	 */
	private abstract class AbstractSelectionNodeEnvironment implements SelectionNodePresentationModel.Environment {

		@Override
		public DrawingContext getDrawingContext() {
			return environment.getDrawingContext();
		}

	}
	
	/**
	 * Item count and selection model for the column axis; the model falls back to the null-object
	 * instance unless the environment overrides it.
	 */
	private class ColumnSelectionNodeEnvironmentImpl extends AbstractSelectionNodeEnvironment {

		@Override
		public int getItemCount() {
			return heatMapAccessor.getColumnCount();
		}

		@Override
		public HeatMapSelectionModel getSelectionModel() {
			return environment.getColumnSelectionModel();
		}
	}
	
	/**
	 * Row counterpart, using the row count and the row selection model.
	 */
	private class RowSelectionNodeEnvironmentImpl extends AbstractSelectionNodeEnvironment {

		@Override
		public int getItemCount() {
			return heatMapAccessor.getRowCount();
		}

		@Override
		public HeatMapSelectionModel getSelectionModel() {
			return environment.getRowSelectionModel();
		}
	}

}
