/*
 * Holds one immutable token: a TokenConst type, an optional value, and a flag for partial words.
 * equals and hashCode both use all three fields, so equal tokens hash alike and can be compared
 * with checkToken-style equality. toString prints the value when there is one, and otherwise the
 * type's label. The static checkToken throws a ParseException when a token's type is not the one
 * expected.
 */
package com.zalvevio.api.clc.io.parser;

import java.text.ParseException;

/**
 * This class encapsulates a single Token. A Token
 * has a type describing its value, and an optional value.
 */
public final class Token {
	private final TokenConst type;
	private final Object value;
	private final boolean isPartial;
	
	/**
	 * Const's constructor is private, so these are the only Const instances; types are therefore
	 * compared with == here and in the scanner code.
	 */
	public final static Const 
      ID           = new Const("ID"),
      NUMBER       = new Const("NUMBER"),
	    RPAREN       = new Const(")"),
      LPAREN       = new Const("("),
      RCURL        = new Const("}"),
      LCURL        = new Const("{"),
      COLON        = new Const(":"),
      COMMA        = new Const(","),
      SEMI         = new Const(";"),
      PERIOD       = new Const("."),
      SINGLEQUOTE  = new Const("'"),
      DOUBLEQUOTE  = new Const("\""),
      EOF          = new Const("EOF"),
      EOL          = new Const("EOL"),
      LESSTHAN     = new Const("<"),
      GREATERTHAN  = new Const(">"),
      HAT          = new Const("^"),
      DASH         = new Const("-"),
      EQUAL        = new Const("="),
      UNDEF        = new Const("undefined");
	
	public Token( TokenConst _type ) { this(_type, null, false); }
	
	public Token( TokenConst _type, Object _value ) { this(_type, _value, false); }
	
	public Token( TokenConst _type, Object _value, boolean _isPartial ) {
		type = _type;
		value = _value;
		isPartial = _isPartial;
	}
	
	public Object getValue() { return value; }
	public TokenConst getType() { return type; }
	public boolean isPartial() { return isPartial; }
	
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		// 1231 and 1237 are the values that Boolean.hashCode gives for true and false.
		result = PRIME * result + ((isPartial==true) ? 1231 : 1237);
		result = PRIME * result + ((type == null) ? 0 : type.hashCode());
		result = PRIME * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}
	
	public boolean equals(Object obj) {
        if (obj == this) return true;
		if (!(obj instanceof Token)) return false;
		final Token other = (Token)obj;
		// Compares types by reference, which works because each Const exists once.
		if (type!=other.type) return false;
		if (value==null) { 
			if (other.value!=null) return false;
		} else if (!value.equals(other.value)) return false;
		return isPartial == other.isPartial; 
	}
	
	public String toString() {
		// For example, an LPAREN token prints "(", and a bare EOF token prints "EOF".
		if (value!=null) return value.toString();
		return type.toString();
	}
   
   public static final class Const implements TokenConst {
      private final String n;
      private Const( String _n ) { n = _n; }
      public String toString() { return n; }
   }
   
	/**
	 * The error offset is always 0, and the token's value is appended to the given message.
	 */
	public static void checkToken( Token t, TokenConst type, String error_msg ) throws ParseException
	{
	   if ( t.getType()!=type )
	      throw new ParseException(error_msg + " " + t.getValue(),0);
	}
}
