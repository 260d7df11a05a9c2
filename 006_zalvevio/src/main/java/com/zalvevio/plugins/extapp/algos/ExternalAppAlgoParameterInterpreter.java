/*
 * Turns the command-line argument definitions of an external-application command reference into
 * algorithm parameter keys, and later writes the key values back into those arguments. The
 * constructor builds every key once through populateKeyContainer. It records in keyUserArgList
 * which argument each key came from, and in booleanCompounds which boolean key governs each
 * compound sub-key. updateCommandReference then copies the current key values into the arguments.
 * The key checker from createKeyChecker uses booleanCompounds to enable or disable sub-keys. Group
 * placement depends on loop order: a linked parameter joins its target's group only if that target
 * argument was processed earlier.
 */
package com.zalvevio.plugins.extapp.algos;

import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.TokenKey;
import com.zalvevio.api.base.algorithm.parameter.keys.TokenKeyBuilder;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clientserver.services.serialization.BeanCloner;
import com.zalvevio.api.clientserver.transformation.ExternalAppAlgoTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.server.transformation.ClientAlgoParameterTransformer;
import com.zalvevio.client.thin.model.ThinBinaryData;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.algo.parameter.ParameterGroupBean;
import com.zalvevio.client.thin.model.command.clexe.CommandLineExecuterParameters;
import com.zalvevio.client.thin.model.command.clexe.types.TypeAlgoCommand;
import com.zalvevio.client.thin.model.command.clexe.types.TypeBinaryObject;
import com.zalvevio.client.thin.model.command.clexe.types.TypeBoolean;
import com.zalvevio.client.thin.model.command.clexe.types.TypeBooleanCompound;
import com.zalvevio.client.thin.model.command.clexe.types.TypeCsvEnum;
import com.zalvevio.client.thin.model.command.clexe.types.TypeDouble;
import com.zalvevio.client.thin.model.command.clexe.types.TypeExportCommandOutput;
import com.zalvevio.client.thin.model.command.clexe.types.TypeInteger;
import com.zalvevio.client.thin.model.command.clexe.types.TypeSafeFile;
import com.zalvevio.client.thin.model.command.clexe.types.TypeString;
import com.zalvevio.client.thin.model.command.clexe.types.UserClArg;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class ExternalAppAlgoParameterInterpreter extends AlgoParametersInterpreter {
	
	/**
	 * Maps a user argument id to the top-level group created for it. Filled by the context-free
	 * branch of userArgToKey and read by updateParameterGroupFromContext.
	 */
	private final Map<String, ParameterGroup> mainUserParamGroups;
	private final KeyContainer container;
	private final ServerCommandReference ref;
	private final ApplicationContext applicationContext;
	/**
	 * Key to the argument it was built from. For a boolean compound, both the boolean key and each
	 * sub-key have entries. Being a HashMap, its iteration order in updateCommandReference is
	 * unspecified.
	 */
	private final Map<Key<?>, UserClArg> keyUserArgList = new HashMap<>();
	/**
	 * Sub-key to the boolean key that switches it on or off.
	 */
	private final Map<Key<?>, BooleanKey> booleanCompounds = new HashMap<>();
	
	public ExternalAppAlgoParameterInterpreter(AlgoParameters parameters, ServerCommandReference ref, ApplicationContext applicationContext) {
		super(parameters);
		this.ref = ref;
		this.applicationContext = applicationContext;
		// Must be assigned before populateKeyContainer runs, because key creation writes into this
		// map.
		this.mainUserParamGroups = new HashMap<>();
		this.container = new KeyContainer();
		populateKeyContainer();
	}
	
	public void setToDefault() {
		this.container.setToDefault();
	}
	
	public String getClassKey() {
		// Appending the reference id gives each command reference its own class key.
		return "ExternalAppWfAlgoParameterInterpreter$" + ref.getId();
	}
	
	public Collection<Key<?>> getKeyObjects() {
		return this.container.getKeys();
	}
	
	public Set<String> getKeys() {
		return this.container.getKeySet();
	}
	
	/**
	 * Pushes every key's current value into its argument. An IOException while resolving a file
	 * key's path surfaces as IllegalArgumentException.
	 */
	public void updateCommandReference() throws IllegalArgumentException {
		for (Map.Entry<Key<?>, UserClArg> keyUserArg : keyUserArgList.entrySet()) {
			updateUserArg(keyUserArg.getValue(), keyUserArg.getKey());
		}
	}
	
	private void updateUserArg(UserClArg userArg, Key<?> key) throws IllegalArgumentException {
		
		// The casts rely on each key having the type that matches its argument's type, as
		// userArgToKey or the parameter transformer created it.
		switch (userArg.getArgumentType()) {
			case TYPE_BINARY_OBJECT:
				try {
					final File file = ((FileKey) key).getFile();
					// A null file leaves the argument's existing value untouched.
					if (file != null) {
						final ThinBinaryData replacementParameter = new ThinBinaryData();
						// getCanonicalPath can throw IOException. The catch below wraps it and
						// keeps it as the cause.
						final String path = file.getCanonicalPath();
						replacementParameter.setDataName(file.getName());
						replacementParameter.setLocalFilePath(path);
						((TypeBinaryObject) userArg).setValue(replacementParameter);
					}
					break;
				} catch (IOException e) {
					throw (IllegalArgumentException) new IllegalArgumentException("Unable to resolve file: " + e.getMessage()).initCause(e);
				}
			case TYPE_BOOLEAN:
				((TypeBoolean) userArg).setEnabled((Boolean) ((BooleanKey) key).get());
				break;
			case TYPE_BOOLEAN_COMPOUND:
				((TypeBooleanCompound) userArg).setEnabled((Boolean) ((BooleanKey) key).get());
				break;
			case TYPE_CSV_ENUM:
				((TypeCsvEnum) userArg).setValue((String) ((TokenKey) key).get());
				break;
			case TYPE_DOUBLE:
				((TypeDouble) userArg).setDoubleValue((Double) ((DoubleKey) key).get());
				break;
			case TYPE_EXPORT_COMMAND_OUTPUT:
				// Each selected bean becomes a name/URL parameter, in the key's order.
				final List<ClcUrlBean> urlBeans = ((ClcObjectKey) key).getAll();
				final List<ClcUrlParameter> urlParameters = new ArrayList<>(urlBeans.size());
				for (ClcUrlBean urlBean : urlBeans) {
					urlParameters.add(new ClcUrlParameter(urlBean.getName(), urlBean.getUrl()));
				}
				((TypeExportCommandOutput) userArg).setExportCmdInputclcRefs(urlParameters);
				break;
			case TYPE_INTEGER:
				((TypeInteger) userArg).setIntegerValue((Integer) ((IntegerKey) key).get());
				break;
			case TYPE_SAFE_FILE:
				// Same conversion as the export case, applied to a file key's selections.
				final List<ClcUrlBean> urlBeans2 = ((FileKey) key).getAll();
				final List<ClcUrlParameter> urlParameters2 = new ArrayList<>(urlBeans2.size());
				for (ClcUrlBean urlBean : urlBeans2) {
					urlParameters2.add(new ClcUrlParameter(urlBean.getName(), urlBean.getUrl()));
				}
				((TypeSafeFile) userArg).setClcUrlParameters(urlParameters2);
				break;
			case TYPE_STRING:
				((TypeString) userArg).setValue((String) ((StringKey) key).get());
				break;
			// Argument types not listed here, such as post-process commands, receive no value.
			default:
				break;
		}
	}
	
	/**
	 * A key listed in booleanCompounds is enabled exactly when its controlling boolean key holds
	 * true. Every other key is always enabled. validate accepts everything.
	 */
	public KeyChecker createKeyChecker(ApplicationContext applicationContext) {
		return new CachingKeyChecker(this.getAlgoParameters()) {
			public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {
				final BooleanKey booleanCompoundKey = ExternalAppAlgoParameterInterpreter.this.booleanCompounds.get(key);
				if (booleanCompoundKey != null) {
					return (Boolean) booleanCompoundKey.get();
				} else {
					return true;
				}
			}
			
			public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity) throws InterruptedException {
			}
		};
	}
	
	/**
	 * Builds all keys in a fixed order. First come the command's ordered arguments, then
	 * post-process commands, then the other post-process-only arguments. Each resulting key is
	 * registered in the container and in keyUserArgList.
	 */
	private void populateKeyContainer() {
		final CommandLineExecuterParameters params = (CommandLineExecuterParameters) this.ref.getCommandParameters();
		final Map<String, ExternalAppAlgoTools.AlgoParameterContext> userArgIdAlgoParamMap = ExternalAppAlgoTools.createUserArgIdAlgoParamMap(params);
		final List<UserClArg> userArgumentsOrdered = ExternalAppAlgoTools.getUserArgsCommandOrdered(params);
		// Collectors.toMap throws IllegalStateException on a duplicate id. The map is built before
		// post-process arguments are appended, so it holds only the primary arguments.
		final Map<String, UserClArg> primaryUserArgMap = userArgumentsOrdered.stream().collect(Collectors.toMap(UserClArg::getId, u -> u));
		final List<UserClArg> postProcessParams = params.getUserArgumentsForPostProcessingOnly();
		
		// Post-process command arguments are split from the rest so that commands come first after
		// the primary arguments.
		final List<UserClArg> userCreatedPostProcessParameters = postProcessParams.stream().filter(p -> p instanceof TypeAlgoCommand).toList();
		final List<UserClArg> derivedUnlockedPostProcessParameters = postProcessParams.stream().filter(p -> !(p instanceof TypeAlgoCommand)).toList();
		// Appends to the list returned by getUserArgsCommandOrdered, which must therefore be
		// modifiable.
		userArgumentsOrdered.addAll(userCreatedPostProcessParameters);
		userArgumentsOrdered.addAll(derivedUnlockedPostProcessParameters);
		// Ids of arguments that some algorithm parameter is linked to. Only these get their own
		// top-level group.
		final Set<String> userArgIDsWithLinkedParams = userArgIdAlgoParamMap.values().stream().map(apc -> apc.mappedToUserArg.getId()).collect(Collectors.toSet());
		for (UserClArg arg : userArgumentsOrdered) {
			final ExternalAppAlgoTools.AlgoParameterContext algoParameterContext = userArgIdAlgoParamMap.get(arg.getId());
			// A compound boolean yields several pairs: the boolean key first, then its sub-keys.
			final List<Pair<Key<?>, UserClArg>> userArgKeys = userArgToKey(arg, algoParameterContext, primaryUserArgMap, userArgIDsWithLinkedParams);
			for (Pair<Key<?>, UserClArg> key : userArgKeys) {
				this.container.addKeys(new Key[]{key.left()});
				this.keyUserArgList.put(key.left(), key.right());
			}
		}
	}
	
	private List<Pair<Key<?>, UserClArg>> userArgToKey(UserClArg arg, ExternalAppAlgoTools.AlgoParameterContext algoParameterContext, Map<String, UserClArg> primaryUserArgMap, Set<String> userArgIDsWithLinkedParams) {
		// With no parameter context, the argument gets its own group. Example: a post-process
		// command named Trim, linked to a primary argument displayed as Reads, gets the title
		// "Post process Trim. Linked to: Reads".
		if (algoParameterContext == null) {
			String subGroupName, superGroupName;
			if (arg instanceof TypeAlgoCommand tac) {
				final ServerCommandReference cmd = tac.getPostProcessCommandDefaultParameters();
				subGroupName = cmd == null ? "" : cmd.getName();
				final String linkedToDescripton = getLinkedToDescription(tac, primaryUserArgMap);
				superGroupName = "Post process " + subGroupName + linkedToDescripton;
			} else {
				subGroupName = arg.getDisplayName();
				superGroupName = "Input " + arg.getDisplayName();
			}
			final ParameterGroup superGroup;
			final String userArgId = arg.getId();
			if (userArgIDsWithLinkedParams.contains(userArgId)) {
				superGroup = ParameterGroup.topLevel(userArgId, superGroupName);
			} else {
				// Arguments nobody links to share one top-level group for the whole command, each
				// under a "Main" subgroup.
				subGroupName = "Main";
				superGroup = ParameterGroup.topLevel("External Application Main Parameters ", ref.getName() + " parameters");
				
			}
			final ParameterGroup mainParamGroup = ParameterGroup.childOf(superGroup, subGroupName);
			
			// The super group is recorded even when it is the shared main group, so linked
			// parameters can find it later.
			mainUserParamGroups.put(userArgId, superGroup);
			return this.userArgToKey(arg, mainParamGroup, "");
		}
		// With a context, the key comes from the context's algorithm parameter bean. Option and
		// group are set on the bean returned by BeanCloner.beanClone, not on the context's own
		// bean.
		String userArgId = arg.getId();
		final String option = createOptionFrom(userArgId);
		final AlgoParameterBean algoParameterBeanCopy = BeanCloner.beanClone(algoParameterContext.algoParameterBean);
		algoParameterBeanCopy.setOption(option);
		updateParameterGroupFromContext(algoParameterBeanCopy, algoParameterContext);
		// The key id comes from getUniqueKey applied to the argument id.
		final Key<?> key = ClientAlgoParameterTransformer.createInternalAlgoParameterKeyFrom(this.getAlgoParameters(), this.getUniqueKey(userArgId), algoParameterBeanCopy);
		final List<Pair<Key<?>, UserClArg>> keyList = new ArrayList<>(1);
		keyList.add(Pair.of(key, arg));
		return keyList;
	}
	
	/**
	 * Lists the display names of the primary arguments this command is linked to. Example: linked
	 * ids for A and B give ". Linked to: A, B". Ids that are not primary arguments are skipped.
	 * With none left, the result is "". Name order follows the linked-id map's key order.
	 */
	private String getLinkedToDescription(TypeAlgoCommand postProcessingCommand, Map<String, UserClArg> primaryUserArgMap) {
		String result = "";
		String delim = "";
		for (String linkedUserArgId : postProcessingCommand.getUserArgIdToPostProcessAlgoParamIdMap().keySet()) {
			final UserClArg primaryUserArg = primaryUserArgMap.get(linkedUserArgId);
			if (primaryUserArg == null) {
				continue;
			}
			result += delim + primaryUserArg.getDisplayName();
			delim = ", ";
		}
		return result.isEmpty() ? "" : ". Linked to: " + result;
	}
	
	/**
	 * Takes algoParameterBeanCopy and updates the parametergroup, its titles and the id based on apc.mappedToUserArg.
	 */
	private void updateParameterGroupFromContext(AlgoParameterBean algoParameterBeanCopy, ExternalAppAlgoTools.AlgoParameterContext apc) {
		// Titles are edited in place through the list returned by getTitles.
		final ParameterGroupBean parameterGroup = algoParameterBeanCopy.getParameterGroup();
		final UserClArg mappedToUserArg = apc.mappedToUserArg; //find user argument
		
		// If the linked-to argument has no recorded group yet, the bean's group stays as it was.
		final ParameterGroup mainParameterGroup = this.mainUserParamGroups.get(mappedToUserArg.getId());
		if (mainParameterGroup != null) {
			//make the ids match so they are put in the same parameter group (top).
			parameterGroup.setId(mainParameterGroup.getId());
			//get the titles
			List<String> titleStack = parameterGroup.getTitles();
			//remove the last secondary title
			if (titleStack.size() > 1) {
				// Example with titles [X, Y, Z], algorithm name Alg and main title T: dropping the
				// last gives [X, Y], renaming gives [X, Alg - Y], and appending gives [X, Alg - Y,
				// T]. A single title [X] is kept and becomes [Alg - X, T].
				titleStack.remove(titleStack.size() - 1);
			}
			if (!titleStack.isEmpty() && !(mappedToUserArg instanceof TypeAlgoCommand)) {
				//only modify titles of user arguments, not of post process commands.
				String groupTitle = titleStack.remove(titleStack.size() - 1);
				groupTitle = apc.algoName + " - " + groupTitle;
				titleStack.add(groupTitle);
			}
			titleStack.add(mainParameterGroup.getTitle());
		}
	}
	
	/**
	 * Builds the key or keys for one argument inside the given group. The id is the prefix plus
	 * the argument id. Example: compound c holding s yields sub-key id "c-s" and option
	 * "ext-app-c-s".
	 */
	private List<Pair<Key<?>, UserClArg>> userArgToKey(UserClArg arg, ParameterGroup group, String idPostfix) {
		final String id = idPostfix + arg.getId();
		final String option = createOptionFrom(id);
		final List<Pair<Key<?>, UserClArg>> keyList = new ArrayList<>(1);
		Key<?> key = null;
		// An empty description falls back to the display name.
		final String describedAs = Null.isEmpty(arg.getDescription()) ? arg.getDisplayName() : arg.getDescription();
		
		switch (arg.getArgumentType()) {
			case TYPE_BINARY_OBJECT:
				key = Keys.newFileKey(this, id)
						.labelled(arg.getDisplayName())
						.describedAs(describedAs)
						.mandatory()
						.inGroup(group)
						.withOptionKey(option)
						.done();
				break;
			case TYPE_BOOLEAN:
				key = Keys.newBooleanKey(this, id)
						.labelled(arg.getDisplayName())
						.describedAs(describedAs)
						.mandatory()
						.inGroup(group)
						.withOptionKey(option)
						.defaultsTo(((TypeBoolean) arg).isEnabled())
						.done();
				break;
			case TYPE_BOOLEAN_COMPOUND:
				// The compound's own boolean key is built like a plain boolean and added before
				// its sub-keys.
				final BooleanKey booleanKey = Keys.newBooleanKey(this, id)
						.labelled(arg.getDisplayName())
						.describedAs(describedAs)
						.mandatory()
						.inGroup(group)
						.withOptionKey(option)
						.defaultsTo(((TypeBoolean) arg).isEnabled())
						.done();
				keyList.add(Pair.of(booleanKey, arg));
				// Recurses with the compound id plus "-" as prefix. Every pair returned is then
				// bound to this boolean key.
				final List<Pair<Key<?>, UserClArg>> subkeys = userArgToKey(((TypeBooleanCompound) arg).getCompoundUserArg(), group, id + "-");
				for (Pair<Key<?>, UserClArg> subkey : subkeys) {
					booleanCompounds.put(subkey.left(), booleanKey);
				}
				keyList.addAll(subkeys);
				break;
			case TYPE_CSV_ENUM:
				// Display names and tokens are both comma-split. If the counts differ, only raw
				// tokens are offered. Otherwise a mapper shows each token's display name. Example:
				// values "a,b" and names "Alpha,Beta" show a as Alpha. The default is the first
				// token.
				final String[] descriptions = ((TypeCsvEnum) arg).getCsvEnumDisplayValues().split(",");
				final String[] tokens = ((TypeCsvEnum) arg).getCsvEnumValues().split(",");
				
				if (descriptions.length != tokens.length) {
					key = Keys.newTokenKey(this, id)
							.labelled(arg.getDisplayName())
							.describedAs(describedAs)
							.mandatory()
							.inGroup(group)
							.withOptionKey(option)
							.withTokens(tokens)
							.defaultsTo(tokens[0])
							.done();
				} else {
					Mapper<String, String> tokenToNameMapper = this.createTokenToNameMapper(tokens, descriptions);
					key = Keys.newTokenKey(this, id)
							.labelled(arg.getDisplayName())
							.describedAs(describedAs)
							.mandatory()
							.inGroup(group)
							.withOptionKey(option)
							.withDescribedTokens(tokens, tokens)
							.userFormatter(tokenToNameMapper)
							.defaultsTo(tokens[0])
							.done();
				}
				break;
			case TYPE_DOUBLE:
				key = Keys.newDoubleKey(this, id)
						.labelled(arg.getDisplayName())
						.describedAs(describedAs)
						.mandatory()
						.inGroup(group)
						.withOptionKey(option)
						.defaultsTo(((TypeDouble) arg).getDoubleValue())
						.done();
				break;
			case TYPE_EXPORT_COMMAND_OUTPUT:
				final TypeExportCommandOutput exportArg = (TypeExportCommandOutput) arg;
				final ClcObjectKeyBuilder builder = Keys.newClcObjectKey(this, id)
						.labelled(arg.getDisplayName())
						.describedAs(describedAs)
						.mandatory()
						.inGroup(group)
						.withOptionKey(option);
				
				// With a matching export plugin, the allowed types come from its default input
				// channel. Otherwise any ClcObject is accepted.
				final ExportPlugin exporter = this.applicationContext.getExportPluginManager().getExportPlugin(exportArg.getExportPluginClassKey());
				if (exporter != null) {
					InputChannel<?> channel = exporter.canExport().createDefaultInputChannel();
					builder.allowedTypes(channel.getType()).allowedTypesDescription(channel.getDescription());
				} else {
					builder.allowedTypes(ClcObject.class);
				}
				key = builder.done();
				break;
			case TYPE_INTEGER:
				key = Keys.newIntegerKey(this, id)
						.labelled(arg.getDisplayName())
						.describedAs(describedAs)
						.mandatory()
						.inGroup(group)
						.withOptionKey(option)
						.defaultsTo(((TypeInteger) arg).getIntegerValue())
						.done();
				break;
			case TYPE_SAFE_FILE:
				final List<ClcUrlParameter> defaultUrlParams = ((TypeSafeFile) arg).getClcUrlParameters();
				// Default URL parameters are converted in order into beans through createClcUrl.
				final ClcUrlBean[] defaultUrlBeans = new ClcUrlBean[defaultUrlParams.size()];
				for (int i = 0; i < defaultUrlBeans.length; i++) {
					final ClcUrlParameter url = defaultUrlParams.get(i);
					defaultUrlBeans[i] = this.pf.createClcUrl(url.getResourceName(), url.getClcUrl());
				}
				
				key = Keys.newFileKey(this, id)
						.labelled(arg.getDisplayName())
						.describedAs(describedAs)
						.mandatory()
						.inGroup(group)
						.withOptionKey(option)
						.defaultsTo(defaultUrlBeans)
						.filter(ClcFileFilter.ALL_FILES_AND_DIRECTORIES)
						.done();
				break;
			case TYPE_STRING:
				final TypeString typeString = (TypeString) arg;
				final StringKeyBuilder keyBuilder = Keys.newStringKey(this, id)
						.labelled(arg.getDisplayName())
						.describedAs(describedAs)
						.mandatory()
						.inGroup(group)
						.withOptionKey(option);
				
				final String defaultValue = typeString.getValue();
				// A null string value leaves the key with no default.
				if (defaultValue != null) {
					keyBuilder.defaultsTo(defaultValue);
				}
				key = keyBuilder.done();
				break;
			default:
				break;
		}
		
		// key stays null in the default case and in the compound case. The compound case has
		// already added its own pairs.
		if (key != null) {
			keyList.add(Pair.of(key, arg));
		}
		return keyList;
	}
	
	/**
	 * Replaces each character outside A–Z, a–z and 0–9 with a hyphen. Example: "in_file.1" becomes
	 * "ext-app-in-file-1".
	 */
	static String createOptionFrom(String userArgId) {
		return "ext-app-" + userArgId.replaceAll("[^a-zA-Z0-9]", "-");
	}
	
	private Mapper<String, String> createTokenToNameMapper(String[] tokens, String[] descriptions) {
		// LinkedHashMap keeps token order. A repeated token keeps its last description, and an
		// unknown token maps to null.
		final Map<String, String> tokenMap = new LinkedHashMap<>(tokens.length);
		for (int i = 0; i < tokens.length; i++) {
			tokenMap.put(tokens[i], descriptions[i]);
		}
		return new Mapper<String, String>() {
			@Override
			public String getMappingOf(String token) {
				return tokenMap.get(token);
			}
		};
	}
}
