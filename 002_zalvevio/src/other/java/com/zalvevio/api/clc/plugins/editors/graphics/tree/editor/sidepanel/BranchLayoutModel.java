/*
 * Keeps the branch drawing settings: whether branch lengths are shown, line color, a line-width
 * index, curve radius, extra line length, a metadata category used for coloring, and a font.
 * Setters skip unchanged values and otherwise fire a model change. The set of metadata categories
 * is pulled from the editor's metadata layout model at factory reset, on load and on each tree
 * event. A change fires only when that set differs from the last copy. As a legend displayer it
 * reports a category as shown only while branches are colored by that category.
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

/** GUI information about the branch layout, e.g. showBranchLengths, lineColor etc.*/
public class BranchLayoutModel extends SidePanelModel implements PhyloListener, LegendHelper.LegendDisplayer, SidePanelListener {
	private static final String KEY_SHOW_BRANCH_LENGTHS = "showBranchLengths";
	private static final String KEY_CURVE_RADIUS = "curveRadius";
	private static final String KEY_LINE_COLOR = "lineColor";
	private static final String KEY_LINE_WIDTH = "lineWidth";
	private static final String KEY_ADD_LINE_LENGTH = "addLineLength";
	private static final String KEY_COLOR_FROM_META = "colorFromMeta";
	private static final String KEY_META_COLOR_CAT = "metaColorCat";
	private static final String KEY_BRANCH_LENGTH_FONT = "branchLengthFont";

	private boolean showBranchLengths;
	private boolean colorFromMeta;
	private String metaColor;
	private Color lineColor;
	private int curveRadius;
	private int lineWidth;
	private Set<String> allCategories;
	private int additionalLineLength;
	private final FontModel branchLengthFontModel = new FontModel("Branch length font");

	/**
	 * The lineWidth field stores an index into this array, so it must stay within 0..6. Example:
	 * index 2 makes getLineWidth return 1.5f.
	 */
	static final String[] POSSIBLE_LINE_WIDTHS = new String[] {"1.00","1.25","1.50","1.75","2.00","2.50","3.00"};

	private TreeEditorIF editor;
	
	public BranchLayoutModel(TreeEditorIF editor) {
		super("Branch layout");
		// The editor is assigned before setToFactory, which reads the metadata layout model
		// through it.
		this.editor=editor;
		branchLengthFontModel.setFactoryColor(new Color(153, 153, 153));
		// Font-model changes are re-fired as changes of this model.
		branchLengthFontModel.addSidePanelListener(this);
		setToFactory();
	}

	public String getId() {
		return "BranchLayoutModel";
	};

	@Override
	public void modelChanged(SidePanelModel model, SidePanelEvent event) {
		fireModelChanged();
	}

	public void setToFactory() {
		showBranchLengths = false;
		colorFromMeta = false;
		// The factory width index 0 selects "1.00"; curve radius and extra line length start at
		// zero.
		lineColor = new Color(17, 17, 105);
		lineWidth = 0;
		curveRadius = 0;
		additionalLineLength = 0;
		metaColor=null;
		branchLengthFontModel.setToFactory();

		reloadMetaData();

		fireModelChanged();
	}

	@Override
	protected State saveModel() {
		State retval = new State();
		retval.put(KEY_SHOW_BRANCH_LENGTHS, showBranchLengths);
		retval.put(KEY_CURVE_RADIUS, curveRadius);
		retval.put(KEY_LINE_COLOR, lineColor);
		retval.put(KEY_LINE_WIDTH, lineWidth);
		retval.put(KEY_ADD_LINE_LENGTH, additionalLineLength);
		retval.put(KEY_COLOR_FROM_META, colorFromMeta);
		retval.put(KEY_META_COLOR_CAT, metaColor);
		retval.put(KEY_BRANCH_LENGTH_FONT, branchLengthFontModel.saveModel().asSerializable());
		return retval;
	}

	@Override
	protected void loadModel(State state) {
		// A null state is ignored, and keys missing from it keep their current values. No change
		// event is fired here.
		if(state!=null) {
			Boolean showBranchLengths = (Boolean)state.get(KEY_SHOW_BRANCH_LENGTHS, Boolean.class);
			if(showBranchLengths!=null) this.showBranchLengths = showBranchLengths;
			Boolean colorFromMeta = (Boolean)state.get(KEY_COLOR_FROM_META, Boolean.class);
			if(colorFromMeta != null) this.colorFromMeta = colorFromMeta;
			Integer curveRadius = (Integer)state.get(KEY_CURVE_RADIUS, Integer.class);
			if(curveRadius != null) this.curveRadius = curveRadius;
			Integer lineWidth = (Integer)state.get(KEY_LINE_WIDTH, Integer.class);
			if(lineWidth != null) this.lineWidth = lineWidth;
			Integer addLineLength = (Integer)state.get(KEY_ADD_LINE_LENGTH, Integer.class);
			if(addLineLength != null) this.additionalLineLength = addLineLength;
			Color lineColor = (Color)state.get(KEY_LINE_COLOR, Color.class);
			if(lineColor != null) this.lineColor = lineColor;
			String metaColor = (String)state.get(KEY_META_COLOR_CAT, String.class);
			if(metaColor != null) this.metaColor = metaColor;
			branchLengthFontModel.loadModel(State.fromSerializable((Serializable)state.get(KEY_BRANCH_LENGTH_FONT, Serializable.class)));

			// Refreshes the category set from the metadata layout model after loading.
			reloadMetaData();
		}
	}

	public boolean getColorFromMeta() {
		return colorFromMeta;
	}

	public void setColorFromMeta(boolean val) {
		if(val == colorFromMeta) return;
		colorFromMeta = val;
		fireModelChanged();
	}
	
	public String getColorMetaCat() {
		return metaColor;
	}
	
	public void setColorFromMetaCat(String cat) {
		if(Null.equals(cat, metaColor)) return;
		metaColor = cat;
		fireModelChanged();
	}

	public int getAddLineLength() {
		return additionalLineLength;
	}

	public void setAddLineLength(int newValue) {
		if(newValue==additionalLineLength) return;
		additionalLineLength = newValue;
		fireModelChanged();
	}
	
	public int getLineWidthIndex() {
		return lineWidth;
	}

	public float getLineWidth() {
		return Float.valueOf(POSSIBLE_LINE_WIDTHS[lineWidth]);
	}

	public void setLineWidthIndex(int newValue) {
		if(newValue==lineWidth) return;
		lineWidth = newValue;
		fireModelChanged();
	}

	public boolean showBranchLengths() {
		return showBranchLengths;
	}
	
	public void setShowBranchLengths(boolean b) {
		if(b==showBranchLengths) return;
		showBranchLengths = b;
		fireModelChanged();
	}

	public Color getLineColor() {
		return lineColor;
	}

	public void setLineColor(Color newValue) {
		// Null colors are ignored, so lineColor stays non-null once the factory reset has run.
		if(newValue==null || newValue.equals(lineColor)) return;
		lineColor = newValue;
		fireModelChanged();
	}

	public int getCurveRadius() {
		return curveRadius;
	}

	public void setCurveRadius(int newValue) {
		if(newValue==curveRadius) return;
		curveRadius = newValue;
		fireModelChanged();
	}
	
	public Set<String> getMetaCategories() {
		return allCategories;
	}

	private void reloadMetaData() {
		allCategories = editor.getMetadataLayoutModel().getCategories();
	}

	/**
	 * Copy of the categories last announced. It is null until the first event, so the first event
	 * always fires.
	 */
	private Set<String> cachedCategories;
	@Override
	public void eventOccurred(PhyloEvent evt, boolean finished) {
		reloadMetaData();
		if(allCategories.equals(cachedCategories)) return;
		// A TreeSet copy is stored so that later changes to the set returned by the metadata model
		// cannot alter the comparison.
		cachedCategories = new TreeSet<String>(allCategories);
		fireModelChanged();
	}

	@Override
	public boolean isDisplayed(String category) {
		// Example: with colorFromMeta true and metaColor set to a category, only that category
		// reports true. With colorFromMeta false, none does.
		return colorFromMeta && category.equals(metaColor);
	}

	public FontModel getBranchLengthFontModel() {
		return branchLengthFontModel;
	}
}
