/*
 * Stores optional lists of forward and reverse primer additions, each a list of SiteLabel values
 * packed into one string parameter. Setters encode the list and getters decode the stored string
 * on every call, so encode and decode must stay in step. A label is written as its name alone or,
 * when it has a group, as name / group / variant, and labels are joined by a comma and a space.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning.parameterinterpreters.addattbsites;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKeyBuilder;
import com.zalvevio.dna.base.algo.multisitegatewaycloning.SiteLabel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A class to deal with the optional fwd and rev primer additions
 */
public class PrimerAdditionsParametersInterpreter extends AlgoParametersInterpreter
{

	// The keys used by this class
	private final StringKey keyForwardAdditions = Keys.newStringKey(this, "fwd").withOptionKey("forward-primer-additions").labelled("Forward primer additions").describedAs("List of forward primer additions, to be added up-stream of sequence of interest").optional().done();
	private final StringKey keyReverseAdditions = Keys.newStringKey(this, "rev").withOptionKey("reverse-primer-additions").labelled("Reverse primer additions").describedAs("List of reverse primer additions, to be added down-stream of sequence of interest").optional().done();

	// The key container
	private final KeyContainer container = new KeyContainer(keyForwardAdditions, keyReverseAdditions);

	public PrimerAdditionsParametersInterpreter(AlgoParameters params)
	{
		super(params);
	}

	@Override
	public void setToDefault()
	{
		container.setToDefault();
	}

	public Set<String> getKeys()
	{
		return container.getKeySet();
	}

	public String getClassKey()
	{
		return "AddAttBSitesPrimerAdditions";
	}

	public void setForwardAdditions(List<SiteLabel> list)
	{
		keyForwardAdditions.put(encodeList(list));
	}

	public void setReverseAdditions(List<SiteLabel> list)
	{
		keyReverseAdditions.put(encodeList(list));
	}

	public List<SiteLabel> getForwardPrimerAdditions()
	{
		return decodeList(keyForwardAdditions.get());
	}

	public List<SiteLabel> getReversePrimerAdditions()
	{
		return decodeList(keyReverseAdditions.get());
	}

	/**
	 * A null value, as from an optional key that was never set, gives an empty list. Empty entries
	 * are skipped, including the single empty entry that an empty string splits into.
	 */
	private static List<SiteLabel> decodeList(String str)
	{
		List<SiteLabel> out = new ArrayList<SiteLabel>();
		if (str == null)
			return out;
		String[] entries = str.split(", ");
		for (String e : entries)
		{
			if (0 < e.length())
			{
				out.add(decode(e));
			}
		}
		return out;
	}

	private static SiteLabel decode(String str)
	{
		String[] parts = str.split(" / ");
		// Only an entry with exactly three parts is read as name, group and variant, passed to the
		// constructor in the order group, name, variant. Anything else keeps just its first part
		// as the name, so "a / b" gives the name a with no group.
		if (parts.length == 3)
		{
			return new SiteLabel(parts[1], parts[0], parts[2]);
		}
		else
		{
			return new SiteLabel(null, parts[0], null);
		}
	}

	private static String encodeList(List<SiteLabel> list)
	{
		StringBuilder sb = new StringBuilder();
		// For example, the labels (name attB1, group G, variant v) and (name x, no group) encode
		// as "attB1 / G / v, x", which decodeList splits back into those same two labels.
		for (SiteLabel label : list)
		{
			if (0 < sb.length())
			{
				sb.append(", ");
			}
			sb.append(encode(label));
		}
		return sb.toString();
	}

	private static String encode(SiteLabel label)
	{
		return label.name + (label.group == null ? "" : " / " + label.group + " / " + label.variant);
	}

	@Override
	public Collection<Key<?>> getKeyObjects()
	{
		return container.getKeys();
	}

}
