/*
 * Records an algorithm's parameters into a history entry as readable name/value lines and as links
 * to referenced objects. enrichEntryWithParameters copies the parameter map's entries, sorts them
 * by key ignoring case, and drops the keys it is told to ignore. It then passes each remaining
 * value to enrichEntryWithParameter, which formats the value according to its runtime type.
 * getListString turns the resulting value lists into display text.
 */
package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcObjectParameter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBeanImpl;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

@SuppressWarnings({"rawtypes", "unchecked"})
public class AlgoHistoryToolsHelperImpl implements AlgoHistoryTools.AlgoHistoryToolsHelper {

	// Orders entries by key text without regard to case, so "alpha" sorts before "Beta"; if either
	// key is null the two entries compare as equal.
	private static final Comparator<Entry<String, Parameter<?>>> KEY_COMPARATOR = new Comparator<Map.Entry<String, Parameter<?>>>() {

		@Override
		public int compare(Entry<String, Parameter<?>> o1, Entry<String, Parameter<?>> o2) {
			Object key0 = o1.getKey();
			Object key1 = o2.getKey();
			if (key0 != null && key1 != null) {
				return String.CASE_INSENSITIVE_ORDER.compare(key0.toString(), key1.toString());
			}
			return 0;
		}
	};

	@Override
	public void enrichEntryWithParameters(HistoryEntry entry, AlgoParameters parameters, Collection<String> algoParamKeysToIgnore,
			ApplicationContext applicationContext) {
		Set<Map.Entry<String, Parameter<?>>> entrySet = parameters.asMap().entrySet();
		List<Map.Entry<String, Parameter<?>>> l = new ArrayList<>(entrySet);
		// Only the copied list is sorted, so the history lines follow key order whatever order the
		// map iterates in, and the map itself is left as it was.
		Collections.sort(l, KEY_COMPARATOR);

		Iterator<Map.Entry<String, Parameter<?>>> iter = l.iterator();
		while (iter.hasNext()) {
			Entry<String, Parameter<?>> me = iter.next();
			Object value = me.getValue();
			String key = me.getKey();

			// An ignored key is skipped before any formatting happens, so it adds neither a
			// parameter line nor any referred objects.
			if (algoParamKeysToIgnore.contains(key)) {
				continue;
			}

			String keyStr = key.toString();
			enrichEntryWithParameter(entry, value, keyStr, applicationContext);
		}

	}

	// A null value, or an empty list, is written as "empty". For a Parameter, the line is labelled
	// with the parameter's short description rather than keyStr. A Parameter whose getValue is
	// null adds nothing at all.
	@Override
	public void enrichEntryWithParameter(HistoryEntry entry, Object value, String keyStr, ApplicationContext applicationContext) {
		if (value != null) {
			if (value instanceof Boolean) {
				entry.addParameterEntry(keyStr, ((boolean) value) ? "Yes" : "No");
			} else if (value instanceof Parameter<?>) {
				Parameter<?> po = (Parameter<?>) value;
				Object pVal = po.getValue();
				List<?> values = po.getValues();
				if (pVal != null) {
					if (pVal instanceof Boolean) {
						// Each value is shown as Yes or No; for example [true, false] becomes
						// "[Yes, No]", while a single true becomes just "Yes".
						List<String> list = new ArrayList<>();
						for (Object o : values) {
							Boolean b = (Boolean) o;
							list.add(b ? "Yes" : "No");
						}
						entry.addParameterEntry(((Parameter) value).getShortDescription(), getListString(list));
					} else if (pVal instanceof ClcUrlBean) {
						List<String> list = new ArrayList<>();
						for (Object o : values) {
							// Every value must be a ClcUrlBeanImpl. Any other ClcUrlBean throws
							// ClassCastException here, and that is outside the try block.
							ClcUrlBeanImpl ub = (ClcUrlBeanImpl) o;
							PersistenceStructure persistenceStructure = ub.getPersistenceStructure();
							// A structure already held by the bean is recorded directly, and its
							// URL is never parsed.
							if (persistenceStructure != null) {
								entry.addReferredObject(persistenceStructure.getId(), persistenceStructure.getName());
							} else {
								String url = ub.getUrl();
								try {
									// An object URL is resolved through the application context
									// into a referred object. A file URL adds its resource text to
									// the displayed list. Any other kind of URL adds nothing.
									ClcUrl<?> clcUrl = ClcUrlFactory.createClcUrl(url);

									if (clcUrl instanceof ClcObjectUrl) {
										persistenceStructure = ClcUrlFactory.getPersistenceStructureFrom(applicationContext,
												(ClcObjectUrl) clcUrl);
										entry.addReferredObject(persistenceStructure.getId(), persistenceStructure.getName());
									} else if (clcUrl instanceof ClcFileUrl) {
										list.add((String) ((ClcFileUrl) clcUrl).getResource());
									}
								} catch (Exception e) {
									// A parse or lookup failure does not stop the loop; its
									// message is shown in place of that value.
									list.add(e.getMessage());
								}
							}
						}
						// If every value became a referred object the list is empty, and then no
						// parameter line is written.
						if (!list.isEmpty()) {
							entry.addParameterEntry(((Parameter) value).getShortDescription(), getListString(list));
						}
					} else {
						entry.addParameterEntry(((Parameter) value).getShortDescription(), getListString(values));
					}
				}

			} else if (value instanceof List<?>) {
				List<?> list = (List<?>) value;
				if (list.isEmpty()) {
					entry.addParameterEntry(keyStr, "empty");
				} else {
					StringBuilder sb = new StringBuilder();
					for (Object o : list) {
						if (0 < sb.length()) {
							sb.append(", ");
						}
						// An object parameter is also recorded as a referred object, and its
						// toString text still goes into the joined line.
						if (o instanceof ClcObjectParameter) {
							entry.addReferredObject(((ClcObjectParameter) o).getObjectId(),
									((ClcObjectParameter) o).getObjectName());
						}
						sb.append(o);
					}
					entry.addParameterEntry(keyStr, sb.toString());
				}
			} else {
				entry.addParameterEntry(keyStr, value.toString());
			}
		} else {
			entry.addParameterEntry(keyStr, "empty");
		}
	}

	// Turns a list into display text: ["a"] gives "a", [null] gives "", and ["a", "b"] gives "[a,
	// b]"; a list that Null.isEmpty reports as empty gives "".
	private static String getListString(final List<?> bList) {
		if (Null.isEmpty(bList)) {
			return "";
		} else if (bList.size() == 1) {
			Object firstEntry = bList.get(0);
			if (firstEntry == null) {
				return "";
			} else {
				return firstEntry.toString();
			}
		} else {
			return bList.toString();
		}
	}

}
