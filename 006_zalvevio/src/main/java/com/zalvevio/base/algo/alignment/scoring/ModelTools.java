/*
 * Builds and caches default substitution tables for alignment scoring: integer score tables and
 * double-valued Matrix objects for DNA (four states) and for proteins (twenty states), plus
 * uniform matrices whose diagonal is -1 and whose rows sum to zero. Every getter is static
 * synchronized, so all of them share the one class lock. Each getter fills its own static field on
 * its first call and hands that same object to every later caller. No call order is needed,
 * because each getter builds only its own table. The integer tables add one extra index whose row
 * and column are all 0, while the Matrix versions stop at the real states.
 */
package com.zalvevio.base.algo.alignment.scoring;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;

/**
 * Class that keeps the default score models. Defaults are created on
 * request.
 */


public final class ModelTools {
	/**
	 * Private and empty, so no instance can be made. All state lives in the static fields below
	 * and is reached only through the static getters.
	 */
	private ModelTools() {
	}

	/**
	 * Cache for getDayhoff, a 20x20 double table. Like the other five caches it stays null until
	 * its getter first runs and is never replaced after that. The getter assigns the field before
	 * filling the entries, but it holds the class lock while filling, so no other getter call can
	 * run and see a half-built table.
	 */
	private static Matrix dayhoff=null;
	/**
	 * Cache for getDefDnaMatrix, a 4x4 double table with no extra neutral index.
	 */
	private static Matrix defDna=null;
	/**
	 * Cache for getJCProteinMatrix, 20x20, with -1 on the diagonal.
	 */
	private static Matrix jcProtein=null;
	/**
	 * Cache for getJCDnaMatrix, 4x4, with -1 on the diagonal.
	 */
	private static Matrix jcDna=null;
	/**
	 * Cache for getDayhoffScore, 21x21 ints, where index 20 is the extra all-zero state.
	 */
	private static int[][] dayhoffScore=null;
	/**
	 * Cache for getDefDnaScore, 5x5 ints, where index 4 is the extra all-zero state.
	 */
	private static int[][] defDnaScore=null;

	/**
	 * Returns the shared 5x5 integer DNA score table and builds it on the first call. Indices 0 to
	 * 3 are the four states, and index 4 scores 0 against everything, itself included. The table
	 * is symmetric: each pair (i,j) holds the same value as (j,i). Callers receive the cached
	 * array itself, so writing into it changes what every later caller reads.
	 */
	public static synchronized int[][] getDefDnaScore() {
		// Null only before the first call. The class lock taken by synchronized keeps two threads
		// from building it at the same time.
		if (defDnaScore==null) {
			// Identical states among indices 0 to 3 score 20.
			int match = 20;
			// The pairs 0-2 and 1-3, in either order, get the transition value 0, which sits
			// halfway between a match and a transversion.
			int transition = 0;
			// Every other pair of distinct states among 0 to 3 scores -20, for example [0][1],
			// [0][3], [1][2] and [2][3].
			int transversion = -20;
			// Java zero-fills a new int array, so the explicit 0 assignments for index 4 below
			// only restate the default. They keep the full layout visible in one place.
			defDnaScore = new int[5][5];
			// Row 0 matches itself, has its transition partner at 2 and transversions at 1 and 3.
			defDnaScore[0][0] = match;
			defDnaScore[0][1] = transversion;
			defDnaScore[0][2] = transition;
			defDnaScore[0][3] = transversion;
			// Column 4 is neutral, so pairing any state with index 4 adds nothing to a summed
			// score.
			defDnaScore[0][4] = 0;

			// Row 1 has its transition partner at 3, and [1][3] and [3][1] are both 0, which keeps
			// the table symmetric.
			defDnaScore[1][0] = transversion;
			defDnaScore[1][1] = match;
			defDnaScore[1][2] = transversion;
			defDnaScore[1][3] = transition;
			defDnaScore[1][4] = 0;

			// Row 2 mirrors row 0: transition with 0, transversions with 1 and 3.
			defDnaScore[2][0] = transition;
			defDnaScore[2][1] = transversion;
			defDnaScore[2][2] = match;
			defDnaScore[2][3] = transversion;
			defDnaScore[2][4] = 0;

			// Row 3 mirrors row 1: transition with 1, transversions with 0 and 2.
			defDnaScore[3][0] = transversion;
			defDnaScore[3][1] = transition;
			defDnaScore[3][2] = transversion;
			defDnaScore[3][3] = match;
			defDnaScore[3][4] = 0;

			// Row 4 is all zeros to match column 4, so the extra state neither rewards nor
			// penalizes an alignment in either position.
			defDnaScore[4][0] = 0;
			defDnaScore[4][1] = 0;
			defDnaScore[4][2] = 0;
			defDnaScore[4][3] = 0;
			defDnaScore[4][4] = 0;
		}
		// Returns the same array on every call after the first.
		return defDnaScore;
	}

	/**
	 * Returns the shared 4x4 double DNA matrix and builds it on the first call. It uses the same
	 * pattern as getDefDnaScore without the extra index: 3.6 on the diagonal, 0.1 for the pairs
	 * 0-2 and 1-3, and -2.5 elsewhere. The values are not one fixed multiple of the integer table,
	 * since 20/3.6 is about 5.56 while -20/-2.5 is 8, so neither table can be turned into the
	 * other by scaling.
	 */
	public static synchronized Matrix getDefDnaMatrix() {
		// Built only once. Later callers block on the class lock until the first caller has set
		// all 16 entries.
		if (defDna==null) {
	       // This matrix has only indices 0 to 3. The neutral index 4 of the integer table has no
	       // row or column here.
	       defDna=new SimpleMatrix(4,4);
	       // Each line sets one complete row. The result is symmetric, for example (0,2) and (2,0)
	       // are both 0.1, and (0,1) and (1,0) are both -2.5.
	       defDna.setEntry(0,0,3.6); defDna.setEntry(0,1,-2.5); defDna.setEntry(0,2,0.1); defDna.setEntry(0,3,-2.5);
	       // Each row holds the same four values in a different order, so every row sums to 3.6 +
	       // 0.1 - 2.5 - 2.5 = -1.3.
	       defDna.setEntry(1,0,-2.5); defDna.setEntry(1,1,3.6); defDna.setEntry(1,2,-2.5); defDna.setEntry(1,3,0.1);
	       defDna.setEntry(2,0,0.1); defDna.setEntry(2,1,-2.5); defDna.setEntry(2,2,3.6); defDna.setEntry(2,3,-2.5);
	       defDna.setEntry(3,0,-2.5); defDna.setEntry(3,1,0.1); defDna.setEntry(3,2,-2.5); defDna.setEntry(3,3,3.6);
		}
		// Returns the cached instance. A caller that uses setEntry on it changes the matrix for
		// all users.
		return defDna;
	}


	/**
	 * Returns the shared 21x21 integer protein table and builds it on the first call. Indices 0 to
	 * 19 are the real states, and index 20, set through x, scores 0 against everything. Row by
	 * row, the real entries are those of getDayhoff times ten, as rows 0 and 18 show: 4 for 0.4 at
	 * (0,0), and 34 for 3.4 at (18,18).
	 */
	public static synchronized int[][] getDayhoffScore() {
		// Null only before the first call, so the long fill below runs once per class load.
		if (dayhoffScore==null) {
			// x is the score for the extra index 20. Changing it here changes all 41 cells of row
			// and column 20 together: 20 from the trailing column entries on rows 0 to 19, plus
			// the 21 cells of row 20.
			int x=0;
			// A new int[21][21] is zero-filled, so with x at 0 the x assignments repeat the
			// default. They matter only if x is given another value.
			dayhoffScore=new int[21][21];
			// Each line fills one row i, columns 0 to 20 in order, and column 20 always gets x.
			// Row 0 has a low diagonal of 4, the same as rows 11 and 15.
			dayhoffScore[  0  ][ 0  ]=4; dayhoffScore[  0  ][ 1  ]=-4; dayhoffScore[  0  ][ 2  ]=0; dayhoffScore[  0  ][ 3  ]=0; dayhoffScore[  0  ][ 4  ]=-8; dayhoffScore[  0  ][ 5  ]=2; dayhoffScore[  0  ][ 6  ]=-2; dayhoffScore[  0  ][ 7  ]=-2; dayhoffScore[  0  ][ 8  ]=-2; dayhoffScore[  0  ][ 9  ]=-4; dayhoffScore[  0  ][ 10  ]=-2; dayhoffScore[  0  ][ 11  ]=0; dayhoffScore[  0  ][ 12  ]=2; dayhoffScore[  0  ][ 13  ]=0; dayhoffScore[  0  ][ 14  ]=-4; dayhoffScore[  0  ][ 15  ]=2; dayhoffScore[  0  ][ 16  ]=2; dayhoffScore[  0  ][ 17  ]=0; dayhoffScore[  0  ][ 18  ]=-12; dayhoffScore[  0  ][ 19  ]=-6; dayhoffScore[  0  ][ 20  ]=x;
			// Row 1 has the second-highest diagonal, 24. Its pair with index 19 is 0, and [19][1]
			// is also 0.
			dayhoffScore[  1  ][ 0  ]=-4; dayhoffScore[  1  ][ 1  ]=24; dayhoffScore[  1  ][ 2  ]=-10; dayhoffScore[  1  ][ 3  ]=-10; dayhoffScore[  1  ][ 4  ]=-8; dayhoffScore[  1  ][ 5  ]=-6; dayhoffScore[  1  ][ 6  ]=-6; dayhoffScore[  1  ][ 7  ]=-4; dayhoffScore[  1  ][ 8  ]=-10; dayhoffScore[  1  ][ 9  ]=-12; dayhoffScore[  1  ][ 10  ]=-10; dayhoffScore[  1  ][ 11  ]=-8; dayhoffScore[  1  ][ 12  ]=-6; dayhoffScore[  1  ][ 13  ]=-10; dayhoffScore[  1  ][ 14  ]=-8; dayhoffScore[  1  ][ 15  ]=0; dayhoffScore[  1  ][ 16  ]=-4; dayhoffScore[  1  ][ 17  ]=-4; dayhoffScore[  1  ][ 18  ]=-16; dayhoffScore[  1  ][ 19  ]=0; dayhoffScore[  1  ][ 20  ]=x;
			dayhoffScore[  2  ][ 0  ]=0; dayhoffScore[  2  ][ 1  ]=-10; dayhoffScore[  2  ][ 2  ]=8; dayhoffScore[  2  ][ 3  ]=6; dayhoffScore[  2  ][ 4  ]=-12; dayhoffScore[  2  ][ 5  ]=2; dayhoffScore[  2  ][ 6  ]=2; dayhoffScore[  2  ][ 7  ]=-4; dayhoffScore[  2  ][ 8  ]=0; dayhoffScore[  2  ][ 9  ]=-8; dayhoffScore[  2  ][ 10  ]=-6; dayhoffScore[  2  ][ 11  ]=4; dayhoffScore[  2  ][ 12  ]=-2; dayhoffScore[  2  ][ 13  ]=4; dayhoffScore[  2  ][ 14  ]=-2; dayhoffScore[  2  ][ 15  ]=0; dayhoffScore[  2  ][ 16  ]=0; dayhoffScore[  2  ][ 17  ]=-4; dayhoffScore[  2  ][ 18  ]=-14; dayhoffScore[  2  ][ 19  ]=-8; dayhoffScore[  2  ][ 20  ]=x;
			dayhoffScore[  3  ][ 0  ]=0; dayhoffScore[  3  ][ 1  ]=-10; dayhoffScore[  3  ][ 2  ]=6; dayhoffScore[  3  ][ 3  ]=8; dayhoffScore[  3  ][ 4  ]=-10; dayhoffScore[  3  ][ 5  ]=0; dayhoffScore[  3  ][ 6  ]=2; dayhoffScore[  3  ][ 7  ]=-4; dayhoffScore[  3  ][ 8  ]=0; dayhoffScore[  3  ][ 9  ]=-6; dayhoffScore[  3  ][ 10  ]=-4; dayhoffScore[  3  ][ 11  ]=2; dayhoffScore[  3  ][ 12  ]=-2; dayhoffScore[  3  ][ 13  ]=4; dayhoffScore[  3  ][ 14  ]=-2; dayhoffScore[  3  ][ 15  ]=0; dayhoffScore[  3  ][ 16  ]=0; dayhoffScore[  3  ][ 17  ]=-4; dayhoffScore[  3  ][ 18  ]=-14; dayhoffScore[  3  ][ 19  ]=-8; dayhoffScore[  3  ][ 20  ]=x;
			// Row 4 pairs most strongly with index 19. [4][19] and [19][4] are both 14, the
			// largest off-diagonal score in the table.
			dayhoffScore[  4  ][ 0  ]=-8; dayhoffScore[  4  ][ 1  ]=-8; dayhoffScore[  4  ][ 2  ]=-12; dayhoffScore[  4  ][ 3  ]=-10; dayhoffScore[  4  ][ 4  ]=18; dayhoffScore[  4  ][ 5  ]=-10; dayhoffScore[  4  ][ 6  ]=-4; dayhoffScore[  4  ][ 7  ]=2; dayhoffScore[  4  ][ 8  ]=-10; dayhoffScore[  4  ][ 9  ]=4; dayhoffScore[  4  ][ 10  ]=0; dayhoffScore[  4  ][ 11  ]=-8; dayhoffScore[  4  ][ 12  ]=-10; dayhoffScore[  4  ][ 13  ]=-10; dayhoffScore[  4  ][ 14  ]=-8; dayhoffScore[  4  ][ 15  ]=-6; dayhoffScore[  4  ][ 16  ]=-6; dayhoffScore[  4  ][ 17  ]=-2; dayhoffScore[  4  ][ 18  ]=0; dayhoffScore[  4  ][ 19  ]=14; dayhoffScore[  4  ][ 20  ]=x;
			dayhoffScore[  5  ][ 0  ]=2; dayhoffScore[  5  ][ 1  ]=-6; dayhoffScore[  5  ][ 2  ]=2; dayhoffScore[  5  ][ 3  ]=0; dayhoffScore[  5  ][ 4  ]=-10; dayhoffScore[  5  ][ 5  ]=10; dayhoffScore[  5  ][ 6  ]=-4; dayhoffScore[  5  ][ 7  ]=-6; dayhoffScore[  5  ][ 8  ]=-4; dayhoffScore[  5  ][ 9  ]=-8; dayhoffScore[  5  ][ 10  ]=-6; dayhoffScore[  5  ][ 11  ]=0; dayhoffScore[  5  ][ 12  ]=-2; dayhoffScore[  5  ][ 13  ]=-2; dayhoffScore[  5  ][ 14  ]=-6; dayhoffScore[  5  ][ 15  ]=2; dayhoffScore[  5  ][ 16  ]=0; dayhoffScore[  5  ][ 17  ]=-2; dayhoffScore[  5  ][ 18  ]=-14; dayhoffScore[  5  ][ 19  ]=-10; dayhoffScore[  5  ][ 20  ]=x;
			dayhoffScore[  6  ][ 0  ]=-2; dayhoffScore[  6  ][ 1  ]=-6; dayhoffScore[  6  ][ 2  ]=2; dayhoffScore[  6  ][ 3  ]=2; dayhoffScore[  6  ][ 4  ]=-4; dayhoffScore[  6  ][ 5  ]=-4; dayhoffScore[  6  ][ 6  ]=12; dayhoffScore[  6  ][ 7  ]=-4; dayhoffScore[  6  ][ 8  ]=0; dayhoffScore[  6  ][ 9  ]=-4; dayhoffScore[  6  ][ 10  ]=-4; dayhoffScore[  6  ][ 11  ]=4; dayhoffScore[  6  ][ 12  ]=0; dayhoffScore[  6  ][ 13  ]=6; dayhoffScore[  6  ][ 14  ]=4; dayhoffScore[  6  ][ 15  ]=-2; dayhoffScore[  6  ][ 16  ]=-2; dayhoffScore[  6  ][ 17  ]=-4; dayhoffScore[  6  ][ 18  ]=-6; dayhoffScore[  6  ][ 19  ]=0; dayhoffScore[  6  ][ 20  ]=x;
			// Row 7 scores 8 against index 17, the next-highest off-diagonal value, tied with the
			// pair 9-10.
			dayhoffScore[  7  ][ 0  ]=-2; dayhoffScore[  7  ][ 1  ]=-4; dayhoffScore[  7  ][ 2  ]=-4; dayhoffScore[  7  ][ 3  ]=-4; dayhoffScore[  7  ][ 4  ]=2; dayhoffScore[  7  ][ 5  ]=-6; dayhoffScore[  7  ][ 6  ]=-4; dayhoffScore[  7  ][ 7  ]=10; dayhoffScore[  7  ][ 8  ]=-4; dayhoffScore[  7  ][ 9  ]=4; dayhoffScore[  7  ][ 10  ]=4; dayhoffScore[  7  ][ 11  ]=-4; dayhoffScore[  7  ][ 12  ]=-4; dayhoffScore[  7  ][ 13  ]=-4; dayhoffScore[  7  ][ 14  ]=-4; dayhoffScore[  7  ][ 15  ]=-2; dayhoffScore[  7  ][ 16  ]=0; dayhoffScore[  7  ][ 17  ]=8; dayhoffScore[  7  ][ 18  ]=-10; dayhoffScore[  7  ][ 19  ]=-2; dayhoffScore[  7  ][ 20  ]=x;
			dayhoffScore[  8  ][ 0  ]=-2; dayhoffScore[  8  ][ 1  ]=-10; dayhoffScore[  8  ][ 2  ]=0; dayhoffScore[  8  ][ 3  ]=0; dayhoffScore[  8  ][ 4  ]=-10; dayhoffScore[  8  ][ 5  ]=-4; dayhoffScore[  8  ][ 6  ]=0; dayhoffScore[  8  ][ 7  ]=-4; dayhoffScore[  8  ][ 8  ]=10; dayhoffScore[  8  ][ 9  ]=-6; dayhoffScore[  8  ][ 10  ]=0; dayhoffScore[  8  ][ 11  ]=2; dayhoffScore[  8  ][ 12  ]=-2; dayhoffScore[  8  ][ 13  ]=2; dayhoffScore[  8  ][ 14  ]=6; dayhoffScore[  8  ][ 15  ]=0; dayhoffScore[  8  ][ 16  ]=0; dayhoffScore[  8  ][ 17  ]=-4; dayhoffScore[  8  ][ 18  ]=-6; dayhoffScore[  8  ][ 19  ]=-8; dayhoffScore[  8  ][ 20  ]=x;
			// Row 9 and row 10 give each other 8, matching [10][9] on the next line.
			dayhoffScore[  9  ][ 0  ]=-4; dayhoffScore[  9  ][ 1  ]=-12; dayhoffScore[  9  ][ 2  ]=-8; dayhoffScore[  9  ][ 3  ]=-6; dayhoffScore[  9  ][ 4  ]=4; dayhoffScore[  9  ][ 5  ]=-8; dayhoffScore[  9  ][ 6  ]=-4; dayhoffScore[  9  ][ 7  ]=4; dayhoffScore[  9  ][ 8  ]=-6; dayhoffScore[  9  ][ 9  ]=12; dayhoffScore[  9  ][ 10  ]=8; dayhoffScore[  9  ][ 11  ]=-6; dayhoffScore[  9  ][ 12  ]=-6; dayhoffScore[  9  ][ 13  ]=-4; dayhoffScore[  9  ][ 14  ]=-6; dayhoffScore[  9  ][ 15  ]=-6; dayhoffScore[  9  ][ 16  ]=-4; dayhoffScore[  9  ][ 17  ]=4; dayhoffScore[  9  ][ 18  ]=-4; dayhoffScore[  9  ][ 19  ]=-2; dayhoffScore[  9  ][ 20  ]=x;
			dayhoffScore[  10  ][ 0  ]=-2; dayhoffScore[  10  ][ 1  ]=-10; dayhoffScore[  10  ][ 2  ]=-6; dayhoffScore[  10  ][ 3  ]=-4; dayhoffScore[  10  ][ 4  ]=0; dayhoffScore[  10  ][ 5  ]=-6; dayhoffScore[  10  ][ 6  ]=-4; dayhoffScore[  10  ][ 7  ]=4; dayhoffScore[  10  ][ 8  ]=0; dayhoffScore[  10  ][ 9  ]=8; dayhoffScore[  10  ][ 10  ]=12; dayhoffScore[  10  ][ 11  ]=-4; dayhoffScore[  10  ][ 12  ]=-4; dayhoffScore[  10  ][ 13  ]=-2; dayhoffScore[  10  ][ 14  ]=0; dayhoffScore[  10  ][ 15  ]=-4; dayhoffScore[  10  ][ 16  ]=-2; dayhoffScore[  10  ][ 17  ]=4; dayhoffScore[  10  ][ 18  ]=-8; dayhoffScore[  10  ][ 19  ]=-4; dayhoffScore[  10  ][ 20  ]=x;
			dayhoffScore[  11  ][ 0  ]=0; dayhoffScore[  11  ][ 1  ]=-8; dayhoffScore[  11  ][ 2  ]=4; dayhoffScore[  11  ][ 3  ]=2; dayhoffScore[  11  ][ 4  ]=-8; dayhoffScore[  11  ][ 5  ]=0; dayhoffScore[  11  ][ 6  ]=4; dayhoffScore[  11  ][ 7  ]=-4; dayhoffScore[  11  ][ 8  ]=2; dayhoffScore[  11  ][ 9  ]=-6; dayhoffScore[  11  ][ 10  ]=-4; dayhoffScore[  11  ][ 11  ]=4; dayhoffScore[  11  ][ 12  ]=-2; dayhoffScore[  11  ][ 13  ]=2; dayhoffScore[  11  ][ 14  ]=0; dayhoffScore[  11  ][ 15  ]=2; dayhoffScore[  11  ][ 16  ]=0; dayhoffScore[  11  ][ 17  ]=-4; dayhoffScore[  11  ][ 18  ]=-8; dayhoffScore[  11  ][ 19  ]=-4; dayhoffScore[  11  ][ 20  ]=x;
			dayhoffScore[  12  ][ 0  ]=2; dayhoffScore[  12  ][ 1  ]=-6; dayhoffScore[  12  ][ 2  ]=-2; dayhoffScore[  12  ][ 3  ]=-2; dayhoffScore[  12  ][ 4  ]=-10; dayhoffScore[  12  ][ 5  ]=-2; dayhoffScore[  12  ][ 6  ]=0; dayhoffScore[  12  ][ 7  ]=-4; dayhoffScore[  12  ][ 8  ]=-2; dayhoffScore[  12  ][ 9  ]=-6; dayhoffScore[  12  ][ 10  ]=-4; dayhoffScore[  12  ][ 11  ]=-2; dayhoffScore[  12  ][ 12  ]=12; dayhoffScore[  12  ][ 13  ]=0; dayhoffScore[  12  ][ 14  ]=0; dayhoffScore[  12  ][ 15  ]=2; dayhoffScore[  12  ][ 16  ]=0; dayhoffScore[  12  ][ 17  ]=-2; dayhoffScore[  12  ][ 18  ]=-12; dayhoffScore[  12  ][ 19  ]=-10; dayhoffScore[  12  ][ 20  ]=x;
			dayhoffScore[  13  ][ 0  ]=0; dayhoffScore[  13  ][ 1  ]=-10; dayhoffScore[  13  ][ 2  ]=4; dayhoffScore[  13  ][ 3  ]=4; dayhoffScore[  13  ][ 4  ]=-10; dayhoffScore[  13  ][ 5  ]=-2; dayhoffScore[  13  ][ 6  ]=6; dayhoffScore[  13  ][ 7  ]=-4; dayhoffScore[  13  ][ 8  ]=2; dayhoffScore[  13  ][ 9  ]=-4; dayhoffScore[  13  ][ 10  ]=-2; dayhoffScore[  13  ][ 11  ]=2; dayhoffScore[  13  ][ 12  ]=0; dayhoffScore[  13  ][ 13  ]=8; dayhoffScore[  13  ][ 14  ]=2; dayhoffScore[  13  ][ 15  ]=-2; dayhoffScore[  13  ][ 16  ]=-2; dayhoffScore[  13  ][ 17  ]=-4; dayhoffScore[  13  ][ 18  ]=-10; dayhoffScore[  13  ][ 19  ]=-8; dayhoffScore[  13  ][ 20  ]=x;
			dayhoffScore[  14  ][ 0  ]=-4; dayhoffScore[  14  ][ 1  ]=-8; dayhoffScore[  14  ][ 2  ]=-2; dayhoffScore[  14  ][ 3  ]=-2; dayhoffScore[  14  ][ 4  ]=-8; dayhoffScore[  14  ][ 5  ]=-6; dayhoffScore[  14  ][ 6  ]=4; dayhoffScore[  14  ][ 7  ]=-4; dayhoffScore[  14  ][ 8  ]=6; dayhoffScore[  14  ][ 9  ]=-6; dayhoffScore[  14  ][ 10  ]=0; dayhoffScore[  14  ][ 11  ]=0; dayhoffScore[  14  ][ 12  ]=0; dayhoffScore[  14  ][ 13  ]=2; dayhoffScore[  14  ][ 14  ]=12; dayhoffScore[  14  ][ 15  ]=0; dayhoffScore[  14  ][ 16  ]=-2; dayhoffScore[  14  ][ 17  ]=-4; dayhoffScore[  14  ][ 18  ]=4; dayhoffScore[  14  ][ 19  ]=-8; dayhoffScore[  14  ][ 20  ]=x;
			dayhoffScore[  15  ][ 0  ]=2; dayhoffScore[  15  ][ 1  ]=0; dayhoffScore[  15  ][ 2  ]=0; dayhoffScore[  15  ][ 3  ]=0; dayhoffScore[  15  ][ 4  ]=-6; dayhoffScore[  15  ][ 5  ]=2; dayhoffScore[  15  ][ 6  ]=-2; dayhoffScore[  15  ][ 7  ]=-2; dayhoffScore[  15  ][ 8  ]=0; dayhoffScore[  15  ][ 9  ]=-6; dayhoffScore[  15  ][ 10  ]=-4; dayhoffScore[  15  ][ 11  ]=2; dayhoffScore[  15  ][ 12  ]=2; dayhoffScore[  15  ][ 13  ]=-2; dayhoffScore[  15  ][ 14  ]=0; dayhoffScore[  15  ][ 15  ]=4; dayhoffScore[  15  ][ 16  ]=2; dayhoffScore[  15  ][ 17  ]=-2; dayhoffScore[  15  ][ 18  ]=-4; dayhoffScore[  15  ][ 19  ]=-6; dayhoffScore[  15  ][ 20  ]=x;
			dayhoffScore[  16  ][ 0  ]=2; dayhoffScore[  16  ][ 1  ]=-4; dayhoffScore[  16  ][ 2  ]=0; dayhoffScore[  16  ][ 3  ]=0; dayhoffScore[  16  ][ 4  ]=-6; dayhoffScore[  16  ][ 5  ]=0; dayhoffScore[  16  ][ 6  ]=-2; dayhoffScore[  16  ][ 7  ]=0; dayhoffScore[  16  ][ 8  ]=0; dayhoffScore[  16  ][ 9  ]=-4; dayhoffScore[  16  ][ 10  ]=-2; dayhoffScore[  16  ][ 11  ]=0; dayhoffScore[  16  ][ 12  ]=0; dayhoffScore[  16  ][ 13  ]=-2; dayhoffScore[  16  ][ 14  ]=-2; dayhoffScore[  16  ][ 15  ]=2; dayhoffScore[  16  ][ 16  ]=6; dayhoffScore[  16  ][ 17  ]=0; dayhoffScore[  16  ][ 18  ]=-10; dayhoffScore[  16  ][ 19  ]=-6; dayhoffScore[  16  ][ 20  ]=x;
			dayhoffScore[  17  ][ 0  ]=0; dayhoffScore[  17  ][ 1  ]=-4; dayhoffScore[  17  ][ 2  ]=-4; dayhoffScore[  17  ][ 3  ]=-4; dayhoffScore[  17  ][ 4  ]=-2; dayhoffScore[  17  ][ 5  ]=-2; dayhoffScore[  17  ][ 6  ]=-4; dayhoffScore[  17  ][ 7  ]=8; dayhoffScore[  17  ][ 8  ]=-4; dayhoffScore[  17  ][ 9  ]=4; dayhoffScore[  17  ][ 10  ]=4; dayhoffScore[  17  ][ 11  ]=-4; dayhoffScore[  17  ][ 12  ]=-2; dayhoffScore[  17  ][ 13  ]=-4; dayhoffScore[  17  ][ 14  ]=-4; dayhoffScore[  17  ][ 15  ]=-2; dayhoffScore[  17  ][ 16  ]=0; dayhoffScore[  17  ][ 17  ]=8; dayhoffScore[  17  ][ 18  ]=-12; dayhoffScore[  17  ][ 19  ]=-4; dayhoffScore[  17  ][ 20  ]=x;
			// Row 18 holds both extremes of the table: its diagonal of 34 is the largest score,
			// and -16 against index 1 is the most negative. [1][18] holds the same -16.
			dayhoffScore[  18  ][ 0  ]=-12; dayhoffScore[  18  ][ 1  ]=-16; dayhoffScore[  18  ][ 2  ]=-14; dayhoffScore[  18  ][ 3  ]=-14; dayhoffScore[  18  ][ 4  ]=0; dayhoffScore[  18  ][ 5  ]=-14; dayhoffScore[  18  ][ 6  ]=-6; dayhoffScore[  18  ][ 7  ]=-10; dayhoffScore[  18  ][ 8  ]=-6; dayhoffScore[  18  ][ 9  ]=-4; dayhoffScore[  18  ][ 10  ]=-8; dayhoffScore[  18  ][ 11  ]=-8; dayhoffScore[  18  ][ 12  ]=-12; dayhoffScore[  18  ][ 13  ]=-10; dayhoffScore[  18  ][ 14  ]=4; dayhoffScore[  18  ][ 15  ]=-4; dayhoffScore[  18  ][ 16  ]=-10; dayhoffScore[  18  ][ 17  ]=-12; dayhoffScore[  18  ][ 18  ]=34; dayhoffScore[  18  ][ 19  ]=0; dayhoffScore[  18  ][ 20  ]=x;
			// Row 19 has a diagonal of 20 and repeats the 14 from [4][19] at [19][4].
			dayhoffScore[  19  ][ 0  ]=-6; dayhoffScore[  19  ][ 1  ]=0; dayhoffScore[  19  ][ 2  ]=-8; dayhoffScore[  19  ][ 3  ]=-8; dayhoffScore[  19  ][ 4  ]=14; dayhoffScore[  19  ][ 5  ]=-10; dayhoffScore[  19  ][ 6  ]=0; dayhoffScore[  19  ][ 7  ]=-2; dayhoffScore[  19  ][ 8  ]=-8; dayhoffScore[  19  ][ 9  ]=-2; dayhoffScore[  19  ][ 10  ]=-4; dayhoffScore[  19  ][ 11  ]=-4; dayhoffScore[  19  ][ 12  ]=-10; dayhoffScore[  19  ][ 13  ]=-8; dayhoffScore[  19  ][ 14  ]=-8; dayhoffScore[  19  ][ 15  ]=-6; dayhoffScore[  19  ][ 16  ]=-6; dayhoffScore[  19  ][ 17  ]=-4; dayhoffScore[  19  ][ 18  ]=0; dayhoffScore[  19  ][ 19  ]=20; dayhoffScore[  19  ][ 20  ]=x;
			// Row 20 is all x, so the extra index is neutral in both positions. For example,
			// dayhoffScore[20][5] and dayhoffScore[20][20] both give 0.
			dayhoffScore[  20  ][ 0  ]=x; dayhoffScore[  20  ][ 1  ]=x; dayhoffScore[  20  ][ 2  ]=x; dayhoffScore[  20  ][ 3  ]=x; dayhoffScore[  20  ][ 4  ]=x; dayhoffScore[  20  ][ 5  ]=x; dayhoffScore[  20  ][ 6  ]=x; dayhoffScore[  20  ][ 7  ]=x; dayhoffScore[  20  ][ 8  ]=x; dayhoffScore[  20  ][ 9  ]=x; dayhoffScore[  20  ][ 10  ]=x; dayhoffScore[  20  ][ 11  ]=x; dayhoffScore[  20  ][ 12  ]=x; dayhoffScore[  20  ][ 13  ]=x; dayhoffScore[  20  ][ 14  ]=x; dayhoffScore[  20  ][ 15  ]=x; dayhoffScore[  20  ][ 16  ]=x; dayhoffScore[  20  ][ 17  ]=x; dayhoffScore[  20  ][ 18  ]=x; dayhoffScore[  20  ][ 19  ]=x; dayhoffScore[  20  ][ 20  ]=x;
		}
		// Returns the same array object on every call after the first, so writes by any caller are
		// seen by all.
		return dayhoffScore;
	}

	/**
	 * Returns the shared 20x20 double protein matrix and builds it on the first call. It has no
	 * extra neutral index. Each row carries the integer table's values divided by ten, so the
	 * scores stay in the same order. For example, a match at (18,18) gives 3.4 here and 34 in
	 * getDayhoffScore, and the pair (4,19) gives 1.4 against 14.
	 */
	public static synchronized Matrix getDayhoff() {
		// Null only before the first call. The class lock makes concurrent first callers wait
		// rather than build twice.
		if (dayhoff==null) {
			// Only indices 0 to 19 exist. Index 20 from the integer table has no row or column
			// here.
			dayhoff=new SimpleMatrix(20,20);
			// Each line sets one full row of 20 entries, column 0 to 19 in order. Row 0 matches
			// the integer row 0 scaled down, with 0.4 on its diagonal.
			dayhoff.setEntry(0,0,0.4); dayhoff.setEntry(0,1,-0.4); dayhoff.setEntry(0,2,0.0); dayhoff.setEntry(0,3,0.0); dayhoff.setEntry(0,4,-0.8); dayhoff.setEntry(0,5,0.2); dayhoff.setEntry(0,6,-0.2); dayhoff.setEntry(0,7,-0.2); dayhoff.setEntry(0,8,-0.2); dayhoff.setEntry(0,9,-0.4); dayhoff.setEntry(0,10,-0.2); dayhoff.setEntry(0,11,0.0); dayhoff.setEntry(0,12,0.2); dayhoff.setEntry(0,13,0.0); dayhoff.setEntry(0,14,-0.4); dayhoff.setEntry(0,15,0.2); dayhoff.setEntry(0,16,0.2); dayhoff.setEntry(0,17,0.0); dayhoff.setEntry(0,18,-1.2); dayhoff.setEntry(0,19,-0.6); 
			dayhoff.setEntry(1,0,-0.4); dayhoff.setEntry(1,1,2.4); dayhoff.setEntry(1,2,-1.0); dayhoff.setEntry(1,3,-1.0); dayhoff.setEntry(1,4,-0.8); dayhoff.setEntry(1,5,-0.6); dayhoff.setEntry(1,6,-0.6); dayhoff.setEntry(1,7,-0.4); dayhoff.setEntry(1,8,-1.0); dayhoff.setEntry(1,9,-1.2); dayhoff.setEntry(1,10,-1.0); dayhoff.setEntry(1,11,-0.8); dayhoff.setEntry(1,12,-0.6); dayhoff.setEntry(1,13,-1.0); dayhoff.setEntry(1,14,-0.8); dayhoff.setEntry(1,15,0.0); dayhoff.setEntry(1,16,-0.4); dayhoff.setEntry(1,17,-0.4); dayhoff.setEntry(1,18,-1.6); dayhoff.setEntry(1,19,0.0); 
			dayhoff.setEntry(2,0,0.0); dayhoff.setEntry(2,1,-1.0); dayhoff.setEntry(2,2,0.8); dayhoff.setEntry(2,3,0.6); dayhoff.setEntry(2,4,-1.2); dayhoff.setEntry(2,5,0.2); dayhoff.setEntry(2,6,0.2); dayhoff.setEntry(2,7,-0.4); dayhoff.setEntry(2,8,0.0); dayhoff.setEntry(2,9,-0.8); dayhoff.setEntry(2,10,-0.6); dayhoff.setEntry(2,11,0.4); dayhoff.setEntry(2,12,-0.2); dayhoff.setEntry(2,13,0.4); dayhoff.setEntry(2,14,-0.2); dayhoff.setEntry(2,15,0.0); dayhoff.setEntry(2,16,0.0); dayhoff.setEntry(2,17,-0.4); dayhoff.setEntry(2,18,-1.4); dayhoff.setEntry(2,19,-0.8); 
			dayhoff.setEntry(3,0,0.0); dayhoff.setEntry(3,1,-1.0); dayhoff.setEntry(3,2,0.6); dayhoff.setEntry(3,3,0.8); dayhoff.setEntry(3,4,-1.0); dayhoff.setEntry(3,5,0.0); dayhoff.setEntry(3,6,0.2); dayhoff.setEntry(3,7,-0.4); dayhoff.setEntry(3,8,0.0); dayhoff.setEntry(3,9,-0.6); dayhoff.setEntry(3,10,-0.4); dayhoff.setEntry(3,11,0.2); dayhoff.setEntry(3,12,-0.2); dayhoff.setEntry(3,13,0.4); dayhoff.setEntry(3,14,-0.2); dayhoff.setEntry(3,15,0.0); dayhoff.setEntry(3,16,0.0); dayhoff.setEntry(3,17,-0.4); dayhoff.setEntry(3,18,-1.4); dayhoff.setEntry(3,19,-0.8); 
			// Row 4 has 1.4 at column 19, the largest off-diagonal value, mirrored at (19,4)
			// below.
			dayhoff.setEntry(4,0,-0.8); dayhoff.setEntry(4,1,-0.8); dayhoff.setEntry(4,2,-1.2); dayhoff.setEntry(4,3,-1.0); dayhoff.setEntry(4,4,1.8); dayhoff.setEntry(4,5,-1.0); dayhoff.setEntry(4,6,-0.4); dayhoff.setEntry(4,7,0.2); dayhoff.setEntry(4,8,-1.0); dayhoff.setEntry(4,9,0.4); dayhoff.setEntry(4,10,0.0); dayhoff.setEntry(4,11,-0.8); dayhoff.setEntry(4,12,-1.0); dayhoff.setEntry(4,13,-1.0); dayhoff.setEntry(4,14,-0.8); dayhoff.setEntry(4,15,-0.6); dayhoff.setEntry(4,16,-0.6); dayhoff.setEntry(4,17,-0.2); dayhoff.setEntry(4,18,0.0); dayhoff.setEntry(4,19,1.4); 
			dayhoff.setEntry(5,0,0.2); dayhoff.setEntry(5,1,-0.6); dayhoff.setEntry(5,2,0.2); dayhoff.setEntry(5,3,0.0); dayhoff.setEntry(5,4,-1.0); dayhoff.setEntry(5,5,1.0); dayhoff.setEntry(5,6,-0.4); dayhoff.setEntry(5,7,-0.6); dayhoff.setEntry(5,8,-0.4); dayhoff.setEntry(5,9,-0.8); dayhoff.setEntry(5,10,-0.6); dayhoff.setEntry(5,11,0.0); dayhoff.setEntry(5,12,-0.2); dayhoff.setEntry(5,13,-0.2); dayhoff.setEntry(5,14,-0.6); dayhoff.setEntry(5,15,0.2); dayhoff.setEntry(5,16,0.0); dayhoff.setEntry(5,17,-0.2); dayhoff.setEntry(5,18,-1.4); dayhoff.setEntry(5,19,-1.0); 
			dayhoff.setEntry(6,0,-0.2); dayhoff.setEntry(6,1,-0.6); dayhoff.setEntry(6,2,0.2); dayhoff.setEntry(6,3,0.2); dayhoff.setEntry(6,4,-0.4); dayhoff.setEntry(6,5,-0.4); dayhoff.setEntry(6,6,1.2); dayhoff.setEntry(6,7,-0.4); dayhoff.setEntry(6,8,0.0); dayhoff.setEntry(6,9,-0.4); dayhoff.setEntry(6,10,-0.4); dayhoff.setEntry(6,11,0.4); dayhoff.setEntry(6,12,0.0); dayhoff.setEntry(6,13,0.6); dayhoff.setEntry(6,14,0.4); dayhoff.setEntry(6,15,-0.2); dayhoff.setEntry(6,16,-0.2); dayhoff.setEntry(6,17,-0.4); dayhoff.setEntry(6,18,-0.6); dayhoff.setEntry(6,19,0.0); 
			dayhoff.setEntry(7,0,-0.2); dayhoff.setEntry(7,1,-0.4); dayhoff.setEntry(7,2,-0.4); dayhoff.setEntry(7,3,-0.4); dayhoff.setEntry(7,4,0.2); dayhoff.setEntry(7,5,-0.6); dayhoff.setEntry(7,6,-0.4); dayhoff.setEntry(7,7,1.0); dayhoff.setEntry(7,8,-0.4); dayhoff.setEntry(7,9,0.4); dayhoff.setEntry(7,10,0.4); dayhoff.setEntry(7,11,-0.4); dayhoff.setEntry(7,12,-0.4); dayhoff.setEntry(7,13,-0.4); dayhoff.setEntry(7,14,-0.4); dayhoff.setEntry(7,15,-0.2); dayhoff.setEntry(7,16,0.0); dayhoff.setEntry(7,17,0.8); dayhoff.setEntry(7,18,-1.0); dayhoff.setEntry(7,19,-0.2); 
			dayhoff.setEntry(8,0,-0.2); dayhoff.setEntry(8,1,-1.0); dayhoff.setEntry(8,2,0.0); dayhoff.setEntry(8,3,0.0); dayhoff.setEntry(8,4,-1.0); dayhoff.setEntry(8,5,-0.4); dayhoff.setEntry(8,6,0.0); dayhoff.setEntry(8,7,-0.4); dayhoff.setEntry(8,8,1.0); dayhoff.setEntry(8,9,-0.6); dayhoff.setEntry(8,10,0.0); dayhoff.setEntry(8,11,0.2); dayhoff.setEntry(8,12,-0.2); dayhoff.setEntry(8,13,0.2); dayhoff.setEntry(8,14,0.6); dayhoff.setEntry(8,15,0.0); dayhoff.setEntry(8,16,0.0); dayhoff.setEntry(8,17,-0.4); dayhoff.setEntry(8,18,-0.6); dayhoff.setEntry(8,19,-0.8); 
			dayhoff.setEntry(9,0,-0.4); dayhoff.setEntry(9,1,-1.2); dayhoff.setEntry(9,2,-0.8); dayhoff.setEntry(9,3,-0.6); dayhoff.setEntry(9,4,0.4); dayhoff.setEntry(9,5,-0.8); dayhoff.setEntry(9,6,-0.4); dayhoff.setEntry(9,7,0.4); dayhoff.setEntry(9,8,-0.6); dayhoff.setEntry(9,9,1.2); dayhoff.setEntry(9,10,0.8); dayhoff.setEntry(9,11,-0.6); dayhoff.setEntry(9,12,-0.6); dayhoff.setEntry(9,13,-0.4); dayhoff.setEntry(9,14,-0.6); dayhoff.setEntry(9,15,-0.6); dayhoff.setEntry(9,16,-0.4); dayhoff.setEntry(9,17,0.4); dayhoff.setEntry(9,18,-0.4); dayhoff.setEntry(9,19,-0.2); 
			dayhoff.setEntry(10,0,-0.2); dayhoff.setEntry(10,1,-1.0); dayhoff.setEntry(10,2,-0.6); dayhoff.setEntry(10,3,-0.4); dayhoff.setEntry(10,4,0.0); dayhoff.setEntry(10,5,-0.6); dayhoff.setEntry(10,6,-0.4); dayhoff.setEntry(10,7,0.4); dayhoff.setEntry(10,8,0.0); dayhoff.setEntry(10,9,0.8); dayhoff.setEntry(10,10,1.2); dayhoff.setEntry(10,11,-0.4); dayhoff.setEntry(10,12,-0.4); dayhoff.setEntry(10,13,-0.2); dayhoff.setEntry(10,14,0.0); dayhoff.setEntry(10,15,-0.4); dayhoff.setEntry(10,16,-0.2); dayhoff.setEntry(10,17,0.4); dayhoff.setEntry(10,18,-0.8); dayhoff.setEntry(10,19,-0.4); 
			dayhoff.setEntry(11,0,0.0); dayhoff.setEntry(11,1,-0.8); dayhoff.setEntry(11,2,0.4); dayhoff.setEntry(11,3,0.2); dayhoff.setEntry(11,4,-0.8); dayhoff.setEntry(11,5,0.0); dayhoff.setEntry(11,6,0.4); dayhoff.setEntry(11,7,-0.4); dayhoff.setEntry(11,8,0.2); dayhoff.setEntry(11,9,-0.6); dayhoff.setEntry(11,10,-0.4); dayhoff.setEntry(11,11,0.4); dayhoff.setEntry(11,12,-0.2); dayhoff.setEntry(11,13,0.2); dayhoff.setEntry(11,14,0.0); dayhoff.setEntry(11,15,0.2); dayhoff.setEntry(11,16,0.0); dayhoff.setEntry(11,17,-0.4); dayhoff.setEntry(11,18,-0.8); dayhoff.setEntry(11,19,-0.4); 
			dayhoff.setEntry(12,0,0.2); dayhoff.setEntry(12,1,-0.6); dayhoff.setEntry(12,2,-0.2); dayhoff.setEntry(12,3,-0.2); dayhoff.setEntry(12,4,-1.0); dayhoff.setEntry(12,5,-0.2); dayhoff.setEntry(12,6,0.0); dayhoff.setEntry(12,7,-0.4); dayhoff.setEntry(12,8,-0.2); dayhoff.setEntry(12,9,-0.6); dayhoff.setEntry(12,10,-0.4); dayhoff.setEntry(12,11,-0.2); dayhoff.setEntry(12,12,1.2); dayhoff.setEntry(12,13,0.0); dayhoff.setEntry(12,14,0.0); dayhoff.setEntry(12,15,0.2); dayhoff.setEntry(12,16,0.0); dayhoff.setEntry(12,17,-0.2); dayhoff.setEntry(12,18,-1.2); dayhoff.setEntry(12,19,-1.0); 
			dayhoff.setEntry(13,0,0.0); dayhoff.setEntry(13,1,-1.0); dayhoff.setEntry(13,2,0.4); dayhoff.setEntry(13,3,0.4); dayhoff.setEntry(13,4,-1.0); dayhoff.setEntry(13,5,-0.2); dayhoff.setEntry(13,6,0.6); dayhoff.setEntry(13,7,-0.4); dayhoff.setEntry(13,8,0.2); dayhoff.setEntry(13,9,-0.4); dayhoff.setEntry(13,10,-0.2); dayhoff.setEntry(13,11,0.2); dayhoff.setEntry(13,12,0.0); dayhoff.setEntry(13,13,0.8); dayhoff.setEntry(13,14,0.2); dayhoff.setEntry(13,15,-0.2); dayhoff.setEntry(13,16,-0.2); dayhoff.setEntry(13,17,-0.4); dayhoff.setEntry(13,18,-1.0); dayhoff.setEntry(13,19,-0.8); 
			dayhoff.setEntry(14,0,-0.4); dayhoff.setEntry(14,1,-0.8); dayhoff.setEntry(14,2,-0.2); dayhoff.setEntry(14,3,-0.2); dayhoff.setEntry(14,4,-0.8); dayhoff.setEntry(14,5,-0.6); dayhoff.setEntry(14,6,0.4); dayhoff.setEntry(14,7,-0.4); dayhoff.setEntry(14,8,0.6); dayhoff.setEntry(14,9,-0.6); dayhoff.setEntry(14,10,0.0); dayhoff.setEntry(14,11,0.0); dayhoff.setEntry(14,12,0.0); dayhoff.setEntry(14,13,0.2); dayhoff.setEntry(14,14,1.2); dayhoff.setEntry(14,15,0.0); dayhoff.setEntry(14,16,-0.2); dayhoff.setEntry(14,17,-0.4); dayhoff.setEntry(14,18,0.4); dayhoff.setEntry(14,19,-0.8); 
			dayhoff.setEntry(15,0,0.2); dayhoff.setEntry(15,1,0.0); dayhoff.setEntry(15,2,0.0); dayhoff.setEntry(15,3,0.0); dayhoff.setEntry(15,4,-0.6); dayhoff.setEntry(15,5,0.2); dayhoff.setEntry(15,6,-0.2); dayhoff.setEntry(15,7,-0.2); dayhoff.setEntry(15,8,0.0); dayhoff.setEntry(15,9,-0.6); dayhoff.setEntry(15,10,-0.4); dayhoff.setEntry(15,11,0.2); dayhoff.setEntry(15,12,0.2); dayhoff.setEntry(15,13,-0.2); dayhoff.setEntry(15,14,0.0); dayhoff.setEntry(15,15,0.4); dayhoff.setEntry(15,16,0.2); dayhoff.setEntry(15,17,-0.2); dayhoff.setEntry(15,18,-0.4); dayhoff.setEntry(15,19,-0.6); 
			dayhoff.setEntry(16,0,0.2); dayhoff.setEntry(16,1,-0.4); dayhoff.setEntry(16,2,0.0); dayhoff.setEntry(16,3,0.0); dayhoff.setEntry(16,4,-0.6); dayhoff.setEntry(16,5,0.0); dayhoff.setEntry(16,6,-0.2); dayhoff.setEntry(16,7,0.0); dayhoff.setEntry(16,8,0.0); dayhoff.setEntry(16,9,-0.4); dayhoff.setEntry(16,10,-0.2); dayhoff.setEntry(16,11,0.0); dayhoff.setEntry(16,12,0.0); dayhoff.setEntry(16,13,-0.2); dayhoff.setEntry(16,14,-0.2); dayhoff.setEntry(16,15,0.2); dayhoff.setEntry(16,16,0.6); dayhoff.setEntry(16,17,0.0); dayhoff.setEntry(16,18,-1.0); dayhoff.setEntry(16,19,-0.6); 
			dayhoff.setEntry(17,0,0.0); dayhoff.setEntry(17,1,-0.4); dayhoff.setEntry(17,2,-0.4); dayhoff.setEntry(17,3,-0.4); dayhoff.setEntry(17,4,-0.2); dayhoff.setEntry(17,5,-0.2); dayhoff.setEntry(17,6,-0.4); dayhoff.setEntry(17,7,0.8); dayhoff.setEntry(17,8,-0.4); dayhoff.setEntry(17,9,0.4); dayhoff.setEntry(17,10,0.4); dayhoff.setEntry(17,11,-0.4); dayhoff.setEntry(17,12,-0.2); dayhoff.setEntry(17,13,-0.4); dayhoff.setEntry(17,14,-0.4); dayhoff.setEntry(17,15,-0.2); dayhoff.setEntry(17,16,0.0); dayhoff.setEntry(17,17,0.8); dayhoff.setEntry(17,18,-1.2); dayhoff.setEntry(17,19,-0.4); 
			// Row 18 has the largest diagonal, 3.4, and the most negative entry, -1.6 at column 1.
			dayhoff.setEntry(18,0,-1.2); dayhoff.setEntry(18,1,-1.6); dayhoff.setEntry(18,2,-1.4); dayhoff.setEntry(18,3,-1.4); dayhoff.setEntry(18,4,0.0); dayhoff.setEntry(18,5,-1.4); dayhoff.setEntry(18,6,-0.6); dayhoff.setEntry(18,7,-1.0); dayhoff.setEntry(18,8,-0.6); dayhoff.setEntry(18,9,-0.4); dayhoff.setEntry(18,10,-0.8); dayhoff.setEntry(18,11,-0.8); dayhoff.setEntry(18,12,-1.2); dayhoff.setEntry(18,13,-1.0); dayhoff.setEntry(18,14,0.4); dayhoff.setEntry(18,15,-0.4); dayhoff.setEntry(18,16,-1.0); dayhoff.setEntry(18,17,-1.2); dayhoff.setEntry(18,18,3.4); dayhoff.setEntry(18,19,0.0); 
			dayhoff.setEntry(19,0,-0.6); dayhoff.setEntry(19,1,0.0); dayhoff.setEntry(19,2,-0.8); dayhoff.setEntry(19,3,-0.8); dayhoff.setEntry(19,4,1.4); dayhoff.setEntry(19,5,-1.0); dayhoff.setEntry(19,6,0.0); dayhoff.setEntry(19,7,-0.2); dayhoff.setEntry(19,8,-0.8); dayhoff.setEntry(19,9,-0.2); dayhoff.setEntry(19,10,-0.4); dayhoff.setEntry(19,11,-0.4); dayhoff.setEntry(19,12,-1.0); dayhoff.setEntry(19,13,-0.8); dayhoff.setEntry(19,14,-0.8); dayhoff.setEntry(19,15,-0.6); dayhoff.setEntry(19,16,-0.6); dayhoff.setEntry(19,17,-0.4); dayhoff.setEntry(19,18,0.0); dayhoff.setEntry(19,19,2.0); 
		}
		// Returns the cached instance. setEntry by any caller alters it for everyone.
		return dayhoff;
	}

	/**
	 * Gets the Jukes-Cantor style matrix for proteins.
	 * 
	 * The diagonal is -1 and every other entry is 1/19, so all
	 * substitutions are equally likely.
	 * @return 20x20 matrix for proteins
	 */


	public static synchronized Matrix getJCProteinMatrix() {
		// Built once. The double loop below visits all 400 cells, so no entry keeps its initial
		// value.
		if (jcProtein==null) {
           jcProtein=new SimpleMatrix(20,20);
		   // i is the row and j the column. Only cells with i equal to j get -1.
		   for (int i=0; i<20; i++) {
		   	for (int j=0; j<20; j++) {
		   		// Each off-diagonal cell gets 1/(20-1), about 0.0526, so each row sums to -1 + 19
		   		// × 1/19 = 0, up to floating-point rounding. The divisor is the state count minus
		   		// one. Resizing means changing the constructor size, both loop bounds and the 20.0
		   		// in the divisor together, or the rows no longer sum to zero.
		   		if (i==j)
					jcProtein.setEntry(i,j,-1);
				else
				    jcProtein.setEntry(i,j,1.0/(20.0-1.0));
			}
		   }
		}
		// Returns the same instance on every later call.
		return jcProtein;
	}

	/**
	 * Gets the Jukes-Cantor matrix for DNA.
	 * 
	 * The diagonal is -1 and every other entry is 1/3, so all
	 * substitutions are equally likely.
	 * @return 4x4 matrix for DNA sequences
	 */


public static synchronized Matrix getJCDnaMatrix() {
		// Built once under the class lock, and the loop fills all 16 cells.
		if (jcDna==null) {
           jcDna=new SimpleMatrix(4,4);
		   // Row index i and column index j both run over the four states.
		   for (int i=0; i<4; i++) {
		   	for (int j=0; j<4; j++) {
		   		// Each off-diagonal cell gets 1/(4-1), about 0.333, so each row sums to -1 + 3 ×
		   		// 1/3 = 0, up to rounding. The 4.0 in the divisor must track the loop bounds and
		   		// the 4x4 size.
		   		if (i==j)
					jcDna.setEntry(i,j,-1);
				else
				    jcDna.setEntry(i,j,1.0/(4.0-1.0));
			}
		   }
		}
		// Returns the cached matrix, shared with every caller.
		return jcDna;
	}

}
