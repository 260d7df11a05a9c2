/*
 * Checks the word size in a set of BLAST parameters against limits that depend on the BLAST
 * program, and reports word-size limits for each program. validate reads the word size once and
 * passes it to doMin and doMax, which add readable messages to a new list. An empty list means the
 * value passed. All members are static and keep no state.
 */
package com.zalvevio.plugins.blast.parameters;

import com.zalvevio.api.base.algorithm.blast.BlastProgram;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.BlastParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Tools for validating blast parameter specifications
 *
 */
public final class BlastParameterValidator {

    private BlastParameterValidator() {
    }


    /**
     * blastn gets 100 and tblastx gets 5 whatever isLocal is. blastp, blastx and tblastn get 7
     * when local and 5 otherwise. The default branch throws only for an enum constant not listed
     * here.
     */
    public static int getMaxWordSize(BlastProgram blastProgram, boolean isLocal) {
        switch (blastProgram) {
            case blastn:
                return 100;
            case blastp:
                if (isLocal) return 7;
                else return 5;
            case blastx:
                if (isLocal) return 7;
                else return 5;
            case tblastn:
                if (isLocal) return 7;
                else return 5;
            case tblastx:
                return 5;
            default:
                throw new IllegalStateException("Unknown blast program: " + blastProgram);
        }
    }

    /**
     * The switch has no default, so a program not listed returns an empty list. For example,
     * blastp with word size 8 passes doMin(2), and doMax(8) adds "word_size must be < 8".
     */
    public static List<String> validate(BlastParameters blastParameters, BlastProgram blastProgram) {
        final ArrayList<String> problems = new ArrayList<String>();
        final int wordSize = blastParameters.getWord_size();
        switch (blastProgram) {
            case blastn:
                doMin(problems, wordSize, 4);
                break;
            case blastp:
                doMin(problems, wordSize, 2);
                doMax(problems, wordSize, 8);
                break;
            case tblastn:
                doMin(problems, wordSize, 2);
                doMax(problems, wordSize, 8);
                break;
            case blastx:
                doMin(problems, wordSize, 2);
                doMax(problems, wordSize, 8);
                break;
            case tblastx:
                doMin(problems, wordSize, 2);
                doMax(problems, wordSize, 6);
                break;
        }

        return problems;
    }

    /**
     * The lower bound is inclusive: with min 4, a word size of 4 passes and 3 is reported.
     */
    private static void doMin(ArrayList<String> problems, int wordSize, int min) {
        if (wordSize < min) {
            problems.add("word_size must be >= " + min);
        }
    }

    /**
     * The upper bound is exclusive: with max 6, a word size of 5 passes and 6 is reported.
     */
    private static void doMax(ArrayList<String> problems, int wordSize, int max) {
        if (wordSize >= max) {
            problems.add("word_size must be < " + max);
        }
    }


    /**
     * These values match the doMin bounds used in validate: 4 for blastn and 2 for every other
     * program.
     */
    public static int getMinWordSize(BlastProgram blastProgram) {
        switch (blastProgram) {
            case blastn:
                return 4;
            default:
                return 2;
        }
    }
}
