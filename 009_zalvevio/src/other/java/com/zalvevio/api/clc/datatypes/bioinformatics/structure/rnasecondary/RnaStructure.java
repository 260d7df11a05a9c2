package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.annotation.RnaStructureAnnotation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements.BasePairRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements.CoaxialInteractionRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements.ConnectorStemSubRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements.MultiLoopArcsRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements.MultiLoopBasePairRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements.MultiLoopHelicesRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements.MultiLoopMinimumRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements.MultiLoopMinimumRnaStructureElementDecorator;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements.MultiLoopSubRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements.StackingRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements.StemBasePairsRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements.TerminalNonGCBasePairRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements.TerminalStemSubRnaStructureElement;
import com.zalvevio.api.clc.util.model.ImmutableTreeNode;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.CloneableAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.rnasecondary.RnaStructureAnnotationTools;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.RnaStructureValue;

import java.awt.geom.AffineTransform;
import java.io.ObjectStreamException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.undo.CannotRedoException;

/**
 * An RNA secondary structure.
 */
public final class RnaStructure implements Replaceable, CloneableAnnotation, SizeEstimateable {

    /** Texts used for descriptions, annotations and the icon. */
    private static final String[] TEXTS = {
            decodeText(""), decodeText(""), decodeText(""), decodeText(""), decodeText(""), decodeText(""),
            decodeText(""), decodeText(""), decodeText(""), decodeText(""), decodeText("")
    };

    public static final String ENERGY_UNIT = String.valueOf(decodeText(""));

    public static final String ENERGY_MEASURE = String.valueOf(decodeText(""));

    /** Contains the possible values for feature types */
    public static final Set<String> FEATURE_TYPES = initializeFeatureTypes();

    private static final long serialVersionUID = 3193760182511703719L;

    private static final ThreadLocal<NumberFormat> ENERGY_FORMAT_HOLDER = new ThreadLocal<NumberFormat>() {
        private final String formatPattern = decode("", 112, 93, 49, 61, 2);

        @Override
        protected NumberFormat initialValue() {
            NumberFormat format = NumberFormat.getNumberInstance();
            if (format instanceof DecimalFormat) {
                ((DecimalFormat) format).applyPattern(formatPattern);
            }
            return format;
        }
    };

    private static final ThreadLocal<NumberFormat> PROBABILITY_FORMAT_HOLDER = new ThreadLocal<NumberFormat>() {
        @Override
        protected NumberFormat initialValue() {
            return new DecimalAndExponentFormat(0.01);
        }
    };

    private static final ThreadLocal<DateFormat> DATE_FORMAT_HOLDER = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return DateFormat.getDateTimeInstance();
        }
    };

    /** Not serialized; provides the texts and icons of the tree nodes. */
    private final transient SequenceUiProvider treeNodeUiProvider = new SequenceUiProvider();

    /** Should be user visible. */
    private String name;

    /**
     * The date/time this {@code RnaStructure} was produced. This does not have to match the actual date, but should
     * be <b>unique</b>.
     */
    private Date timeStamp;

    /**
     * A serial number extending the timeStamp. This is unique among {@code RnaStructure}s with the same timeStamp.
     * This means that the combination of {@code timeStamp} and {@code serialNumber} is unique.
     */
    private int serialNumber;

    /** This is potentially a large array. */
    private int[] pairing;

    private List<RnaStructureElement> atomicStructureElements;
    private double probability = Double.NaN;

    /** Layout information, stored by the name of the layout strategy. */
    private Map<String, AffineTransform[]> layoutInfoMap;

    private List<RnaStructureAnnotation> structureAnnotations = new ArrayList<RnaStructureAnnotation>();

    /**
     * This is for convenient lookup which element(s) covers each {@code position}. The length of this array is twice
     * the length of the sequence plus one because it holds both the residues of the sequence and the positions
     * between residues.
     */
    private transient RnaStructureElement[] structure;

    /** This is for convenient probability access for each position. This array is NOT interleaved in any manner. */
    private transient RnaStructureElement[] probabilityProviders;

    private transient List<StemBasePairsRnaStructureElement> stems;
    private transient List<MultiLoopArcsRnaStructureElement> multiLoops;

    private transient int totalEnergy;
    private transient int maxNestingDepth;
    private transient ImmutableTreeNode root;

    private static String decodeText(String encoded) {
        return decode(encoded, 42, 78, 18, 75, 49);
    }

    /** Restores a text stored XOR-encoded with a repeating five-value key. */
    private static String decode(String encoded, int... key) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        return new String(chars).intern();
    }

    private static Set<String> initializeFeatureTypes() {
        Set<String> types = new HashSet<String>(5);
        types.add(FeatureTypes.STEM);
        types.add(FeatureTypes.MULTILOOP);
        types.add(FeatureTypes.INTERIOR_LOOP);
        types.add(FeatureTypes.BULGE);
        types.add(FeatureTypes.HAIRPIN_LOOP);
        return Collections.unmodifiableSet(types);
    }


    public RnaStructure(String name, int[] basePairs, List<RnaStructureElement> elements, Date timeStamp, int serialNumber) {
        this.name = name;
        this.timeStamp = timeStamp;
        this.serialNumber = serialNumber;
        this.pairing = basePairs.clone();
        this.atomicStructureElements = new ArrayList<RnaStructureElement>(elements);
        this.layoutInfoMap = new HashMap<String, AffineTransform[]>();

        // Drop repeated base pair elements
        Set<RnaStructureElement> previousElements = new LinkedHashSet<RnaStructureElement>();
        for (Iterator<RnaStructureElement> iterator = atomicStructureElements.iterator(); iterator.hasNext();) {
            RnaStructureElement element = iterator.next();
            if (element instanceof BasePairRnaStructureElement) {
                BasePairRnaStructureElement current = (BasePairRnaStructureElement)element;
                if (previousElements.contains(current)) {
                    iterator.remove();
                }
                else {
                    previousElements.add(current);
                }
            }
        }

        initTransientData();
    }

    /** Provides names and icons for the tree structure represented by a RNA structure. */
    private static final class SequenceUiProvider implements ImmutableTreeNode.UiProvider {
        private Sequence sequence;

        public void setSequence(Sequence sequence) {
            this.sequence = sequence;
        }

        @Override
        public String getText(ImmutableTreeNode treeNode) {
            RnaStructureElement element = (RnaStructureElement)treeNode.getValue();
            String text = element.getEnergyContributionDescription(this.sequence);
            int firstNewLine = text.indexOf(Platform.getLineSeparator());
            if (firstNewLine >= 0) {
                text = text.substring(0, firstNewLine);
            }
            return text;
        }

        @Override
        public Icon getClosedIcon(ImmutableTreeNode treeNode) {
            return ((RnaStructureElement)treeNode.getValue()).getIcon();
        }

        @Override
        public Icon getLeafIcon(ImmutableTreeNode treeNode) {
            return ((RnaStructureElement)treeNode.getValue()).getIcon();
        }

        @Override
        public Icon getOpenIcon(ImmutableTreeNode treeNode) {
            return ((RnaStructureElement)treeNode.getValue()).getIcon();
        }
    }

    public void addStructureAnnotation(RnaStructureAnnotation annotation) {
        this.structureAnnotations.add(annotation);
    }

    public List<RnaStructureAnnotation> getStructureAnnotations() {
        return Collections.unmodifiableList(structureAnnotations);
    }

    private void initTransientData() {
        structure = new RnaStructureElement[getLength() * 2 + 1];
        probabilityProviders = new RnaStructureElement[getLength()];
        // Lookup from which the tree is built
        RnaStructureElement[] structureForView = new RnaStructureElement[getLength() * 2 + 1];

        totalEnergy = 0;
        for (int i = 0, n = atomicStructureElements.size(); i < n; i++) {
            RnaStructureElement element = atomicStructureElements.get(i);
            totalEnergy += element.getEnergyContribution();
            if (element instanceof Colocation) {
                element.addReferenceToStructureLists(structure, structureForView, probabilityProviders);
            }
            else if (element instanceof MultiLoopMinimumRnaStructureElement) {
                atomicStructureElements.set(i, new MultiLoopMinimumRnaStructureElementDecorator(this, (MultiLoopMinimumRnaStructureElement)element));
            }
        }
        // the other elements are added after all colocations
        for (int i = 0, n = atomicStructureElements.size(); i < n; i++) {
            RnaStructureElement element = atomicStructureElements.get(i);
            if (!(element instanceof Colocation)) {
                element.addReferenceToStructureLists(structure, structureForView, probabilityProviders);
            }
        }
        root = createTree(Arrays.asList(structureForView).listIterator());
        stems = new ArrayList<StemBasePairsRnaStructureElement>();
        multiLoops = new ArrayList<MultiLoopArcsRnaStructureElement>();
        maxNestingDepth = findStemsAndMultiLoopsAndMaxNestingDepth (root, stems, multiLoops);
        stems = Collections.unmodifiableList(stems);
        multiLoops = Collections.unmodifiableList(multiLoops);
        for (int i = 0, n = multiLoops.size(); i < n; i++) {
            multiLoops.get(i).addReferenceToStructureLists(structure, structureForView, null);
        }
    }

    @Override
    public int getEstimatedSizeInBytes() {
        return
        SizeUnit.OBJECTS.toBytes(7) +
        SizeUnit.INTS.toBytes(pairing.length) +
        SizeUnit.REFERENCES.toBytes(structure.length + probabilityProviders.length) +
        SizeUnit.OBJECTS.toBytes((2 + layoutInfoMap.size()) * atomicStructureElements.size());
    }

    private int getPositionFromIndex(int index) {
        return index / 2;
    }

    /**
     * Converts a residue position to an index usable for a query into the {@link #structure}. See the array
     * documentation.
     * @param position the residue position
     * @return the index. This is usable to query {@link #structure}.
     */
    private int getIndexFromResiduePosition(int position) {
        return position * 2 + 1;
    }

    /**
     * Converts a between-position to an index usable for a query into the {@link #structure}. See the array
     * documentation.
     * @param position the position, where the between-position ranges from {@code 0} to {@link #getLength()}, <em>inclusive</em>.
     *                 Therefore, {@code getLength()} maps to the last index;
     * @return the index. This is usable to query {@link #structure}.
     */
    private int getIndexFromPosition(int position) {
        return position * 2;
    }

    private int findStemsAndMultiLoopsAndMaxNestingDepth(ImmutableTreeNode node,
        List<StemBasePairsRnaStructureElement> stems,
        List<MultiLoopArcsRnaStructureElement> multiLoops) {
        int maxNestingDepth = 0;
        Object value = node.getValue();
        if (value instanceof StemBasePairsRnaStructureElement) {
            stems.add((StemBasePairsRnaStructureElement)value);
            maxNestingDepth = ((StemBasePairsRnaStructureElement)value).getNestingDepth();
        }
        else if (value instanceof MultiLoopArcsRnaStructureElement) {
            multiLoops.add((MultiLoopArcsRnaStructureElement)value);
        }
        for (Enumeration<?> treeNodes = node.children(); treeNodes.hasMoreElements();) {
            maxNestingDepth = Math.max(maxNestingDepth, findStemsAndMultiLoopsAndMaxNestingDepth((ImmutableTreeNode)treeNodes.nextElement(), stems, multiLoops));
        }
        return maxNestingDepth;
    }

    public void addAnnotations(Sequence sequence, Set<String> annotationTypes) {
        if (annotationTypes.isEmpty()) {
            return;
        }
        for (Iterator<?> it = Comprehension.flatten(atomicStructureElements, stems, multiLoops); it.hasNext();) {
            RnaStructureElement element = (RnaStructureElement)it.next();
            String type = element.getFeatureType();
            if (annotationTypes.contains(type)) {
                Feature feature = new Feature(type, element.getRegion(), type);
                feature.setAnnotation(TEXTS[8], TEXTS[9] + getName() + TEXTS[10] + formatEnergy(totalEnergy));
                sequence.addFeature(feature);
            }
        }
    }

    /**
     * Returns the name of this object.
     *
     * @return a <code>String</code>
     */
    public String getName() {
        return name;
    }

    /**
     * Returns a copy of the time stamp for this {@code RnaStructure}.
     * @return a <code>Date</code> serving as a time stamp
     */
    public Date getTimeStamp() {
        return new Date(timeStamp.getTime());
    }

    /**
     * Returns a serial number for this {@code RnaStructure} compared to other {@code RnaStructure}s with the same
     * {@code getTimeStamp}. That is, if two {@code RnaStructure}s have the same time stamp, the serial number is
     * different.
     * @return an <code>int</code> number
     */
    public int getSerialNumber() {
        return serialNumber;
    }

    /**
     * Returns an ID built from the time stamp and the serial number of this {@code RnaStructure}.
     *
     * @return a <code>String</code>
     */
    public String getID() {
        return timeStamp.getTime() + "" + serialNumber;
    }

    /**
     * Checks the equality property of the <code>RnaStructure</code>. Two structures are equal if they have the same
     * time stamp and serial number, regardless of the other data in the <code>RnaStructure</code>. Note that this is
     * implemented to fit exactly with {@link #hashCode()} following the Java standard.
     * @param obj the <code>Object</code> to compare to
     * @return <code>true</code> if they are the same, <code>false</code> otherwise
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof RnaStructure)) {
            return false;
        }
        RnaStructure struct = (RnaStructure)obj;
        return struct.timeStamp.equals(this.timeStamp) && struct.serialNumber == this.serialNumber;
    }

    /**
     * Used to store <code>RnaStructure</code>s in a <code>Hashtable</code> (etc.). To test if this is exactly the same
     * <code>RnaStructure</code>, use {@link #equals(Object)}.
     * @return the hash code for this <code>RnaStructure</code>
     */
    @Override
    public int hashCode() {
        int hashCode = 31;
        hashCode = 19 * hashCode + timeStamp.hashCode();
        hashCode = 19 * hashCode + serialNumber;
        return hashCode;
    }

    /**
     * Returns a description of the <code>RnaStructure</code>.
     *
     * @return a <code>String</code>
     */
    public String getDescription() {
        return TEXTS[3] + Platform.getLineSeparator()
        + formatEnergy(totalEnergy) + Platform.getLineSeparator()
        + TEXTS[4] + formatProbability(probability) + Platform.getLineSeparator()
        + TEXTS[5] + DATE_FORMAT_HOLDER.get().format(timeStamp);
    }

    /**
     * Changes the name of this structure. An undo facility is enabled for this method.
     * @param s the sequence holding this structure
     * @param newName the new name
     */
    public void rename(final Sequence s, String newName) {
        final String oldName = this.name;
        this.name = newName;
        s.postEdit(new ClcUndoableEdit(s) {
            private static final long serialVersionUID = 6386365417833559847L;
            private String undoRedoName = oldName;
            protected void performUndo() throws CannotRedoException {
                String oldName = undoRedoName;
                undoRedoName = RnaStructure.this.getName();
                RnaStructure.this.rename(s, oldName);
            }
            protected void performRedo() throws CannotRedoException {
                performUndo();
            }
        });
        s.setDirty(true);
        RnaStructureAnnotationTools.fireStructureRenamedEvent(s);
    }

    /** Gets the layout information for the passed layout strategy name. */
    public AffineTransform[] getLayoutInfo(String layoutStrategy) {
        return layoutInfoMap.get(layoutStrategy);
    }

    /** Sets the layout information for the passed layout strategy name. An undo facility is enabled for this method. */
    public void setLayoutInfo(final Sequence s, final String layoutStrategy, final AffineTransform[] newLayoutInfo) {
        final AffineTransform[] oldLayoutInfo = layoutInfoMap.get(layoutStrategy);
        layoutInfoMap.put(layoutStrategy, newLayoutInfo);
        s.postEdit(new ClcUndoableEdit(s) {
            private static final long serialVersionUID = 2874758550349413540L;
            private AffineTransform[] undoRedoLayoutInfo = oldLayoutInfo;
            protected void performUndo() throws CannotRedoException {
                AffineTransform[] oldLayoutInfo = undoRedoLayoutInfo;
                undoRedoLayoutInfo = RnaStructure.this.getLayoutInfo(layoutStrategy);
                RnaStructure.this.setLayoutInfo(s, layoutStrategy, oldLayoutInfo);
            }
            protected void performRedo() throws CannotRedoException {
                performUndo();
            }
        });
        s.setDirty(true);
        RnaStructureAnnotationTools.fireStructureLayoutChangedEvent(s);
    }

    /** Gets the length of the base pairing information. */
    public int getLength() {
        return pairing.length;
    }

    /**
     * Tests if the indicated position is paired.
     * @param position the position to test
     * @return true if this position is paired, false otherwise.
     */
    public boolean isPaired(int position) {
        return pairing[position] >= 0;
    }

    /** Returns a list of stems in the RNA structure, by contiguous pairs. */
    public List<StemBasePairsRnaStructureElement> getStems() {
        return stems;
    }

    /** Returns a list of multi-loops in the RNA structure. */
    public List<MultiLoopArcsRnaStructureElement> getMultiLoops() {
        return multiLoops;
    }

    /** Returns the root of the tree representation of this structure. */
    public ImmutableTreeNode getTree() {
        return root;
    }

    /**
     * Sets the sequence used for the texts of the tree nodes.
     */
    public void setSequenceContextForTreeUi(Sequence sequence) {
        this.treeNodeUiProvider.setSequence(sequence);
    }

    private ImmutableTreeNode createTree(final ListIterator<RnaStructureElement> atoms) {
        final int NODE_DEPTH_BY_DEFINITION_ROOT_DEPTH_OF_0 = 0;
        return new ImmutableTreeNode(null, new ImmutableTreeNode.NodeContentsFactory() {
            @Override
            public List<ImmutableTreeNode> createChildren(ImmutableTreeNode parent) {
                List<ImmutableTreeNode> children = new ArrayList<ImmutableTreeNode>();
                while (atoms.hasNext()) {
                    RnaStructureElement element = atoms.next();
                    if (element == null) {
                        continue;
                    }
                    if (element instanceof BasePairRnaStructureElement) {
                        BasePairRnaStructureElement basePairElement = (BasePairRnaStructureElement)element;
                        children.add(createTreeFromStem(NODE_DEPTH_BY_DEFINITION_ROOT_DEPTH_OF_0, parent, basePairElement, atoms));
                        handleColocatedElements(atoms, parent, children, basePairElement);
                    }
                    else {
                        children.add(new ImmutableTreeNode(parent, element, treeNodeUiProvider));
                    }
                }
                return children;
            }
            private void handleColocatedElements(ListIterator<RnaStructureElement> atoms, ImmutableTreeNode parent, List<ImmutableTreeNode> children, BasePairRnaStructureElement basePairElement) {
                for (Colocatable colocatedElement : basePairElement.getColocatedElements()) {
                    if (colocatedElement instanceof CoaxialInteractionRnaStructureElement) {
                        CoaxialInteractionRnaStructureElement coaxialElement = (CoaxialInteractionRnaStructureElement)colocatedElement;
                        // coaxial interactions are added only once, at the base pair where their first pair starts
                        int start = coaxialElement.getFirstPairStart();
                        if (start == basePairElement.getFirstPosition()) {
                            children.add(new ImmutableTreeNode(parent, coaxialElement, treeNodeUiProvider));
                        }
                    }
                    else if (colocatedElement instanceof TerminalNonGCBasePairRnaStructureElement) {
                        children.add(new ImmutableTreeNode(parent, colocatedElement, treeNodeUiProvider));
                    }
                }
            }
            @Override
            public Object createValue(ImmutableTreeNode node, List<ImmutableTreeNode> children) {
                // the root node holds this structure
                return RnaStructure.this;
            }
        },
        new ImmutableTreeNode.UiProvider() {
            private final String[] nodeTexts = {
                    decode("", 80, 36, 104, 122, 119), decode("", 80, 36, 104, 122, 119)
            };

            @Override
            public String getText(ImmutableTreeNode treeNode) {
                return nodeTexts[0] + RnaStructure.this.getName() + nodeTexts[1] + RnaStructure.formatEnergy(totalEnergy);
            }
            @Override
            public Icon getClosedIcon(ImmutableTreeNode treeNode) {
                return RnaStructure.this.getIcon();
            }
            @Override
            public Icon getLeafIcon(ImmutableTreeNode treeNode) {
                return RnaStructure.this.getIcon();
            }
            @Override
            public Icon getOpenIcon(ImmutableTreeNode treeNode) {
                return RnaStructure.this.getIcon();
            }
        });
    }

    private ImmutableTreeNode createTreeFromStem(final int nestingDepth, ImmutableTreeNode parent, final BasePairRnaStructureElement basePair, final ListIterator<RnaStructureElement> atoms) {
        return new ImmutableTreeNode(parent, new ImmutableTreeNode.NodeContentsFactory() {
            @Override
            public List<ImmutableTreeNode> createChildren(ImmutableTreeNode parent) {
                return createChildrenOfStemTree(nestingDepth, parent, basePair, atoms);
            }
            @Override
            public Object createValue(ImmutableTreeNode node, List<ImmutableTreeNode> children) {
                for (ImmutableTreeNode child : children) {
                    if (child.getValue() instanceof MultiLoopSubRnaStructureElement) {
                        return new ConnectorStemSubRnaStructureElement(basePair);
                    }
                }
                return new TerminalStemSubRnaStructureElement(basePair);
            }}, this.treeNodeUiProvider);
    }

    private List<ImmutableTreeNode> createChildrenOfStemTree(final int nestingDepth, final ImmutableTreeNode parent, final BasePairRnaStructureElement basePair, final ListIterator<RnaStructureElement> atoms) {
        final List<ImmutableTreeNode> childrenOfStemTree = new LinkedList<ImmutableTreeNode>();
        childrenOfStemTree.add(0, new ImmutableTreeNode(parent, new ImmutableTreeNode.NodeContentsFactory() {
            private final List<BasePairRnaStructureElement> innerBasePairs = new ArrayList<BasePairRnaStructureElement>();
            private int energy = basePair.getEnergyContribution();
            @Override
            public List<ImmutableTreeNode> createChildren(ImmutableTreeNode node) {
                List<ImmutableTreeNode> children = new ArrayList<ImmutableTreeNode>();
                handleColocatedElements(nestingDepth, atoms, node, basePair);
                while (getPositionFromIndex(atoms.nextIndex()) < basePair.getLastPosition()) {
                    RnaStructureElement element = atoms.next();
                    if (element == null) {
                        continue;
                    }
                    if (element instanceof BasePairRnaStructureElement) {
                        BasePairRnaStructureElement basePairElement = (BasePairRnaStructureElement)element;
                        innerBasePairs.add(basePairElement);
                        energy += basePairElement.getEnergyContribution();
                        handleColocatedElements(nestingDepth, atoms, node, basePairElement);
                    }
                    else if (element instanceof StackingRnaStructureElement) {
                        children.add(new ImmutableTreeNode(node, element, treeNodeUiProvider));
                    }
                    else {
                        // other elements are placed beside the stem node
                        childrenOfStemTree.add(new ImmutableTreeNode(node, element, treeNodeUiProvider));
                    }
                }
                return children;
            }
            private void handleColocatedElements(int nestingDepth, ListIterator<RnaStructureElement> atoms, ImmutableTreeNode node, BasePairRnaStructureElement basePairElement) {
                for (Colocatable colocatedElement : basePairElement.getColocatedElements()) {
                    if (colocatedElement instanceof MultiLoopMinimumRnaStructureElementDecorator) {
                        childrenOfStemTree.add(createTreeFromMultiLoop(nestingDepth + 1, node, basePairElement, atoms));
                    }
                }
            }
            @Override
            public Object createValue(ImmutableTreeNode node, List<ImmutableTreeNode> children) {
                for (ImmutableTreeNode child : children) {
                    RnaStructureElement element = (RnaStructureElement)child.getValue();
                    energy += element.getEnergyContribution();
                }
                return new StemBasePairsRnaStructureElement(nestingDepth, energy, basePair, innerBasePairs);
            }}, this.treeNodeUiProvider));
            return childrenOfStemTree;
    }

    private ImmutableTreeNode createTreeFromMultiLoop(final int nestingDepth, ImmutableTreeNode parent, final BasePairRnaStructureElement basePair, final ListIterator<RnaStructureElement> atoms) {
        return new ImmutableTreeNode(parent, new ImmutableTreeNode.NodeContentsFactory() {
            @Override
            public List<ImmutableTreeNode> createChildren(ImmutableTreeNode node) {
                return createChildrenOfMultiLoopTree(nestingDepth, node, basePair, atoms);
            }
            @Override
            public Object createValue(ImmutableTreeNode node, List<ImmutableTreeNode> children) {
                return new MultiLoopSubRnaStructureElement(basePair);
            }
        }, this.treeNodeUiProvider);
    }

    private List<ImmutableTreeNode> createChildrenOfMultiLoopTree(final int nestingDepth, ImmutableTreeNode node, final BasePairRnaStructureElement basePair, final ListIterator<RnaStructureElement> atoms) {
        final MultiLoopMinimumRnaStructureElementDecorator loop = basePair.getOpenedMultiLoop();
        final MultiLoopBasePairRnaStructureElement loopOpenHelix = basePair.getOpenedHelix();
        final List<ImmutableTreeNode> childrenOfMultiLoopTree = new LinkedList<ImmutableTreeNode>();
        final List<ImmutableTreeNode> childrenOfMultiLoopHelicesTree = new ArrayList<ImmutableTreeNode>();
        final List<MultiLoopBasePairRnaStructureElement> helicesOpened = new ArrayList<MultiLoopBasePairRnaStructureElement>();
        final List<MultiLoopMinimumRnaStructureElementDecorator> nestedLoops = new ArrayList<MultiLoopMinimumRnaStructureElementDecorator>();
        ImmutableTreeNode multiLoopNode = new ImmutableTreeNode(node, new ImmutableTreeNode.NodeContentsFactory() {
            @Override
            public List<ImmutableTreeNode> createChildren(ImmutableTreeNode node) {
                helicesOpened.add(loopOpenHelix);
                List<ImmutableTreeNode> children = new ArrayList<ImmutableTreeNode>();
                childrenOfMultiLoopHelicesTree.add(new ImmutableTreeNode(node, loop, treeNodeUiProvider));
                childrenOfMultiLoopHelicesTree.add(new ImmutableTreeNode(node, loopOpenHelix, treeNodeUiProvider));
                handleColocatedElements(nestingDepth, atoms, node, children, basePair);
                while (getPositionFromIndex(atoms.nextIndex()) < loop.getLastPosition()) {
                    RnaStructureElement element = atoms.next();
                    if (element == null) {
                        continue;
                    }
                    if (element instanceof BasePairRnaStructureElement) {
                        BasePairRnaStructureElement basePairElement = (BasePairRnaStructureElement)element;
                        if (basePairElement.getOpenedMultiLoop() != null) {
                            nestedLoops.add(basePairElement.getOpenedMultiLoop());
                        }
                        MultiLoopBasePairRnaStructureElement helix = basePairElement.getOpenedHelix();
                        if (helix != null) {
                            helix = basePairElement.getOpenedHelix();
                            helicesOpened.add(helix);
                            childrenOfMultiLoopHelicesTree.add(new ImmutableTreeNode(node, helix, treeNodeUiProvider));
                            childrenOfMultiLoopTree.add(createTreeFromStem(nestingDepth, node, basePairElement, atoms));
                        }
                        handleColocatedElements(nestingDepth, atoms, node, children, basePairElement);
                    }
                    else {
                        children.add(new ImmutableTreeNode(node, element, treeNodeUiProvider));
                    }
                }
                return children;
            }
            private void handleColocatedElements(int nestingDepth, ListIterator<RnaStructureElement> atoms, ImmutableTreeNode node, List<ImmutableTreeNode> children, BasePairRnaStructureElement basePair) {
                for (RnaStructureElement colocatedElement : basePair.getColocatedElements()) {
                    if (colocatedElement instanceof CoaxialInteractionRnaStructureElement) {
                        CoaxialInteractionRnaStructureElement coaxialElement = (CoaxialInteractionRnaStructureElement)colocatedElement;
                        // coaxial interactions are added only once, at the base pair where their first pair starts
                        int start = coaxialElement.getFirstPairStart();
                        if (start == basePair.getFirstPosition()) {
                            childrenOfMultiLoopTree.add(new ImmutableTreeNode(node, coaxialElement, treeNodeUiProvider));
                        }
                    }
                    else if (colocatedElement instanceof TerminalNonGCBasePairRnaStructureElement) {
                        childrenOfMultiLoopHelicesTree.add(new ImmutableTreeNode(node, colocatedElement, treeNodeUiProvider));
                    }
                }
            }
            @Override
            public Object createValue(ImmutableTreeNode node, List<ImmutableTreeNode> children) {
                int energy = 0;
                for (ImmutableTreeNode child : children) {
                    RnaStructureElement element = (RnaStructureElement)child.getValue();
                    energy += element.getEnergyContribution();
                }
                return new MultiLoopArcsRnaStructureElement(energy, loop, helicesOpened, nestedLoops);
            }}, this.treeNodeUiProvider);

        ImmutableTreeNode treeForHelicesNode = new ImmutableTreeNode(node, new ImmutableTreeNode.NodeContentsFactory() {
            @Override
            public List<ImmutableTreeNode> createChildren(ImmutableTreeNode node) {
                return childrenOfMultiLoopHelicesTree;
            }
            @Override
            public Object createValue(ImmutableTreeNode node, List<ImmutableTreeNode> children) {
                int energy = 0;
                for (ImmutableTreeNode child : children) {
                    RnaStructureElement element = (RnaStructureElement)child.getValue();
                    energy += element.getEnergyContribution();
                }
                return new MultiLoopHelicesRnaStructureElement(energy, helicesOpened);
            }}, this.treeNodeUiProvider);
        childrenOfMultiLoopTree.add(0, multiLoopNode);
        childrenOfMultiLoopTree.add(0, treeForHelicesNode);
        return childrenOfMultiLoopTree;
    }

    /** Returns a list of {@link RnaStructureElement}s of the indicated type. */
    public <T extends RnaStructureElement> List<T> getElements(Class<T> type) {
        List<T> elements = new ArrayList<T>();
        for (int i = 0, n = atomicStructureElements.size(); i < n; i++) {
            RnaStructureElement element = atomicStructureElements.get(i);
            if (type.isInstance(element)) {
                elements.add(type.cast(element));
            }
        }
        return elements;
    }

    /**
     * Tests if the indicated position is the opening position of a base pair. See {@link #isPaired(int)} for details.
     * @param position the position to test
     * @return True if this position is the opening position of a base pair. Note that if {@link #isPaired(int)} is true
     *     and {@link #isClosingMatch(int)} is false then this is an opening position.
     */
    public boolean isOpeningMatch(int position) {
        return pairing[position] > position;
    }

    /**
     * Tests if the indicated position is the closing position of a base pair. See {@link #isOpeningMatch(int)} for
     * details.
     * @param position the position to test
     * @return True if this position is the closing position of a base pair. Note that if {@link #isPaired(int)} is true
     *     and {@link #isClosingMatch(int)} is false then this is an opening position.
     */
    public boolean isClosingMatch(int position) {
        return pairing[position] >= 0 && pairing[position] < position;
    }

    public int getMatchPosition(int position) {
        return pairing[position];
    }

    public int[] getPairing() {
        return pairing.clone();
    }

    /**
     * Returns the atomic {@link RnaStructureElement}s of this structure.
     * @return a list of all energy contributing elements in the structure.
     */
    public List<RnaStructureElement> getAtomicStructureElements() {
        return atomicStructureElements;
    }

    /**
     * Returns the max nesting depth of the stems in this structure.
     */
    public int getMaxNestingDepth() {
        return maxNestingDepth;
    }

    public int getEnergy() {
        return totalEnergy;
    }

    /** Returns the structure element at the indicated residue position or between-position. */
    public RnaStructureElement getPrimeStructureElement(int position, boolean isBetweenPosition) {
        return isBetweenPosition ? structure[getIndexFromPosition(position)] : structure[getIndexFromResiduePosition(position)];
    }

    /** Returns the structure element whose region equals the passed region, searching the tree structure. */
    public RnaStructureElement getPrimeStructureElement(Region region) {
        return getPrimeStructureElement(region, root);
    }

    private RnaStructureElement getPrimeStructureElement(Region region, ImmutableTreeNode node) {
        Object value = node.getValue();
        if (value instanceof RnaStructureElement) {
            Region valueRegion = ((RnaStructureElement)value).getRegion();
            if (valueRegion.equals(region)) {
                return (RnaStructureElement)value;
            }
        }
        for (Enumeration<?> children = node.children(); children.hasMoreElements();) {
            RnaStructureElement element = getPrimeStructureElement(region, (ImmutableTreeNode)children.nextElement());
            if (element != null) {
                return element;
            }
        }
        return null;
    }

    public void setProbability(double probability) {
        this.probability = probability;
    }

    public double getProbability() {
        return probability;
    }

    /** If no probability information is available for the requested position, returns {@link Double#NaN}. */
    public double getProbability(int position) {
        RnaStructureElement elem = probabilityProviders[position];
        return elem == null ? Double.NaN : elem.getProbability();
    }

    /**
     * Returns an icon representing the <code>RnaStructure</code>.
     */
    public Icon getIcon() {
        return IconLoader.loadIcon(TEXTS[2]);
    }

    /**
     * Returns a string representation of the structure
     *
     * @return the String
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer(TEXTS[1]);
        for (int i = 0; i < pairing.length; i++) {
            char symbol = '.';
            if (isPaired(i)) {
                symbol = isOpeningMatch(i) ? '(' : ')';
            }
            buffer.append(symbol);
        }
        buffer.append(TEXTS[0]);
        buffer.append(atomicStructureElements);
        buffer.append("");
        return buffer.toString();
    }

    /** For backwards compatibility only. */
    @Deprecated
    public RnaStructure() {}
    /** For backwards compatibility only. */
    @Deprecated
    public void restoreState(Object o) throws ObjectStreamException {
        RnaStructureValue value = (RnaStructureValue)o;
        name = value.name;
        timeStamp = value.timeStamp;
        serialNumber = value.serialNumber;
        pairing = value.basePairs;
        atomicStructureElements = value.energyContributions;
        probability = value.probability;
        layoutInfoMap = value.layoutInfoMap;
        structureAnnotations = value.annotations;

        initTransientData();
    }
    /** For backwards compatibility only. */
    @Deprecated
    public Object writeReplace() throws ObjectStreamException {
        RnaStructureValue value = new RnaStructureValue();
        value.name = name;
        value.timeStamp = timeStamp;
        value.serialNumber = serialNumber;
        value.basePairs = pairing;
        List<RnaStructureElement> elements = new ArrayList<RnaStructureElement>(atomicStructureElements);
        for (int i = 0, n = elements.size(); i < n; i++) {
            RnaStructureElement element = elements.get(i);
            if (element instanceof MultiLoopMinimumRnaStructureElementDecorator) {
                // store the undecorated element
                elements.set(i, ((MultiLoopMinimumRnaStructureElementDecorator)element).getInner());
            }
        }
        value.energyContributions = elements;
        value.probability = probability;
        value.layoutInfoMap = layoutInfoMap;
        value.annotations = structureAnnotations;
        return value;
    }

    /**
     * Formats the energy value followed by its unit.
     * @param energy the energy in tenths of {@link #ENERGY_UNIT}
     * @return a formatted energy as a String
     */
    public static String formatEnergyValueAndUnitOnly(int energy) {
        return ENERGY_FORMAT_HOLDER.get().format(((double)energy / 10)) + ENERGY_UNIT;
    }

    /**
     * Formats the energy in an easily readable fashion.
     * @param energy the energy in tenths of {@link #ENERGY_UNIT}
     * @return a formatted energy as a String
     */
    public static String formatEnergy(int energy) {
        return formatEnergy((double)energy / 10);
    }

    public static String formatEnergy(double energy) {
        return ENERGY_MEASURE + TEXTS[7] + ENERGY_FORMAT_HOLDER.get().format(energy) + ENERGY_UNIT;
    }

    /** Formats the passed probability; a missing probability gets a fixed text. */
    public static String formatProbability(double probability) {
        return Double.isNaN(probability) ? TEXTS[6] : PROBABILITY_FORMAT_HOLDER.get().format(probability);
    }

    @Override
    public RnaStructure clone() {
        List<RnaStructureElement> elementsClone = new ArrayList<RnaStructureElement>(atomicStructureElements.size());
        for (int i = 0, n = atomicStructureElements.size(); i < n; i++) {
            RnaStructureElement decoratorToUndecorate = atomicStructureElements.get(i);
            AtomicRnaStructureElement elementToCopy;
            if (decoratorToUndecorate instanceof MultiLoopMinimumRnaStructureElementDecorator) {
                elementToCopy = ((MultiLoopMinimumRnaStructureElementDecorator)decoratorToUndecorate).getInner();
            }
            else {
                elementToCopy = (AtomicRnaStructureElement)decoratorToUndecorate;
            }
            elementsClone.add((AtomicRnaStructureElement)elementToCopy.clone());
        }
        RnaStructure clone = new RnaStructure(name, pairing.clone(), elementsClone, (Date)timeStamp.clone(), serialNumber);
        clone.structureAnnotations.addAll(structureAnnotations);
        clone.setProbability(probability);
        for (Map.Entry<String, AffineTransform[]> entry : layoutInfoMap.entrySet()) {
            AffineTransform[] srcLayout = entry.getValue();
            clone.layoutInfoMap.put(entry.getKey(), srcLayout == null ? null : srcLayout.clone());
        }
        return clone;
    }
}
