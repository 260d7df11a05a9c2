/*
 * Hosts a dot plot as a graphics editor: on init it builds the side panel models, obtains a
 * DotPlotAccessor from the edited object, hangs a DotPlotRootNode on the canvas and installs
 * scroll limits. DotPlotSidePanelModel holds the lock-axes flag and colour gradient, and its
 * change events lead to repaints and to new view bounds when the lock flag flips. TextLayoutModel
 * drives the font and the canvas zoom factor. setScales and doZoom size the root node from the
 * visible area while keeping the plot's width-to-height ratio. The inner environment classes are
 * how the drawing nodes read font, interactivity and gradient settings back from this editor.
 */
package com.zalvevio.api.clc.editors.dotplot;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutModel;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutView;
import com.zalvevio.api.clc.graphics.AbstractGraphicsEditor;
import com.zalvevio.api.clc.graphics.DefaultGraphicsEditorModel;
import com.zalvevio.api.clc.graphics.GraphicsEditorModel;
import com.zalvevio.api.clc.graphics.SVGProducer;
import com.zalvevio.api.clc.graphics.components.ColorGradient;
import com.zalvevio.api.clc.graphics.dotplot.DotPlotAxisNode;
import com.zalvevio.api.clc.graphics.dotplot.DotPlotCommons;
import com.zalvevio.api.clc.graphics.dotplot.DotPlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.dotplot.DotPlotNode;
import com.zalvevio.api.clc.graphics.dotplot.DotPlotRootNode;
import com.zalvevio.api.clc.graphics.dotplot.DotPlotSetting;
import com.zalvevio.api.clc.graphics.env.GraphicsEditorAsAllDrawingNodeEnvironments;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;
import com.zalvevio.api.clc.graphics.framework.ClcOutputGraphicsIF;
import com.zalvevio.api.clc.graphics.framework.ClcScrollPane;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ViewBounds;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.dotplot.DotPlotAccessibleObject;
import com.zalvevio.api.free.datatypes.bioinformatics.dotplot.DotPlotAccessor;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.api.free.editors.framework.ZoomType;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

public class DotPlotEditor extends AbstractGraphicsEditor<GraphicsEditorModel> implements ClcOutputGraphicsIF, SVGProducer {

	private DotPlotSidePanelModel sidePanelModel;

	/**
	 * Created in initGraphicsEditorInstance; it is null before that, so the side panel listeners
	 * and cleanupInner test it first.
	 */
	private DotPlotRootNode dotPlotNode = null;
	/**
	 * The middle entry of the horizontal bounds list installed by setViewBounds; the scroll offset
	 * is kept relative to its minimum limit when the bounds are rebuilt.
	 */
	private ViewBounds mainHorizontalBounds;
	private ViewBounds mainVerticalBounds;

	private ClcCanvas panel;

	private TextLayoutModel textLayoutModel;

	private static final String UKEY_DOTPLOT_SIDEPANELMODEL = "dotPlotSidePanelModel";
	private static final String UKEY_TEXT_LAYOUT = "TextLayout";
	private static final String UKEY_HEIGHT = "height";
	private static final String UKEY_WIDTH = "width";

	/**
	 * Lock-axes value that was in force when the view bounds were last built;
	 * setViewBoundsIfChanged compares it with the model.
	 */
	private boolean isLocked = false;
	/**
	 * Set to false only by getInactiveGraphics, which renders without user interaction; the
	 * drawing nodes read it through the environment.
	 */
	private boolean isInteractive = true;

	private final EditorAsDotPlotEnvironment dotPlotEnvironment = new EditorAsDotPlotEnvironment();
	private final DotPlotDrawingNodesProvider dotPlotDrawingNodesProvider = new DotPlotDrawingNodesProvider(dotPlotEnvironment);

	private static final ColorGradient[] GRADIENTS = DotPlotCommons.GRADIENTS;
	/**
	 * Lazily cached by getPlotAccessor.
	 */
	private DotPlotAccessor plotAccessorByObject;



	@Override
	protected void cleanupInner() {

		super.cleanupInner();

		if(dotPlotNode != null){
			dotPlotNode.cleanup();
		}
	}

	@Override
	protected void initGraphicsEditorInstance(final WorkbenchManager manager, final ClcObject[] models, final Workspace editorWorkspace) {
		super.initGraphicsEditorInstance(manager, models, editorWorkspace);

		// Must run before setViewBounds, which reads the lock-axes flag from sidePanelModel.
		addDotPlotProperties();
		panel = getCanvas();
		panel.setStretchMode(ClcCanvas.STRETCH_XY);
		final DotPlotAccessor dpAccessor = getPlotAccessor();
		dotPlotNode = new DotPlotRootNode(dpAccessor, dotPlotEnvironment);
		panel.addChild(dotPlotNode);
		setViewBounds(dotPlotNode);
	}

	/**
	 * Resolves the accessor once and caches it, so later calls return the same instance even if
	 * getObject would now give another object.
	 */
	protected DotPlotAccessor getPlotAccessor(){
		if (plotAccessorByObject == null){
			final ClcObject object = getObject();
			plotAccessorByObject = determinePlotAccessor(object);
		}
		return plotAccessorByObject;
	}

	/**
	 * Only objects implementing DotPlotAccessibleObject are handled here; any other object raises
	 * UnsupportedOperationException, so subclasses that edit other types must override this.
	 */
	protected DotPlotAccessor determinePlotAccessor(final ClcObject object){
		if(!(object instanceof DotPlotAccessibleObject)){
			throw new UnsupportedOperationException("Object " + object + " does not implement " + DotPlotAccessibleObject.class + ". Subclasses must override getDotPlotAccessor()");
		}
		final DotPlotAccessibleObject dp = (DotPlotAccessibleObject)object;
		return dp.getDotPlotAccessor();
	}

	/**
	 * Rebuilds the bounds only when the lock-axes setting differs from the one used last time, so
	 * ordinary colour changes leave the scroll state alone.
	 */
	private void setViewBoundsIfChanged(final RootDrawingNode contentNode) {
		if(isLocked != sidePanelModel.lockAxes()){
			setViewBounds(contentNode);
		}
	}

	/**
	 * Locked axes give three horizontal and three vertical bounds: an outer margin on each side
	 * and a middle region of weight 2 that runs from 0 to the node's current scale. Unlocked axes
	 * give a single unbounded region. The old scroll position is measured from the old middle
	 * region's minimum and reapplied to the new one, so the view does not jump when the mode
	 * flips.
	 */
	private void setViewBounds(final RootDrawingNode contentNode){
		double xPos = Double.NaN;
		double yPos = Double.NaN;
		// NaN marks the first call, when no earlier position exists to restore.
		if(mainHorizontalBounds != null){
			xPos = mainHorizontalBounds.getPosition() - mainHorizontalBounds.getMinLimit();
			yPos = mainVerticalBounds.getPosition() - mainVerticalBounds.getMinLimit();
		}
		final List<ViewBounds> hor = new ArrayList<ViewBounds>();
		final List<ViewBounds> ver = new ArrayList<ViewBounds>();

		isLocked = sidePanelModel.lockAxes();
		if(isLocked){

			hor.add(new ViewBounds(Double.NEGATIVE_INFINITY, 0, 1));
			hor.add(new ViewBounds(0, 0, 2) {
				@Override
				public double getMaxLimit() {
					return contentNode.getScaleX();
				}
			});
			hor.add(new ViewBounds(0, Double.POSITIVE_INFINITY, 1) {
				@Override
				public double getMinLimit() {
					if(contentNode == null){
						return 0;
					}
					return contentNode.getScaleX();
				}
			});

			ver.add(new ViewBounds(Double.NEGATIVE_INFINITY, 0, 1));
			ver.add(new ViewBounds(0, 0, 2) {
				@Override
				public double getMaxLimit() {
					return contentNode.getScaleY();
				}
			});
			ver.add(new ViewBounds(0, Double.POSITIVE_INFINITY, 1) {
				@Override
				public double getMinLimit() {
					if(contentNode == null){
						return 0;
					}
					return contentNode.getScaleY();
				}
			});

		}else{
			hor.add(new ViewBounds(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 1));
			ver.add(new ViewBounds(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 1));
		}
		getScrollPane().setLimits(hor, ver);
		revalidate();
		// size()/2 selects the middle entry: index 1 of 3 when locked, index 0 of 1 when unlocked.
		mainHorizontalBounds = hor.get(hor.size()/2);
		mainVerticalBounds = ver.get(ver.size()/2);
		if (!Double.isNaN(xPos)) {
			mainHorizontalBounds.setPosition(mainHorizontalBounds.getMinLimit() + xPos);
			mainVerticalBounds.setPosition(mainVerticalBounds.getMinLimit() + yPos);
		}
	}

	private void addDotPlotProperties() {

		sidePanelModel = new DotPlotSidePanelModel(GRADIENTS);
		sidePanelModel.loadModel(new State());
		sidePanelModel.setExpanded(true);
		addSidePanelView(new DotPlotSidePanelView(sidePanelModel));

		// Brackets multi-step gradient changes with simpleDrawStart and simpleDrawEnd on the
		// canvas.
		sidePanelModel.addChangeListener(new DotPlotChangeListener() {

			@Override
			public void changeStarting() {
				getCanvas().simpleDrawStart();
			}

			@Override
			public void changeEnding() {
				getCanvas().simpleDrawEnd();
			}
		});

		sidePanelModel.addSidePanelListener(new SidePanelListener() {
			@Override
			public void modelChanged(final SidePanelModel model, final SidePanelEvent event) {
				// The bounds update is deferred to the event thread and repeats the null check,
				// because this listener is registered before dotPlotNode is built.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						if (dotPlotNode != null) {
							setViewBoundsIfChanged(dotPlotNode);
							repaint();
						}
					}
				});
				repaint();

			}
		}, true);

		textLayoutModel = new TextLayoutModel();
		final TextLayoutView textLayoutView = new TextLayoutView(textLayoutModel);
		textLayoutView.setIncludeBold(true);
		textLayoutView.setIncludeFont(true);
		addSidePanelView(textLayoutView);
		final SidePanelListener textListener = new SidePanelListener() {

			@Override
			public void modelChanged(final SidePanelModel model, final SidePanelEvent event) {
				// Converts the chosen font size into a canvas zoom factor, so changing the text
				// size rescales the entire drawing.
				getScrollPane().setZoomFactor(textLayoutModel.getZoomFactorToGetFontSize());

				revalidate();
			}
		};
		textLayoutModel.addSidePanelListener(textListener, true);

		initColorGradient();
	}

	/**
	 * Gradient range 0 to 1 with the first gradient selected; used at setup and when resetting to
	 * defaults.
	 */
	private void initColorGradient() {
		sidePanelModel.setColorGradientStart(0);
		sidePanelModel.setColorGradientEnd(1);
		sidePanelModel.setColorGradientIndex(0);
	}

	@Override
	public boolean canDoMode(final MouseMode mode){
		return true;
	}

	@Override
	public boolean canEdit(final Class<?>[] types){
		// True only for exactly one type assignable to DotPlotAccessibleObject; null, empty or
		// multiple types are refused.
		if(types != null && types.length == 1){
			final Class<?> type = types[0];
			if(DotPlotAccessibleObject.class.isAssignableFrom(type)){
				return true;
			}
			return false;
		}else{
			return false;
		}
	}

	@Override
	public String getSideTitle() {
		return getName();
	}

	@Override
	public String getName() {
		return "Dot Plot";
	}

	@Override
	public ClcIcon getMenuIcon() {
		return new DefaultClcIcon("editors/dotplot");
	}

	@Override
	public boolean isDefaultEditor(){
		return true;
	}

	@Override
	protected State getStateInner() {
		final State map = super.getStateInner();
		map.put(UKEY_DOTPLOT_SIDEPANELMODEL, sidePanelModel.saveModel());
		map.put(UKEY_TEXT_LAYOUT, textLayoutModel.save());
		// Saves the node's current scales so that setStateInner can restore the plot size.
		map.put(UKEY_HEIGHT, dotPlotNode.getScaleY());
		map.put(UKEY_WIDTH, dotPlotNode.getScaleX());
		return map;
	}

	@Override
	protected void setStateInner(final State state) {
		super.setStateInner(state);
		sidePanelModel.loadModel(state.getChild(UKEY_DOTPLOT_SIDEPANELMODEL));
		textLayoutModel.load(state.getChild(UKEY_TEXT_LAYOUT));
		final Double width = (Double) state.get(UKEY_WIDTH, Double.class);
		final Double height = (Double) state.get(UKEY_HEIGHT, Double.class);
		// The scale is restored only when both width and height were saved; otherwise the existing
		// scale stays.
		if(width != null && height != null){
			dotPlotNode.setScale(width, height);
			scaleSet = true;
		}
	}

	/**
	 * Builds a non-interactive rendering for models[0] only, replacing the side panel and text
	 * models with fresh ones. Swapping the start and end values reverses the gradient range of the
	 * fresh model before the nodes are produced.
	 */
	@Override
	public RootDrawingNode[] getInactiveGraphics(final ClcObject[] models){
		final ClcObject object = models[0];
		final DotPlotAccessor dpAccessor = determinePlotAccessor(object);
		isInteractive = false;
		sidePanelModel = new DotPlotSidePanelModel(GRADIENTS);
		final float tmpEnd = sidePanelModel.getColorGradientEnd();
		sidePanelModel.setColorGradientEnd(sidePanelModel.getColorGradientStart());
		sidePanelModel.setColorGradientStart(tmpEnd);
		textLayoutModel = new TextLayoutModel();
		final RootDrawingNode[] rdns = dotPlotDrawingNodesProvider.getGraphics(dpAccessor);
		return rdns;
	}

	@Override
	public boolean canZoom(final ZoomType type) {
		return type == ZoomType.ZOOM_FIT || type == ZoomType.ZOOM_IN || type == ZoomType.ZOOM_OUT;
	}

	@Override
	public void doZoom(final ZoomType type) {
		// Fits the plot into the visible area, minus 3 pixels and a 120 by 100 margin for the
		// axes, with at least 100 in each direction. The wider dimension is then shrunk to keep
		// the data ratio. For example, at zoom 1 with a view of 803 by 603, w is 680 and h is 500.
		// A 500 by 1000 data set gives 500*500 < 680*1000, so w becomes 500/1000*500 = 250 and the
		// scale is 250 by 500.
		if(type == ZoomType.ZOOM_FIT){
			setScales();
			final double zoom = getCanvas().getZoomFactor();
			double w = (getScrollPane().getViewWidth() - 3)/zoom - 120;
			double h = (getScrollPane().getViewHeight() - 3)/zoom - 100;
			if(w < 100/zoom){
				w = 100/zoom;
			}
			if(h < 100/zoom){
				h = 100/zoom;
			}

			final DotPlotAccessor dpAccessor = getPlotAccessor();
			if(h*dpAccessor.getWidth() < w*dpAccessor.getHeight()){
				w = h/dpAccessor.getHeight()*dpAccessor.getWidth();
			}
			dotPlotNode.setScale(w, w/dpAccessor.getWidth()*dpAccessor.getHeight());
			revalidate();
		}else{
			super.doZoom(type);
		}
	}

	@Override
	protected void setScales(final boolean fromRevalidate) {

		final double zoom = getCanvas().getZoomFactor();
		double w1 = getScrollPane().getViewWidth()/zoom/2 - 120;
		double h1 = getScrollPane().getViewHeight()/zoom/2 - 100;
		if(w1 < 100/zoom){
			w1 = 100/zoom;
		}
		if(h1 < 100/zoom){
			h1 = 100/zoom;
		}

		final DotPlotAccessor dpAccessor = getPlotAccessor();
		if(h1*dpAccessor.getWidth() < w1*dpAccessor.getHeight()){
			w1 = h1/dpAccessor.getHeight()*dpAccessor.getWidth();
		}

		// Keeps the minimum within the maximum X scale, so the minimum never exceeds the maximum.
		if(w1 > dotPlotNode.getMaxScaleX()) {
			w1 = dotPlotNode.getMaxScaleX();
		}

		dotPlotNode.setMinScaleX(w1);
		dotPlotNode.setMinScaleY(w1/dpAccessor.getWidth()*dpAccessor.getHeight());
		double newX = dotPlotNode.getScaleX();
		boolean changed = false;
		if(newX < w1){
			newX = w1;
			changed = true;
		}
		if(changed){
			dotPlotNode.setScale(newX, newX/dpAccessor.getWidth()*dpAccessor.getHeight());
			revalidate();
		}
	}

	public TextLayoutModel getTextLayoutModel() {
		return textLayoutModel;
	}

	public DotPlotSidePanelModel getSidePanelModel() {
		return sidePanelModel;
	}

	public boolean isInteractive() {
		return isInteractive;
	}

	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.editors.dotplot.DotPlotEditor";
	}

	@Override
	public String getClcHelpId() {
		return "dotplot_editor";
	}

	@Override
	protected void setEditorStateToDefault() {
		super.setEditorStateToDefault();
		initColorGradient();
		sidePanelModel.setLockAxes(true);
		textLayoutModel.setToFactory();
	}

	@Override
	public int getPreferredLocation() {
		return 15;
	}

	@Override
	protected GraphicsEditorModel createEditorModel(final ClcObject[] models) {
		return new DefaultGraphicsEditorModel(models);
	}

	/**
	 * Exposes the editor's font, interactivity and gradient to the dot plot drawing nodes.
	 */
	private class EditorAsDotPlotEnvironment extends GraphicsEditorAsAllDrawingNodeEnvironments
			implements DotPlotAxisNode.DotPlotAxisNodeEnvironment, DotPlotNode.DotPlotNodeEnvironment, DotPlotRootNode.DotPlotRootNodeEnvironment,
			DotPlotDrawingNodesProvider.DotPlotDrawingNodesProviderEnvironment {

		public EditorAsDotPlotEnvironment() {
			super(DotPlotEditor.this);
		}

		/**
		 * More than one horizontal bound exists only when the axes are locked, since locked mode
		 * installs three and unlocked mode installs one.
		 */
		@Override
		public boolean hasMultipleViewBounds() {
			final ClcScrollPane scrollPane = getScrollPane();
			if (scrollPane == null) {
				return false;
			}
			final List<ViewBounds> bounds = scrollPane.getHorizontalViewBounds();
			return bounds.size() > 1;
		}

		@Override
		public Font getFont() {
			return textLayoutModel.getFont();
		}

		@Override
		public boolean isInteractive() {
			return DotPlotEditor.this.isInteractive();
		}

		@Override
		public DotPlotSetting getDotPlotSetting() {
			// A new adapter is made on each call, but all of them write through to the same side
			// panel model.
			return new DotPlotSidePanelModelAsDotPlotSetting(sidePanelModel);
		}

	}

	private static class DotPlotSidePanelModelAsDotPlotSetting implements DotPlotSetting {

		private final DotPlotSidePanelModel sidePanelModel;

		public DotPlotSidePanelModelAsDotPlotSetting(final DotPlotSidePanelModel sidePanelModel) {
			this.sidePanelModel = sidePanelModel;
		}

		@Override
		public ColorGradientModel getColorGradientModel() {
			return sidePanelModel.getColorGradientModel();
		}

		@Override
		public void setColorGradientStart(final float start) {
			sidePanelModel.setColorGradientStart(start);
		}

		@Override
		public void setColorGradientEnd(final float end) {
			sidePanelModel.setColorGradientEnd(end);
		}

	}
}
