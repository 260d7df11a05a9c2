/*
 * Represents one lexical token as an immutable triple of a type constant, an optional value and a
 * flag for partial words. The type constants are instances of the nested Const class, whose
 * private constructor lets only Token create them, so types are compared by reference. Equality
 * and hashing use all three fields, which is what ScannerTools.checkToken relies on when it
 * matches an expected token.
 */
package com.zalvevio.api.clc.io.parser;

import java.text.ParseException;

public final class Token 
{
    /**
     * The name given to each constant is only what toString prints: ID and NUMBER print their
     * names, the punctuation types their own symbol.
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
    public static final Const UNDEF = new Const("undefined");
    
    private final TokenConst type;
    private final Object value;
    private final boolean isPartial;
    
    public Token(TokenConst type) {
    	this(type, null,false);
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
    
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false; a Const type
		// contributes its identity hash because Const does not override hashCode.
		result = prime * result + (isPartial ? 1231 : 1237);
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}    
    
    public boolean equals(Object obj) {
        if(obj == this) {
            return true;
        }
        if(!(obj instanceof Token)) {
            return false;
        }
        final Token other = (Token)obj;
        // Reference comparison of types, consistent with the identity-based hash of Const.
        if(type != other.type) {
            return false;
        }
        if(value == null ? other.value != null : !value.equals(other.value)) {
            return false;
        }
        return isPartial == other.isPartial;
    }
    
    public String toString() {
    	// A token with a value prints only the value, so an ID with text EOF prints like the EOF
    	// token, and a NUMBER with value 3.0 prints 3.0.
    	if(value != null) {
    		return value.toString();
    	} 
    	else {
    		return type.toString();
    	}
    }
    
    public static final class Const implements TokenConst 
    {
    	private final String name;
    
    	private Const(String name) {
    		this.name = name;
    	}
    
    	public String toString() {
    		return name;
    	}
    }
    
    public static void checkToken(Token token, TokenConst expectedType, String msg) throws ParseException 
    {
        if (token.getType() != expectedType) 
        {
            // The error offset is always 0, and the message ends with the token value, or with
            // null when the token has none.
            throw new ParseException(msg + " " + token.getValue(), 0);
        }
    }
}
