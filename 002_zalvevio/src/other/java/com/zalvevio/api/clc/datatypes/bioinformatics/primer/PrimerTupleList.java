/*
 * Models several alternative primer tuples as a table, where each column is a Property whose
 * getValue reads one value out of a PrimerTuple. init derives every column from the first tuple
 * only: one score column, a group of columns per primer pair and a group per primer. getProperty
 * later flattens them in that order into a cached array. The column set depends on the type string
 * and on the primer types and classes of the first tuple, so every tuple is read as having the
 * same layout; restoreState rebuilds the columns by calling init after tuples and type are
 * restored.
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

/**
 * 
 * Represents multiple alternative sets of primer sets.
 * 
 * Used in views to display results of primer design
 * 
 */
public class PrimerTupleList extends AbstractClcObject implements Replaceable {

	// ////////////////////////////
	// Fields
	// ////////////////////////////

	// type of experiment e.g. QPcr Taqman
	public static final String TAQMAN = id("Taqman");

	public static final String SEQUENCING = id("Sequencing");

	public static final String NESTED = id("Nested");

	public static final String STANDARD = id("Standard");

	protected static final String REGION = id("Region");

	// primer sets
	protected List<PrimerTuple> tuples = null;

	/**
	 * Set by init; its primers decide the names and kinds of all columns.
	 */
	protected PrimerTuple firstTuple = null;

	protected int numPairs, tupleSize;

	/**
	 * Stays -1 until init has counted the columns; getProperty sizes its array from it.
	 */
	protected int totalNumProperties = -1;

	// the properties of this model dynamically depend on the number of
	// primers and number of pairvalues
	private Property[] properties = null;

	// type of primer
	protected String type = null;

	// properties of tuples
	protected List<Property> tupleProperties = new ArrayList<Property>();

	// properties of primer pairs
	protected List<PairProperty> pairProperties = new ArrayList<PairProperty>();

	// properties of single primers
	protected List<PrimerProperty> primerProperties = new ArrayList<PrimerProperty>();

	DecimalFormat df = new DecimalFormat();

	/**
	 * Returns its argument unchanged, so each constant equals its literal text, e.g. REGION is
	 * "Region".
	 */
	private static String id(String s) {
		return s;
	}

	public PrimerTupleList() {
	}

	/**
	 * Appends " primers" to the given name, e.g. "Gene" becomes "Gene primers". tuples must hold
	 * at least one tuple because init reads the first.
	 */
	public PrimerTupleList(List<PrimerTuple> tuples, String name, String type) {
		getObjectHolder().setName(name + " primers");
		this.tuples = tuples;
		this.type = type;
		init();
	}

	/**
	 * Sets up the properties of this TupleList model. These depend on the types of primers involved, and are therefore
	 * set up dynamically.
	 * 
	 * The tooltips of the columns are set in this method.
	 */
	protected void init() {
		// An empty list makes get(0) throw.
		firstTuple = tuples.get(0);
		numPairs = firstTuple.getNumPairs();
		tupleSize = firstTuple.getSize();

		// create properties
		// tuple properties
		// they are quite simple
		this.tupleProperties.add(new Property("Score", "Optimal score is 100") {
			@Override
			public Object getValue(PrimerTuple t) {
				return new Double(t.getScore());
			}
		});

		// pair properties
		// values for all primer pairs
		for (int j = 0; j < firstTuple.getSize(); ++j) {
			for (int i = j + 1; i < firstTuple.getSize(); ++i) {
				Primer primer1 = this.firstTuple.get(j);
				String primer1Name = primer1.getName();
				// Taqman primer names are rewritten, e.g. "P Fwd" becomes "Probe" and "P* Rev"
				// becomes "Probe*"; only the first match of each pattern changes, and the escaped
				// star matches a literal asterisk.
				if (primer1.getType().equals(Primer.TYPE_TAQMAN)) {
					// replace PCR to Taqman names
					primer1Name = primer1Name.replaceFirst("P Rev", "Probe");
					primer1Name = primer1Name.replaceFirst("P Fwd", "Probe");
					primer1Name = primer1Name.replaceFirst("P\\* Rev", "Probe*");
					primer1Name = primer1Name.replaceFirst("P\\* Fwd", "Probe*");
				}

				Primer primer2 = this.firstTuple.get(i);
				String primer2Name = primer2.getName();
				if (primer2.getType().equals(Primer.TYPE_TAQMAN)) {
					// replace PCR to Taqman names
					primer2Name = primer2Name.replaceFirst("P Rev", "Probe");
					primer2Name = primer2Name.replaceFirst("P Fwd", "Probe");
					primer2Name = primer2Name.replaceFirst("P\\* Rev", "Probe*");
					primer2Name = primer2Name.replaceFirst("P\\* Fwd", "Probe*");
				}

				// Inside the anonymous class, i and j are the inherited PairProperty fields, not
				// the loop variables. Since the constructor receives (j, i), getValue asks for the
				// entry whose i is the lower position and whose j is the higher.
				this.pairProperties.add(new PairProperty("Pair annealing (" + primer1Name + "," + primer2Name + ")", j, i, "Number of hydrogen bonds between two different primers") {
					@Override
					public Object getValue(PrimerTuple t) {
						return new Double(t.getPa(i, j));
					}
				});
				this.pairProperties.add(new PairProperty("Pair annealing align (" + primer1Name + "," + primer2Name + ")", j, i, "Strongest alignment of two different primers") {
					@Override
					public Object getValue(PrimerTuple t) {
						// Wraps the alignment text with "small" and "pre" for display.
						return new HtmlString(t.getPaAlign(i, j), new String[] { "small", "pre" });
					}
				});
				this.pairProperties.add(new PairProperty("Pair end-annealing (" + primer1Name + "," + primer2Name + ")", j, i,
						"Maximal number of hydrogen bonds in consecutive terminal matches of two different primers") {
					@Override
					public Object getValue(PrimerTuple t) {
						return new Double(t.getPea(i, j));
					}
				});

				// note: the fragment length computation on a nested assay is only performed for inner primers.
				if (type.equals(PrimerTupleList.NESTED)) {
					if (primer1.getType().equals(Primer.TYPE_INNER) && primer2.getType().equals(Primer.TYPE_INNER)) this.pairProperties.add(new PairProperty("Fragment length (" + primer1Name
							+ "," + primer2Name + ")", j, i, "Length of amplified fragment") {
						@Override
						public Object getValue(PrimerTuple t) {
							// End of the higher-position primer minus start of the lower one, e.g.
							// start 100 and end 350 give 250.
							return new Double(t.get(j).getEndPostition() - t.get(i).getStartPosition());
						}
					});
				} else if (type.equals(PrimerTupleList.TAQMAN)) {
					if (primer1.getType().equals(Primer.TYPE_PRIMER) && primer2.getType().equals(Primer.TYPE_PRIMER)) this.pairProperties.add(new PairProperty("Fragment length (" + primer1Name
							+ "," + primer2Name + ")", j, i, "Length of amplified fragment") {
						@Override
						public Object getValue(PrimerTuple t) {
							return new Double(t.get(j).getEndPostition() - t.get(i).getStartPosition());
						}
					});
				} else {
					this.pairProperties.add(new PairProperty("Fragment length (" + primer1Name + "," + primer2Name + ")", j, i, "Length of amplified fragment") {
						@Override
						public Object getValue(PrimerTuple t) {
							return new Double(t.get(j).getEndPostition() - t.get(i).getStartPosition());
						}
					});
				}

			}
		}

		// primer properties
		// values for all primers
		for (int j = 0; j < firstTuple.getSize(); ++j) {
			Primer primer = this.firstTuple.get(j);

			// The primer name is appended only when the tuple has pairs; with none, the columns
			// are just "Sequence", "GC content" and so on.
			String primerName = this.numPairs > 0 ? " " + primer.getName() : "";

			if (primer.getType().equals(Primer.TYPE_TAQMAN)) {
				// replace PCR to Taqman names
				primerName = primerName.replaceFirst("P Rev", "Probe");
				primerName = primerName.replaceFirst("P Fwd", "Probe");
				primerName = primerName.replaceFirst("P\\* Rev", "Probe*");
				primerName = primerName.replaceFirst("P\\* Fwd", "Probe*");
			}

			this.primerProperties.add(new PrimerProperty("Sequence" + primerName, j, "5'-3' sequence of the designed oligo") {
				@Override
				public Object getValue(PrimerTuple t) {
					return t.get(this.num).getSeqString();
				}
			});

			// The Region column has an empty tooltip.
			this.primerProperties.add(new PrimerProperty(REGION + primerName, j, "") {
				@Override
				public Object getValue(PrimerTuple t) {
					Primer primer = t.get(this.num);
					// Reverse primers are marked "comp.", and the start is shown one higher than
					// stored while the end is shown as stored; e.g. start 9 and end 30 on a
					// reverse primer give "name  comp.(10, 30)".
					String comp = primer.isForward() ? "" : "comp.";
					return primer.getName() + "  " + comp + "(" + (primer.getStartPosition() + 1) + ", " + primer.getEndPostition() + ")";
				}
			});
			this.primerProperties.add(new PrimerProperty("Self annealing" + primerName, j, "Number of hydrogen bonds between two copies of the primer") {
				@Override
				public Object getValue(PrimerTuple t) {
					return new Double(t.get(this.num).getSelfAnneal());
				}
			});
			this.primerProperties.add(new PrimerProperty("Self annealing alignment" + primerName, j, "Strongest alignment of two copies of this primer") {
				@Override
				public Object getValue(PrimerTuple t) {
					return new HtmlString(t.get(this.num).getSelfAnnealAlignment(), new String[] { "small", "pre" });
				}
			});
			this.primerProperties.add(new PrimerProperty("Self end-annealing" + primerName, j, "Maximal number of hydrogen bonds in consecutive terminal matches of two copies of this primer") {
				@Override
				public Object getValue(PrimerTuple t) {
					return new Double(t.get(this.num).getSelfEndAnneal());
				}
			});
			this.primerProperties.add(new PrimerProperty("GC content" + primerName, j, "Fraction of G and C nucleotides in primer") {
				@Override
				public Object getValue(PrimerTuple t) {
					return new Double(t.get(this.num).getGcContent());
				}
			});

			// show 3 different Melting temperatures for alignment primers
			if (primer instanceof AlignmentPrimer) {
				this.primerProperties.add(new PrimerProperty("Max Melt. temp." + primerName, j, "Max melting temperature of primer in °C") {
					@Override
					public Object getValue(PrimerTuple t) {
						return new Double(t.get(this.num).getMeltTemp());
					}
				});
				this.primerProperties.add(new PrimerProperty("Min Melt. temp." + primerName, j, "Min melting temperature of primer in °C") {
					@Override
					public Object getValue(PrimerTuple t) {
						return new Double(((AlignmentPrimer) t.get(this.num)).getMinMeltTemp());
					}
				});
				this.primerProperties.add(new PrimerProperty("Avg Melt. temp." + primerName, j, "Average melting temperature of primer in °C") {
					@Override
					public Object getValue(PrimerTuple t) {
						return new Double(((AlignmentPrimer) t.get(this.num)).getAvgMeltTemp());
					}
				});
				// The mismatch column exists only if the first tuple's primer reports zero or more
				// mismatches; a negative count leaves it out.
				if (((AlignmentPrimer) primer).getNumMismatches() >= 0) this.primerProperties.add(new PrimerProperty("Num mismatches" + primerName, j, "Number of mismatches") {
					@Override
					public Object getValue(PrimerTuple t) {
						return new Double(((AlignmentPrimer) t.get(this.num)).getNumMismatches());
					}
				});
			} else {
				this.primerProperties.add(new PrimerProperty("Melt. temp." + primerName, j, "Melting temperature of primer in °C") {
					@Override
					public Object getValue(PrimerTuple t) {
						return new Double(t.get(this.num).getMeltTemp());
					}
				});
			}

			this.primerProperties.add(new PrimerProperty("Secondary structure score" + primerName, j, "Score of the most stable DNA structure formed by this primer") {
				@Override
				public Object getValue(PrimerTuple t) {
					return new Double(t.get(this.num).getSecondaryStructureScore());
				}
			});
			this.primerProperties.add(new PrimerProperty("Secondary structure" + primerName, j, "Most stable DNA structure formed by this primer") {
				@Override
				public Object getValue(PrimerTuple t) {
					return t.get(this.num).getSecondaryStructure();
				}
			});
		}

		// Counted after all three lists are filled; getProperty relies on this total.
		this.totalNumProperties = this.tupleProperties.size() + this.pairProperties.size() + this.primerProperties.size();
	}

	public List<PrimerProperty> getPrimerProperties() {
		return this.primerProperties;
	}

	// ////////////////////////////
	// getter
	// ////////////////////////////

	@Override
	public String getClassKey() {
		return "com.zalvevio.api.free.datatypes.bioinformatics.sequence.primer.PrimerTupleList";
	}

	/**
	 * Throws for an index out of range, unlike PrimerTuple.get which returns null.
	 */
	public Object getTuple(int i) {
		return this.tuples.get(i);
	}

	/**
	 * Builds the flat array once on first call: tuple columns first, then pair columns, then
	 * primer columns, so index 0 is the score. Before init the total is -1 and the array cannot be
	 * created. Changes to the three lists after the first call are not reflected.
	 */
	Property getProperty(int index) {
		if (this.properties == null) {
			this.properties = new Property[this.totalNumProperties];
			int i = 0;
			for (Property p : this.tupleProperties) {
				this.properties[i++] = p;
			}
			for (Property p : this.pairProperties) {
				this.properties[i++] = p;
			}
			for (Property p : this.primerProperties) {
				this.properties[i++] = p;
			}
		}

		return this.properties[index];
	}

	public String getPrimerTupleType() {
		return type;
	}

	public void setPrimerTypeType(String type) {
		this.type = type;
	}

	// ////////////////////////////
	// Inner Classes
	// ////////////////////////////

	protected abstract class Property {

		private final String name;

		private String toolTipText = "";

		public Property(String n, String toolTip) {
			this.name = n;
			setToolTipText(toolTip);
		}

		public abstract Object getValue(PrimerTuple t);

		public String getName() {
			return this.name;
		}

		public void setToolTipText(String toolTipText) {
			this.toolTipText = toolTipText;
		}

		public String getToolTipText() {
			return this.toolTipText;
		}

	}

	protected abstract class PrimerProperty extends Property {

		/**
		 * Position of the primer within a tuple that getValue reads.
		 */
		protected int num;

		public PrimerProperty(String n, int num, String toolTip) {
			super(n, toolTip);
			this.num = num;
		}

		@Override
		public abstract Object getValue(PrimerTuple t);

	}

	protected abstract class PairProperty extends Property {

		/**
		 * As passed from init, i is the lower primer position and j the higher.
		 */
		protected int i, j;

		public PairProperty(String n, int i, int j, String toolTip) {
			super(n, toolTip);
			this.i = i;
			this.j = j;
		}

		@Override
		public abstract Object getValue(PrimerTuple t);

	} // END PairProperty

	// //////////////////////////////////
	// replaceable
	// //////////////////////////////////

	public Object writeReplace() throws ObjectStreamException {
		PrimerTupleListValue v = new PrimerTupleListValue();
		// Copies the base object state into the proxy before the list fields.
		super.writeReplaceClcObject(v);
		v.tuples = tuples;
		v.type = type;
		return v;
	}

	@Override
	public void restoreState(Object proxy) throws ObjectStreamException {
		PrimerTupleListValue value = (PrimerTupleListValue) proxy;
		super.restoreStateClcObject(value);
		tuples = value.tuples;
		type = value.type;
		// The proxy carries no columns, so init rebuilds them, appending to the lists, which start
		// empty on an object made with the no-argument constructor.
		init();
	}

}
