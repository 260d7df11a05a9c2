/*
 * Holds the display settings for the nodes of one phylogenetic tree in a tree editor side panel:
 * symbols, labels, colours, fonts and per-subtree colours, texts and collapse states. Setters
 * store a value and fire a model change, usually only when the value actually differs, so
 * listeners redraw. saveModel turns the settings into a State and loadModel reads them back.
 * Node-keyed maps are written by tree invariant id and restored only when the saved node count
 * matches the current tree. Tree events and changes in the nested branch-length font model are
 * relayed as model changes. Label alignment is forced on while metadata layer categories exist and
 * is restored when they go away.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.bioinformatics.tree.TreeInvariantIdTools;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.CollapseState;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.ShapesTools;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloChangeFinishedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloListener;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.editors.framework.ZoomType;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the side panel model itself, as a listener on the tree and on its nested font model, as
 * the font source for a font editor, and as the judge of which metadata legends are visible.
 */
public class NodeLayoutModel
        extends SidePanelModel
        implements PhyloListener, FontView.FontEditWrapper, LegendHelper.LegendDisplayer, SidePanelListener {

    /**
     * State keys under which saveModel writes and loadModel reads each setting; renaming a key
     * means values saved under the old name are no longer read back.
     */
    private static final String KEY_FONT_SIZE = "labelFontSize";

    private static final String KEY_FONT_BOLD = "labelBold";
    private static final String KEY_FONT_ITALIC = "labelItalic";
    private static final String KEY_FONT_NAME = "labelFontName";
    private static final String KEY_NODE_SYMBOL_SIZE = "nodeSymbolSize";
    private static final String KEY_NODE_SYMBOL_NAME = "nodeSymbolName";
    private static final String KEY_INTERNAL_NODE_SYMBOL_NAME = "internalSymbolName";
    private static final String KEY_SHOW_INTERNAL_LABELS = "showInternalLabels";
    private static final String KEY_SHOW_LEAF_LABELS = "showLeafLabels";
    private static final String KEY_NAME_COLOR = "nameColor";
    private static final String KEY_BACKGROUND_COLOR = "backgroundColor";
    private static final String KEY_LABEL_BACKGROUND_METADATA = "labelBackgroundMetadata";
    private static final String KEY_LABEL_USE_FIXED_COLOR = "labelUseFixedColor";
    private static final String KEY_LABEL_FROM_META = "labelFromMeta";
    private static final String KEY_NODE_COLOR = "nodeColor";
    private static final String KEY_NODE_OUTLINE_COLOR = "nodeOutlineColor";
    private static final String KEY_NODE_ANNOTATION = "nodeAnnotation";
    private static final String KEY_ALIGN_LABELS = "alignLabels";
    private static final String KEY_CONNECT_LABELS = "connectLabels";
    private static final String KEY_SHOW_BACKGROUND = "showBackground";
    private static final String KEY_SHOW_SUBTREE_BACKGROUND = "showSubtreeBackground";
    private static final String KEY_SUBTREE_COLORS = "subtreeColors";
    private static final String KEY_SUBTREE_LINE_COLORS = "subtreeLineColors";
    private static final String KEY_NODE_FIXED_COLOR = "nodeUseFixedColor";
    private static final String KEY_NODE_META_COLOR = "nodeMetaColor";
    private static final String KEY_NODE_COLLAPSESTATES = "nodeCollapseStates";
    /**
     * Saved so loadModel can tell whether the node-keyed maps below were written for a tree with
     * the same number of nodes.
     */
    private static final String KEY_TREE_NODE_COUNT = "treeNodeCount";
    private static final String KEY_AVOID_OVERLAPPING_SYMBOLS = "avoidOverlappingSymbols";
    private static final String KEY_SUBTREE_TEXT = "subtreeText";
    private static final String KEY_SUBTREE_TEXT_COLOR = "subtreeTextColor";
    private static final String KEY_ROTATE_SUBTREE_TEXT = "rotateSubtreeText";
    private static final String KEY_BRANCH_LENGTH_FONT = "branchLengthFont";
    private static final String KEY_HIDE_OVERLAPPING_LABELS = "hideOverlappingLabels";


    /**
     * Both fields stay null when the protected title-only constructor is used.
     */
    protected final TreeEditorIF editor;
    protected final PhyloTree tree;

    private String symbolMode;
    private String internalSymbol;

    private boolean showInternalNodeLabels;
    private boolean hideOverlappingLabels;
    private boolean showLeafLabels;
    private boolean labelUseFixedColor;
    private boolean alignLabels;
    private boolean connectLabels;

    private double nodeSymbolSize;

    private boolean showBackground;
    private boolean showSubtreeBackground;
    private boolean backgroundUseFixedColor;
    private boolean nodeUseFixedColor;
    private boolean avoidOverlappingSymbols;

    private String nodeColorFromMeta;
    private String backgroundFromMeta;
    private String nodeAnnotation;
    private String labelFromMeta;

    private Color nameColor;
    private Color backgroundColor;

    /**
     * Metadata category names, refreshed by reloadMetaData from the editor's metadata layout
     * model.
     */
    private Set<String> allCategories;

    private Color nodeColor;
    private Color nodeOutlineColor;

    private boolean rotateSubtreeText;

    private int fontSize;
    private boolean fontBold;
    private boolean fontItalic;
    private String fontName;
    /**
     * Position of fontName in FontSettings.fontNames; setToFactory, loadModel and setFontIndex
     * keep the two in step.
     */
    private int fontIndex;

    /**
     * Nested model for the branch length font; this model registers as its listener, so its
     * changes reach this model's listeners through modelChanged.
     */
    private final FontModel branchLengthFontModel = new FontModel("Branch length font");

    /**
     * Per-subtree overrides keyed by the node at the subtree's root; a node with no entry has no
     * override, because the setters remove the entry instead of storing null.
     */
    private final Map<PhyloNode, Color> subtreeColors = new HashMap<>();
    private final Map<PhyloNode, Color> subtreeLineColors = new HashMap<>();

    private final Map<PhyloNode, String> subtreeText = new HashMap<>();
    private final Map<PhyloNode, Color> subtreeTextColor = new HashMap<>();


    /**
     * Leaves editor and tree null, so a subclass built this way must not call anything that
     * dereferences them, such as setToFactory, saveModel or getNodeAnnotationNames.
     */
    protected NodeLayoutModel(String title) {
        super(title);
        this.editor = null;
        this.tree = null;
    }

    /**
     * The fields are assigned before setToFactory runs because it walks the tree and calls the
     * editor; the listener is added first, so the nested font reset inside setToFactory is also
     * relayed.
     */
    public NodeLayoutModel(TreeEditorIF editor, PhyloTree tree) {
        super("Node Layout");
        this.tree = tree;
        this.editor = editor;
        this.allCategories = editor.getMetadataLayoutModel().getCategories();



        branchLengthFontModel.addSidePanelListener(this);
        setToFactory();
    }



    @Override
    public void fireModelChanged() {
        super.fireModelChanged();
    }

    public void setToDefault(){
        boolean isExpanded = getExpanded();
        setExpanded(isExpanded);
    }

    /**
     * Receives change events from branchLengthFontModel, the only model this class registers with,
     * and re-fires them as changes of this model.
     */
    @Override
    public void modelChanged(SidePanelModel model, SidePanelEvent event) {
        fireModelChanged();
    }

    /**
     * Puts the settings back to built-in defaults, expands every node in the editor, resets the
     * nested font model and re-validates the node annotation before firing a single change at the
     * end.
     */
    @SuppressWarnings("unchecked")
    public void setToFactory() {
        symbolMode = "Dot";
        internalSymbol = "None";
        showInternalNodeLabels = false;
        showLeafLabels = true;
        nameColor = new Color(172, 0, 0);
        backgroundColor = Color.WHITE;
        nodeColor = new Color(5, 17, 76);
        // Same Color instance as the fill, so the outline starts out identical to the fill.
        nodeOutlineColor = nodeColor;
        labelUseFixedColor = true;
        nodeSymbolSize = 1;
        alignLabels = false;
        connectLabels = true;
        showSubtreeBackground = true;
        showBackground = false;
        backgroundUseFixedColor = true;
        subtreeColors.clear();
        subtreeLineColors.clear();
        nodeUseFixedColor = true;
        hideOverlappingLabels = true;
        avoidOverlappingSymbols = false;

        labelFromMeta = null;
        backgroundFromMeta = null;
        nodeColorFromMeta = null;
        nodeAnnotation = null;
        fontBold = false;
        fontItalic = false;
        rotateSubtreeText = true;
        fontSize = 12;

        // Prefers SansSerif; if FontSettings.fontNames does not contain it, the first listed font
        // is used and fontIndex becomes 0, so name and index always agree.
        fontName = "SansSerif";
        if (!FontSettings.fontNames.contains(fontName)) {
            fontName = FontSettings.fontNames.get(0);
            fontIndex = 0;
        }
        else {
            fontIndex = FontSettings.fontNames.indexOf(fontName);
        }


        // Visits nodes by index, so every node, leaf or internal, becomes NOT_COLLAPSED.
        for (int i = 0; i < tree.getNodeCount(); i++) {
            editor.setCollapseState(tree.getNode(i), CollapseState.NOT_COLLAPSED);
        }
        branchLengthFontModel.setToFactory();
        // nodeAnnotation is null at this point, and no item's toString equals null, so
        // resetNodeAnnotation replaces it with the first label text item.
        reloadMetaData();
        fireModelChanged();
    }

    /**
     * Each key is applied only when the State holds a value for it; missing keys leave the current
     * setting untouched, so a partial State only overrides what it contains. Node-keyed data is
     * loaded only when the stored node count matches the tree, and the method ends by resyncing
     * metadata and firing once.
     */
    protected void loadModel(State model) {
        String s = ((String) model.get(KEY_NODE_SYMBOL_NAME, String.class));
        if (s != null) {
            symbolMode = s;
        }
        s = ((String) model.get(KEY_INTERNAL_NODE_SYMBOL_NAME, String.class));
        if (s != null) {
            internalSymbol = s;
        }
        Boolean b = ((Boolean) model.get(KEY_SHOW_INTERNAL_LABELS, Boolean.class));
        if (b != null) {
            showInternalNodeLabels = b;
        }
        b = ((Boolean) model.get(KEY_HIDE_OVERLAPPING_LABELS, Boolean.class));
        if (b != null) {
            hideOverlappingLabels = b;
        }
        b = ((Boolean) model.get(KEY_SHOW_LEAF_LABELS, Boolean.class));
        if (b != null) {
            showLeafLabels = b;
        }
        b = ((Boolean) model.get(KEY_AVOID_OVERLAPPING_SYMBOLS, Boolean.class));
        if (b != null) {
            avoidOverlappingSymbols = b;
        }
        b = ((Boolean) model.get(KEY_NODE_FIXED_COLOR, Boolean.class));
        if (b != null) {
            nodeUseFixedColor = b;
        }
        b = ((Boolean) model.get(KEY_ROTATE_SUBTREE_TEXT, Boolean.class));
        if (b != null) {
            rotateSubtreeText = b;
        }
        s = ((String) model.get(KEY_NODE_ANNOTATION, String.class));
        if (s != null) {
            nodeAnnotation = s;
        }
        s = ((String) model.get(KEY_NODE_META_COLOR, String.class));
        if (s != null) {
            nodeColorFromMeta = s;
        }
        Double d = ((Double) model.get(KEY_NODE_SYMBOL_SIZE, Double.class));
        if (d != null) {
            nodeSymbolSize = d;
        }
        Color c = ((Color) model.get(KEY_NAME_COLOR, Color.class));
        if (c != null) {
            nameColor = c;
        }
        c = ((Color) model.get(KEY_BACKGROUND_COLOR, Color.class));
        if (c != null) {
            backgroundColor = c;
        }
        c = ((Color) model.get(KEY_NODE_COLOR, Color.class));
        if (c != null) {
            nodeColor = c;
        }
        c = ((Color) model.get(KEY_NODE_OUTLINE_COLOR, Color.class));
        if (c != null) {
            nodeOutlineColor = c;
        }
        b = ((Boolean) model.get(KEY_LABEL_USE_FIXED_COLOR, Boolean.class));
        if (b != null) {
            labelUseFixedColor = b;
        }
        b = ((Boolean) model.get(KEY_ALIGN_LABELS, Boolean.class));
        if (b != null) {
            alignLabels = b;
            // Also updates the remembered user choice, so that when forced alignment ends
            // mustAlignLabels restores the loaded value rather than an older one.
            cachedAlignLabels = b;
        }
        b = ((Boolean) model.get(KEY_CONNECT_LABELS, Boolean.class));
        if (b != null) {
            connectLabels = b;
        }
        b = ((Boolean) model.get(KEY_SHOW_BACKGROUND, Boolean.class));
        if (b != null) {
            showBackground = b;
        }
        b = ((Boolean) model.get(KEY_SHOW_SUBTREE_BACKGROUND, Boolean.class));
        if (b != null) {
            showSubtreeBackground = b;
        }
        s = ((String) model.get(KEY_LABEL_FROM_META, String.class));
        if (s != null) {
            labelFromMeta = s;
        }
        s = ((String) model.get(KEY_LABEL_BACKGROUND_METADATA, String.class));
        if (s != null) {
            backgroundFromMeta = s;
        }

        Integer treeNodeCount = ((Integer) model.get(KEY_TREE_NODE_COUNT, Integer.class));
        // A different node count means the invariant ids were probably written for another tree,
        // so all subtree colours, texts and collapse states are skipped and the current ones are
        // kept.
        if (treeNodeCount != null && treeNodeCount == tree.getNodeCount()) {
            boolean stateIsInvalidForThisTree = false;
            //noinspection unchecked
            Map<Integer, Color> nodeIdsColors = (Map) model.get(KEY_SUBTREE_COLORS, Map.class);
            if (nodeIdsColors != null) {
                subtreeColors.clear();
                for (Map.Entry<Integer, Color> entry : nodeIdsColors.entrySet()) {
                    if (entry.getKey() != null) {
                        PhyloNode node = TreeInvariantIdTools.getNodeByInvariantId(entry.getKey(), tree);
                        // Subtree overrides belong on internal nodes; an id that resolves to a
                        // leaf marks the whole saved state as belonging to another tree, and
                        // everything loaded is discarded below.
                        if (node.isLeaf()) stateIsInvalidForThisTree = true;
                        subtreeColors.put(node, entry.getValue());
                    }
                }
            }
            //noinspection unchecked
            Map<Integer, Color> nodeIdsLineColors = (Map) model.get(KEY_SUBTREE_LINE_COLORS, Map.class);
            if (nodeIdsLineColors != null) {
                subtreeLineColors.clear();
                for (Map.Entry<Integer, Color> entry : nodeIdsLineColors.entrySet()) {
                    if (entry.getKey() != null) {
                        PhyloNode node = TreeInvariantIdTools.getNodeByInvariantId(entry.getKey(), tree);
                        if (node.isLeaf()) stateIsInvalidForThisTree = true;
                        subtreeLineColors.put(node, entry.getValue());
                    }
                }
            }
            //noinspection unchecked
            Map<Integer, String> nodesCollapseStates = (Map) model.get(KEY_NODE_COLLAPSESTATES, Map.class);
            // An empty or missing map leaves collapse states as they are. Otherwise every node is
            // visited depth first, and a node without an entry becomes NOT_COLLAPSED, which
            // matches saveModel storing only non-default states.
            if (nodesCollapseStates != null && nodesCollapseStates.size() > 0) {
                for (PhyloNode node : IteratorTools.foreach(PhyloTools.depthFirstIterator(tree.getRoot()))) {
                    String collapseStateString = nodesCollapseStates.get(TreeInvariantIdTools.getInvariantId(node));
                    CollapseState collapseState;
                    if (collapseStateString == null) {
                        collapseState = CollapseState.NOT_COLLAPSED;
                    }
                    else {
                        // Enum.valueOf throws IllegalArgumentException when the stored string
                        // names no CollapseState constant.
                        collapseState = CollapseState.valueOf(collapseStateString);
                    }
                    editor.setCollapseState(node, collapseState);
                }
            }

            //noinspection unchecked
            Map<Integer, String> nodeSubtreeTexts = (Map) model.get(KEY_SUBTREE_TEXT, Map.class);
            // The text maps are replaced only when the saved map is non-empty, so an empty saved
            // map keeps any texts or text colours already present.
            if (nodeSubtreeTexts != null && nodeSubtreeTexts.size() > 0) {
                subtreeText.clear();
                for (Map.Entry<Integer, String> entry : nodeSubtreeTexts.entrySet()) {
                    if (entry.getKey() != null) {
                        PhyloNode node = TreeInvariantIdTools.getNodeByInvariantId(entry.getKey(), tree);
                        if (node.isLeaf()) stateIsInvalidForThisTree = true;
                        subtreeText.put(node, entry.getValue());
                    }
                }
            }
            //noinspection unchecked
            Map<Integer, Color> nodeSubtreeTextColors = (Map) model.get(KEY_SUBTREE_TEXT_COLOR, Map.class);
            if (nodeSubtreeTextColors != null && nodeSubtreeTextColors.size() > 0) {
                subtreeTextColor.clear();
                for (Map.Entry<Integer, Color> entry : nodeSubtreeTextColors.entrySet()) {
                    if (entry.getKey() != null) {
                        PhyloNode node = TreeInvariantIdTools.getNodeByInvariantId(entry.getKey(), tree);
                        if (node.isLeaf()) stateIsInvalidForThisTree = true;
                        subtreeTextColor.put(node, entry.getValue());
                    }
                }
            }
            // Undoes everything node-specific loaded above: the four maps are emptied and every
            // node is expanded, even if some entries were valid.
            if (stateIsInvalidForThisTree) {
                subtreeColors.clear();
                subtreeLineColors.clear();
                subtreeText.clear();
                subtreeTextColor.clear();
                for (int i = 0; i < tree.getNodeCount(); i++) {
                    PhyloNode node = tree.getNode(i);
                    editor.setCollapseState(node, CollapseState.NOT_COLLAPSED);
                }
            }
        }

        Integer i = ((Integer) model.get(KEY_FONT_SIZE, Integer.class));
        if (i != null) {
            fontSize = i;
        }
        b = ((Boolean) model.get(KEY_FONT_BOLD, Boolean.class));
        if (b != null) {
            fontBold = b;
        }
        b = ((Boolean) model.get(KEY_FONT_ITALIC, Boolean.class));
        if (b != null) {
            fontItalic = b;
        }
        // Fallback order for the font: the saved name if it is installed, otherwise SansSerif,
        // otherwise the first entry of FontSettings.fontNames; fontIndex follows whichever name is
        // chosen.
        s = ((String) model.get(KEY_FONT_NAME, String.class));
        if (s != null) {
            if (FontSettings.fontNames.contains(s)) {
                fontName = s;
                fontIndex = FontSettings.fontNames.indexOf(s);
            }
            else if (FontSettings.fontNames.contains("SansSerif")) {
                fontName = "SansSerif";
                fontIndex = FontSettings.fontNames.indexOf("SansSerif");
            }
            else {
                fontIndex = 0;
                fontName = FontSettings.fontNames.get(0);
            }
        }

        // The nested font model keeps its own State, stored in serialized form under a single key.
        branchLengthFontModel.loadModel(State.fromSerializable((Serializable) model.get(KEY_BRANCH_LENGTH_FONT, Serializable.class)));
        // Makes sure a loaded nodeAnnotation still names one of the current label text items
        // before listeners are told.
        reloadMetaData();
        fireModelChanged();
    }

    /**
     * Writes the plain settings directly and converts each node-keyed map to invariant-id keys,
     * together with the current node count, so loadModel can map them back to nodes or reject
     * them.
     */
    protected State saveModel() {
        State map = new State();
        map.put(KEY_NODE_ANNOTATION, nodeAnnotation);
        map.put(KEY_NODE_SYMBOL_NAME, symbolMode);
        map.put(KEY_NODE_SYMBOL_SIZE, nodeSymbolSize);
        map.put(KEY_SHOW_INTERNAL_LABELS, showInternalNodeLabels);
        map.put(KEY_SHOW_LEAF_LABELS, showLeafLabels);
        map.put(KEY_NAME_COLOR, nameColor);
        map.put(KEY_BACKGROUND_COLOR, backgroundColor);
        map.put(KEY_NODE_COLOR, nodeColor);
        map.put(KEY_NODE_OUTLINE_COLOR, nodeOutlineColor);
        map.put(KEY_LABEL_FROM_META, labelFromMeta);
        map.put(KEY_LABEL_BACKGROUND_METADATA, backgroundFromMeta);
        map.put(KEY_LABEL_USE_FIXED_COLOR, labelUseFixedColor);
        map.put(KEY_ALIGN_LABELS, alignLabels);
        map.put(KEY_CONNECT_LABELS, connectLabels);
        map.put(KEY_SHOW_BACKGROUND, showBackground);
        map.put(KEY_NODE_FIXED_COLOR, nodeUseFixedColor);
        map.put(KEY_NODE_META_COLOR, nodeColorFromMeta);
        map.put(KEY_FONT_SIZE, fontSize);
        map.put(KEY_FONT_BOLD, fontBold);
        map.put(KEY_FONT_ITALIC, fontItalic);
        map.put(KEY_FONT_NAME, fontName);
        map.put(KEY_TREE_NODE_COUNT, tree.getNodeCount());
        map.put(KEY_AVOID_OVERLAPPING_SYMBOLS, avoidOverlappingSymbols);
        map.put(KEY_INTERNAL_NODE_SYMBOL_NAME, internalSymbol);
        map.put(KEY_ROTATE_SUBTREE_TEXT, rotateSubtreeText);
        map.put(KEY_HIDE_OVERLAPPING_LABELS, hideOverlappingLabels);

        //map subtree colors to invariant ids, so they can be reused at a later point
        Map<Integer, Color> nodeIdsColors = new HashMap<>();
        for (Map.Entry<PhyloNode, Color> entry : subtreeColors.entrySet()) {
            if (entry.getKey() != null) {
                nodeIdsColors.put(TreeInvariantIdTools.getInvariantId(entry.getKey()), entry.getValue());
            }
        }
        map.put(KEY_SUBTREE_COLORS, nodeIdsColors);

        Map<Integer, Color> nodeTextColors = new HashMap<>();
        for (Map.Entry<PhyloNode, Color> entry : subtreeTextColor.entrySet()) {
            nodeTextColors.put(TreeInvariantIdTools.getInvariantId(entry.getKey()), entry.getValue());
        }
        map.put(KEY_SUBTREE_TEXT_COLOR, nodeTextColors);
        Map<Integer, String> nodeText = new HashMap<>();
        for (Map.Entry<PhyloNode, String> entry : subtreeText.entrySet()) {
            nodeText.put(TreeInvariantIdTools.getInvariantId(entry.getKey()), entry.getValue());
        }
        map.put(KEY_SUBTREE_TEXT, nodeText);


        Map<Integer, Color> nodeIdsLineColors = new HashMap<>();
        for (Map.Entry<PhyloNode, Color> entry : subtreeLineColors.entrySet()) {
            nodeIdsLineColors.put(TreeInvariantIdTools.getInvariantId(entry.getKey()), entry.getValue());
        }
        map.put(KEY_SUBTREE_LINE_COLORS, nodeIdsLineColors);

        //map subtree collapse states to invariant ids, so they can be reused at a later point
        Map<Integer, String> nodeCollapseStates = new HashMap<>();
        // Only collapsed states are written; loadModel treats a node with no entry as
        // NOT_COLLAPSED.
        for (PhyloNode node : IteratorTools.foreach(PhyloTools.depthFirstIterator(tree.getRoot()))) {
            CollapseState collapseState = editor.getCollapseState(node);
            if (collapseState != CollapseState.NOT_COLLAPSED) {
                nodeCollapseStates.put(TreeInvariantIdTools.getInvariantId(node), collapseState.toString());
            }
        }
        map.put(KEY_NODE_COLLAPSESTATES, nodeCollapseStates);
        // Stored in serialized form so loadModel can rebuild it with State.fromSerializable.
        map.put(KEY_BRANCH_LENGTH_FONT, branchLengthFontModel.saveModel().asSerializable());
        return map;

    }

    public TreeEditorIF getEditor() {
        return editor;
    }


    /**
     * Built on each call from the bold, italic, name and size fields.
     */
    public Font getFont() {
        return FontSettings.getFont(fontBold, fontItalic, fontName, fontSize);
    }

    public boolean getIsBold() {
        return fontBold;
    }


    /**
     * Like most setters here, returns early on an unchanged value so listeners are not told about
     * changes that did not happen.
     */
    public void setBold(boolean b) {
        if (b == fontBold) return;

        fontBold = b;
        fireModelChanged();
    }

    public boolean getRotateSubtreeText() {
        return rotateSubtreeText;
    }

    public void setRotateSubtreeText(boolean b) {
        if (b == rotateSubtreeText) return;

        rotateSubtreeText = b;
        fireModelChanged();
    }

    public boolean getIsItalic() {
        return fontItalic;
    }

    public void setItalic(boolean b) {
        if (b == fontItalic) return;

        fontItalic = b;
        fireModelChanged();
    }

    public void setAvoidOverlappingSymbols(boolean b) {
        if (b == avoidOverlappingSymbols) return;
        avoidOverlappingSymbols = b;
        fireModelChanged();
    }

    public boolean getAvoidOverlappingSymbols() {
        return avoidOverlappingSymbols;
    }

    public boolean getHideOverlappingLabels() {
        return hideOverlappingLabels;
    }

    public void setHideOverlappingLabels(boolean b) {
        if (b == hideOverlappingLabels) return;
        hideOverlappingLabels = b;
        fireModelChanged();
    }

    public int getFontSize() {
        return fontSize;
    }


    public void setFontSize(int i) {
        if (i == fontSize) return;

        fontSize = i;
        fireModelChanged();
    }

    public int getFontIndex() {
        return fontIndex;
    }

    /**
     * i must be a valid index into FontSettings.fontNames, or List.get throws; fontName is updated
     * to the name at that index before the change fires.
     */
    public void setFontIndex(int i) {
        if (fontIndex == i) return;

        fontIndex = i;
        fontName = FontSettings.fontNames.get(i);
        fireModelChanged();
    }

    /**
     * Copies the shape names from ShapesTools into a fresh array on each call.
     */
    public String[] getSymbolNames() {
        List<String> symbolNames = ShapesTools.getShapeNames();
        return symbolNames.toArray(new String[symbolNames.size()]);
    }

    public boolean getNodeFixedColor() {
        return nodeUseFixedColor;
    }

    public void setNodeUseFixedColor(boolean b) {
        if (b == nodeUseFixedColor) return;

        nodeUseFixedColor = b;
        fireModelChanged();
    }

    public String getNodeMetaColor() {
        return nodeColorFromMeta;
    }

    public void setNodeMetaColor(String s) {
        if (Null.equals(s, nodeColorFromMeta)) return;

        nodeColorFromMeta = s;
        fireModelChanged();
    }
    /**
     * The user's own align choice, remembered while alignment is forced on, so that it can be
     * restored afterwards.
     */
    private boolean cachedAlignLabels = false;
    /**
     * Not a plain getter: it may change state and fire events. Example: alignLabels is false and a
     * layer category appears; mustAlignLabels saves false and fires, then alignLabels is set to
     * true, which fires again and zooms to fit. Returns true while categories exist.
     */
    public boolean getAlignLabels(){
        if(mustAlignLabels()){
            if(!alignLabels){
                cachedAlignLabels = false;
            }
            setAlignLabels(true);
        }
        
        return alignLabels;
    }
    
    /**
     * Only an actual change fires listeners and then asks the editor for a fit zoom.
     */
    public void setAlignLabels(boolean b) {
        if (alignLabels == b) return;
        alignLabels = b;
        fireModelChanged();
        editor.doZoom(ZoomType.ZOOM_FIT);
    }
    /**
     * Whether the previous mustAlignLabels call found layer categories; comparing with it detects
     * the moment forcing starts or ends.
     */
    private boolean oldMustAlign = false;
    /**
     * Returns whether metadata layer categories exist. On the switch to true it saves alignLabels
     * into cachedAlignLabels; on the switch back to false it restores alignLabels from that copy.
     * Each switch fires once, and repeated calls without a switch fire nothing.
     */
    public boolean mustAlignLabels(){
        
        if(editor.getMetadataLayoutModel().getLayerCategories().size()>0){
            if(!oldMustAlign){
                cachedAlignLabels = alignLabels;
                oldMustAlign = true;
                fireModelChanged();
            }
            return true;
        }
        else{
            if(oldMustAlign){
                oldMustAlign = false;
                alignLabels = cachedAlignLabels;
                fireModelChanged();
            }
            return false;
        }
    }

    public double getNodeSymbolSize() {
        return nodeSymbolSize;
    }


    public void setNodeSymbolSize(double d) {
        if (d == nodeSymbolSize) return;

        nodeSymbolSize = d;
        fireModelChanged();
    }

    public boolean getBackgroundUseFixedColor() {
        return backgroundUseFixedColor;
    }

    public void setBackgroundUseFixedColor(boolean b) {
        if (b == backgroundUseFixedColor) return;

        backgroundUseFixedColor = b;
        fireModelChanged();
    }



    public boolean getConnectLabels() {
        return connectLabels;
    }

    public void setConnectLabels(boolean b) {
        if (b == connectLabels) return;
        connectLabels = b;
        fireModelChanged();
    }

    public boolean getShowSubtreeBackground() {
        return showSubtreeBackground;
    }

    public void setShowSubtreeBackground(boolean b) {
        if (b == showSubtreeBackground) return;
        showSubtreeBackground = b;
        fireModelChanged();
    }

    public boolean getShowBackground() {
        return showBackground;
    }

    public void setShowBackground(boolean b) {
        if (b == showBackground) return;

        showBackground = b;
        fireModelChanged();
    }


    public String getInternalSymbol() {
        return internalSymbol;
    }

    public void setInternalSymbol(String symbol) {
        if (Null.equals(internalSymbol, symbol)) return;

        internalSymbol = symbol;
        fireModelChanged();
    }


    public String getSymbolMode() {
        return symbolMode;
    }

    public void setSymbolMode(String symbolMode) {
        if (Null.equals(this.symbolMode, symbolMode)) return;

        this.symbolMode = symbolMode;
        fireModelChanged();
    }

    public boolean getShowLeafLabels() {
        return showLeafLabels;
    }

    public boolean showInternalNodeLabels() {
        return showInternalNodeLabels;
    }

    public void setShowLeafLabels(boolean showLeafLabels) {
        if (showLeafLabels == this.showLeafLabels) return;

        this.showLeafLabels = showLeafLabels;
        fireModelChanged();
    }

    public void setShowInternalNodeLabels(boolean showInternalNodeLabels) {
        if (showInternalNodeLabels == this.showInternalNodeLabels) return;

        this.showInternalNodeLabels = showInternalNodeLabels;
        fireModelChanged();
    }

    /**
     * True when a metadata shape category is set or the internal symbol is anything but None; with
     * no shape category this calls equals on internalSymbol, so that field must not be null.
     */
    public boolean showInternalNodeSymbols() {
        return editor.getMetadataLayoutModel().getNodeShapeCategory() != null || !getInternalSymbol().equals("None");
    }

    /**
     * Same rule as for internal nodes, applied to symbolMode.
     */
    public boolean showLeafSymbols() {
        return editor.getMetadataLayoutModel().getNodeShapeCategory() != null || !getSymbolMode().equals("None");
    }


    public Color getNameColor() {
        return nameColor;
    }

    /**
     * The argument must not be null, since equals is called on it; the same holds for the other
     * fixed-colour setters below.
     */
    public void setNameColor(Color nameColor) {
        if (nameColor.equals(this.nameColor)) return;

        this.nameColor = nameColor;
        fireModelChanged();
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color c) {
        if (c.equals(backgroundColor)) return;

        backgroundColor = c;
        fireModelChanged();
    }

    public Color getNodeColor() {
        return nodeColor;
    }


    public void setNodeColor(Color nodeColor) {
        if (nodeColor.equals(this.nodeColor)) return;

        this.nodeColor = nodeColor;
        fireModelChanged();
    }

    public Color getNodeOutlineColor() {
        return nodeOutlineColor;
    }


    public void setNodeOutlineColor(Color nodeOutlineColor) {
        if (nodeOutlineColor.equals(this.nodeOutlineColor)) return;

        this.nodeOutlineColor = nodeOutlineColor;
        fireModelChanged();
    }

    /**
     * Returns null when no colour is set for this node's subtree.
     */
    public Color getSubtreeColor(PhyloNode node) {
        return subtreeColors.get(node);
    }

    /**
     * Nothing fires when the colour matches the stored one as judged by Null.equals; passing null
     * removes the entry, so the getter returns null again. The three other subtree setters follow
     * the same pattern.
     */
    public void setSubtreeColor(PhyloNode node, Color color) {
        if (Null.equals(color, subtreeColors.get(node))) return;

        if (color == null) {
            subtreeColors.remove(node);
        }
        else {
            subtreeColors.put(node, color);
        }

        fireModelChanged();
    }


    public Color getSubtreeTextColor(PhyloNode node) {
        return subtreeTextColor.get(node);
    }

    public void setSubtreeTextColor(PhyloNode node, Color color) {
        if (Null.equals(color, subtreeTextColor.get(node))) return;

        if (color == null) {
            subtreeTextColor.remove(node);
        }
        else {
            subtreeTextColor.put(node, color);
        }

        fireModelChanged();
    }


    public String getSubtreeText(PhyloNode node) {
        return subtreeText.get(node);
    }

    public void setSubtreeText(PhyloNode node, String text) {
        if (Null.equals(text, subtreeText.get(node))) return;

        if (text == null) {
            subtreeText.remove(node);
        }
        else {
            subtreeText.put(node, text);
        }

        fireModelChanged();
    }

    public Color getSubtreeLineColor(PhyloNode node) {
        return subtreeLineColors.get(node);
    }

    public void setSubtreeLineColor(PhyloNode node, Color color) {
        if (Null.equals(color, subtreeLineColors.get(node))) return;

        if (color == null) {
            subtreeLineColors.remove(node);
        }
        else {
            subtreeLineColors.put(node, color);
        }

        fireModelChanged();
    }

    /**
     * Refreshes the cached category names and then re-validates nodeAnnotation against the current
     * label text items.
     */
    private void reloadMetaData() {
        allCategories = editor.getMetadataLayoutModel().getCategories();
        resetNodeAnnotation();
    }

    /**
     * Keeps nodeAnnotation if it equals the toString of any label text item; otherwise it takes
     * the first item's text. For example, items shown as A and B with nodeAnnotation C turn it
     * into A. The item collection must not be empty, since iterator().next() throws otherwise.
     */
    private void resetNodeAnnotation() {
        Collection<Object> labelTextItems = editor.getMetadataLayoutModel().getLabelTextItems();
        boolean found = false;
        for (Object item : labelTextItems) {
            if (item.toString().equals(nodeAnnotation)) {
                found = true;
            }
        }

        if (!found) {
            nodeAnnotation = labelTextItems.iterator().next().toString();
        }
    }

    public String getNodeAnnotation() {
        return nodeAnnotation;
    }


    /**
     * Passing null does not keep null: the annotation falls back to the first label text item, and
     * the change fires unconditionally.
     */
    public void setNodeAnnotation(String nodeAnnotation) {
        if (nodeAnnotation == null) {
            this.nodeAnnotation = null;
            resetNodeAnnotation();
            fireModelChanged();
            return;
        }
        if (nodeAnnotation.equals(this.nodeAnnotation)) return;
        this.nodeAnnotation = nodeAnnotation;
        fireModelChanged();
    }

    /**
     * Always offers None, Name and Description, and adds Latin name only if at least one node has
     * a non-empty latin name label. The scan stops at the first such node, and getNodeLabel must
     * not return null, because equals is called on its result.
     */
    public String[] getNodeAnnotationNames() {
        List<String> list = new ArrayList<>();
        list.add("None");
        list.add("Name");
        list.add("Description");


        boolean showLatin = false;
        for (int i = 0; i < tree.getNodeCount() && !showLatin; i++) {
            if (!editor.getNodeLabel(i, "latin name").equals("")) {
                showLatin = true;
            }
        }

        if (showLatin) {
            list.add("Latin name");
        }

        return list.toArray(new String[list.size()]);
    }

    public boolean getLabelUseFixedColor() {
        return labelUseFixedColor;
    }

    public void setLabelUseFixedColor(boolean use) {
        if (Null.equals(labelUseFixedColor, use)) return;
        labelUseFixedColor = use;
        fireModelChanged();
    }

    public String getLabelFromMeta() {
        return labelFromMeta;
    }

    public void setLabelFromMeta(String s) {
        if (Null.equals(labelFromMeta, s)) return;
        labelFromMeta = s;
        fireModelChanged();
    }

    public String getBackgroundFromMeta() {
        return backgroundFromMeta;
    }

    public void setBackgroundFromMeta(String s) {
        if (Null.equals(s, backgroundFromMeta)) return;
        backgroundFromMeta = s;
        fireModelChanged();
    }

    public String getId() {
        return "nodeLayoutModel";
    }


    public Set<String> getMetaCategories() {
        return allCategories;
    }

    /**
     * Annotation names computed at the last tree event; used to fire only when that list has
     * changed.
     */
    private String[] cachedNodeAnn = null;

    /**
     * Refreshes metadata on every tree event. It fires when the annotation name list is computed
     * for the first time or differs in length or in any entry, and otherwise only for a
     * PhyloChangeFinishedEvent; the compound flag is not consulted.
     */
    public void eventOccurred(PhyloEvent event, boolean compound) {
        reloadMetaData();
        String[] newNodeAnn = getNodeAnnotationNames();
        if (cachedNodeAnn == null) {
            cachedNodeAnn = newNodeAnn;
            fireModelChanged();
        }
        else if (newNodeAnn.length != cachedNodeAnn.length) {
            cachedNodeAnn = newNodeAnn;
            fireModelChanged();
        }
        else {
            for (int i = 0; i < cachedNodeAnn.length; i++) {
                if (!cachedNodeAnn[i].equals(newNodeAnn[i])) {
                    cachedNodeAnn = newNodeAnn;
                    fireModelChanged();
                    return;
                }
            }
            cachedNodeAnn = newNodeAnn;
            if (event instanceof PhyloChangeFinishedEvent){
                fireModelChanged();
            }
        }
    }

    /**
     * A legend is shown when it drives a colour that is actually in use: the node colour with
     * fixed colour off, the background with background shown and fixed colour off, or the label
     * colour with fixed colour off. Since && binds tighter than ||, each line is one complete
     * condition, and legend must not be null.
     */
    public boolean isDisplayed(String legend) {
        return
             legend.equals(nodeColorFromMeta) && !nodeUseFixedColor ||
             legend.equals(backgroundFromMeta) && showBackground && !backgroundUseFixedColor ||
             legend.equals(labelFromMeta) && !labelUseFixedColor;

    }

    /**
     * Returns the shared nested instance rather than a copy; edits to it reach this model's
     * listeners through modelChanged.
     */
    public FontModel getBranchLengthFontModel(){
        return branchLengthFontModel;
    }
}
