/*
 * Holds the candidate primer tuples of one design run together with named property descriptors,
 * each with a tool tip, for reading values out of them. init derives the descriptors from the
 * first tuple: one score property, for each pair of primer positions i < j the annealing,
 * alignment, end-annealing and, depending on the design type, fragment length properties, and for
 * each primer a fixed series of sequence, region, annealing, GC, melting and structure properties.
 * Each descriptor stores only primer indices and reads its value from whatever tuple is passed to
 * getValue. Only the tuples, the type and the base object state are persisted, and restoreState
 * rebuilds the descriptors by calling init.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.primer;

import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.primer.PrimerTupleListValue;

import java.io.ObjectStreamException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class PrimerTupleList extends AbstractClcObject implements Replaceable {

	/**
	 * Design type names; init tests the type field against NESTED and TAQMAN, and every other
	 * value, STANDARD and SEQUENCING included, gets a fragment length for every pair.
	 */
	public final static String TAQMAN = id("Taqman");
	public final static String SEQUENCING = id("Sequencing");
	public final static String NESTED = id("Nested");
	public final static String STANDARD = id("Standard");

	/**
	 * Prefix of the per-primer region property name.
	 */
	protected final static String REGION = id("Region");

	private static String id(String id) {
		return id;
	}

	protected List<PrimerTuple> tuples = null;
	protected PrimerTuple firstTuple = null;
	/**
	 * Copied from the first tuple in init; when it is 0, per-primer property names get no primer
	 * name suffix.
	 */
	protected int numPairs;
	protected int tupleSize;
	/**
	 * Stays -1 until init has run, then holds the sum of the three descriptor list sizes.
	 */
	protected int totalNumProperties = -1;

	private Property[] properties = null;
	protected String type = null;
	protected List<Property> tupleProperties = new ArrayList<Property>();
	protected List<PairProperty> pairProperties = new ArrayList<PairProperty>();
	protected List<PrimerProperty> primerProperties = new ArrayList<PrimerProperty>();
	DecimalFormat df = new DecimalFormat();

	/**
	 * Empty constructor needed by the persistency mechanism
	 */
	public PrimerTupleList() {
	}

	public PrimerTupleList(List<PrimerTuple> tl, String baseName, String pti) {
		// The object name is the base name plus " primers", so baseName "seq1" gives "seq1
		// primers".
		this.getObjectHolder().setName(baseName + " primers");
		tuples = tl;
		type = pti;
		init();
	}

	protected void init() {
		// tuples must be non-empty and type non-null. Descriptors are built from the first tuple
		// only and later applied to other tuples by the same indices, so every tuple needs the
		// same primer layout.
		firstTuple = tuples.get(0);
		numPairs = firstTuple.getNumPairs();
		tupleSize = firstTuple.getSize();

		int primerIndex;

		/* Add tuple properties */
		tupleProperties.add(new Property("Score", "Optimal score is 100") { 
			@Override
			public Object getValue(PrimerTuple primer) {
				return primer.getScore();
			}
		});

		/* Add pair properties between primers */
		for (int i = 0; i < firstTuple.getSize(); ++i) {
			for (int j = i + 1; j < firstTuple.getSize(); ++j) {
				Primer ci = firstTuple.get(i);
				String idI = ci.getName();
				// For TAQMAN-type primers the label is rewritten: "P Rev" or "P Fwd" becomes
				// "Probe", and "P* Rev" or "P* Fwd" becomes "Probe*", with the asterisk escaped
				// because replaceFirst takes a regular expression.
				if (ci.getType().equals(Primer.TYPE_TAQMAN)) {
					idI = idI.replaceFirst("P Rev", "Probe");
					idI = idI.replaceFirst("P Fwd", "Probe");
					idI = idI.replaceFirst("P\\* Rev", "Probe*");
					idI = idI.replaceFirst("P\\* Fwd", "Probe*");
				}
				Primer cj = firstTuple.get(j);
				String idJ = cj.getName();
				if (cj.getType().equals(Primer.TYPE_TAQMAN)) {
					idJ = idJ.replaceFirst("P Rev", "Probe");
					idJ = idJ.replaceFirst("P Fwd", "Probe");
					idJ = idJ.replaceFirst("P\\* Rev", "Probe*");
					idJ = idJ.replaceFirst("P\\* Fwd", "Probe*");
				}

				pairProperties.add(new PairProperty("Pair annealing (" + idI + "," + idJ + ")", i, j, "Number of hydrogen bonds between two different primers") {
					@Override
					public Object getValue(PrimerTuple primer) {
						// i and j here are the PairProperty fields set by the constructor, not the
						// loop counters, which are not effectively final; the int from getPa is
						// widened to double, and a tuple without this pair gives -1.0.
						return (double) primer.getPa(i, j);
					}
				});
				// add alignment strings for pair annealings
				pairProperties.add(new PairProperty("Pair annealing align (" + idI + "," + idJ + ")", i, j, "Strongest alignment of two different primers") {
					@Override
					public Object getValue(PrimerTuple primer) {
						// A missing pair gives a null alignment, which is still wrapped in an
						// HtmlString together with the tag names small and pre.
						return new HtmlString(primer.getPaAlign(i, j), new String[]{"small", "pre"});
					}
				});
				pairProperties.add(new PairProperty("Pair end-annealing (" + idI + "," + idJ + ")", i, j, "Maximal number of hydrogen bonds in consecutive terminal matches of two different primers") {
					@Override
					public Object getValue(PrimerTuple primer) {
						return (double) primer.getPea(i, j);
					}
				});

				// Fragment length is added only for inner-inner pairs in NESTED designs, only for
				// primer-primer pairs in TAQMAN designs, and for every pair otherwise.
				if (type.equals(NESTED)) {
					if (ci.getType().equals(Primer.TYPE_INNER) && cj.getType().equals(Primer.TYPE_INNER)) {
						pairProperties.add(new PairProperty("Fragment length (" + idI + "," + idJ + ")", i, j, "Length of amplified fragment") {
							@Override
							public Object getValue(PrimerTuple primer) {
								// End of the later primer minus start of the earlier one: start
								// 100 for i and end 350 for j give 250.0.
								return (double) (primer.get(j).getEndPostition() - primer.get(i).getStartPosition());
							}
						});
					}
				} else if (type.equals(TAQMAN)) {
					if (ci.getType().equals(Primer.TYPE_PRIMER) && cj.getType().equals(Primer.TYPE_PRIMER)) {
						pairProperties.add(new PairProperty("Fragment length (" + idI + "," + idJ + ")", i, j, "Length of amplified fragment") {
							@Override
							public Object getValue(PrimerTuple primer) {
								return (double) (primer.get(j).getEndPostition() - primer.get(i).getStartPosition());
							}
						});
					}
				} else {
					pairProperties.add(new PairProperty("Fragment length (" + idI + "," + idJ + ")", i, j, "Length of amplified fragment") {
						@Override
						public Object getValue(PrimerTuple primer) {
							return (double) (primer.get(j).getEndPostition() - primer.get(i).getStartPosition());
						}
					});
				}
			}
		}

		/* Add individual primer properties */
		for (primerIndex = 0; primerIndex < firstTuple.getSize(); primerIndex++) {
			Primer c = firstTuple.get(primerIndex);
			// With no pairs the primer name is left off, so a single-primer design gets plain
			// names such as "Sequence"; otherwise each name ends with a space and the primer name.
			String id = numPairs > 0 ? " " + c.getName() : "";
			if (c.getType().equals(Primer.TYPE_TAQMAN)) {
				id = id.replaceFirst("P Rev", "Probe");
				id = id.replaceFirst("P Fwd", "Probe");
				id = id.replaceFirst("P\\* Rev", "Probe*");
				id = id.replaceFirst("P\\* Fwd", "Probe*");
			}

			primerProperties.add(new PrimerProperty("Sequence" + id, primerIndex, "5'-3' sequence of the designed oligo") {
				@Override
				public Object getValue(PrimerTuple primer) {
					// num is the PrimerProperty field holding this primerIndex.
					return primer.get(num).getSeqString();
				}
			});
			primerProperties.add(new PrimerProperty(REGION + id, primerIndex, "") {
				@Override
				public Object getValue(PrimerTuple primer) {
					Primer p = primer.get(num);
					String fStr = p.isForward() ? "" : "comp.";
					// One is added to the start but not to the end: a reverse-strand primer with
					// start 9 and end 29 shows its name followed by "comp.(10, 29)".
					return p.getName() + "  " + fStr + "(" + (p.getStartPosition() + 1) + ", " + p.getEndPostition() + ")";
				}
			});
			primerProperties.add(new PrimerProperty("Self annealing" + id, primerIndex, "Number of hydrogen bonds between two copies of the primer") {
				@Override
				public Object getValue(PrimerTuple primer) {
					return (double) primer.get(num).getSelfAnneal();
				}
			});
			primerProperties.add(new PrimerProperty("Self annealing alignment" + id, primerIndex, "Strongest alignment of two copies of this primer") {
				@Override
				public Object getValue(PrimerTuple primer) {
					return new HtmlString(primer.get(num).getSelfAnnealAlignment(), new String[]{"small", "pre"});
				}
			});
			primerProperties.add(new PrimerProperty("Self end-annealing" + id, primerIndex, "Maximal number of hydrogen bonds in consecutive terminal matches of two copies of this primer") {
				@Override
				public Object getValue(PrimerTuple primer) {
					return (double) primer.get(num).getSelfEndAnneal();
				}
			});
			primerProperties.add(new PrimerProperty("GC content" + id, primerIndex, "Fraction of G and C nucleotides in primer") {
				@Override
				public Object getValue(PrimerTuple primer) {
					return primer.get(num).getGcContent();
				}
			});

			// The branch is chosen from the first tuple's primer at this index; the casts in the
			// getters below expect the same index in every tuple to hold an AlignmentPrimer.
			if (c instanceof AlignmentPrimer) {
				primerProperties.add(new PrimerProperty("Max Melt. temp." + id, primerIndex, "Max melting temperature of primer in °C") {
					@Override
					public Object getValue(PrimerTuple primer) {
						return primer.get(num).getMeltTemp();
					}
				});
				primerProperties.add(new PrimerProperty("Min Melt. temp." + id, primerIndex, "Min melting temperature of primer in °C") {
					@Override
					public Object getValue(PrimerTuple primer) {
						return ((AlignmentPrimer) primer.get(num)).getMinMeltTemp();
					}
				});
				primerProperties.add(new PrimerProperty("Avg Melt. temp." + id, primerIndex, "Average melting temperature of primer in °C") {
					@Override
					public Object getValue(PrimerTuple primer) {
						return ((AlignmentPrimer) primer.get(num)).getAvgMeltTemp();
					}
				});
				// The mismatch property is added only when the first tuple's mismatch count is not
				// negative.
				if (((AlignmentPrimer) c).getNumMismatches() >= 0)
					primerProperties.add(new PrimerProperty("Num mismatches" + id, primerIndex, "Number of mismatches") {
						@Override
						public Object getValue(PrimerTuple primer) {
							return (double) ((AlignmentPrimer) primer.get(num)).getNumMismatches();
						}
					});
			} else {
				primerProperties.add(new PrimerProperty("Melt. temp." + id, primerIndex, "Melting temperature of primer in °C") {
					@Override
					public Object getValue(PrimerTuple primer) {
						return primer.get(num).getMeltTemp();
					}
				});
			}
			primerProperties.add(new PrimerProperty("Secondary structure score" + id, primerIndex, "Score of the most stable DNA structure formed by this primer") {
				@Override
				public Object getValue(PrimerTuple primer) {
					return (double) primer.get(num).getSecondaryStructureScore();
				}
			});
			primerProperties.add(new PrimerProperty("Secondary structure" + id, primerIndex, "Most stable DNA structure formed by this primer") {
				@Override
				public Object getValue(PrimerTuple primer) {
					return primer.get(num).getSecondaryStructure();
				}
			});
		}
		// A standard design with two plain primers gives 1 tuple property, 4 pair properties and 9
		// for each primer, 23 in all.
		totalNumProperties = tupleProperties.size() + pairProperties.size() + primerProperties.size();
	}

	// return the primer properties
	public List<PrimerProperty> getPrimerProperties() {
		return primerProperties;
	}

	/**
	 * Inner classes, so each descriptor belongs to one list instance; subclasses implement
	 * getValue to pull one value out of the tuple they are given.
	 */
	protected abstract class Property {

		private final String name;
		private String toolTipText = "";

		public Property(String name, String toolTipText) {
			this.name = name;
			setToolTipText(toolTipText);
		}

		public abstract Object getValue(PrimerTuple tuple);

		public String getName() {
			return name;
		}

		public void setToolTipText(String toolTipText) {
			this.toolTipText = toolTipText;
		}

		public String getToolTipText() {
			return toolTipText;
		}
	}

	protected abstract class PairProperty extends Property {

		/**
		 * Positions of the two primers in the tuple, read by getValue in the anonymous subclasses.
		 */
		protected int i;
		protected int j;

		public PairProperty(String name, int firstIndex, int secondIndex,
				String toolTipText) {
			super(name, toolTipText);
			this.i = firstIndex;
			this.j = secondIndex;
		}

		@Override
		public abstract Object getValue(PrimerTuple tuple);
	}

	protected abstract class PrimerProperty extends Property {

		protected int num;

		public PrimerProperty(String name, int num, String toolTipText) {
			super(name, toolTipText);
			this.num = num;
		}

		@Override
		public abstract Object getValue(PrimerTuple tuple);
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.api.free.datatypes.bioinformatics.sequence.primer.PrimerTupleList";
	}

	/**
	 * return a specific primer Tuple, indexed by i
	 */
	public Object getTuple(int i) {
		// Returns the tuple as Object; an index outside the list makes List.get throw.
		return tuples.get(i);
	}

	// the type of primer tuples, e.g. standard, nested etc.
	public String getPrimerTupleType() {
		return type;
	}

	// set the type of primer tuples
	public void setPrimerTypeType(String ptype) {
		// Changes only the stored type; the descriptors already built by init are not rebuilt.
		this.type = ptype;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		PrimerTupleListValue pt = new PrimerTupleListValue();
		// Base object state is written first through writeReplaceClcObject; descriptors are not
		// persisted because init derives them again.
		super.writeReplaceClcObject(pt);
		pt.tuples = tuples;
		pt.type = type;
		return pt;
	}

	@Override
	public void restoreState(Object in) throws ObjectStreamException {
		PrimerTupleListValue pt = (PrimerTupleListValue) in;
		super.restoreStateClcObject(pt);
		tuples = pt.tuples;
		type = pt.type;
		// init runs only after tuples and type are restored, since it reads both; on an instance
		// made with the empty constructor the descriptor lists are still empty at this point.
		init();
	}

}
