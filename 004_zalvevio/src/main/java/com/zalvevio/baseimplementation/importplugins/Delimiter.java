package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.math.functions.MathTools;

import java.util.List;

/**
 * Type of delimited files
 */
public enum Delimiter {

  /**
   * Tab
   */
  TAB {
    @Override
    public List<String> split(String line) {
      return StringTools.splitAsListAndTrimEntries(line, '\t');
    }
  },

  /**
   * Comma
   */
  COMMA {
    @Override
    public List<String> split(String line) {
      return splitFields(line, ',' );
    }
  },

  /**
   * Semicolon
   */
  SEMICOLON {
    @Override
    public List<String> split(String line) {
      return splitFields(line, ';' );
    }
  };

  /**
   * @param line a line in a delimited file
   * @return a list of the fields in the line
   */
  public abstract List<String> split(String line);

  /**
   * Detect the delimiter for a line in the text
   *
   * @param line line of text
   * @return delimiter type or null if it could not be detected
   */
  public static Delimiter detect(String line) {
    // A field count below 2 from every delimiter means no delimiter occurs outside quotes, so the
    // line is rejected.
    int nTab = TAB.split(line).size();
    int nComma = COMMA.split(line).size();
    int nSemicolon = SEMICOLON.split(line).size();
    int nMax = MathTools.max(nTab, nComma, nSemicolon);
    //Reject if it does not look like a delimited file
    if (nMax < 2)
      return null;
    // Ties go to TAB, then COMMA, then SEMICOLON. For example, "a,b;c" gives 2 comma fields and 2
    // semicolon fields, so COMMA wins.
    if (nMax == nTab)
      return TAB;
    else if (nMax == nComma)
      return COMMA;
    else if (nMax == nSemicolon)
      return SEMICOLON;
    else
      return null;
  }

  /**
   * Split a line using CSV rules taking into account quoting
   * @param line the line
   * @param separator the separator char
   * @return the fields
   */
  private static List<String> splitFields(String line, char separator) {
    List<String> result = CreateList.of();
    StringBuilder current = new StringBuilder();
    // A quote seen in state 2 is a doubled quote. Any other character seen in state 2 ends the
    // quoted section.
    int state = 0; //0: normal 1: inside quotes 2: inside quotes saw quote
    for (char c : line.toCharArray()) {
      boolean ignore = false;
      //First deal with quotes
      if (c == '\"') {
        // Opening and closing quotes are dropped. Only a doubled quote keeps one literal quote, so
        // "a,b",c splits into a,b and c.
        ignore = true;
        if (state == 0) {
          state = 1; 
        } else if (state == 1) {
          state = 2;
        } else if (state == 2) {
          //Doubled quote: keep it as a literal quote
          state = 1;
          ignore = false;
        }
      } else {
        if (state == 2)
          state = 0; //We only registered a simple pair
        if (c == separator) {
          if (state == 1)
            ignore = false;
          else {
            ignore = true;
            result.add(current.toString().trim());
            current.setLength(0);
          }
        }
      }
      if (!ignore)
        current.append(c);
    }
    // The last field is always added. An empty line gives one empty field, and a trailing
    // separator gives an empty last field.
    result.add(current.toString().trim());
    return result;
  }

}
