/*
 * An immutable token: a kind, an optional value and a partial flag. Kinds are compared by
 * reference, so each kind must be one shared constant. The static checkToken turns a kind mismatch
 * into a ParseException that carries the token's value.
 */
package com.zalvevio.api.clc.io.parser;

import java.text.ParseException;

public final class Token {

	private final TokenConst type;
	private final Object value;
	private final boolean isPartial;

	
  /**
   * Const has a private constructor, so these fields are the only Const instances, and the
   * reference checks in equals and checkToken rely on that.
   */
  public static final Const ID = new Const("ID");
  public static final Const NUMBER = new Const("NUMBER");
  public static final Const RPAREN = new Const(")");
  public static final Const LPAREN = new Const("(");
  public static final Const RCURL = new Const("}");
  public static final Const LCURL = new Const("{");
  public static final Const COLON = new Const(":");
  public static final Const COMMA = new Const(",");
  public static final Const SEMI = new Const(";");
  public static final Const PERIOD = new Const(".");
  public static final Const SINGLEQUOTE = new Const("'");
  public static final Const DOUBLEQUOTE = new Const("\"");
  public static final Const EOF = new Const("EOF");
  public static final Const EOL = new Const("EOL");
  public static final Const LESSTHAN = new Const("<");
  public static final Const GREATERTHAN = new Const(">");
  public static final Const HAT = new Const("^");
  public static final Const DASH = new Const("-");
  public static final Const EQUAL = new Const("=");
  /**
   * Use for undefined token
   */
  public static final Const UNDEF = new Const("undefined");
	
  public Token(TokenConst type) {
    this(type, null, false);
  }
  
  public Token(TokenConst type, Object value) {
    this(type, value, false);
  }
  
	public Token(TokenConst type, Object value, boolean isPartial) {
		this.type = type;
		this.value = value;
		this.isPartial = isPartial;
	}

	public Object getValue() {
		return value;
	}

	public TokenConst getType() {
		return type;
	}
	
	public boolean isPartial() {
		return isPartial;
	}
	
	/**
	 * Mixes the same three fields that equals compares, using 1231 or 1237 for the flag, so equal
	 * tokens get equal hashes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (isPartial ? 1231 : 1237);
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if ( ! (obj instanceof Token))
			return false;
		
		Token t = (Token) obj;
		if (type != t.type)
			return false;
		if (value == null ? t.value != null : ! value.equals(t.value))
			return false;
		return (isPartial == t.isPartial);
	}

	/**
	 * Prints the value when there is one, otherwise the kind name: a NUMBER token holding 68.0
	 * prints "68.0", and a COMMA without a value prints ",".
	 */
	@Override
	public String toString() {
		if (value != null)
			return value.toString();
		return type.toString();
	}

	/**
	 * The message gets the token's value appended, so a valueless token adds "null". The error
	 * offset is always 0.
	 */
	public static void checkToken( Token token, TokenConst tc, String message) throws ParseException {
		if( token.getType() != tc )
			throw new ParseException( message + " " + token.getValue(),0);
	}

	public static final class Const implements TokenConst {

		private final String name;

		private Const( String name ) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}

	} // end Const
}
