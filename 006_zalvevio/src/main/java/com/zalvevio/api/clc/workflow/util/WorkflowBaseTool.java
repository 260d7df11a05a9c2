package com.zalvevio.api.clc.workflow.util;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.framework.ClcPlugin;
import com.zalvevio.api.base.framework.Identifiable;
import com.zalvevio.api.base.logging.ClcLogger;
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
import com.zalvevio.api.clc.actions.ActionsKeys;
import com.zalvevio.api.clc.base.workflow.channel.DynamicChannelAlgo;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputNameSource;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultConstantMetadataSource;
import com.zalvevio.api.clc.baseimplementation.ClcClassesRegistryFactory;
import com.zalvevio.api.clc.workflow.outputname.AbstractOutputNameFormatContributor;
import com.zalvevio.api.clc.workflow.outputname.OutputNameContext;
import com.zalvevio.api.clc.workflow.outputname.OutputNameFormatter;
import com.zalvevio.api.clc.workflow.outputname.PredefinedOutputNameFormatContributorsContext;
import com.zalvevio.api.clc.workflows.BaseInstalledWorkflow;
import com.zalvevio.api.clc.workflows.BaseWorkflow;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.clc.workflows.bean.InstalledWorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceData;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternal;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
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
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;

public final class WorkflowBaseTool {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Workflow, "WorkflowBaseTool");

	public static final String WORKFLOW_INPUT_NAME = "Workflow Input";
	public static final String WORKFLOW_INPUT_CLASSKEY = "workflow_input_classkey";
	public static final String CONFIGURED_WORKFLOW_INPUT_NAME = "Configured Workflow Input";
	public static final String CONFIGURED_WORKFLOW_INPUT_CLASSKEY = "workflow_input_classkey_configured";
	public static final String WORKFLOW_OUTPUT_NAME = "Workflow Output";
	public static final String WORKFLOW_OUTPUT_PARAMETER_ID = "outputpattern";
	public static final String WORKFLOW_ID = "workflow-id";
	public static final String WORKFLOW_NAME = "workflow-name";
	public static final String WORKFLOW_VERSION = "workflow-version";
	public static final String WORKFLOW_BUILD_ID = "workflow-buildid";
	public static final String WORKFLOW_PROPERTIES_FILE = "workflow.properties";

	public static final String WORKFLOW_OUTPUT_CLASS_KEY = "workflow_output_classkey";
	public static final String WORKFLOW_INPUT_PARAMETER_CLASSKEY = "inputworkflowelementinterpreter";
	public static final String WORKFLOW_INPUT_PARAMETER_ID = "workflowinput";
	public static final String WORKFLOW_INPUT_IMPORTER_COMMAND = "importCommand";

	public static final String WORKFLOW_TOOLBOX_GROUP_KEY = "workflow_toolbox_group";
	public static final String WORKFLOW_API_VERSION_KEY = "workflow_api_version";
	public static final String WORKFLOW_HELP_ID = "workflow_help_id";
	public static final String WORKFLOW_HELP_SET_NAME = "workflow_help_set_name";

	public static final String WORKFLOW_WORKBENCH_ICON_KEY = "workflow_icon";
	public static final String WORKFLOW_PREFERRED_LOCATION_KEY = "workflow_preferred_menu_location";

	public static final String LOG_PREPEND_FORMAT = "[%s] %s";

	private static final String WORKFLOW_FILE_EXTENSION = ".cpw";
	public static final String OUTPUT_PLACEHOLDER = "#==##==##==##==#";

	public static final String NAME_KEY = "{name}";
	public static final String INPUT_KEY = "{input}";
	public static final String EXTENSION_KEY = "{extension}";
	public static final String COUNTER_KEY = "{counter}";
	public static final String USER_KEY = "{user}";
	public static final String HOST_KEY = "{host}";
	private static final String YEAR_KEY = "{year}";
	private static final String MONTH_KEY = "{month}";
	private static final String DAY_KEY = "{day}";
	private static final String HOUR_KEY = "{hour}";
	private static final String MINUTE_KEY = "{minute}";
	private static final String SECOND_KEY = "{second}";

	/**
	 * Holds only {host}, and only when the local host name could be resolved. Otherwise {host}
	 * stays unreplaced in file names.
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

	public static final String BUNDLED_EXPORT_FOLDER = "bundled";

	public static final double INPUT_ELEMENT_VERSION = 2.0;
	public static final double OUTPUT_ELEMENT_VERSION = 1.0;

	public static final ClcPlugin INPUT_TEMPLATE_PLUGIN = new InputTemplatePlugin();
	public static final ClcPlugin CONFIGURED_INPUT_TEMPLATE_PLUGIN = new ConfiguredInputTemplatePlugin();
	public static final ClcPlugin OUTPUT_TEMPLATE_PLUGIN = new OutputTemplatePlugin();

	public static final Collection<String> TRACK_LIST_CLASS_KEYS = Collections.unmodifiableCollection(Arrays.asList(
			ActionsKeys.CREATE_TRACKLIST_ACTION_KEY,
			ActionsKeys.CREATE_TRACKLIST_FILE_ACTION_KEY));
	/**
	 * Keyed by algo class key, or by action key when the algo is null. See isWorkflowEnabled.
	 */
	private static final Map<String, Boolean> WORKFLOW_ENABLE_CACHE = CreateMap.<String, Boolean>of();

	private WorkflowBaseTool(){};

	public static final Comparator<WorkflowConnection> COMPARE_PRIORITY = new Comparator<WorkflowConnection>()
	{
		@Override
		public int compare(WorkflowConnection o1, WorkflowConnection o2) {
			// Orders connections by ascending priority.
			return o1.getPriority() - o2.getPriority();
		}

	};

	static final String OUTPUT_PATH_ESCAPE = "_";

	public static AlgoParameters toAlgoParameters(WorkflowElement element) {
		return toAlgoParameters(WorkflowElementBeanParameterInternal.getFrom(element));
	}

	public static AlgoParameters toAlgoParameters(WorkflowElementBeanParameterInternal parameters) {
		AlgoParameters algoParameters = new AlgoParameters();

		// A null parameter object, or one without internal parameters, yields empty
		// AlgoParameters.
		if (parameters != null) {
			Map<String, Parameter<?>> in = parameters.getInternalAlgoParameters();
			if (in != null) {
				algoParameters.restoreFromMap(in);
			}
		}
		return algoParameters;
	}

	public static List<String> getHandlerTypes(ClcObjectKey cok)
	{
		List<String> types = IterableTools.getMappedList(cok.getTypeConstraints().keySet(), new Mapper<Class<?>, String>()
				{

					@Override
					public String getMappingOf(Class<?> source) {
						return source.getName();
					}

				});
		return types;
	}

	public static Map<String, List<String>> getHandlerSubtypes(ClcObjectKey cok)
	{
		Map<String, List<String>> subtypes = new HashMap<String, List<String>>();
		for (Map.Entry<Class<?>, Set<String>> constraint : cok.getTypeConstraints().entrySet()){
			// Keys are class names; each value is a list copy of that type's constraint set.
			subtypes.put(constraint.getKey().getName(), new ArrayList<String>(constraint.getValue()));
		}
		return subtypes;
	}

	/**
	 * Get both workflow inputs and elements as a collection.
	 * @param workflow
	 * @return The collection of inputs and elements
	 */
	public static Collection<WorkflowElement> getInputsAndElements(Workflow workflow)
	{
		// Returns a new list with inputs first, then the other elements.
		List<WorkflowElement> from = CreateList.from(workflow.getWorkflowInputs());
		from.addAll(workflow.getWorkflowElements());
		return from;
	}

	/**
	 * Obtain the value for an external input that is set for the installed workflow these parameters belong to.
	 * @param parameters The external input parameters
	 * @return The value
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> getConfiguredExternalInputValue(Object parameters) {
		// Throws ClassCastException unless the argument is a WorkflowElementBeanParameterExternal
		// whose command parameters are ServerCommandAlgoParameters.
		WorkflowElementBeanParameterExternal parameterExternal = (WorkflowElementBeanParameterExternal) parameters;
		ServerCommandReference workflowCommandReference = parameterExternal.getWorkflowCommandReference();
		ServerCommandParameters cp = workflowCommandReference.getCommandParameters();
		ServerCommandAlgoParameters commandParameters = (ServerCommandAlgoParameters) cp;
		Map<String, AlgoParameterBean> algoBeanParameters = commandParameters.getAlgoBeanParameters();
		AlgoParameterBean algoParameterBean = algoBeanParameters.get(getUniqueInputParameterKey());
		// If the workflow input parameter is not set, an empty list is returned.
		if (algoParameterBean == null)
		{
			return CreateList.of();
		}
		// Unchecked: the element type is whatever the caller asks for.
		return (List<T>) algoParameterBean.getValues();
	}

	/**
	 * @see AlgoParametersInterpreter
	 */
	public static String getUniqueInputParameterKey()
	{
		return AlgoParametersInterpreter.getUniqueKey(WORKFLOW_INPUT_PARAMETER_CLASSKEY, WORKFLOW_INPUT_PARAMETER_ID);
	}

	/**
	 * @see AlgoParametersInterpreter
	 */
	public static String getUniqueInputImporterCommandParameterKey()
	{
		return AlgoParametersInterpreter.getUniqueKey(WORKFLOW_INPUT_PARAMETER_CLASSKEY, WORKFLOW_INPUT_IMPORTER_COMMAND);
	}

	public static boolean isInputParameterKey(String key)
	{
		return WORKFLOW_INPUT_PARAMETER_CLASSKEY.equals(AlgoParametersInterpreter.getClassKey(key));
	}

	@SuppressWarnings("unchecked")
	public static <T extends InstallableWorkflow> T getInstalledWorkflowFromBean(WorkflowBean bean)
	{
		// A bean that is not an installed-workflow bean gets empty reference data.
		List<WorkflowReferenceData> refData = CreateList.of();
		if (bean instanceof InstalledWorkflowBean)
		{
			InstalledWorkflowBean iWorkflowBean = (InstalledWorkflowBean) bean;
			refData = iWorkflowBean.getReferenceData();
		}

		BaseWorkflow workflow = new BaseWorkflow(bean);
		BaseInstalledWorkflow baseInstalledWorkflow = new BaseInstalledWorkflow(workflow, refData);

		// Unchecked: T must be a supertype of BaseInstalledWorkflow, or the caller fails with
		// ClassCastException.
		return (T) baseInstalledWorkflow;
	}

	public static List<List<Class<?>>> resolveTypeFilters(List<List<String>> typeFiltersStrings)
	{
		List<List<Class<?>>> typeFilters = new ArrayList<List<Class<?>>>();
		// Class names that cannot be loaded are dropped, but each inner list is still added, so
		// positions line up with the input. A filter whose names all fail to load is empty and so
		// matches nothing.
		for (List<String> typeFilterStrings : typeFiltersStrings) {
			List<Class<?>> typeFilter = new ArrayList<Class<?>>();
			for (String type : typeFilterStrings) {
				try {
					typeFilter.add(asType(type));
				}
				catch (ClassNotFoundException e) {
					// just skip that class.
				}
			}
			typeFilters.add(typeFilter);
		}
		return typeFilters;
	}

	/**
	 * Returns a list of the importers that can handle the input types identified by the {@code typeFilters}.
	 * @param candidates importers to search through
	 * @return a list of the importers that can handle the input types identified by the {@code typeFilters}.
	 */
	public static <T> List<T> getImportersPassingTypeFilters(Collection<T> candidates, Function<T, Collection<? extends Class<?>>> importTypesAccessor,
			List<List<Class<?>>> typeFilters) {
		List<T> importers = new ArrayList<T>();
		Predicate<T> pred = getImportersPassingTypeFiltersPredicate(importTypesAccessor, typeFilters);
		for (T importer : candidates) {
			if (pred.test(importer)) {
				importers.add(importer);
			}
		}
		return importers;
	}

	/**
	 * Returns a predicate testing candidates for
	 * {@code anyClassMatchesTypeFilters(importTypesAccessor.apply(candidate), typeFilters)}.
	 *
	 * @param importTypesAccessor
	 * @param typeFilters
	 */
	public static <T> Predicate<T> getImportersPassingTypeFiltersPredicate(Function<T, Collection<? extends Class<?>>> importTypesAccessor,
			List<List<Class<?>>> typeFilters) {
		return importer -> {
			Collection<? extends Class<?>> importTypes = importTypesAccessor.apply(importer);
			return anyClassMatchesTypeFilters(importTypes, typeFilters);
		};
	}

	/**
	 * Find the most specific common sub types of the lists. The classes in the lists are considered and, when the
	 * classes registry is available, also all registered CLC object classes.
	 *
	 * @param typeFilters lists of type filters
	 * @return the most common(specific) sub types
	 */
	public static Collection<Class<?>> getCommonSubTypes(Collection<? extends Collection<Class<?>>> typeFilters) {
		// An empty input gives an empty set. When all filters are equal, the first filter itself
		// is returned rather than a new collection.
		if (typeFilters.size() == 0) {
			return Collections.emptySet();
		}
		if (allEqual(typeFilters)) { // no supertypes of the type to consider, quick exit
			return typeFilters.iterator().next();
		}
		// The candidate pool is the union of all filter classes. When the registry is available,
		// every registered CLC object class is added as well, so a common subclass that appears in
		// no filter can still be found.
		Set<Class<?>> candidateClasses = new LinkedHashSet<>();
		for (Collection<Class<?>> classList : typeFilters) {
			candidateClasses.addAll(classList);
		}

		if (isTryResolveToCommonSubType()) {
			candidateClasses.addAll(ClcClassesRegistryFactory.getInstance().getClcObjectClasses());
		}

		return getCommonSubTypes(candidateClasses, typeFilters);
	}

	private static boolean allEqual(Collection<?> collection) {
		Iterator<?> iterator = collection.iterator();
		// Requires a non-empty collection. The public caller checks the size first.
		Object first = iterator.next();
		while (iterator.hasNext()) {
			Object next = iterator.next();
			if (!first.equals(next))
				return false;
		}
		return true;
	}

	static List<Class<?>> getCommonSubTypes(Collection<Class<?>> candidateClasses, Collection<? extends Collection<Class<?>>> typeFilters) {
		List<Class<?>> result = new ArrayList<>();
		// Keeps only the most specific matching classes. A candidate is skipped if a class already
		// kept is its supertype. Kept classes that are supertypes of the candidate are removed.
		// For example, with A, B extends A and C extends B all matching, the result is [C].
		// Unrelated matching classes are all kept.
		for (Class<?> candidate : candidateClasses) { // add only the most specific classes
			if (matchesTypeFilters(candidate, typeFilters)) {
				boolean add = true;
				Iterator<Class<?>> it = result.iterator();
				while (it.hasNext()) {
					Class<?> resultClass = it.next();
					if (resultClass.isAssignableFrom(candidate)) {
						add = false;
						break;
					}
					else if (candidate.isAssignableFrom(resultClass)) {
						it.remove();
					}
				}
				if (add) {
					result.add(candidate);
				}
			}
		}
		return result;
	}

	/**
	 * Tests if any of the candidate classes matches the type filters.
	 *
	 * @param candidates
	 * @param typeFilters
	 * @return true if any of the candidate classes matches the type filters.
	 */
	private static boolean anyClassMatchesTypeFilters(Collection<? extends Class<?>> candidates, List<List<Class<?>>> typeFilters) {
		for (Class<?> candidate : candidates) {
			if (matchesTypeFilters(candidate, typeFilters)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A candidate matches if it matches all filters.
	 * @param candidate
	 * @param typeFilters
	 */
	public static boolean matchesTypeFilters(Class<?> candidate, Collection<? extends Collection<Class<?>>> typeFilters) {
		// An empty filter list matches every candidate.
		for (Collection<Class<?>> typeFilter : typeFilters) {
			if (!matchesTypeFilter(candidate, typeFilter)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A candidate matches if it matches any class in the filter.
	 * @param candidate
	 * @param typeFilter
	 */
	public static boolean matchesTypeFilter(Class<?> candidate, Collection<Class<?>> typeFilter) {
		// An empty filter matches no candidate.
		for (Class<?> filterClass : typeFilter) {
			if (filterClass.isAssignableFrom(candidate)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param connections
	 * @param target
	 * @return A map from handler key to list of workflow connections
	 */
	public static MapOfLists<String, WorkflowConnection> getSetKeysWithConnection(
			Collection<? extends WorkflowConnection> connections, WorkflowElement target)
	{
		// A null or empty connection collection gives an empty map. Several connections setting
		// the same handler key are grouped under that key.
		MapOfLists<String, WorkflowConnection> result = MapOfLists.createEmpty();

		if (Null.isEmpty(connections))
		{
			return result;
		}

		for (WorkflowConnection t : connections)
		{
			WorkflowHandler inputReference = t.getInputReference();
			if (isParameterSetByConnection(target, t, inputReference))
			{
				result.add(inputReference.getClassKey(), t);
			}
		}
		return result;
	}

	private static <T extends WorkflowConnection> boolean isParameterSetByConnection(WorkflowElement target, T t,
			WorkflowHandler inputReference)
	{
		// Only connections whose input handler is a parameter handler count, and only those
		// targeting the given element.
		return inputReference != null && inputReference.getConnectedType() == WorkflowHandler.ConnectedType.PARAMETER
				&& ((Object) t.getTarget()).equals(target);
	}

	/**
	 * @param <T>
	 * @param connections
	 * @param target
	 * @return A list of handler keys for handlers that are set by connections
	 */
	public static <T extends WorkflowConnection> List<String> getKeysSetByConnections(
			Collection<T> connections, WorkflowElement target)
	{
		return CreateList.from(WorkflowBaseTool.getSetKeysWithConnection(connections, target).asMap().keySet());
	}

	public static <T> boolean satisfyAllNonEmpty(Iterable<T> iterable, com.zalvevio.api.base.math.misc.Predicate<? super T> predicate)
	{
		// An empty iterable yields false.
		return !IterableTools.isEmpty(iterable) && IterableTools.satisfyAll(iterable, predicate);
	}

	/**
	 * @param pattern The output name pattern
	 * @param outputElement The {@link WorkflowElement} producing the output corresponding to {@code pattern}.
	 * @param inputNameSource
	 * @param metadataSource
	 * @param predefinedCtx
	 * @return The pattern with place holders replaced
	 * @see OutputNameFormatter
	 */
	public static String formatOutputPattern(String pattern, WorkflowElement outputElement,
			WorkflowInputNameSource<?> inputNameSource,
			WorkflowResultConstantMetadataSource metadataSource,
			PredefinedOutputNameFormatContributorsContext predefinedCtx)
	{

		// The output placeholder contributor leaves OUTPUT_PLACEHOLDER in the returned string.
		// Callers still need getWorkflowOutputPath to substitute the real name.
		OutputNameContext ctx = OutputNameContext.begin().addDefaultContributors(predefinedCtx)
				.addContributor(new WorkflowInputNameSourceAsOutputNameFormatContributor(inputNameSource, outputElement))
				.addContributor(new MetadataOutputNameFormatContributor(metadataSource, inputNameSource, outputElement))
				.addContributor(OutputPlaceholderOutputNameFormatContributor.INSTANCE)
				.finish();

		return OutputNameFormatter.format(pattern, ctx);
	}

	/**
	 * Runs in two passes. KEY_PATTERN never matches a key containing ':', so "{input:1,3}"
	 * survives the first pass and is resolved from outputNames in the second. {name} and {1}
	 * become OUTPUT_PLACEHOLDER, which getWorkflowOutputPath later swaps for the real name.
	 * {input} and {2} become the input name.
	 */
	public static String formatOutputPattern(final String pattern, final String userName, final String inputName, final List<String> outputNames) {
		return replaceAdvancedInputParameters(filenamePatternReplace(pattern,
				new ParameterReplacement(USER_KEY, userName),
				new ParameterReplacement(NAME_KEY, 1, OUTPUT_PLACEHOLDER),
				new ParameterReplacement(INPUT_KEY, 2, Null.valueOf(inputName))
				), outputNames, Null.valueOf(inputName));
	}

	public static String filenamePatternReplace(final String pattern, final ParameterReplacement... replacements) {
		final Map<String, String> map = buildReplacementMap(replacements);
		return replaceParameters(pattern, map);
	}

	/**
	 * Constant and date keys go in first and caller replacements last. Because fillIntoMap rejects
	 * duplicates, passing {host}, {year}, or two replacements with the same key or {n} alias
	 * throws IllegalStateException. The date keys are computed fresh on every call.
	 */
	private static Map<String, String> buildReplacementMap(final ParameterReplacement[] replacements) {
		final Map<String, String> map = new HashMap<String, String>();
		map.putAll(CONSTANT_REPLACEMENTS);

		Locale locale = Locale.US;
		Calendar calendar = Calendar.getInstance();
		// "%4d" pads with spaces, not zeros.
		map.put(YEAR_KEY, String.format(locale, "%4d", calendar.get(Calendar.YEAR)));
		// Calendar.MONTH is zero-based, so January is stored as "01", not "00".
		map.put(MONTH_KEY, String.format(locale, "%02d", calendar.get(Calendar.MONTH) + 1));
		map.put(DAY_KEY, String.format(locale, "%02d", calendar.get(Calendar.DAY_OF_MONTH)));
		map.put(HOUR_KEY, String.format(locale, "%02d", calendar.get(Calendar.HOUR_OF_DAY)));
		map.put(MINUTE_KEY, String.format(locale, "%02d", calendar.get(Calendar.MINUTE)));
		map.put(SECOND_KEY, String.format(locale, "%02d", calendar.get(Calendar.SECOND)));

		for (ParameterReplacement pr : replacements) {
			pr.fillIntoMap(map);
		}

		// Keys must be lowercase with braces. ParameterReplacement lowercases its key, and the
		// constant keys are already lowercase.
		assert areLowercaseWithBraces(map.keySet());
		return map;
	}

	/**
	 * Always returns true so it can sit inside an assert. The inner assert reports the offending
	 * key, and neither check runs unless assertions are enabled.
	 */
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

				// quoteReplacement keeps '$' and '\' in input names literal instead of treating
				// them as group references.
				matcher.appendReplacement(replacedPattern, Matcher.quoteReplacement(replacement));
			} while (matcher.find());

			matcher.appendTail(replacedPattern);
			return replacedPattern.toString();
		}

		return unsubstitutedPattern;
	}

	/* package */ static String replaceParameters(final String unsubstitutedString, final Map<String, String> keyToReplacement) {

		// The lookup lowercases the matched key, so "{NAME}" is replaced like "{name}". Keys with
		// no replacement are logged and left verbatim in the output.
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
				// quoteReplacement keeps '$' and '\' in replacement values literal.
				m.appendReplacement(retvalBuilder, Matcher.quoteReplacement(repl2));
			} while (m.find());
			m.appendTail(retvalBuilder);

			return retvalBuilder.toString();
		} else {
			return unsubstitutedString;
		}
	}


	/**
	 * @param classes
	 * @throws ClassNotFoundException
	 */
	public static Class<?>[] asClasses(List<String> classes) throws ClassNotFoundException {
		// Unlike resolveTypeFilters, this fails with ClassNotFoundException on the first name that
		// cannot be loaded.
		Class<?>[] c = new Class[classes.size()];
		int i = 0;
		for (String string : classes) {
			c[i++] = asType(string);
		}
		return c;
	}

	/**
	 * @param classes
	 * @throws ClassNotFoundException
	 */
	public static List<Class<?>> asListClasses(List<String> classes) throws ClassNotFoundException {
		// The returned list is fixed-size.
		return Arrays.asList(asClasses(classes));
	}

	/**
	 * Checks if the output is a copy: the connection goes from a modifying output into a workflow output
	 * and its source has more than one connection.
	 *
	 * @param workflow
	 * @param connection
	 */
	public static boolean isCopyOutput(Workflow workflow, WorkflowConnection connection) {
		// True only when all of the following hold: the target is a workflow output, the output
		// handler is modifying, and the source feeds more than one connection.
		return (connection != null &&
				connection.getOutputReference() != null &&
				isOutputAction(connection.getTarget()) &&
				connection.getOutputReference().isModifying() &&
				WorkflowTool.findConnectionForSource(workflow, connection.getSource(), null).size() > 1);
	}

	/**
	 * Checks whether the class key is that of a workflow input or output
	 * @param classKey
	 * @return <code>true</code> if it is an input or output class key
	 */
	public static boolean isInputOrOutputAction(String classKey) {
		return isInputAction(classKey) || isOutputAction(classKey);
	}

	/**
	 * Get the class fitting the passed type.
	 * @param type
	 * @throws ClassNotFoundException
	 */
	public static Class<?> asType(String type) throws ClassNotFoundException {
		// Loads and initializes the class through the plugin class loader, so classes from plugins
		// resolve as well.
		return Class.forName(type, true, ApplicationContext.PLUGIN_CLASS_LOADER);
	}

	/**
	 * Evaluates the given output name and output pattern and getting a path element and a name.
	 * @param outputName a name (without ending)
	 * @param outputPattern a pattern containing the output placeholder, optionally starting with a path
	 * @return The path and name if present
	 */
	public static WorkflowOutputPath getWorkflowOutputPath(String outputName, String outputPattern) {
		// The pattern's output placeholder is replaced by the name first. Backslashes then become
		// "_" so they can never act as folder separators, and trailing whitespace is dropped. Only
		// a result starting with "/" is split into folder and name. For example, name "sample" in
		// pattern "/Results  /#==##==##==##==#-trimmed" gives folder "Results" and name
		// "sample-trimmed". Without a leading "/", the whole result is the name and there is no
		// folder.
		String resultingOutputName = outputPattern.replace(OUTPUT_PLACEHOLDER, outputName);
		resultingOutputName = resultingOutputName.replace("\\", OUTPUT_PATH_ESCAPE);
		resultingOutputName = InvalidCharacterEscaper.escape(resultingOutputName).stripTrailing();
		Path parentPath;
		String objectName;
		try {
			if (resultingOutputName.startsWith("/")) {
				// Spaces directly before a slash are removed, so "/My Data  /out" becomes "/My
				// Data/out".
				resultingOutputName = resultingOutputName.replaceAll("[ ]+/", "/");
				Path path = Path.of(resultingOutputName);
				// Normalizing and relativizing against the root gives a rootless path. For
				// example, "/a/b/../c/x" becomes "a/c/x", with parent "a/c" and file name "x". A
				// result such as "/x" has no parent, so no folder is set.
				Path relativePath = path.getRoot().relativize(path.normalize());
				parentPath = relativePath.getParent();
				objectName = relativePath.getFileName().toString();
			} else {
				parentPath = null;
				objectName = resultingOutputName;
			}
		} catch (InvalidPathException e) {
			LOGGER.warn("Invalid path, falling back to no folder and filename " + resultingOutputName, e);
			parentPath = null;
			objectName = resultingOutputName;
		}
		// unescape filename
		String unescapedObjectName = InvalidCharacterEscaper.unescape(objectName);
		// replace escapes in each path element
		Path replacedEscapedParentPath;
		if (parentPath != null) {
			int count = parentPath.getNameCount();
			if (count > 0) {
				// Folder elements get their escapes replaced by "_", while the object name is
				// unescaped instead. Each element is handled separately so the separators between
				// them are never touched.
				String head = InvalidCharacterEscaper.replaceEscapes(parentPath.getName(0).toString(), OUTPUT_PATH_ESCAPE);
				String[] tail = new String[count - 1];
				for (int i = 1; i < count; i++) {
					tail[i-1] = InvalidCharacterEscaper.replaceEscapes(parentPath.getName(i).toString(), OUTPUT_PATH_ESCAPE);
				}
				replacedEscapedParentPath = Path.of(head, tail);
			}
			else {
				replacedEscapedParentPath =  parentPath;
			}
		}
		else {
			replacedEscapedParentPath = null;
		}
		WorkflowOutputPath result = new WorkflowOutputPath(Optional.ofNullable(replacedEscapedParentPath), unescapedObjectName);
		return result;
	}

	/**
	 * Clones the history from all input objects to be added to the target
	 *
	 * @param target
	 * @param sources
	 */
	public static synchronized void cloneHistoryFromInputObjects(ClcObject target, Collection<ClcObject> sources, com.zalvevio.api.base.math.misc.Predicate<ClcObject> originalInputPredicate) {
		// Runs synchronized on the class, so concurrent history merges are serialized. Entries are
		// collected in a set, so an entry shared by several sources is kept once.
		Set<HistoryEntry> newObjectHistoryEntries = CreateSet.of();
		newObjectHistoryEntries.addAll(target.getHistory().getEntries());

		for (ClcObject source : sources) {
			// The target itself and objects accepted by the predicate contribute no history.
			if (source != target && !originalInputPredicate.isSatisfiedBy(source)) {
				// References to this source are removed from the entries gathered so far, before
				// its own entries are added. Its own entries therefore keep their references.
				removeReferredObject(newObjectHistoryEntries, source);
				newObjectHistoryEntries.addAll(source.getHistory().getEntries());
			}
		}

		List<HistoryEntry> sortedElements = CreateList.from(newObjectHistoryEntries);
		// The set has no defined order, so the entries are sorted using HistoryEntry's natural
		// ordering before being stored.
		Collections.sort(sortedElements);
		target.getHistory().setEntries(sortedElements);
	}

	/**
	 * Removes a referred object
	 *
	 * @param newObjectHistoryEntries
	 * @param referredObject
	 */
	private static void removeReferredObject(Collection<HistoryEntry> newObjectHistoryEntries, ClcObject referredObject) {
		for (HistoryEntry historyEntry : newObjectHistoryEntries) {
			historyEntry.removeReferredObject(referredObject);
		}
	}

	/**
	 * Adds the workflow annotations
	 *
	 */
	public static void addWorkflowAnnotations(ClcObject clcObject, Workflow workflow) {
		addWorkflowAnnotations(clcObject, workflow, workflow.getName());
	}

	/**
	 * Adds the workflow annotations
	 *
	 * @param clcObject
	 * @param workflow
	 * @param workflowName
	 */
	public static void addWorkflowAnnotations(ClcObject clcObject, Workflow workflow, String workflowName) {
		clcObject.addAnnotation(WORKFLOW_ID, workflow.getUniqueId());
		clcObject.addAnnotation(WORKFLOW_NAME, workflowName);
		clcObject.addAnnotation(WORKFLOW_VERSION, workflow.getVersion());
		String buildId = workflow.getBuildId();
		// The build id annotation is added only when the workflow has a non-empty build id.
		if (!Null.isEmpty(buildId)) {
			clcObject.addAnnotation(WORKFLOW_BUILD_ID, buildId);
		}
	}

	/**
	 * Checks for a workflow input
	 * @param element
	 * @return <code>true</code> if the element is a workflow input
	 */
	public static boolean isInputAction(Identifiable element) {
		return element != null && isInputAction(element.getClassKey());
	}

	/**
	 * Checks for a workflow input
	 * @param classKey
	 * @return <code>true</code> if the class key is that of a workflow input
	 */
	public static boolean isInputAction(String classKey) {
		// This is a prefix match. It is true for both WORKFLOW_INPUT_CLASSKEY and
		// CONFIGURED_WORKFLOW_INPUT_CLASSKEY, since the latter starts with the former.
		return StringTools.isNotEmpty(classKey) && classKey.startsWith(WORKFLOW_INPUT_CLASSKEY);
	}

	/**
	 * Checks for the iterate action
	 * @param element
	 * @return <code>true</code> if the element is a iterate action
	 */
	public static boolean isIterateAction(Identifiable element)
	{
		return element != null && isIterateAction(element.getClassKey());
	}

	/**
	 * Checks for the iterate action
	 * @param classKey
	 * @return <code>true</code> if the class key is that of a iterate action
	 */
	public static boolean isIterateAction(String classKey)
	{
		return "workflow_control_iterate".equals(classKey);
	}

	/**
	 * Checks for a control action
	 * @param element
	 * @return <code>true</code> if the element is a control action
	 */
	public static boolean isControlAction(Identifiable element)
	{
		return element != null && isControlAction(element.getClassKey());
	}

	/**
	 * Checks for a control action
	 * @param classKey
	 * @return <code>true</code> if the class key is that of a control action
	 */
	public static boolean isControlAction(String classKey)
	{
		return "workflow_control_iterate".equals(classKey) || "workflow_control_collect".equals(classKey)
				|| "workflow_control_distribute".equals(classKey);
	}

	/**
	 * Checks for a collect action
	 * @param element
	 * @return <code>true</code> if the element is a collect action
	 */
	public static boolean isCollectAction(Identifiable element)
	{
		return element != null && isCollectAction(element.getClassKey());
	}

	/**
	 * Checks for a collect action
	 * @param classKey
	 * @return <code>true</code> if the class key is that of a collect or distribute action
	 */
	public static boolean isCollectAction(String classKey)
	{
		// True for distribute as well as collect.
		return "workflow_control_collect".equals(classKey) || "workflow_control_distribute".equals(classKey);
	}

	/**
	 * Checks for a workflow output
	 * @param element
	 * @return <code>true</code> if the element is a workflow output
	 */
	public static boolean isOutputAction(Identifiable element) {
		return element != null && isOutputAction(element.getClassKey());
	}

	/**
	 * Checks for a workflow output
	 * @param classKey
	 * @return <code>true</code> if the class key is that of a workflow output
	 */
	public static boolean isOutputAction(String classKey) {
		// This is a prefix match on WORKFLOW_OUTPUT_CLASS_KEY, so any class key extending it also
		// counts as an output.
		return StringTools.isNotEmpty(classKey) && classKey.startsWith(WORKFLOW_OUTPUT_CLASS_KEY);
	}

	/**
	 * Check if a specific algo can be handled by the workflow
	 *
	 * @param algo
	 * @return <code>true</code> if the action can be handled in the workflow
	 */
	public static boolean isWorkflowEnabled(Algo algo){
		return isWorkflowEnabled(algo, null);
	}

	/**
	 * Check if a specific algo can be handled by the workflow
	 *
	 * @param algo
	 * @return <code>true</code> if the action can be handled in the workflow
	 */
	public static boolean isWorkflowEnabled(Algo algo, String actionKey){
		// Results are cached per algo class key. Once a class key has an entry, later calls return
		// that entry whatever action key they pass. A null algo is cached under the action key
		// instead.
		if (algo == null){
			WORKFLOW_ENABLE_CACHE.put(actionKey, false);
			return false;
		}

		String classKey = algo.getClassKey();
		if (WORKFLOW_ENABLE_CACHE.containsKey(classKey)) {
			return WORKFLOW_ENABLE_CACHE.get(classKey);
		}

		// Workflow input and output action keys are always enabled. This check runs after the
		// cache lookup, so an earlier cached result for the same class key takes precedence.
		if (WorkflowBaseTool.isInputOrOutputAction(actionKey)) {
			WORKFLOW_ENABLE_CACHE.put(classKey, true);
			return true;
		}

		// Only handle actions with channels
		if ((algo.getInputChannels().size() > 0 || algo.getOutputChannels().size() > 0) || algo instanceof DynamicChannelAlgo) {
			// An action key that does not allow locking is enabled without inspecting the algo's
			// parameters.
			if (actionKey != null && !WorkflowLockingFacade.getInstance().allowsLocking(actionKey)) {
				WORKFLOW_ENABLE_CACHE.put(classKey, true);
				return true;
			}
			// get the default algoparameters
			AlgoParameters parameters = algo.createNewDefaultParameterObject();
			// This replaces the algo's current parameters with its defaults as a side effect of
			// the check.
			algo.setParameters(parameters);
			Collection<? extends AlgoParametersInterpreter> interpreters = algo.getInterpreters(parameters);

			// An algo whose default parameters are empty needs no interpreters and is enabled.
			if (parameters.asMap().isEmpty()) {
				WORKFLOW_ENABLE_CACHE.put(classKey, true);
				return true;
			}

			if (interpreters.isEmpty()) {
				ClcLogger.Workflow.warn("Action " + classKey + " defines a wizard with parameters, but its algo does not return the AlgoParametersInterpreter");
				WORKFLOW_ENABLE_CACHE.put(classKey, false);
				return false;
			}
			// Only handle those based on interpreters
			if (interpreters.isEmpty()) {
				WORKFLOW_ENABLE_CACHE.put(classKey, true);
				return true;
			}
			// Make sure all the interpreters have been implemented properly
			boolean keysAreAccessible = satisfyAllNonEmpty(interpreters, new com.zalvevio.api.base.math.misc.Predicate<AlgoParametersInterpreter>() {

				@Override
				public boolean isSatisfiedBy(AlgoParametersInterpreter t) {
					return t.getKeyObjects().size() > 0;
				}
			});
			if(!keysAreAccessible){
				ClcLogger.Workflow.warn("Action " + classKey + " has AlgoParametersInterpreter which dont implement getKeyObjects()");
			}
			WORKFLOW_ENABLE_CACHE.put(classKey, keysAreAccessible);
			return keysAreAccessible;
		}
		WORKFLOW_ENABLE_CACHE.put(classKey, false);
		return false;
	}

	public static final class WorkflowOutputPath implements Named {
		private final String name;
		private final Optional<Path> path;

		public WorkflowOutputPath(Optional<Path> path, String name) {
			this.name = name;
			this.path = path;
		}

		@Override
		public String getName() {
			return this.name;
		}

		public Optional<Path> getPath() {
			return this.path;
		}

		@Override
		public String toString() {
			// Path separators are shown as "/" on every platform. For example, folder "a\b" with
			// name "x" prints as "a/b/x".
			return this.path.map(p -> p.toString().replace("\\", "/") + "/" + this.name).orElse(this.name);
		}
	}

	private static class InputTemplatePlugin implements ClcPlugin {

		@Override
		public String getName()
		{
			return WORKFLOW_INPUT_NAME;
		}

		@Override
		public String getClassKey() {
			return WORKFLOW_INPUT_CLASSKEY;
		}

		public double getVersion() {
			return 1;
		}

	}

	private static class ConfiguredInputTemplatePlugin implements ClcPlugin {

		@Override
		public String getName()
		{
			return CONFIGURED_WORKFLOW_INPUT_NAME;
		}

		@Override
		public String getClassKey() {
			return CONFIGURED_WORKFLOW_INPUT_CLASSKEY;
		}

		public double getVersion() {
			return 1;
		}

	}

	private static class OutputTemplatePlugin implements ClcPlugin {

		@Override
		public String getName()
		{
			return WORKFLOW_OUTPUT_NAME;
		}

		@Override
		public String getClassKey() {
			return WORKFLOW_OUTPUT_CLASS_KEY;
		}

		public double getVersion() {
			return 1;
		}

	}

	/**
	 * Provides {@code false} if
	 * {@link com.zalvevio.api.clc.baseimplementation.ClcClassesRegistryFactory#isAvailable()} returns {@code false}.
	 *
	 * @return {@code true} if
	 *         {@link com.zalvevio.api.clc.baseimplementation.ClcClassesRegistryFactory#isAvailable()} returns {@code true}.
	 */
	public static boolean isTryResolveToCommonSubType() {
		return ClcClassesRegistryFactory.isAvailable();
	}

	private static class OutputPlaceholderOutputNameFormatContributor extends AbstractOutputNameFormatContributor {
		/**
		 * Maps the "{name}" and numeric 1 placeholders to OUTPUT_PLACEHOLDER. The marker survives
		 * pattern formatting, and getWorkflowOutputPath later replaces it with the actual output
		 * name.
		 */
		public static final OutputPlaceholderOutputNameFormatContributor INSTANCE = new OutputPlaceholderOutputNameFormatContributor();

		@Override
		public String getReplacement(String tokenString) throws UnsupportedOperationException {
			return OUTPUT_PLACEHOLDER;
		}

		@Override
		public String getStringPlaceholder() {
			return "{name}";
		}

		@Override
		public int getNumericPlaceholder() {
			return 1;
		}
	}

	public static final FileFilter WORKFLOW_PLUGIN_FILTER = new WorkflowFileFilter(WORKFLOW_FILE_EXTENSION);

	public static final FileFilter WORKFLOW_ICON_FILE_FILTER = new WorkflowFileFilter(".png", ".gif");

	public static final String WML_EXTENSION = ".wml";

	public static final String EXTERNAL_APPLICATION_CONFIGURATION_FILE_NAME = "CLCServerConfigurationTemplate.xml";

	public static final String BUNDLED_EXTERNAL_FILES = "bundled-external-files";


	public static final FileFilter WORKFLOW_FILE_FILTER = new WorkflowFileFilter(WML_EXTENSION);

	private static class WorkflowFileFilter implements FileFilter {

		private final List<String> extensions;

		protected WorkflowFileFilter(String... extensions) {
			this.extensions = Arrays.asList(extensions);
		}

		@Override
		public boolean accept(final File pathname) {

			// Directories are rejected. Extensions are compared against the lower-cased file name,
			// so they must be given in lower case.
			if (!pathname.isFile()) {
				return false;
			}

			return IterableTools.satisfyAny(extensions, new com.zalvevio.api.base.math.misc.Predicate<String>()
			{
				@Override
				public boolean isSatisfiedBy(String t) {
					return pathname.getName().toLowerCase().endsWith(t);
				}
			});
		}

	}


	public static boolean hasBundledData(File file) {
		try {
			ZipInputStream zin = new ZipInputStream(new FileInputStream(file));
			try {
				ZipEntry e;
				while ((e = zin.getNextEntry()) != null) {
					// This is a prefix match. Any entry name beginning with "bundled" counts,
					// including one under BUNDLED_EXTERNAL_FILES.
					if(e.getName().startsWith(BUNDLED_EXPORT_FOLDER)){
						return true;
					}
				}
			} finally {
				zin.close();
			}
		} catch (IOException e1) {
			LOGGER.error("", e1);
		}
		return false;
	}

	public static Properties readWorkflowProperties(File file) {
		try {
			// A missing or unreadable file gives an empty Properties object, never null.
			if (file.exists()) {
				return IOUtil.readProperties(file);
			}
		} catch (IOException e) {
			ClcLogger.Workflow.error("Failed to read properties file", e);
		}
		return new Properties();
	}

	public static String getChannelClassKey(Key<?> key) {
		return key.getUniqueKey();
	}

	/**
	 * Workflow ParameterReplacement class defining a pair of key and value for file name replacements. The allowable
	 * key patterns are defined in KEY_PATTERN.
	 */
	public static final class ParameterReplacement {

		final String key;

		// alias for key. This class supports renaming keys to numbered {N} keys, so named
		// keys can also be used in {n} fashion.
		final String keyAlias;

		final String value;

		/**
		 * The key must match KEY_PATTERN, letters, digits or _ inside braces, and is stored
		 * lowercased. The value must not be null.
		 */
		public ParameterReplacement(final String key, final String value) {
			validateArguments(key, value);
			this.key = key.toLowerCase(Locale.US);
			this.keyAlias = null;
			this.value = value;
		}

		/**
		 * n must be at least 1. For n = 2 the value is also registered under "{2}".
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
			if (!KEY_PATTERN.matcher(key).matches()) {
				throw new IllegalArgumentException(
						"Key must be letters, digits and _ (at least 1 char) enclosed in { and }, was " + key);
			}
			if (value == null) {
				throw new NullPointerException("null value");
			}
		}

		/**
		 * Throws if the key or its alias is already present, so no replacement silently overwrites
		 * another.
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
}
