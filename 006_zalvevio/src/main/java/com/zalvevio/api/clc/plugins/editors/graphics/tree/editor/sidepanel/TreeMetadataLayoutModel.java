/*
 * Holds the metadata side-panel settings for a phylogenetic tree view: which metadata category
 * drives node shape, node symbol size, node and label colors, label text, branch color and layers,
 * plus per-group shape names and symbol sizes. Shape and size choices are stored here, while color
 * and label-text choices are forwarded to the node and branch layout models of the tree editor
 * when one is present. Group lists for each category are computed from the tree's nodes and cached
 * until clearLegends or setHideUnknownGroups discards the cache. Settings round-trip through
 * saveModel and loadModel under matching keys, and setters end by calling fireModelChanged.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.tools.StringWithNumbers;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.bioinformatics.tree.TreeMetadataTools;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.ShapesTools;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloListener;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class TreeMetadataLayoutModel extends AbstractMetadataLayoutModel implements PhyloListener, FontView.FontEditWrapper {
	/**
	 * Ordering used for the group lists in getCategoryGroups, applied to the metadata values as
	 * strings.
	 */
	private static final Comparator<String> METADATA_VALUES_COMPARATOR = StringWithNumbers.COMPARATOR;
	private static final String KEY_CATEGORY_NODE_SHAPES = "categoryNodesShapes";
	private static final String KEY_CATEGORY_NODE_SIZES = "categorySymbolSizes";
	private static final String KEY_NODE_SHAPE_CATEGORY = "nodeShapeCategory";
	private static final String KEY_NODE_SYMBOL_SIZE_CATEGORY = "nodeSymbolSizeCategory";
	private static final String KEY_HIDE_NULL_GROUPS = "hideNullGroups";

	/**
	 * Null when built from a bare tree; every editor-backed getter then returns null and every
	 * editor-backed setter does nothing.
	 */
	private final TreeEditorIF treeEditor;
	private final PhyloTree tree;

	private final CategoryShapeValues categoryShapeValues;
	private final CategoryDoubleValues categorySymbolSizeValues;
	/**
	 * Cache from category to its sorted group list; null or a missing key means the list is
	 * rebuilt on the next getCategoryGroups call.
	 */
	private Map<String, List<String>> categoriesGroups = null;
	private String nodeShapeCategory;
	private String nodeSymbolSizeCategory;
	/**
	 * When true, nodes without a value for a category add no null group, and getColor reports
	 * white for the null group.
	 */
	private boolean hideNullGroups = false;

	/**
	 * All three public paths end here; categoryColorValues is an inherited field, and setToFactory
	 * runs only after the three value holders are assigned.
	 */
	private TreeMetadataLayoutModel(final TreeEditorIF treeEditor, final PhyloTree tree) {
		super("Metadata");
		this.treeEditor = treeEditor;
		this.tree = tree;
		this.categoryColorValues = new CategoryColorValues(this);
		this.categoryShapeValues = new CategoryShapeValues(this);
		this.categorySymbolSizeValues = new CategoryDoubleValues(this, 0.0, 5.0);
		setToFactory();
	}

	public TreeMetadataLayoutModel(final TreeEditorIF treeEditor) {
		this(treeEditor, treeEditor.getTree());
	}

	/**
	 * Editor-less variant: the tree is kept, but color, label and branch category methods become
	 * no-ops.
	 */
	public TreeMetadataLayoutModel(final PhyloTree tree) {
		this(null, tree);
	}

	@Override
	public String getId() {
		return "MetaDataLayoutModel";
	}

	@Override
	public void eventOccurred(final PhyloEvent event, final boolean compound) {
		clearLegends();
		fireModelChanged();
	}

	@SuppressWarnings("unchecked")
	protected void loadModel(final State model) {
		Map<?, ?> map = model.get("categoryColors", Map.class);
		if(map != null) {
			this.categoryColorValues.loadFromModel(map);
		}

		map = model.get(KEY_CATEGORY_NODE_SHAPES, Map.class);
		if(map != null) {
			this.categoryShapeValues.loadFromModel(map);
		}

		map = model.get(KEY_CATEGORY_NODE_SIZES, Map.class);
		if(map != null) {
			this.categorySymbolSizeValues.loadFromModel(map);
		}
		
		// Corners are stored as two-element lists read as [x, y]; a saved entry [12.0, 40.5]
		// becomes Point2D.Float(12.0, 40.5).
		Map<String, List<Float>> legendCornersFloatList = model.get("legendCorners", Map.class); 
		if (legendCornersFloatList!=null) {
			this.legendCorners = new HashMap<String, Point2D.Float>();
			for (Map.Entry<String, List<Float>> entry : legendCornersFloatList.entrySet()) {
				this.legendCorners.put(entry.getKey(), new  Point2D.Float(entry.getValue().get(0), entry.getValue().get(1)));
			}
		}
		
		map = model.get("legendColumns", Map.class);
		if(map!=null) {
			this.legendColumns = new HashMap<String, Integer>((Map<String, Integer>) map);
		}

		map = model.get("visibleLegends", Map.class);
		if(map!=null) {
			visibleLegend = new HashMap<String, Boolean>((Map<String, Boolean>) map);
		}
		
		map = model.get("layerDepth", Map.class);
		if(map!=null) {
			layerWidth = new HashMap<String, Integer>((Map<String, Integer>) map);
		}
		
		Integer i = model.get("legendFontSize", Integer.class);
		if(i!=null) {
			legendFontSize = i;
		}
		
		Boolean b = model.get("legendFontBold", Boolean.class);
		if(b!=null) {
			legendFontBold = b;
		}

		b = model.get("legendFontItalic", Boolean.class);
		if(b!=null) {
			legendFontItalic = b;
		}

		String s = model.get("legendFontName", String.class);
		if(s!=null) {
			// A saved font absent from FontSettings.fontNames falls back to "SansSerif" if that is
			// listed, otherwise to the first listed name, keeping legendFontIndex in step with
			// legendFontName.
			if (FontSettings.fontNames.contains(s)) {
				legendFontName = s;
				legendFontIndex = FontSettings.fontNames.indexOf(s);
			} else {
				if (FontSettings.fontNames.contains("SansSerif")) {
					legendFontName = "SansSerif";
					legendFontIndex = FontSettings.fontNames.indexOf("SansSerif");
				} else {
					legendFontIndex = 0;
					legendFontName = FontSettings.fontNames.get(0);
				}
			}
		}
		
		map = model.get("layerNumberCategories", Map.class);
		if(map!=null) {
			// Existing layer assignments are discarded before restoring, and saved categories that
			// isValidCategory rejects are skipped, so those layers stay empty.
			layerNumberToCategories.clear();
			for(Map.Entry<Integer, String> entry : ((Map<Integer, String>) map).entrySet()) {
				final Integer layer = entry.getKey();
				final String category = entry.getValue();
				if(isValidCategory(category)) {
					layerNumberToCategories.put(layer, category);
				}
			}
		}
		// A saved shape or size category is taken only if valid; otherwise the value already held
		// is kept.
		s = model.get(KEY_NODE_SHAPE_CATEGORY, String.class);
		if(s != null && isValidCategory(s)) {
			nodeShapeCategory = s;
		}

		s = model.get(KEY_NODE_SYMBOL_SIZE_CATEGORY, String.class);
		if(s != null && isValidCategory(s)) {
			nodeSymbolSizeCategory = s;
		}

		b = model.get("showLayerNames", Boolean.class);
		if(b!=null) {
			this.showLayerNames = b;
		}
		b = model.get(KEY_HIDE_NULL_GROUPS, Boolean.class);
		if(b != null) {
			this.hideNullGroups = b;
		}
		// Pruning legends also drops the group cache, so groups for the restored settings are
		// recomputed before listeners redraw.
		clearLegends();
		fireModelChanged();
	}

	protected State saveModel() {
		// Keys here mirror the ones loadModel reads; renaming a key on one side makes that setting
		// load as absent.
		final State map = new State();

		map.put("categoryColors", this.categoryColorValues.saveToModel());
		map.put("categoryNodesShapes", this.categoryShapeValues.saveToModel());
		map.put("categorySymbolSizes", this.categorySymbolSizeValues.saveToModel());
		
		// Stays null when there are no legend corners, so loadModel later sees no corner entry and
		// leaves its corners unchanged.
		Map<String, List<Float>> legendCornersFloatList = null;
		
		if (legendCorners!=null) {
			legendCornersFloatList = new HashMap<String, List<Float>>();
			for (final Map.Entry<String, Point2D.Float> entry : legendCorners.entrySet()) {
				legendCornersFloatList.put(entry.getKey(), CreateList.of((float)entry.getValue().getX(), (float)entry.getValue().getY()));
			}	
		}

		// Maps are passed through CollectionTools.createDeepCloneOf before storage rather than
		// stored as the live fields.
		map.put("legendCorners", CollectionTools.createDeepCloneOf(legendCornersFloatList));
		map.put("legendColumns", CollectionTools.createDeepCloneOf(legendColumns));
		map.put("visibleLegends", CollectionTools.createDeepCloneOf(visibleLegend));
		map.put("layerDepth", CollectionTools.createDeepCloneOf(layerWidth));
		map.put("legendFontSize", legendFontSize);
		map.put("legendFontBold", legendFontBold);
		map.put("legendFontItalic", legendFontItalic);
		map.put("legendFontName", legendFontName);
		map.put("layerNumberCategories", CollectionTools.createDeepCloneOf(layerNumberToCategories));
		map.put(KEY_NODE_SHAPE_CATEGORY, nodeShapeCategory);
		map.put(KEY_NODE_SYMBOL_SIZE_CATEGORY, nodeSymbolSizeCategory);
		map.put("showLayerNames", showLayerNames);
		map.put(KEY_HIDE_NULL_GROUPS, hideNullGroups);
		return map;
	}

	@Override
	protected void resetInner() {
		nodeShapeCategory = null;
		nodeSymbolSizeCategory = null;
		if(this.categoryShapeValues != null) {
			this.categoryShapeValues.setToFactory();
		}
		if(this.categorySymbolSizeValues != null) {
			this.categorySymbolSizeValues.setToFactory();
		}
		hideNullGroups = false;
		clearLegends();
	}

	public String getShapeName(final String category, final String group) {
		if(category == null) {
			return null;
		}
		return (String)this.categoryShapeValues.getValue(category, group);
	}

	public void setShapeName(final String category, final String group, final String shapeName) {
		// Returns early when the name is already stored or when ShapesTools knows no shape by that
		// name, so listeners fire only for an accepted change.
		if(Null.equals(shapeName, this.categoryShapeValues.getValue(category, group))) {
			return;
		}
		if(ShapesTools.getShapeEntry(shapeName) == null) {
			return;
		}
		this.categoryShapeValues.setValue(category, group, shapeName);
		fireModelChanged();
	}

	public Double getNodeSymbolSize(final String category, final String group) {
		if(category == null) {
			return null;
		}
		return this.categorySymbolSizeValues.getValue(category, group);
	}

	public void setNodeSymbolSize(final String category, final String group, final Double shapeSize) {
		// Equal sizes, including both null, are ignored so no change event is fired.
		if(Null.equals(shapeSize, this.categorySymbolSizeValues.getValue(category, group))) {
			return;
		}
		this.categorySymbolSizeValues.setValue(category, group, shapeSize);
		fireModelChanged();
	}

	/**
	 * Example: size category groups with sizes 2.0, none and 4.5 give 4.5; since max starts at 0,
	 * the result is never below 0, and 0 when no size category is set.
	 */
	public double getMaxNodeSymbolSize() {
		final String category = getNodeSymbolSizeCategory();
		if(category == null) {
			return 0;
		}
		double max = 0;
		for(String group : getCategoryGroups(category)) {
			final Double groupSymbolSize = getNodeSymbolSize(category, group);
			if(groupSymbolSize != null && groupSymbolSize > max) {
				max = groupSymbolSize;
			}

		}
		return max;
	}

	public void setNodeShapeCategory(final String category) {
		if(Null.equals(category, this.nodeShapeCategory)) {
			return;
		}
		this.nodeShapeCategory = category;
		fireModelChanged();
	}

	public String getNodeShapeCategory() {
		return nodeShapeCategory;
	}

	public void setNodeSymbolSizeCategory(final String category) {
		if(Null.equals(category, this.nodeSymbolSizeCategory)) {
			return;
		}
		this.nodeSymbolSizeCategory = category;
		fireModelChanged();
	}

	public String getNodeSymbolSizeCategory() {
		return nodeSymbolSizeCategory;
	}

	/**
	 * Drops legend positions, visibility and column counts for categories no longer present, then
	 * invalidates the group cache; without a tree it does neither.
	 */
	private void clearLegends() {
		if (tree==null) {
			return;
		}
		Set<String> cats = new HashSet<String>(getCategories());
		legendCorners.keySet().retainAll(cats);
		visibleLegend.keySet().retainAll(cats);
		legendColumns.keySet().retainAll(cats);

		categoriesGroups = null;
	}

	/**
	 * A null category turns metadata node coloring off by switching the node layout model to its
	 * fixed color.
	 */
	public void setNodeColorCategory(final String category) {
		if(this.treeEditor == null) {
			return;
		}
		this.treeEditor.getNodeLayoutModel().setNodeMetaColor(category);
		this.treeEditor.getNodeLayoutModel().setNodeUseFixedColor(category == null);
		fireModelChanged();
	}

	public String getNodeColorCategory() {
		if(this.treeEditor == null) {
			return null;
		}
		return this.treeEditor.getNodeLayoutModel().getNodeMetaColor();
	}

	public void setLabelTextColorCategory(final String category) {
		if(this.treeEditor == null) {
			return;
		}
		this.treeEditor.getNodeLayoutModel().setLabelFromMeta(category);
		this.treeEditor.getNodeLayoutModel().setLabelUseFixedColor(category == null);
		fireModelChanged();
	}

	public String getLabelTextColorCategory() {
		if(this.treeEditor == null) {
			return null;
		}
		return this.treeEditor.getNodeLayoutModel().getLabelFromMeta();
	}

	/**
	 * Unlike the node and text color setters, no fixed-color flag is toggled here.
	 */
	public void setLabelBackgroundColorCategory(final String category) {
		if(this.treeEditor == null) {
			return;
		}
		this.treeEditor.getNodeLayoutModel().setBackgroundFromMeta(category);
		fireModelChanged();
	}

	public String getLabelBackgroundColorCategory() {
		if(this.treeEditor == null) {
			return null;
		}
		return this.treeEditor.getNodeLayoutModel().getBackgroundFromMeta();
	}

	/**
	 * Branch coloring by metadata is enabled exactly when a category is given.
	 */
	public void setBranchColorCategory(final String category) {
		if(this.treeEditor == null) {
			return;
		}
		this.treeEditor.getBranchLayoutModel().setColorFromMetaCat(category);
		this.treeEditor.getBranchLayoutModel().setColorFromMeta(category != null);
		fireModelChanged();
	}

	public String getBranchColorCategory() {
		if(this.treeEditor == null) {
			return null;
		}
		return this.treeEditor.getBranchLayoutModel().getColorMetaCat();
	}

	public void setLabelTextCategory(final String category) {
		if(this.treeEditor == null) {
			return;
		}
		this.treeEditor.getNodeLayoutModel().setNodeAnnotation(category);
		fireModelChanged();
	}

	public String getLabelTextCategory() {
		if(this.treeEditor == null) {
			return null;
		}
		// Returns null when the editor's current annotation is not one of the items offered by
		// getLabelTextItems, so the panel shows no label-text category.
		final String nodeAnnotation = this.treeEditor.getNodeLayoutModel().getNodeAnnotation();
		return getLabelTextItems().contains(nodeAnnotation) ? nodeAnnotation : null;
	}

	/**
	 * The group is the string form of the node's metadata value for the category, or null when the
	 * node has none.
	 */
	public String getNodeCategoryGroup(final PhyloNode node, final String category){
		final Serializable group = TreeMetadataTools.getMetadata(node, category);
		if(group != null) {
			return group.toString();
		}
		return null;
	}

	public boolean getHideUnknownGroups() {
		return this.hideNullGroups;
	}

	@Override
	public Color getColor(final String category, final String group) {
		// Only a non-null color for the null group is swapped for white; null colors pass through
		// unchanged.
		final Color color = super.getColor(category, group);
		if(color != null && group == null && this.hideNullGroups) {
			return Color.WHITE;
		}
		return color;
	}

	public void setHideUnknownGroups(final boolean hideUnknownGroups) {
		// The cache is cleared because the null group is included or excluded when lists are
		// built.
		this.categoriesGroups = null;
		this.hideNullGroups = hideUnknownGroups;
		fireModelChanged();
	}
	@Override
	public List<String> getCategoryGroups(final String category) {
		if(this.categoriesGroups == null) {
			this.categoriesGroups = new HashMap<String, List<String>>();
		}
		final List<CategoryAttachment> categoryAttachments = getCategoryAttachments(category);
		// Starts true, so a category with no attachments, or only leaf-only ones, scans leaves
		// alone; any attachment that also supports inner nodes makes every node count.
		boolean onlySupportsLeaves = true;
		for(final CategoryAttachment categoryAttachment : categoryAttachments) {
			if(!categoryAttachment.getOnlySupportsLeaves()) {
				onlySupportsLeaves = false;
				break;
			}
		}
		// A cached list is reused even if attachments changed since it was built; only
		// clearLegends or setHideUnknownGroups refreshes it.
		if(!this.categoriesGroups.containsKey(category)) {

			String group;
			final Set<String> groupsSet = new HashSet<String>();
			for(int i=0; i<tree.getNodeCount(); i++) {
				final PhyloNode node = tree.getNode(i);
				// Respect only leaves flag:
				if(onlySupportsLeaves && !node.isLeaf()) {
					continue;
				}

				group = getNodeCategoryGroup(node, category);

				if(this.hideNullGroups && group == null) {
					continue;
				}
				// The set removes duplicates; with hideNullGroups false, nodes missing the value
				// contribute a single null entry.
				groupsSet.add(group);
			}
			final List<String> groups = new ArrayList<String>(groupsSet);

			Collections.sort(groups, METADATA_VALUES_COMPARATOR);

			categoriesGroups.put(category, groups);
		}

		// Callers get a read-only view of the cached list.
		return Collections.unmodifiableList(this.categoriesGroups.get(category));
	}

	@Override
	public List<CategoryAttachment> getCategoryAttachments(final String category) {
		if(category==null) {
			return Collections.emptyList();
		}
		final List<Pair<String, CategoryAttachment>> attachmentCategoryToAttachmentName = new ArrayList<Pair<String,CategoryAttachment>>();
		attachmentCategoryToAttachmentName.add(Pair.of(getNodeShapeCategory(), PhyloCategoryAttachment.NODE_SHAPE));
		attachmentCategoryToAttachmentName.add(Pair.of(getNodeSymbolSizeCategory(), PhyloCategoryAttachment.NODE_SYMBOL_SIZE));
		attachmentCategoryToAttachmentName.add(Pair.of(getNodeColorCategory(), PhyloCategoryAttachment.NODE_COLOR));
		attachmentCategoryToAttachmentName.add(Pair.of(getLabelTextCategory(), PhyloCategoryAttachment.LABEL_TEXT));
		attachmentCategoryToAttachmentName.add(Pair.of(getLabelTextColorCategory(), PhyloCategoryAttachment.LABEL_TEXT_COLOR));
		attachmentCategoryToAttachmentName.add(Pair.of(getLabelBackgroundColorCategory(), PhyloCategoryAttachment.LABEL_BACKGROUND_COLOR));
		attachmentCategoryToAttachmentName.add(Pair.of(getBranchColorCategory(), PhyloCategoryAttachment.BRANCH_COLOR));

		// Layers are numbered from 1 in the order getLayerCategories returns them, and
		// getMetadataLayer supplies each layer's attachment.
		int layerNumber = 1;
		for(final String layerCategory : getLayerCategories()) {
			attachmentCategoryToAttachmentName.add(Pair.of(layerCategory, getMetadataLayer(layerNumber)));
			layerNumber++;
		}
		List<CategoryAttachment> out = new ArrayList<CategoryAttachment>();
		for(final Pair<String, CategoryAttachment> pair : attachmentCategoryToAttachmentName) {
			if(category.equals(pair.left())) {
				out.add(pair.right());
			}
		}
		return out;
	}

	/**
	 * Fixed visual targets a category can drive; each pairs a caption with the kind of value
	 * edited per group, and all seven accept inner nodes as well as leaves.
	 */
	public enum PhyloCategoryAttachment implements CategoryAttachment{

		NODE_SHAPE("Node shape", CategoryValueType.SYMBOL_SHAPE, false),
		NODE_SYMBOL_SIZE("Node symbol size", CategoryValueType.SYMBOL_SIZE, false),
		NODE_COLOR("Node color", CategoryValueType.COLOR, false),
		LABEL_TEXT("Label text", CategoryValueType.NONE, false),
		LABEL_TEXT_COLOR("Label text color", CategoryValueType.COLOR, false),
		LABEL_BACKGROUND_COLOR("Label background color", CategoryValueType.COLOR, false),
		BRANCH_COLOR("Branch color", CategoryValueType.COLOR, false);
		private final String name;
		private final CategoryValueType valueType;
		private final boolean onlySupportsLeaves;

		private PhyloCategoryAttachment(final String name, final CategoryValueType valueType, final boolean onlySupportsLeaves) {
			this.name = name;
			this.valueType = valueType;
			this.onlySupportsLeaves = onlySupportsLeaves;
		}
		@Override
		public String getCaption() {
			return this.name;
		}
		@Override
		public String toString() {
			return getCaption();
		}

		@Override
		public CategoryValueType getValueType() {
			return this.valueType;
		}

		@Override
		public boolean getOnlySupportsLeaves() {
			return this.onlySupportsLeaves;
		}

	}
	@Override
	public List<String> getMetadataNames() {
		return TreeMetadataTools.getMetadataNames(tree);
	}

	public Collection<Object> getLabelTextItems() {
		// Only nodes with a sequence are examined; a single node with a non-empty description or
		// Latin name is enough to offer that item.
		boolean haveDescription = false, haveLatinName = false;
		for(int i=0; i<tree.getNodeCount(); i++) {
			final PhyloNode node = tree.getNode(i);
			if(node.getSeq()==null) {
				continue;
			}
			if(node.getSeq().getDescription()!=null && node.getSeq().getDescription().length()>0) {
				haveDescription = true;
			}
			if(node.getSeq().getLatinName()!=null && node.getSeq().getLatinName().length()>0) {
				haveLatinName = true;
			}
		}
		// "Name" is always offered first, followed by whichever of "Description" and "Latin name"
		// were found, before the items added by getCategoriesItems.
		final List<String> firstItems = new ArrayList<String>();
		firstItems.add("Name");
		if(haveDescription) {
			firstItems.add("Description");
		}
		if(haveLatinName) {
			firstItems.add("Latin name");
		}
		return getCategoriesItems(firstItems.toArray());
	}
}
