package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.util.Mapper;

import java.util.List;

/**
 * A key which holds an algorithm's url parameters. It defines the value definition given as a
 * free-format string. Typical strings are, for example, any url, and url ending on .rectool, or a specific class
 * such as de.zalvevio.api.bio.contig.Contig, or containing the phrase "Contig", etc.
 * Because of practical reasons the urls are returned by this key as objects containing name
 * and url rather than a {@link com.zalvevio.api.base.util.clcurl.ClcUrl} which would require the caller
 * to supply a user name and password outside the algorithm. Therefore, to actually load the contents,
 * use the {@link ClcObjectKey#getClcObject(com.zalvevio.api.base.session.ApplicationContext)} method.
 */
public class ClcUrlKey extends AbstractKey<ClcUrlBean> {

	private final String urlValueDefinition;

	/**
	 * Creates a key with no default value. Do not use the same
	 * key multiple times for different types of objects.
	 *
	 * @param interpreter the {@linkplain AlgoParametersInterpreter} on which this key will operate.
	 * @param key the key used in the algorithm's AlgoParameters
	 * @param option A short version of the parameter ("short form") used by the command line interface, for example "-i"
	 * @param shortDescription A description of the parameter in plain text suitable for labeling a component in a user interface.
	 * The short description may also be used for error messages caused by this parameter.
	 * @param longDescription The long description of the parameter in plain text suitable for a tool tip in a user interface. A sentence is preferred.
	 * @param isMandatory True if the parameter is mandatory.
	 * @param urlValueDefinition A freeform description of values allowed for the parameter
	 */
	public ClcUrlKey(AlgoParametersInterpreter interpreter, String key, String option, String shortDescription, String longDescription,
			boolean isMandatory, String urlValueDefinition) {
		super(ClcUrlBean.class, interpreter, key, option, (ClcUrlBean) null, shortDescription, longDescription, isMandatory, NAME_MAPPER);
		this.urlValueDefinition = urlValueDefinition;
	}

	public final String getUrlValueDefinition() {
		return urlValueDefinition;
	}

	public final void put(ClcUrlBean value) {
		if (value == null) {
			interpreter.putClcUrl(
				key,
				pf.createEmptyClcUrlParameter(option,
				shortDescription,
				longDescription,
				pf.createUrlValueDefinition(urlValueDefinition),
				isMandatory)
			);
		} else {
			interpreter.putClcUrl(
				key,
				pf.createClcUrlParameter(option, shortDescription, longDescription, pf.createUrlValueDefinition(urlValueDefinition), isMandatory, value)
			);
		}
		notifyChange();
	}

	public final void putAll(List<ClcUrlBean> values) {
		interpreter.putClcUrl(
			key,
			pf.createClcUrlParameter(option, shortDescription, longDescription, pf.createUrlValueDefinition(urlValueDefinition), isMandatory, values)
		);
		notifyChange();
	}

	public final ClcUrlBean get() {
		return (ClcUrlBean) interpreter.getClcUrl(key).getValue();
	}

	public final List<ClcUrlBean> getAll() {
		return interpreter.getClcUrl(key).getValues();
	}

	public void putString(String s) {
		throw new UnsupportedOperationException();
	}

	private final static Mapper<ClcUrlBean, String> NAME_MAPPER =
	new Mapper<ClcUrlBean, String>() {
		public String getMappingOf(ClcUrlBean element) {
			return element.getName();
		}
	};
}
