/*
 * A static block pairs each character FileUtil lists as illegal, other than '/', with its own
 * escape sequence in two parallel arrays. escape and unescape walk these pairs in index order, in
 * opposite directions, and replaceEscapes swaps every escape sequence for one chosen string.
 */
package com.zalvevio.api.clc.workflow.util;

import com.zalvevio.api.base.util.FileUtil;

/**
 * Replaces characters that are illegal in file names, except '/', with reversible escape sequences.
 */
class InvalidCharacterEscaper {
    private static final String[] INVALID_PATH_CHARACTERS;
    private static final String[] ESCAPES;
    
    static {
        char[] illegalFileNameCharacters = FileUtil.illegalFileNameCharacters;

        // one slot less, since '/' is left out
        INVALID_PATH_CHARACTERS = new String[illegalFileNameCharacters.length - 1];

        int nextIndex = 0;
        for (char illegalFileNameCharacter : illegalFileNameCharacters) {
            if ('/' != illegalFileNameCharacter) {
                // Filling every slot before the list ends means '/' was absent; throwing here
                // comes before an out-of-bounds write.
                if (nextIndex == INVALID_PATH_CHARACTERS.length) {
                    throw new IllegalStateException("Had expected to encounter /");
                }
                
                INVALID_PATH_CHARACTERS[nextIndex] = Character.toString(illegalFileNameCharacter);
                nextIndex++;
            }
        }
        
        // Unfilled slots remain when '/' occurs more than once, since each occurrence is skipped.
        if (nextIndex != INVALID_PATH_CHARACTERS.length) {
            throw new IllegalStateException("Had not populated invalid path characters");
        }
        
        ESCAPES = new String[INVALID_PATH_CHARACTERS.length];
        
        for (int i = 0; i < INVALID_PATH_CHARACTERS.length; i++) {
            // Sequences differ only in the index, e.g. index 2 becomes "#==##==#-2-#==##==#".
            ESCAPES[i] = "#==##==#-" + i + "-#==##==#";
        }
    }
    
    
    public static String escape(final String s) {
        String result = s;
        for (int i = 0; i < INVALID_PATH_CHARACTERS.length; i++) {
            result = result.replace(INVALID_PATH_CHARACTERS[i], ESCAPES[i]);
        }
        return result;
    }
    
    public static String unescape(final String s) {
        String result = s;
        for (int i = 0; i < INVALID_PATH_CHARACTERS.length; i++) {
            result = result.replace(ESCAPES[i], INVALID_PATH_CHARACTERS[i]);
        }
        return result;
    }
    
    /**
     * With replaceWith "_", the text "a#==##==#-0-#==##==#b" becomes "a_b".
     */
    public static String replaceEscapes(final String str, final String replaceWith) {
        String result = str;
        for (String escape : ESCAPES) {
            result = result.replace(escape, replaceWith);
        }
        return result;
    }
    
}
