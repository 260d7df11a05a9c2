/*
 * Holds the branch-drawing settings of a tree editor: line colour, a line-width index, curvature,
 * extra line length, whether branch lengths are shown, and whether colour comes from a metadata
 * category. It also holds a nested font model for branch-length labels. Each setter returns early
 * on an unchanged value and otherwise fires a model-changed event; events from the font model are
 * forwarded as this model's own change. Settings persist through saveModel and loadModel under
 * string keys. Metadata categories are re-read from the editor's metadata layout model on reset,
 * on load and on each phylo event.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;

import java.awt.Color;
import java.io.Serializable;
import java.util.Set;
import java.util.TreeSet;

public class BranchLayoutModel extends SidePanelModel implements PhyloListener,LegendHelper.LegendDisplayer,SidePanelListener {

	/**
	 * These keys name the entries in the saved State, so renaming one stops older saved values
	 * from loading back.
	 */
	private static final String KEY_SHOW_BRANCH_LENGTHS  ="showBranchLengths";
	private static final String KEY_CURVE_RADIUS  ="curveRadius";
	private static final String KEY_LINE_COLOR  ="lineColor";
	private static final String KEY_LINE_WIDTH  ="lineWidth";
	private static final String KEY_ADD_LINE_LENGTH  ="addLineLength";
	private static final String KEY_COLOR_FROM_META ="colorFromMeta";
	private static final String KEY_META_COLOR_CAT ="metaColorCat";
	private static final String KEY_BRANCH_LENGTH_FONT = "branchLengthFont";
	
	private boolean showBranchLengths;
	private boolean colorFromMeta;
	private String metaColor;
	private Color lineColor;
	private int curveRadius;
	private int lineWidth;
	private Set<String> allCategories;
	private int additionalLineLength;
	/**
	 * Its change events reach this model's listeners through modelChanged.
	 */
	private final FontModel branchLengthFontModel = new FontModel("Branch length font");
	

	
	/**
	 * lineWidth stores an index into this array, not a width. For example, index 2 gives "1.50",
	 * which getLineWidth returns as 1.5f. The view's combo box lists this array, so its order ties
	 * combo positions to stored indices.
	 */
	static final String[] POSSIBLE_LINE_WIDTHS = {"1.00", "1.25", "1.50", "1.75", "2.00", "2.50", "3.00"};


	private TreeEditorIF editor;


	/**
	 * The last category set that listeners were told about. It is null until the first phylo
	 * event, so that first event always fires when categories exist.
	 */
	private Set<String> cachedCategories;
	
	
	public BranchLayoutModel(TreeEditorIF editor) {
		super("Branch layout");
		// The editor must be assigned before setToFactory, which reads categories through it in
		// reloadMetaData.
		this.editor = editor;
		branchLengthFontModel.setFactoryColor(new Color(0x99,0x99,0x99));
		branchLengthFontModel.addSidePanelListener(this);
		setToFactory();
	}

	@Override
	public String getId() {
		return "BranchLayoutModel";
	}
	
	@Override
	public void modelChanged(SidePanelModel model, SidePanelEvent event) {
		fireModelChanged();
	}
	/**
	 * Restores the defaults: width index 0 (1.00), zero curvature and extra length, and no
	 * metadata category. It fires one change event at the end even if nothing differed.
	 */
	public void setToFactory() {
		showBranchLengths = false;
		colorFromMeta = false;
		lineColor = new Color(0x11,0x11,0x69);
		lineWidth = 0;
		curveRadius = 0;
		additionalLineLength = 0;
		metaColor = null;
		branchLengthFontModel.setToFactory();
		reloadMetaData();
		fireModelChanged();
	}

	protected State saveModel() {
		State map = new State();
		map.put(KEY_SHOW_BRANCH_LENGTHS, showBranchLengths);
		map.put(KEY_CURVE_RADIUS, curveRadius);
		map.put(KEY_LINE_COLOR, lineColor);
		map.put(KEY_LINE_WIDTH, lineWidth);
		map.put(KEY_ADD_LINE_LENGTH, additionalLineLength);
		map.put(KEY_COLOR_FROM_META , colorFromMeta);
		map.put(KEY_META_COLOR_CAT, metaColor);
		// The font settings are stored as a nested serializable and rebuilt with
		// State.fromSerializable in loadModel.
		map.put(KEY_BRANCH_LENGTH_FONT, branchLengthFontModel.saveModel().asSerializable());
		return map;
	}

	/**
	 * A null state does nothing. Any key that is missing or null keeps the current field value, so
	 * a stored null metadata category does not clear the current one. No change event is fired
	 * here.
	 */
	protected void loadModel(State model) {
		if (model != null) {
			{
				Boolean value = model.get(KEY_SHOW_BRANCH_LENGTHS, Boolean.class);
				if (value != null)
					showBranchLengths = value.booleanValue();
			}
			{
				Boolean value = model.get(KEY_COLOR_FROM_META, Boolean.class);
				if (value != null)
					colorFromMeta = value.booleanValue();
			}
			{
				Integer value = model.get(KEY_CURVE_RADIUS, Integer.class);
				if (value != null)
					curveRadius = value.intValue();
				
			}
			{
				Integer value = model.get(KEY_LINE_WIDTH, Integer.class);
				if (value != null)
					lineWidth = value.intValue();
				
			}
			{
				Integer value = model.get(KEY_ADD_LINE_LENGTH, Integer.class);
				if (value != null)
					additionalLineLength = (int) value.intValue();
				
			}
			{
				Color value = model.get(KEY_LINE_COLOR,Color.class);
				if (value != null)
					lineColor = value;
			}
			{
				String color = model.get(KEY_META_COLOR_CAT, String.class);
				if (color != null)
					metaColor = color;
			}
			{
				branchLengthFontModel.loadModel(State.fromSerializable(model.get(KEY_BRANCH_LENGTH_FONT, Serializable.class)));
			}
			// Categories are refreshed from the editor after the stored settings are applied.
			reloadMetaData();
		}
	}

	public boolean getColorFromMeta() {
		return colorFromMeta;
	}
	public void setColorFromMeta(final boolean fromMeta) {
		if (fromMeta == colorFromMeta)
			return;
		colorFromMeta = fromMeta;
		fireModelChanged();
	}
	public String getColorMetaCat(){
		return metaColor;
	}
	public void setColorFromMetaCat(final String s){
		// An equal category, as judged by Null.equals, fires no event.
		if(Null.equals(s, metaColor)){
			return;
		}
		metaColor = s;
		fireModelChanged();
	}
	
	public int getAddLineLength() {
		return additionalLineLength;
	}
	public void setAddLineLength(final int length) {
		if(length == additionalLineLength){
			return;
		}
		additionalLineLength = length;
		fireModelChanged();
	}
	
	public int getLineWidthIndex() {
		return lineWidth;
	}
	/**
	 * Converts the stored index to a width by parsing the matching POSSIBLE_LINE_WIDTHS entry.
	 */
	public float getLineWidth() {
		return Float.valueOf(POSSIBLE_LINE_WIDTHS[lineWidth]);
	}
	public void setLineWidthIndex(final int index) {
		if(index == lineWidth){
			return;
		}
		lineWidth = index;
		fireModelChanged();
	}
	
	public boolean showBranchLengths() {
		return showBranchLengths;
	}
	public void setShowBranchLengths(final boolean show) {
		if (show == showBranchLengths)
			return;
		showBranchLengths = show;
		fireModelChanged();
	}
	public Color getLineColor() {
		return lineColor;
	}

	public void setLineColor(final Color color) {
		// A null colour is ignored, so this setter can never set lineColor to null.
		if(color == null || color.equals(lineColor)){
			return;
		}
		lineColor = color;
		fireModelChanged();
	}

	public int getCurveRadius() {
		return curveRadius;
	}
	public void setCurveRadius(final int radius) {
		if(radius == curveRadius){
			return;
		}
		curveRadius = radius;
		fireModelChanged();
	}
	public Set<String> getMetaCategories() {
		return allCategories;
	}

	private void reloadMetaData() {
		allCategories = editor.getMetadataLayoutModel().getCategories();
	}

	/**
	 * Re-reads categories on every phylo event but fires only when the set's contents differ from
	 * the cached copy. Set equality compares contents, so {A,B} against a cached TreeSet {A,B}
	 * fires nothing. Storing a TreeSet copy keeps later changes to the source set out of the
	 * cache.
	 */
	@Override
	public void eventOccurred(PhyloEvent evt, boolean compound) {
		reloadMetaData();
		if (allCategories.equals(cachedCategories))
			return;
		cachedCategories = new TreeSet<String>(allCategories);
		fireModelChanged();
	}
	@Override
	public boolean isDisplayed(String legend) {
		// A legend is shown only when colouring by metadata is on and the legend names the chosen
		// category. The legend must not be null.
		return colorFromMeta && legend.equals(metaColor);
	}
	
	public FontModel getBranchLengthFontModel() {
		return this.branchLengthFontModel;
	}

}
