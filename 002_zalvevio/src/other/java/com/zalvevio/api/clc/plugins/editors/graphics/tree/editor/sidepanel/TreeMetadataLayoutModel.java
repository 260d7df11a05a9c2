/*
 * Holds the metadata tab's layout settings for a phylogenetic tree and maps each metadata category
 * to the things it drives: node shapes, symbol sizes, colours, label text and layers. Shape and
 * size values live in this class's per-category stores. Node, label and branch bindings are passed
 * through to the tree editor's node and branch layout models, and only work when an editor was
 * supplied. The model saves its settings into a State and loads them back, and listens for tree
 * events. Each change ends with fireModelChanged so that views redraw, and tree changes also prune
 * legend maps and drop the cached group lists.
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

/**
 * Public model for the metadata tab.
 */
public abstract class TreeMetadataLayoutModel extends AbstractMetadataLayoutModel implements PhyloListener, FontView.FontEditWrapper {

    /**
     * Orders group values in the lists built by getCategoryGroups.
     */
    private final static Comparator<String> METADATA_VALUES_COMPARATOR = StringWithNumbers.COMPARATOR;
    private final static String KEY_CATEGORY_NODE_SHAPES = "categoryNodesShapes";
    private final static String KEY_CATEGORY_NODE_SIZES = "categorySymbolSizes";
    private final static String KEY_NODE_SHAPE_CATEGORY = "nodeShapeCategory";
    private final static String KEY_NODE_SYMBOL_SIZE_CATEGORY = "nodeSymbolSizeCategory";
    private final static String KEY_HIDE_NULL_GROUPS = "hideNullGroups";
    private final TreeEditorIF treeEditor;
    private final PhyloTree tree;
    private final CategoryShapeValues categoryShapeValues;
    /**
     * Created with the bounds 0.0 and 5.0 in the constructor.
     */
    private final CategoryDoubleValues categorySymbolSizeValues;
    // caching data
    private Map<String, List<String>> categoriesGroups = null;
    private String nodeShapeCategory;
    private String nodeSymbolSizeCategory;
    /**
     * When true, nodes with no value for a category add no null group, and getColor paints a null
     * group white.
     */
    private boolean hideNullGroups = false;

    /**
     * Both public constructors end here; the value stores are created before setToFactory runs.
     */
    private TreeMetadataLayoutModel(TreeEditorIF teif, PhyloTree tree) {
        super("Metadata");
        this.treeEditor = teif;
        this.tree = tree;
        categoryColorValues = new CategoryColorValues(this);
        categoryShapeValues = new CategoryShapeValues(this);
        categorySymbolSizeValues = new CategoryDoubleValues(this, 0.0, 5.0);
        setToFactory();
    }

    /**
     * Takes the tree from the editor, so editor-bound category getters and setters work.
     */
    public TreeMetadataLayoutModel(TreeEditorIF teif) {
        this(teif, teif.getTree());
    }

    /**
     * Without an editor, the node, label and branch binding setters return at once and their
     * getters return null.
     */
    public TreeMetadataLayoutModel(PhyloTree tree) {
        this(null, tree);
    }

    @Override
    public String getId() {
        return "MetaDataLayoutModel";
    }

    @Override
    public void eventOccurred(PhyloEvent evt, boolean finalEvent) {
        clearLegends();
        fireModelChanged();
    }

    /**
     * Every key is optional: a missing entry leaves the current setting as it is. Pass a State
     * written by saveModel.
     */
    protected void loadModel(State state) {

        final Map color = state.get("categoryColors", Map.class);
        if (color != null) {
            categoryColorValues.loadFromModel(color);
        }

        final Map shape = state.get(KEY_CATEGORY_NODE_SHAPES, Map.class);
        if (shape != null) {
            categoryShapeValues.loadFromModel(shape);
        }

        final Map size = state.get(KEY_CATEGORY_NODE_SIZES, Map.class);
        if (size != null) {
            categorySymbolSizeValues.loadFromModel(size);
        }

        // Corners are stored as two-element lists of Floats, x then y, the same form saveModel
        // writes; they are rebuilt here as points.
        Map corners = state.get("legendCorners", Map.class);
        if (corners != null) {
            this.legendCorners = new HashMap<String, Point2D.Float>();
            // now load all to the Model.
            for (Map.Entry eCorner : ((Set<Map.Entry>) corners.entrySet())) {
                this.legendCorners.put((String) eCorner.getKey(), new Point2D.Float(((Float) ((List) eCorner.getValue()).get(0)), (Float) ((List) eCorner.getValue()).get(1)));
            }
        }

        Map columns = state.get("legendColumns", Map.class);
        if (columns != null) {
            this.legendColumns = new HashMap<String, Integer>(columns);
        }

        Map visible = state.get("visibleLegends", Map.class);
        if (visible != null) {
            this.visibleLegend = new HashMap<String, Boolean>(visible);
        }

        Map depths = state.get("layerDepth", Map.class);
        if (depths != null) {
            this.layerWidth = new HashMap<Integer, Float>(depths);
        }

        Integer fontSize = state.get("legendFontSize", Integer.class);
        if (fontSize != null) {
            this.legendFontSize = fontSize;
        }

        final Boolean fontBold = state.get("legendFontBold", Boolean.class);
        if (fontBold != null) {
            legendFontBold = fontBold;
        }

        final Boolean fontItalic = state.get("legendFontItalic", Boolean.class);
        if (fontItalic != null) {
            legendFontItalic = fontItalic;
        }

        // A saved font that is not installed falls back to SansSerif, and failing that to the
        // first listed font, so the name and index always point at the same list entry.
        String fontName = state.get("legendFontName", String.class);
        if (fontName != null) {
            if (FontSettings.fontNames.contains(fontName)) {
                legendFontName = fontName;
                legendFontIndex = FontSettings.fontNames.indexOf(fontName);
            } else if (FontSettings.fontNames.contains("SansSerif")) {
                legendFontName = "SansSerif";
                legendFontIndex = FontSettings.fontNames.indexOf("SansSerif");
            } else {
                legendFontIndex = 0;
                legendFontName = FontSettings.fontNames.get(0);
            }
        }

        // Layer bindings are replaced as a whole, and entries whose category fails isValidCategory
        // are dropped rather than kept.
        Map layerCategories = state.get("layerNumberCategories", Map.class);
        if (layerCategories != null) {
            layerNumberToCategories.clear();

            for (Map.Entry eLayer : ((Set<Map.Entry>) layerCategories.entrySet())) {
                Integer layerNumber = (Integer) eLayer.getKey();
                final String layerCategory = (String) eLayer.getValue();
                if (isValidCategory(layerCategory)) {
                    layerNumberToCategories.put(layerNumber, layerCategory);
                }
            }
        }

        // The shape and size categories are only taken when valid, so a stale category from
        // another tree leaves the current choice in place.
        final String shapeCategory = state.get(KEY_NODE_SHAPE_CATEGORY, String.class);
        if (shapeCategory != null && isValidCategory(shapeCategory)) {
            this.nodeShapeCategory = shapeCategory;
        }

        final String sizeCategory = state.get(KEY_NODE_SYMBOL_SIZE_CATEGORY, String.class);
        if (sizeCategory != null && isValidCategory(sizeCategory)) {
            this.nodeSymbolSizeCategory = sizeCategory;
        }

        final Boolean b = state.get("showLayerNames", Boolean.class);
        if (b != null) {
            showLayerNames = b;
        }

        final Boolean v = state.get(KEY_HIDE_NULL_GROUPS, Boolean.class);
        if (v != null) {
            hideNullGroups = v;
        }

        // Prunes legend settings for categories the tree no longer has and clears the group cache
        // before notifying views.
        clearLegends();
        fireModelChanged();
    }

    /**
     * Writes every key that loadModel reads, under the same names, so a saved State can be loaded
     * back into a model for the same tree.
     */
    protected State saveModel() {
        final State state = new State();

        state.put("categoryColors", categoryColorValues.saveToModel());
        state.put(KEY_CATEGORY_NODE_SHAPES, categoryShapeValues.saveToModel());
        state.put(KEY_CATEGORY_NODE_SIZES, categorySymbolSizeValues.saveToModel());

        // Corners stay null when there is no legendCorners map; otherwise each point becomes a
        // list of x and y.
        Map corners = null;
        if (legendCorners != null) {
            corners = new HashMap();
            for (Map.Entry eLegend : legendCorners.entrySet()) {
                corners.put(eLegend.getKey(), CreateList.of(((float) ((Point2D.Float) eLegend.getValue()).getX()), (float) (((Point2D.Float) eLegend.getValue()).getY())));
            }
        }
        state.put("legendCorners", CollectionTools.createDeepCloneOf(corners));
        state.put("legendColumns", CollectionTools.createDeepCloneOf(legendColumns));
        state.put("visibleLegends", CollectionTools.createDeepCloneOf(visibleLegend));
        state.put("layerDepth", CollectionTools.createDeepCloneOf(layerWidth));

        state.put("legendFontSize", legendFontSize);
        state.put("legendFontBold", legendFontBold);
        state.put("legendFontItalic", legendFontItalic);
        state.put("legendFontName", legendFontName);
        state.put("layerNumberCategories", CollectionTools.createDeepCloneOf(layerNumberToCategories));
        state.put(KEY_NODE_SHAPE_CATEGORY, nodeShapeCategory);
        state.put(KEY_NODE_SYMBOL_SIZE_CATEGORY, nodeSymbolSizeCategory);
        state.put("showLayerNames", showLayerNames);
        state.put(KEY_HIDE_NULL_GROUPS, hideNullGroups);

        return state;
    }

    @Override
    protected void resetInner() {
        nodeShapeCategory = null;
        nodeSymbolSizeCategory = null;
        if (categoryShapeValues != null) {
            categoryShapeValues.setToFactory();
        }
        if (categorySymbolSizeValues != null) {
            categorySymbolSizeValues.setToFactory();
        }
        hideNullGroups = false;
        clearLegends();
    }

    /**
     * Returns null for a null category without asking the store.
     */
    public String getShapeName(String category, String group) {
        if (category == null) {
            return null;
        }
        return categoryShapeValues.getValue(category, group);
    }

    /**
     * Ignores a value equal to the stored one, and any shape name that ShapesTools does not know,
     * without firing an event.
     */
    public void setShapeName(String category, String group, String shapeName) {
        if (Null.equals(shapeName, categoryShapeValues.getValue(category, group))) {
            return; // no change
        }
        if (ShapesTools.getShapeEntry(shapeName) == null) {
            return; // not a valid shape name
        }
        categoryShapeValues.setValue(category, group, shapeName);
        fireModelChanged();
    }

    public Double getNodeSymbolSize(String category, String group) {
        if (category == null) {
            return null;
        }
        return categorySymbolSizeValues.getValue(category, group);
    }

    /**
     * Unlike setShapeName, any size is accepted here, including null; only an unchanged value is
     * skipped.
     */
    public void setNodeSymbolSize(String category, String group, Double size) {
        if (Null.equals(size, categorySymbolSizeValues.getValue(category, group))) {
            return;
        }
        categorySymbolSizeValues.setValue(category, group, size);
        fireModelChanged();
    }

    /**
     * Scans the groups of the current size category and keeps the largest size; groups with no
     * size are skipped. Sizes 1.5, null and 3.0 give 3.0. With no size category, or no positive
     * size, the result is 0.0.
     */
    public double getMaxNodeSymbolSize() {
        String sizeCat = getNodeSymbolSizeCategory();
        if (sizeCat == null) {
            return 0.0;
        }
        double maxSize = 0.0;
        for (String val : getCategoryGroups(sizeCat)) {
            Double dVal = getNodeSymbolSize(sizeCat, val);
            if (dVal != null && dVal > maxSize) {
                maxSize = dVal;
            }
        }
        return maxSize;
    }

    public void setNodeShapeCategory(String nodeShapeCategory) {
        if (Null.equals(nodeShapeCategory, this.nodeShapeCategory)) {
            return;
        }
        this.nodeShapeCategory = nodeShapeCategory;
        fireModelChanged();
    }

    public String getNodeShapeCategory() {
        return nodeShapeCategory;
    }

    public void setNodeSymbolSizeCategory(String nodeSymbolSizeCategory) {
        if (Null.equals(nodeSymbolSizeCategory, this.nodeSymbolSizeCategory)) {
            return;
        }
        this.nodeSymbolSizeCategory = nodeSymbolSizeCategory;
        fireModelChanged();
    }

    public String getNodeSymbolSizeCategory() {
        return nodeSymbolSizeCategory;
    }

    /**
     * With no tree there are no categories to check, so nothing is pruned.
     */
    private void clearLegends() {
        if (tree == null) {
            return;
        }
        final Set<String> categories = new HashSet<String>(getCategories());
        // retainAll on the key sets removes legend corners, visibility flags and column counts for
        // categories that are gone.
        legendCorners.keySet().retainAll(categories);
        visibleLegend.keySet().retainAll(categories);
        legendColumns.keySet().retainAll(categories);
        categoriesGroups = null;
    }

    // Used when node color is bound to meta
    public void setNodeColorCategory(String nodeMetaColor) {
        // Stores the category in the editor's node model; a null category switches nodes back to a
        // fixed colour.
        if (treeEditor == null) {
            return;
        }
        treeEditor.getNodeLayoutModel().setNodeMetaColor(nodeMetaColor);
        treeEditor.getNodeLayoutModel().setNodeUseFixedColor(nodeMetaColor == null);
        fireModelChanged();
    }

    public String getNodeColorCategory() {
        if (treeEditor == null) {
            return null;
        }
        return treeEditor.getNodeLayoutModel().getNodeMetaColor();
    }

    public void setLabelTextColorCategory(String labelFromMeta) {
        if (treeEditor == null) {
            return;
        }
        treeEditor.getNodeLayoutModel().setLabelFromMeta(labelFromMeta);
        // A null category turns the fixed label text colour back on.
        treeEditor.getNodeLayoutModel().setLabelUseFixedColor(labelFromMeta == null);
        fireModelChanged();
    }

    public String getLabelTextColorCategory() {
        if (treeEditor == null) {
            return null;
        }
        return treeEditor.getNodeLayoutModel().getLabelFromMeta();
    }

    /**
     * Only the category is passed on; no fixed-colour flag is set here.
     */
    public void setLabelBackgroundColorCategory(String backgroundFromMeta) {
        if (treeEditor == null) {
            return;
        }
        treeEditor.getNodeLayoutModel().setBackgroundFromMeta(backgroundFromMeta);
        fireModelChanged();
    }

    public String getLabelBackgroundColorCategory() {
        if (treeEditor == null) {
            return null;
        }
        return treeEditor.getNodeLayoutModel().getBackgroundFromMeta();
    }

    public void setBranchColorCategory(String branchMetaColor) {
        if (treeEditor == null) {
            return;
        }
        // A non-null category turns meta colouring of branches on, and null turns it off.
        treeEditor.getBranchLayoutModel().setColorFromMetaCat(branchMetaColor);
        treeEditor.getBranchLayoutModel().setColorFromMeta(branchMetaColor != null);
        fireModelChanged();
    }

    public String getBranchColorCategory() {
        if (treeEditor == null) {
            return null;
        }
        return treeEditor.getBranchLayoutModel().getColorMetaCat();
    }

    /**
     * The annotation is stored as given; getLabelTextCategory filters it on the way back out.
     */
    public void setLabelTextCategory(String labelMeta) {
        if (treeEditor == null) {
            return;
        }
        treeEditor.getNodeLayoutModel().setNodeAnnotation(labelMeta);
        fireModelChanged();
    }

    /**
     * Returns the stored annotation only if it is one of the label text items, so a built-in
     * choice such as "Name", or a category no longer listed, reads as null. Each call scans the
     * whole tree through getLabelTextItems.
     */
    public String getLabelTextCategory() {
        if (treeEditor == null) {
            return null;
        }
        String na = treeEditor.getNodeLayoutModel().getNodeAnnotation();
        return getLabelTextItems().contains(na) ? na : null;
    }

    /**
     * Returns the node's metadata value for the category as a string, or null when the node has
     * none.
     */
    public String getNodeCategoryGroup(PhyloNode node, String category) {
        Serializable value = TreeMetadataTools.getMetadata(node, category);
        return value == null ? null : value.toString();
    }

    public boolean getHideUnknownGroups() {
        return hideNullGroups;
    }

    @Override
    public Color getColor(String category, String group) {
        Color retVal = super.getColor(category, group);
        if (retVal == null) {
            return null;
        } else if (group != null || !hideNullGroups) {
            return retVal;
        } else {
            return Color.WHITE;
        }
    }

    /**
     * The cache is dropped because hiding changes whether a null group is in each list.
     */
    public void setHideUnknownGroups(boolean hideUnknownGroups) {
        categoriesGroups = null;
        this.hideNullGroups = hideUnknownGroups;
        fireModelChanged();
    }

    @Override
    public List<String> getCategoryGroups(String category) {
        // if the cache is not created till now create it.
        if (categoriesGroups == null) {
            categoriesGroups = new HashMap<String, List<String>>();
        }
        List<CategoryAttachment> attachments = getCategoryAttachments(category);
        boolean onlyLeaves = true;
        for (CategoryAttachment attachment : attachments) {
            if (!attachment.getOnlySupportsLeaves()) {
                onlyLeaves = false;
                break;
            }
        }

        // if the values is not cache then generate and cache it.
        if (!categoriesGroups.containsKey(category)) {
            Set<String> vals = new HashSet<String>();
            for (int n = 0; n < tree.getNodeCount(); ++n) {
                PhyloNode node = tree.getNode(n);
                if (!onlyLeaves || node.isLeaf()) {
                    String value = getNodeCategoryGroup(node, category);
                    // A node with no value adds a null group unless unknown groups are hidden.
                    if (!hideNullGroups || value != null) {
                        vals.add(value);
                    }
                }
            }
            List<String> list = new ArrayList<String>(vals);
            Collections.sort(list, METADATA_VALUES_COMPARATOR);
            categoriesGroups.put(category, list);
        }
        return Collections.unmodifiableList(categoriesGroups.get(category));
    }

    @Override
    public List<CategoryAttachment> getCategoryAttachments(String category) {
        if (category == null) {
            return Collections.emptyList();
        }

        List<Pair<String, CategoryAttachment>> categories = new ArrayList<Pair<String, CategoryAttachment>>();

        categories.add(Pair.of(getNodeShapeCategory(), PhyloCategoryAttachment.NODE_SHAPE));
        categories.add(Pair.of(getNodeSymbolSizeCategory(), PhyloCategoryAttachment.NODE_SYMBOL_SIZE));
        categories.add(Pair.of(getNodeColorCategory(), PhyloCategoryAttachment.NODE_COLOR));
        categories.add(Pair.of(getLabelTextCategory(), PhyloCategoryAttachment.LABEL_TEXT));
        categories.add(Pair.of(getLabelTextColorCategory(), PhyloCategoryAttachment.LABEL_TEXT_COLOR));
        categories.add(Pair.of(getLabelBackgroundColorCategory(), PhyloCategoryAttachment.LABEL_BACKGROUND_COLOR));
        categories.add(Pair.of(getBranchColorCategory(), PhyloCategoryAttachment.BRANCH_COLOR));

        int layer = 1;
        for (String layerCat : getLayerCategories()) {
            categories.add(Pair.of(layerCat, MetadataCategoryAttachment.getMetadataLayer(layer)));
            ++layer;
        }

        List<CategoryAttachment> attachments = new ArrayList<CategoryAttachment>();
        for (Pair<String, CategoryAttachment> pair : categories) {
            // Comparing category against the pair's left side means unbound (null) entries never
            // match.
            if (category.equals(pair.left())) {
                attachments.add(pair.right());
            }
        }
        return attachments;
    }

    @Override
    public List<String> getMetadataNames() {
        return TreeMetadataTools.getMetadataNames(tree);
    }

    /**
     * Gets a list of items that the label text can be bound to. Includes both
     * built in and metadata categories
     */
    public Collection<Object> getLabelTextItems() {
        boolean hasDescription = false;
        boolean hasLatinName = false;
        for (int n = 0; n < tree.getNodeCount(); ++n) {
            PhyloNode node = tree.getNode(n);
            if (node.getSeq() != null) {
                if (node.getSeq().getDescription() != null && node.getSeq().getDescription().length() > 0) {
                    hasDescription = true;
                }
                if (node.getSeq().getLatinName() != null && node.getSeq().getLatinName().length() > 0) {
                    hasLatinName = true;
                }
            }
        }
        List<Object> items = new ArrayList<Object>();
        items.add("Name");
        if (hasDescription) {
            items.add("Description");
        }
        if (hasLatinName) {
            items.add("Latin name");
        }
        return getCategoriesItems(items.toArray());

    }

    /**
     * Kinds of binding a metadata category can have, each with a display name and the kind of
     * value it takes per group. All seven are marked as not leaf-only, so a category bound to any
     * of them has its groups gathered from every node.
     */
    public enum PhyloCategoryAttachment implements CategoryAttachment {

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

        private PhyloCategoryAttachment(String name, CategoryValueType valueType, boolean onlySupportsLeaves) {
            this.name = name;
            this.valueType = valueType;
            this.onlySupportsLeaves = onlySupportsLeaves;
        }

        @Override
        public String toString() {
            // The display name, not the constant name, is what a list showing this value prints.
            return name;
        }

        @Override
        public CategoryValueType getValueType() {
            return valueType;
        }

        @Override
        public boolean getOnlySupportsLeaves() {
            return onlySupportsLeaves;
        }
    }
}
