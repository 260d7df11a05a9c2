/*
 * Defines how a match span on a reference is rated: getScore gives a category and getSubScore a
 * tie breaker, and callers treat the lower value as better in both. The int constants 0 to 10 are
 * the raw scores, and Score maps each to a labelled category, its two flags and a group; fromScore
 * converts a raw value back. getGroup folds each sub and super variant into MATURE or MATURE_STAR,
 * keeps PRECURSOR and OTHER_LOW as they are, and sends OTHER_HIGH to OTHER_LOW.
 */
package com.zalvevio.genomics.base.io.smallrna;

public interface SmallRnaMatchScorer {
	public static final int SCORE_OTHER_HIGH = 0;
	public static final int SCORE_MATURE = 1;
	public static final int SCORE_MATURE_SUPER = 2;
	public static final int SCORE_MATURE_SUB = 3;
	public static final int SCORE_MATURE_SUB_SUPER = 4;
	public static final int SCORE_MATURE_STAR = 5;
	public static final int SCORE_MATURE_STAR_SUPER = 6;
	public static final int SCORE_MATURE_STAR_SUB = 7;
	public static final int SCORE_MATURE_STAR_SUB_SUPER = 8;
	public static final int SCORE_PRECURSOR = 9;
	public static final int SCORE_OTHER_LOW = 10;
	

	/**
	 * The builder passes the reference position as start and the position just past the last
	 * matched or hopped base as end, and compares the returned category's score field.
	 */
	Score getScore(int startPosition, int endPosition, int referenceId);
        

	/**
	 * Only consulted among matches that tie on the best score; the lowest sub-score wins.
	 */
	int getSubScore(int startPosition, int endPosition, int referenceId);

	
	public static enum Score {
		/**
		 * OTHER_HIGH and OTHER_LOW share the label and group and differ only in score, so 0 beats
		 * every other category while 10 loses to all.
		 */
		OTHER_HIGH("Other", 0, true, false) {
			@Override
			public Score getGroup() {
				return OTHER_LOW;
			}
		},
		MATURE("Mature 5'", 1, true, true) {
			@Override
			public Score getGroup() {
				return MATURE;
			}
			@Override
			public boolean is5p() {
				return true;
			}
		},
		MATURE_SUPER("Mature 5' super", 2, true, true) {
			@Override
			public Score getGroup() {
				return MATURE;
			}
			@Override
			public boolean is5p() {
				return true;
			}
		},
		MATURE_SUB("Mature 5' sub", 3, true, true) {
			@Override
			public Score getGroup() {
				return MATURE;
			}
			@Override
			public boolean is5p() {
				return true;
			}
		},
		MATURE_SUB_SUPER("Mature 5' sub/super", 4, true, true) {
			@Override
			public Score getGroup() {
				return MATURE;
			}
			@Override
			public boolean is5p() {
				return true;
			}
		},
		MATURE_STAR("Mature 3'", 5, true, true) {
			@Override
			public Score getGroup() {
				return MATURE_STAR;
			}
		},
		MATURE_STAR_SUPER("Mature 3' super", 6, true, true) {
			@Override
			public Score getGroup() {
				return MATURE_STAR;
			}
		},
		MATURE_STAR_SUB("Mature 3' sub", 7, true, true) {
			@Override
			public Score getGroup() {
				return MATURE_STAR;
			}
		},
		MATURE_STAR_SUB_SUPER("Mature 3' sub/super", 8, true, true) {
			@Override
			public Score getGroup() {
				return MATURE_STAR;
			}
		},
		/**
		 * PRECURSOR is the only constant with isSpecial false; the two OTHER constants are the
		 * only ones with isMirBase false.
		 */
		PRECURSOR("Precursor", 9, false, true) {
			@Override
			public Score getGroup() {
				return PRECURSOR;
			}
		}, OTHER_LOW("Other", 10, true, false) {
			@Override
			public Score getGroup() {
				return OTHER_LOW;
			}
		};

		
		public final String name;
		/**
		 * Lower score better hit
		 */
		public final int score;
		/**
		 * Is special. Not a normal score
		 */
		public final boolean isSpecial;
		/**
		 * Is a miRBase score
		 */
		public final boolean isMirBase;
	

		/**
		 * Each constant's score equals the matching SCORE_ constant, which fromScore relies on to
		 * map both ways.
		 */
		private Score(String name, int score, boolean isSpecial, boolean isMirBase) {
			this.name = name;
			this.score = score;
			this.isSpecial = isSpecial;
			this.isMirBase = isMirBase;
		}
		
		/**
		 * Takes super and sub into account. Used for mirBase Database
		 */
		public abstract Score getGroup();

		/**
		 * Overridden to true only by the four MATURE constants.
		 */
		public boolean is5p() {
			return false;
		}
		
		/**
		 * For example, 3 returns MATURE_SUB; any value outside 0 to 10 falls through to the
		 * exception.
		 */
		public static Score fromScore(int score) {
			switch (score) {
			case SCORE_OTHER_HIGH:
				return OTHER_HIGH;
			case SCORE_MATURE:
				return MATURE;
			case SCORE_MATURE_SUPER:
				return MATURE_SUPER;
			case SCORE_MATURE_SUB:
				return MATURE_SUB;
			case SCORE_MATURE_SUB_SUPER:
				return MATURE_SUB_SUPER;
			case SCORE_MATURE_STAR:
				return MATURE_STAR;
			case SCORE_MATURE_STAR_SUPER:
				return MATURE_STAR_SUPER;
			case SCORE_MATURE_STAR_SUB:
				return MATURE_STAR_SUB;
			case SCORE_MATURE_STAR_SUB_SUPER:
				return MATURE_STAR_SUB_SUPER;
			case SCORE_PRECURSOR:
				return PRECURSOR;
			case SCORE_OTHER_LOW:
				return OTHER_LOW;
			}
			throw new IllegalArgumentException("Unknown score: "+score);
		}		
	}
}
