package com.zalvevio.api.clc.datatypes.bioinformatics.motif;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MotifTools 
{
    private static final char LEFT_TUBORG = '{';
    private static final char RIGHT_TUBORG = '}';
    private static final char LEFT_BRACKET = '[';
    private static final char RIGHT_BRACKET = ']';
    private static final char LEFT_PAR = '(';
    private static final char RIGHT_PAR = ')';
    private static final char PROSITE_BEGIN = '<';
    private static final char PROSITE_END = '>';
    private static final char JAVA_BEGIN = '^';
    private static final char JAVA_END = '$';
    private static final char MINUS = '-';
    private static final char DOT = '.';
    private static final char COMMA = ',';
    private static final char PIPE = '|';
    private static final char AMPERSAND = '&';
	
	// Make sure to have inaccessible constructor
	private MotifTools()
	{
		
	}
	
	/**
	 * Transforms a motif into a valid Java statement
	 * 
	 * @param motif
	 * @return
	 */
	public static String transform(String motif)
	{
		// The steps must run in this order. X becomes a dot, stray dashes are removed, exclusion
		// braces become [^], then '<' and parentheses are handled, and '>' is handled last. For
		// example, "C-x-H" becomes "C.H".
		String transformed;
		
		/*
		 * "X's" are not parsed correctly by Java, so replace these with the correct "any character" representation
		 */
		transformed = motif.replaceAll("X", ".");
		transformed = transformed.replaceAll("x", ".");

		/*
		 * In Java, any "-" is seen as the beginning a character range, so we have to remove them, if they are not inside a character class
		 */
		for (int i = 0; i < transformed.length(); i++)
		{
			// A dash outside a bracket class is only a PROSITE separator, so it is dropped.
			if (transformed.charAt(i) == MINUS)
				if (!isInside(transformed, i))
					transformed = transformed.replaceFirst("-", "");
		
		}
		
		/*
		 * If "{}" represents exclusion, i.e. in prosite "{AB}" means "not A and not B", these should be replace with "^" inside "[]"
		 * while "[]" represents inclusion in prosite, i.e. "[ABC]" means "A or B or C".
		 * In Java, "{}" are quantifiers for regular expressions, so use Perl's method of "[^]" for exclusion 
		 */
		Pattern forbidden = Pattern.compile("[a-zA-Z]");	
		for (int i = 0; i < transformed.length(); i++)
		{
			if (transformed.charAt(i) == LEFT_TUBORG)
			{
				// Only the character right after '{' is checked. A letter there marks an exclusion
				// set, while digits leave a quantifier alone. A '{' at the very end of the string
				// makes subSequence throw.
				Matcher m = forbidden.matcher(transformed.subSequence(i + 1, i + 2));
				if (m.reset().find())
					for (int j = i + 1; j < transformed.length(); j++)
						if (transformed.charAt(j) == RIGHT_TUBORG)
						{
							m.reset();
							// Replaces every brace in the string, not only this pair. For example,
							// "{P}" becomes "[^P]".
							transformed = transformed.replaceAll("\\{", "[^").replaceAll("\\}", "]");
						}
			}
		}
		
		/*
		 * A prosite motif can contain "<" or ">" which means beginning-of-sequence or end-of-sequence, respectively.
		 * Further, a parenthetic expression is used for repetition of the previous element, e.g. "A(3)" means "AAA".
		 */
		
		for (int i = 0; i < transformed.length(); i++)
		{

			// A '<' inside a bracket class has no regex equivalent here, so null is returned.
			// Callers must handle null.
			if (transformed.charAt(i) == PROSITE_BEGIN)
				if (!isInside(transformed, i)) //if not inside a character class:
					transformed = transformed.replace(transformed.charAt(i), JAVA_BEGIN);
				else 
					return null;
			
			// Parentheses become braces, so "A(3)" becomes "A{3}". replace changes every '(' or
			// ')' in the string at once.
			if (transformed.charAt(i) == LEFT_PAR)
				transformed = transformed.replace(transformed.charAt(i), LEFT_TUBORG);

			if (transformed.charAt(i) == RIGHT_PAR)
				transformed = transformed.replace(transformed.charAt(i), RIGHT_TUBORG);
		}
		
		/*
		 * A prosite motif can contain "<" or ">" which means beginning-of-sequence or end-of-sequence, respectively.
		 * In Java, beginning-of-line and end-of-line contain "^" and "$", respectively.
		 */
		
		for (int i = 0; i < transformed.length(); i++)
		{
			if (transformed.charAt(i) == PROSITE_END)
			{

				if (!isInside(transformed, i)) //if not inside a character class:
				{
					transformed = transformed.replace(transformed.charAt(i), JAVA_END);
				}
				else
				{ // If it is inside a character class, turn the class into a group with an end-of-sequence alternative

					// For example, "[G>]" becomes "(G|$)". part3 stops one character before ']' to
					// drop the '>', which is expected to be last in the class.
					for (int j = i - 1; j >= 0; j--)
						if (transformed.charAt(j) == LEFT_BRACKET)
							for (int k = i + 1; k < transformed.length(); k++)
								if (transformed.charAt(k) == RIGHT_BRACKET)
								{
									String part1, part2, part3;
									part1 =  transformed.substring(0, j);
									part2 = transformed.substring(k + 1, transformed.length());
									CharSequence part3sequence = transformed.subSequence(j + 1, k - 1);
									part3 = part3sequence.toString();
									transformed = part1 + LEFT_PAR + part3 + PIPE + JAVA_END + RIGHT_PAR + part2;
								}
				}
			}
		}
		
		return transformed;
	}

	/**
	 * Inside a class when the nearest bracket to the left is '['. For example, the dash in "[A-C]"
	 * is inside, while a dash after "]" is not.
	 */
	private static boolean isInside(String motif, int index) 
	{
		// Look backwards in sequence to see if we are inside a character class
		
		for (int i = index - 1; i >= 0; i--) 
		{
			if (motif.charAt(i) == RIGHT_BRACKET)
				return false;
			if (motif.charAt(i) == LEFT_BRACKET)
				return true;
		}			
		
		/* If we get this far, we have hit the beginning of the string and probably are not in a character class
		 * This is not true if there are malformed expressions present... */
		
		return false;
	}

	/**
	 * Accepts only the listed characters, and rejects a dash outside a bracket class. Bracket
	 * balance is not checked.
	 */
	public static boolean isJava(String motif)
    {
        for (int i = 0; i < motif.length(); i++)
		{
			char c =motif.charAt(i);
			boolean validChar =	c == LEFT_TUBORG || 
            					c == RIGHT_TUBORG || 
            					c == LEFT_PAR || 
            					c == RIGHT_PAR || 
            					c == LEFT_BRACKET || 
            					c == RIGHT_BRACKET || 
            					c == JAVA_BEGIN || 
            					c == JAVA_END || 
            					isLetter(c) || 
            					c == MINUS || 
            					c == AMPERSAND || 
            					c == COMMA || 
            					isDigit(c) || 
            					c == DOT || 
            					c == PIPE;
			if (!validChar)
				return false;
			//If we find what could be a range ...
			if (c == MINUS && !isInside(motif, i)) // .. then check to make sure it is inside a character class			
				return false;
		}
				
		return true;
	}

    /**
     * Accepts letters, digits, dots, commas, dashes, '^' and the three bracket kinds. Each bracket
     * kind is balanced by count only, not by nesting, so "}A{" passes.
     */
    public static boolean isProsite(String motif)
    {
        for (int i = 0; i < motif.length(); i++)
        {
            char c =motif.charAt(i);
            boolean validChar =
                    c == LEFT_TUBORG ||
                    c == RIGHT_TUBORG ||
                    c == LEFT_BRACKET ||
                    c == RIGHT_PAR ||
                    c == LEFT_PAR ||
                    c == RIGHT_BRACKET ||
                    c == JAVA_BEGIN ||
                    isLetter(c) ||
                    c == MINUS||
                    c == COMMA ||
                    isDigit(c) ||
                    c == DOT;

            if (!validChar)
            {
                return false;
            }
        }
        if (counter(motif, LEFT_TUBORG) != counter(motif, RIGHT_TUBORG))
        {
            return false;
        }
        if (counter(motif, LEFT_BRACKET) != counter(motif, RIGHT_BRACKET))
        {
            return false;
        }
        if (counter(motif, LEFT_PAR) != counter(motif, RIGHT_PAR))
        {
            return false;
        }
        return true;
    }

    private static int counter(String motif, char c)
    {
        int count = 0;
        for (int i = 0; i < motif.length(); i++)
        {
            if (motif.charAt(i) == c)
                count++;
        }
        return count;
    }

    private static boolean isLetter(char c)
    {
        // ASCII letters only. Accented or other Unicode letters are rejected.
        return ('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z');
    }

    private static boolean isDigit(char c)
    {
        return ('0' <= c && c <= '9');
    }

    public static boolean isLetters(String motif)
    {
        for (int i = 0; i < motif.length(); i++)
        {
            if (!isLetter(motif.charAt(i)))
                return false;
        }
        return true;
    }

    public static boolean checkRegEx(String motif)
    {
        // Passes if any one form accepts the motif. An empty motif passes through isLetters.
        return isLetters(motif) || isJava(motif) || isProsite(motif);
    }

}
