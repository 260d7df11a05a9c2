/*
 * Aligns two sequences and reports where they disagree. fillTable scores every cell and finds the
 * best one. backTrack walks back from that cell along all tied pointers and collects each region
 * running from the first non-match step to where the remaining prefix scores like pure matches,
 * keeping only the shortest regions. A processResults overload then picks the leftmost, the
 * rightmost or both by start column in childOne. Tables are indexed [row in childTwo][column in
 * childOne], with row and column zero left at zero. A region is a pair of (start, end) columns and
 * (start, end) rows.
 */
package com.zalvevio.api.base.algo.structuralvariation.breakpoint;

import com.zalvevio.api.base.algo.structuralvariation.StructuralVariantConstants;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.math.functions.MathTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.util.List;

import org.slf4j.Logger;

public final class BreakPointConsensusAligner {

    private final static Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "BreakPointConsensusAligner");

    /**
     * Opening a gap or mismatch costs points, but extending one scores positive, so a run that has
     * been opened adds to the score as it continues.
     */
    private final static int GAP_OPEN_SCORE = -20;
    private final static int GAP_EXTEND_SCORE = 2;
    private final static int MISMATCH_OPEN_SCORE = -5;
    private final static int MISMATCH_EXTEND_SCORE = 3;
    private final static int MATCH_SCORE = 5;
    /**
     * These are bit flags. A cell can carry several of them when moves tie, and NONE is left in
     * row and column zero.
     */
    private final static byte NONE = 0;
    private final static byte LEFT = 1;
    private final static byte UP = 2;
    private final static byte UPLEFT = 4;
    private final static byte UPLEFT_MISMATCH = 8;

    private final static Alphabet DNA = AlphabetTools.getDnaAlphabet();

    /**
     * The tables are (childTwo.length+1) by (childOne.length+1), so memory grows with the product
     * of the lengths. Returns null when backtracking records no region, for example when the best
     * cell is reached by matches alone.
     */
    public static final Pair<DoubleInt, DoubleInt> findMismatchRegions(byte[] childOne, byte[] childTwo, StructuralVariantConstants.AlignMode alignMode) {
	int size1 = childOne.length + 1;
	int size2 = childTwo.length + 1;
	int[][] scores = new int[size2][size1];
	byte[][] pointers = new byte[size2][size1];
	DoubleInt maxPos = fillTable(childOne, childTwo, scores, pointers);
	List<Pair<DoubleInt, DoubleInt>> backTracks = backTrack(scores, pointers, maxPos.n1, maxPos.n2);
	return processResults(backTracks, alignMode);
    }

    /**
     * Runs the same alignment as findMismatchRegions but returns both the leftmost and the
     * rightmost shortest region. Both halves are null when none is found.
     */
    public static final Pair<Pair<DoubleInt, DoubleInt>, Pair<DoubleInt, DoubleInt>> findMismatchRegionsLeftAndRight(byte[] childOne, byte[] childTwo) {
	int size1 = childOne.length + 1;
	int size2 = childTwo.length + 1;
	int[][] scores = new int[size2][size1];
	byte[][] pointers = new byte[size2][size1];
	DoubleInt maxPos = fillTable(childOne, childTwo, scores, pointers);
	List<Pair<DoubleInt, DoubleInt>> backTracks = backTrack(scores, pointers, maxPos.n1, maxPos.n2);
	return processResults(backTracks);
    }

    /**
     * Fills the tables row by row and returns (row, column) of the first cell holding the highest
     * score. Because the maximum starts at zero, only positive scores are taken, and the result
     * stays (-1, -1) if no cell is positive.
     */
    private static DoubleInt fillTable(final byte[] childOne, final byte[] childTwo, final int[][] scores, final byte[][] pointers) {

	int size1 = childOne.length + 1;
	int size2 = childTwo.length + 1;
	int posy = -1;
	int posx = -1;
	int maxScore = 0;
	for (int y = 1; y < size2; y++) {
	    for (int x = 1; x < size1; x++) {
		/* UPLEFT MATCH/MISMATCH */
		int matchOrMismatchScore;
		byte upLeftpointer = pointers[y - 1][x - 1];
		boolean mismatch = true;
		// Codes below 4 are unambiguous bases. An ambiguous code in childTwo still counts as a
		// match when the alphabet says it could equal the childOne base, but an ambiguous code
		// only in childOne is always a mismatch.
		if (childOne[x - 1] == childTwo[y - 1] && childOne[x - 1] < 4 && childTwo[y - 1] < 4) {
		    matchOrMismatchScore = scores[y - 1][x - 1] + MATCH_SCORE;
		    mismatch = false;
		} else if (childTwo[y - 1] > 3 && DNA.couldBeIdentical(childTwo[y - 1], childOne[x - 1])) {
		    matchOrMismatchScore = scores[y - 1][x - 1] + MATCH_SCORE;
		    mismatch = false;
		} else {
		    // A mismatch counts as an extension only when the diagonal neighbour was itself
		    // reached by a mismatch.
		    int mismatchScore = pointerHas(upLeftpointer, UPLEFT_MISMATCH) ? MISMATCH_EXTEND_SCORE : MISMATCH_OPEN_SCORE;
		    matchOrMismatchScore = scores[y - 1][x - 1] + mismatchScore;
		}

		/* UP */
		byte upPointer = pointers[y - 1][x];
		// The flag names are swapped relative to the neighbour: LEFT marks a step from the cell
		// above, and UP marks a step from the cell to the left. backTrackInner moves by the same
		// convention.
		int upScore = scores[y - 1][x] + (pointerHas(upPointer, LEFT) ? GAP_EXTEND_SCORE : GAP_OPEN_SCORE);
		/* LEFT */
		byte leftPointer = pointers[y][x - 1];
		int leftScore = scores[y][x - 1] + (pointerHas(leftPointer, UP) ? GAP_EXTEND_SCORE : GAP_OPEN_SCORE);

		int bestScore = MathTools.max(matchOrMismatchScore, upScore, leftScore);
		// Every tied move is recorded, so backtracking can branch into several paths.
		byte bestPos = 0;
		if (matchOrMismatchScore == bestScore) {
		    bestPos |= mismatch ? UPLEFT_MISMATCH : UPLEFT;
		}
		if (upScore == bestScore) {
		    bestPos |= LEFT;
		}
		if (leftScore == bestScore) {
		    bestPos |= UP;
		}

		scores[y][x] = bestScore;
		pointers[y][x] = bestPos;

		// The strict comparison keeps the first maximum in row-major order.
		if (bestScore > maxScore) {
		    maxScore = bestScore;
		    posx = x;
		    posy = y;
		}

	    }
	}
	return new DoubleInt(posy, posx);
    }

    /**
     * True only if every bit of byteToCheckFor is set.
     */
    private final static boolean pointerHas(final byte pointer, final byte byteToCheckFor) {
	return (pointer & byteToCheckFor) == byteToCheckFor;
    }

    /**
     * Collects every consistent path from the start cell, then keeps those of smallest size in
     * discovery order. For example, sizes 3, 2 and 2 leave the two size-2 regions.
     */
    private static List<Pair<DoubleInt, DoubleInt>> backTrack(int[][] scores, byte[][] pointers, int startPointY, int startPointX) {

	final List<Pair<DoubleInt, DoubleInt>> backTracks = CreateList.of();
	// -1 means no gap or mismatch has been seen yet. NONE makes rightScore accept the first step
	// whatever prevScore is.
	backTrackInner(scores, pointers, startPointY, startPointX, -1, -1, NONE, 1, backTracks);

	int bestSize = Integer.MAX_VALUE;
	List<Pair<DoubleInt, DoubleInt>> bestTracks = CreateList.of();
	for (Pair<DoubleInt, DoubleInt> back : backTracks) {
	    if (size(back) < bestSize) {
		bestSize = size(back);
		bestTracks.clear();
	    }
	    if (size(back) == bestSize) {
		bestTracks.add(back);
	    }
	}

	return bestTracks;
    }

    /**
     * Among equally short regions, LEFT takes the smallest start column and any other mode takes
     * the largest; on a tie the earlier region wins. An empty list returns null after a debug
     * message.
     */
    private static Pair<DoubleInt, DoubleInt> processResults(List<Pair<DoubleInt, DoubleInt>> backTracks, StructuralVariantConstants.AlignMode alignMode) {
	Pair<DoubleInt, DoubleInt> bestBackTrack = null;
	for (Pair<DoubleInt, DoubleInt> backTrack : backTracks) {
	    if (bestBackTrack == null) {
		bestBackTrack = backTrack;
		continue;
	    }
	    if (alignMode == StructuralVariantConstants.AlignMode.LEFT) {
		if (backTrack.left().n1 < bestBackTrack.left().n1) {
		    bestBackTrack = backTrack;
		}
	    } else {
		if (backTrack.left().n1 > bestBackTrack.left().n1) {
		    bestBackTrack = backTrack;
		}
	    }
	}
	if (bestBackTrack == null) {
	    LOGGER.debug("failure in alignment");

	}
	return bestBackTrack;
    }


    /**
     * Both halves start as the first region and are replaced only by a strictly smaller or larger
     * start column, so one region can fill both. An empty list yields a pair of nulls.
     */
    private static Pair<Pair<DoubleInt, DoubleInt>, Pair<DoubleInt, DoubleInt>> processResults(List<Pair<DoubleInt, DoubleInt>> backTracks) {

	Pair<DoubleInt, DoubleInt> leftBackTrack = null;
	Pair<DoubleInt, DoubleInt> rightBackTrack = null;

	for (Pair<DoubleInt, DoubleInt> backTrack : backTracks) {
	    if (leftBackTrack == null || rightBackTrack == null) {
		leftBackTrack = backTrack;
		rightBackTrack = backTrack;
		continue;
	    }
	    if (backTrack.left().n1 < leftBackTrack.left().n1) {
		leftBackTrack = backTrack;
	    }
	    if (backTrack.left().n1 > rightBackTrack.left().n1) {
		rightBackTrack = backTrack;
	    }
	}
	if (leftBackTrack == null || rightBackTrack == null) {
	    LOGGER.debug("failure in alignment");
	}
	return Pair.of(leftBackTrack, rightBackTrack);
    }

    /**
     * Size is the larger of the column span and the row span. For example, columns 2..5 and rows
     * 3..5 give max(3, 2) = 3.
     */
    private static int size(Pair<DoubleInt, DoubleInt> back) {
	int sizeX = back.left().n2 - back.left().n1;
	int sizeY = back.right().n2 - back.right().n1;
	return Math.max(sizeX, sizeY);
    }

    /**
     * Recurses from the end cell toward the origin, following each pointer bit whose score step is
     * consistent. x1 and y1 hold the column and row of the first gap or mismatch on this path and
     * are passed on unchanged after that.
     */
    private static void backTrackInner(
	    int[][] scores,
	    byte[][] pointers,
	    int currentPointY,
	    int currentPointX,
	    int x1,
	    int y1,
	    byte prevDir,
	    int prevScore,
	    List<Pair<DoubleInt, DoubleInt>> backTracks) {

	int score = scores[currentPointY][currentPointX];
	byte pointer = pointers[currentPointY][currentPointX];

	// Stops where the cell was reached by a pure match and its score is five per row or five per
	// column, as after an unbroken run of matches, for example score 15 at row 3. A path that met
	// no gap or mismatch records nothing.
	if (pointer == UPLEFT && (score == currentPointY * MATCH_SCORE || score == currentPointX * MATCH_SCORE)) {
	    if (x1 == -1 || y1 == -1) {
		return;
	    }
	    backTracks.add(Pair.of(new DoubleInt(currentPointX, x1), new DoubleInt(currentPointY, y1)));
	    return;
	}

	// Row and column zero carry no flag bits, so a path reaching them ends without a region.
	if (pointerHas(pointer, UP) && rightScore(UP, prevDir, score, prevScore)) {
	    if (x1 == -1) {
		backTrackInner(scores, pointers, currentPointY, currentPointX - 1, currentPointX, currentPointY, UP, score, backTracks);
	    } else {
		backTrackInner(scores, pointers, currentPointY, currentPointX - 1, x1, y1, UP, score, backTracks);
	    }
	}

	if (pointerHas(pointer, LEFT) && rightScore(LEFT, prevDir, score, prevScore)) {
	    if (x1 == -1) {
		backTrackInner(scores, pointers, currentPointY - 1, currentPointX, currentPointX, currentPointY, LEFT, score, backTracks);
	    } else {
		backTrackInner(scores, pointers, currentPointY - 1, currentPointX, x1, y1, LEFT, score, backTracks);
	    }
	}

	// Matches never set x1 or y1, so a region can begin only at a gap or a mismatch.
	if (pointerHas(pointer, UPLEFT) && rightScore(UPLEFT, prevDir, score, prevScore)) {
	    backTrackInner(scores, pointers, currentPointY - 1, currentPointX - 1, x1, y1, UPLEFT, score, backTracks);
	}

	if (pointerHas(pointer, UPLEFT_MISMATCH) && rightScore(UPLEFT_MISMATCH, prevDir, score, prevScore)) {
	    if (x1 == -1) {
		backTrackInner(scores, pointers, currentPointY - 1, currentPointX - 1, currentPointX, currentPointY, UPLEFT_MISMATCH, score, backTracks);
	    } else {
		backTrackInner(scores, pointers, currentPointY - 1, currentPointX - 1, x1, y1, UPLEFT_MISMATCH, score, backTracks);
	    }
	}

    }

    /**
     * Checks that stepping along dir from this cell agrees with the cell the walk came from. The
     * previous step's gain is the extend score when dir repeats prevDir and the open score
     * otherwise, and score plus that gain must equal prevScore. For example, score 10 with prevDir
     * UPLEFT needs prevScore 15.
     */
    private static boolean rightScore(byte dir, byte prevDir, int score, int prevScore) {
	boolean addMismatch = dir != prevDir;
	int increase = 0;
	switch (prevDir) {
	case NONE:
	    return true;
	case UPLEFT:
	    increase = MATCH_SCORE;
	    break;
	case UPLEFT_MISMATCH:
	    increase = addMismatch ? MISMATCH_OPEN_SCORE : MISMATCH_EXTEND_SCORE;
	    break;
	case LEFT:
	case UP:
	    increase = addMismatch ? GAP_OPEN_SCORE : GAP_EXTEND_SCORE;
	    break;
	// backTrackInner passes only the five flag constants handled above.
	default:
	    throw new IllegalStateException("Wrong pointer found during backtrack");
	}
	return score + increase == prevScore;
    }

}
