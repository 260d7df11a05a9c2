/*
 * Bundles the parser elements, the client-side parameter beans keyed by name, and an
 * option-prepend string used to translate an algorithm command line. The constructor sets all
 * three once and getters hand them out, with the bean map visible only to subclasses and the
 * package. getOptionToKeyMap inverts that bean map, grouping parameter keys under the option each
 * bean reports.
 */
package com.zalvevio.api.clientserver.clt.model.algo;

import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for packaging data useful in the translation of a command line command for an algorithm. This class holds
 * {@link com.zalvevio.api.clientserver.clt.model.algo.AlgoParserElement AlgoParserElement}s for the algorithm
 * parameters; {@link #algoBeanParameters} supplies the corresponding set of _client side_ algorithm parameters.
 * 
 */
public class AlgoParserElements
{
	public AlgoParserElements(final List<AlgoParserElement>         algoParserElements,
			                  final Map<String, AlgoParameterBean>  algoBeanParameters,
			                  final String                          optionPrependSource
			                 )
	{
		this.algoParserElements = algoParserElements;
		this.algoBeanParameters = algoBeanParameters;
		this.optionPrependSource = optionPrependSource;
	}

	public List<AlgoParserElement> getAlgoParserElements()
	{
		return this.algoParserElements;
	}
    
    /**
     * Protected so subclasses such as WorkflowParserElements can read the map and merge it into an
     * extended set.
     */
    protected Map<String, AlgoParameterBean> getAlgoBeanParameters()
	{
		return algoBeanParameters;
	}

	public String getOptionPrependSource()
	{
		return optionPrependSource;
	}

	public Map<String, List<String>> getOptionToKeyMap()
	{
		return getOptionToKeyMap(this.algoBeanParameters);
	}

	/**
	 * Walks each entry once: a non-null bean's option becomes a key whose list gains the entry's
	 * name, so keys "a" and "b" both reporting option "-n" give {"-n": [a, b]}, ordered by HashMap
	 * iteration. Null beans are skipped, a null option collects its names under the null key, and
	 * an empty map gives an empty result.
	 */
	public static Map<String, List<String>> getOptionToKeyMap(final Map<String, AlgoParameterBean> algoBeanParameters)
	{
		final Map<String, List<String>> optionToKeyMap = new HashMap<String, List<String>>();
		for (final Map.Entry<String, AlgoParameterBean> entry : algoBeanParameters.entrySet())
		{
			final AlgoParameterBean parameter = entry.getValue();
			if (parameter != null)
			{
				final String option = parameter.getOption();
				List<String> keys = optionToKeyMap.get(option);
				if (keys == null)
				{
					keys = new ArrayList<String>();
					optionToKeyMap.put(option, keys);
				}
				keys.add(entry.getKey());
			}
		}
		return optionToKeyMap;
	}

	private List<AlgoParserElement> algoParserElements;
	private Map<String, AlgoParameterBean>  algoBeanParameters;
	private String                          optionPrependSource;
}
