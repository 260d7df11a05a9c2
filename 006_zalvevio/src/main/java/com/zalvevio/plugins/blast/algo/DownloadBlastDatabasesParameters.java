/*
 * Stores and reads the settings of a BLAST database download inside a shared AlgoParameters
 * object: a combined list string, a total size and a target location, each under its own key.
 * Setters build typed parameters through the inherited factory pf, and getters read them back by
 * the same keys. A getter therefore needs its setter or setToDefault to have run first. getDLList
 * turns the stored list string back into nested lists of fields.
 */
package com.zalvevio.plugins.blast.algo;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public final class DownloadBlastDatabasesParameters extends AlgoParametersInterpreter
{

	private static final String DL_LIST = "Download list";
	private static final String DL_SIZE = "Download size";
	private static final String DL_LOC = "Download location";
	
	/**
	 * The three keys this interpreter stores values under, returned by getKeys; the set is
	 * unmodifiable, so callers cannot change it.
	 */
	private static Set<String> keys = Collections.unmodifiableSet(CreateSet
			.of(DL_LOC, DL_LIST, DL_SIZE));

	public DownloadBlastDatabasesParameters(AlgoParameters algoParameters)
	{
		super(algoParameters);
	}

	/**
	 * The string is stored as given; getDLList later reads it as entries split by ';' with fields
	 * inside each entry split by '|'.
	 */
	public void setDLList(String combined)
	{
		putStringParameter(
				DL_LIST,
				pf.createStringParameter(
						"dl-list",
						DL_LIST,
						DL_LIST,
						pf.createStringParameterValueDefinition(),
						true,
						combined));

	}

	public void setDLSize(long size)
	{
		// The value definition accepts any size from 0 up to Long.MAX_VALUE.
		putLongParameter(
				DL_SIZE,
				pf.createLongParameter(
						"dl-size",
						DL_SIZE,
						DL_SIZE,
						pf.createLongParameterValueDefinition(0L, Long.MAX_VALUE),
						true,
						size
						)
				);
	}

	
	public void setLocation(ClcFileUrl fileUrl) {
		List<ClcUrlBean> urlParams = new ArrayList<>();
		// A null url leaves the list empty, which is how setToDefault clears the location.
		if (fileUrl != null) {
			ClcUrlBean urlParam = pf.createClcUrl(fileUrl.getResource(), fileUrl.asString());
			urlParams.add(urlParam);
		}
		putClcUrl(DL_LOC,
				pf.createClcUrlParameter("dbpath", "Blast database url", null,
						pf.createParameterValueDefinition("A clc file url denoting the absolute path to the database exluding the file extension"), true, urlParams));
	}
	
	public ClcFileUrl getLocation()
	{
		try
		{
			Parameter<ClcUrlBean> clcUrl = getClcUrl(DL_LOC);
			ClcUrlBean val = clcUrl.getValue();
			// No stored url gives null; an unparsable url string also ends in null through the
			// empty catch below.
			if (val == null)
				return null;
			String urlString = val.getUrl();
		
			ClcFileUrl url = (ClcFileUrl)ClcUrlFactory.createClcUrl(urlString);
			return url;
		}
		catch (InvalidClcUrlException e)
		{
		}
		return null;
	}

	public long getDLSize()
	{
		return getLongParameter(DL_SIZE).getValue();
	}

	public ArrayList<ArrayList<String>> getDLList()
	{
		ArrayList<ArrayList<String>> res = new ArrayList<>();
		// StringTokenizer drops empty tokens, so "a|b;;c" gives [[a, b], [c]] and an empty string
		// gives an empty list.
		StringTokenizer maintok = new StringTokenizer(getStringParameter(DL_LIST).getValue(), ";");
		while (maintok.hasMoreElements())
		{
			StringTokenizer strtok = new StringTokenizer(maintok.nextToken(), "|");
			ArrayList<String> dllist = new ArrayList<>();
			while (strtok.hasMoreTokens())
			{
				String tok = strtok.nextToken();
				dllist.add(tok);
			}
			res.add(dllist);
		}
		return res;
	}

	@Override
	public void setToDefault()
	{
		// Defaults are no entries, a size of 1 and no location.
		setDLList("");
		setDLSize(1L);
		setLocation(null);
	}

	public Set<String> getKeys()
	{
		return keys;
	}

	public String getClassKey()
	{
		return "DownloadBlastDatabasesParameters2";
	}
}
