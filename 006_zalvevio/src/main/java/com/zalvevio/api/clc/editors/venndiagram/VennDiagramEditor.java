/*
 * Hosts a Venn diagram in a graphics editor. A subclass builds the model from the editor's main
 * objects. Initialization connects the model's change listener to revalidate, adds the side panels
 * and puts the model's root node on the canvas. Zoom is limited to fit and to the default scale of
 * 1.0. The root node's scale bounds are recomputed from the viewport so that the fit scale stays
 * within them. Editor state stores the model's state plus the root node's x and y scale; restoring
 * or resetting writes them back.
 */
package com.zalvevio.api.clc.editors.venndiagram;

import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutView;
import com.zalvevio.api.clc.graphics.AbstractGraphicsEditor;
import com.zalvevio.api.clc.graphics.DefaultGraphicsEditorModel;
import com.zalvevio.api.clc.graphics.GraphicsEditorModel;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.ZoomType;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.Collection;
import java.util.Collections;

public abstract class VennDiagramEditor<T extends Named> extends AbstractGraphicsEditor<GraphicsEditorModel>
{
	private static final double DEFAULT_SCALING = 1.0;
	private static final String UKEY_EDITOR_MODEL = "editor model";
	private static final String UKEY_SCALE_X = "scaleX";
	private static final String UKEY_SCALE_Y = "scaleY";

	protected VennDiagramEditorModel<T> vennDiagramEditorModel;

	@Override
	protected final void initGraphicsEditorInstance( WorkbenchManager workbenchManager, ClcObject[] mainObjects, Workspace workspace )
	{
		vennDiagramEditorModel = createVennDiagramEditorModel( mainObjects );
		// Any change the model reports triggers revalidate on this editor.
		vennDiagramEditorModel.addListener( () -> revalidate() );

		// Panels are added in this order: layout, then any extra views from the subclass, then
		// text.
		addSidePanelView( new VennDiagramLayoutView( vennDiagramEditorModel.getVennDiagramLayoutModel() ) );
		for ( SidePanelView sidePanelView : getExtraSidePanelViews() )
		{
			addSidePanelView( sidePanelView );
		}
		addSidePanelView( new TextLayoutView( vennDiagramEditorModel.getTextLayoutModel() ) );

		getCanvas().setStretchMode( ClcCanvas.STRETCH_XY );
		getCanvas().addChild( vennDiagramEditorModel.getRootNode() );

		// This must come after the model is created, because setScales dereferences the model's
		// root node.
		setScales();
	}

	protected abstract VennDiagramEditorModel<T> createVennDiagramEditorModel( ClcObject[] mainObjects );

	/**
	 * Subclasses override this to add panels between the layout and text views. The default adds
	 * none.
	 */
	protected Collection<SidePanelView> getExtraSidePanelViews()
	{
		return Collections.emptyList();
	}

	@Override
	public final boolean canZoom( ZoomType zoomType )
	{
		// Returns false until initialization has created the model, which also makes doZoom do
		// nothing before then.
		return vennDiagramEditorModel != null && ( zoomType.equals( ZoomType.ZOOM_FIT ) || zoomType.equals( ZoomType.ZOOM_MAX ) );
	}

	@Override
	public boolean canDoZoomTo()
	{
		return false;
	}

	@Override
	public final void doZoom( ZoomType zoomType )
	{
		if ( !canZoom( zoomType ) )
		{
			return;
		}

		if ( zoomType == ZoomType.ZOOM_FIT )
		{
			// Bounds are recomputed first, without revalidating, and the maximum is at least the
			// fit scale, so the scale set below is within bounds.
			setScales( true );
			final double scale = calculateFitToSizeScale();
			vennDiagramEditorModel.getRootNode().setScale( scale, scale );
			revalidate();
		}
		else if ( zoomType == ZoomType.ZOOM_MAX )
		{
			setScales( true );
			vennDiagramEditorModel.getRootNode().setScale( DEFAULT_SCALING, DEFAULT_SCALING );
			revalidate();
		}
	}

	@Override
	protected final ZoomType getInitialZoom()
	{
		return ZoomType.ZOOM_MAX;
	}

	@Override
	protected final void setScales( boolean dontRevalidate )
	{
		vennDiagramEditorModel.getRootNode().setMinScaleRatio( DEFAULT_SCALING );
		vennDiagramEditorModel.getRootNode().setMaxScaleRatio( DEFAULT_SCALING );

		vennDiagramEditorModel.getRootNode().setMinScaleX( 0.1 );
		vennDiagramEditorModel.getRootNode().setMinScaleY( 0.1 );

		// Zoom may reach the larger of the fit scale and 1.0. With a 600-pixel viewport and a
		// diagram 200 wide, the limit is (600 - 2) / 200 = 2.99, if the height allows it; a
		// 100-pixel viewport still allows 1.0.
		final double maxScale = Math.max( calculateFitToSizeScale(), DEFAULT_SCALING );

		vennDiagramEditorModel.getRootNode().setMaxScaleX( maxScale );
		vennDiagramEditorModel.getRootNode().setMaxScaleY( maxScale );

		// A scale left over from a larger viewport, or one restored from state, is clamped to the
		// new bounds, with both axes set together.
		if ( vennDiagramEditorModel.getRootNode().getScaleX() > vennDiagramEditorModel.getRootNode().getMaxScaleX() || vennDiagramEditorModel.getRootNode().getScaleY() > vennDiagramEditorModel.getRootNode().getMaxScaleY() ) // have to change scale in this case
		{
			vennDiagramEditorModel.getRootNode().setScale( vennDiagramEditorModel.getRootNode().getMaxScaleX(), vennDiagramEditorModel.getRootNode().getMaxScaleY() );
		}
		else if ( vennDiagramEditorModel.getRootNode().getScaleX() < vennDiagramEditorModel.getRootNode().getMinScaleX() || vennDiagramEditorModel.getRootNode().getScaleY() < vennDiagramEditorModel.getRootNode().getMinScaleY() )
		{
			vennDiagramEditorModel.getRootNode().setScale( vennDiagramEditorModel.getRootNode().getMinScaleX(), vennDiagramEditorModel.getRootNode().getMinScaleY() );
		}

		if ( !dontRevalidate )
		{
			revalidate();
		}
	}

	private double calculateFitToSizeScale()
	{
		// Leaves 2 pixels of slack on each axis. The smaller ratio wins so the whole diagram fits.
		// A model width of 0 makes its ratio infinite, so the height then decides.
		return Math.min( ( getScrollPane().getViewPortWidth() - 2 ) / vennDiagramEditorModel.getWidth(), ( getScrollPane().getViewPortHeight() - 2 ) / vennDiagramEditorModel.getHeight() );
	}

	@Override
	public String getName()
	{
		return "Venn Diagram";
	}

	@Override
	public String getSideTitle()
	{
		return getName();
	}

	@Override
	public ClcIcon getMenuIcon()
	{
		return new DefaultClcIcon( "clcobjects/venn" );
	}

	@Override
	protected final State getStateInner()
	{
		State map = super.getStateInner();

		// setStateInner reads these keys back, so changing a key string stops saved states from
		// restoring.
		map.put( UKEY_EDITOR_MODEL, vennDiagramEditorModel.getState() );
		map.put( UKEY_SCALE_X, vennDiagramEditorModel.getRootNode().getScaleX() );
		map.put( UKEY_SCALE_Y, vennDiagramEditorModel.getRootNode().getScaleY() );

		return map;
	}

	@Override
	protected final void setStateInner( State map )
	{
		super.setStateInner( map );

		// State that arrives before initialization has created the model is ignored, apart from
		// what the superclass handles.
		if ( vennDiagramEditorModel != null )
		{
			// The scale is restored only when both keys are present; a state missing either one
			// keeps the current scale.
			if ( vennDiagramEditorModel.getRootNode() != null && map.containsKey( UKEY_SCALE_X ) && map.containsKey( UKEY_SCALE_Y ) )
			{
				final double scaleX = map.get( UKEY_SCALE_X, Double.class );
				final double scaleY = map.get( UKEY_SCALE_Y, Double.class );

				vennDiagramEditorModel.getRootNode().setScale( scaleX, scaleY );
			}

			if ( map.containsKey( UKEY_EDITOR_MODEL ) )
			{
				vennDiagramEditorModel.setState( map.getChild( UKEY_EDITOR_MODEL ) );
			}
		}
	}

	@Override
	protected final void setEditorStateToDefault()
	{
		super.setEditorStateToDefault();

		vennDiagramEditorModel.getRootNode().setScale( DEFAULT_SCALING, DEFAULT_SCALING );
		// Factory settings are applied before the data-set event, so anything reacting to that
		// event sees the reset model.
		vennDiagramEditorModel.setToFactory();
		vennDiagramEditorModel.fireDataSetsUpdated();
	}

	@Override
	protected final void cleanupInner()
	{
		super.cleanupInner();

		if ( vennDiagramEditorModel.getRootNode() != null )
		{
			vennDiagramEditorModel.getRootNode().cleanup();
		}
	}

	@Override
	protected GraphicsEditorModel createEditorModel( ClcObject[] mainObjects )
	{
		// This is a default model over the main objects; the Venn data itself lives in
		// vennDiagramEditorModel.
		return new DefaultGraphicsEditorModel( mainObjects );
	}
}
