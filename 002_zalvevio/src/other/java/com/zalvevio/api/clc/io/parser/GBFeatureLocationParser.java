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
 * The GBFeatureLocationParser parses regions from a string
 * on the format used for Genbank feature locations.
 * The string is expected to only contain a region and not a key word (the "CDS... " etc
 * should be removed).
 *
 * Some examples of valid strings are:
 * <ul>
 * <li> "10"      - A single position</li>
 * <li> "68..293"    - A region starting at 68 and ending at 293</li>
 * <li> "(10.25)..(100.125)"  - A region starting between 10 and 25 and ending between 100 and 125</li>
 * <li> "(68.68)^(69.69)"    - A between position (no length) between position 68 and 69</li>
 * <li> "join(34..56,78..90)"  - A region comprising two parts</li>
 * <li> "complement(34..56)"  - A region on the negative strand</li>
 * </ul>
 *
 * The parser can handle regions that start before position 0.
 *
 * Exactly which regions the parser supports is listed below:
 * <ul>
 * <li> A simple position </li>
 * N
 * <li> An uncertain position
 * (p_l.p_h)
 * </li>
 * <li> A region
 * (p_1..p_2) or (p_l.p_u)..(p_l.p_u) or  p_1..p_2
 * </li>
 * <li> A between position interval
 * (p_1^p_2) or  p_1^p_2
 * </li>
 * <li> An order or join
 * order(....,.... ) or join(.....,.....)
 * </li>
 * <li> Complement
 * complement(....)
 * </li>
 * </ul>
 */
public class GBFeatureLocationParser {

  private static final String EXAMPLE_STRING = "\"10\", \"20..30\", \"join(10,20..30)\", \"complement(20..30)\"";

  private Scanner scanner;
  private boolean isOrderRegion = false;
  private int sequenceLength = -1;

  /**
   * Returns some examples of strings that will parse to an annotation region
   * @return the example strings
   */
  public static String getExampleRegions() {
    return EXAMPLE_STRING;
  }

  /**
   * Stores the length used by the crossing-origin and circular between-point rules; -1 leaves both
   * rules off.
   */
  private GBFeatureLocationParser(Reader r, int sequenceLength) {
    this(r);
    this.sequenceLength = sequenceLength;
  }

  private GBFeatureLocationParser(Reader r) {
    scanner = new GeneralScanner(r) {

      @Override
      protected void init() {
        // resetSyntax clears all earlier syntax, including number parsing, so numbers reach
        // handleWord as plain words.
        st.eolIsSignificant(false); // Return file end of line characters?
        st.resetSyntax();
        st.wordChars('0', 'z');
        st.wordChars('|','|');
        // The word range '0'..'z' also covers '<', '>', '^' and ':', so these must be made
        // ordinary after wordChars or they would join adjacent words.
        st.ordinaryChar('>');
        st.ordinaryChar('<');
        st.ordinaryChar('^');
        st.ordinaryChar(':');
      }

      @Override
      protected Token handleWord(String s) {
        try {
          // Words that fit an int become NUMBER tokens holding a Double, and callers cast the
          // value back to Double. Anything else, including numbers too big for an int, becomes an
          // ID such as "join".
          return new Token(Token.NUMBER, new Double(Integer.parseInt(s)));
        } catch( NumberFormatException e) {
          return new Token(Token.ID, s);
        }
      }
    };
  }

  /**
   * Parses a region string (for one key word) to a Region
   * @param locStr A location string
   * @param seqLength The length of the sequence, or -1 if unknown
   * @param allowLargeMin If true, the start and end positions are not validated
   * @return the parsed region
   * @throws ParseException if the string is not a valid location
   * @throws IOException if reading the string fails
   */
  public static Region parse( String locStr, int seqLength, boolean allowLargeMin) throws ParseException, IOException {

    try {
      Reader r = new StringReader(StringTools.trim(locStr));
      Region reg = new GBFeatureLocationParser(r, seqLength).parseToRegion();
      // Both positions are read before the allowLargeMin check, so a region without first or last
      // position fails here even when validation is skipped.
      int min = reg.getFirstPos().getMin();
      int max = reg.getLastPos().getMax();
      if (allowLargeMin) {
        return reg;
      }
      // Positions are already zero-based here, so "1..10" gives min 0 and passes.
      if (min < 0)
        throw new ParseException("Start position must be greater than 0",0);
      if (min > max)
        throw new ParseException("Start position is greater than end position",0);
      return reg;
    } catch (IOException ex) {
      throw ex;
    } catch (ParseException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new ParseException(ex.getMessage(),0);
    }

  }

  /*
     * Do a simple parsing a range that crosses the start. Returns null if not possible.
     */
  public static Region parseSimpleCrossingStart(String track, int seqLength) {
    try {
      // Accepts only "a..b" with two plain integers. Anything else returns null.
      String[] args = track.split("\\.\\.");
      if (args.length != 2)
        return null;

      int from = Integer.parseInt(args[0])-1;
      int to = Integer.parseInt(args[1]);
      // Only ranges whose zero-based start lies after the end cross the origin. For example
      // "11..10" gives from 10, to 10 and returns null.
      if (from <= to)
        return null;
      // For seqLength 100 and "90..10": from 89, size 100-89+10 = 21, which covers 89..99 and then
      // 0..9.
      return new Region(CircularRange.fromOffsetAndSize(from, seqLength-from+to, seqLength));
    } catch(NumberFormatException nfe) {
      return null;
    }
  }

  /**
   * Parses a region string (for one key word) to a Region
   * @param locStr A location string
   * @param seqLength The length of the sequence, or -1 if unknown
   * @return the parsed region
   * @throws ParseException if the string is not a valid location
   * @throws IOException if reading the string fails
   */
  public static Region parse( String locStr, int seqLength ) throws ParseException, IOException {
    return parse( locStr, seqLength, false);
  }

  /**
   * Parses a region string (for one key word) to a Region
   * @param locStr A location string
   * @return the parsed region
   * @throws ParseException if the string is not a valid location
   * @throws IOException if reading the string fails
   */
  public static Region parse( String locStr ) throws ParseException, IOException {
    return parse( locStr, -1 );
  }

  private Region parseToRegion() throws ParseException, IOException {
    List<Interval> list = parseAll();
    Region region;
    // The order flag is set while parseAll runs, so it has to be read afterwards. An order(...)
    // nested anywhere marks the whole region.
    if( isOrderRegion )
      region = new Region( list, true );
    else
      region = new Region( list );
    // Rejects trailing input after a complete location.
    checkToken( scanner.peekNextToken(), Token.EOF );
    return region;
  }

  private List<Interval> parseAll() throws ParseException, IOException {
    List<Interval> list = new ArrayList<Interval>();
    Token t = scanner.peekNextToken();
    if (t.getType() == Token.ID) {
      // Complement, join, order etc.
      parseCompoundLocation(list);
    } else if (t.getType() == Token.EOF) {
      throw new ParseException("Malformed Location.",0);
    } else {
      parseSimpleLocation(list);
    }
    return list;
  }

  private void parseSimpleLocation(List<Interval> list) throws ParseException, IOException {
    Position minPos = parsePos(true);

    // must be something left in input stream
    Position maxPos = null;
    Token t = scanner.peekNextToken();
    boolean isBetweenInterval = false;
    // dot - uncertain start;
    if( t.getType() == Token.PERIOD ) {
      // ".." arrives as two PERIOD tokens. A single "." only occurs inside the parentheses handled
      // by parsePos.
      scanner.nextToken(); // get rid of the "."
      checkToken( scanner.nextToken(), Token.PERIOD);
      maxPos = parsePos(false);
      // Check for MinPos^MaxPos
      Token peekToken = scanner.peekNextToken();
      if (peekToken.getType() == Token.HAT) {
        // For "a..b^c" the hat and the token after it are consumed and dropped, so the range a..b
        // is kept.
        scanner.nextToken(); // get rid of the "^"
        scanner.nextToken(); // get rid of the position we already read using .."
      }
    } else if (t.getType() == Token.HAT) {
      isBetweenInterval = true;
      scanner.nextToken(); // get rid of the "^"
      maxPos = parsePos(false);
      // peek to check for a following ".." range
      t = scanner.peekNextToken();
      if( t.getType() == Token.PERIOD ) {
        isBetweenInterval = false;
        // For "a^b..c" the a is dropped and b becomes the zero-based start. For example "5^6..10"
        // gives [5,10).
        minPos = maxPos.getMovedPosition(-1);
        scanner.nextToken(); // get rid of the "."
        checkToken( scanner.nextToken(), Token.PERIOD);
        maxPos = parsePos(false);
      }
    }

    Interval ri;
    Region.Strand strand = Region.STRAND_PLUS;
    if( maxPos == null ) {
      if( minPos instanceof UncertainPosition ) {
        // "(10.25)" alone gives an uncertain single position from 9 to 25.
        ri = new SinglePositionUncertainInterval( SimplePosition.valueOf(minPos.getMin()), SimplePosition.valueOf(minPos.getMax()), strand);
      } else {
        // "10" alone gives [9,10).
        Position endPos = minPos.getMovedPosition(1); // End position is exclusive
        ri = new SimpleInterval( minPos, endPos, strand );
      }
    } else if( ! isBetweenInterval ) {
      //	 x..y - the features spans the positions x to y, inclusive. In other words, a
      //	   length y-x+1.
      // HACK: In case of x..y were x > y, it crosses the start, and must be converted into 2 regions.
      if (sequenceLength > 0 && maxPos.getMax() < minPos.getMin()) {
        // With a known length, a range whose end lies before its start is split at the origin. For
        // length 100, "90..10" adds [89,100) and then [0,10), in that order.
        Position seqEndPos = SimplePosition.valueOf(sequenceLength);
        list.add(new SimpleInterval(minPos, seqEndPos, strand));
        ri = new SimpleInterval(SimplePosition.valueOf(0),
            maxPos.getPositionWithNewEnds(maxPos.getMin(), maxPos.getMax()),
            strand);
      } else {
        ri = new SimpleInterval( minPos, maxPos, strand );
      }
    } else {
      //   x^y - the features is a between feature, it indicates that the feature refers to
      // a single point (length 0) in the sequence, namely between position x and
      // position y.
      // Leave here to take care of case e.g. 1000^1 for circular sequences.
      if (sequenceLength > 0 && minPos.getMax() == (sequenceLength-1) && maxPos.getMin() == 1) {
        Position between = minPos.getMovedPosition(1);
        ri = new BetweenInterval(between, between, strand);
      } else {
        // minPos is x-1 after zero-basing, so from is x and to is y-1. For example "68^69" gives
        // from 68 and to 68, a zero-length point.
        Position from = minPos.getMovedPosition(1);
        Position to = maxPos.getMovedPosition(-1);
        ri = new BetweenInterval( from, to, strand );
      }
    }
    list.add( ri );
  }

  private void parseCompoundLocation(List<Interval> list) throws IOException, ParseException {
    String functionName;
    Token t = scanner.nextToken();
    functionName = (String) t.getValue();
    if( functionName.equalsIgnoreCase("complement") ) {
      // Check for LPAREN
      checkToken( scanner.nextToken(), Token.LPAREN );
      // Exactly one location is allowed inside complement(...). A comma there fails the RPAREN
      // check. Nested join(...) and order(...) are parsed through parseAll.
      List<Interval> toAdd = parseAll();
      List<Interval> complementList = new ArrayList<Interval>();
      for( Interval ri : toAdd )
        complementList.add( ri.getComplement() );
      list.addAll( complementList );
      // Check for RPAREN
      checkToken( scanner.nextToken(), Token.RPAREN );
    } else if( functionName.equalsIgnoreCase("join") ) {
      // Check for LPAREN
      checkToken( scanner.nextToken(), Token.LPAREN );
      List<Interval> toAdd = parseAll();
      // Check if there are more locations,
      // or end of join statement
      Token token = scanner.peekNextToken();
      // A join with a single part is accepted.
      if( token.getType() == Token.RPAREN ) {
        scanner.nextToken();
        // reverse in case of complement...
        reverseIfAllComplement( toAdd);
        list.addAll( toAdd );
        return;
      }
      // Get next types, which must be comma
      checkToken( scanner.nextToken(), Token.COMMA );
      while(true) {
        toAdd.addAll( parseAll() );
        Token nextToken = scanner.nextToken();
        if( nextToken.getType() == Token.RPAREN )
          break;
        if( nextToken.getType() == Token.COMMA )
          continue;
        throw new ParseException( "Malformed Location.", 0);
      }
      // reverse in case of complement...
      reverseIfAllComplement( toAdd);
      list.addAll( toAdd );
    } else if (functionName.equalsIgnoreCase("order")) {
      // Unlike join, order needs at least two parts, because a comma is required after the first.
      isOrderRegion = true;
      // Check for LPAREN
      checkToken( scanner.nextToken(), Token.LPAREN );
      list.addAll( parseAll() );
      checkToken( scanner.nextToken(), Token.COMMA );
      while(true) {
        list.addAll( parseAll() );
        Token nextToken = scanner.nextToken();
        if( nextToken.getType() == Token.RPAREN )
          break;
        if( nextToken.getType() == Token.COMMA )
          continue;
        throw new ParseException( "Malformed Location.", 0);
      }
    } else if (functionName.equalsIgnoreCase("bond"))	{
      // Check for LPAREN
      checkToken( scanner.nextToken(), Token.LPAREN );
      // Each parsed interval keeps only its first and last positions and its strand as a bond.
      list.addAll( convertToBonds( parseAll()) );
      Token next = scanner.peekNextToken();
      if (next.getType() == Token.RPAREN) {
        scanner.nextToken();
        return;
      }
      // Check for COMMA
      checkToken( scanner.nextToken(), Token.COMMA );
      while(true) {
        list.addAll( convertToBonds( parseAll()) );
        Token nextToken = scanner.nextToken();
        if (nextToken.getType() == Token.RPAREN ) {
          scanner.nextToken();
          break;
        }
        if( nextToken.getType() == Token.COMMA )
          continue;
        throw new ParseException( "Malformed Location.", 0);
      }
    } else {
      // Default - external interval
      Token nextToken = scanner.peekNextToken();
      // Every token up to ':' or EOF is glued onto the leading ID to form the external name.
      while(true) {
        if (nextToken.getType() == Token.EOF || nextToken.getType() == Token.COLON )
          break;
        functionName += tokenToString(nextToken);
        scanner.nextToken();
        nextToken = scanner.peekNextToken();
      }
      // Now we should be on the next - read and check we are on the ':' token
      scanner.nextToken();
      List<Interval> toAdd = parseAll();
      // An external reference must resolve to exactly one interval.
      if ( toAdd.size() != 1 )
        throw new ParseException( "Malformed Location.", 0);
      Interval ri = toAdd.get(0);
      ExternalInterval ei = new ExternalInterval(ri.getFirstPos(), ri.getLastPos(), ri.getStrand(), functionName );
      list.add( ei );
    }
  }

  // If the complete interval list is on negative strand, reverse the list (used for join(complement(1.2),complement(2.4) )).
  private void reverseIfAllComplement( List<Interval> list ) {
    // A mixed-strand or plus-strand list keeps its written order. An empty list is left as it is.
    for (Interval curr : list) {
      if (curr.getStrand() != Region.STRAND_MINUS)
        return;
    }
    Collections.reverse(list);
  }

  private String tokenToString(Token nextToken) {
    Object o = nextToken.getValue();
    if (o == null)
      return "";
    if (nextToken.getType() == Token.NUMBER)
      return "" + ((Double) o).intValue();
    return o.toString();
  }

  private List<Interval> convertToBonds(List<Interval> list) {
    List<Interval> l = new ArrayList<Interval>();
    for (Interval i : list ) {
      l.add(new BondInterval(i.getFirstPos(), i.getLastPos(), i.getStrand()));
    }
    return l;
  }

  private Position parsePos(boolean positionIsStart) throws ParseException, IOException {
    Position lp = null;
    Token token = scanner.nextToken();
    // Start positions are converted to zero-based
    int offset = 0;
    if( positionIsStart ) {
      offset = -1;
    }

    // First token can now be a NUMBER, LESSTHEN, LPAREN or DASH
    if( token.getType() == Token.NUMBER ) {
      lp = SimplePosition.valueOf((int) (((Double) token.getValue()).doubleValue()+offset));
    } else if( ( token.getType() == Token.LESSTHAN ) ||
        ( token.getType() == Token.GREATERTHAN ) ) {
      // Allows parsing of e.g. (<1).(>51)
      boolean isnegative = false;
      Token nextToken = scanner.peekNextToken();
      if( isNegative( nextToken ) ) {
        isnegative = true;
        nextToken = scanner.nextToken();
      }
      // Only peeks, so getValue still reads the number.
      checkToken( scanner.peekNextToken(), Token.NUMBER );
      double value = getValue(positionIsStart, isnegative);

      // the uncertainty is 'open'
      lp = OpenPosition.valueOf((int) value);
    } else if( isNegative( token ) ) {
      checkToken( scanner.peekNextToken(), Token.NUMBER );
      // A negative start gets no -1 shift and a negative end gets +1. For example "-5" gives -5 as
      // a start and -4 as an end.
      double value = -((Double) scanner.nextToken().getValue()).doubleValue();
      if( ! positionIsStart )
        value++;
      return SimplePosition.valueOf((int) value);
    } else if( token.getType() == Token.LPAREN ) {
      boolean isNegative = false;
      Token nextToken = scanner.peekNextToken();
      if( isNegative( nextToken ) ) {
        isNegative = true;
        nextToken = scanner.nextToken();
      }
      checkToken( scanner.peekNextToken(), Token.NUMBER );
      // The lower bound always gets the start shift and the upper bound never does. For example
      // "(10.25)" gives 9 and 25 whether it is a start or an end.
      double first = getValue(true, isNegative );

      checkToken( scanner.nextToken(), Token.PERIOD );

      // Same for maxpos
      isNegative = false;
      nextToken = scanner.peekNextToken();
      if( isNegative( nextToken ) ) {
        isNegative = true;
        nextToken = scanner.nextToken();
      }
      checkToken( scanner.peekNextToken(), Token.NUMBER );
      double last = getValue(false, isNegative);
      lp = new UncertainPosition((int) first, (int) last);
      checkToken( scanner.nextToken(), Token.RPAREN );
    } else {
      throw new ParseException( "Malformed Location.", 0);
    }
    // Done, return what we have
    return lp;
  }

  private double getValue(boolean positionIsStart, boolean isnegative) throws IOException {
    double value;
    int offset = 0;
    if( positionIsStart ) {
      offset = -1;
    }
    if( isnegative ) {
      value = -((Double) scanner.nextToken().getValue()).doubleValue();
      if( ! positionIsStart )
        value++;
    } else {
      value = ((Double) scanner.nextToken().getValue()).doubleValue() + offset;
    }
    return value;
  }

  private boolean isNegative( Token t ) {
    // A minus sign arrives as its own DASH token, not as part of a number word.
    return( t.getType() == Token.DASH );
  }

  private static void checkToken( Token token, TokenConst tc ) throws ParseException {
    Token.checkToken(token, tc, "Malformed Location");
  }

}
