package com.zalvevio.api.clc.io.parser;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;

public abstract class GeneralScanner implements Scanner 
{
    protected BoundedStreamTokenizer st = null;

    public GeneralScanner(Reader ir) {
                this(ir, 0);
    }
        
    public GeneralScanner(Reader ir, int wordSizeBound){
        st = new BoundedStreamTokenizer(ir, wordSizeBound);
        st.slashSlashComments(true);
        st.slashStarComments(true);
        // init can be overridden and runs inside this constructor, so an override executes before
        // any subclass field initializers or constructor body have run.
        init();
    }

    /**
     * Line ends are made insignificant, so the tokenizer normally does not report them; skipLine
     * switches this on only for its own loop.
     */
    protected void init(){
                st.parseNumbers();
                st.wordChars('_', '_');
                st.eolIsSignificant(false);
        }

        public Token peekNextToken() throws java.io.IOException
        {
                Token t = nextToken();
                // pushBack replays only the last raw tokenizer result, so the next nextToken call
                // rebuilds an equal Token from the tokenizer's unchanged fields instead of reading
                // further.
                st.pushBack();
                return t;
        }
    
    public Token nextIdToken() throws IOException{
        Token token = nextToken();
        // Every non-ID token, including numbers and punctuation, is discarded; at end of input the
        // EOF token is returned instead of an ID.
        while(token.getType() != Token.ID && token.getType() != Token.EOF) {
            token = nextToken();
        }
        return token;
    }
    
    public Token nextToken() throws java.io.IOException {
        int token = st.nextToken();
        
        // Line ends, whether reported as TT_EOL or as '\r' and '\n' characters that handleChar
        // maps to EOL, fall through to the read at the bottom, so callers never receive an EOL
        // token from this method.
        do { //Rotate endlessly while EOLs are coming
            switch (token) {
            case StreamTokenizer.TT_EOF:
                return handleEOF();
            case StreamTokenizer.TT_EOL:
                break;
            case StreamTokenizer.TT_NUMBER:
                double num = st.nval;
                return handleNumber(num);
            case StreamTokenizer.TT_WORD:
                String word = st.sval;
                // A partial word becomes an ID token flagged partial, which Token.equals treats as
                // different from a complete word with the same text.
                if(st.isPartialWord()) {
                    return handlePartialWord(word);
                }
                else {
                    return handleWord(word);
                }
            default:
                char ch = (char) st.ttype;
                // For a quote character the tokenizer puts the quoted text in sval, which
                // handleChar uses as the token value; for other characters sval is passed but not
                // used.
                Token tmp = handleChar(ch, st.sval);
                if (tmp.getType() != Token.EOL) {
                    return handleChar(ch, st.sval);
                }
                break;
            }
            
            token = st.nextToken();
        } while(true);
    }
    
	protected Token handleNumber(double number) {
		// ScannerTools.readDouble casts NUMBER values back to Double, so overrides must keep that
		// value type.
		Double dob = Double.valueOf(number);
		return new Token(Token.NUMBER, dob);
	}
    
	protected Token handleWord(String word) {
		return new Token(Token.ID, word);
	}
	
	protected Token handlePartialWord(String word) {
		return new Token(Token.ID, word, true);
	}
	
	protected Token handleChar(char ch, String value) {
		Token tok = null;
		switch(ch) {
		case '(':
			tok = new Token(Token.LPAREN, Character.valueOf(ch));
			break;
		case ')':
			tok = new Token(Token.RPAREN, Character.valueOf(ch));
			break;
		case '{':
			tok = new Token(Token.LCURL, Character.valueOf(ch));
			break;
		case '}':
			tok = new Token(Token.RCURL, Character.valueOf(ch));
			break;
		case ':':
			tok = new Token(Token.COLON, Character.valueOf(ch));
			break;
		case ',':
			tok = new Token(Token.COMMA, Character.valueOf(ch));
			break;
		case ';':
			tok = new Token(Token.SEMI, Character.valueOf(ch));
			break;
		case '.':
			tok = new Token(Token.PERIOD, Character.valueOf(ch));
			break;
		case '\'':
			tok = new Token(Token.SINGLEQUOTE, value);
			break;
		case '"':
			tok = new Token(Token.DOUBLEQUOTE, value);
			break;
		case '<':
			tok = new Token(Token.LESSTHAN, Character.valueOf(ch));
			break;
		case '>':
			tok = new Token(Token.GREATERTHAN, Character.valueOf(ch));
			break;
		case '^':
			tok = new Token(Token.HAT, Character.valueOf(ch));
			break;
		case '-':
			tok = new Token(Token.DASH, Character.valueOf(ch));
			break;
		case '=':
			tok = new Token(Token.EQUAL, Character.valueOf(ch));
			break;
        case '\r':
        	tok = new Token(Token.EOL, Character.valueOf(ch));
			break;
        case '\n':
        	tok = new Token(Token.EOL, Character.valueOf(ch));
			break;
		default:
			tok = new Token(Token.UNDEF, Character.valueOf(ch));
			break;
		}
		return tok;
	}
	
	protected Token handleEOL() {
		return new Token(Token.EOL);
	}

	protected Token handleEOF() {
		return new Token(Token.EOF);
	}

    public int getLineNumber() {
    		return st.lineno();
    }
    
    public final void skipLine() throws IOException 
    {
    	// The old setting is saved and restored so skipping a line does not change how later
    	// nextToken calls treat line ends.
    	boolean oldEol = st.getEolIsSignificant();
        st.eolIsSignificant(true);
        int token;
        // TT_EOL equals '\n', so the loop stops right after consuming the line end, or at end of
        // input.
        do 
        	token = st.nextToken();
        while (token != '\n' && token != StreamTokenizer.TT_EOF);
        st.eolIsSignificant(oldEol);
    }
}
