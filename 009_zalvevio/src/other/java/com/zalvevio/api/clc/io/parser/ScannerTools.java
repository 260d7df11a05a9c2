/*
 * Static helpers that take the next token from a Scanner and either return it in the expected form
 * or throw a ParseException. The numeric readers are layered: readDouble checks that the token is
 * a number, the range variants add inclusive bounds, and the integer and byte readers range-check
 * the double before casting it and then require it to be whole. The identifier readers and check
 * methods each consume one token, while the peek methods inspect the next token without consuming
 * it. Every error message starts with the scanner's current line number, which is also passed as
 * the exception's error offset, and is built from the decoded message fragments.
 */
package com.zalvevio.api.clc.io.parser;

import java.io.IOException;
import java.text.ParseException;

public final class ScannerTools {

    private static final double EPSILON = 1E-10;
    /**
     * Decoded fragments addressed by index and shared across readers: index 4 separates min from
     * max (and the alternatives in readIdOneOf), and index 6 comes before the rejected value.
     */
    private static final String[] messages;

    // Message fragments are stored XOR-encoded and decoded once at class load.
    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        messages = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            messages[i] = decode(encoded[i]);
        }
    }

    /**
     * XORs each character with a key chosen by its position modulo 5, so the same routine would
     * also produce the encoded form; the result is interned, and an empty input gives an empty
     * string.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 117;
                    break;
                default:
                    key = 36;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private ScannerTools() {
    }

    public static double readDoubleInRange(Scanner scanner, double min,
                                           double max) throws IOException, ParseException {
        double value = readDouble(scanner);
        // Bounds are inclusive, so min=0, max=1 accepts 1.0. The test is written as two negated
        // comparisons, so a NaN value would pass because both comparisons are false.
        if (!(value < min) && !(value > max))
            return value;
        else
            throw new ParseException((new StringBuilder(
                    String.valueOf(scanner.getLineNumber()))).append(
                    messages[5]).append(min).append(messages[4]).append(max).append(messages[6]).append(value).toString(), scanner.getLineNumber());
    }

    public static double readDouble(Scanner scanner) throws IOException, ParseException {

        // The token is consumed even when it has the wrong type, so a caller cannot retry the same
        // token after the exception.
        Token nextToken = scanner.nextToken();
        if (nextToken.getType() != Token.NUMBER)
            throw new ParseException((new StringBuilder(
                    String.valueOf(scanner.getLineNumber()))).append(
                    messages[11]).append(nextToken).append("").toString(), scanner.getLineNumber());
        else
            return ((Double) nextToken.getValue()).doubleValue();
    }

    public static int readIntegerInRange(Scanner scanner, int min, int max)
            throws IOException, ParseException {
        int value = readInteger(scanner);
        if (value >= min && value <= max)
            return value;
        else
            throw new ParseException((new StringBuilder(
                    String.valueOf(scanner.getLineNumber()))).append(
                    messages[14]).append(min).append(messages[4]).append(max).append(messages[6]).append(value).toString(), scanner.getLineNumber());
    }

    public static int readInteger(Scanner scanner) throws IOException,
            ParseException {
        // Checking the range before the cast keeps (int) from saturating; 3e9 is rejected here
        // instead of silently becoming Integer.MAX_VALUE.
        double value = readDoubleInRange(scanner, -2147483648D,
                2147483647D);
        int ivalue = (int) value;
        // The cast truncates toward zero, so 5.00000000001 gives 5 and is accepted, but
        // 4.99999999999 truncates to 4, differs by almost 1 and is rejected, as is 2.5.
        if (!(Math.abs((double) ivalue - value) > 1E-10D))
            return ivalue;
        else
            throw new ParseException((new StringBuilder(
                    String.valueOf(scanner.getLineNumber()))).append(
                    messages[10]).append(value).toString(), scanner.getLineNumber());
    }

    public static int readNonNegativeInteger(Scanner scanner)
            throws IOException, ParseException {
        // 0x7fffffff is Integer.MAX_VALUE, so in practice only the lower bound of 0 restricts the
        // value.
        return readIntegerInRange(scanner, 0, 0x7fffffff);
    }

    public static int readPositiveInteger(Scanner scanner) throws IOException,
            ParseException {
        return readIntegerInRange(scanner, 1, 0x7fffffff);
    }

    public static byte readByteInRange(Scanner scanner, byte min, byte max)
            throws IOException, ParseException {
        byte value = readByte(scanner);
        if (value >= min && value <= max)
            return value;
        else
            throw new ParseException((new StringBuilder(
                    String.valueOf(scanner.getLineNumber()))).append(
                    messages[9]).append(min).append(messages[4]).append(max).append(messages[6]).append(value).toString(), scanner.getLineNumber());
    }

    public static byte readNonNegativeByte(Scanner scanner) throws IOException,
            ParseException {
        return readByteInRange(scanner, (byte) 0, (byte) 127);
    }

    public static byte readPositiveByte(Scanner scanner) throws IOException,
            ParseException {
        return readByteInRange(scanner, (byte) 1, (byte) 127);
    }

    public static byte readByte(Scanner scanner) throws IOException,
            ParseException {
        double value = readDoubleInRange(scanner, -128D, 127D);
        // The earlier range check keeps the value within byte range, so going through int and then
        // byte does not wrap around.
        byte bval = (byte) (int) value;
        if (!(Math.abs((double) bval - value) > 1E-10D))
            return bval;
        else
            throw new ParseException((new StringBuilder(
                    String.valueOf(scanner.getLineNumber()))).append(
                    messages[7]).append(value).append("").toString(), scanner.getLineNumber());
    }

    public static String readId(Scanner scanner) throws IOException,
            ParseException {
        Token nextToken = scanner.nextToken();
        if (nextToken.getType() != Token.ID)
            throw new ParseException((new StringBuilder(
                    String.valueOf(scanner.getLineNumber()))).append(
                    messages[8]).append(nextToken).append("").toString(), scanner.getLineNumber());
        else
            return (String) nextToken.getValue();
    }

    public static String readPossiblyQuotedId(Scanner scanner)
            throws IOException, ParseException {
        Token nextToken = scanner.nextToken();
        // Both accepted token types are returned through the same String cast of their value.
        if (nextToken.getType() != Token.ID && nextToken.getType() != Token.DOUBLEQUOTE)
            throw new ParseException((new StringBuilder(
                    String.valueOf(scanner.getLineNumber()))).append(
                    messages[8]).append(nextToken).append("").toString(), scanner.getLineNumber());
        else
            return (String) nextToken.getValue();
    }

    public static int readIdOneOf(Scanner scanner, String strings[])
            throws IOException, ParseException {
        String tok = readId(scanner);
        // Returns the index of the first equal entry, so duplicates resolve to the earliest
        // position; an empty array always leads to the exception.
        for (int i = 0; i < strings.length; i++)
            if (strings[i].equals(tok))
                return i;

        // The list of alternatives is built only on failure, and only for the error message.
        StringBuffer alts = new StringBuffer();
        for (int i = 0; i < strings.length; i++) {
            if (alts.length() > 0)
                alts.append(messages[4]);
            alts.append("").append(strings[i]).append("");
        }

        throw new ParseException((new StringBuilder(
                String.valueOf(scanner.getLineNumber()))).append(
                messages[13]).append(alts.toString()).append(
                messages[12]).append(tok).append("").toString(), scanner.getLineNumber());
    }

    public static String readIdRegex(Scanner scanner, String regex)
            throws IOException, ParseException {
        String tok = readId(scanner);
        // String.matches requires the whole token to match, so the regex "[a-z]+" rejects "ab1".
        if (tok.matches(regex))
            return tok;
        else
            throw new ParseException((new StringBuilder(
                    String.valueOf(scanner.getLineNumber()))).append(
                    messages[15]).append(regex).append(
                    messages[12]).append(tok).append("").toString(), scanner.getLineNumber());
    }

    public static void checkToken(Scanner scanner, Token token)
            throws IOException, ParseException {
        Token nextToken = scanner.nextToken();
        // Matching depends on Token.equals; the scanned token is consumed whether or not it
        // matches.
        if (!token.equals(nextToken)) {
            throw new ParseException((new StringBuilder(
                    String.valueOf(scanner.getLineNumber()))).append(
                    messages[2]).append(token).append(
                    messages[3]).append(nextToken).append("").toString(), scanner.getLineNumber());
        } else {
            return;
        }
    }

    public static Token checkTokenType(Scanner scanner, TokenConst type)
            throws IOException, ParseException {
        Token nextToken = scanner.nextToken();
        // Token types are compared by reference. The matched token is returned so the caller can
        // read its value.
        if (nextToken.getType() != type)
            throw new ParseException((new StringBuilder(
                    String.valueOf(scanner.getLineNumber()))).append(
                    messages[1]).append(type).append(
                    messages[0]).append(nextToken.getType()).toString(), scanner.getLineNumber());
        else
            return nextToken;
    }

    public static void checkId(Scanner scanner, String id) throws IOException,
            ParseException {
        // Wraps the expected name in an ID token so checkToken compares it to the next token.
        checkToken(scanner, new Token(Token.ID, id));
    }

    public static Token peekToken(Scanner scanner) throws IOException {
        // Does not consume the token, so the next read returns the same token.
        Token next = scanner.peekNextToken();
        return next;
    }

    public static String peekId(Scanner scanner) throws IOException,
            ParseException {
        Token nextToken = scanner.peekNextToken();
        // Because this only peeks, the offending token is still pending after the exception.
        if (nextToken.getType() != Token.ID)
            throw new ParseException((new StringBuilder(
                    String.valueOf(scanner.getLineNumber()))).append(
                    messages[8]).append(nextToken).append("").toString(), scanner.getLineNumber());
        else
            return (String) nextToken.getValue();
    }

    public static boolean peekCheckId(Scanner scanner, String id)
            throws IOException, ParseException {
        Token nextToken = scanner.peekNextToken();
        // Returns false instead of throwing for a non-ID token, so it can serve as a lookahead
        // test in conditionals.
        if (nextToken.getType() != Token.ID)
            return false;
        else
            return id.equals(nextToken.getValue());
    }
}
