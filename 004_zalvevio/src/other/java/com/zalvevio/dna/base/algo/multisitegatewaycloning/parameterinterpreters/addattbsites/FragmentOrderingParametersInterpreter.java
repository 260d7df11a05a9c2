/*
 * Converts between a list of ClcObject fragments and the URL list stored under one parameter key,
 * keeping the list's order. Writing turns each object into a URL through the inherited pf factory.
 * Reading loads each URL back into an object within the given application context.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning.parameterinterpreters.addattbsites;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * This parameter interpreter deals with the key "Selected fragments", a
 * multi-url key holding ClcObjects.
 */
public class FragmentOrderingParametersInterpreter extends AlgoParametersInterpreter
{

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "FragmentOrderingParametersInterpreter");

	public FragmentOrderingParametersInterpreter(AlgoParameters parameters)
	{
		super(parameters);
	}

	public List<ClcObject> getOrderedFragments(final ApplicationContext applicationContext)
	{
		// Each URL is loaded on its own. One that fails with a persistence, URL or authentication
		// error is logged and skipped, so the result can be shorter than the stored list; for
		// example, three URLs with one failing give two fragments, still in their stored order.
		List<ClcUrlBean> fragments = getClcUrl("Selected fragments").getValues();
		List<ClcObject> fragmentsOut = new ArrayList<ClcObject>();
		for (ClcUrlBean bean : fragments)
			{
				try
					{
						fragmentsOut.add(pf.getClcObjectFromUrl(bean, applicationContext));
					}
				catch (PersistenceException | InvalidClcUrlException | AuthenticationFailureException e)
					{
						LOGGER.error("", e);
					}
			}
		return fragmentsOut;
	}

	public void setOrderedFragments(List<ClcObject> list)
	{
		List urls = new ArrayList<>();
		for (ClcObject obj : list)
			{
				urls.add(pf.createClcUrl(obj));
			}
		// The whole parameter is replaced by a newly built multi-URL parameter holding the URLs in
		// list order, so an earlier selection is discarded rather than merged.
		putClcUrl(
				"Selected fragments",
				pf.createClcUrlParameter(
						"option",
						"shortDescription",
						"longDescription",
						pf.createUrlValueDefinition(""),
						true,
						urls));
	}

	@Override
	public void setToDefault()
	{
		// nothing is reset here, so this method is empty.
	}

	public Set<String> getKeys()
	{
		return CreateSet.of("Selected fragments");
	}

	public String getClassKey()
	{
		return "gatewaycloning.FragmentOrderingParametersInterpreters";
	}
}
