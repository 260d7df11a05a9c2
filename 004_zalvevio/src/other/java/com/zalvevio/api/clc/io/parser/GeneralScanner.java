/*
 * Turns character input into Token objects by wrapping a BoundedStreamTokenizer set up to skip C
 * and C++ style comments, parse numbers and treat underscore as a word character. nextToken reads
 * one raw token and hands it to an overridable handle method for numbers, words, partial words or
 * single characters, and it skips line-end tokens. peekNextToken and nextIdToken are built on
 * nextToken, while skipLine drives the tokenizer directly. init runs inside the constructor, so a
 * subclass override runs before that subclass's own field initializers.
 */
package com.zalvevio.api.clc.io.parser;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;

public abstract class GeneralScanner implements Scanner 
{
	protected BoundedStreamTokenizer st=null;

   public GeneralScanner( Reader _in ){ this(_in, 0); }

   /**
    * Comment skipping is switched on before init, so an overriding init already sees it enabled;
    * the one-argument constructor passes a buffer size of 0.
    */
   public GeneralScanner(Reader _in, int _bufferSize) 
   {
      st = new BoundedStreamTokenizer(_in, _bufferSize);
      st.slashSlashComments(true);
      st.slashStarComments(true);
      init();
   }

   /**
    * Configures the tokenizer. Subclasses may override this to change the setup.
    */
   protected void init() 
   {
      st.parseNumbers();
      // Makes underscore a word character, so input like a_b comes back as one word token rather
      // than a word, an underscore and a word.
      st.wordChars( '_', '_');
      // Line ends are treated as whitespace here; nextToken still handles TT_EOL in case a
      // subclass turns them on.
      st.eolIsSignificant(false);
   }

   public Token peekNextToken() throws IOException 
   {
      Token t = nextToken();
      // pushBack makes the tokenizer hand back the same raw token on the next call, so the next
      // nextToken builds an equal Token again.
      st.pushBack();
      return t;
   }

   public Token nextIdToken() throws IOException 
   {
      Token t=nextToken();
      // Non-identifier tokens are discarded; EOF stops the loop, so the caller must check for EOF.
      while ( !(t.getType()==Token.ID || t.getType()==Token.EOF) )
         t=nextToken();
      return t;
   }

   /**
    * Returns the next token, skipping end-of-line tokens.
    */
   public Token nextToken() throws IOException 
   {
      int tt = st.nextToken();
      switch (tt) 
      {
         case StreamTokenizer.TT_EOF:
            return(handleEOF());
         case StreamTokenizer.TT_EOL:
           // Recursion drops the line end and returns the token after it; each consecutive line
           // end adds one stack frame.
           return nextToken();
         case StreamTokenizer.TT_NUMBER:
            return(handleNumber(st.nval));
         case StreamTokenizer.TT_WORD:
         {
            String sval = st.sval;
            // The partial flag comes from the bounded tokenizer and is kept in the Token's third
            // field.
            if( st.isPartialWord() ) return(handlePartialWord(sval)); 
            else                     return(handleWord(sval));
         }
         // Covers ordinary characters and quoted strings; for a quote character, sval holds the
         // quoted text, which handleChar stores as the token's value.
         default:
            String sval = st.sval;
              Token out = handleChar((char)st.ttype,sval);
              // A '\r' or '\n' that arrives as an ordinary character is mapped to EOL and skipped
              // in the same way as TT_EOL.
              if ( out.getType()==Token.EOL) return nextToken();
              return handleChar((char)st.ttype,sval);
      }
   }

   protected Token handleNumber(double n) { return(new Token(Token.NUMBER, Double.valueOf(n))); }
   protected Token handleWord(String s)   { return(new Token(Token.ID,s)); }
   protected Token handlePartialWord(String s)   { return(new Token(Token.ID,s,true)); }
   /**
    * Maps punctuation to the matching Token constant, with the character as its value; the two
    * quote types take the string instead, and any other character becomes UNDEF.
    */
   protected Token handleChar(char c, String s) 
   {
      switch(c) 
      {
         case '(':   return(new Token(Token.LPAREN, Character.valueOf(c)));
         case ')':   return(new Token(Token.RPAREN, Character.valueOf(c)));
         case '{':   return(new Token(Token.LCURL,  Character.valueOf(c)));
         case '}':   return(new Token(Token.RCURL,  Character.valueOf(c)));
         case ':':   return(new Token(Token.COLON,  Character.valueOf(c)));
         case ',':   return(new Token(Token.COMMA,  Character.valueOf(c)));
         case ';':   return(new Token(Token.SEMI,   Character.valueOf(c)));
         case '.':   return(new Token(Token.PERIOD, Character.valueOf(c)));
         case '\'':  return(new Token(Token.SINGLEQUOTE, s));
         case '"':   return(new Token(Token.DOUBLEQUOTE, s));
         case '\r':  return(new Token(Token.EOL,Character.valueOf(c)));
         case '\n':  return(new Token(Token.EOL,Character.valueOf(c)));
         case '<':   return(new Token(Token.LESSTHAN,Character.valueOf(c)));
         case '>':   return(new Token(Token.GREATERTHAN,Character.valueOf(c)));
         case '^':   return(new Token(Token.HAT,Character.valueOf(c)));
         case '-':   return(new Token(Token.DASH,Character.valueOf(c)));
         case '=':   return(new Token(Token.EQUAL,Character.valueOf(c)));
      }
      return(new Token(Token.UNDEF,Character.valueOf(c)));
   }

   protected Token handleEOL() { return(new Token(Token.EOL)); }
   protected Token handleEOF() { return(new Token(Token.EOF)); }

   public int getLineNumber() { return st.lineno(); }

  /**
   * Temporarily makes line ends significant and reads raw tokens until the end of the line or
   * input, then restores the earlier setting; the skipped tokens never reach the handle methods.
   */
  public final void skipLine() throws IOException {
    boolean old_eol_is_significant = st.getEolIsSignificant ();
    st.eolIsSignificant (true);

    while (true) {
        int tt = st.nextToken ();
        switch (tt) {
            case StreamTokenizer.TT_EOL:
            case StreamTokenizer.TT_EOF:
                st.eolIsSignificant (old_eol_is_significant);
                return;
        }
    }
  }

}
