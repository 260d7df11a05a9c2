/*
 * Turns GenBank-style location text such as "20..30", "join(10,20..30)" or "complement(20..30)"
 * into Region objects. Each static parse call builds a fresh instance over the trimmed string. A
 * recursive descent, with parseAll choosing between a keyword form and a plain position form,
 * pulls tokens from a scanner and appends intervals to a list. Starts are shifted to zero-based
 * and ends are kept, so "20..30" becomes 19 to 30. The order flag, set by an order(...) at any
 * depth, and the sequence length, used only when positive, steer the result, and the whole input
 * must be consumed.
 */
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
import java.util.Iterator;
import java.util.List;

/**
 * Parser for location strings present in gb files, to deliver region objects. 
 */
public class GBFeatureLocationParser {

  /**
   * Token source built once per instance; every parse step reads from it in sequence, so an
   * instance serves a single string only.
   */
  private Scanner scanner;
  /**
   * Set by any order(...) found while parsing, even a nested one, and read only after the whole
   * string is parsed to pick the Region constructor.
   */
  private boolean isOrderRegion = false;
  /**
   * Stays -1 when unknown; the circular wrap and the last-to-first bond cases below run only when
   * this is positive.
   */
  private int sequenceLength = -1;
  private final static String EXAMPLE_STRING =
          "\"10\", \"20..30\", \"join(10,20..30)\", \"complement(20..30)\"";

  /**
   * Returns a String indicating how several user-specified regions can be
   * written.
   */
  public static String getExampleRegions() {
    return EXAMPLE_STRING;
  }

  /**
   * Used by every public parse; parse(String) passes -1, which turns the circular special cases
   * off.
   */
  private GBFeatureLocationParser(Reader sr, int sequenceLength) {
    this(sr);
    this.sequenceLength = sequenceLength;
  }

  private GBFeatureLocationParser(Reader sr) {
    this.scanner = new GeneralScanner(sr) {

      @Override
      protected void init() {
        // After the reset every character is ordinary, and only the ranges below become word
        // characters. '.', ',', '(', ')' and '-' lie below '0', so each stays a single-character
        // token; that is why "20..30" arrives as 20, '.', '.', 30.
        st.eolIsSignificant(false);
        st.resetSyntax();
        st.wordChars('0', 'z');
        st.wordChars('|', '|');

        // These fall inside '0'..'z' and are taken back out, so "<10" or "P210:10" splits into
        // separate tokens instead of one word.
        st.ordinaryChar('>');
        st.ordinaryChar('<');
        st.ordinaryChar('^');
        st.ordinaryChar(':');
      }

      @Override
      protected Token handleWord(String word) {
        try {
          // A word that parses fully as an int becomes a NUMBER holding a Double, and every reader
          // of number values relies on that type; anything else, such as "join" or "12a", becomes
          // an ID.
          return new Token(Token.NUMBER, Double.valueOf(Integer.parseInt(word)));
        } catch (NumberFormatException e) {
        }
        return new Token(Token.ID, word);
      }
    };
  }

  /**
   * Parses a location string.
   * 
   * @param str String with a region
   * @return The region the string represents.
   */
  public static Region parse(String str, int sequenceLength, boolean acceptNegative) throws ParseException, IOException {
    // The two rethrowing catches come before the general one so IOException and ParseException
    // pass through unchanged instead of being wrapped.
    try {
      Reader sr = new StringReader(StringTools.trim(str));

      GBFeatureLocationParser locParser = new GBFeatureLocationParser(sr, sequenceLength);
      Region region = locParser.parseToRegion();
      int min = region.getFirstPos().getMin();
      int max = region.getLastPos().getMax();
      // Both checks apply only when negatives are refused; with acceptNegative true, a reversed or
      // negative range is returned as parsed.
      if (!acceptNegative) {
        if (min < 0) {
          throw new ParseException("Start position must be greater than 0", 0);
        }
        if (min > max) {
          throw new ParseException("Start position is greater than end position", 0);
        }
      }
      return region;
    } catch (IOException ioe) {
      throw ioe;
    } catch (ParseException pe) {
      throw pe;
    } catch (Exception e) {
      // Any other exception from parsing or Region construction is turned into a ParseException at
      // offset 0, keeping only its message.
      throw new ParseException(e.getMessage(), 0);
    }
  }

  /**
   * Handles only a plain "a..b" whose start lies past its end. For "90..10" with length 100: start
   * 89, end 10, size 100-89+10 = 21, a range wrapping past the end. It returns null when there are
   * not exactly two parts, when start <= end (so "10..20" gives null), or when a part is not an
   * integer.
   */
  public static Region parseSimpleCrossingStart(String regionString, int sequenceLength) {
    try {
      final String[] split = regionString.split("\\.\\.");
      if (split.length != 2) {
        return null;
      }
      final int start = Integer.parseInt(split[0]) - 1;
      final int end = Integer.parseInt(split[1]);
      if (start <= end) {
        return null;
      }
      return new Region(CircularRange.fromOffsetAndSize(start, sequenceLength - start + end, sequenceLength));
    } catch (NumberFormatException nfe) {
      return null;
    }
  }

  /**
   * Parses a location string.
   * 
   * @param str the region to parse.
   * @return The region the string represents.
   */
  public static Region parse(String str, int sequenceLength) throws ParseException, IOException {
    return parse(str, sequenceLength, false);
  }

  /**
   * Converts a string to a region.
   * 
   * @param str String with a region
   * @return The region the string represents.
   */
  public static Region parse(String str) throws ParseException, IOException {
    return parse(str, -1);
  }

  /**
   * Trailing tokens after a complete location, such as "10..20x", fail the EOF check even though
   * the intervals were built.
   */
  private Region parseToRegion() throws ParseException, IOException {
    List<Interval> intervalList = parseAll();
    Region reg;
    if (isOrderRegion) {
      reg = new Region(intervalList, true);
    } else {
      reg = new Region(intervalList);
    }
    checkToken(scanner.peekNextToken(), Token.EOF);
    return reg;
  }

  private List<Interval> parseAll() throws ParseException, IOException {
    List<Interval> regionList = new ArrayList<Interval>();
    Token token = scanner.peekNextToken();
    // An ID token means a keyword or a reference name comes first; an empty string fails here;
    // anything else must start a position.
    if (token.getType() == Token.ID) {
      parseCompoundLocation(regionList);
    } else if (token.getType() == Token.EOF) {
      throw new ParseException("Malformed Location.", 0);
    } else {
      parseSimpleLocation(regionList);
    }
    return regionList;
  }

  private void parseSimpleLocation(List<Interval> regionList) throws ParseException, IOException {
    // A lone "10" yields pos 9; without a following '.' or '^' it becomes the one-base interval 9
    // to 10 below.
    Position pos = parsePos(true);
    Position pos2 = null;

    Token peektoken = scanner.peekNextToken();
    boolean isBetween = false;


    if (peektoken.getType() == Token.PERIOD) {
      scanner.nextToken();
      checkToken(scanner.nextToken(), Token.PERIOD);
      pos2 = parsePos(false);
      Token peek = scanner.peekNextToken();
      // ^ sign is ignored
      if (peek.getType() == Token.HAT) {
        scanner.nextToken();
        scanner.nextToken();
      }
    } else if (peektoken.getType() == Token.HAT) {
      // For "10^11": pos is 9 and pos2 is 11, and the between branch below turns them into a site
      // at 10 to 10.
      isBetween = true;
      scanner.nextToken();
      pos2 = parsePos(false);
      Token peek = scanner.peekNextToken();
      // If there's a PERIOD, ignore HAT sign
      if (peek.getType() == Token.PERIOD) {
        isBetween = false;
        // The number before '^' is dropped; pos2 moved down by one is the start form of the number
        // after the hat, so "5^11..20" gives 10 to 20.
        pos = pos2.getMovedPosition(-1);
        scanner.nextToken();
        checkToken(scanner.nextToken(), Token.PERIOD);
        pos2 = parsePos(false);
      }
    }
    Region.Strand strand = Region.STRAND_PLUS;
    Object o;
    if (pos2 == null) {
      // A bracketed "(10.20)" on its own becomes an interval over its span, 9 to 20; a plain
      // number becomes one base.
      if (pos instanceof UncertainPosition) {
        o = new SinglePositionUncertainInterval(SimplePosition.valueOf(pos.getMin()),
            SimplePosition.valueOf(pos.getMax()), strand);
      } else {
        pos2 = pos.getMovedPosition(1);
        o = new SimpleInterval(pos, pos2, strand);
      }
    } else if (isBetween) {
      // Special case for 1..^? (located 1 basepair after the last position)
      // Bondsite between the last and first positions
      if (sequenceLength > 0 && pos.getMax() == sequenceLength - 1 && pos2.getMin() == 1) {
        // With length 100, "100^1" gives pos 99 and pos2 1; pos becomes 100 and the site sits at
        // 100 to 100.
        pos = pos.getMovedPosition(1);
        o = new BetweenInterval(pos, pos, strand);
      } else {
        // Both ends move toward each other, so the site lies between the two named bases, not on
        // them.
        pos = pos.getMovedPosition(1);
        pos2 = pos2.getMovedPosition(-1);
        o = new BetweenInterval(pos, pos2, strand);
      }
    } else {
      // For "90..10" with length 100: pos 89 and pos2 10, so the piece 89 to 100 is added here and
      // 0 to 10 is added last, keeping their order.
      if (sequenceLength > 0 && pos2.getMax() < pos.getMin()) {
        // Special case for circular splitting of interval
        Interval interval = new SimpleInterval(
            pos, SimplePosition.valueOf(sequenceLength), strand);
        regionList.add(interval);
        o = new SimpleInterval(SimplePosition.valueOf(0),
            pos2.getPositionWithNewEnds(pos2.getMin(), pos2.getMax()), strand);
      } else {
        o = new SimpleInterval(pos, pos2, strand);
      }
    }
    // All intervals built here are on the plus strand; complement(...) flips them afterwards.
    regionList.add((Interval) o);
  }

  private void parseCompoundLocation(List<Interval> intervalList) throws IOException, ParseException {
    String s = (String) scanner.nextToken().getValue();
    // Keywords match case-insensitively; complement accepts one location (which may be a join) and
    // complements each interval it yields.
    if (s.equalsIgnoreCase("complement")) {
      checkToken(scanner.nextToken(), Token.LPAREN);
      List<Interval> parsedList = parseAll();
      List<Interval> tempList = new ArrayList<Interval>();
      for (Interval interval : parsedList) {
        tempList.add(interval.getComplement());
      }
      intervalList.addAll(tempList);
      checkToken(scanner.nextToken(), Token.RPAREN);
    } else if (s.equalsIgnoreCase("join")) {
      checkToken(scanner.nextToken(), Token.LPAREN);
      List<Interval> joinList = parseAll();
      Token peekNextToken = scanner.peekNextToken();
      // join(x) with a single part is allowed; otherwise a comma must follow and the loop reads
      // parts until a token that is not a comma, which must be ')'.
      if (peekNextToken.getType() != Token.RPAREN) {
        checkToken(scanner.nextToken(), Token.COMMA);
        Token tempToken;
        do {
          joinList.addAll(parseAll());
          tempToken = scanner.nextToken();
        } while (tempToken.getType() == Token.COMMA);
        if (tempToken.getType() != Token.RPAREN) {
          throw new ParseException("Malformed Location.", 0);
        }
      } else {
        scanner.nextToken();
      }

      // reverse join if all parts are complement
      reverseIfAllComplement(joinList);

      // At this point, when every part is on the minus strand, the list has been reversed; for
      // join(complement(1..5),complement(10..20)) the 10 to 20 part comes first.
      intervalList.addAll(joinList);
    } else if (s.equalsIgnoreCase("order")) {
      isOrderRegion = true;
      checkToken(scanner.nextToken(), Token.LPAREN);
      intervalList.addAll(parseAll());
      // An order needs at least two parts; a ')' right after the first fails this check.
      checkToken(scanner.nextToken(), Token.COMMA);
      Token tempToken;
      do {
        intervalList.addAll(parseAll());
        tempToken = scanner.nextToken();
        if (tempToken.getType() == Token.RPAREN) {
          return;
        }
      } while (tempToken.getType() == Token.COMMA);
      throw new ParseException("Malformed Location.", 0);
    } else if (s.equalsIgnoreCase("bond")) {
      checkToken(scanner.nextToken(), Token.LPAREN);
      // Each part keeps its ends and strand but becomes a bond; a single-part bond closes on the
      // ')' checked next.
      intervalList.addAll(convertToBonds(parseAll()));
      Token peek = scanner.peekNextToken();
      if (peek.getType() == Token.RPAREN) {
        scanner.nextToken();
        return;
      }
      checkToken(scanner.nextToken(), Token.COMMA);
      Token tempToken;
      do {
        intervalList.addAll(convertToBonds(parseAll()));
        tempToken = scanner.nextToken();
        if (tempToken.getType() == Token.RPAREN) {
          scanner.nextToken();
          return;
        }
      } while (tempToken.getType() == Token.COMMA);
      throw new ParseException("Malformed Location.", 0);
    } else { // this is a reference to another region, such as P210:10..20
      // The name is built from every token before the colon, so text with dots or digits is glued
      // back together.
      Token tmpToken = scanner.peekNextToken();
      while (tmpToken.getType() != Token.EOF && tmpToken.getType() != Token.COLON) {
        s += tokenToString(tmpToken);
        scanner.nextToken();
        tmpToken = scanner.peekNextToken();
      }
      // Consumes the colon, or the EOF when none was found.
      scanner.nextToken();
      List<Interval> intervals = parseAll();
      // The referenced location must give exactly one interval, so a join or a circular split
      // after the colon is rejected.
      if (intervals.size() != 1) {
        throw new ParseException("Malformed Location.", 0);
      }
      Interval tmpIntv = intervals.get(0);
      intervalList.add(new ExternalInterval(tmpIntv.getFirstPos(), tmpIntv.getLastPos(),
          tmpIntv.getStrand(), s));
    }
  }

  private void reverseIfAllComplement(List<Interval> joinList) {
    for (Interval interval : joinList) {
      if (interval.getStrand() != Region.STRAND_MINUS) {
        return;
      }
    }
    Collections.reverse(joinList);
  }

  private String tokenToString(Token tmpToken) {
    Object value = tmpToken.getValue();
    if (value == null) {
      return "";
    } else if (tmpToken.getType() == Token.NUMBER) {
      // NUMBER values are Doubles, so this writes 1.0 as "1" when rebuilding a reference name.
      return "" + ((Double) value).intValue();
    } else {
      return value.toString();
    }
  }

  /**
   * Keeps the input order, and each result spans the same first and last positions and strand as
   * its source.
   */
  private List<Interval> convertToBonds(List<Interval> intervals) {
    List<Interval> newIntervals = new ArrayList<Interval>();
    Iterator<Interval> iter = intervals.iterator();
    while (iter.hasNext()) {
      Interval intv = iter.next();
      newIntervals.add(new BondInterval(intv.getFirstPos(), intv.getLastPos(),
          intv.getStrand()));
    }
    return newIntervals;
  }

  /**
   * Returns a zero-based position. A start turns positive n into n-1 and keeps a negative -n as
   * -n; an end keeps n and turns -n into -n+1. The end form is therefore always one above the
   * start form, which the hat branch relies on.
   */
  private Position parsePos(boolean leftBound) throws ParseException, IOException {
    Position pos = null;

    Token token = scanner.nextToken();
    int extra = leftBound ? -1 : 0;

    if (token.getType() == Token.NUMBER) {
      double num = (((Double) token.getValue()).doubleValue()) + extra;
      pos = SimplePosition.valueOf((int) num);
    } else if (token.getType() == Token.LESSTHAN ||
            token.getType() == Token.GREATERTHAN) {
      // For "<10" or ">10" an optional '-' is taken first; the number is then converted by the
      // same start or end rule into an open position.
      boolean isNegative = isNegative(scanner.peekNextToken());
      if (isNegative) {
        scanner.nextToken();
      }

      Token peek = scanner.peekNextToken();
      checkToken(peek, Token.NUMBER);

      double num = getValue(leftBound, isNegative);
      pos = OpenPosition.valueOf((int) num);
    } else if (isNegative(token)) {
      Token peek = scanner.peekNextToken();
      checkToken(peek, Token.NUMBER);
      double num = -(((Double) scanner.nextToken().getValue()).doubleValue());
      if (!leftBound) {
        num += 1;
      }
      pos = SimplePosition.valueOf((int) num);
    } else if (token.getType() == Token.LPAREN) {

      // A bracketed "(10.20)" takes one '.' between its numbers; the low value always uses the
      // start rule and the high the end rule, giving 9 and 20.
      boolean isNegative = isNegative(scanner.peekNextToken());
      if (isNegative) {
        scanner.nextToken();
      }

      Token peek = scanner.peekNextToken();

      checkToken(peek, Token.NUMBER);
      double num = getValue(true, isNegative);
      checkToken(scanner.nextToken(), Token.PERIOD);
      isNegative = isNegative(scanner.peekNextToken());

      if (isNegative) {
        scanner.nextToken();
      }

      peek = scanner.peekNextToken();
      checkToken(peek, Token.NUMBER);

      double num2 = getValue(false, isNegative);
      pos = new UncertainPosition((int) num, (int) num2);
      checkToken(scanner.nextToken(), Token.RPAREN);
    } else {
      throw new ParseException("Malformed Location.", 0);
    }
    return pos;
  }

  /**
   * Consumes the next token, which callers have already checked is a NUMBER, and applies the start
   * or end conversion.
   */
  private double getValue(boolean leftBound, boolean isNegative) throws IOException {
    double num;
    int extra = leftBound ? -1 : 0;
    if (isNegative) {
      num = -(((Double) scanner.nextToken().getValue()).doubleValue());
      if (!leftBound) {
        num += 1;
      }
    } else {
      num = (((Double) scanner.nextToken().getValue()).doubleValue()) + extra;
    }
    return num;
  }

  private boolean isNegative(Token token) {
    if (token.getType() == Token.DASH) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Every token check shares one message, so all syntax errors report as a malformed location at
   * offset 0.
   */
  private static void checkToken(Token token, TokenConst expectedType) throws ParseException {
    Token.checkToken(token, expectedType, "Malformed Location");
  }



}
