package com.zalvevio.api.clc.workflow.util;

import com.zalvevio.api.clc.workflow.outputname.OutputNameFormatContributor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper for implementing things like {@code {input}}: provide a base implementation that handles tokens. The
 * implementing classes must then supply the names for inputs.
 *
 */
public abstract class WorkflowInputNameOutputNameFormatContributorBase implements OutputNameFormatContributor
{
  private static final String PLACEHOLDER_BASE = "input";
  
  private static final String INDEX_DELIM = ":";
  private static final String TOKEN_START = "{";
  private static final String TOKEN_END = "}";

  /** Separator between indexes: {@code ,} */
  private static final String INDEX_SEPARATOR = ",";
  
  /** Placeholder without special index stuff, like "{input}" */
  private static final String PLACEHOLDER = TOKEN_START + PLACEHOLDER_BASE + TOKEN_END;
  
  /** Numeric version of simple placeholder, like "{2}" */
  private static final String NUMERIC_PLACEHOLDER = TOKEN_START + 2 + TOKEN_END;
  
  /** Start of the token for complex placeholder with extra intelligence: "{input:" */
  private static final String PLACEHOLDER_WITH_EXTRA_INFO = TOKEN_START + PLACEHOLDER_BASE + INDEX_DELIM;

  /** Starts with a number, like {@code {2:}} */
  private static final String NUMERIC_PLACEHOLDER_WITH_EXTRA_INFO = TOKEN_START + 2 + INDEX_DELIM;
  
  
  /**
   * Get the name of the input for the workflow element this is an output name for.
   * @return Name to use when resolving for the place holder. Should not be {@code null}, but could be empty string.
   */
  protected abstract String getPrimaryInputName();
  
  
  /**
   * Names for all inputs of the workflow. The order of them in the list defines its index.
   * @return All inputs, ordered by where they are in the workflow. Should not be {@code null} nor contain {@code null}s,
   * but individual arguments could be empty string.
   */
  protected abstract List<String> getAllInputNames();


  @Override
  public boolean canHandleToken(String tokenString)
  {
    return isPrimaryInput(tokenString) || isIndexedInputPlaceholder(tokenString);
  }


  @Override
  public String getReplacement(String tokenString)
  {
    if (isPrimaryInput(tokenString))
    {
      return getPrimaryInputName();
    }
    else if (isIndexedInputPlaceholder(tokenString))
    {
      final String afterInputPrefix;
      if (tokenString.startsWith(PLACEHOLDER_WITH_EXTRA_INFO))
      {
        // input thing
        afterInputPrefix = tokenString.substring(PLACEHOLDER_WITH_EXTRA_INFO.length());
      }
      else if (tokenString.startsWith(NUMERIC_PLACEHOLDER_WITH_EXTRA_INFO))
      {
        // numeric version of input thing
        afterInputPrefix = tokenString.substring(NUMERIC_PLACEHOLDER_WITH_EXTRA_INFO.length());
      }
      else
      {
        throw new UnsupportedOperationException("Unexpected pattern: " + tokenString);
      }
      
      final List<String> allInputNames = getAllInputNames();
      
      final String withoutTokenEnd = afterInputPrefix.substring(0, afterInputPrefix.length() - TOKEN_END.length());
      
      final String[] indexPieces = StringUtils.split(withoutTokenEnd, INDEX_SEPARATOR);
      final Collection<String> selectedInputNames = new ArrayList<>(indexPieces.length);
      
      for (final String indexString : indexPieces)
      {
        final int rawIndex;
        try
        {
          rawIndex = Integer.parseInt(indexString);
        }
        catch (final NumberFormatException nfe)
        {
          // Not a valid index: fall back to the primary input name.
          return getPrimaryInputName();
        }
        
        // Indexes into list starts at 0, not like user perspective where they think they start at 1.
        final int userSpecifiedIndex = rawIndex - 1;
        if (0 <= userSpecifiedIndex && userSpecifiedIndex < allInputNames.size())
        {
          final String selectedName = allInputNames.get(userSpecifiedIndex);
          selectedInputNames.add(selectedName);
        }
        else
        {
          // Index out of range: fall back to the primary input name.
          return getPrimaryInputName();
        }
      }
      
      return String.join(", ", selectedInputNames);
    }
    else
    {
      // Should not happen...
      throw new UnsupportedOperationException("Unexpectedly asked for replacement for " + tokenString);
    }
  }

  
  private static boolean isPrimaryInput(final String tokenString)
  {
    return PLACEHOLDER.equals(tokenString)
        || NUMERIC_PLACEHOLDER.equals(tokenString);
  }
  
  
  private static boolean isIndexedInputPlaceholder(final String tokenString)
  {
    return    tokenString.startsWith(PLACEHOLDER_WITH_EXTRA_INFO)
           || tokenString.startsWith(NUMERIC_PLACEHOLDER_WITH_EXTRA_INFO);
  }
}
