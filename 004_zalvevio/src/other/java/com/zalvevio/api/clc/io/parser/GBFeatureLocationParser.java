package com.zalvevio.api.clc.io.parser;

import com.zalvevio.api.base.math.misc.CircularRange;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BetweenInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BondInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.ExternalInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SinglePositionUncertainInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.OpenPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.UncertainPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parser for a standard GenBank Feature location.
 * The location formats supported are simple and uncertain positions, ranges, complement, join, order, bond,
 * external references, 1^n and n^(n+1)
 */
public class GBFeatureLocationParser
{

    /**
     * Returned by getExampleRegions as a ready-to-show list of accepted location forms, each
     * already in double quotes.
     */
    private static final String EXAMPLE_STRING =
            "\"10\", \"20..30\", \"join(10,20..30)\", \"complement(20..30)\"";

    private Scanner scanner;
    /**
     * Set by any order(...) at any nesting depth and never cleared, so the whole result becomes an
     * order region.
     */
    private boolean isOrderRegion = false;
    /**
     * Sequence length hint. The value -1 means no hint, and origin handling in parseSimpleLocation
     * only applies when it is above 0.
     */
    private int sequenceLength = -1;

    public static String getExampleRegions()
    {
        return EXAMPLE_STRING;
    }

    /**
     * the parser that is actually used.
     * @param strLength a hint for the parser that helps it parse crossing origo regions correctly.
     * @param in a reader
     */
    private GBFeatureLocationParser(Reader in, int strLength)
    {
        this(in);
        this.sequenceLength = strLength;
    }

    /**
     * In this scanner GenBank uses numbers and strings as names
     * @param in a reader
     */
    private GBFeatureLocationParser(Reader in)
    {
        scanner = new GeneralScanner(in)
        {

            /**
             * GenBank use numbers and strings as names
             */
            protected void init()
            {
                st.eolIsSignificant(false);
                // resetSyntax makes every character ordinary, so '.', '-', '(', ')' and ',' (all
                // below '0') stay single-character tokens.
                st.resetSyntax();
                // The range '0'..'z' also includes ':', '<', '>' and '^', so these are made
                // ordinary again below; otherwise "<10" or "10^11" would scan as one word.
                st.wordChars('0', 'z');
                st.wordChars('|', '|');
                st.ordinaryChar('>');
                st.ordinaryChar('<');
                st.ordinaryChar('^');
                st.ordinaryChar(':');
            }

            protected Token handleWord(String word)
            {
                try
                {
                    // Any word that fits an int becomes a NUMBER held as a Double. Every other
                    // word, including numbers too large for int, becomes an ID such as "join".
                    return new Token(Token.NUMBER, Double.valueOf(Integer.parseInt(word)));
                }
                catch (NumberFormatException e)
                {
                    return new Token(Token.ID, word);
                }
            }
        };
    }

    /**
     * Use this if you want a region and some validation steps.
     * @param location The string to be parsed.
     * @param strLength a hint for the parser that helps it parse crossing origo regions correctly. If < 0, no hint will be given.
     * @param lenient if true the resulting region is not checked for positions <= 0 nor for regions that span origo.
     * @return a Region.
     * @throws java.text.ParseException if the location is malformed.
     * @throws IOException  if a problem occurs during parsing.
     */
    public static Region parse(String location, int strLength, boolean lenient) throws ParseException, IOException
    {
        try
        {
            Reader in = new StringReader(StringTools.trim(location));
            Region region = new GBFeatureLocationParser(in, strLength).parseToRegion();
            // Starts are stored shifted down by one, so "1..5" gives newStart 0 and passes; only
            // starts below 1 fail the check below.
            int newStart = region.getFirstPos().getMin();
            int newEnd = region.getLastPos().getMax();
            if (!lenient)
            {
                if (newStart < 0)
                {
                    throw new ParseException("Start position must be greater than 0", 0);
                }
                // Without a length hint a range like "90..10" stays one interval, so it fails here
                // unless lenient.
                if (newStart > newEnd)
                {
                    throw new ParseException("Start position is greater than end position", 0);
                }
            }

            return region;
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (ParseException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            ParseException pe = new ParseException(e.getMessage(), 0);
            throw pe;
        }
    }

    /**
     * Specifying strange numbers such as x..x - 1 when the length is x leads to a crossing origo.
     *
     * @return a region of first..strLength and 0...last if location is a...b where b < a, otherwise null.
     * @param location String
     * @param strLength int
     */
    public static Region parseSimpleCrossingStart(String location, int strLength)
    {
        try
        {
            String[] splitString = location.split("\\.\\."); //  all "." etc. must be escaped.
            // Anything but exactly one ".." separator, or a non-integer part, yields null rather
            // than an exception.
            if (splitString.length != 2)
            {
                return null;
            }
            // The start is made 0-based. With strLength 100, "90..10" gives start 89, end 10 and a
            // circular range of offset 89 and size 100 - 89 + 10 = 21.
            int start = Integer.parseInt(splitString[0]) - 1;
            int end = Integer.parseInt(splitString[1]);
            // Only an end below the shifted start counts as crossing the origin; "11..10" has
            // start 10, end 10 and returns null.
            if (start > end)
            {
                return new Region(CircularRange.fromOffsetAndSize(start, strLength - start + end, strLength));
            }
            else
            {
                return null;
            }
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    /**
     * @param location The string to be parsed.
     * @param strLength a hint of the sequence length, or a value < 0 for no hint.
     * @return a Region.
     * @throws java.text.ParseException if the location is malformed.
     * @throws java.io.IOException if a problem occurs during parsing.
     */
    public static Region parse(String location, int strLength) throws ParseException, IOException
    {
        return parse(location, strLength, false);
    }

    /**
     * @param location The string to be parsed.
     * @return A region
     * @throws java.text.ParseException if the location is malformed.
     * @throws java.io.IOException if a problem occurs during parsing.
     */
    public static Region parse(String location) throws ParseException, IOException
    {
        return parse(location, -1);
    }

    private Region parseToRegion() throws ParseException, IOException
    {
        List intervals = parseAll();
        // isOrderRegion is only set while parseAll runs, so the parse must come before this
        // choice.
        Region region = isOrderRegion ? new Region(intervals, true) : new Region(intervals);
        // Any token left after a complete location, such as a trailing comma, makes the whole
        // location malformed.
        checkToken(scanner.peekNextToken(), Token.EOF);
        return region;
    }

    private List<Interval> parseAll() throws ParseException, IOException
    {
        List<Interval> intervals = new ArrayList<Interval>();
        Token nextToken = scanner.peekNextToken();
        try
        {
            // A leading word starts a compound (complement, join, order, bond) or an external
            // reference name.
            if (nextToken.getType() == Token.ID)
            {
                parseCompoundLocation(intervals);
                return intervals;
            }
        }
        catch (java.text.ParseException e)
        {
            throw returnException(e);
        }

        try
        {
            // An empty location, or one ending right after "(" or ",", is rejected here rather
            // than inside parsePos.
            if (nextToken.getType() == Token.EOF)
            {
                throw new ParseException("Malformed Location.", 0);
            }
        }
        catch (java.text.ParseException e)
        {
            throw returnException(e);
        }

        parseSimpleLocation(intervals);
        return intervals;
    }

    /**
     * Parses a one- or two-sided location interval.
     */
    private void parseSimpleLocation(List<Interval> intervals) throws ParseException, IOException
    {
        // Parsed as a start, so "10" yields 9; ends are not shifted.
        Position pos1 = parsePos(true);
        //Parsing one- or two-sided between location.
        Position pos2 = null;
        boolean isBetween = false;
        Token nextToken = scanner.peekNextToken();

        if (nextToken.getType() == Token.PERIOD)
        {
            scanner.nextToken();
            checkToken(scanner.nextToken(), Token.PERIOD);
            pos2 = parsePos(false);
            Token maybeHat = scanner.peekNextToken();
            // A '^' after a range is consumed together with the token after it and has no effect
            // on the interval.
            if (maybeHat.getType() == Token.HAT)
            {
                // Skip the hat and the token following it
                scanner.nextToken();
                scanner.nextToken();
            }
        }
        else if (nextToken.getType() == Token.HAT)
        {
            isBetween = true;
            scanner.nextToken();
            pos2 = parsePos(false);
            //Check direct cut
            if (scanner.peekNextToken().getType() == Token.PERIOD)
            {
                isBetween = false;
                pos1 = pos2.getMovedPosition(-1);
                //Parse one-sided direct cut
                scanner.nextToken();
                checkToken(scanner.nextToken(), Token.PERIOD);
                pos2 = parsePos(false);
            }
        }

        // Simple locations are always plus strand; complement(...) changes them afterwards.
        Region.Strand strand = Region.STRAND_PLUS;
        Interval interval;

        if (pos2 == null)
        {
            if (pos1 instanceof UncertainPosition)
            {
                // A single uncertain position covers its whole min..max span
                interval = new SinglePositionUncertainInterval(SimplePosition.valueOf(pos1.getMin()), SimplePosition.valueOf(pos1.getMax()), strand);
            }
            else
            {
                // A single base n becomes start n - 1 and end n, e.g. "10" gives 9..10.
                Position pos2a = pos1.getMovedPosition(1);
                interval = new SimpleInterval(pos1, pos2a, strand);
            }
        }
        else if (isBetween)
        {
            try
            {
                // On a sequence of length L, "L^1" is the site between the last and first base.
                // Both ends are set to L, since the general branch would give an end of 0, below
                // the start.
                if (sequenceLength > 0 && pos1.getMax() == sequenceLength - 1 && pos2.getMin() == 1)
                {
                    Position pos1a = pos1.getMovedPosition(1);
                    Position pos2a = pos1a;
                    interval = new BetweenInterval(pos1a, pos2a, strand);
                }
                else
                {
                    // For "10^11" the ends become 10 and 10: the start plus one undoes the shift,
                    // the end loses one.
                    Position pos1a = pos1.getMovedPosition(1);
                    Position pos2a = pos2.getMovedPosition(-1);
                    interval = new BetweenInterval(pos1a, pos2a, strand);
                }
            }
            catch (ParseException e)
            {
                throw returnException(e);
            }
        }
        else
        {
            try
            {
                // With a length hint, a range whose end lies before its start crosses the origin
                // and is split in two. For length 100, "90..10" adds 89..100 first, then 0..10.
                if (sequenceLength > 0 && (pos2.getMax() < pos1.getMin()))
                {
                    Interval dummyIntervall = new SimpleInterval(pos1, SimplePosition.valueOf(sequenceLength), strand);
                    intervals.add(dummyIntervall);
                    pos1 = SimplePosition.valueOf(0);
                    pos2 = pos2.getPositionWithNewEnds(pos2.getMin(), pos2.getMax());
                }
            }
            catch (ParseException e)
            {
                throw returnException(e);
            }
            interval = new SimpleInterval(pos1, pos2, strand);
        }
        intervals.add(interval);
    }

    /**
     * Parses a compound location.
     */
    private void parseCompoundLocation(List<Interval> intervals) throws IOException, ParseException
    {
        String compound = (String)scanner.nextToken().getValue();

        // Keyword matching ignores case.
        if (compound.equalsIgnoreCase("complement"))
        {
            checkToken(scanner.nextToken(), Token.LPAREN);
            List<Interval> innerIntervals = parseAll();

            List<Interval> complementIntervals = new ArrayList<Interval>();

            for (Interval interval : innerIntervals)
            {
                // Each inner interval is complemented in turn, keeping the listed order.
                complementIntervals.add(interval.getComplement());
            }

            intervals.addAll(complementIntervals);
            checkToken(scanner.nextToken(), Token.RPAREN);
        }
        else if (compound.equalsIgnoreCase("join"))
        {
            checkToken(scanner.nextToken(), Token.LPAREN);
            List<Interval> innerIntervals = parseAll();

            Token maybeComma = scanner.peekNextToken();
            try
            {
                // join accepts a single element. join(x) closes right away; otherwise elements are
                // comma-separated until ')'.
                if (maybeComma.getType() == Token.RPAREN)
                {
                    scanner.nextToken();
                }
                else
                {
                    checkToken(scanner.nextToken(), Token.COMMA);

                    while (true)
                    {
                        innerIntervals.addAll(parseAll()); // Recursive call
                        Token firstToken;
                        firstToken = scanner.nextToken();
                        if (firstToken.getType() == Token.RPAREN)
                        {
                            break;
                        }
                        else if (firstToken.getType() != Token.COMMA)
                        {
                            throw new ParseException("Malformed Location.", 0);
                        }
                    }
                }
            }
            catch (IOException e)
            {
                throw returnException(e);
            }
            // When every joined interval is on the minus strand, the list is reversed, so the last
            // listed element comes first.
            reverseIfAllComplement(innerIntervals);
            intervals.addAll(innerIntervals);
        }
        else if (compound.equalsIgnoreCase("order"))
        {

            // Set before the elements are parsed, so an order anywhere in the location makes the
            // whole region an order region.
            isOrderRegion = true;
            checkToken(scanner.nextToken(), Token.LPAREN);
            intervals.addAll(parseAll());

            // Unlike join and bond, order requires a comma after its first element, so it needs at
            // least two elements.
            checkToken(scanner.nextToken(), Token.COMMA);
            while (true)
            {
                // recursive call
                intervals.addAll(parseAll());
                Token token = scanner.nextToken();
                if (token.getType() == Token.RPAREN)
                {
                    break;
                }
                else if (token.getType() != Token.COMMA)
                {
                    throw new ParseException("Malformed Location.", 0);
                }
            }
        }
        else
        {
            try
            {
                if (compound.equalsIgnoreCase("bond"))
                {
                    checkToken(scanner.nextToken(), Token.LPAREN);
                    // Every interval inside bond keeps its ends and strand but becomes a
                    // BondInterval; a single element is accepted.
                    intervals.addAll(convertToBonds(parseAll()));

                    Token maybeRParen = scanner.peekNextToken();
                    try
                    {
                        if (maybeRParen.getType() == Token.RPAREN)
                        {
                            scanner.nextToken();
                        }
                        else
                        {
                            checkToken(scanner.nextToken(), Token.COMMA);

                            while (true)
                            {
                                intervals.addAll(convertToBonds(parseAll())); // Recursive call
                                Token firstToken;
                                firstToken = scanner.nextToken();
                                if (firstToken.getType() == Token.RPAREN)
                                {
                                    break;
                                }
                                else if (firstToken.getType() != Token.COMMA)
                                {
                                    throw new ParseException("Malformed Location.", 0);
                                }
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        throw returnException(e);
                    }
                }
                else
                {
                    // External reference: collect the name up to the colon
                    Token maybeToken = scanner.peekNextToken();
                    while (true)
                    {
                        if (!(maybeToken.getType() != Token.EOF && maybeToken.getType() != Token.COLON))
                        {
                            break;
                        }
                        compound = compound + tokenToString(maybeToken);
                        scanner.nextToken();
                        maybeToken = scanner.peekNextToken();
                    }
                    // Consumes the ':'. If input ended instead, parseAll then rejects the empty
                    // remainder.
                    scanner.nextToken();
                    List<Interval> recursive = parseAll();
                    // The external part must be exactly one interval, so a range split across the
                    // origin is rejected.
                    if (recursive.size() != 1)
                    {
                        throw new ParseException("Malformed Location.", 0);
                    }
                    Interval recursiveInterval = recursive.get(0);
                    intervals.add(new ExternalInterval(recursiveInterval.getFirstPos(), recursiveInterval.getLastPos(), recursiveInterval.getStrand(), compound));
                }
            }
            catch (IOException e)
            {
                throw returnException(e);
            }
        }
    }

    private void reverseIfAllComplement(List<Interval> intervals)
    {
        for (Interval interval : intervals)
        {
            if (interval.getStrand() != Region.STRAND_MINUS)
            {
                return;
            }
        }
        Collections.reverse(intervals);
    }

    private String tokenToString(Token token)
    {
        Object value = token.getValue();
        if (value == null)
        {
            return "";
        }
        if (token.getType() == Token.NUMBER)
        {
            return "" + ((Double)value).intValue();
        }
        return value.toString();
    }

    private List<Interval> convertToBonds(List<Interval> intervals)
    {
        List<Interval> bonds = new ArrayList<Interval>();
        for (Interval interval : intervals)
        {
            bonds.add(new BondInterval(interval.getFirstPos(), interval.getLastPos(), interval.getStrand()));
        }
        return bonds;
    }

    /**
     * Parses a single position: a number, an open position (&lt;n or &gt;n), a negative number
     * or an uncertain position (n.m). Start positions are shifted by -1.
     */
    private Position parsePos(boolean startPos) throws ParseException, IOException
    {
        Position pos;
        Token nextToken = scanner.nextToken();
        int shift = 0;
        if (startPos)
        {
            shift = -1;
        }
        if (nextToken.getType() == Token.NUMBER)
        {
            // Positive numbers: starts are shifted down by one, ends are kept.
            pos = SimplePosition.valueOf((int)((Double)nextToken.getValue() + shift));
        }
        else if (nextToken.getType() == Token.LESSTHAN || nextToken.getType() == Token.GREATERTHAN)
        {
            // The '<' or '>' itself is not passed on; only the number, shifted as usual, goes into
            // the OpenPosition.
            boolean isNegativePos = isNegative(scanner.peekNextToken());
            if (isNegativePos)
            {
                scanner.nextToken();
            }
            checkToken(scanner.peekNextToken(), Token.NUMBER);
            double  intPos = getValue(startPos, isNegativePos);
            pos = OpenPosition.valueOf((int)intPos);
        }
        else if (isNegative(nextToken))
        {
            checkToken(scanner.peekNextToken(), Token.NUMBER);
            // Negative numbers shift differently: a start keeps its value and an end gains one, so
            // "-1..-1" gives start -1, end 0.
            double intPos = -(Double)scanner.nextToken().getValue();
            if (!startPos)
            {
                intPos += 1;
            }
            pos = SimplePosition.valueOf((int)intPos);
        }
        else if (nextToken.getType() == Token.LPAREN)
        {
            // An uncertain position "(a.b)" uses a single period. a is shifted as a start and b
            // kept as an end, so "(10.12)" gives 9 and 12; either side may be negative.
            boolean isNegativePos1 = isNegative(scanner.peekNextToken());
            if (isNegativePos1)
            {
                scanner.nextToken();
            }
            checkToken(scanner.peekNextToken(), Token.NUMBER);
            int pos1 = (int)getValue(true, isNegativePos1);
            checkToken(scanner.nextToken(), Token.PERIOD);
            boolean isNegativePos2 = isNegative(scanner.peekNextToken());
            if (isNegativePos2)
            {
                scanner.nextToken();
            }
            checkToken(scanner.peekNextToken(), Token.NUMBER);
            int pos2 = (int)getValue(false, isNegativePos2);
            pos = new UncertainPosition(pos1, pos2);
            checkToken(scanner.nextToken(), Token.RPAREN);
        }
        else
        {
            throw new ParseException("Malformed Location.", 0);
        }
        return pos;
    }

    /**
     * Reads a number, handling negative positions and the shift of start positions.
     * @param startPos Is it first in the region.
     * @param isNegativePos Is this a negative position.
     * @return the number.
     * @throws IOException if a problem occurs during parsing.
     */
    private double getValue(boolean startPos, boolean isNegativePos) throws IOException
    {
        // Same rules as the number branches of parsePos. The caller has already consumed any '-'
        // and checked that a number follows.
        int shift = startPos ? -1 : 0;
        double result;
        if (isNegativePos)
        {
            result = -(Double)scanner.nextToken().getValue();
            if (!startPos)
            {
                result += 1;
            }
        }
        else
        {
            result = (Double)scanner.nextToken().getValue() + shift;
        }
        return result;
    }

    private boolean isNegative(Token token)
    {
        try
        {
            return token.getType() == Token.DASH;
        }
        catch (NumberFormatException e)
        {
            throw returnException(e);
        }
    }

    /**
     * Checks if expected token is the same as the present token.
     *
     * @param present the token read
     * @param expected the expected TokenConst
     * @throws java.text.ParseException if the location is malformed
     */
    private static void checkToken(Token present, TokenConst expected) throws ParseException
    {
        Token.checkToken(present, expected, "Malformed Location");
    }


    /**
     * Returns the given exception unchanged, so it can be rethrown with its own type.
     *
     * @param exp an exception
     * @return the same exception
     */
    private static <T extends Exception> T returnException(T exp)
    {
        return exp;
    }
}
