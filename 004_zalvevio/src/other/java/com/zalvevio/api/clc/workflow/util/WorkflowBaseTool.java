/*
 * Static helpers for building and running workflows: turning element beans into algorithm
 * parameters, matching importers and common subtypes against the type filters of connections,
 * expanding output name patterns and splitting them into folder and name, merging history from
 * inputs into an output, classifying class keys as input, output or control elements, and deciding
 * whether an algorithm may join a workflow. Output names go through formatOutputPattern, where
 * plain {key} substitution runs before the numbered {input:...} keys, and then through
 * getWorkflowOutputPath, which swaps the placeholder for the name. The shared state is the host
 * replacement fixed at class load and the cache of enablement verdicts.
 */
package com.zalvevio.api.clc.workflow.util;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.framework.ClcPlugin;
import com.zalvevio.api.base.framework.Identifiable;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.IOUtil;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.workflow.InstallableWorkflow;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.base.workflow.WorkflowTool;
import com.zalvevio.api.baseimplementation.ClcClassesRegistryFactory;
import com.zalvevio.api.clc.actions.ActionsKeys;
import com.zalvevio.api.clc.workflows.BaseInstalledWorkflow;
import com.zalvevio.api.clc.workflows.BaseWorkflow;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.clc.workflows.bean.InstalledWorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternal;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.FileSystems;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;

/**
 * Tool for various workflow operations.
 *
 */
public final class WorkflowBaseTool {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Workflow, "WorkflowBaseTool");

	public static final String WORKFLOW_INPUT_NAME = "Workflow Input";
	/**
	 * Also used as a prefix: isInputAction accepts any class key starting with this text, so
	 * CONFIGURED_WORKFLOW_INPUT_CLASSKEY counts as an input too.
	 */
	public static final String WORKFLOW_INPUT_CLASSKEY = "workflow_input_classkey";
	public static final String CONFIGURED_WORKFLOW_INPUT_NAME = "Configured Workflow Input";
	public static final String CONFIGURED_WORKFLOW_INPUT_CLASSKEY = "workflow_input_classkey_configured";
	public static final String WORKFLOW_OUTPUT_NAME = "Workflow Output";
	public static final String WORKFLOW_OUTPUT_PARAMETER_ID = "outputpattern";
	public static final String WORKFLOW_ID = "workflow-id";
	public static final String WORKFLOW_NAME = "workflow-name";
	public static final String WORKFLOW_VERSION = "workflow-version";
	public static final String WORKFLOW_PROPERTIES_FILE = "workflow.properties";

	/**
	 * Prefix tested by isOutputAction and class key reported by OUTPUT_TEMPLATE_PLUGIN.
	 */
	public static final String WORKFLOW_OUTPUT_CLASS_KEY = "workflow_output_classkey";

	/**
	 * Combined with WORKFLOW_INPUT_PARAMETER_ID or WORKFLOW_INPUT_IMPORTER_COMMAND into the unique
	 * parameter keys built below; isInputParameterKey checks only this class key part.
	 */
	public static final String WORKFLOW_INPUT_PARAMETER_CLASSKEY = "inputworkflowelementinterpreter";
	public static final String WORKFLOW_INPUT_PARAMETER_ID = "workflowinput";
	public static final String WORKFLOW_INPUT_IMPORTER_COMMAND = "importCommand";
	public static final String WORKFLOW_TOOLBOX_GROUP_KEY = "workflow_toolbox_group";
	public static final String WORKFLOW_API_VERSION_KEY = "workflow_api_version";
	public static final String WORKFLOW_HELP_ID = "workflow_help_id";
	public static final String WORKFLOW_HELP_SET_NAME = "workflow_help_set_name";
	public static final String WORKFLOW_WORKBENCH_ICON_KEY = "workflow_icon";
	/**
	 * Two %s slots, so formatting "a" and "b" gives "[a] b".
	 */
	public static final String LOG_PREPEND_FORMAT = "[%s] %s";

	private static final String WORKFLOW_FILE_EXTENSION = ".cpw";

	/**
	 * Stands in for {name} and its alias {1} in formatOutputPattern; getWorkflowOutputPath later
	 * swaps it for the real name, so the name itself is never scanned for keys.
	 */
	public static final String OUTPUT_PLACEHOLDER = "#==##==##==##==#";

	/**
	 * Keys match case-insensitively, because replaceParameters lowercases each found key before
	 * lookup, so {NAME} also resolves.
	 */
	public static final String NAME_KEY = "{name}";
	public static final String INPUT_KEY = "{input}";
	public static final String EXTENSION_KEY = "{extension}";
	public static final String COUNTER_KEY = "{counter}";
	public static final String USER_KEY = "{user}";
	public static final String HOST_KEY = "{host}";
	/**
	 * Date and time keys are read from the clock on every buildReplacementMap call and cannot be
	 * supplied by callers, since fillIntoMap rejects keys already present.
	 */
	private static final String YEAR_KEY = "{year}";
	private static final String MONTH_KEY = "{month}";
	private static final String DAY_KEY = "{day}";
	private static final String HOUR_KEY = "{hour}";
	private static final String MINUTE_KEY = "{minute}";
	private static final String SECOND_KEY = "{second}";

	/**
	 * Holds {host} mapped to the local host name, or nothing when the lookup fails; it is copied
	 * first into every replacement map, so when the lookup succeeded a caller-supplied {host}
	 * raises IllegalStateException.
	 */
	private static Map<String, String> CONSTANT_REPLACEMENTS;
	static {
		InetAddress host = null;
		try {
			host = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			LOGGER.error("Static initializer: unexpected " + e + ". Will not be able to replace " + HOST_KEY
					+ " in output file names.");
		}
		// Without a host there is no {host} entry, so replaceParameters leaves {host} as literal
		// text in the output name.
		if (host == null) {
			CONSTANT_REPLACEMENTS = Collections.emptyMap();
		} else {
			CONSTANT_REPLACEMENTS = Collections.singletonMap(HOST_KEY, host.getHostName());
		}
	}

	/** key pattern in single pattern strings. */
	static final Pattern KEY_PATTERN = Pattern.compile("\\{[A-Za-z_0-9]+\\}");
	/** Matches {2:...} and {input:...} keys which select input names by their numbers. */
	static final Pattern ADVANCED_INPUT_KEY_PATTERN = Pattern.compile("\\{(?:2|input):[^\\{]*\\}");

	/**
	 * Compared as a plain prefix of zip entry names in hasBundledData, so any entry name beginning
	 * with these letters counts.
	 */
	public static final String BUNDLED_EXPORT_FOLDER = "bundled";

	public static final double INPUT_ELEMENT_VERSION = 2.0;
	public static final double OUTPUT_ELEMENT_VERSION = 1.0;

	/**
	 * Fixed descriptors for the input, configured input and output elements; each reports version
	 * 1.
	 */
	public static final ClcPlugin INPUT_TEMPLATE_PLUGIN = new InputTemplatePlugin();
	public static final ClcPlugin CONFIGURED_INPUT_TEMPLATE_PLUGIN = new ConfiguredInputTemplatePlugin();
	public static final ClcPlugin OUTPUT_TEMPLATE_PLUGIN = new OutputTemplatePlugin();

	public static final Collection<String> TRACK_LIST_CLASS_KEYS = Collections.unmodifiableCollection(Arrays.asList(
			ActionsKeys.CREATE_TRACKLIST_ACTION_KEY, ActionsKeys.CREATE_TRACKLIST_FILE_ACTION_KEY));

	/**
	 * Maps an algorithm class key to the first verdict isWorkflowEnabled computed for it; no code
	 * in this class removes entries.
	 */
	private static final Map<String, Boolean> WORKFLOW_ENABLE_CACHE = CreateMap.of();

	public static final Comparator<WorkflowConnection> COMPARE_PRIORITY = new Comparator<WorkflowConnection>() {

		@Override
		public int compare(WorkflowConnection a, WorkflowConnection b) {
			// Ascending priority, so a connection with priority 1 sorts before one with priority
			// 3.
			return a.getPriority() - b.getPriority();
		}
	};

	/**
	 * Extensions must be given in lowercase because only the file name is lowercased before the
	 * suffix test; the icon filter accepts .png and .gif in any case.
	 */
	public static final FileFilter WORKFLOW_PLUGIN_FILTER = new WorkflowFileFilter(WORKFLOW_FILE_EXTENSION);
	public static final FileFilter WORKFLOW_ICON_FILE_FILTER = new WorkflowFileFilter(".png", ".gif");

	public static final String WML_EXTENSION = ".wml";
	public static final String EXTERNAL_APPLICATION_CONFIGURATION_FILE_NAME = "CLCServerConfigurationTemplate.xml";

	/*
	 * Filter for *.wml files.
	 */
	public static final FileFilter WORKFLOW_FILE_FILTER = new WorkflowFileFilter(WML_EXTENSION);

	/**
	 * Accepts only existing regular files whose name ends with one of the given extensions, so a
	 * directory named like a workflow file is rejected.
	 */
	private static class WorkflowFileFilter implements FileFilter {

		private final List<String> extensions;

		protected WorkflowFileFilter(final String... extensions) {
			this.extensions = Arrays.asList(extensions);
		}

		@Override
		public boolean accept(final File pathname) {
			if (!pathname.isFile()) {
				return false;
			}
			return IterableTools.satisfyAny(extensions, new Predicate<String>() {

				@Override
				public boolean isSatisfiedBy(String s) {
					// Lowercasing the name makes "Flow.CPW" match ".cpw".
					return pathname.getName().toLowerCase().endsWith(s);
				}
			});
		}
	}

	private WorkflowBaseTool() {
		// Private empty constructor.
	}

	/**
	 * Delegates to the bean overload below, which yields empty parameters when the bean is null.
	 */
	public static AlgoParameters toAlgoParameters(WorkflowElement element) {
		return toAlgoParameters(WorkflowElementBeanParameterInternal.getFrom(element));
	}

	/**
	 * Starts from newly constructed parameters and restores them from the bean's stored map only
	 * when both the bean and that map exist; otherwise they are returned as constructed.
	 */
	public static AlgoParameters toAlgoParameters(WorkflowElementBeanParameterInternal workflowBean) {

		AlgoParameters parameters = new AlgoParameters();

		if (workflowBean != null) {
			// create algo parameters from WorkflowElement bean
			Map<String, String> restoreMap = workflowBean.getInternalAlgoParameters();
			if (restoreMap != null) {
				parameters.restoreFromMap(restoreMap);
			}
		}
		return parameters;
	}

	/**
	 * Creates a list of handler types from the keys type restrictions.
	 *
	 * @param key
	 *            The key
	 * @return list of class names
	 */
	public static List<String> getHandlerTypes(ClcObjectKey key) {

		// Returns the fully qualified names of the classes that key the type-constraint map, in
		// that map's key order.
		return IterableTools.getMappedList(key.getTypeConstraints().keySet(), new Mapper<Class<?>, String>() {

			@Override
			public String getMappingOf(Class<?> a) {
				return a.getName();
			}
		});
	}

	/**
	 * Inputs come first and elements after, so iteration sees every input before any other
	 * element.
	 */
	public static Collection<WorkflowElement> getInputsAndElements(Workflow workflow) {
		Collection<WorkflowElement> result = CreateList.from(workflow.getWorkflowInputs());
		result.addAll(workflow.getWorkflowElements());
		return result;
	}

	/**
	 * Expects a WorkflowElementBeanParameterExternal, and any other object raises
	 * ClassCastException. Looks up the parameter bean stored under the unique workflow-input key
	 * and returns its values cast unchecked to the caller's element type, or an empty list when no
	 * bean is stored there.
	 */
	public static <T> List<T> getConfiguredExternalInputValue(Object external) {
		ServerCommandAlgoParameters comp = (ServerCommandAlgoParameters) ((WorkflowElementBeanParameterExternal) external)
				.getWorkflowCommandReference().getCommandParameters();
		AlgoParameterBean bean = (AlgoParameterBean) comp.getAlgoBeanParameters().get(getUniqueInputParameterKey());
		if (bean == null) {
			return CreateList.of();
		}
		return (List<T>) bean.getValues();
	}

	public static String getUniqueInputParameterKey() {
		return AlgoParametersInterpreter.getUniqueKey(WORKFLOW_INPUT_PARAMETER_CLASSKEY, WORKFLOW_INPUT_PARAMETER_ID);
	}

	public static String getUniqueInputImporterCommandParameterKey() {
		return AlgoParametersInterpreter.getUniqueKey(WORKFLOW_INPUT_PARAMETER_CLASSKEY, WORKFLOW_INPUT_IMPORTER_COMMAND);
	}

	public static boolean isInputParameterKey(String key) {
		return WORKFLOW_INPUT_PARAMETER_CLASSKEY.equals(AlgoParametersInterpreter.getClassKey(key));
	}

	/**
	 * Reference data is taken only from an InstalledWorkflowBean, and any other bean gets an empty
	 * list. The result is cast unchecked to T, so a T that BaseInstalledWorkflow does not
	 * implement fails with ClassCastException at the caller.
	 */
	public static <T extends InstallableWorkflow> T getInstalledWorkflowFromBean(WorkflowBean bean) {
		List refDatas = CreateList.of();
		if (bean instanceof InstalledWorkflowBean) {
			InstalledWorkflowBean workflow = (InstalledWorkflowBean) bean;
			refDatas = workflow.getReferenceData();
		}
		BaseWorkflow workflow = new BaseWorkflow(bean);

		T toReturn = (T) new BaseInstalledWorkflow(workflow, refDatas);
		return toReturn;
	}

	/**
	 * Get a list of all input filters for the connections that are originating from the workflow element.
	 *
	 * @param workflow
	 * @param source
	 *            WorkflowElement as source element.
	 * @return A list of string lists describing each input type or empty list when no input filters exists or no
	 *         connections are originating from the element.
	 */
	public static List<List<String>> getInputElementTypeFilters(Workflow workflow, WorkflowElement source) {
		// One entry per connection leaving source, in connection order and with duplicates kept;
		// each entry is the types list of that connection's input handler.
		List<List<String>> typeFilters = new ArrayList<List<String>>();
		for (WorkflowConnection connection : workflow.getWorkflowConnections()) {
			if (source.equals(connection.getSource())) {
				typeFilters.add(connection.getInputReference().getTypes());
			}
		}
		return typeFilters;
	}

	public static List<List<Class<?>>> resolveTypeFilters(List<List<String>> typeFilters) {
		// Resolves names with Class.forName through this class's loader, unlike asType, which uses
		// the plugin loader. The outer list keeps one entry per filter even when every name fails,
		// and the resulting empty inner list then matches no class.
		List<List<Class<?>>> results = new ArrayList<List<Class<?>>>();
		for (List<String> classesNames : typeFilters) {
			List<Class<?>> classes = new ArrayList<Class<?>>();
			for (String className : classesNames) {
				try {
					Class<?> cls = Class.forName(className);
					classes.add(cls);
				} catch (ClassNotFoundException e) {
					// Unknown class names are skipped.
				}
			}
			results.add(classes);
		}
		return results;
	}

	/**
	 * Keeps each importer for which at least one class produced by converter passes every filter,
	 * preserving the importers' order.
	 */
	public static <T> List<T> getImportersPassingTypeFilters(Collection<T> workflowImporters, Function<T, Collection<? extends Class<?>>> converter, List<List<Class<?>>> typeFilters) {
		List<T> setImporters = new ArrayList<T>();
		for (T importer : workflowImporters) {
			Collection<? extends Class<?>> subTypes = converter.apply(importer);
			if(anyClassMatchesTypeFilters(subTypes, typeFilters)) {
				setImporters.add(importer);
			}
		}
		return setImporters;
	}

	/**
	 * Empty input gives an empty list, and when all filters are equal the first filter's own list
	 * is returned as it is. Otherwise the candidates are the union of every filter's classes in
	 * first-seen order, plus all registered object classes when the registry is available, and the
	 * overload below reduces them.
	 */
	public static List<Class<?>> getCommonSubTypes(List<List<Class<?>>> typeFilters) {
		if (typeFilters.size() == 0) {
			return CreateList.of();
		}
		if (allEqual(typeFilters)) {
			return typeFilters.get(0);
		}
		Set<Class<?>> tmpResults = new LinkedHashSet<Class<?>>();
		for (List<Class<?>> classes : typeFilters) {
			tmpResults.addAll(classes);
		}
		if (isTryResolveToCommonSubType()) {
			tmpResults.addAll(ClcClassesRegistryFactory.getInstance().getClcObjectClasses());
		}
		return getCommonSubTypes(tmpResults, typeFilters);
	}
	/**
	 * Compares each element with the first using equals, so lists of size 0 or 1 count as all
	 * equal.
	 */
	private static boolean allEqual(List<?> list) {
		for (int i=1;i<list.size();i++) {
			if (!list.get(0).equals(list.get(i))) {
				return false;
			}
		}
		return true;
	}

	/* package */ static List<Class<?>> getCommonSubTypes(Collection<Class<?>> subTypes, List<List<Class<?>>> typeFilters) {
		// Keeps the candidates that pass every filter, and of those only the most general.
		// Example: filters [[A],[B]] and candidates A, B, C, D, where C extends A and implements B
		// and D extends C. A and B each fail one filter, C is kept, and D is dropped because C is
		// assignable from D, giving [C].
		List<Class<?>> commonSubClasses = new ArrayList<Class<?>>();
		for (Class<?> subClass : subTypes) {
			if (matchesTypeFilters(subClass, typeFilters)) {
				boolean addSubClass = true;
				Iterator<Class<?>> iter = commonSubClasses.iterator();
				while (iter.hasNext()) {
					Class<?> commonSubType = iter.next();
					// Testing this direction first means an equal class reaches the else branch,
					// so a duplicate candidate is never added twice; kept subtypes of the new
					// candidate are removed instead.
					if (!commonSubType.isAssignableFrom(subClass)) {
						if (subClass.isAssignableFrom(commonSubType)) {
							iter.remove();
						}
					} else {
						addSubClass = false;
						break;
					}
				}
				if (addSubClass) {
					commonSubClasses.add(subClass);
				}
			}
		}
		return commonSubClasses;
	}

	private static boolean anyClassMatchesTypeFilters(Collection<? extends Class<?>> classes, List<List<Class<?>>> typeFilters) {
		for (Class<?> cls : classes) {
			if (matchesTypeFilters(cls, typeFilters)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Filters combine with AND and each filter's classes with OR; an empty filter list accepts
	 * every class, while an empty inner filter accepts none.
	 */
	private static boolean matchesTypeFilters(Class<?> toFilter, List<List<Class<?>>> filters) {
		for (List<Class<?>> typeFilter : filters) {
			if (!matchesTypeFilter(toFilter, typeFilter)) {
				return false;
			}
		}
		return true;
	}

	private static boolean matchesTypeFilter(Class<?> toFilter, List<Class<?>> typeFilter) {
		for (Class<?> filter : typeFilter) {
			if (filter.isAssignableFrom(toFilter)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Groups the connections whose target is the given element and whose input handler is
	 * connected as a PARAMETER, keyed by that handler's class key, so several connections to one
	 * key share a list. When Null.isEmpty reports no connections, the empty map is returned at
	 * once.
	 */
	public static MapOfLists<String, WorkflowConnection> getSetKeysWithConnection(final Collection<? extends WorkflowConnection> allConnections, final WorkflowElement source) {
		final MapOfLists<String, WorkflowConnection> result = MapOfLists.createEmpty();
		if(Null.isEmpty(allConnections)) {
			return result;
		}
		for (WorkflowConnection connection : allConnections) {
			WorkflowHandler inputReference = connection.getInputReference();
			if(isParameterSetByConnection(source, connection, inputReference)) {
				result.add(inputReference.getClassKey(), connection);
			}
		}
		return result;
	}

	private static <T extends WorkflowConnection> boolean isParameterSetByConnection(WorkflowElement source, T connection, WorkflowHandler inputReference) {
		// A null input handler never counts as setting a parameter.
		if (inputReference != null && inputReference.getConnectedType() == WorkflowHandler.ConnectedType.PARAMETER) {
			if (connection.getTarget().equals(source)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each class key appears once, in the order of the map's key set.
	 */
	public static <T extends WorkflowConnection> List<String> getKeysSetByConnections(Collection<T> allConnections, WorkflowElement source) {
		return CreateList.from(getSetKeysWithConnection(allConnections, source).asMap().keySet());
	}

	/**
	 * Unlike plain satisfyAll, an empty iterable yields false, so a vacuous match never counts.
	 */
	public static <T> boolean satisfyAllNonEmpty(Iterable<T> iterable, Predicate<? super T> p) {
		if (IterableTools.isEmpty(iterable)) {
			return false;
		}
		if (!IterableTools.satisfyAll(iterable, p)) {
			return false;
		}
		return true;
	}



	/**
	 * Plain keys are substituted first: {user} becomes userName, {name} and alias {1} become
	 * OUTPUT_PLACEHOLDER, and {input} and alias {2} become inputName after Null.valueOf. The
	 * advanced {input:...} and {2:...} keys survive that step because their colon falls outside
	 * KEY_PATTERN, and are then resolved against outputNames. Example: "{name}-{2}" with input
	 * "reads" gives the placeholder followed by "-reads".
	 */
	public static String formatOutputPattern(final String pattern, final String userName, final String inputName, final List<String> outputNames) {
		return replaceAdvancedInputParameters(filenamePatternReplace(pattern,
				new ParameterReplacement(USER_KEY, userName),
				new ParameterReplacement(NAME_KEY, 1, OUTPUT_PLACEHOLDER),
				new ParameterReplacement(INPUT_KEY, 2, Null.valueOf(inputName))
				), outputNames, Null.valueOf(inputName));
	}

	/**
	 * Builds the full replacement map, including host and date keys, and substitutes it into
	 * pattern in one pass.
	 */
	public static String filenamePatternReplace(final String pattern, final ParameterReplacement... replacements) {
		final Map<String, String> map = buildReplacementMap(replacements);
		return replaceParameters(pattern, map);
	}

	/**
	 * Order matters: constants and clock values go in first, so fillIntoMap throws
	 * IllegalStateException when a caller passes {year}, {host} or any key twice. The year is
	 * padded with spaces to width 4 and the other fields with zeros to width 2; the month gets + 1
	 * because Calendar months start at 0, so March gives "03".
	 */
	private static Map<String, String> buildReplacementMap(final ParameterReplacement[] replacements) {
		final Map<String, String> map = new HashMap<String, String>();
		map.putAll(CONSTANT_REPLACEMENTS);

		Locale locale = Locale.US;
		Calendar calendar = Calendar.getInstance();
		map.put(YEAR_KEY, String.format(locale, "%4d", calendar.get(Calendar.YEAR)));
		map.put(MONTH_KEY, String.format(locale, "%02d", calendar.get(Calendar.MONTH) + 1));
		map.put(DAY_KEY, String.format(locale, "%02d", calendar.get(Calendar.DAY_OF_MONTH)));
		map.put(HOUR_KEY, String.format(locale, "%02d", calendar.get(Calendar.HOUR_OF_DAY)));
		map.put(MINUTE_KEY, String.format(locale, "%02d", calendar.get(Calendar.MINUTE)));
		map.put(SECOND_KEY, String.format(locale, "%02d", calendar.get(Calendar.SECOND)));

		for (ParameterReplacement pr : replacements) {
			pr.fillIntoMap(map);
		}

		// Runs only with assertions enabled and checks that every key, numeric aliases such as {1}
		// included, is lowercase and braced, so the lowercased lookup in replaceParameters can
		// find it.
		assert areLowercaseWithBraces(map.keySet());
		return map;
	}

	private static boolean areLowercaseWithBraces(Collection<String> keys) {
		Pattern p = Pattern.compile("\\{[a-z_0-9]+\\}");
		for (String k : keys) {
			assert p.matcher(k).matches() : k;
		}
		return true;
	}

	/* package */ static String replaceAdvancedInputParameters(String unsubstitutedPattern, List<String> inputNames, String defaultName) throws NumberFormatException, IndexOutOfBoundsException {
		Matcher matcher = ADVANCED_INPUT_KEY_PATTERN.matcher(unsubstitutedPattern);

		if (matcher.find()) {
			StringBuilder replacedPattern = new StringBuilder();

			do {
				// For a key with a single colon this keeps the list after it and then drops the
				// closing brace, so "{2:1,2}" yields "1,2".
				String key = matcher.group().split(":")[1];
				key = key.substring(0, key.length() - 1);
				String replacement;

				try {
					replacement = Arrays.stream(key.split(","))
						.map(String::trim)
						.mapToInt(Integer::parseInt)
						.map(i -> i - 1)
						.mapToObj(inputNames::get)
						.collect(Collectors.joining(", "));
				} catch (IndexOutOfBoundsException | NumberFormatException e) {
					replacement = defaultName;
				}

				// quoteReplacement keeps $ and \ in names literal instead of being read as group
				// references.
				matcher.appendReplacement(replacedPattern, Matcher.quoteReplacement(replacement));
			} while (matcher.find());

			matcher.appendTail(replacedPattern);
			return replacedPattern.toString();
		}

		return unsubstitutedPattern;
	}

	/* package */ static String replaceParameters(final String unsubstitutedString, final Map<String, String> keyToReplacement) {

		// Each {key} found is looked up in lowercase; unknown keys are logged and copied back
		// unchanged, so "{foo}_{name}" with only {name} mapped to "x" gives "{foo}_x".
		final Matcher m = KEY_PATTERN.matcher(unsubstitutedString);
		if (m.find()) {
			final StringBuilder retvalBuilder = new StringBuilder();

			do {
				final String matchingGroup = m.group();
				final String repl = keyToReplacement.get(matchingGroup.toLowerCase(Locale.US));
				final String repl2;
				if (repl == null) {
					LOGGER.info("substituteParameters(): Not replacing " + matchingGroup + " - no replacement defined");
					repl2 = matchingGroup;
				} else {
					repl2 = repl;
				}
				// quoteReplacement keeps $ and \ in replacement values literal.
				m.appendReplacement(retvalBuilder, Matcher.quoteReplacement(repl2));
			} while (m.find());
			m.appendTail(retvalBuilder);

			return retvalBuilder.toString();
		} else {
			return unsubstitutedString;
		}
	}

	/**
	 * Fails on the first name that cannot be loaded, unlike resolveTypeFilters, which skips such
	 * names; the array follows list order.
	 */
	public static Class<?>[] asClasses(final List<String> classNames) throws ClassNotFoundException {
		Class<?>[] classes = new Class<?>[classNames.size()];
		{
			int i = 0;
			for (String className : classNames) {
				classes[i++] = asType(className);
			}
		}
		return classes;
	}

	public static List<Class<?>> asListClasses(final List<String> classNames) throws ClassNotFoundException {
		Class<?>[] classes = asClasses(classNames);
		// Arrays.asList gives a fixed-size view of the array, so add and remove are unsupported on
		// the result.
		return Arrays.asList(classes);
	}

	/**
	 * True only when the connection has an output reference, its target is an output element, that
	 * reference is modifying, and findConnectionForSource returns more than one connection for the
	 * same source; each failed check returns false early, a null connection included.
	 */
	public static boolean isCopyOutput(Workflow workflow, WorkflowConnection validConnection) {
		if (validConnection == null || validConnection.getOutputReference() == null) {
			return false;
		}
		if (!isOutputAction(validConnection.getTarget())) {
			return false;
		}
		if (!validConnection.getOutputReference().isModifying()) {
			return false;
		}
		if (WorkflowTool.findConnectionForSource(workflow, validConnection.getSource(), null).size() <= 1) {
			return false;
		}
		return true;
	}

	public static boolean isInputOrOutputAction(String classKey) {
		if (isInputAction(classKey) || isOutputAction(classKey)) {
			return true;
		} else {
			return false;
		}
	}

	public static Class<?> asType(String className) throws ClassNotFoundException {
		// load through the plugin class loader
		ClassLoader classLoader = ApplicationContext.PLUGIN_CLASS_LOADER;
		// With initialize set, loading also runs the class's static initializers.
		boolean initialize = true;
		return Class.forName(className, initialize, classLoader);
	}

	/**
	 * Builds the output path from a pattern. An absolute pattern is split into a path relative to the root and a
	 * name; any other pattern is used as the name.
	 *
	 * @param userName
	 *            the text that replaces {@link #OUTPUT_PLACEHOLDER}
	 * @param pattern
	 *            the output pattern
	 * @return the output path
	 */
	public static WorkflowOutputPath getWorkflowOutputPath(final String userName, final String pattern) {
		// Backslashes in the pattern are replaced by _.
		final String path = pattern.replaceAll(OUTPUT_PLACEHOLDER, userName).replace("\\", "_");
		// Backslashes are replaced after the placeholder is swapped in, so any coming from
		// userName also become _, and only / can separate folders.
		WorkflowOutputPath woPath;
		try {
			final Path wmlPath = FileSystems.getDefault().getPath(path);
			// Only rooted patterns are split: "/projects/run1/out" is normalized, made relative to
			// the root as "projects/run1/out", and gives folder "projects/run1" and name "out".
			// "/out" has no parent, so the folder is empty. Relative text such as "a/b" stays
			// whole as the name.
			if (wmlPath.startsWith("/")) {
				final Path relativePath = wmlPath.getRoot().relativize(wmlPath.normalize());
				woPath = new WorkflowOutputPath(Optional.ofNullable(relativePath.getParent()), relativePath.getFileName().toString());
			} else {
				woPath = new WorkflowOutputPath(Optional.empty(), path);
			}
		} catch (InvalidPathException e) {
			// Text the default file system rejects falls back to being the name, with no folder.
			woPath = new WorkflowOutputPath(Optional.empty(), path);
		}
		return woPath;
	}

	/**
	 * Synchronized on the class, so merges through this method run one at a time. Starts from the
	 * output's own entries; for each input that is neither the output itself, compared by
	 * identity, nor a main input, it strips references to that input from the entries gathered so
	 * far and then adds the input's entries. The set drops equal entries, and the sorted list
	 * replaces the output's history.
	 */
	public static synchronized void cloneHistoryFromInputObjects(final ClcObject outputObject, final Collection<? extends ClcObject> mainInputObjects, final Collection<ClcObject> allInputObjects) {
		Set<HistoryEntry> historySet = CreateSet.of();
		historySet.addAll(outputObject.getHistory().getEntries());
		for (ClcObject input : allInputObjects) {
			if(input != outputObject && !mainInputObjects.contains(input)) {
				removeReferredObject(historySet, input);
				historySet.addAll(input.getHistory().getEntries());
			}
		}
		List<HistoryEntry> historyList = CreateList.from(historySet);
		Collections.sort(historyList);
		outputObject.getHistory().setEntries(historyList);
	}

	/**
	 * Changes the entries in place; the collection itself is not modified while it is iterated.
	 */
	private static void removeReferredObject(final Collection<HistoryEntry> historySet, final ClcObject itemToRemove) {
		for (HistoryEntry historyEntry : historySet) {
			historyEntry.removeReferredObject(itemToRemove);
		}
	}

	public static void addWorkflowAnnotations(final ClcObject object, Workflow workflow) {
		object.addAnnotation(WORKFLOW_ID, workflow.getUniqueId());
		object.addAnnotation(WORKFLOW_NAME, workflow.getName());
		object.addAnnotation(WORKFLOW_VERSION, workflow.getVersion());
	}

	/**
	 * Tests if an object is an input element in the workflow.
	 *
	 * @param object
	 *            a workflow object
	 * @return true if the object is an input element
	 */
	public static boolean isInputAction(Identifiable object) {
		// A null object is never an input element; otherwise the class-key overload decides.
		if (object != null) {
			return isInputAction(object.getClassKey());
		}
		return false;
	}

	/**
	 * Keys that StringTools.isNotEmpty rejects fail; otherwise this is a prefix test, so
	 * "workflow_input_classkey_configured" also passes.
	 */
	public static boolean isInputAction(String classKey) {
		if (!StringTools.isNotEmpty(classKey)) {
			return false;
		}
		if (!classKey.startsWith(WORKFLOW_INPUT_CLASSKEY)) {
			return false;
		}
		return true;
	}

	public static boolean isIterateAction(Identifiable object) {
		if (object != null) {
			return isIterateAction(object.getClassKey());
		}
		return false;
	}

	/**
	 * Exact match only, unlike the prefix tests for input and output keys.
	 */
	public static boolean isIterateAction(String classKey) {
		return "workflow_control_iterate".equals(classKey);
	}

	public static boolean isControlAction(Identifiable object) {
		if (object != null) {
			return isControlAction(object.getClassKey());
		}
		return false;
	}

	/**
	 * True for the iterate, collect and distribute keys; any other key, null included, gives
	 * false.
	 */
	public static boolean isControlAction(String classKey) {
		if ("workflow_control_iterate".equals(classKey)) {
			return true;
		}
		if ("workflow_control_collect".equals(classKey)) {
			return true;
		}
		if ("workflow_control_distribute".equals(classKey)) {
			return true;
		}
		return false;
	}

	public static boolean isCollectAction(Identifiable object) {
		if (object != null) {
			return isCollectAction(object.getClassKey());
		}
		return false;
	}

	/**
	 * True for both the collect and the distribute key, so distribute elements are grouped with
	 * collect elements here.
	 */
	public static boolean isCollectAction(String classKey) {
		if (!"workflow_control_collect".equals(classKey)) {
			if (!"workflow_control_distribute".equals(classKey)) {
				return false;
			}
		}
		return true;
	}

	public static boolean isOutputAction(Identifiable object) {
		if (object != null) {
			return isOutputAction(object.getClassKey());
		}
		return false;
	}

	/**
	 * Prefix test as for inputs: any key starting with WORKFLOW_OUTPUT_CLASS_KEY is an output.
	 */
	public static boolean isOutputAction(String classKey) {
		if (!StringTools.isNotEmpty(classKey)) {
			return false;
		}
		if (!classKey.startsWith(WORKFLOW_OUTPUT_CLASS_KEY)) {
			return false;
		}
		return true;
	}

	public static boolean isWorkflowEnabled(Algo<?> algorithm) {
		// Passes no action class key, so the locking shortcut below is skipped.
		return isWorkflowEnabled(algorithm, null);
	}

	/**
	 * Decides once per algorithm class key and caches the verdict, so a cached answer is returned
	 * whatever actionClassKey is passed later. Checks run in order: an input or output action key
	 * gives true; neither input nor output channels gives false; an action that does not allow
	 * locking gives true; otherwise default parameters are created and set, and the interpreters
	 * decide.
	 */
	public static boolean isWorkflowEnabled(Algo<?> algorithm, final String actionClassKey) {
		if (algorithm == null) {
			// A null algorithm is cached under the action class key rather than an algorithm class
			// key.
			WORKFLOW_ENABLE_CACHE.put(actionClassKey, false);
			return false;
		}
		final String classKey = algorithm.getClassKey();
		if (WORKFLOW_ENABLE_CACHE.containsKey(classKey)) {
			return WORKFLOW_ENABLE_CACHE.get(classKey);
		}

		if (isInputOrOutputAction(actionClassKey)) {
			WORKFLOW_ENABLE_CACHE.put(classKey, true);
			return true;
		}

		// Actions without input and output channels are disabled:
		if (algorithm.getInputChannels().size() <= 0) {
			if (algorithm.getOutputChannels().size() <= 0) {
				WORKFLOW_ENABLE_CACHE.put(classKey, false);
				return false;
			}
		}

		// Actions that do not allow locking are enabled
		if (actionClassKey != null) {
			if (!WorkflowLockingFacade.getInstance().allowsLocking(actionClassKey)) {
				WORKFLOW_ENABLE_CACHE.put(classKey, true);
				return true;
			}
		}

		// We only enable algorithms including an AlgoParametersInterpreter which all implements
		// getKeyObjects()
		AlgoParameters params = algorithm.createNewDefaultParameterObject();
		// Side effect: the algorithm's current parameters are replaced by fresh defaults before
		// its interpreters are queried.
		algorithm.setParameters(params);
		// We look for AlgoParametersInterpreters
		Collection<AlgoParametersInterpreter<?>> aparis = algorithm.getInterpreters(params);

		// If our parameters dont even contain anything, we are OK
		if (params.asMap().isEmpty()) {
			WORKFLOW_ENABLE_CACHE.put(classKey, true);
			return true;
		}
		// Parameters exist but no interpreter describes them, so the action is disabled and a
		// warning is logged.
		if (aparis.isEmpty()) {
			ClcLogger.Workflow.warn("Action " + classKey
					+ " defines a wizard with parameters, but its algo does not return the AlgoParametersInterpreter");
			WORKFLOW_ENABLE_CACHE.put(classKey, false);
			return false;

		}

		if (aparis.isEmpty()) {
			// No interpreters. No parameters exposed in GUI. Workflow legal:
			WORKFLOW_ENABLE_CACHE.put(classKey, true);
			return true;
		}

		// Contains non-empty KeyObjects
		boolean everythingIsWell = satisfyAllNonEmpty(aparis, new Predicate<AlgoParametersInterpreter<?>>() {

			@Override
			public boolean isSatisfiedBy(AlgoParametersInterpreter<?> a) {
				return a.getKeyObjects().size() > 0;
			}
		});
		// Enabled only when every interpreter exposes at least one key object; aparis is non-empty
		// here, so satisfyAllNonEmpty acts as a plain satisfyAll.
		if (!everythingIsWell) {
			// getKeyObjects may not be implemented.
			ClcLogger.Workflow.warn("Action " + classKey + " has AlgoParametersInterpreter which dont implement getKeyObjects()");
		}
		WORKFLOW_ENABLE_CACHE.put(classKey, everythingIsWell);
		return everythingIsWell;
	}

	/**
	 * Reads the file as a zip and stops at the first entry whose name starts with
	 * BUNDLED_EXPORT_FOLDER; an IOException while opening or reading is logged and gives false.
	 */
	public static boolean hasBundledData(File input) {
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(input))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if (entry.getName().startsWith(BUNDLED_EXPORT_FOLDER)) {
					return true;
				}
			}
		} catch (IOException e) {
			LOGGER.error("", e);
		}
		return false;
	}

	/**
	 * A missing file or a read error yields a new empty Properties object.
	 */
	public static Properties readWorkflowProperties(final File input) {
		try {
			if (input.exists()) {
				return IOUtil.readProperties(input);
			}
		} catch (IOException e) {
			ClcLogger.Workflow.error("Failed to read properties file", e);
		}
		return new Properties();
	}

	/**
	 * Workflow ParameterReplacement class defining a pair of key and value for file name replacements. The allowable
	 * key patterns are defined in KEY_PATTERN.
	 */
	public static final class ParameterReplacement {

		/**
		 * Lowercased and in KEY_PATTERN form, matching the lowercased lookup in replaceParameters.
		 */
		final String key;

		// alias for key. This class supports renaming keys to numbered {N} keys, so named
		// keys can also be used in {n} fashion.
		final String keyAlias;

		final String value;

		public ParameterReplacement(final String key, final String value) {
			validateArguments(key, value);
			this.key = key.toLowerCase(Locale.US);
			this.keyAlias = null;
			this.value = value;
		}

		/**
		 * Also registers the value under the numbered alias {n}: n = 2 with key {input} maps both
		 * {input} and {2}. An n below 1 is rejected.
		 */
		public ParameterReplacement(final String key, int n, final String value) {
			validateArguments(key, value);
			if (n < 1) {
				throw new IllegalArgumentException("aliasNo must be positive, was " + n);
			}
			this.key = key.toLowerCase(Locale.US);
			this.keyAlias = "{" + n + '}';
			this.value = value;
		}

		private static void validateArguments(final String key, final String value) throws NullPointerException, StringIndexOutOfBoundsException, IllegalArgumentException {
			// Keys outside KEY_PATTERN are rejected because replaceParameters only ever finds keys
			// of that form; a null key fails in the matcher with NullPointerException.
			if (!KEY_PATTERN.matcher(key).matches()) {
				throw new IllegalArgumentException(
						"Key must be letters, digits and _ (at least 1 char) enclosed in { and }, was " + key);
			}
			if (value == null) {
				throw new NullPointerException("null value");
			}
		}

		/**
		 * Refuses to overwrite: a key or alias already in the map, such as a second {2}, raises
		 * IllegalStateException. The key is put before the alias is checked, so a failure on the
		 * alias leaves the key in the map.
		 */
		void fillIntoMap(final Map<String, String> map) {
			if (map.containsKey(key)) {
				throw new IllegalStateException("replacements already contains key " + key);
			}
			map.put(key, value);
			if (keyAlias != null) {
				if (map.containsKey(keyAlias)) {
					throw new IllegalStateException("replacements already contains key " + keyAlias);
				}
				map.put(keyAlias, value);
			}
		}
	}

	/**
	 * Immutable pair of an optional parent folder and an output name, as built by
	 * getWorkflowOutputPath.
	 */
	public static final class WorkflowOutputPath implements Named {

		/**
		 * The output name.
		 */
		private final String name;

		/**
		 * The path of the parent folder.
		 */
		private final Optional<Path> path;

		/**
		 * Construct an output path.
		 *
		 * @param path
		 *            the folder path object
		 * @param name
		 *            the name
		 */
		public WorkflowOutputPath(final Optional<Path> path, final String name) {
			this.name = name;
			this.path = path;
		}

		/**
		 * Get the output name.
		 *
		 * @return the name
		 */
		@Override
		public String getName() {
			return name;
		}

		/**
		 * Get the path object for target folder.
		 *
		 * @return the folder path or an empty optional
		 */
		public Optional<Path> getPath() {
			return path;
		}

		@Override
		public String toString() {
			// Joins folder and name with "/", turning backslashes in the folder into "/": folder
			// "projects/run1" and name "out" give "projects/run1/out"; with no folder only the
			// name is returned.
			return path.map(p -> p.toString().replace("\\", "/") + "/" + name).orElse(name);
		}
	}

	private static class InputTemplatePlugin implements ClcPlugin {

		@Override
		public String getName() {
			return WORKFLOW_INPUT_NAME;
		}

		@Override
		public String getClassKey() {
			return WORKFLOW_INPUT_CLASSKEY;
		}

		@Override
		public double getVersion() {
			return 1;
		}
	}

	private static class ConfiguredInputTemplatePlugin implements ClcPlugin {

		@Override
		public String getName() {
			return CONFIGURED_WORKFLOW_INPUT_NAME;
		}

		@Override
		public String getClassKey() {
			return CONFIGURED_WORKFLOW_INPUT_CLASSKEY;
		}

		@Override
		public double getVersion() {
			return 1;
		}

	}

	private static class OutputTemplatePlugin implements ClcPlugin {

		@Override
		public String getName() {
			return WORKFLOW_OUTPUT_NAME;
		}

		@Override
		public String getClassKey() {
			return WORKFLOW_OUTPUT_CLASS_KEY;
		}

		@Override
		public double getVersion() {
			return 1;
		}
	}

	/**
	 * True when the class registry is available; getCommonSubTypes then adds every registered
	 * object class as a candidate.
	 */
	public static boolean isTryResolveToCommonSubType() {
		return ClcClassesRegistryFactory.isAvailable();
	}

}
