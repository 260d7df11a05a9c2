/*
 * Marks a sequence as reversed by whether it carries the REVERSED annotation, and builds reverse
 * complements or copies whose flag matches their orientation. isReversed and setReversed read and
 * write that annotation. createCloneOfOriginal and createReverseComplement build new sequences
 * through the shared FACTORY and then set the flag on the result. Each flag change on a new
 * sequence sits inside a no-undo block when the result is a Sequence.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;

/**
 * This provides methods to control a "reversed" property in a sequence.
 */
public final class ReverseTools {

    public static boolean isReversed(BasicSequence sequence) {
        // Only the presence of the annotation matters; its value is never read here.
        return sequence.hasAnnotation(REVERSED);
    }

    public static void setReversed(BasicSequence sequence, boolean reversed) {
        if (!reversed) {
            sequence.removeAnnotation(REVERSED);
        } else {
            // The annotation is stored with a null value, since presence alone marks the sequence
            // as reversed.
            sequence.addAnnotation(REVERSED,null);
        }
    }

    /**
     * Returns a sequence in unreversed orientation: a reverse complement for a reversed input,
     * otherwise a plain copy made by the factory.
     */
    public static BasicSequence createCloneOfOriginal(BasicSequence sequence) {
        BasicSequence result;
        if (isReversed(sequence)) {
            // Generate the original. If the input sequence is reversed, then
            // the original is the reversed complement.
            result = FACTORY.createReverseComplement(sequence);
            // The start and end calls must stay paired around the flag change; both do nothing
            // unless the result is a Sequence.
            startNoUndoBlock(result);
            // Mark the new sequence as not reversed
            setReversed(result, false);
            endNoUndoBlock(result);
        } else {
            result = FACTORY.createBasicSequence(sequence);
        }
        return result;
    }

    public static BasicSequence createReverseComplement(BasicSequence sequence) {
        BasicSequence result = FACTORY.createReverseComplement(sequence);
        startNoUndoBlock(result);
        // Negate reverse information
        boolean reversed = isReversed(sequence);
        setReversed(result, !reversed);
        endNoUndoBlock(result);
        return result;
    }

    private static void startNoUndoBlock(BasicSequence sequence) {
        if (sequence instanceof Sequence) {
            ((Sequence) sequence).startNoUndoBlock();
        }
    }

    private static void endNoUndoBlock(BasicSequence sequence) {
        if (sequence instanceof Sequence) {
            ((Sequence) sequence).endNoUndoBlock();
        }
    }

    // Undoes the XOR encoding of an obfuscated string constant
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles through five values by position, so index 7 uses the same key as
            // index 2.
            switch (i % 5) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 119;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the canonical instance, so equal results share one String object.
        return new String(chars).intern();
    }

    /**
     * Fetched once when the class loads, from the FactoryManager singleton, and shared by every
     * method that builds a sequence.
     */
    public static final SequenceFactory FACTORY = FactoryManager.getInstance().getSequenceFactory();
    /**
     * Key under which every method here stores or looks up the reversed flag.
     */
    public static final String REVERSED = decode("");
}
