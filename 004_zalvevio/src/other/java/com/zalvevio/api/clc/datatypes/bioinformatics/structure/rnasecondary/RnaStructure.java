/*
 * Holds one RNA secondary structure: a pairing array mapping each position to its partner or a
 * negative value, plus a list of energy-contribution elements. The constructor and restoreState
 * both end in initTransientData. That method sums energies and places elements into slot arrays
 * with two slots per position plus one. It then builds an ImmutableTreeNode hierarchy whose
 * factories all read one shared ListIterator over those slots, and walks that tree to collect
 * stems, multi-loops and the deepest nesting. Serialization goes through RnaStructureValue, with
 * multi-loop decorators unwrapped on the way out and rebuilt on the way in. Renames and layout
 * changes post undoable edits on the owning sequence. Energies are ints in tenths of kcal/mol.
 */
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

public final class RnaStructure implements Replaceable, CloneableAnnotation,
		SizeEstimateable {

	private static final long serialVersionUID = 3193760182511703719L;

	/**
	 * The unit is appended right after the number with no space, so formatEnergy(-34) yields "ΔG =
	 * -3.4kcal/mol", with the decimal separator taken from the default locale.
	 */
	public static final String ENERGY_UNIT = "kcal/mol".intern();

	
	public static final String ENERGY_MEASURE = "\u0394G".intern();
	
	
	/**
	 * Five feature type names, wrapped unmodifiable so callers cannot change this shared static
	 * set.
	 */
	public static final Set<String> FEATURE_TYPES = initializeFeatureTypes();
	
	
	/**
	 * The capacity of five matches the number of names added below.
	 */
	private static Set<String> initializeFeatureTypes() {
		Set<String> featureTypes = new HashSet<String>(5);
		featureTypes.add(FeatureTypes.STEM);
		featureTypes.add(FeatureTypes.MULTILOOP);
		featureTypes.add(FeatureTypes.INTERIOR_LOOP);
		featureTypes.add(FeatureTypes.BULGE);
		featureTypes.add(FeatureTypes.HAIRPIN_LOOP);
		return Collections.unmodifiableSet(featureTypes);
	}
	
	

	/**
	 * NumberFormat and DateFormat instances are not thread-safe, so each thread lazily gets its
	 * own through these ThreadLocals.
	 */
	private static final ThreadLocal<NumberFormat> ENERGY_FORMAT_HOLDER = new ThreadLocal<NumberFormat>() {
		protected NumberFormat initialValue() {
			NumberFormat format = NumberFormat.getNumberInstance();
			// The "0.0" pattern, which gives one decimal digit, is applied only when the locale's
			// instance is a DecimalFormat; otherwise that format's own defaults are used.
			if (format instanceof DecimalFormat) {
				((DecimalFormat) format).applyPattern("0.0");
			}
			return format;
		}
	};

	private static final ThreadLocal<NumberFormat> PROBABILITY_FORMAT_HOLDER = new ThreadLocal<NumberFormat>() {
		protected NumberFormat initialValue() {
			return new DecimalAndExponentFormat(.01);
		}
	};

	private static final ThreadLocal<DateFormat> DATE_FORMAT_HOLDER = new ThreadLocal<DateFormat>() {
		protected DateFormat initialValue() {
			return DateFormat.getDateTimeInstance();
		}
	};

	/**
	 * Supplies text and icons for every element node in the tree. Text comes from the element's
	 * energy-contribution description for whatever sequence was last set.
	 */
	private final static class SequenceUiProvider implements
			ImmutableTreeNode.UiProvider {

		private Sequence sequence;

		public void setSequence(Sequence sequence) {
			this.sequence = sequence;
		}

		public String getText(ImmutableTreeNode node) {
			RnaStructureElement e = (RnaStructureElement) node.getValue();
			String desc = e.getEnergyContributionDescription(sequence);
			// Only the first line is shown as the label: a description "Stem" + separator +
			// "details" becomes "Stem".
			int newline = desc.indexOf(Platform.getLineSeparator());
			if (newline >= 0) {
				desc = desc.substring(0, newline);
			}
			return desc;
		}

		public Icon getClosedIcon(ImmutableTreeNode node) {
			RnaStructureElement e = (RnaStructureElement) node.getValue();
			return e.getIcon();
		}

		public Icon getLeafIcon(ImmutableTreeNode node) {
			RnaStructureElement e = (RnaStructureElement) node.getValue();
			return e.getIcon();
		}

		public Icon getOpenIcon(ImmutableTreeNode node) {
			RnaStructureElement e = (RnaStructureElement) node.getValue();
			return e.getIcon();
		}

	}

	/**
	 * One instance is shared by all element nodes, so setSequenceContextForTreeUi changes the
	 * label text of the whole tree at once.
	 */
	private final transient SequenceUiProvider treeNodeUiProvider = new SequenceUiProvider();

	private String name;
	private Date timeStamp;
	private int serialNumber;
	private int[] pairing; // position --> pairing partner or a negative value
	/**
	 * After initTransientData, each MultiLoopMinimumRnaStructureElement in this list has been
	 * replaced in place by a decorator that refers back to this structure.
	 */
	private List<RnaStructureElement> atomicStructureElements;

	/**
	 * NaN means the probability was never set; formatProbability then prints "Not calculated".
	 */
	private double probability = Double.NaN;

	/**
	 * Keyed by layout strategy name; a missing key means no layout has been stored for that
	 * strategy.
	 */
	private Map<String, AffineTransform[]> layoutInfoMap;
	private List<RnaStructureAnnotation> structureAnnotations = new ArrayList<RnaStructureAnnotation>();

	/**
	 * Slot array of size 2 * length + 1: even index 2p is the boundary at position p, odd index 2p
	 * + 1 is residue p.
	 */
	private transient RnaStructureElement[] structure;
	private transient RnaStructureElement[] probabilityProviders;
	private transient List<StemBasePairsRnaStructureElement> stems;
	private transient List<MultiLoopArcsRnaStructureElement> multiLoops;
	/**
	 * Sum of all atomic element contributions, in tenths of kcal/mol.
	 */
	private transient int totalEnergy;
	private transient int maxNestingDepth;
	private transient ImmutableTreeNode root;

	/**
	 * Copies the pairing array and the element list, so later de-duplication and decoration do not
	 * touch the caller's list. A base-pair element that equals an earlier one is dropped, leaving
	 * the first occurrence in place. The remaining elements then go through initTransientData.
	 */
	public RnaStructure(String name, int[] basePairs,
			List<RnaStructureElement> energyContributions,
			Date timeStamp, int serialNumber) {
		this.name = name;
		this.timeStamp = timeStamp;
		this.serialNumber = serialNumber;
		pairing = basePairs.clone();
		atomicStructureElements = new ArrayList<RnaStructureElement>(
				energyContributions);
		layoutInfoMap = new HashMap<String, AffineTransform[]>();
		// Remove duplicate base pairs
		Set<BasePairRnaStructureElement> baseParis = new LinkedHashSet<BasePairRnaStructureElement>();
		for (Iterator<RnaStructureElement> iter = atomicStructureElements
				.iterator(); iter.hasNext();) {
			RnaStructureElement src = iter.next();
			BasePairRnaStructureElement bp = null;
			if (src instanceof BasePairRnaStructureElement) {
				bp = (BasePairRnaStructureElement) src;
				if (baseParis.contains(bp)) {
					iter.remove();
				}
				else {
					baseParis.add(bp);
				}
			}
		}
		initTransientData();
	}

	public void addStructureAnnotation(RnaStructureAnnotation annotation) {
		structureAnnotations.add(annotation);
	}

	public List<RnaStructureAnnotation> getStructureAnnotations() {
		return Collections.unmodifiableList(structureAnnotations);
	}

	/**
	 * Rebuilds every transient field from pairing and atomicStructureElements. Colocation elements
	 * are registered in a first pass, ahead of every other element. That same pass wraps
	 * multi-loop minimum elements in decorators, so the second pass registers the decorators
	 * rather than the raw elements. Example: a length of 5 gives structure and subStructure 11
	 * slots each (indices 0 to 10) and probabilityProviders 5 slots.
	 */
	private void initTransientData() {
		// Zero-position: outside sequence!
		structure = new RnaStructureElement[getLength() * 2 + 1];
		probabilityProviders = new RnaStructureElement[getLength()];
		RnaStructureElement[] subStructure = new RnaStructureElement[getLength() * 2 + 1];

		totalEnergy = 0;

		// First pass, add colocation elements and decorate multi-loops
		for (int i = 0, s = atomicStructureElements.size(); i < s; i++) {
			RnaStructureElement e = atomicStructureElements.get(i);
			// The energy is read before any decorator replaces the element, so the total counts
			// the original contributions.
			totalEnergy += e.getEnergyContribution();

			// Colocation elements are added before all other elements
			if (e instanceof Colocation) {
				e.addReferenceToStructureLists(structure, subStructure,
						probabilityProviders);
			}
			else if (e instanceof MultiLoopMinimumRnaStructureElement) {
				atomicStructureElements.set(i,
						new MultiLoopMinimumRnaStructureElementDecorator(this,
								(MultiLoopMinimumRnaStructureElement) e));
			}
		}

		// Second pass gathers rest of elements
		for (int i = 0, s = atomicStructureElements.size(); i < s; i++) {
			RnaStructureElement e = atomicStructureElements.get(i);
			if (!(e instanceof Colocation)) {
				e.addReferenceToStructureLists(structure, subStructure,
						probabilityProviders);
			}
		}

		// Arrays.asList gives a fixed-size view. Its list iterator's next index divided by 2 is
		// the position the tree factories compare against element end positions.
		root = createTree(Arrays.asList(subStructure).listIterator());

		// Find all stems and multi-loop and maximum nesting depth
		stems = new ArrayList<StemBasePairsRnaStructureElement>();
		multiLoops = new ArrayList<MultiLoopArcsRnaStructureElement>();
		// Filled in depth-first preorder; the depth stays 0 when the tree holds no stem.
		maxNestingDepth = findStemsAndMultiLoopsAndMaxNestingDepth(root, stems,
				multiLoops);
		stems = Collections.unmodifiableList(stems);
		multiLoops = Collections.unmodifiableList(multiLoops);

		// Add multi-loop elements after ordinary elements are added
		for (int i = 0, s = multiLoops.size(); i < s; i++) {
			MultiLoopArcsRnaStructureElement e = multiLoops.get(i);
			e.addReferenceToStructureLists(structure, subStructure, null);
		}
	}

	/**
	 * Rough estimate: seven object headers, the int pairing array, the references in both slot
	 * arrays, and (2 + number of layout strategies) objects per atomic element.
	 */
	public int getEstimatedSizeInBytes() {
		return SizeUnit.OBJECTS.toBytes(7)
				/* pairing */
				+ SizeUnit.INTS.toBytes(pairing.length)
				/* structure and probabilityProviders */
				+ SizeUnit.REFERENCES.toBytes(structure.length
						+ probabilityProviders.length)
				/* tree */
				+ SizeUnit.OBJECTS.toBytes((2 + layoutInfoMap.size())
						* atomicStructureElements.size());
	}

	/**
	 * Inverse of both mappings below: residue 3 sits at index 7 and boundary 3 at index 6, and 7 /
	 * 2 and 6 / 2 both give 3.
	 */
	private int getPositionFromIndex(int i) {
		return i / 2;
	}

	private int getIndexFromResiduePosition(int pos) {
		return pos * 2 + 1;
	}

	private int getIndexFromPosition(int pos) {
		return pos * 2;
	}

	/**
	 * Adds every stem and multi-loop arcs element found at or below node to the lists and returns
	 * the largest stem nesting depth seen in that subtree.
	 */
	private int findStemsAndMultiLoopsAndMaxNestingDepth(
			ImmutableTreeNode node, List<StemBasePairsRnaStructureElement> stems,
			List<MultiLoopArcsRnaStructureElement> multiLoops) {
		int d = 0;
		Object value = node.getValue();
		if (value instanceof StemBasePairsRnaStructureElement) {
			stems.add((StemBasePairsRnaStructureElement) value);
			d = ((StemBasePairsRnaStructureElement) value).getNestingDepth();
		}
		else if (value instanceof MultiLoopArcsRnaStructureElement) {
			multiLoops.add((MultiLoopArcsRnaStructureElement) value);
		}
		for (Enumeration<?> enumeration = node.children(); enumeration
				.hasMoreElements();) {
			ImmutableTreeNode child = (ImmutableTreeNode) enumeration
					.nextElement();
			d = Math.max(d, findStemsAndMultiLoopsAndMaxNestingDepth(child,
					stems, multiLoops));
		}
		return d;
	}

	/**
	 * Adds one Feature per atomic element, stem or multi-loop arcs element whose feature type is
	 * in featureTypes. The note carries the whole structure's energy, not the element's. An empty
	 * set returns before anything is walked.
	 */
	public void addAnnotations(Sequence sequence, Set<String> featureTypes) {
		if (featureTypes.isEmpty()) {
			return;
		}
		for (Iterator<RnaStructureElement> iter = Comprehension.flatten(
				atomicStructureElements, stems, multiLoops); iter.hasNext();) {
			RnaStructureElement e = iter.next();
			String ft = e.getFeatureType();
			if (featureTypes.contains(ft)) {
				Feature f = new Feature(ft, e.getRegion(), ft);
				f
						.setAnnotation("note", "Part of secondary structure '"
								+ getName() +"' with "+ formatEnergy(totalEnergy));
				sequence.addFeature(f);
			}
		}
	}

	public String getName() {
		return name;
	}

	public Date getTimeStamp() {
		// Returns a fresh Date so callers cannot change the stored timestamp.
		return new Date(timeStamp.getTime());
	}

	public int getSerialNumber() {
		return serialNumber;
	}

	/**
	 * For example, timestamp millis 1000 and serial 3 give "1000-3". These are the same two fields
	 * that equals and hashCode use.
	 */
	public String getID() {
		return String.valueOf(timeStamp.getTime()) + "-"
				+ String.valueOf(serialNumber);
	}

	/**
	 * Identity rests on timestamp and serial number only; name, pairing and elements are ignored.
	 */
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof RnaStructure)) {
			return false;
		}
		RnaStructure that = (RnaStructure) obj;
		return that.timeStamp.equals(this.timeStamp)
				&& that.serialNumber == this.serialNumber;
	}

	public int hashCode() {
		// Works out to 19 * (589 + timestamp hash) + serialNumber, consistent with equals.
		return 19 * (19 * 31 + timeStamp.hashCode()) + serialNumber;
	}

	public String getDescription() {
		return "Secondary structure" + Platform.getLineSeparator() + formatEnergy(totalEnergy) + Platform.getLineSeparator()
				+ "Probability: "
				+ formatProbability(probability) + Platform.getLineSeparator()
				+ "Created on "
				+ DATE_FORMAT_HOLDER.get().format(timeStamp);
	}

	/**
	 * The posted edit swaps names. Undo stores the current name and renames back to the stored
	 * one, and redo runs the same swap, so alternating undo and redo toggles between the two
	 * names. Each swap goes through rename, so the sequence is marked dirty and the renamed event
	 * fires every time.
	 */
	public void rename(final Sequence sequence, final String newName) {
		final String oldName = this.name;
		this.name = newName;

		sequence.postEdit(new ClcUndoableEdit(sequence) {

			private static final long serialVersionUID = 6386365417833559847L;
			private String undoRedoName = oldName;

			protected void performUndo() throws CannotRedoException {
				String tmp = undoRedoName;
				undoRedoName = getName();
				rename(sequence, tmp);
			}

			protected void performRedo() throws CannotRedoException {
				performUndo();
			}
		});
		sequence.setDirty(true);
		RnaStructureAnnotationTools.fireStructureRenamedEvent(sequence);
	}

	/**
	 * @return layout info or null if none has been set
	 */
	public AffineTransform[] getLayoutInfo(String layoutStrategy) {
		return layoutInfoMap.get(layoutStrategy);
	}

	/**
	 * Same swap-style undo as rename. A strategy with no previous layout stores null, so undoing
	 * it puts null back under that key.
	 */
	public void setLayoutInfo(final Sequence sequence,
			final String layoutStrategy, AffineTransform[] layoutInfo) {
		final AffineTransform[] oldLayoutInfo = layoutInfoMap
				.get(layoutStrategy);
		layoutInfoMap.put(layoutStrategy, layoutInfo);

		sequence.postEdit(new ClcUndoableEdit(sequence) {

			private static final long serialVersionUID = 2874758550349413540L;
			private AffineTransform[] undoRedoLayoutInfo = oldLayoutInfo;

			protected void performUndo() throws CannotRedoException {
				AffineTransform[] tmp = undoRedoLayoutInfo;
				undoRedoLayoutInfo = getLayoutInfo(layoutStrategy);
				setLayoutInfo(sequence, layoutStrategy, tmp);
			}

			protected void performRedo() throws CannotRedoException {
				performUndo();
			}
		});
		sequence.setDirty(true);
		RnaStructureAnnotationTools.fireStructureLayoutChangedEvent(sequence);
	}

	public int getLength() {
		return pairing.length;
	}

	/**
	 * A negative partner value marks an unpaired position.
	 */
	public boolean isPaired(int i) {
		return pairing[i] >= 0;
	}

	public List<StemBasePairsRnaStructureElement> getStems() {
		return stems;
	}

	public List<MultiLoopArcsRnaStructureElement> getMultiLoops() {
		return multiLoops;
	}

	public ImmutableTreeNode getTree() {
		return root;
	}

	public void setSequenceContextForTreeUi(Sequence sequence) {
		treeNodeUiProvider.setSequence(sequence);
	}

	/**
	 * The root's value is this structure itself. Its factory takes every remaining slot from the
	 * shared iterator. A base pair starts a stem subtree that reads its own atoms through the same
	 * iterator, so the atoms inside that stem do not reappear here. Any other non-null atom
	 * becomes a direct child.
	 */
	private ImmutableTreeNode createTree(
			final ListIterator<RnaStructureElement> atoms) {
		return new ImmutableTreeNode(null,
				new ImmutableTreeNode.NodeContentsFactory() {
					public List<ImmutableTreeNode> createChildren(
							ImmutableTreeNode forParent) {
						List<ImmutableTreeNode> children = new ArrayList<ImmutableTreeNode>();
						while (atoms.hasNext()) {
							RnaStructureElement atom = atoms.next();
							// Empty slots are null and are skipped.
							if (atom == null) {
							}
							else if (atom instanceof BasePairRnaStructureElement) {
								BasePairRnaStructureElement bp = (BasePairRnaStructureElement) atom;
								children.add(createTreeFromStem(0, forParent,
										bp, atoms));
								handleColocatedElements(atoms, forParent,
										children, bp);
							}
							else {
								children.add(new ImmutableTreeNode(forParent,
										atom, treeNodeUiProvider));
							}
						}
						return children;
					}

					private void handleColocatedElements(
							final ListIterator<RnaStructureElement> atoms,
							ImmutableTreeNode forParent,
							List<ImmutableTreeNode> children,
							BasePairRnaStructureElement bp) {
						// A coaxial interaction is added only from the pair whose first position
						// equals its first pair start. Terminal non-GC elements are always added.
						// Other colocated kinds are not shown here.
						for (Colocatable c : bp.getColocatedElements()) {
							if (c instanceof CoaxialInteractionRnaStructureElement) {
								CoaxialInteractionRnaStructureElement coax = (CoaxialInteractionRnaStructureElement) c;
								if (coax.getFirstPairStart() == bp
										.getFirstPosition()) {
									children.add(new ImmutableTreeNode(
											forParent, coax, treeNodeUiProvider));
								}
							}
							else if (c instanceof TerminalNonGCBasePairRnaStructureElement) {
								children.add(new ImmutableTreeNode(forParent,
										c, treeNodeUiProvider));
							}
						}
					}

					public Object createValue(ImmutableTreeNode forParent,
							List<ImmutableTreeNode> children) {
						return RnaStructure.this;
					}
				}, new ImmutableTreeNode.UiProvider() {
					public String getText(ImmutableTreeNode node) {
						return "Elements of structure '" + name + "': " + RnaStructure.formatEnergy(totalEnergy);
					}

					public Icon getClosedIcon(ImmutableTreeNode node) {
						return RnaStructure.this.getIcon();
					}

					public Icon getLeafIcon(ImmutableTreeNode node) {
						return RnaStructure.this.getIcon();
					}

					public Icon getOpenIcon(ImmutableTreeNode node) {
						return RnaStructure.this.getIcon();
					}
				});
	}

	/**
	 * The node's value is chosen after its children exist. If any child holds a multi-loop
	 * sub-element, the stem connects into a multi-loop; otherwise it is terminal.
	 */
	private ImmutableTreeNode createTreeFromStem(final int nestingDepth,
			ImmutableTreeNode parent, final BasePairRnaStructureElement bp,
			final ListIterator<RnaStructureElement> atoms) {
		return new ImmutableTreeNode(parent,
				new ImmutableTreeNode.NodeContentsFactory() {
					public List<ImmutableTreeNode> createChildren(
							ImmutableTreeNode forParent) {
						return createChildrenOfStemTree(nestingDepth,
								forParent, bp, atoms);
					}

					public Object createValue(ImmutableTreeNode forParent,
							List<ImmutableTreeNode> children) {
						for (ImmutableTreeNode child : children) {
							if (child.getValue() instanceof MultiLoopSubRnaStructureElement) {
								return new ConnectorStemSubRnaStructureElement(
										bp);
							}
						}
						return new TerminalStemSubRnaStructureElement(bp);
					}
				}, treeNodeUiProvider);
	}

	/**
	 * Returns the stem node followed by the nodes produced while that stem's children are built:
	 * multi-loop subtrees and non-stacking elements enclosed by the stem.
	 */
	private List<ImmutableTreeNode> createChildrenOfStemTree(
			final int nestingDepth, ImmutableTreeNode parent,
			final BasePairRnaStructureElement bp,
			final ListIterator<RnaStructureElement> atoms) {
		// The stem node is put first; loops found while building its children
		// are appended after it.
		final LinkedList<ImmutableTreeNode> allNodes = new LinkedList<ImmutableTreeNode>();

		// First child: Stem
		ImmutableTreeNode stemNode = new ImmutableTreeNode(parent,
				new ImmutableTreeNode.NodeContentsFactory() {
					private final List<BasePairRnaStructureElement> innerBasePairs = new ArrayList<BasePairRnaStructureElement>();
					private int energy = bp.getEnergyContribution();

					public List<ImmutableTreeNode> createChildren(
							ImmutableTreeNode stemNode) {
						List<ImmutableTreeNode> children = new ArrayList<ImmutableTreeNode>();
						handleColocatedElements(nestingDepth, atoms, stemNode,
								bp);
						// Reads atoms enclosed by the outer pair. If the last position is 10,
						// index 19 (residue 9) is still read, since 19 / 2 = 9, but the loop stops
						// at index 20 (boundary 10).
						while (getPositionFromIndex(atoms.nextIndex()) < bp
								.getLastPosition()) {
							RnaStructureElement child = atoms.next();
							if (child == null) {
							}
							else if (child instanceof BasePairRnaStructureElement) {
								BasePairRnaStructureElement childBP = (BasePairRnaStructureElement) child;
								// Inner pairs are folded into this one stem element, and their
								// energies are added to the stem's running total.
								innerBasePairs.add(childBP);
								energy += childBP.getEnergyContribution();
								handleColocatedElements(nestingDepth, atoms,
										stemNode, childBP);
							}
							else if (child instanceof StackingRnaStructureElement) {
								children.add(new ImmutableTreeNode(stemNode,
										child, treeNodeUiProvider));
							}
							else {
								// Other elements become siblings after the
								// stem element
								allNodes.add(new ImmutableTreeNode(stemNode,
										child, treeNodeUiProvider));
							}
						}
						return children;
					}

					// A pair that opens a multi-loop gets a multi-loop subtree one level deeper.
					// That subtree reads the atoms inside the loop before this stem's loop
					// resumes.
					private void handleColocatedElements(
							int nestingDepth,
							final ListIterator<RnaStructureElement> atoms,
							ImmutableTreeNode stemNode, BasePairRnaStructureElement element) {
						for (Colocatable c : element.getColocatedElements()) {
							if (c instanceof MultiLoopMinimumRnaStructureElementDecorator) {
								allNodes
										.add(createTreeFromMultiLoop(
												nestingDepth + 1, stemNode,
												element, atoms));
							}
						}
					}

					// Stem energy is the outer pair, plus the inner pairs, plus the stacking
					// elements kept as children.
					public Object createValue(ImmutableTreeNode stemNode,
							List<ImmutableTreeNode> children) {
						for (ImmutableTreeNode node : children) {
							energy += ((RnaStructureElement) node.getValue())
									.getEnergyContribution();
						}
						return new StemBasePairsRnaStructureElement(
								nestingDepth, energy, bp, innerBasePairs);
					}

				}, treeNodeUiProvider);
		// The stem is put at index 0 after construction, so it stays first even if its children
		// creation has already appended nodes.
		allNodes.add(0, stemNode);
		return allNodes;
	}

	private ImmutableTreeNode createTreeFromMultiLoop(final int nestingDepth,
			final ImmutableTreeNode parent,
			final BasePairRnaStructureElement bp,
			final ListIterator<RnaStructureElement> atoms) {
		return new ImmutableTreeNode(parent,
				new ImmutableTreeNode.NodeContentsFactory() {

					public List<ImmutableTreeNode> createChildren(
							ImmutableTreeNode container) {
						return createChildrenOfMultiLoopTree(nestingDepth,
								container, bp, atoms);
					}

					public Object createValue(ImmutableTreeNode forParent,
							List<ImmutableTreeNode> children) {
						return new MultiLoopSubRnaStructureElement(bp);
					}
				}, treeNodeUiProvider);
	}

	/**
	 * Returns, in order, the helices node, the arcs node, and then the branch stems and coaxial
	 * nodes collected in up. h gathers the opening helix and each branch helix, and m gathers the
	 * nested multi-loops opened by pairs inside this loop.
	 */
	private List<ImmutableTreeNode> createChildrenOfMultiLoopTree(
			final int nestingDepth, final ImmutableTreeNode parent,
			final BasePairRnaStructureElement bp,
			final ListIterator<RnaStructureElement> atoms) {
		
		final MultiLoopMinimumRnaStructureElementDecorator multiLoop = bp
				.getOpenedMultiLoop();
		
		final MultiLoopBasePairRnaStructureElement opening = bp.getOpenedHelix();
		
		final List<ImmutableTreeNode> up = new LinkedList<ImmutableTreeNode>();
		
		final List<ImmutableTreeNode> middle = new ArrayList<ImmutableTreeNode>();
				
		final List<BasePairRnaStructureElement> h = new ArrayList<BasePairRnaStructureElement>();
		final List<MultiLoopMinimumRnaStructureElementDecorator> m = new ArrayList<MultiLoopMinimumRnaStructureElementDecorator>();

		final ImmutableTreeNode arcsNode = new ImmutableTreeNode(parent,
				new ImmutableTreeNode.NodeContentsFactory() {

					public List<ImmutableTreeNode> createChildren(
							ImmutableTreeNode container) {
						// The opening helix is recorded first, so it leads the helix list given to
						// both elements built below.
						h.add(opening);
						List<ImmutableTreeNode> children = new ArrayList<ImmutableTreeNode>();
						middle.add(new ImmutableTreeNode(container, multiLoop,
								treeNodeUiProvider));
						middle.add(new ImmutableTreeNode(container, opening,
								treeNodeUiProvider));
						handleColocatedElements(nestingDepth, atoms, container,
								children, bp);

						// Same stopping rule as in stems, but bounded by the multi-loop's last
						// position.
						while (getPositionFromIndex(atoms.nextIndex()) < multiLoop
								.getLastPosition()) {
							RnaStructureElement child = atoms.next();
							if (child == null) {
								continue;
							}
							if (child instanceof BasePairRnaStructureElement) {
								BasePairRnaStructureElement childBP = (BasePairRnaStructureElement) child;
								if (childBP.getOpenedMultiLoop() != null) {
									m.add(childBP.getOpenedMultiLoop());
								}
								// A pair opening a helix is a branch. Its helix element goes to
								// the helices list, and its stem subtree, kept at the same nesting
								// depth, reads that branch's atoms.
								if (childBP.getOpenedHelix() != null) {
									MultiLoopBasePairRnaStructureElement a = childBP
											.getOpenedHelix();
									h.add(a);
									middle
											.add(new ImmutableTreeNode(container,
													a, treeNodeUiProvider));
									up
											.add(createTreeFromStem(nestingDepth,
													container, childBP, atoms));
								}
								handleColocatedElements(nestingDepth, atoms,
										container, children, childBP);
							}
							else {
								children.add(new ImmutableTreeNode(container,
										child, treeNodeUiProvider));
							}
						}
						return children;
					}

					// Coaxial interactions, kept only for the pair where they begin, go after the
					// nodes in up. Terminal non-GC elements join the helices group.
					private void handleColocatedElements(
							final int nestingDepth,
							final ListIterator<RnaStructureElement> atoms,
							ImmutableTreeNode container,
							List<ImmutableTreeNode> children,
							BasePairRnaStructureElement element) {
						for (RnaStructureElement c : element
								.getColocatedElements()) {
							if (c instanceof CoaxialInteractionRnaStructureElement) {
								CoaxialInteractionRnaStructureElement coax = (CoaxialInteractionRnaStructureElement) c;
								if (coax.getFirstPairStart() == element
										.getFirstPosition()) {
									up.add(new ImmutableTreeNode(container,
											coax, treeNodeUiProvider));
								}
							}
							else if (c instanceof TerminalNonGCBasePairRnaStructureElement) {
								middle.add(new ImmutableTreeNode(container, c,
										treeNodeUiProvider));
							}
						}
					}

					// Arc energy counts only this node's own children; branch stems and helices
					// are summed elsewhere.
					public Object createValue(ImmutableTreeNode forParent,
							List<ImmutableTreeNode> children) {
						int energy = 0;
						for (ImmutableTreeNode node : children) {
							energy += ((RnaStructureElement) node.getValue())
									.getEnergyContribution();
						}
						return new MultiLoopArcsRnaStructureElement(energy,
								multiLoop, h, m);
					}
				}, treeNodeUiProvider);

		// Returns middle as its children, so it relies on the arcs node's factory having filled
		// middle and h first.
		final ImmutableTreeNode multiLoopTree = new ImmutableTreeNode(parent,
				new ImmutableTreeNode.NodeContentsFactory() {

					public List<ImmutableTreeNode> createChildren(
							ImmutableTreeNode forParent) {
						return middle;
					}

					// Helix energy is the multi-loop minimum, the opening and branch helices, and
					// any terminal non-GC elements in middle.
					public Object createValue(ImmutableTreeNode forParent,
							List<ImmutableTreeNode> children) {
						int energy = 0;
						for (ImmutableTreeNode node : children) {
							energy += ((RnaStructureElement) node.getValue())
									.getEnergyContribution();
						}
						return new MultiLoopHelicesRnaStructureElement(energy,
								h);
					}
				}, treeNodeUiProvider);
		// Inserted at the front in reverse, so the final order is the helices node, the arcs node,
		// then the entries of up.
		up.add(0, arcsNode); // Add to front
		up.add(0, multiLoopTree); // Add to front
		return up;
	}

	/**
	 * Filters only the atomic list in its order, returning a new list. Stems and multi-loop arcs
	 * derived from the tree are not included.
	 */
	public <T extends RnaStructureElement> List<T> getElements(Class<T> elementClass) {
		List<T> elements = new ArrayList<T>();
		for (int i = 0, s = atomicStructureElements.size(); i < s; i++) {
			RnaStructureElement element = atomicStructureElements.get(i);
			if (elementClass.isInstance(element)) {
				elements.add(elementClass.cast(element));
			}
		}
		return elements;
	}

	/**
	 * With pairing[2] = 9 and pairing[9] = 2, position 2 is the opening match and position 9 is
	 * the closing match.
	 */
	public boolean isOpeningMatch(int i) {
		return pairing[i] > i; // Strictly greater; unpaired positions are
		// negative
	}

	public boolean isClosingMatch(int i) {
		return 0 <= pairing[i] && pairing[i] < i; // Strictly less than
	}

	public int getMatchPosition(int i) {
		return pairing[i];
	}

	public int[] getPairing() {
		return pairing.clone();
	}

	/**
	 * Returns the internal list itself, decorators included, not a copy.
	 */
	public List<RnaStructureElement> getAtomicStructureElements() {
		return atomicStructureElements;
	}

	public int getMaxNestingDepth() {
		return maxNestingDepth;
	}

	public int getEnergy() {
		return totalEnergy;
	}

	/**
	 * positionMode true reads boundary slot 2p; false reads residue slot 2p + 1.
	 */
	public RnaStructureElement getPrimeStructureElement(int position,
			boolean positionMode) {
		return positionMode ? structure[getIndexFromPosition(position)] : structure[getIndexFromResiduePosition(position)];
	}

	public RnaStructureElement getPrimeStructureElement(Region r) {
		return getPrimeStructureElement(r, root);
	}

	/**
	 * Depth-first, returning the first node whose element region equals r. The root holds the
	 * structure rather than an element, so it never matches. Returns null when nothing matches.
	 */
	private RnaStructureElement getPrimeStructureElement(Region r, ImmutableTreeNode node) {
		Object value = node.getValue();
		if (value instanceof RnaStructureElement && ((RnaStructureElement)value).getRegion().equals(r)) {
			return (RnaStructureElement)value;
		}
		// Recursive search for structure element with given region
		for (Enumeration<?> enumeration = node.children(); enumeration
				.hasMoreElements();) {
			ImmutableTreeNode child = (ImmutableTreeNode) enumeration
					.nextElement();
			RnaStructureElement sub = getPrimeStructureElement(r,child);
			if (sub != null) {
				return sub;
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

	/**
	 * NaN when no element provides a probability for residue i.
	 */
	public double getProbability(int i) {
		RnaStructureElement e = probabilityProviders[i];
		return (e == null) ? Double.NaN : e.getProbability();
	}

	public Icon getIcon() {
		return IconLoader.loadIcon("rna_structures/root.png");
	}

	/**
	 * Dot-bracket form of the pairing: pairing {4, -1, -1, -1, 0} prints "(...)".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("RnaStructure[");
		for (int i = 0; i < pairing.length; i++) {
			sb.append(isPaired(i) ? (isOpeningMatch(i) ? '(' : ')') : '.');
		}
		sb.append(", ");
		sb.append(atomicStructureElements);
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Do not use! Reserved for serialization
	 */
	public RnaStructure() {
	}

	/**
	 * See Replaceable.
	 */
	public void restoreState(Object replacement) throws ObjectStreamException {
		RnaStructureValue value = (RnaStructureValue) replacement;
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

	/**
	 * See Replaceable.
	 */
	public Object writeReplace() throws ObjectStreamException {
		RnaStructureValue value = new RnaStructureValue();
		value.name = name;
		value.timeStamp = timeStamp;
		value.serialNumber = serialNumber;
		value.basePairs = pairing;
		List<RnaStructureElement> es = new ArrayList<RnaStructureElement>(
				atomicStructureElements);
		for (int i = 0, s = es.size(); i < s; i++) {
			RnaStructureElement e = es.get(i);
			if (e instanceof MultiLoopMinimumRnaStructureElementDecorator) {
				es.set(i, ((MultiLoopMinimumRnaStructureElementDecorator) e)
						.getInner());
			}
		}
		value.energyContributions = es;
		value.probability = probability;
		value.layoutInfoMap = layoutInfoMap;
		value.annotations = structureAnnotations;
		return value;
	}

	
	/**
	 * -34 gives "-3.4kcal/mol", without the ΔG prefix.
	 */
	public static String formatEnergyValueAndUnitOnly(int energy) {
		return ENERGY_FORMAT_HOLDER.get().format(energy/10.0) + ENERGY_UNIT;
	}

	/**
	 * Converts tenths to kcal/mol: -34 becomes -3.4.
	 */
	public static String formatEnergy(int energy) {
		return formatEnergy(energy/10.0);
	}

	public static String formatEnergy(double energy) {
		return ENERGY_MEASURE + " = "+ ENERGY_FORMAT_HOLDER.get().format(energy) + ENERGY_UNIT;
	}

	public static String formatProbability(double probability) {
		return Double.isNaN(probability) ? "Not calculated" : PROBABILITY_FORMAT_HOLDER.get().format(probability);
	}
	
	/**
	 * Every element must be atomic, or a decorator around an atomic element; anything else fails
	 * the cast. Each element is cloned and passed through the constructor, which de-duplicates and
	 * decorates again. Annotation objects are shared with this structure. Layout arrays are
	 * copied, but the AffineTransform objects inside them are shared.
	 */
	public RnaStructure clone() {
		List<AtomicRnaStructureElement> clonedElements = new ArrayList<AtomicRnaStructureElement>(atomicStructureElements.size());
		for(int i=0, index=atomicStructureElements.size(); i<index; i++) {
			RnaStructureElement element = atomicStructureElements.get(i);
			AtomicRnaStructureElement atomic;
			if (element instanceof MultiLoopMinimumRnaStructureElementDecorator) {
				atomic = (AtomicRnaStructureElement)((MultiLoopMinimumRnaStructureElementDecorator) element).getInner();
			}
			else {
				atomic = (AtomicRnaStructureElement) element;
			}
			clonedElements.add((AtomicRnaStructureElement) atomic.clone());
		}
		RnaStructure clone = new RnaStructure(name,(int[])pairing.clone(),clonedElements,(Date)timeStamp.clone(),serialNumber);
		clone.structureAnnotations.addAll(structureAnnotations);
		clone.setProbability(probability);
		for(Iterator<Map.Entry<String, AffineTransform[]>> i=layoutInfoMap.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry<String, AffineTransform[]> entry = i.next();
			AffineTransform[] transforms = (AffineTransform[])entry.getValue();
			clone.layoutInfoMap.put(entry.getKey(), transforms == null ? null : (AffineTransform[])transforms.clone());
		}
		return clone;
	}
	
}
