/*
 * A guided text field for regular expressions whose guides come from RegExpSearchGuides. compile
 * builds a Pattern from the current text. On a syntax error it selects one character at the
 * reported error index and then rethrows the exception.
 */
package com.zalvevio.api.free.gui;

import com.zalvevio.api.base.util.regex.RegExpSearchGuides;
import com.zalvevio.api.free.framework.searching.SearchGuide;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class RegExpField extends GuidedTextInputComponent
{
	private static final long	serialVersionUID	= 3186601294746877328L;

	public RegExpField(String initialString)
	{
		super(initialString, false);
	}

	@Override
	protected List<SearchGuide> getGuides()
	{
		return RegExpSearchGuides.getSearchGuides();
	}

	public Pattern compile() throws PatternSyntaxException
	{
		Pattern pattern = null;
		try
		{
			pattern = Pattern.compile(getText());
		}
		catch (PatternSyntaxException e)
		{
			int index = e.getIndex();
			// Selects one character from the error index, for example index 4 selects positions 4
			// to 5, so the user sees where parsing failed.
			select(index, index + 1);
			throw e;
		}
		return pattern;
	}
}
