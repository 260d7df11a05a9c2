package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.clc.io.parser.GeneralScanner;
import com.zalvevio.api.clc.io.parser.Token;
import com.zalvevio.api.clc.io.parser.TokenConst;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;

/**
 * Scanner that can skip everything between a pair of quote characters, tracking nesting with
 * depth, while still counting lines.
 */
public class QuotedTokenScanner extends GeneralScanner {

    private char openChar = ' ';
    private char closeChar = ' ';
    private boolean inNested = false;
    private boolean quoteEnabled = false;
    private int depth = 0;
    private int lineNumber = 1;

    public QuotedTokenScanner(Reader reader) {
        super(reader);
    }

    public QuotedTokenScanner(Reader reader, int globalFlags) {
        super(reader, globalFlags);
    }

    /**
     * Set quote characters. Tokens between them are skipped.
     *
     * @param open      open quote
     * @param close     close quote
     */
    public void setQuoteChars(char open, char close){

        // Once set, skipping stays enabled for the life of the scanner.
        openChar = open;
        closeChar = close;

        quoteEnabled = true;
    }// Method setQuoteChars

    /**
     * Consume and return next identifier token from the scanner.
     *
     * @return	the next identifier token available.
     */
    @Override
    public Token nextIdToken() throws IOException{

        Token ret = nextToken();
        TokenConst t;

        // Tokens that are not identifiers are dropped. EOF is also returned, so the loop ends at
        // end of input.
        while(! ((isIdToken(t = ret.getType())) || (t == Token.EOF)))
            ret = nextToken();

        return ret;
    }//nextIdToken

    /** Test if a token type should be considered an identifier token.
     *
     * @param t     the token type
     * @return boolean specifying if t is an  identifier token.
     */
    public boolean isIdToken(TokenConst t) {
        // Quote tokens count as identifiers, so quoted strings come back from nextIdToken.
        return (t == Token.ID) || (t == Token.DOUBLEQUOTE) || (t == Token.SINGLEQUOTE);
    }

    /** Consume and return next token from the scanner.
     *
     * @return	the next unconsumed token available.
     */
    @Override
    public Token nextToken() throws IOException
    {
        int type;

        // loop to allow 'continue nextToken' for matched quotes
        nextToken:
            for(;;) {
                // Skipped tokens jump back here through the label instead of returning.
                switch(type = st.nextToken()) {
                    case StreamTokenizer.TT_EOF: return handleEOF();

                        // line numbers are counted also inside quotes
                    case StreamTokenizer.TT_EOL: {
                        // Counted before the skip check so that lineNumber stays right inside
                        // quoted text.
                        lineNumber++;
                        if (inNested && quoteEnabled) continue nextToken;
                        else return new Token(Token.EOL);
                    }

                    case StreamTokenizer.TT_WORD:
                        if (inNested && quoteEnabled) continue nextToken;
                        if(st.isPartialWord()){
                            return handlePartialWord(st.sval);
                        }else
                            return handleWord(st.sval);

                    case StreamTokenizer.TT_NUMBER: {
                        if (inNested && quoteEnabled) continue nextToken;
                        return handleNumber(st.nval);
                    }

                    default: {

                        char c = (char)st.ttype; // character code

                        // if quotes are enabled for this scanner then check if we are
                        // entering a nested scheme e.g. $word1$word2$
                        if ((c == openChar) && quoteEnabled) {
                            inNested = true;
                            depth++;
                            continue nextToken;
                        } else if ((c == closeChar) && quoteEnabled) {
                            depth--;
                            if (depth == 0) inNested = false;
                            continue nextToken;
                        }
                        // skip characters inside quotes
                        if (inNested && quoteEnabled) { continue nextToken; }
                        return handleChar(c, st.sval);
                    }

                }// switch(nextToken)
            }// nextToken:
    }

    /**
     * Consume and discard tokens up to and including the
     * first semicolon encountered.
     */
    public void skipToSemicolon() throws IOException{
        while(nextToken().getType() != Token.SEMI);
    }//skipToSemicolon

    /**
     * Consume and discard tokens up to and including next assignment, if found.
     */
    public void skipAssignment() throws IOException{
        Token t = peekNextToken();
        // Only one token after "=" is consumed as the expression; without "=", nothing is
        // consumed.
        if(t.getType() == Token.EQUAL){	// Assignment found
            nextToken();				// token
            nextToken();				// expression
        }
        return;
    }//skipAssignment

    @Override
    public int getLineNumber() {
        // Returns the count kept in nextToken, which starts at 1.
        return lineNumber;
    }


}
