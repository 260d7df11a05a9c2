package com.zalvevio.api.clc.io.parser;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;

/**
 * A stream tokenizer that hands out long words in pieces of at most wordSizeBound characters (a
 * bound of 0 or less means no bound). A piece that the word goes on after is a partial word.
 */
public class BoundedStreamTokenizer extends StreamTokenizer 
{
    private final int wordSizeBound;
    private String remainder = null;
    private boolean partialWord = false;
    private boolean pushedBack = false;
    private boolean eolIsSignificant = false;

    public BoundedStreamTokenizer(Reader r, int wordSizeBound) {
        super(r);
        this.wordSizeBound = wordSizeBound;
    }

    /**
     * @return true when the current word token is a piece of a longer word that goes on in the
     *         next token
     */
    public boolean isPartialWord() {
        return partialWord;
    }

    @Override
    public void eolIsSignificant(boolean flag) {
        super.eolIsSignificant(flag);
        eolIsSignificant = flag;
    }

    /**
     * @return whether line ends are returned as tokens
     */
    public boolean getEolIsSignificant() {
        return eolIsSignificant;
    }

    @Override
    public void pushBack() {
        super.pushBack();
        pushedBack = true;
    }

    @Override
    public int nextToken() throws IOException {
        if (pushedBack) {
            // The tokenizer gives the current token again; the piece stays as it is.
            pushedBack = false;
            return super.nextToken();
        }
        if (remainder != null) {
            ttype = TT_WORD;
            cutWord(remainder);
            return ttype;
        }
        int token = super.nextToken();
        partialWord = false;
        if (token == TT_WORD) {
            cutWord(sval);
        }
        return token;
    }

    private void cutWord(String word) {
        if (wordSizeBound > 0 && word.length() > wordSizeBound) {
            sval = word.substring(0, wordSizeBound);
            remainder = word.substring(wordSizeBound);
            partialWord = true;
        } else {
            sval = word;
            remainder = null;
            partialWord = false;
        }
    }
}
