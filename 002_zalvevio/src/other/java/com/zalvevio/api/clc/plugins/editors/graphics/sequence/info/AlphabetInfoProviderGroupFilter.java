/*
 * Excludes info providers by the type string of the editor's alphabet. As with the editor filter,
 * a set prototype id limits the filter to the provider with that id, and all others return false.
 * When requiredType is set, it alone decides: a provider is excluded whenever the alphabet type
 * differs from it, and excludedType is then ignored. Otherwise a provider is excluded only when
 * the alphabet type equals excludedType. The factories always set exactly one of the two types.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

/**
 * Filter for Sequence-aware constraints
 */
public final class AlphabetInfoProviderGroupFilter implements InfoProviderGroupFilter
{

	/** Id of the info provider this filter applies to, or null for all */
	private final String prototypeId;
	private final String requiredType;
	private final String excludedType;
	
	public AlphabetInfoProviderGroupFilter(final String prototypeId, String requiredType, String excludedType)
	{
		this.prototypeId = prototypeId;
		this.requiredType = requiredType;
		this.excludedType = excludedType;
	}

	/**
	 * 
	 * @see com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroupFilter#excludeInfoProvider(InfoProvider, com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor)
	 */
	public boolean excludeInfoProvider(InfoProvider provider, SequenceTypeEditor editor)
	{
		if (prototypeId != null && !provider.getId().equals(prototypeId))
		{
			return false;
		}
		if (requiredType != null)
		{
			String alphabetType = editor.getAlphabet().getType();
			// For example, if protein is required and the editor's alphabet is RNA, this returns
			// true and the provider is hidden.
			return !requiredType.equals(alphabetType);
		}
		else 
		{
			// excludedType
			String alphabetType = editor.getAlphabet().getType();
			// This branch dereferences excludedType, so at least one of the two types has to be
			// non-null.
			return excludedType.equals(alphabetType);
		}
	}

	public String toString()
	{
		return "AlphabetInfoProviderGroupFilter[" + prototypeId + ", " + requiredType + ", " + excludedType + "]";
	}

	public static AlphabetInfoProviderGroupFilter createExcludeProteinInstance()
	{
		// With a null id, this excludes every provider from protein editors.
		return new AlphabetInfoProviderGroupFilter(null, null, AlphabetTools.PROTEINTYPE);
	}
	
	public static AlphabetInfoProviderGroupFilter createExcludeProteinInstance(InfoProvider infoProvider)
	{
		return new AlphabetInfoProviderGroupFilter(infoProvider.getId(), null, AlphabetTools.PROTEINTYPE);
	}
	
	public static AlphabetInfoProviderGroupFilter createRequireProteinInstance()
	{
		return new AlphabetInfoProviderGroupFilter(null, AlphabetTools.PROTEINTYPE, null);
	}

	public static AlphabetInfoProviderGroupFilter createRequireProteinInstance(InfoProvider infoProvider)
	{
		return new AlphabetInfoProviderGroupFilter(infoProvider.getId(), AlphabetTools.PROTEINTYPE, null);
	}
	
	public static AlphabetInfoProviderGroupFilter createRequireRnaInstance(InfoProvider infoProvider)
	{
		return new AlphabetInfoProviderGroupFilter(infoProvider.getId(), AlphabetTools.RNATYPE, null);
	}
}
