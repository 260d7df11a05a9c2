/*
 * Shows a pairwise comparison as a drawn table on a graphics canvas, controlled by three side
 * panels: contents, layout and text layout. Initialization takes the comparison from the first
 * model, builds the side panel models and their views, then adds the root drawing node to the
 * canvas. Changes to text layout go through a listener to reflectTextLayout, which sets the scroll
 * pane zoom and the root node's font. The settings of all three panels are saved and restored as
 * child states under fixed keys. A popup on a sequence name uses a shared action group whose
 * actions are given this editor and the clicked sequence, and those actions are cleaned up along
 * with the editor.
 */
package com.zalvevio.plugins.editors.graphics.pairwisecomparison;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutModel;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutView;
import com.zalvevio.api.clc.graphics.AbstractGraphicsEditor;
import com.zalvevio.api.clc.graphics.DefaultGraphicsEditorModel;
import com.zalvevio.api.clc.graphics.GraphicsEditorModel;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.EditorNameAdapter;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.EditorNameListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.NameEditor;
import com.zalvevio.api.clc.print.PrintSetting;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.toolbar.ClipBoardSupport;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.pairwisecomparison.PairwiseComparison;
import com.zalvevio.api.free.datatypes.bioinformatics.pairwisecomparison.PairwiseComparisonTable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelNoVisualChangeEvent;
import com.zalvevio.api.free.framework.projecttree.SequenceNameFormatter;
import com.zalvevio.api.free.framework.projecttree.SequenceNameFormatterTools;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.ClcMouseAdapter;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceNameAction;
import com.zalvevio.plugins.editors.graphics.pairwisecomparison.drawing.PairwiseComparisonTableRootNode;
import com.zalvevio.plugins.editors.graphics.pairwisecomparison.sidepanel.PairwiseComparisonContentsSidePanelModel;
import com.zalvevio.plugins.editors.graphics.pairwisecomparison.sidepanel.PairwiseComparisonContentsSidePanelView;
import com.zalvevio.plugins.editors.graphics.pairwisecomparison.sidepanel.PairwiseComparisonLayoutSidePanelModel;
import com.zalvevio.plugins.editors.graphics.pairwisecomparison.sidepanel.PairwiseComparisonLayoutSidePanelView;

import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Set;

import javax.swing.TransferHandler;

public class PairwiseComparisonEditor extends AbstractGraphicsEditor<GraphicsEditorModel> implements NameEditor
{
	/**
	 * Child-state keys used by both getStateInner and setStateInner; if one is renamed,
	 * setStateInner no longer finds panel settings saved under the old key.
	 */
	private static final String UKEY_CONTENTS_SIDE_PANEL_MODEL = "contentsSidePanelModel";
	private static final String UKEY_LAYOUT_SIDE_PANEL_MODEL = "layoutSidePanelModel";
	private static final String UKEY_TEXT_LAYOUT_MODEL = "textLayoutModel";
	/**
	 * The comparison on display, taken from models[0]; every key and table lookup below goes to
	 * it.
	 */
	private PairwiseComparison object;
	private PairwiseComparisonTableRootNode rootNode;
	private PairwiseComparisonContentsSidePanelModel contentsSidePanelModel;
	private PairwiseComparisonLayoutSidePanelModel layoutSidePanelModel;
	private TextLayoutModel textLayoutModel;
	protected void initGraphicsEditorInstance( final WorkbenchManager manager, ClcObject[] models, Workspace editorWorkspace)
	{
		super.initGraphicsEditorInstance(manager, models, editorWorkspace);

		// Throws ClassCastException if the first model is not a PairwiseComparison; canEdit only
		// accepts a single type assignable to it.
		object = (PairwiseComparison)models[0];
		contentsSidePanelModel = new PairwiseComparisonContentsSidePanelModel(this);
		layoutSidePanelModel = new PairwiseComparisonLayoutSidePanelModel(this);
		textLayoutModel = new TextLayoutModel();
		textLayoutModel.addSidePanelListener( new SidePanelListener(){
			public void modelChanged(SidePanelModel model, SidePanelEvent event) {
				// Events marked as no visual change skip the font and zoom update and the repaint.
				if(!(event instanceof SidePanelNoVisualChangeEvent)){
					reflectTextLayout();
					// Revalidate comes before repaint so the scroll pane recomputes its layout for
					// the new zoom and font before it draws.
					getScrollPane().revalidate();
					getScrollPane().repaint();
				}
			}
		}, true);
		addSidePanelView( new PairwiseComparisonContentsSidePanelView(contentsSidePanelModel));
		addSidePanelView( new PairwiseComparisonLayoutSidePanelView(layoutSidePanelModel));
		addSidePanelView( new TextLayoutView(textLayoutModel));

		rootNode = new PairwiseComparisonTableRootNode(this, object, manager);
		getCanvas().addChild(rootNode);
		
		// A press on the canvas outside the table's bounds clears the table selection; presses
		// inside leave the selection to the node. The cast supplies the double-precision canvas
		// coordinates.
		getCanvas().addCanvasMouseListener(new ClcMouseAdapter(){
			public void mousePressed(MouseEvent e) {
				ClcMouseEvent me = (ClcMouseEvent)e;
				if(!rootNode.isInside(me.getDoubleX(), me.getDoubleY())){
					rootNode.clearSelection();
				}
			}
		});
	}

    public void editorLoaded()
    {
        super.editorLoaded();
        // Applies the text settings once the editor has loaded, so the zoom and font match the
        // restored or default text layout.
        reflectTextLayout();
    }

	private void reflectTextLayout(){
		// The zoom comes from the text layout model's factor for reaching the chosen font size,
		// and the root node takes the model's font.
		getScrollPane().setZoomFactor(textLayoutModel.getZoomFactorToGetFontSize());
		rootNode.setFont(textLayoutModel.getFont());
	}

	@Override
	protected void setScales(boolean fromRevalidate) {}

	public boolean canDoMode(MouseMode mode)
	{
		// Only select and pan are allowed; zoom is set through reflectTextLayout from the text
		// layout panel.
		return mode == MouseMode.SELECT_MODE
			|| mode == MouseMode.PAN_MODE;
	}
	public boolean canEdit(Class<?>[] types)
	{
		// True only for exactly one type, e.g. {PairwiseComparison.class} or a subclass; null, an
		// empty array or two types all give false.
		return types!=null && types.length==1 && PairwiseComparison.class.isAssignableFrom(types[0]);
	}
	public String getName()
	{
		return "Pairwise comparison";
	}
	public ClcIcon getMenuIcon()
	{
		return new DefaultClcIcon("editors/pairwise_comparison");
	}
	public String getSideTitle()
	{
		return "Pairwise comparison";
	}
	public String getClcHelpId()
	{
		return "PairwiseComparisonEditor";
	}
	public double getVersion()
	{
		return 1.0;
	}
	@Override
	public String getClassKey()
	{
		return "PairwiseComparisonEditor";
	}
    
    
    public Set<String> getComparisonKeys(){
    	return object.getComparisonKeys();
    }
    public PairwiseComparisonTable getTable(String key){
    	return object.getTable(key);
    }
    /**
     * The upper and lower tables are looked up by the keys currently chosen in the contents panel,
     * so both may name the same table.
     */
    public PairwiseComparisonTable getUpperTable(){
    	return object.getTable(contentsSidePanelModel.getComparisonKeyUpper());
    }
    public PairwiseComparisonTable getLowerTable(){
    	return object.getTable(contentsSidePanelModel.getComparisonKeyLower());
    }
	public List<ClcObject> getObjects(){
		return object.getContainedObjects();
	}
	public SequenceNameFormatter getSequenceNameFormatter(){
		// Always the first of the default formatters; no user choice is read here.
		return SequenceNameFormatterTools.getDefaultFormatters()[0];
	}

	@Override
	public boolean isDefaultEditor(){
		return true;
	}
	
	public PairwiseComparisonContentsSidePanelModel getContentsSidePanelModel(){
		return contentsSidePanelModel;
	}
	public PairwiseComparisonLayoutSidePanelModel getLayoutSidePanelModel(){
		return layoutSidePanelModel;
	}
	public TextLayoutModel getTextLayoutModel()
	{
		return textLayoutModel;
	}
	protected void setStateInner(State map)
	{
		super.setStateInner(map);
		// Each panel loads from its own child state after the superclass has restored its part.
		contentsSidePanelModel.load( map.getChild(UKEY_CONTENTS_SIDE_PANEL_MODEL) );
		layoutSidePanelModel.load( map.getChild(UKEY_LAYOUT_SIDE_PANEL_MODEL));
		textLayoutModel.load( map.getChild(UKEY_TEXT_LAYOUT_MODEL));
	}
	protected State getStateInner()
	{
		State map = super.getStateInner();
		map.put(UKEY_CONTENTS_SIDE_PANEL_MODEL, contentsSidePanelModel.save());
		map.put(UKEY_LAYOUT_SIDE_PANEL_MODEL, layoutSidePanelModel.save());
		map.put(UKEY_TEXT_LAYOUT_MODEL, textLayoutModel.save());
		return map;
	}
	protected void setEditorStateToDefault()
	{
		super.setEditorStateToDefault();
		// Resets every panel to factory settings, then expands all three.
		contentsSidePanelModel.setToFactory();
		layoutSidePanelModel.setToFactory();
		textLayoutModel.setToFactory();
		contentsSidePanelModel.setExpanded(true);
		layoutSidePanelModel.setExpanded(true);
		textLayoutModel.setExpanded(true);
	}
	protected void prepareForGraphicsPrintOrExport(final PrintSetting printSetting,boolean isPdf)
	{
		super.prepareForGraphicsPrintOrExport(printSetting,isPdf);
		// Clears the selection before printing or export, so the output is drawn without one.
		rootNode.clearSelection();
	}
	/**
	 * Returns a new adapter on each call. Its popup finds the shared action group and returns
	 * quietly if none is registered. Otherwise it points every action in the group and its
	 * subgroups at this editor and the clicked object, which must be a Sequence, then shows the
	 * popup at the event point over the scroll pane.
	 */
	public EditorNameListener getNameListener()
	{
		return new EditorNameAdapter()
		{
			public void popup( Object namedObject, MouseEvent event )
			{
				ActionGroup group = getSequenceNameActionGroup();
				if ( group == null )
					return;
				setNameContext(group, (Sequence)namedObject);
				group.getPopup().show( getScrollPane(), event.getX(), event.getY() );
			}
		};
	}
	private ActionGroup getSequenceNameActionGroup()
	{
		return manager.getActionManager().findActionGroup("SequenceNameActionGroup");
	}
	private void setNameContext(ActionGroup group, Sequence sequence)
	{
		// Recurses into subgroups first, then sets its own actions; each contained action must be
		// a SequenceNameAction or the cast throws.
		for ( ActionGroup child : group.getChildGroups() )
			setNameContext(child, sequence);
		for ( ClcAction action : group.getContainedActions() )
			((SequenceNameAction)action).setContext(this, sequence);
	}
	private void cleanupNameContext(ActionGroup group)
	{
		// Walks the group in the same order as setNameContext and releases the context that each
		// action was given.
		for ( ActionGroup child : group.getChildGroups() )
			cleanupNameContext(child);
		for ( ClcAction action : group.getContainedActions() )
			((SequenceNameAction)action).cleanup();
	}
	@Override
	protected void cleanupInner() {
		super.cleanupInner();
		// rootNode is null if cleanup runs before initGraphicsEditorInstance has built it.
		if(rootNode!=null) rootNode.cleanup();
		cleanupNameContext(getSequenceNameActionGroup());
	}
	public int getPreferredLocation(){
		return 17;
	}

	protected boolean canDoClipOperation(String actionID)
	{
		// Allowed only when ClipBoardSupport permits the action with these four flags and the
		// superclass also permits it.
		return	ClipBoardSupport.getCanDoOperation(true, false, false, false, actionID) &&
				super.canDoClipOperation(actionID);
	}
	public boolean hasSelection(){
		// Selection and transfer both come from the root node, so there is no selection and no
		// transfer handler until it exists.
		return rootNode!=null && rootNode.hasSelection();
	}
	protected TransferHandler getTransferHandler(){
		return rootNode==null ? null : rootNode.getTransferHandler();
	}
	
	@Override
	protected GraphicsEditorModel createEditorModel(ClcObject[] models) {
		// A plain model that wraps the input objects; the editor itself reads only the first one,
		// in initGraphicsEditorInstance.
		return new DefaultGraphicsEditorModel(models);
	}
}
