package com.zalvevio.api.clc.io.parser;

import java.io.IOException;
import java.text.ParseException;

/**
 * This class contains a number of static helper methods
 * which works on Scanners.
 */
public final class ScannerTools 
{
   /**
    * Static helpers only; not instantiable.
    */
   private ScannerTools() { }
   
	/**
	 * Reads a double within the given limits. An ParseException is
	 * thrown if the number is not is the range. Numbers equal to the limits
	 * are OK.
	 */
	public static final double readDoubleInRange(Scanner scn, double lowLimit, double highLimit) 
		throws IOException, ParseException {
		double d = readDouble(scn);
		// Both limits are inclusive: a value equal to lowLimit or highLimit is accepted.
		if (d<lowLimit || highLimit<d) throw new ParseException(scn.getLineNumber()+": Expected number in range ["+lowLimit+", "+highLimit+"], was: " + d, scn.getLineNumber());
		return d;
	}
	
	/**
	 * Reads a double from the Scanner. Throws an exception if the
	 * first token could not be read as a double.
	 */
	public static final double readDouble(Scanner scn) 
		throws IOException, ParseException {
		Token t = scn.nextToken();
		if (t.getType()!=Token.NUMBER) 
			throw new ParseException(scn.getLineNumber()+": Expected number, was: '" + t + "'", scn.getLineNumber());
		// Assumes a NUMBER token carries a Double, as handleNumber creates.
		return ((Double)t.getValue()).doubleValue();
	}
	
	/**
	 * Reads an integer within the given limits. An ParseException is
	 * thrown if the number is not is the range. 
	 */
	public static final int readIntegerInRange(Scanner scn, int lowLimit, int highLimit) 
		throws IOException, ParseException {
		int i = readInteger(scn);
		if (i<lowLimit || highLimit<i) throw new ParseException(scn.getLineNumber()+": Expected integer in range ["+lowLimit+", "+highLimit+"], was: " + i, scn.getLineNumber());
		return i;
	}
	private static final double EPSILON=1E-10;
	
	/**
	 * Reads an integer from the Scanner. Expects a Token which is a
	 * number and parses that as an integer. If the number has a
	 * fractional part which is significantly different from zero,
	 * this was not an integer, and an exception is thrown.
	 */
	public static final int readInteger(Scanner scn) 
		throws IOException, ParseException {
		// The range is checked on the double before the cast, so out-of-range input is rejected
		// rather than clamped. For example, 3e9 fails here instead of becoming Integer.MAX_VALUE.
		double d = readDoubleInRange(scn, Integer.MIN_VALUE, Integer.MAX_VALUE);
		int i = (int)d;
		// The cast truncates toward zero. For example, 2.5 gives 2 with a difference of 0.5 and is
		// rejected, while 3.00000000001 is within EPSILON and yields 3.
		if (Math.abs(i-d) > EPSILON) 
			throw new ParseException(scn.getLineNumber()+": Expected integer, was: " + d, scn.getLineNumber());
		return i;
	}
	
	/**
	 * Reads an integer >= 0, or throws an exception.
	 */
	public static final int readNonNegativeInteger(Scanner scn) 
		throws IOException, ParseException {
		return readIntegerInRange(scn, 0, Integer.MAX_VALUE);
	}
	
	/**
   * Reads an integer > 0, or throws an exception.
   */
  public static final int readPositiveInteger(Scanner scn) 
    throws IOException, ParseException {
    return readIntegerInRange(scn, 1, Integer.MAX_VALUE);
  }
	
	public static final byte readByteInRange(Scanner scn, byte lowLimit, byte highLimit) 
		throws IOException, ParseException {
		byte b = readByte(scn);
		if (b<lowLimit || highLimit<b) throw new ParseException(scn.getLineNumber()+": Expected byte in range ["+lowLimit+", "+highLimit+"], was: " + b, scn.getLineNumber());
		return b;
	}
	public static final byte readNonNegativeByte(Scanner scn) 
		throws IOException, ParseException {
		return readByteInRange(scn, (byte)0, Byte.MAX_VALUE);
	}
  public static final byte readPositiveByte(Scanner scn) 
    throws IOException, ParseException {
    return readByteInRange(scn, (byte)1, Byte.MAX_VALUE);
  }
	public static final byte readByte(Scanner scn) 
		throws IOException, ParseException {
		// Range is checked first because the narrowing cast would wrap. For example, 200.0 cast to
		// byte is -56.
		double d = readDoubleInRange(scn, Byte.MIN_VALUE, Byte.MAX_VALUE);
		byte b = (byte)d;
		if (Math.abs(b-d) > EPSILON) throw new ParseException(scn.getLineNumber()+": Expected byte, was: '" + d + "'", scn.getLineNumber());
		return b;
	}
	
  /**
   * Reads an identifier from the Scanner. Throws an exception if the
   * first token could not be read as an identifier.
   */
  public static final String readId(Scanner scn) 
    throws IOException, ParseException {
    Token t = scn.nextToken();
    if (t.getType()!=Token.ID) 
      throw new ParseException(
    		      scn.getLineNumber()+": Expected identifier, was: '" + t + "'",
    		      scn.getLineNumber());
    return (String)t.getValue();
  }
  
  /**
   * Reads an identifier or a double-quoted string from the Scanner.
   * Throws an exception if the first token is neither.
   */
  public static final String readPossiblyQuotedId(Scanner scn)
      throws IOException, ParseException {
    Token t = scn.nextToken();

    // For a DOUBLEQUOTE token the value is the text between the quotes.
    if (!(t.getType() == Token.ID || t.getType() == Token.DOUBLEQUOTE)) {
      throw new ParseException(
                               scn.getLineNumber()
                                   + ": Expected identifier, was: '" + t + "'",
                               scn.getLineNumber());
    }
    return (String) t.getValue();
  }

  
  /**
   * Returns the position of the found Id in the allowed array, or
   * throws a ParseException if the Id was not contained in the array.
   */
  public static final int readIdOneOf(Scanner scn, String allowed[])
    throws IOException, ParseException {
    // Returns the index of the first match if allowed holds duplicates. An empty array always
    // throws.
    String id = readId(scn);
    for (int i=0; i<allowed.length; i++)
      if (allowed[i].equals(id)) return i;
    StringBuffer sb = new StringBuffer();
    for (int i=0; i<allowed.length; i++) {
      if (sb.length()>0) sb.append(", ");
      sb.append("'").append(allowed[i]).append("'");
    }
    throw new ParseException(scn.getLineNumber()+": Expected one of " + sb.toString() + ", was: '" + id + "'", scn.getLineNumber());
  }
  
	
	/**
	 * Reads an id from the Scanner and checks that it matches
	 * the given regex. If so it returns the value found, if not an
	 * exception is thrown.
	 */
	public static final String readIdRegex(Scanner scn, String regex) 
		throws IOException, ParseException {
		String id = readId(scn);
		// String.matches needs the whole id to match, not just a substring.
		if (!id.matches(regex)) throw new ParseException(scn.getLineNumber()+": Expected a string matching " + regex + ", " + "was: '" + id + "'", scn.getLineNumber());
		return id;
	}
	
	/**
	 * Verifies that the next token in the scanner is the same as this.
	 * Throws an exception if it is not.
	 */
	public static final void checkToken(Scanner scn, Token t) 
		throws IOException, ParseException {
		Token t2 = scn.nextToken();
		// Token equality also compares the value and the partial flag.
		if (!t.equals(t2)) 
		    throw new ParseException(
		    		   scn.getLineNumber() + ": Expected token: '" + t + "', was: '" + t2 + "'",
		    		   scn.getLineNumber());
	}
	
	/**
	 * Verifies that the next token in the scanner has the given type
	 * Throws an exception if it not. If the token is of the expected
	 * type it is returned.
	 */
	public static final Token checkTokenType(Scanner scn, TokenConst tc) 
		throws IOException, ParseException {
		Token t2 = scn.nextToken();
		if (t2.getType() != tc) 
		    throw new ParseException(
		    		   scn.getLineNumber() + ": Expected token type: " + tc + ", was: " + t2.getType(),
		    		   scn.getLineNumber());
		return t2;
	}

	/**
	 * Verifies that the next token in the scanner is an Id with the given value.
	 */
	public static final void checkId(Scanner scn, String id) 
		throws IOException, ParseException {
		// The expected token is not partial, so a partial word with the same text does not match.
		Token t = new Token(Token.ID, id);
		checkToken(scn,t);
	}
	/**
	 * peek at the next token without removing it
	 * @throws IOException 
	 */
	 public static final Token peekToken ( Scanner scn ) throws IOException {
	   return scn.peekNextToken();
	 }
	 
	/**
	 * Peeks at the next token and returns its value if it is an identifier.
	 * Throws an exception otherwise.
	 */
	public static final String peekId(Scanner scn) 
		throws IOException, ParseException {
		// The token stays unread even when this throws.
		Token t = scn.peekNextToken();
		if (t.getType()!=Token.ID) 
		    throw new ParseException(scn.getLineNumber()+": Expected identifier, was: '" + t + "'", scn.getLineNumber());
		return (String)t.getValue();
	}
	
	/**
	 * Peeks at the next token and checks whether it is an identifier
	 * with the given name.
	 */
	public static final boolean peekCheckId(Scanner scn, String name) 
		throws IOException, ParseException {
		Token t = scn.peekNextToken();
		if (t.getType()!=Token.ID) return false;		
		// name must not be null.
		if (name.equals(t.getValue())) return true;
		return false;
	}
}
