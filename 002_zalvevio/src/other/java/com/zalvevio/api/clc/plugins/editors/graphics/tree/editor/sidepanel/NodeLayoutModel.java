/*
 * Holds the settings of a tree editor's node layout side panel: symbol, label, color, font and
 * alignment choices, plus per-node subtree colors, subtree text and collapse states. Each setter
 * changes one field, returns early when the value is unchanged, and otherwise calls
 * fireModelChanged so listeners redraw. saveModel writes everything into a State under the string
 * keys below, turning per-node maps into maps keyed by invariant ids from TreeInvariantIdTools.
 * loadModel reads them back, keeps the current value for any absent key, and restores per-node
 * data only when the stored node count matches the tree. Tree events and branch-length font
 * changes come back in through eventOccurred and modelChanged, which refresh metadata and notify
 * listeners.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Listens to the tree through PhyloListener and to the branch-length font model through
 * SidePanelListener, serves font edits through the FontEditWrapper getters and setters, and
 * answers legend queries through isDisplayed.
 */
public class NodeLayoutModel extends SidePanelModel implements PhyloListener, FontView.FontEditWrapper, LegendHelper.LegendDisplayer, SidePanelListener {

    /**
     * These strings are the keys in the saved State; loadModel looks values up by the same
     * strings, so renaming one makes earlier saved states lose that setting.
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
    private static final String KEY_TREE_NODE_COUNT = "treeNodeCount";
    private static final String KEY_AVOID_OVERLAPPING_SYMBOLS = "avoidOverlappingSymbols";
    private static final String KEY_SUBTREE_TEXT = "subtreeText";
    private static final String KEY_SUBTREE_TEXT_COLOR = "subtreeTextColor";
    private static final String KEY_ROTATE_SUBTREE_TEXT = "rotateSubtreeText";
    private static final String KEY_BRANCH_LENGTH_FONT = "branchLengthFont";
    private static final String KEY_HIDE_OVERLAPPING_LABELS = "hideOverlappingLabels";
    /**
     * A separate font for branch length labels with its own saved state, stored as one
     * serializable value under KEY_BRANCH_LENGTH_FONT; the constructor registers this model as its
     * listener, so its changes are rebroadcast from here.
     */
    private final FontModel branchLengthFontModel = new FontModel("Branch length font");
    
    /**
     * Only the public constructor sets editor and tree; setToFactory, saveModel, loadModel and
     * most queries dereference them, so a model built with the protected constructor must not
     * reach those paths.
     */
    protected final TreeEditorIF editor;
    protected final PhyloTree tree;

    /**
     * Symbol type from set
     */
    private String symbolMode;
    /**
     * "None" hides internal node symbols unless the metadata layout model has a node shape
     * category, as showInternalNodeSymbols checks.
     */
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
    /**
     * Set to true by setToFactory; together with showBackground it decides whether
     * backgroundFromMeta counts as displayed in isDisplayed.
     */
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
     * Refreshed from the metadata layout model on every reloadMetaData call and handed out
     * unchanged by getMetaCategories.
     */
    private Set<String> allCategories;
    private Color nodeColor;
    private Color nodeOutlineColor;
    /**
     * Per-node maps are keyed by the node objects of the current tree; saveModel converts the keys
     * to invariant ids and loadModel converts them back, and each setter removes the entry when
     * given null.
     */
    private final Map<PhyloNode, Color> subtreeColors = new HashMap<PhyloNode, Color>();
    private final Map<PhyloNode, Color> subtreeLineColors = new HashMap<PhyloNode, Color>();
    private final Map<PhyloNode, String> subtreeText = new HashMap<PhyloNode, String>();
    private final Map<PhyloNode, Color> subtreeTextColor = new HashMap<PhyloNode, Color>();
    /**
     * Last list from getNodeAnnotationNames seen by eventOccurred; null until the first tree
     * event, it lets events fire a change only when that list differs.
     */
    private String[] cachedNodeAnn;
    private boolean rotateSubtreeText;
    private int fontSize;
    private boolean fontBold;
    private boolean fontItalic;
    private String fontName;
    /**
     * Position of fontName inside FontSettings.fontNames; setFontIndex, setToFactory and loadModel
     * always change the two together.
     */
    private int fontIndex;
    /**
     * cachedAlignLabels keeps the user's own alignment choice while alignment is forced, and
     * oldMustAlign is the forced state seen on the previous mustAlignLabels call, so only a change
     * of that state caches or restores the choice.
     */
    private boolean cachedAlignLabels = false;
    private boolean oldMustAlign = false;

    /**
     * Leaves editor and tree null and does not call setToFactory, so every other field keeps its
     * Java default (null, false or zero).
     */
    protected NodeLayoutModel(String s) {
        super(s);
        editor = null;
        tree = null;
        cachedNodeAnn = null;
    }

    public NodeLayoutModel(TreeEditorIF treeeditor, PhyloTree phylotree) {
        super("Node Layout");
        cachedNodeAnn = null;
        tree = phylotree;
        editor = treeeditor;
        // setToFactory reads the categories again through reloadMetaData, so this first read is
        // overwritten straight away.
        allCategories = editor.getMetadataLayoutModel().getCategories();
        // From here on, every change the branch-length font model reports reaches modelChanged and
        // is passed on as a change of this model.
        branchLengthFontModel.addSidePanelListener(this);
        // Runs last because it needs both editor and tree, walking every node and reading the
        // metadata layout model.
        setToFactory();
    }

    @Override
    public void fireModelChanged() {
        super.fireModelChanged();
    }

    /**
     * Only re-applies the current expanded flag; unlike setToFactory, none of the layout fields
     * are touched.
     */
    public void setToDefault() {
        setExpanded(getExpanded());
    }

    /**
     * Called by the branch-length font model, the only source registered in this class, and turns
     * its change into a change event of this whole model.
     */
    public void modelChanged(SidePanelModel sidepanelmodel, SidePanelEvent sidepanelevent) {
        fireModelChanged();
    }

    /**
     * Restores every factory setting, marks every node as not collapsed and clears the subtree
     * color and line color maps, then notifies listeners once at the end.
     */
    public void setToFactory() {
        symbolMode = "Dot";
        internalSymbol = "None";
        showInternalNodeLabels = false;
        showLeafLabels = true;
        nameColor = new Color(172, 0, 0);
        backgroundColor = Color.WHITE;
        nodeColor = new Color(5, 17, 76);
        // The outline starts as the same color as the node fill; changing either later leaves the
        // other as it is.
        nodeOutlineColor = nodeColor;
        labelUseFixedColor = true;
        nodeSymbolSize = 1d;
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
        fontItalic= false;
        rotateSubtreeText = true;

        fontSize = 12;
        fontName = "SansSerif";
        // Falls back to the first available font when SansSerif is missing, so fontName and
        // fontIndex always point at an entry of FontSettings.fontNames; this needs that list to be
        // non-empty.
        if (!FontSettings.fontNames.contains(fontName)) {
            fontIndex = 0;
            fontName = FontSettings.fontNames.get(0);
        }
        else {
            fontIndex = FontSettings.fontNames.indexOf(fontName);
        }
        // Walks nodes by index rather than by tree traversal; every node, leaf or internal, is
        // reset.
        for (int i = 0; i < tree.getNodeCount(); i++) {
            PhyloNode node = tree.getNode(i);
            editor.setCollapseState(node, CollapseState.NOT_COLLAPSED);
        }

        branchLengthFontModel.setToFactory();

        // nodeAnnotation was set to null above, so reloadMetaData replaces it with the first label
        // text item before listeners hear of the reset.
        reloadMetaData();
        fireModelChanged();
    }

    /**
     * Every key is optional: a null from state.get means the setting was not stored and the
     * current value is kept, so a partial State only overrides what it contains.
     */
    protected void loadModel(State state) {
        String symbolName = (String) state.get(KEY_NODE_SYMBOL_NAME, String.class);
        String internalSymbolName = (String) state.get(KEY_INTERNAL_NODE_SYMBOL_NAME, String.class);
        Boolean showInternalLabels = (Boolean) state.get(KEY_SHOW_INTERNAL_LABELS, Boolean.class);
        Boolean hideOverlapping = (Boolean) state.get(KEY_HIDE_OVERLAPPING_LABELS, Boolean.class);
        Boolean showLeafLabels = (Boolean) state.get(KEY_SHOW_LEAF_LABELS, Boolean.class);
        Boolean avoidOverlappingSymbols = (Boolean) state.get(KEY_AVOID_OVERLAPPING_SYMBOLS, Boolean.class);
        Boolean nodeUseFixedColor = (Boolean) state.get(KEY_NODE_FIXED_COLOR, Boolean.class);
        Boolean rotateSubtreeText = (Boolean) state.get(KEY_ROTATE_SUBTREE_TEXT, Boolean.class);
        String nodeAnnotation = (String) state.get(KEY_NODE_ANNOTATION, String.class);
        String nodeColorFromMeta = (String) state.get(KEY_NODE_META_COLOR, String.class);

        Double symbolSize = (Double) state.get(KEY_NODE_SYMBOL_SIZE, Double.class);
        Color nameColor = (Color) state.get(KEY_NAME_COLOR, Color.class);
        Color backgroundColor = (Color) state.get(KEY_BACKGROUND_COLOR, Color.class);
        Color nodeColor = (Color) state.get(KEY_NODE_COLOR, Color.class);
        Color nodeOutlineColor = (Color) state.get(KEY_NODE_OUTLINE_COLOR, Color.class);
        Boolean labelUseFixedColor = (Boolean) state.get(KEY_LABEL_USE_FIXED_COLOR, Boolean.class);
        Boolean alignLabels = (Boolean) state.get(KEY_ALIGN_LABELS, Boolean.class);
        Boolean connectLabels = (Boolean) state.get(KEY_CONNECT_LABELS, Boolean.class);
        Boolean showBackground = (Boolean) state.get(KEY_SHOW_BACKGROUND, Boolean.class);
        Boolean showSubtreeBackground = (Boolean) state.get(KEY_SHOW_SUBTREE_BACKGROUND, Boolean.class);
        String labelFromMeta = (String) state.get(KEY_LABEL_FROM_META, String.class);
        String backgroundFromMeta = (String) state.get(KEY_LABEL_BACKGROUND_METADATA, String.class);

        if (symbolName != null) {
            symbolMode = symbolName;
        }
        if (internalSymbolName != null) {
            internalSymbol = internalSymbolName;
        }
        if (showInternalLabels != null) {
            this.showInternalNodeLabels = showInternalLabels;
        }
        if (hideOverlapping != null) {
            this.hideOverlappingLabels = hideOverlapping;
        }
        if (showLeafLabels != null) {
            this.showLeafLabels = showLeafLabels;
        }
        if (avoidOverlappingSymbols != null) {
            this.avoidOverlappingSymbols = avoidOverlappingSymbols;
        }
        if (nodeUseFixedColor != null) {
            this.nodeUseFixedColor = nodeUseFixedColor;
        }
        if (rotateSubtreeText != null) {
            this.rotateSubtreeText = rotateSubtreeText;
        }
        if (nodeAnnotation != null) {
            this.nodeAnnotation = nodeAnnotation;
        }
        if (nodeColorFromMeta != null) {
            this.nodeColorFromMeta = nodeColorFromMeta;
        }

        if (symbolSize != null) {
            this.nodeSymbolSize = symbolSize;
        }
        if (nameColor != null) {
            this.nameColor = nameColor;
        }
        if (backgroundColor != null) {
            this.backgroundColor = backgroundColor;
        }
        if (nodeColor != null) {
            this.nodeColor = nodeColor;
        }
        if (nodeOutlineColor != null) {
            this.nodeOutlineColor = nodeOutlineColor;
        }
        if (labelUseFixedColor != null) {
            this.labelUseFixedColor = labelUseFixedColor;
        }
        // The cached choice is set too, so that when forced alignment later ends, mustAlignLabels
        // falls back to the loaded value rather than an older one.
        if (alignLabels != null) {
            this.alignLabels = alignLabels;
            cachedAlignLabels = alignLabels;
        }
        if (connectLabels != null) {
            this.connectLabels = connectLabels;
        }
        if (showBackground != null) {
            this.showBackground = showBackground;
        }
        if (showSubtreeBackground != null) {
            this.showSubtreeBackground = showSubtreeBackground;
        }
        if (labelFromMeta != null) {
            this.labelFromMeta = labelFromMeta;
        }
        if (backgroundFromMeta != null) {
            this.backgroundFromMeta = backgroundFromMeta;
        }

        // Per-node data is only trusted when the saved tree had the same node count; for example a
        // state saved from 15 nodes loaded into a 17-node tree skips all four subtree maps and the
        // collapse states, leaving the current ones in place.
        Integer nodeCount = (Integer) state.get(KEY_TREE_NODE_COUNT, Integer.class);
        if (nodeCount != null && nodeCount == tree.getNodeCount()) {
            // Set when any stored per-node entry resolves to a leaf; in that case everything this
            // block loaded is discarded at the end.
            boolean hasLeafs = false;
            Map colorMap = (Map) state.get(KEY_SUBTREE_COLORS, Map.class);
            // A present colors map replaces the current one even when it is empty; null keys are
            // skipped.
            if (colorMap != null) {
                subtreeColors.clear();
                for (Map.Entry entry : (Set<Map.Entry>) colorMap.entrySet()) {
                    if (entry.getKey() == null) {
                        continue;
                    }
                    // Each stored id must resolve to a node of this tree, since the result is used
                    // without a null check.
                    PhyloNode phylonode = TreeInvariantIdTools.getNodeByInvariantId((Integer) entry.getKey(), tree);
                    if (phylonode.isLeaf()) {
                        hasLeafs = true;
                    }
                    ((Map) subtreeColors).put(phylonode, entry.getValue());
                }

            }
            // Same handling as the subtree colors: a present map, even an empty one, replaces the
            // line colors.
            Map lineMap = (Map) state.get(KEY_SUBTREE_LINE_COLORS, Map.class);
            if (lineMap != null) {
                subtreeLineColors.clear();
                for (Map.Entry entry : (Set<Map.Entry>) lineMap.entrySet()) {
                    if (entry.getKey() == null) {
                        continue;
                    }
                    PhyloNode phylonode = TreeInvariantIdTools.getNodeByInvariantId((Integer) entry.getKey(), tree);
                    if (phylonode.isLeaf()) {
                        hasLeafs = true;
                    }
                    ((Map) subtreeLineColors).put(phylonode, entry.getValue());
                }

            }

            Map collapseMap = (Map) state.get(KEY_NODE_COLLAPSESTATES, Map.class);
            // Only a non-empty stored map is applied; every node is then visited depth-first, and
            // a node with no stored entry becomes NOT_COLLAPSED, matching saveModel, which stores
            // only collapsed nodes.
            if (collapseMap != null && collapseMap.size() > 0) {
                for (Iterator iterator = IteratorTools.foreach(PhyloTools.depthFirstIterator(tree.getRoot())).iterator(); iterator.hasNext();) {
                    PhyloNode node = (PhyloNode) iterator.next();
                    Integer invId = TreeInvariantIdTools.getInvariantId(node);
                    String collapseStateName = (String) collapseMap.get(invId);
                    // The stored text is parsed with CollapseState.valueOf, so it must match what
                    // saveModel wrote with toString; an unknown name makes valueOf throw.
                    CollapseState collapseState = collapseStateName == null ? CollapseState.NOT_COLLAPSED : CollapseState.valueOf(collapseStateName);
                    editor.setCollapseState(node, collapseState);
                }

            }

            Map textMap = (Map) state.get(KEY_SUBTREE_TEXT, Map.class);
            // Unlike the color maps, an empty stored text map leaves the current subtree text
            // untouched.
            if (textMap != null && textMap.size() > 0) {
                subtreeText.clear();
                for (Map.Entry entry : (Set<Map.Entry>) textMap.entrySet()) {
                    if (entry.getKey() == null) {
                        continue;
                    }
                    PhyloNode phylonode = TreeInvariantIdTools.getNodeByInvariantId((Integer) entry.getKey(), tree);
                    if (phylonode.isLeaf()) {
                        hasLeafs = true;
                    }
                    ((Map) subtreeText).put(phylonode, entry.getValue());
                }

            }
            Map textColorMap = (Map) state.get(KEY_SUBTREE_TEXT_COLOR, Map.class);
            // Also applied only when non-empty, so an empty stored map keeps the current text
            // colors.
            if (textColorMap != null && textColorMap.size() > 0) {
                subtreeTextColor.clear();
                for (Map.Entry entry : (Set<Map.Entry>) textColorMap.entrySet()) {
                    if (entry.getKey() == null) {
                        continue;
                    }
                    PhyloNode phylonode = TreeInvariantIdTools.getNodeByInvariantId((Integer) entry.getKey(), tree);
                    if (phylonode.isLeaf()) {
                        hasLeafs = true;
                    }
                    ((Map) subtreeTextColor).put(phylonode, entry.getValue());
                }

            }

            // Discards all four subtree maps and resets every node to NOT_COLLAPSED, which also
            // undoes the collapse states just applied above.
            if (hasLeafs) {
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
        
        // Font settings are read regardless of the node count check.
        Integer l = (Integer) state.get(KEY_FONT_SIZE, Integer.class);
        if (l != null) {
            fontSize = l;
        }
        Boolean fontBold = (Boolean) state.get(KEY_FONT_BOLD, Boolean.class);
        if (fontBold != null) {
            this.fontBold = fontBold;
        }
        Boolean fontItalic = (Boolean) state.get(KEY_FONT_ITALIC, Boolean.class);
        if (fontItalic != null) {
            this.fontItalic = fontItalic;
        }
        String fontName = (String) state.get(KEY_FONT_NAME, String.class);
        // An absent name keeps the current font; a stored name missing from FontSettings.fontNames
        // falls back to SansSerif, then to the first list entry, with fontIndex updated in each
        // case.
        if (fontName != null) {
            if (FontSettings.fontNames.contains(fontName)) {
                this.fontName = fontName;
                fontIndex = FontSettings.fontNames.indexOf(fontName);
            }
            else if (FontSettings.fontNames.contains("SansSerif")) {
                this.fontName = "SansSerif";
                fontIndex = FontSettings.fontNames.indexOf("SansSerif");
            }
            else {
                fontIndex = 0;
                this.fontName = FontSettings.fontNames.get(0);
            }
        }


        // The branch-length font is restored from the serializable value saveModel stored under
        // its own key.
        this.branchLengthFontModel.loadModel(State.fromSerializable((Serializable) state.get(KEY_BRANCH_LENGTH_FONT, Serializable.class)));
        // Runs after loading, so a loaded nodeAnnotation that matches no current label text item
        // is replaced by the first one before listeners are notified.
        reloadMetaData();
        fireModelChanged();
    }

    /**
     * Writes every scalar setting plus the current node count, which loadModel compares before
     * trusting any invariant ids in the per-node maps.
     */
    protected State saveModel() {
        State state = new State();
        state.put(KEY_NODE_ANNOTATION, nodeAnnotation);
        state.put(KEY_NODE_SYMBOL_NAME, symbolMode);
        state.put(KEY_NODE_SYMBOL_SIZE, nodeSymbolSize);
        state.put(KEY_SHOW_INTERNAL_LABELS, showInternalNodeLabels);
        state.put(KEY_SHOW_LEAF_LABELS, showLeafLabels);
        state.put(KEY_NAME_COLOR, nameColor);
        state.put(KEY_BACKGROUND_COLOR, backgroundColor);
        state.put(KEY_NODE_COLOR, nodeColor);
        state.put(KEY_NODE_OUTLINE_COLOR, nodeOutlineColor);
        state.put(KEY_LABEL_FROM_META, labelFromMeta);
        state.put(KEY_LABEL_BACKGROUND_METADATA, backgroundFromMeta);
        state.put(KEY_LABEL_USE_FIXED_COLOR, labelUseFixedColor);
        state.put(KEY_ALIGN_LABELS, alignLabels);
        state.put(KEY_CONNECT_LABELS, connectLabels);
        state.put(KEY_SHOW_BACKGROUND, showBackground);
        state.put(KEY_NODE_FIXED_COLOR, nodeUseFixedColor);
        state.put(KEY_NODE_META_COLOR, nodeColorFromMeta);
        state.put(KEY_FONT_SIZE, fontSize);
        state.put(KEY_FONT_BOLD, fontBold);
        state.put(KEY_FONT_ITALIC, fontItalic);
        state.put(KEY_FONT_NAME, fontName);
        state.put(KEY_TREE_NODE_COUNT, tree.getNodeCount());
        state.put(KEY_AVOID_OVERLAPPING_SYMBOLS, avoidOverlappingSymbols);
        state.put(KEY_INTERNAL_NODE_SYMBOL_NAME, internalSymbol);
        state.put(KEY_ROTATE_SUBTREE_TEXT, rotateSubtreeText);
        state.put(KEY_HIDE_OVERLAPPING_LABELS, hideOverlappingLabels);
        
        
        Map colorMap = new HashMap();
        // Entries with a null node key are left out, since they have no invariant id.
        for (Map.Entry entry : subtreeColors.entrySet()) {
            if (entry.getKey() != null) {
                Integer invId = TreeInvariantIdTools.getInvariantId((PhyloNode) entry.getKey());
                colorMap.put(invId, entry.getValue());
            }
        }

        state.put(KEY_SUBTREE_COLORS, colorMap);
        
        Map textColorMap = new HashMap();
        // Keys are converted to invariant ids so the map survives a reload, when the node objects
        // differ but the ids can be looked up again.
        for (Map.Entry entry : subtreeTextColor.entrySet()) {
            Integer invId = TreeInvariantIdTools.getInvariantId((PhyloNode) entry.getKey());
            textColorMap.put(invId, entry.getValue());
        }
        state.put(KEY_SUBTREE_TEXT_COLOR, textColorMap);

        Map textMap = new HashMap();
        for (Map.Entry entry : subtreeText.entrySet()) {
            Integer invId = TreeInvariantIdTools.getInvariantId((PhyloNode) entry.getKey());
            textMap.put(invId, entry.getValue());
        }
        state.put(KEY_SUBTREE_TEXT, textMap);


        Map lineMap = new HashMap();
        for (Map.Entry entry : subtreeLineColors.entrySet()) {
            Integer invId = TreeInvariantIdTools.getInvariantId((PhyloNode) entry.getKey());
            lineMap.put(invId, entry.getValue());
        }
        state.put(KEY_SUBTREE_LINE_COLORS, lineMap);


        Map collapseMap = new HashMap();
        // Only nodes that are collapsed in some way are written, by their toString text; loadModel
        // treats every missing node as NOT_COLLAPSED.
        for (Iterator iterator = IteratorTools.foreach(PhyloTools.depthFirstIterator(tree.getRoot())).iterator(); iterator.hasNext();) {
            PhyloNode node = (PhyloNode) iterator.next();
            CollapseState collapseState = editor.getCollapseState(node);
            if (collapseState != CollapseState.NOT_COLLAPSED) {
                Integer invId = TreeInvariantIdTools.getInvariantId(node);
                collapseMap.put(invId, collapseState.toString());
            }
        }
        state.put(KEY_NODE_COLLAPSESTATES, collapseMap);

        // The nested font model's State is flattened with asSerializable so it can be stored as
        // one value.
        state.put(KEY_BRANCH_LENGTH_FONT, this.branchLengthFontModel.saveModel().asSerializable());

        return state;
    }

    public TreeEditorIF getEditor() {
        return editor;
    }

    /**
     * Built fresh from the four font fields on each call, so every font setter takes effect on the
     * next call.
     */
    public Font getFont() {

        return FontSettings.getFont(fontBold, fontItalic, fontName, fontSize);
    }

    @Override
    public boolean getIsBold() {
        return fontBold;
    }

    @Override
    public void setBold(boolean fontBold) {
        // Every setter in this class follows this pattern: an unchanged value returns without an
        // event, so repeated UI updates do not trigger redraws.
        if (fontBold == this.fontBold)
            return;
        this.fontBold = fontBold;
        fireModelChanged();
    }

    public boolean getRotateSubtreeText() {
        return rotateSubtreeText;
    }

    public void setRotateSubtreeText(boolean rotateSubtreeText) {
        if (rotateSubtreeText == this.rotateSubtreeText)
            return;
        this.rotateSubtreeText = rotateSubtreeText;
        fireModelChanged();
    }

    @Override
    public boolean getIsItalic() {
        return fontItalic;
    }

    @Override
    public void setItalic(boolean fontItalic) {
        if (fontItalic == this.fontItalic)
            return;
        this.fontItalic = fontItalic;
        fireModelChanged();
    }

    public void setAvoidOverlappingSymbols(boolean b) {
        if (b == avoidOverlappingSymbols) {
            return;
        } else {
            avoidOverlappingSymbols = b;
            fireModelChanged();
            return;
        }
    }

    public boolean getAvoidOverlappingSymbols() {
        return avoidOverlappingSymbols;
    }

    public boolean getHideOverlappingLabels() {
        return hideOverlappingLabels;
    }

    public void setHideOverlappingLabels(boolean b) {
        if (b == hideOverlappingLabels) {
            return;
        } else {
            hideOverlappingLabels = b;
            fireModelChanged();
            return;
        }
    }

    @Override
    public int getFontSize() {
        return fontSize;
    }

    @Override
    public void setFontSize(int i) {
        if (i == fontSize)
            return;
        fontSize = i;
        fireModelChanged();
    }

    @Override
    public int getFontIndex() {
        return fontIndex;
    }

    /**
     * i must be a valid index into FontSettings.fontNames, or get throws IndexOutOfBoundsException
     * after fontIndex has already been changed.
     */
    @Override
    public void setFontIndex(int i) {
        if (fontIndex == i)
            return;
        fontIndex = i;
        fontName = FontSettings.fontNames.get(i);
        fireModelChanged();
    }

    /**
     * The shape names come from ShapesTools on each call and are copied into a new array.
     */
    public String[] getSymbolNames() {
        List symbolNames = ShapesTools.getShapeNames();
        return (String[]) (symbolNames.toArray(new String[symbolNames.size()]));
    }

    public boolean getNodeFixedColor() {
        return nodeUseFixedColor;
    }

    public void setNodeUseFixedColor(boolean b) {
        if (b == nodeUseFixedColor)
            return;
        nodeUseFixedColor = b;
        fireModelChanged();
    }

    public String getNodeMetaColor() {
        return nodeColorFromMeta;
    }

    public void setNodeMetaColor(String s) {
        if (Null.equals(s, nodeColorFromMeta))
            return;
        nodeColorFromMeta = s;
        fireModelChanged();
    }

    /**
     * Not a plain getter: it calls mustAlignLabels, which can fire change events, and while
     * alignment is forced it turns alignment on through setAlignLabels, which fires again and
     * zooms to fit.
     */
    public boolean getAlignLabels() {
        if (mustAlignLabels()) {
            if (!this.alignLabels) {
                // This is important, if the user has selected not to align
                // then remember this choice
                cachedAlignLabels = false;
            }
            setAlignLabels(true);
        }
        return alignLabels;
    }

    /**
     * Each real change also asks the editor to zoom to fit, after listeners have been notified.
     */
    public void setAlignLabels(boolean b) {
        if (this.alignLabels == b) {
            return;
        }
        this.alignLabels = b;
        fireModelChanged();
        editor.doZoom(ZoomType.ZOOM_FIT);

    }

    /**
     * Alignment is forced while the metadata layout model has at least one layer category; for
     * example with alignLabels false, adding a category caches false and returns true, and
     * removing the last category later restores alignLabels to false and returns false.
     */
    public boolean mustAlignLabels() {
        if (editor.getMetadataLayoutModel().getLayerCategories().size() > 0) {
            if (!oldMustAlign) {
                cachedAlignLabels = alignLabels;
                oldMustAlign = true;
                fireModelChanged();
            }
            return true;
        }
        else {
            if (oldMustAlign) {
                oldMustAlign = false;
                // The restore writes the field directly, so unlike setAlignLabels it does not zoom
                // to fit.
                this.alignLabels = cachedAlignLabels;
                fireModelChanged();
            }
            return false;
        }
    }

    public double getNodeSymbolSize() {
        return nodeSymbolSize;
    }

    public void setNodeSymbolSize(double d) {
        if (d == nodeSymbolSize)
            return;
        nodeSymbolSize = d;
        fireModelChanged();
    }

    public boolean getBackgroundUseFixedColor() {
        return backgroundUseFixedColor;
    }

    public void setBackgroundUseFixedColor(boolean b) {
        if (b == backgroundUseFixedColor)
            return;
        backgroundUseFixedColor = b;
        fireModelChanged();
    }

    public boolean getConnectLabels() {
        return connectLabels;
    }

    public void setConnectLabels(boolean b) {
        if (b == connectLabels)
            return;
        connectLabels = b;
        fireModelChanged();
    }

    public boolean getShowSubtreeBackground() {
        return showSubtreeBackground;
    }

    public void setShowSubtreeBackground(boolean b) {
        if (b == showSubtreeBackground)
            return;
        showSubtreeBackground = b;
        fireModelChanged();
    }

    public boolean getShowBackground() {
        return showBackground;
    }

    public void setShowBackground(boolean b) {
        if (b == showBackground)
            return;
        showBackground = b;
        fireModelChanged();
    }

    public String getInternalSymbol() {
        return internalSymbol;
    }

    public void setInternalSymbol(String s) {
        if (Null.equals(internalSymbol, s))
            return;
        internalSymbol = s;
        fireModelChanged();
    }

    public String getSymbolMode() {
        return symbolMode;
    }

    public void setSymbolMode(String s) {
        if (Null.equals(symbolMode, s))
            return;
        symbolMode = s;
        fireModelChanged();
    }

    public boolean getShowLeafLabels() {
        return showLeafLabels;
    }

    public boolean showInternalNodeLabels() {
        return showInternalNodeLabels;
    }

    public void setShowLeafLabels(boolean b) {
        if (b == showLeafLabels)
            return;
        showLeafLabels = b;
        fireModelChanged();
    }

    public void setShowInternalNodeLabels(boolean b) {
        if (b == showInternalNodeLabels)
            return;
        showInternalNodeLabels = b;
        fireModelChanged();
    }

    public boolean showInternalNodeSymbols() {
        // Internal symbols are shown when metadata drives node shapes, or otherwise when a symbol
        // other than "None" is chosen; internalSymbol must then be non-null, since equals is
        // called on it.
        return editor.getMetadataLayoutModel().getNodeShapeCategory() != null || !getInternalSymbol().equals("None");
    }

    public boolean showLeafSymbols() {
        // Same rule as showInternalNodeSymbols, applied to the leaf symbol mode.
        return editor.getMetadataLayoutModel().getNodeShapeCategory() != null || !getSymbolMode().equals("None");
    }

    public Color getNameColor() {
        return nameColor;
    }

    public void setNameColor(Color color) {
        // The color must not be null, since equals is called on it; the same holds for the other
        // fixed-color setters.
        if (color.equals(nameColor))
            return;
        nameColor = color;
        fireModelChanged();
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }


    public void setBackgroundColor(Color background) {
        if (background.equals(backgroundColor))
            return;
        backgroundColor = background;
        fireModelChanged();
    }

    public Color getNodeColor() {
        return nodeColor;
    }

    public void setNodeColor(Color color) {
        if (color.equals(nodeColor))
            return;
        nodeColor = color;
        fireModelChanged();
    }

    public Color getNodeOutlineColor() {
        return nodeOutlineColor;
    }

    public void setNodeOutlineColor(Color color) {
        if (color.equals(nodeOutlineColor))
            return;
        nodeOutlineColor = color;
        fireModelChanged();
    }

    public Color getSubtreeColor(PhyloNode node) {
        return subtreeColors.get(node);
    }

    /**
     * null removes the node's entry; setting null on a node that has none, or the same color
     * again, returns without an event.
     */
    public void setSubtreeColor(PhyloNode node, Color color) {
        if (Null.equals(color, (Color) subtreeColors.get(node)))
            return;
        if (color == null)
            subtreeColors.remove(node);
        else
            subtreeColors.put(node, color);
        fireModelChanged();
    }

    public Color getSubtreeTextColor(PhyloNode node) {
        return subtreeTextColor.get(node);
    }

    public void setSubtreeTextColor(PhyloNode node, Color color) {
        if (Null.equals(color, (Color) subtreeTextColor.get(node)))
            return;
        if (color == null)
            subtreeTextColor.remove(node);
        else
            subtreeTextColor.put(node, color);
        fireModelChanged();
    }

    public String getSubtreeText(PhyloNode node) {
        return subtreeText.get(node);
    }

    public void setSubtreeText(PhyloNode node, String text) {
        if (Null.equals(text, subtreeText.get(node)))
            return;
        if (text == null)
            subtreeText.remove(node);
        else
            subtreeText.put(node, text);
        fireModelChanged();
    }

    public Color getSubtreeLineColor(PhyloNode node) {
        return subtreeLineColors.get(node);
    }

    public void setSubtreeLineColor(PhyloNode node, Color color) {
        if (Null.equals(color, (Color) subtreeLineColors.get(node)))
            return;
        if (color == null)
            subtreeLineColors.remove(node);
        else
            subtreeLineColors.put(node, color);
        fireModelChanged();
    }

    /**
     * Run after factory reset, after loading and on each tree event so the category set and the
     * chosen label annotation follow the current metadata.
     */
    private void reloadMetaData() {
        allCategories = editor.getMetadataLayoutModel().getCategories();
        resetNodeAnnotation();
    }

    /**
     * Keeps nodeAnnotation when it equals the text of any label text item, otherwise picks the
     * first item; this needs the metadata model to offer at least one item, or next throws
     * NoSuchElementException.
     */
    private void resetNodeAnnotation() {
        Collection labelTextItems = editor.getMetadataLayoutModel().getLabelTextItems();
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
     * null means reset to the first available label text item, and it always fires, even when the
     * result is unchanged.
     */
    public void setNodeAnnotation(String selectedItem) {
        if (selectedItem == null) {
            nodeAnnotation = null;
            resetNodeAnnotation();
            fireModelChanged();
            return;
        }
        if (selectedItem.equals(nodeAnnotation))
            return;
        nodeAnnotation = selectedItem;
        this.fireModelChanged();
    }

    /**
     * Always starts with the three fixed names and adds "Latin name" only when some node has a
     * non-empty "latin name" label; for example with 10 nodes where node 3 is the first such node,
     * the loop stops after index 3 and four names are returned.
     */
    public String[] getNodeAnnotationNames() {
        List names = new ArrayList();
        names.add("None");
        names.add("Name");
        names.add("Description");
        boolean hasLatinName = false;
        for (int i = 0; i < tree.getNodeCount() && hasLatinName == false; i++) {
            // getNodeLabel must return a non-null string here, since equals is called on its
            // result.
            if (!editor.getNodeLabel(i, "latin name").equals("")) {
                hasLatinName = true;
            }
        }
        if (hasLatinName) {
            names.add("Latin name");
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    public boolean getLabelUseFixedColor() {
        return labelUseFixedColor;
    }

    public void setLabelUseFixedColor(boolean b) {
        // The two booleans are boxed for Null.equals; like the other setters, an unchanged value
        // returns without an event.
        if (Null.equals(labelUseFixedColor, b))
            return;
        labelUseFixedColor = b;
        fireModelChanged();
    }

    public String getLabelFromMeta() {
        return labelFromMeta;
    }

    public void setLabelFromMeta(String s) {
        if (Null.equals(labelFromMeta, s))
            return;
        labelFromMeta = s;
        fireModelChanged();
    }

    public String getBackgroundFromMeta() {
        return backgroundFromMeta;
    }

    public void setBackgroundFromMeta(String s) {
        if (Null.equals(s, backgroundFromMeta))
            return;
        backgroundFromMeta = s;
        fireModelChanged();
    }

    @Override
    public String getId() {
        return "nodeLayoutModel";
    }

    public Set<String> getMetaCategories() {
        return allCategories;
    }

    /**
     * Each tree event reloads metadata, then fires when the annotation name list differs from the
     * cached one (first event, different length or any differing entry); otherwise it fires only
     * for a PhyloChangeFinishedEvent. For example cached [None, Name, Description] against a new
     * list that adds Latin name differs in length and fires.
     */
    @Override
    public void eventOccurred(PhyloEvent phyloevent, boolean flag) {
        reloadMetaData();
        String[] nodeNames = getNodeAnnotationNames();
        if (cachedNodeAnn == null) {
            cachedNodeAnn = nodeNames;
            fireModelChanged();
        } else if (nodeNames.length != cachedNodeAnn.length){
            cachedNodeAnn = nodeNames;
            fireModelChanged();
        } else {
            for (int i = 0; i < cachedNodeAnn.length; i++) {
                if (!cachedNodeAnn[i].equals(nodeNames[i])) {
                    cachedNodeAnn = nodeNames;
                    fireModelChanged();
                    return;
                }
            }
            // The list is equal here, so storing it only swaps in the new array object.
            cachedNodeAnn = nodeNames;
            if (phyloevent instanceof PhyloChangeFinishedEvent) {
                fireModelChanged();
            }
        }


    }

    /**
     * True when meta is the category currently coloring nodes, the shown background or labels,
     * with that part not using its fixed color; for example labelFromMeta "Host" with
     * labelUseFixedColor false makes isDisplayed("Host") true. meta must be non-null, since equals
     * is called on it.
     */
    @Override
    public boolean isDisplayed(String meta) {
        return (meta.equals(nodeColorFromMeta) && !nodeUseFixedColor) || // node colors
               (meta.equals(backgroundFromMeta) && showBackground && !backgroundUseFixedColor) || // background colors
               (meta.equals(labelFromMeta) && !labelUseFixedColor); //label colors
    }

    /**
     * Returns the same instance each time, so changes made through it reach this model via
     * modelChanged.
     */
    public FontModel getBranchLengthFontModel() {
        return branchLengthFontModel;
    }


}
