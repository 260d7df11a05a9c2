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

import lombok.SneakyThrows;

/**
 * A secondary structure, containing the set of bonds within a single RNA or DNA molecule
 * (interactions between multiple molecules are not supported).
 * Each base (nucleotide) can participate in at most one intramolecular bond.
 */
public final class RnaStructure implements Replaceable, CloneableAnnotation, SizeEstimateable {

    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = 3193760182511703719L;

    /**
     * The unit of energy.
     */
    public static final String ENERGY_UNIT = String.valueOf("kcal/mol");

    /**
     * The measure of energy used in the unit.
     */
    public static final String ENERGY_MEASURE = String.valueOf("\u0394G");


    /**
     * Feature types that can possibly be used for annotation the structure.
     */
    public static final Set<String> FEATURE_TYPES = initializeFeatureTypes();

    /**
     * Creates the set of feature-types that can be used for annotation the structure.
     * @return A set of feature types that can be used for annotating the structure
     */
    private static Set<String> initializeFeatureTypes() {
        Set<String> set = new HashSet<String>(5);
        set.add(FeatureTypes.STEM);
        set.add(FeatureTypes.MULTILOOP);
        set.add(FeatureTypes.INTERIOR_LOOP);
        set.add(FeatureTypes.BULGE);
        set.add(FeatureTypes.HAIRPIN_LOOP);
        // The set is read-only, so the shared constant cannot be altered.
        return Collections.unmodifiableSet(set);
    }

    /**
     * The ThreadLocal for the format to use for energy.
     */
    private static final ThreadLocal<NumberFormat> ENERGY_FORMAT_HOLDER = new ThreadLocal<NumberFormat>() {
        protected NumberFormat initialValue() {
            // NumberFormat instances are not thread-safe, hence one per thread. The "0.0" pattern,
            // giving one decimal, is applied only when the locale returns a DecimalFormat.
            NumberFormat format = NumberFormat.getNumberInstance();
            if (format instanceof DecimalFormat) {
                ((DecimalFormat)format).applyPattern("0.0");
            }
            return format;
        }
    };

    /**
     * The format to use for probability.
     */
    private static final ThreadLocal<NumberFormat> PROBABILITY_FORMAT_HOLDER = new ThreadLocal<NumberFormat>() {
        protected NumberFormat initialValue() {
            // There is one instance per thread, as for the energy format.
            return new DecimalAndExponentFormat(1e-2);
        }
    };


    /**
     * The DateFormat used for formatting dates in {@link #getDescription()} when a {@link Date} has to be formatted.
     */
    private static final ThreadLocal<DateFormat> DATE_FORMAT_HOLDER = new ThreadLocal<DateFormat>() {
        protected DateFormat initialValue() {
            // DateFormat is not thread-safe either; this uses the default locale and style.
            return DateFormat.getDateTimeInstance();
        }
    };


    /**
     * A {@link ImmutableTreeNode.UiProvider} to enrich with sequence information.
     */
    private static final class SequenceUiProvider implements ImmutableTreeNode.UiProvider {

        /**
         * The sequence providing context about the element.
         */
        private Sequence sequence;

        /**
         * Sets the sequence providing context about the elements.
         * @param sequence The sequence.
         */
        public void setSequence(Sequence sequence) {
            this.sequence = sequence;
        }

        public String getText(ImmutableTreeNode node) {

            String result = ((RnaStructureElement)node.getValue()).getEnergyContributionDescription(sequence);

            // Only the first line of the description is used as node text.
            int firstLineEnd = result.indexOf(Platform.getLineSeparator());
            if (firstLineEnd >= 0) {
                result = result.substring(0, firstLineEnd);
            }

            return result;
        }

        public Icon getClosedIcon(ImmutableTreeNode node) {
            return ((RnaStructureElement)node.getValue()).getIcon();
        }

        public Icon getLeafIcon(ImmutableTreeNode node) {
            return ((RnaStructureElement)node.getValue()).getIcon();
        }

        public Icon getOpenIcon(ImmutableTreeNode node) {
            return ((RnaStructureElement)node.getValue()).getIcon();
        }
    }

    /**
     * The {@link SequenceUiProvider} used for tree nodes.
     */
    private final transient SequenceUiProvider treeNodeUiProvider = new SequenceUiProvider();

    /**
     * The name of the structure.
     */
    private String name;

    /**
     * The date/time of creation of this structure.
     */
    private Date timeStamp;

    /**
     * A serial number to differentiate RNA structures created at the same time (this is very unlikely to occur,
     * but we do not want to risk id collision).
     */
    private int serialNumber;

    /**
     * An array indicating where each base (nucleotide) is paired with another base (if it is paired).
     * The value is -1 if the element at the corresponding position is not paired.
     * Otherwise it is the position of the element it is paired with.
     */
    private int[] pairing;

    /**
     * The full list of {@link RnaStructureElement}s explaining the structure.
     * The atomic elements in this structure should be {@link com.zalvevio.data.Replaceable}.
     */
    private List<RnaStructureElement> atomicStructureElements;

    /**
     * The probability of the structure.
     * {@link Double#NaN} indicates that it has not been calculated.
     */
    private double probability = Double.NaN;

    /**
     * A map that connects layout strategies with layout information.
     * Can be null if that part of this interface is not needed.
     */
    private Map<String, AffineTransform[]> layoutInfoMap;

    /**
     * List of annotations for the structure.
     */
    private List<RnaStructureAnnotation> structureAnnotations = new ArrayList<RnaStructureAnnotation>();


    /* Below here are transient values - that is, they are used for providing better access to obtain
     * the structure, but are derived from the above values and can be recreated as needed (possibly using
     * {@link #initTransientData()}.
     */


    /**
     * An array of size {@link #getLength()} * 2 + 1 which for each index holds the RNA structure elements
     * that is "prime" in determining the state of that location.
     * If two base pairs (home or end) are co-located (see {@link Colocation}) then the first of the two
     * (inner or outer depending on index) is prime.
     */
    private transient RnaStructureElement[] structure;

    /**
     * An array of size {@link #getLength()} holding the most relevant {@link ProbabilityAwareRnaStructureElement} at each position.
     * If for some reason (configuration) no element provides a probability estimate at some position,
     * the array must be {@code null} at this position.
     */
    private transient RnaStructureElement[] probabilityProviders;

    /**
     * The list of all stems of this {@link RnaStructure}.
     */
    private transient List<StemBasePairsRnaStructureElement> stems;

    /**
     * The list of all multi-loops of this {@link RnaStructure}.
     */
    private transient List<MultiLoopArcsRnaStructureElement> multiLoops;

    /**
     * The total energy of the structure.
     */
    private transient int totalEnergy;

    /**
     * The maximum nesting depth of the stems of the structure.
     */
    private transient int maxNestingDepth;

    /**
     * The root of the tree representing the structure
     */
    private transient ImmutableTreeNode root;


    /**
     * Create a new {@link RnaStructure} from the given data.
     *
     * @param name a human-readable name for the {@link RnaStructure}.
     * @param pairing the base-pairing of the base pairs in the {@link RnaStructure}.
     * @param structureElements a {@link List} of {@link RnaStructureElement}s explaining the structure.
     * @param timeStamp the date/time of creation of this {@link RnaStructure}.
     * @param serialNumber a serial number differentiating RNA structures created at the same time.
     */
    public RnaStructure(String name, int[] pairing, List<RnaStructureElement> structureElements, Date timeStamp, int serialNumber) {
        this.name = name;
        this.timeStamp = timeStamp;
        this.serialNumber = serialNumber;
        // The pairing and the element list are copied, so later changes by the caller do not reach
        // this structure. The elements themselves are shared.
        this.pairing = pairing.clone();
        this.atomicStructureElements = new ArrayList<RnaStructureElement>(structureElements);
        this.layoutInfoMap = new HashMap<String, AffineTransform[]>();

        // filter out colocations
        Set<BasePairRnaStructureElement> basePairs = new LinkedHashSet<BasePairRnaStructureElement>();
        // Duplicates by equals are dropped, keeping the first occurrence and the list order. This
        // must happen before initTransientData runs.
        for (Iterator<RnaStructureElement> it = atomicStructureElements.iterator(); it.hasNext();) {
            RnaStructureElement element = it.next();
            if (element instanceof BasePairRnaStructureElement) {
                BasePairRnaStructureElement basePair = (BasePairRnaStructureElement)element;
                if (basePairs.contains(basePair)) {
                    it.remove();
                } else {
                    basePairs.add(basePair);
                }
            }
        }

        initTransientData();
    }


    /**
     * Adds the given annotation to the structure.
     * @param annotation The annotation.
     */
    public void addStructureAnnotation(RnaStructureAnnotation annotation) {
        this.structureAnnotations.add(annotation);
    }

    /**
     * Gets an unmodifiable list of the annotations for the structure (see {@link #addStructureAnnotation}).
     * @return An unmodifiable list of the annotations for the structure.
     */
    @SuppressWarnings("unused")
    public List<RnaStructureAnnotation> getStructureAnnotations() {
        return Collections.unmodifiableList(structureAnnotations);
    }


    /**
     * Initializes the transient data for this {@link RnaStructure}.
     */
    private void initTransientData() {
        // The array interleaves gaps and residues. Even index 2p is the gap before residue p, and
        // odd index 2r+1 is residue r. For a length of 3 that gives 7 slots: gaps at 0, 2, 4 and
        // 6, residues at 1, 3 and 5.
        structure = new RnaStructureElement[2 * getLength() + 1];
        probabilityProviders = new RnaStructureElement[getLength()];
        RnaStructureElement[] structureUnique = new RnaStructureElement[2 * getLength() + 1];
        totalEnergy = 0;

        // first handle colocations so they are prioritized
        for (int i = 0, n = atomicStructureElements.size(); i < n; i++) {
            // Energy is summed over every element, colocated or not, and before any multi-loop
            // element is wrapped. The total is therefore the plain sum of the stored
            // contributions.
            RnaStructureElement element = atomicStructureElements.get(i);
            totalEnergy += element.getEnergyContribution();

            // Colocations are registered in this first pass so they come ahead of the other
            // elements that share their slots. Replacing an entry with set() keeps the list size,
            // so the index loop stays valid. The second pass and the tree see the wrapped element;
            // writeReplace and clone unwrap it again.
            if (element instanceof Colocation) {
                element.addReferenceToStructureLists(structure, structureUnique, probabilityProviders);

            } else if (element instanceof MultiLoopMinimumRnaStructureElement) {
                // fake a closing contribution
                atomicStructureElements.set(i, new MultiLoopMinimumRnaStructureElementDecorator(this,
                        (MultiLoopMinimumRnaStructureElement)element));
            }
        }

        // add the remaining elements
        for (int i = 0, n = atomicStructureElements.size(); i < n; i++) {
            // The second pass registers everything that is not a colocation, including the
            // decorators installed above, after all colocations.
            RnaStructureElement element = atomicStructureElements.get(i);
            if (!(element instanceof Colocation)) {
                element.addReferenceToStructureLists(structure, structureUnique, probabilityProviders);
            }
        }

        // The tree is built in one forward pass over structureUnique.
        root = createTree(Arrays.asList(structureUnique).listIterator());
        stems = new ArrayList<StemBasePairsRnaStructureElement>();
        multiLoops = new ArrayList<MultiLoopArcsRnaStructureElement>();
        // The lists are filled in pre-order of the tree and then frozen, so getStems and
        // getMultiLoops hand out read-only views.
        maxNestingDepth = findStemsAndMultiLoopsAndMaxNestingDepth(root, stems, multiLoops);
        stems = Collections.unmodifiableList(stems);
        multiLoops = Collections.unmodifiableList(multiLoops);

        // ensure that the multi-loops replaces the complex ones, not the (generic) multi-loop contribution
        for (int i = 0, n = multiLoops.size(); i < n; i++) {
            // Multi-loops are registered after all atoms and with null for the probability array.
            // They can therefore not touch the probability providers the atoms set.
            MultiLoopArcsRnaStructureElement multiLoop = multiLoops.get(i);
            multiLoop.addReferenceToStructureLists(structure, structureUnique, null);
        }
    }


    /**
     * Returns an estimated size of the {@link RnaStructure} in bytes.
     *
     * @return the estimated size of the {@link RnaStructure} in bytes.
     */
    public int getEstimatedSizeInBytes() {
        // Example: length 100, 50 elements and one layout strategy give 7 + 3 * 50 = 157 objects,
        // 100 ints and 201 + 100 = 301 references.
        int result = SizeUnit.OBJECTS.toBytes(7); // this, name, pairing, atomicStructureElements, probabilityProviders, structure, layoutInfoMap
        result += SizeUnit.INTS.toBytes(this.pairing.length);
        result += SizeUnit.REFERENCES.toBytes(this.structure.length + this.probabilityProviders.length);
        result += SizeUnit.OBJECTS.toBytes((2 + this.layoutInfoMap.size()) * atomicStructureElements.size());
        return result;
    }


    /**
     * Gets the position of the nucleotide related to an index of an element.
     * @param index The index.
     * @return The position.
     */
    private int getPositionFromIndex(int index) {
        // Both 4 (the gap before residue 2) and 5 (residue 2) map to position 2.
        return index / 2;
    }

    /**
     * Gets the index a position with the nucleotide.
     * @param residuePosition The position.
     * @return The index.
     */
    private int getIndexFromResiduePosition(int residuePosition) {
        return residuePosition * 2 + 1;
    }

    /**
     * Gets the index of a position in-between nucleotides.
     * @param position The position.
     * @return The index.
     */
    private int getIndexFromPosition(int position) {
        return position * 2;
    }

    /**
     * Finds the stems and multi loops directly and indirectly contained within the given
     * node and adds them to the given lists.
     * @param node The node on which the stems shall be searched.
     * @param stems A {@link List} in which found stems will be added.
     * @param multiLoops A {@link List} in which found multi loops will be added.
     * @return The maximum nesting depth of the stems found below and at the node.
     */
    private int findStemsAndMultiLoopsAndMaxNestingDepth(ImmutableTreeNode node,
            List<StemBasePairsRnaStructureElement> stems, List<MultiLoopArcsRnaStructureElement> multiLoops) {

        // The result is 0 when no stem lies under the node; multi-loops add no depth of their own.
        int maxNestingDepth = 0;

        Object value = node.getValue();
        if (value instanceof StemBasePairsRnaStructureElement) {
            stems.add((StemBasePairsRnaStructureElement)value);
            maxNestingDepth = ((StemBasePairsRnaStructureElement)value).getNestingDepth();
        } else if (value instanceof MultiLoopArcsRnaStructureElement) {
            multiLoops.add((MultiLoopArcsRnaStructureElement)value);
        }
        
        for (Enumeration<ImmutableTreeNode> e = node.children(); e.hasMoreElements();) {
            maxNestingDepth = Math.max(maxNestingDepth, findStemsAndMultiLoopsAndMaxNestingDepth(
                    e.nextElement(), stems, multiLoops));
        }

        return maxNestingDepth;
    }


    /**
     * Adds annotations to the given sequence in the form of {@link Feature}s.
     * The sequence should normally be the same as the one used for forming the structure.
     *
     * @param sequence the sequence.
     * @param types the feature types to add as annotations.
     */
    public void addAnnotations(Sequence sequence, Set<String> types) {
        // With no types requested nothing is added to the sequence.
        if (types.isEmpty()) {
            return;
        }

        // Atomic elements come first, then stems, then multi-loops. Each matching element yields
        // one feature, and the note carries the structure's total energy rather than the
        // element's.
        Iterator<RnaStructureElement> it = Comprehension.flatten(atomicStructureElements, stems, multiLoops);
        while (it.hasNext()) {
            RnaStructureElement element = it.next();
            String featureType = element.getFeatureType();
            if (types.contains(featureType)) {
                Feature feature = new Feature(featureType, element.getRegion(), featureType);
                feature.setAnnotation("note", "Part of secondary structure '" + getName() + "' with "
                        + formatEnergy(totalEnergy));
                sequence.addFeature(feature);
            }
        }
    }


    /**
     * Returns the human-readable name of the {@link RnaStructure}.
     *
     * @return the human-readable name of the {@link RnaStructure}.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Returns the date/time of when this {@link RnaStructure} was created.
     *
     * @return the date/time of when this {@link RnaStructure} was created.
     */
    public Date getTimeStamp() {
        // Date is mutable, so a copy is returned.
        return new Date(timeStamp.getTime());
    }

    /**
     * Returns the serial number differentiating RNA structures created at the same time.
     *
     * @return the serial number differentiating RNA structures created at the same time.
     */
    public int getSerialNumber() {
        return serialNumber;
    }

    /**
     * Returns a unique id built from the {@link #getTimeStamp() timestamp} and {@link #getSerialNumber() serial number}.
     *
     * @return a unique id built from the {@link #getTimeStamp() timestamp} and {@link #getSerialNumber() serial number}.
     */
    public String getID() {
        // A time of 1000 ms and serial 3 give "1000-3". The id is only as unique as that pair of
        // values.
        return String.valueOf(timeStamp.getTime()) + '-' + String.valueOf(serialNumber);
    }

    /**
     * Indicates if two {@link RnaStructure}s are identical.
     * Identity is indicated by the {@link RnaStructure}s having the same {@link #getTimeStamp() timestamp}
     * and {@link #getSerialNumber() serial number}.
     *
     * @param obj the other {@link RnaStructure}.
     * @return {@code true} if two {@link RnaStructure}s are identical.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof RnaStructure)) {
            return false;
        }

        RnaStructure other = (RnaStructure) obj;
        // Identity rests on timestamp and serial number only; name, pairing and elements are
        // ignored. hashCode uses the same two fields.
        return other.timeStamp.equals(timeStamp)
                && other.serialNumber == serialNumber;
    }

    public int hashCode() {
        int result = 31;
        result = 19 * result + timeStamp.hashCode();
        result = 19 * result + serialNumber;
        return result;
    }


    /**
     * Returns a human-readable description of the {@link RnaStructure}.
     *
     * @return a human-readable description of the {@link RnaStructure}.
     */
    public String getDescription() {
        return "Secondary structure" + Platform.getLineSeparator() +
            formatEnergy(totalEnergy) + Platform.getLineSeparator() +
            "Probability: " + formatProbability(this.probability) + Platform.getLineSeparator() +
            "Created on " + DATE_FORMAT_HOLDER.get().format(timeStamp);
    }


    /**
     * Renames the structure.
     *
     * @param sequence the sequence on which the structure occurs.
     * @param newName the new name.
     */
    public void rename(final Sequence sequence, String newName) {
        final String oldName = name;
        this.name = newName;
        // Each undo or redo swaps the stored name with the current one, which is why redo can
        // reuse undo.
        sequence.postEdit(new ClcUndoableEdit(sequence) {
            private static final long serialVersionUID = 6386365417833559847L;
            private String undoRedoName = oldName;
            protected void performUndo() throws CannotRedoException {
                String tmp = undoRedoName;
                undoRedoName = RnaStructure.this.getName();
                RnaStructure.this.rename(sequence, tmp);
            }
            protected void performRedo() throws CannotRedoException {
                performUndo();
            }
        });

        sequence.setDirty(true);
        RnaStructureAnnotationTools.fireStructureRenamedEvent(sequence);
    }


    /**
     * Gets the layout information for the specified layout strategy.
     *
     * @param layoutStrategy the name of the layout strategy.
     * @return the layout information for the specified strategy.
     */
    public AffineTransform[] getLayoutInfo(String layoutStrategy) {
        return layoutInfoMap.get(layoutStrategy);
    }

    /**
     * Sets the layout information for a specified layout strategy.
     *
     * @param sequence the sequence that the structure is attached to.
     * @param layoutStrategy the layout strategy.
     * @param newLayoutInfo the layout information for the strategy.
     */
    public void setLayoutInfo(final Sequence sequence, final String layoutStrategy, AffineTransform[] newLayoutInfo) {
        // Undo and redo swap the stored array with the current one. Undoing the first assignment
        // for a strategy stores null under the key rather than removing it.
        final AffineTransform[] oldLayoutInfo = layoutInfoMap.get(layoutStrategy);
        layoutInfoMap.put(layoutStrategy, newLayoutInfo);
        sequence.postEdit(new ClcUndoableEdit(sequence) {
            private static final long serialVersionUID = 2874758550349413540L;
            private AffineTransform[] undoRedoLayoutInfo = oldLayoutInfo;
            protected void performUndo() throws CannotRedoException {
                AffineTransform[] tmp = undoRedoLayoutInfo;
                undoRedoLayoutInfo = RnaStructure.this.getLayoutInfo(layoutStrategy);
                RnaStructure.this.setLayoutInfo(sequence, layoutStrategy, tmp);
            }
            protected void performRedo() throws CannotRedoException {
                performUndo();
            }
        });

        sequence.setDirty(true);
        RnaStructureAnnotationTools.fireStructureLayoutChangedEvent(sequence);
    }


    /**
     * Returns the number of bases (nucleotides) that secondary structure concerns.
     * Positions involved in the structure will always have a position that is smaller than this number.
     * Note that this is the same as the length of the sequence on which the structure occurs if
     * indeed it occurs on a sequence.
     *
     * @return the number of bases (nucleotides) that secondary structure concerns.
     */
    public int getLength() {
        return pairing.length;
    }

    /**
     * Returns {@code true} if the element at the given position in the structured sequence is paired.
     *
     * @param position the position in the structured sequence.
     * @return {@code true} if the element at the given position in the structured sequence is paired.
     */
    public boolean isPaired(int position) {
        return pairing[position] >= 0;
    }

    /**
     * Returns an unmodifiable list of the stems in the structure.
     *
     * @return an unmodifiable list of the stems in the structure.
     */
    public List<StemBasePairsRnaStructureElement> getStems() {
        return stems;
    }


    /**
     * Returns an unmodifiable list of the multi-loops in the structure.
     *
     * @return an unmodifiable list of the multi-loops in the structure.
     */
    public List<MultiLoopArcsRnaStructureElement> getMultiLoops() {
        return multiLoops;
    }


    /**
     * Gets the root node of the tree of the structure.
     * @return The root node of the tree.
     */
    public ImmutableTreeNode getTree() {
        return root;
    }


    /**
     * Defines which sequence is related to the tree of the structure in order
     * to get best result when calling {@link RnaStructureElement#getEnergyContributionDescription(Sequence)}
     * as {@link #getTree()} is called.
     * @param sequence The relevant sequence, e.g. which the structure is added on.
     */
    public void setSequenceContextForTreeUi(Sequence sequence) {
        treeNodeUiProvider.setSequence(sequence);
    }


    /**
     * Creates the tree of the structure.
     * @param atoms A list iterator which can be moved to the appropriate indices when
     * called. Those iterated are never moved backwards or to the middle.
     * @return The root node of the tree.
     */
    private ImmutableTreeNode createTree(final ListIterator<RnaStructureElement> atoms) {

        return new ImmutableTreeNode(null, new ImmutableTreeNode.NodeContentsFactory() {

            public List<ImmutableTreeNode> createChildren(ImmutableTreeNode parent) {
                List<ImmutableTreeNode> children = new ArrayList<ImmutableTreeNode>();
                // Null slots are skipped; the iterator only moves forward.
                while (atoms.hasNext()) {

                    RnaStructureElement atom = atoms.next();
                    if (atom == null) {
                        continue;
                    }

                    if (atom instanceof BasePairRnaStructureElement) {
                        BasePairRnaStructureElement basePair = (BasePairRnaStructureElement)atom;
                        // Top-level stems start at nesting depth 0. The stem reads the atoms
                        // inside the pair from the same iterator.
                        children.add(createTreeFromStem(0, parent, basePair, atoms));
                        // if another element is colocated with the base pair, find it
                        handleColocatedElements(atoms, parent, children, basePair);

                    } else {
                        children.add(new ImmutableTreeNode(parent, atom, treeNodeUiProvider));
                    }
                }
                return children;
            }

            /**
             * Creates nodes for colocated elements.
             * @param atoms The atoms.
             * @param parent The parent of the nodes.
             * @param children The children/addition list of the parent.
             * @param basePair The base-pair used for getting colocated elements.
             */
            private void handleColocatedElements(final ListIterator<RnaStructureElement> atoms,
                    ImmutableTreeNode parent, List<ImmutableTreeNode> children, BasePairRnaStructureElement basePair) {

                for (Iterator it = basePair.getColocatedElements().iterator(); it.hasNext();) {
                    Colocatable element = (Colocatable)it.next();
                    if (element instanceof CoaxialInteractionRnaStructureElement) {
                        CoaxialInteractionRnaStructureElement coax = (CoaxialInteractionRnaStructureElement)element;
                        // A coaxial interaction is added only from the base pair where its first
                        // pair starts, so it is listed once even when several base pairs report
                        // it.
                        if (coax.getFirstPairStart() == basePair.getFirstPosition()) {
                            children.add(
                                    new ImmutableTreeNode(parent, coax, treeNodeUiProvider));
                        }
                    } else if (element instanceof TerminalNonGCBasePairRnaStructureElement) {
                        // Terminal non-GC pairs are listed beside the stem at this level.
                        children.add(
                                new ImmutableTreeNode(parent, element, treeNodeUiProvider));
                    }
                }
            }

            public Object createValue(ImmutableTreeNode parent, List<ImmutableTreeNode> children) {
                return RnaStructure.this;
            }
        }, new ImmutableTreeNode.UiProvider() {
            public String getText(ImmutableTreeNode node) {
                return "Elements of structure '" + getName() + "': " + formatEnergy(totalEnergy);
            }
            public Icon getClosedIcon(ImmutableTreeNode node) {
                return getIcon();
            }
            public Icon getLeafIcon(ImmutableTreeNode node) {
                return getIcon();
            }
            public Icon getOpenIcon(ImmutableTreeNode node) {
                return getIcon();
            }
        });

    }

    /**
     * Creates a tree from the stem in which the given {@link BasePairRnaStructureElement} is an element.
     * @param nestingDepth The nesting depth of the start of the stem.
     * @param stemParent The stem parent node.
     * @param basePair The base-pair is an element of the stem.
     * @param atoms Atoms starting with the one succeeding the given base-pair, i.e. c in
     *      <blockquote>S(a(b(c
     *                        d)
     *                      e)s)t</blockquote>
     * @return The root node of the tree.
     */
    private ImmutableTreeNode createTreeFromStem(final int nestingDepth, ImmutableTreeNode stemParent,
            final BasePairRnaStructureElement basePair, final ListIterator<RnaStructureElement> atoms) {

        return new ImmutableTreeNode(stemParent, new ImmutableTreeNode.NodeContentsFactory() {
            public List<ImmutableTreeNode> createChildren(ImmutableTreeNode parent) {
                return createChildrenOfStemTree(nestingDepth, parent, basePair, atoms);
            }
            public Object createValue(ImmutableTreeNode parent, List<ImmutableTreeNode> children) {

                // A stem is a connector when one of its children is a multi-loop, and terminal
                // otherwise.
                for (Iterator<ImmutableTreeNode> it = children.iterator(); it.hasNext();) {
                    if (it.next().getValue() instanceof MultiLoopSubRnaStructureElement) {
                        return new ConnectorStemSubRnaStructureElement(basePair);
                    }
                }

                return new TerminalStemSubRnaStructureElement(basePair);
            }

        }, treeNodeUiProvider);

    }


    /**
     * Creates the children of a stem.
     * @param nestingDepth The nesting depth of the start of the stem.
     * @param stemParent The stem parent node.
     * @param basePair The base-pair is an element of the stem.
     * @param atoms Atoms starting with the one succeeding the given base-pair, i.e. c in
     *      <blockquote>S(a(b(c
     *                        d)
     *                      e)s)t</blockquote>
     * @return The list of tree node of the children of the stem.
     */
    private List<ImmutableTreeNode> createChildrenOfStemTree(final int nestingDepth, ImmutableTreeNode stemParent,
            final BasePairRnaStructureElement basePair, final ListIterator<RnaStructureElement> atoms) {

        final LinkedList<ImmutableTreeNode> childrenOfStemTree = new LinkedList<ImmutableTreeNode>();

        ImmutableTreeNode stemBasePairs = new ImmutableTreeNode(stemParent, new ImmutableTreeNode.NodeContentsFactory() {
            private final List<BasePairRnaStructureElement> innerBasePairs = new ArrayList<BasePairRnaStructureElement>();
            // The energy starts at the outer pair's contribution. It collects the inner pairs
            // while the children are created and the stacking children in createValue.
            private int energy = basePair.getEnergyContribution();

            public List<ImmutableTreeNode> createChildren(ImmutableTreeNode parent) {

                List<ImmutableTreeNode> basePairChildren = new ArrayList<ImmutableTreeNode>();

                // if another element is colocated with the base pair, find it
                handleColocatedElements(nestingDepth, atoms, parent, basePair);

                // The scan stops once the next slot lies at or past the pair's last position. At
                // the end of the iterator nextIndex() is 2L+1, whose position L exceeds every last
                // position, so next() is never called past the end.
                while (getPositionFromIndex(atoms.nextIndex()) < basePair.getLastPosition()) {
                    RnaStructureElement atom = atoms.next();
                    if (atom == null) {
                        continue;
                    }

                    // Inner base pairs are folded into this stem instead of getting nodes of their
                    // own, and their energy is added to the stem's.
                    if (atom instanceof BasePairRnaStructureElement) {
                        BasePairRnaStructureElement innerBasePair = (BasePairRnaStructureElement)atom;
                        innerBasePairs.add(innerBasePair);
                        energy += innerBasePair.getEnergyContribution();

                        // if another element is colocated with the base pair, find it
                        handleColocatedElements(nestingDepth, atoms, parent, innerBasePair);

                    } else if (atom instanceof StackingRnaStructureElement) {
                        // Stackings become children of the base-pairs node. Any other element met
                        // inside the stem becomes a sibling of that node in childrenOfStemTree.
                        basePairChildren.add(new ImmutableTreeNode(parent, atom, treeNodeUiProvider));
                    } else {
                        childrenOfStemTree.add(
                                new ImmutableTreeNode(parent, atom, treeNodeUiProvider));
                    }
                }

                return basePairChildren;
            }

                /**
                 * Creates nodes for colocated elements.
                 * @param atoms The atoms.
                 * @param parent The parent of the nodes.
                 * @param basePair The base-pair used for getting colocated elements.
                 */
                private void handleColocatedElements(int nestingDepth, final ListIterator<RnaStructureElement> atoms,
                        ImmutableTreeNode parent, BasePairRnaStructureElement basePair) {

                    for (Iterator it = basePair.getColocatedElements().iterator(); it.hasNext();) {
                        Colocatable element = (Colocatable)it.next();
                        // A colocated multi-loop decorator means this pair closes a multi-loop.
                        // Its subtree is one level deeper and reads atoms from the shared iterator
                        // before the stem scan continues.
                        if (element instanceof MultiLoopMinimumRnaStructureElementDecorator) {
                            childrenOfStemTree.add(
                                    createTreeFromMultiLoop(nestingDepth + 1, parent, basePair, atoms));
                        }
                    }
                }

            public Object createValue(ImmutableTreeNode parent, List<ImmutableTreeNode> children) {

                for (Iterator<ImmutableTreeNode> it = children.iterator(); it.hasNext();) {
                    ImmutableTreeNode child = it.next();
                    energy += ((RnaStructureElement)child.getValue()).getEnergyContribution();
                }

                return new StemBasePairsRnaStructureElement(nestingDepth, energy, basePair, innerBasePairs);
            }

        }, treeNodeUiProvider);

        // The base-pairs node goes first, ahead of the elements appended to childrenOfStemTree
        // while its children were created.
        childrenOfStemTree.add(0, stemBasePairs);

        return childrenOfStemTree;
    }


    /**
     * Creates a tree from a multi loop which contains the given {@link BasePairRnaStructureElement}.
     * @param nestingDepth The nesting depth of the start of the loop.
     * @param loopParent The loop parent node.
     * @param basePair The base-pair is an element of the loop.
     * @param atoms Atoms starting with the one succeeding the given base-pair, i.e. c in
     *      (a..ag>>bbb(c
     * @return The root node of the tree.
     */
    private ImmutableTreeNode createTreeFromMultiLoop(final int nestingDepth, ImmutableTreeNode loopParent,
            final BasePairRnaStructureElement basePair, final ListIterator<RnaStructureElement> atoms) {

        return new ImmutableTreeNode(loopParent, new ImmutableTreeNode.NodeContentsFactory() {
            public List<ImmutableTreeNode> createChildren(ImmutableTreeNode parent) {
                return createChildrenOfMultiLoopTree(nestingDepth, parent, basePair, atoms);
            }
            public Object createValue(ImmutableTreeNode parent, List<ImmutableTreeNode> children) {

                return new MultiLoopSubRnaStructureElement(basePair);
            }

        }, treeNodeUiProvider);

    }


    /**
     * Creates the children of a multi-loop.
     * @param nestingDepth The nesting depth of the start of the loop.
     * @param loopParent The loop parent node.
     * @param basePair The base-pair is an element of the loop.
     * @param atoms Atoms starting with the one succeeding the given base-pair, i.e. c in
     *      (a..ag>>bbb(c
     * @return The list of tree node of the children of the loop.
     */
    private List<ImmutableTreeNode> createChildrenOfMultiLoopTree(final int nestingDepth,
            final ImmutableTreeNode loopParent, final BasePairRnaStructureElement basePair,
            final ListIterator<RnaStructureElement> atoms) {

        final MultiLoopMinimumRnaStructureElementDecorator loop = basePair.getOpenedMultiLoop();
        final MultiLoopBasePairRnaStructureElement loopOpenHelix = basePair.getOpenedHelix();

        final List<ImmutableTreeNode> childrenOfMultiLoopTree = new LinkedList<ImmutableTreeNode>();
        // the multi-loop elements appear in a different order
        final List<ImmutableTreeNode> childrenOfMultiLoopHelicesTree = new ArrayList<ImmutableTreeNode>();
        final List<MultiLoopBasePairRnaStructureElement> helicesOpened = new ArrayList<MultiLoopBasePairRnaStructureElement>();
        final List<MultiLoopMinimumRnaStructureElementDecorator> nestedLoops = new ArrayList<MultiLoopMinimumRnaStructureElementDecorator>();

        ImmutableTreeNode multiLoopArcs = new ImmutableTreeNode(loopParent, new ImmutableTreeNode.NodeContentsFactory() {

            public List<ImmutableTreeNode> createChildren(ImmutableTreeNode parent) {

                // The opening helix is recorded before the helices of inner pairs, which follow in
                // position order. The loop and its opening helix also lead the helices node's
                // children.
                helicesOpened.add(loopOpenHelix);
                List<ImmutableTreeNode> children = new ArrayList<ImmutableTreeNode>();
                childrenOfMultiLoopHelicesTree.add(
                        new ImmutableTreeNode(parent, loop, treeNodeUiProvider));
                childrenOfMultiLoopHelicesTree.add(
                        new ImmutableTreeNode(parent, loopOpenHelix, treeNodeUiProvider));

                // if another element is colocated with the base pair, find it
                handleColocatedElements(nestingDepth, atoms, parent, children, basePair);

                while (getPositionFromIndex(atoms.nextIndex()) < loop.getLastPosition()) {
                    RnaStructureElement atom = atoms.next();
                    if (atom == null) {
                        continue;
                    }

                    if (atom instanceof BasePairRnaStructureElement) {
                        BasePairRnaStructureElement innerBasePair = (BasePairRnaStructureElement)atom;
                        // An inner pair that opens another multi-loop is recorded as nested. One
                        // that opens a helix starts a stem at the same depth, and that stem reads
                        // the atoms inside it from the shared iterator.
                        if (innerBasePair.getOpenedMultiLoop() != null) {
                            nestedLoops.add(innerBasePair.getOpenedMultiLoop());
                        }
                        if (innerBasePair.getOpenedHelix() != null) {
                            MultiLoopBasePairRnaStructureElement helixOpened = innerBasePair.getOpenedHelix();
                            helicesOpened.add(helixOpened);
                            childrenOfMultiLoopHelicesTree.add(
                                    new ImmutableTreeNode(parent, helixOpened, treeNodeUiProvider));
                            childrenOfMultiLoopTree.add(
                                    createTreeFromStem(nestingDepth, parent, innerBasePair, atoms));
                        }

                        // if another element is colocated with the base pair, find it
                        handleColocatedElements(nestingDepth, atoms, parent, children, innerBasePair);

                    } else {
                        children.add(new ImmutableTreeNode(parent, atom, treeNodeUiProvider));
                    }
                }

                return children;
            }

            /**
             * Creates nodes for colocated elements.
             * @param atoms The atoms.
             * @param parent The parent of the nodes.
             * @param children The children/addition list of the parent.
             * @param basePair The base-pair used for getting colocated elements.
             */
            private void handleColocatedElements(int nestingDepth, final ListIterator<RnaStructureElement> atoms,
                    ImmutableTreeNode parent, List<ImmutableTreeNode> children, BasePairRnaStructureElement basePair) {

                for (Iterator it = basePair.getColocatedElements().iterator(); it.hasNext();) {
                    Colocatable element = (Colocatable)it.next();
                    if (element instanceof CoaxialInteractionRnaStructureElement) {
                        CoaxialInteractionRnaStructureElement coax = (CoaxialInteractionRnaStructureElement)element;
                        // As at top level, a coaxial interaction is listed only from the pair
                        // where its first pair starts.
                        if (coax.getFirstPairStart() == basePair.getFirstPosition()) {
                            childrenOfMultiLoopTree.add(
                                    new ImmutableTreeNode(parent, coax, treeNodeUiProvider));
                        }
                    } else if (element instanceof TerminalNonGCBasePairRnaStructureElement) {
                        childrenOfMultiLoopHelicesTree.add(
                                new ImmutableTreeNode(parent, element, treeNodeUiProvider));
                    }
                }
            }

            public Object createValue(ImmutableTreeNode parent, List<ImmutableTreeNode> children) {

                // The arcs energy sums only its own children, the non-base-pair atoms of the loop.
                // The loop contribution and the helices are counted under the helices node.
                int energy = 0;
                for (Iterator<ImmutableTreeNode> it = children.iterator(); it.hasNext();) {
                    ImmutableTreeNode child = it.next();
                    energy += ((RnaStructureElement)child.getValue()).getEnergyContribution();
                }

                return new MultiLoopArcsRnaStructureElement(energy, loop, helicesOpened, nestedLoops);
            }

        }, treeNodeUiProvider);

        ImmutableTreeNode multiLoopHelices = new ImmutableTreeNode(loopParent, new ImmutableTreeNode.NodeContentsFactory() {
            public List<ImmutableTreeNode> createChildren(ImmutableTreeNode parent) {
                // This list is filled while the arcs node creates its children. It only holds the
                // loop, its helices and the terminal non-GC pairs once that has happened.
                return childrenOfMultiLoopHelicesTree;
            }
            public Object createValue(ImmutableTreeNode parent, List<ImmutableTreeNode> children) {

                int energy = 0;
                for (Iterator<ImmutableTreeNode> it = children.iterator(); it.hasNext();) {
                    ImmutableTreeNode child = it.next();
                    energy += ((RnaStructureElement)child.getValue()).getEnergyContribution();
                }

                return new MultiLoopHelicesRnaStructureElement(energy, helicesOpened);
            }

        }, treeNodeUiProvider);

        childrenOfMultiLoopTree.add(0, multiLoopArcs);
        // Adding at index 0 twice leaves the helices node first and the arcs node second. The
        // stems and coaxial interactions found inside the loop follow them.
        childrenOfMultiLoopTree.add(0, multiLoopHelices);

        return childrenOfMultiLoopTree;
    }


    /**
     * Returns a {@link List} of {@link RnaStructureElement}s of the requested type that explain the energy of the structure.
     *
     * @param clazz the requested type of {@link RnaStructureElement}s.
     * @return a {@link List} of {@link RnaStructureElement}s of the requested class that explain the energy of the structure.
     */
    public <T extends RnaStructureElement> List<T> getElements(Class<T> clazz) {
        List<T> result = new ArrayList<T>();
        for (int i = 0, n = atomicStructureElements.size(); i < n; i++) {
            RnaStructureElement element = atomicStructureElements.get(i);
            if (clazz.isInstance(element)) {
                result.add(clazz.cast(element));
            }
        }
        return result;
    }


    /**
     * Returns {@code true} if the element at the given position in the
     * structured sequence matches, i.e. is paired with an element with a position
     * that is greater than the given position.
     * Will only return true if the position matches another element (see {@link #isPaired})
     * and the position is lesser than the matching position.
     *
     * @param position the position in the structured sequence.
     * @return {@code true} if the element at the given position in the
     * structured sequence matches, i.e. is paired with an element with a position
     * that is greater than the given position.
     */
    public boolean isOpeningMatch(int position) {
        // Unpaired positions hold -1, which is never greater than a valid position, so no separate
        // check is needed. For pairing {2, -1, 0}, position 0 is opening.
        return pairing[position] > position;
    }


    /**
     * Returns {@code true} if the element at the given position in the
     * structured sequence matches, i.e. is paired with an element with a position
     * that is lesser than the given position.
     * Will only return true if the position matches another element (see {@link #isPaired})
     * and the position is greater than the matching position.
     *
     * @param position the position in the structured sequence.
     * @return {@code true} if the element at the given position in the
     * structured sequence matches, i.e. is paired with an element with a position
     * that is lesser than the given position.
     */
    public boolean isClosingMatch(int position) {
        // The lower bound is needed because -1 is less than any position. In the example {2, -1,
        // 0}, position 2 is closing and position 1 is neither.
        return 0 <= pairing[position] && pairing[position] < position;
    }

    /**
     * Gets the index of the base/nucleotide opposite to the one in a base-pair
     * with the given index in the primary sequence.
     * @param position The position index in the primary sequence of the structured element.
     * @return The position index of the paired element, or a negative number if
     * the element is not paired.
     */
    public int getMatchPosition(int position) {
        return pairing[position];
    }


    /**
     * Returns the base-pairing in an array.
     * The base-pairing of an element is the position of the element it is paired with (if it is paired).
     * If the element is {@link #isPaired(int) unpaired}, the value in the array is -1.
     *
     * @return the base-pairing array (defensive copy).
     */
    public int[] getPairing() {
        return pairing.clone();
    }

    /**
     * The list of {@link RnaStructureElement}s explaining the structure.
     *
     * @return the list of atomic structure elements.
     */
    public List<RnaStructureElement> getAtomicStructureElements() {
        // This is the live list, including the decorators installed by initTransientData. Changes
        // to it are not reflected in the derived arrays or the tree.
        return atomicStructureElements;
    }


    /**
     * The maximum nesting depth of the structure.
     * @return The maximum nesting depth of the structure.
     */
    public int getMaxNestingDepth() {
        return maxNestingDepth;
    }


    /**
     * Returns the total energy of the structure.
     *
     * @return the total energy of the structure.
     */
    public int getEnergy() {
        return totalEnergy;
    }


    /**
     * Gets the most prime (right-most) structure element disregarding possible colocations.
     * @param pos The position/index of the structure element.
     * @param isBetweenResidues Indicating whether the index directly represents a position
     * between residues or whether the index represents a residue.
     * @return The most relevant structure element. Can be null if the position is not
     * included in a structure.
     */
    public RnaStructureElement getPrimeStructureElement(int pos, boolean isBetweenResidues) {
        // Between-residue positions run from 0 to getLength(), residue positions from 0 to
        // getLength() - 1. Each is mapped into the interleaved index: gap p at 2p, residue r at
        // 2r+1.
        return isBetweenResidues ?
                structure[getIndexFromPosition(pos)] :
                structure[getIndexFromResiduePosition(pos)];
    }


    /**
     * Returns the prime {@link RnaStructureElement} having the given region, or null of no such
     * element is found.
     *
     * @param region the region.
     * @return the prime {@link RnaStructureElement} having the given region, or null of no such
     * element is found.
     */
    public RnaStructureElement getPrimeStructureElement(Region region) {
        return getPrimeStructureElement(region, root);
    }

    /**
     * Returns the prime {@link RnaStructureElement} having the given region below the given node.
     * Null is returned of no such element is found.
     *
     * @param region the region.
     * @param treeNode the tree node to find the element below.
     * @return the prime {@link RnaStructureElement} having the given region below the given node.
     */
    private RnaStructureElement getPrimeStructureElement(Region region, ImmutableTreeNode treeNode) {
        Object value = treeNode.getValue();
        // The search is depth-first and pre-order, and the first node whose element has an equal
        // region wins.
        if (value instanceof RnaStructureElement && ((RnaStructureElement)value).getRegion().equals(region)) {
            return (RnaStructureElement)value;
        }
        for (Enumeration<ImmutableTreeNode> e = treeNode.children(); e.hasMoreElements();) {
            RnaStructureElement element = this.getPrimeStructureElement(region, e.nextElement());
            if (element != null) {
                return element;
            }
        }
        return null;
    }


    /**
     * Sets the probability of the structure.
     *
     * @param probability the probability, or {@link Double#NaN} if not calculated.
     */
    public void setProbability(double probability) {
        this. probability = probability;
    }

    /**
     * Returns the probability of the {@link RnaStructure}.
     *
     * @return the probability of the {@link RnaStructure}.
     */
    public double getProbability() {
        return probability;
    }

    /**
     * Gets the probability of a base/nucleotide matching another base/nucleotide in a base-pair
     * represented be element in the structure at the given position.
     * @param pos The position of the element in the structure.
     * @return The probability, or {@link Double#NaN} if no probability is
     * provided at this position.
     */
    public double getProbability(int pos) {
        // This is indexed by residue position directly, not by the interleaved index.
        RnaStructureElement element = this.probabilityProviders[pos];
        if (element == null) {
            return Double.NaN;
        }
        return element.getProbability();
    }

    /**
     * Gets the icon used in the tree of the sequence.
     * @return The icon.
     */
    public Icon getIcon() {
        return IconLoader.loadIcon("rna_structures/root.png");
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("RnaStructure[");
        for (int i = 0; i < pairing.length; i++) {
            // This gives dot-bracket notation, "(.)" for pairing {2, -1, 0}.
            sb.append(isPaired(i) ? isOpeningMatch(i) ? '(' : ')' : '.');
        }
        sb.append(", ");
        sb.append(atomicStructureElements);
        sb.append("]");
        return sb.toString();
    }


    /**
     * Called when reading from the input stream.
     */
    public RnaStructure() {
        // for serialization
    }

    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        RnaStructureValue value = (RnaStructureValue) o;
        this.name = value.name;
        this.timeStamp = value.timeStamp;
        this.serialNumber = value.serialNumber;
        // The fields take the deserialized objects as they are; everything transient is rebuilt
        // from them below.
        this.pairing = value.basePairs;
        this.atomicStructureElements = value.energyContributions;
        this.probability = value.probability;
        this.layoutInfoMap = value.layoutInfoMap;
        this.structureAnnotations = value.annotations;

        initTransientData();
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        RnaStructureValue value = new RnaStructureValue();
        value.name = name;
        value.timeStamp = timeStamp;
        value.serialNumber = serialNumber;
        value.basePairs = pairing;
        List<RnaStructureElement> elements = new ArrayList<RnaStructureElement>(atomicStructureElements);
        for (int i = 0, n = elements.size(); i < n; i++) {
            RnaStructureElement element = elements.get(i);
            // replace the complex multi-loop energy values with the standard ones
            if (element instanceof MultiLoopMinimumRnaStructureElementDecorator) {
                // The serialized form stores the plain multi-loop elements. restoreState calls
                // initTransientData, which wraps them again. Working on a copy leaves the live
                // list untouched.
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
     * Formats a value for energy with the unit but without the measure.
     * @param energyContribution The value for energy in 0.1 {@link #ENERGY_UNIT}.
     * @return The value of the energy as text followed by the unit, without the measure.
     */
    public static String formatEnergyValueAndUnitOnly(int energyContribution) {
        // The input is in tenths of kcal/mol: -123 gives "-12.3kcal/mol", with no space before the
        // unit and the decimal separator of the default locale.
        return ENERGY_FORMAT_HOLDER.get().format(energyContribution / 10.0) + ENERGY_UNIT;
    }


    /**
     * Formats the given energy contribution as an energy measure accompanied by its value and {@link #ENERGY_UNIT}.
     *
     * @param energyContribution the energy contribution (in 0.1 {@link #ENERGY_UNIT}).
     * @return the given energy contribution as an energy measure accompanied by its value and {@link #ENERGY_UNIT}.
     */
    public static String formatEnergy(int energyContribution) {
        // The same scale applies: 45 becomes 4.5 and is shown as "ΔG = 4.5kcal/mol".
        return formatEnergy(energyContribution / 10.0);
    }

    /**
     * Formats the given energy contribution as an energy measure accompanied by its value and {@link #ENERGY_UNIT}.
     *
     * @param energyContribution the energy contribution (in {@link #ENERGY_UNIT}).
     * @return the given energy contribution as an energy measure accompanied by its value and {@link #ENERGY_UNIT}.
     */
    public static String formatEnergy(double energyContribution) {
        return ENERGY_MEASURE + " = " + ENERGY_FORMAT_HOLDER.get().format(energyContribution) + ENERGY_UNIT;
    }


    /**
     * Formats the given probability value.
     *
     * @param probability the probability.
     * @return the given probability value as String.
     */
    public static String formatProbability(double probability) {
        // NaN marks "not calculated" and never reaches the formatter.
        return Double.isNaN(probability) ? "Not calculated" : PROBABILITY_FORMAT_HOLDER.get().format(probability);
    }


    @Override
    @SneakyThrows
    public RnaStructure clone() {
        // @SneakyThrows lets checked exceptions from the element clones propagate without a throws
        // clause.
        List<RnaStructureElement> clonedStructureElements = new ArrayList<RnaStructureElement>(atomicStructureElements.size());

        // clone the atomic elements, unwrapping decorated multi-loops
        for (int i = 0, n = atomicStructureElements.size(); i < n; i++) {
            RnaStructureElement element = atomicStructureElements.get(i);
            AtomicRnaStructureElement atomicElement;
            if (element instanceof MultiLoopMinimumRnaStructureElementDecorator) {
                // Decorators are unwrapped so the new structure's constructor can wrap the cloned
                // inner element with the clone as owner. Every other element must be an
                // AtomicRnaStructureElement, or the cast fails.
                atomicElement = ((MultiLoopMinimumRnaStructureElementDecorator)element).getInner();
            } else {
                atomicElement = (AtomicRnaStructureElement)element;
            }
            clonedStructureElements.add((AtomicRnaStructureElement) atomicElement.clone());
        }

        // The constructor filters colocated duplicates again and rebuilds all transient data for
        // the clone.
        RnaStructure clone = new RnaStructure(this.name, this.pairing.clone(), clonedStructureElements,
                (Date)this.timeStamp.clone(), this.serialNumber);
        // Annotations are shared with the original; only the list is new. Layout arrays are
        // copied, but the AffineTransform objects in them are shared.
        clone.structureAnnotations.addAll(structureAnnotations);
        clone.setProbability(this.probability);
        for (Map.Entry<String, AffineTransform[]> entry : this.layoutInfoMap.entrySet()) {
            AffineTransform[] value = entry.getValue();
            clone.layoutInfoMap.put(entry.getKey(), value == null ? null :  value.clone());
        }

        return clone;
    }

}
