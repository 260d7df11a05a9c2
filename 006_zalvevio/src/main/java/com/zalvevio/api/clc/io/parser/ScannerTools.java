/*
 * Reads and validates single tokens from a Scanner, turning a wrong type or out-of-range value
 * into a ParseException whose message starts with the scanner's line number and whose error offset
 * is that same line number. The numeric readers are layered: integer and byte reads go through
 * readDoubleInRange, then check that the value has no fractional part, and the range variants
 * check their bounds after that. Read methods consume the token even when they throw; only the
 * peek methods leave it for the next read.
 */
package com.zalvevio.api.clc.io.parser;

import java.io.IOException;
import java.text.ParseException;

public final class ScannerTools 
{
    /**
     * Tolerance for accepting a double as a whole number; the difference left after truncation
     * must not exceed it.
     */
    private static final double EPSILON = 1e-10;
    
    private ScannerTools(){ 
    }
    
    public static double readDoubleInRange(Scanner scanner, double min, double max) throws IOException, ParseException
    {
        final double doubleValue = ScannerTools.readDouble(scanner);
        // Bounds are inclusive, so min and max themselves are accepted.
        if (doubleValue < min || max < doubleValue) 
        {
            throw new ParseException(scanner.getLineNumber() + ": Expected number in range [" + min + ", " + max + "], was: " + doubleValue, scanner.getLineNumber());
        }
        return doubleValue;
    }
    
    public static double readDouble(Scanner scanner) throws IOException, ParseException
    {
        final Token token = scanner.nextToken();
        if (token.getType() != Token.NUMBER)
        {
            throw new ParseException(scanner.getLineNumber() + ": Expected number, was: '" + token + "'", scanner.getLineNumber());
        }
        // The cast relies on NUMBER tokens carrying a Double, as GeneralScanner.handleNumber
        // produces.
        return ((Double)token.getValue()).doubleValue();
    }
    
    public static int readIntegerInRange(Scanner scanner, int min, int max) throws IOException, ParseException
    {
        final int intValue = ScannerTools.readInteger(scanner);
        // The range is checked only after the whole-number check, so 2.5 fails as not an integer
        // even when it lies between min and max.
        if (intValue < min || max < intValue)
        {
            throw new ParseException(scanner.getLineNumber() + ": Expected integer in range [" + min + ", " + max + "], was: " + intValue, scanner.getLineNumber());
        }
        return intValue;
    }
    
    public static int readInteger(Scanner scanner) throws IOException, ParseException
    {
        // Bounding by the int range first keeps the cast below from clamping large values; for
        // example 3e10 is rejected here instead of becoming Integer.MAX_VALUE.
        final double doubleValue = ScannerTools.readDoubleInRange(scanner, Integer.MIN_VALUE, Integer.MAX_VALUE);
        final int intValue = (int)doubleValue;
        // The cast truncates toward zero, so 7.0 gives 7 with difference 0 and passes, while 7.5
        // and -7.5 give 7 and -7 with difference 0.5 and are rejected.
        if (Math.abs(intValue - doubleValue) > EPSILON) 
        {
            throw new ParseException(scanner.getLineNumber() + ": Expected integer, was: " + doubleValue, scanner.getLineNumber());
        }
        return intValue;
    }
    
    public static int readNonNegativeInteger(Scanner scanner) throws IOException, ParseException
    {
        // Zero is allowed here; readPositiveInteger differs only by its lower bound of 1.
        return ScannerTools.readIntegerInRange(scanner, 0, Integer.MAX_VALUE);
    }
    
    public static int readPositiveInteger(Scanner scanner) throws IOException, ParseException
    {
        return ScannerTools.readIntegerInRange(scanner, 1, Integer.MAX_VALUE);
    }
    
    public static byte readByteInRange(Scanner scanner, byte min, byte max) throws IOException, ParseException
    {
        final byte byteValue = ScannerTools.readByte(scanner);
        if (byteValue < min || max < byteValue)
        {
            throw new ParseException(scanner.getLineNumber() + ": Expected byte in range [" + min + ", " + max + "], was: " + byteValue, scanner.getLineNumber());
        }
        return byteValue;
    }
    
    public static byte readNonNegativeByte(Scanner scanner) throws IOException, ParseException
    {
        return ScannerTools.readByteInRange(scanner, (byte)0, Byte.MAX_VALUE);
    }
    
    public static byte readPositiveByte(Scanner scanner) throws IOException, ParseException
    {
        return ScannerTools.readByteInRange(scanner, (byte)1, Byte.MAX_VALUE);
    }
    
    public static byte readByte(Scanner scanner) throws IOException, ParseException
    {
        // Same pattern as readInteger with bounds -128 to 127, so 200 is rejected by the range
        // check instead of wrapping to a negative byte in the cast.
        final double doubleValue = ScannerTools.readDoubleInRange(scanner, Byte.MIN_VALUE, Byte.MAX_VALUE);
        final byte byteValue = (byte)doubleValue;
        if (Math.abs(byteValue - doubleValue) > EPSILON)
        {
            throw new ParseException(scanner.getLineNumber() + ": Expected byte, was: '" + doubleValue + "'", scanner.getLineNumber());
        }
        return byteValue;
    }
    
    public static String readId(Scanner scanner) throws IOException, ParseException
    {
        final Token token = scanner.nextToken();
        if (token.getType() != Token.ID) 
        {
            throw new ParseException(scanner.getLineNumber() + ": Expected identifier, was: '" + token + "'", scanner.getLineNumber());
        }
        return (String)token.getValue();
    }

    public static String readPossiblyQuotedId(Scanner scanner) throws IOException, ParseException
    {
        final Token token = scanner.nextToken();
        // A double-quoted string is accepted as an identifier and its text without the quotes is
        // returned; single-quoted strings are still rejected.
        if (token.getType() != Token.ID && token.getType() != Token.DOUBLEQUOTE)
        {
            throw new ParseException(scanner.getLineNumber() + ": Expected identifier, was: '" + token + "'", scanner.getLineNumber());
        }
        return (String)token.getValue();
    }
    
    public static int readIdOneOf(Scanner scanner, String[] possibleValues) throws IOException, ParseException 
    {
        final String actualValue = ScannerTools.readId(scanner);
        // Returns the index of the first match, so a value listed twice maps to its lower index;
        // the comparison is case-sensitive.
        for (int i = 0; i < possibleValues.length; i++) 
        {
            if (possibleValues[i].equals(actualValue))
            {
                return i;
            }
        }
        // On failure every allowed value is listed in single quotes separated by commas, so the
        // choices a and b appear as 'a', 'b'.
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < possibleValues.length; i++) 
        {
            if (sb.length() > 0) 
            {
                sb.append(", ");
            }
            sb.append("'").append(possibleValues[i]).append("'");
        }
        throw new ParseException(scanner.getLineNumber() + ": Expected one of " + sb.toString() + ", was: '" + actualValue + "'", scanner.getLineNumber());
    }
    
    public static String readIdRegex(Scanner scanner, String regex) throws IOException, ParseException 
    {
        final String actualValue = ScannerTools.readId(scanner);
        // String.matches must match the whole identifier, so the regex ab rejects abc.
        if (actualValue.matches(regex))
        {
            return actualValue;
        }
        throw new ParseException(scanner.getLineNumber() + ": Expected a string matching " + regex + ", was: '" + actualValue + "'", scanner.getLineNumber());
    }
    
    public static void checkToken(Scanner scanner, Token expectedToken) throws IOException, ParseException
    {
        final Token token = scanner.nextToken();
        // Token.equals compares type, value and the partial flag, so a partial word does not equal
        // a complete expected token with the same text.
        if (!expectedToken.equals(token))
        {
            throw new ParseException(scanner.getLineNumber() + ": Expected token: '" + expectedToken + "', was: '" + token + "'", scanner.getLineNumber());
        }
    }
    
    public static Token checkTokenType(Scanner scanner, TokenConst tokenType) throws IOException, ParseException
    {
        final Token token = scanner.nextToken();
        // Types are compared by reference, which works because each type is one shared constant.
        if (token.getType() != tokenType)
        {
            throw new ParseException(scanner.getLineNumber() + ": Expected token type: " + tokenType + ", was: " + token.getType(), scanner.getLineNumber());
        }
        return token;
    }
    
    public static void checkId(Scanner scanner, String value) throws IOException, ParseException
    {
        // The expected token is a complete ID, so partial words fail this check.
        checkToken(scanner, new Token(Token.ID, value));
    }
    
    public static Token peekToken(Scanner scanner) throws IOException {
        return scanner.peekNextToken();
    }
    
    public static String peekId(Scanner scanner) throws IOException, ParseException 
    {
        // The token is pushed back before the type check, so after the exception the offending
        // token is still the next one read.
        final Token token = scanner.peekNextToken();
        if (token.getType() != Token.ID)
        {
            throw new ParseException(scanner.getLineNumber() + ": Expected identifier, was: '" + token + "'", scanner.getLineNumber());
        }
        return (String)token.getValue();
    }
    
    public static boolean peekCheckId(Scanner scanner, String value) throws IOException, ParseException
    {
        final Token token = scanner.peekNextToken();
        // Unlike peekId this returns false instead of throwing, and consumes nothing either way.
        return (token.getType() == Token.ID && value.equals(token.getValue()));
    }
}
