/*
 * Classifies small RNA read matches against one combined reference: an optional miRBase sequence
 * list followed by other source objects, all addressed by a single global sequence index. Indices
 * below mirbaseOffset fall in miRBase, where getScore compares the match begin and end with each
 * sequence's mature and star arm coordinates under left and right tolerances; higher indices only
 * get an other-source score. getSource and getSequence map a global index to its reference by
 * subtracting each reference's sequence count in turn, and getName, getResource and getSubScore
 * build on them. The combined-string methods share one builder and one set per instance, so their
 * calls must not overlap.
 */
package com.zalvevio.api.genomics.base.algo.rnaseq.smallrna;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.genomics.base.io.rnaseq.smallrna.SmallRnaMatchScorer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Get score for an alignment match (position, sequence number) using the built
 * in miRBase, and other specified sequence references.
 *
 */
public class ReferenceManager implements SmallRnaMatchScorer {

	private static final String SEPARATOR = "//";

	private final SequenceList mirBase;
	/**
	 * Number of sequences in miRBase; global indices below this address miRBase, and all higher
	 * ones address other sources.
	 */
	private final int mirbaseOffset;
	private final boolean mirbaselow;
	/**
	 * Row 0 holds the start and row 1 the end of each miRBase sequence's mature arm, indexed by
	 * global index; a negative start means the sequence has no such arm. mirbaseStar has the same
	 * layout for the star arm.
	 */
	private final int[][] mirbaseMature;
	private final int[][] mirbaseStar;
	/**
	 * Tolerances: the super values bound how far a match may reach past an arm on the left or
	 * right, and the sub values how far it may stop short inside it.
	 */
	private final int superLeft;
	private final int superRight;
	private final int subLeft;
	private final int subRight;

	private final List<ClcObject> references;
	/**
	 * One lazily created iterator per reference, aligned with references by position and null
	 * until getSequence first reads from that list.
	 */
	private final List<MovableObjectIterator<BasicSequence>> referenceIterator;

	/**
	 * Maps each builder species, or each other source id, to its position in builder order;
	 * getSubScore returns these positions.
	 */
	private final Map<String, Integer> speciesScores;
	private final Map<String, Integer> otherSourcesScores;

	/**
	 * Scratch state reused by every getCombined call; the set drops duplicate parts while keeping
	 * first-seen order.
	 */
	private final StringBuilder combineBuilder = new StringBuilder();
	private final Set<String> combineSet = new LinkedHashSet<String>();

	public ReferenceManager(ReferenceManagerBuilder builder, Activity activity) {
		mirBase = builder.mirBase;

		references = CreateList.of();

		if (null == builder.mirBase) {
			mirbaseOffset = 0;
		} else {
			mirbaseOffset = builder.mirBase.size();
			// miRBase is added first, so its sequences take global indices 0 to mirbaseOffset - 1.
			references.add(builder.mirBase);
		}

		try {
			if (null != builder.otherSource) {
				references.addAll(builder.otherSource);
			}
		} catch (IllegalArgumentException e) {
			throw passThrough(e);
		}
		// Filled with nulls so that set(pos, ...) in getSequence works for every reference
		// position.
		referenceIterator = new ArrayList<>(Collections.nCopies(references.size(), null));

		mirbaselow = builder.mirbaselow;
		mirbaseMature = builder.fivePrimeMirna;
		mirbaseStar = builder.threePrimeMirna;

		superLeft = builder.superLeft;
		superRight = builder.superRight;
		subLeft = builder.subLeft;
		subRight = builder.subRight;

		speciesScores = new HashMap<String, Integer>();
		otherSourcesScores = new HashMap<String, Integer>();


		if (null != builder.species) {
			int index = 0;
			for (String s : builder.species) {
				speciesScores.put(s, index++);
			}
		}
		if (null != builder.otherSource) {
			int index = 0;
			for (ClcObject c : builder.otherSource) {
				otherSourcesScores.put(c.getId(), index++);
			}
		}
	}

	public SequenceList getMirBase() {
		return mirBase;
	}

	@Override
	public Score getScore(final int begin, final int end, final int index) {
		try {
			// Other-source indices skip the arm checks: mirbaselow set gives OTHER_HIGH, unset
			// gives OTHER_LOW.
			if (mirbaseOffset <= index) {
				if (mirbaselow) {
					return Score.OTHER_HIGH;
				} else {
					return Score.OTHER_LOW;
				}
			}
			if (0 <= mirbaseMature[0][index]) {
				// left is positive when the match starts before the arm, and right is positive
				// when it ends after it. Example: arm 10 to 30, match 8 to 31, superLeft and
				// superRight 2: left is 2 and right is 1, so MATURE_SUPER.
				final int left = mirbaseMature[0][index] - begin;
				final int right = end - mirbaseMature[1][index];
				try {
					if ((0 == left) && (0 == right)) {
						return Score.MATURE;
					}
					if ((left >= 0) && (left <= superLeft) && (right >= 0)) {
						if (right <= superRight) {
							return Score.MATURE_SUPER;
						}
					}
					// Both ends lie inside the arm, within subLeft and subRight.
					if ((left <= 0) && (left >= -subLeft) && (right <= 0)) {
						if (right >= -subRight) {
							return Score.MATURE_SUB;
						}
					}
					// One end lies outside the arm and the other inside it, which gives the mixed
					// result; the next block handles the mirrored case.
					if ((left <= 0) && (left >= -subLeft) && (right >= 0)) {
						if (right <= superRight) {
							return Score.MATURE_SUB_SUPER;
						}
					}
					if ((left >= 0) && (left <= superLeft) && (right <= 0)) {
						if (right >= -subRight) {
							return Score.MATURE_SUB_SUPER;
						}
					}
				} catch (IllegalArgumentException e) {
					throw passThrough(e);
				}
			}
			// The star arm is only tried when no mature case returned, using the same tests and
			// tolerances.
			if (0 <= mirbaseStar[0][index]) {
				final int left = mirbaseStar[0][index] - begin;
				final int right = end - mirbaseStar[1][index];
				try {
					if ((0 == left) && (0 == right)) {
						return Score.MATURE_STAR;
					}
					if ((left >= 0) && (left <= superLeft) && (right >= 0)) {
						if (right <= superRight) {
							return Score.MATURE_STAR_SUPER;
						}
					}
					if ((left <= 0) && (left >= -subLeft) && (right <= 0)) {
						if (right >= -subRight) {
							return Score.MATURE_STAR_SUB;
						}
					}
					if ((left <= 0) && (left >= -subLeft) && (right >= 0)) {
						if (right <= superRight) {
							return Score.MATURE_STAR_SUB_SUPER;
						}
					}
					if ((left >= 0) && (left <= superLeft) && (right <= 0)) {
						if (right >= -subRight) {
							return Score.MATURE_STAR_SUB_SUPER;
						}
					}
				} catch (IllegalArgumentException e) {
					throw passThrough(e);
				}
			}
		} catch (IllegalArgumentException e) {
			throw passThrough(e);
		}
		// Reached when the miRBase match fits neither arm within the tolerances.
		return Score.PRECURSOR;
	}

	public ClcObject getSource(final int index) {
		int k = index;
		int pos = 0;

		// Walks the references in order, subtracting each one's sequence count from k until k
		// falls inside one. Example: miRBase with 100 sequences, then a source with 50; index 120
		// leaves k at 20 in the second reference.
		while (0 <= k) {
			final ClcObject c = references.get(pos);
			final long ct = SequenceTools.getSequenceCount(SequenceType.ALL, c);
			try {
				if (k < ct) {
					return c;
				}
			} catch (IllegalArgumentException e) {
				throw passThrough(e);
			}
			k -= ct;
			++pos;
		}


		// Reached directly for a negative index, since the loop body never runs.
		throw new IllegalArgumentException("Referencenr is larger than "
				+ SequenceTools.getSequenceCount(SequenceType.ALL, references));

	}

	public BasicSequence getSequence(final int index) {
		int k = index;
		int pos = 0;

		while (0 <= k) {
			final ClcObject c = references.get(pos);
			final long ct = SequenceTools.getSequenceCount(SequenceType.ALL, c);
			try {
				if (k < ct) {
					if (c instanceof Sequence) {
						final Sequence cs = (Sequence) c;
						return cs;
					}

					if (c instanceof SequenceList) {
						final SequenceList sl = (SequenceList) c;
						// The cached iterator is moved to the local position k, and next() returns
						// the sequence there, so repeated lookups in the same list reuse one
						// iterator.
						MovableObjectIterator<BasicSequence> i = referenceIterator.get(pos);
						if (null == i) {
							i = sl.asIoListofBasicSequences().movableIterator(k);
							referenceIterator.set(pos, i);
						} else {
							i.moveTo(k);
						}
						return i.next();
					}
				}
			} catch (IllegalArgumentException e) {
				throw passThrough(e);
			}
			k -= ct;
			++pos;
		}


		throw new IllegalArgumentException("Referencenr is larger than "
				+ SequenceTools.getSequenceCount(SequenceType.ALL, references));
	}

	public String getType(final int index, final Score score, final int variantIndex) {
		try {
			// Other-source matches only tell exact from variant; a variantIndex of 0 means exact.
			if (score == Score.OTHER_HIGH) {
				return (0 == variantIndex) ? "Exact" : "Variant";
			}

			if (score == Score.OTHER_LOW) {
				return (0 == variantIndex) ? "Exact" : "Variant";
			}
		} catch (IllegalArgumentException e) {
			try {
				throw passThrough(e);
			} catch (IllegalArgumentException e1) {
				throw passThrough(e1);
			}
		}

		// Example: a score whose name is X with variantIndex 1 gives "X variant".
		return score.name + (0 == variantIndex ? "" : " variant");
	}

	public String getName(final int index, boolean withSource) {
		final String name = getSequence(index).getName();
		try {
			if (withSource) {
				// Example: name miR-1 with resource R gives "miR-1 (R)".
				return name + " (" + getResource(index) + ")";
			}
		} catch (IllegalArgumentException e) {
			throw passThrough(e);
		}

		return name;
	}

	public String getCombinedName(int[] indices, boolean withSource) {
		// Clears the shared scratch state left by the previous combined call.
		combineBuilder.setLength(0);
		combineSet.clear();

		for (int i : indices) {
			combineSet.add(getName(i, withSource));
		}
		// Names are not passed through reuse, while types and resources are, so the string cache
		// only holds those two kinds.
		return createCombinedString(false);
	}

	public String getCombinedType(int[] indices, Score score, int variantIndex) {
		combineBuilder.setLength(0);
		combineSet.clear();

		for (int i : indices) {
			combineSet.add(getType(i, score, variantIndex));
		}
		return createCombinedString(true);
	}

	public String getCombinedResource(int[] indices) {
		combineBuilder.setLength(0);
		combineSet.clear();

		for (int i : indices) {
			combineSet.add(getResource(i));
		}
		return createCombinedString(true);
	}

	/**
	 * Joins the distinct parts with the separator; names A, B, A give A//B. When reuse is true,
	 * the result goes through the LRU string cache.
	 */
	private String createCombinedString(boolean reuse) {
		for (String s : combineSet) {
			try {
				if (0 < combineBuilder.length()) {
					combineBuilder.append(SEPARATOR);
				}
			} catch (IllegalArgumentException e) {
				throw passThrough(e);
			}
			combineBuilder.append(s);
		}
		try {
			if (reuse) {
				return reuse(combineBuilder.toString());
			}
		} catch (IllegalArgumentException e) {
			throw passThrough(e);
		}
		return combineBuilder.toString();
	}

	public String getPaddedReference(String reference) {
		// Example: superLeft 2, superRight 3 and ACGU give NNACGUNNN, leaving room for a match
		// that reaches past the sequence by the super tolerances.
		return StringTools.createStringOf(superLeft, 'N') + reference + StringTools.createStringOf(superRight, 'N');
	}

	/**
	 * Returns superLeft minus the start of the matched arm, 0 for other sources, and throws for
	 * groups other than MATURE and MATURE_STAR. Example: superLeft 2 and mature start 10 give -8.
	 */
	public int getMatureAdjust(final int index, final Score score) {
		try {
			if (mirbaseOffset <= index) {
				return 0;
			}
		} catch (IllegalArgumentException e) {
			throw passThrough(e);
		}

		try {
			switch (score.getGroup()) {
			case MATURE:
				return superLeft - mirbaseMature[0][index];
			case MATURE_STAR:
				return superLeft - mirbaseStar[0][index];
			default:
				break;
			}
		} catch (IllegalArgumentException e) {
			throw passThrough(e);
		}
		throw new IllegalArgumentException("Unknown score group: " + score);
	}

	public String getResource(final int index) {
		try {
			if (index < mirbaseOffset) {
				// miRBase sequences are labelled by the species Latin name taken from the
				// sequence; other sources by the name of their reference object.
				return MirBaseTools.getLatinName(getSequence(index));
			}
		} catch (IllegalArgumentException e) {
			throw passThrough(e);
		}
		return getSource(index).getName();
	}

	@Override
	public int getSubScore(final int begin, final int end, final int index) {
		try {
			if (mirbaseOffset <= index) {
				// With fewer than two sources, or fewer than two species below, there is nothing
				// to rank, so every match gets 0.
				if (otherSourcesScores.size() < 2) {
					return 0;
				}
				return otherSourcesScores.get(getSource(index).getId());
			}

			if (speciesScores.size() < 2) {
				return 0;
			}

			final String latinName = getResource(index);
			final Integer k = speciesScores.get(latinName);

			try {
				if (null == k) {
					// A species missing from the builder list gets Integer.MAX_VALUE, which is
					// above every listed position.
					return Integer.MAX_VALUE;
				}
			} catch (IllegalArgumentException e) {
				throw passThrough(e);
			}

			return k.intValue();
		} catch (IllegalArgumentException e) {
			throw passThrough(e);
		}
	}

	/**
	 * An access-ordered LinkedHashMap acting as an LRU cache; removeEldestEntry drops the least
	 * recently used entry once the size passes MAX_REUSED_STRING_COUNT.
	 */
	private final Map<String, String> reusedStrings = new LinkedHashMap<String, String>(MAX_REUSED_STRING_COUNT, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
			return MAX_REUSED_STRING_COUNT < size();
		}
	};

	/**
	 * Returns the cached equal string if one is present, otherwise stores s, so repeated combined
	 * strings share one instance.
	 */
	private String reuse(final String s) {
		String r = reusedStrings.get(s);
		try {
			if (null == r) {
				reusedStrings.put(s, s);
				r = s;
			}
		} catch (IllegalArgumentException e) {
			throw passThrough(e);
		}
		return r;
	}

	/**
	 * A compile-time constant, so the field initializer above can use it even though it is
	 * declared later.
	 */
	private static final int MAX_REUSED_STRING_COUNT = 1024;

	/**
	 * Returns its argument unchanged, so each catch that throws passThrough(e) rethrows the
	 * original exception.
	 */
	private static IllegalArgumentException passThrough(IllegalArgumentException e) {
		return e;
	}
}
