package com.zalvevio.plugins.blast;

import com.zalvevio.api.base.algorithm.blast.BlastProgram;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.BlastParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * The BlastWordSizes helper class works with validation and default word sizes.
 *
 *
 */
public final class BlastWordSizes {

    private BlastWordSizes() {
    }

    /**
     * Determines the size of the window used to find hits when scanning the database.
     *
     * @param program The BLAST program
     * @param two_hit If the hit search is done in the 2-hit manner
     * @return The size of the hit window
     */
    public static int getHitWindowSize(BlastProgram program, boolean two_hit) {
        // For blastp, blastx and tblastn the window is 7 in two-hit mode and 5 otherwise. tblastx
        // is always 5 and blastn always 100.
        switch (program) {
            case tblastx:
                return 5;
            case tblastn:
                return two_hit ? 7 : 5;
            case blastx:
                return two_hit ? 7 : 5;
            case blastp:
                return two_hit ? 7 : 5;
            case blastn:
                return 100;
        }
        // This is reached only for a constant not listed above; a null program already throws
        // NullPointerException at the switch.
        throw new IllegalStateException("Unknown blast program: " + program);
    }

    /**
     * This method validates the current word size
     *
     * @param parameters The parameters that contain the word_size
     * @param program The BLAST program
     * @return A list of the error messages that should be reported
     */
    public static List<String> validateWordSize(BlastParameters parameters, BlastProgram program) {
        ArrayList<String> errors = new ArrayList<String>();

        final int word_size = parameters.getWord_size();

        // Valid ranges: blastp, tblastn and blastx need 2 <= word_size < 8, and tblastx needs 2 <=
        // word_size < 6. blastn has only the lower bound 4. An empty list means the size is valid.
        switch (program) {
            case blastp:
                checkMinWordSize(errors, word_size, 2);
                checkMaxWordSize(errors, word_size, 8);
                break;
            case tblastn:
                checkMinWordSize(errors, word_size, 2);
                checkMaxWordSize(errors, word_size, 8);
                break;
            case blastn:
                checkMinWordSize(errors, word_size, 4);
                break;
            case blastx:
                checkMinWordSize(errors, word_size, 2);
                checkMaxWordSize(errors, word_size, 8);
                break;
            case tblastx:
                checkMinWordSize(errors, word_size, 2);
                checkMaxWordSize(errors, word_size, 6);
                break;
        }
        return errors;
    }

    private static void checkMinWordSize(ArrayList<String> errors, int word_size, int minWord) {
        if (word_size < minWord) {
            errors.add("word_size must be >= " + minWord);
        }
    }

    private static void checkMaxWordSize(ArrayList<String> errors, int word_size, int maxWord) {
        // The maximum is exclusive: with maxWord 8, a size of 8 is rejected and 7 accepted.
        if (word_size >= maxWord) {
            errors.add("word_size must be < " + maxWord);
        }
    }

    /**
     * Returns what the default word size for the supplied program is
     *
     * @param program The BlastProgram to return the default word size for
     * @return The default word size
     */
    public static int getDefaultWordSize(BlastProgram program) {
        // blastn defaults to 4 and every other program to 2, each equal to its minimum in
        // validateWordSize.
        switch (program) {
            case blastn:
                return 4;
        }
        return 2;
    }
}
