/*
 * Builds the output channels of an algorithm that runs an external command-line application,
 * deriving everything from the command reference passed to the constructor. createChannels reads
 * that reference's command-line parameters in a fixed order: first the user arguments that import
 * files, then the output channels of each post-processing algorithm command, then standard output
 * and standard error. Each step builds a channel description with a display name, a description, a
 * data type and an id, and hands it to an overridable add hook. The name, version, class key and
 * parameter interpreter also come from the same name and reference.
 */
package com.zalvevio.plugins.extapp.algos;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.algovalidation.NoAlgoValidation;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.server.facade.impl.ServerFacadeImpl;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannel;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelOutput;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoOutput;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoReference;
import com.zalvevio.client.thin.model.command.clexe.CommandLineExecuterParameters;
import com.zalvevio.client.thin.model.command.clexe.types.TypeAlgoCommand;
import com.zalvevio.client.thin.model.command.clexe.types.TypeImportCommandInput;
import com.zalvevio.client.thin.model.command.clexe.types.UserArgumentType;
import com.zalvevio.client.thin.model.command.clexe.types.UserClArg;
import com.zalvevio.client.thin.model.exceptions.MaintenanceModeException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

@NoAlgoValidation
public abstract class ExternalAppBaseAlgo extends Algo
{
    /**
     * Display name supplied by the caller; getName returns it unchanged.
     */
    private final String name;
    
    /**
     * Command reference that supplies the id, version and command-line parameters, and that is
     * shared with the parameter interpreter.
     */
    private final ServerCommandReference ref;
    
    public static final ChannelDescription<ClcObject> OUTPUT_CHANNEL_DESC = new ChannelDescription("Output Data", "Output Data", ClcObject.class, "output-data");
    
    public ExternalAppBaseAlgo(final ApplicationContext applicationContext, final String name, final ServerCommandReference ref) {
        super(applicationContext);
        this.name = name;
        this.ref = ref;
    }
    
    public String getName() {
        return this.name;
    }
    
    /**
     * The key is a fixed prefix followed by the command id, so a command with id "abc" gives
     * "com.zalvevio.plugins.actions.extapp.ExternalAppWfAlgo$abc" and the key changes with each
     * command id.
     */
    public String getClassKey() {
        return "com.zalvevio.plugins.actions.extapp.ExternalAppWfAlgo$" + this.ref.getId();
    }
    
    public double getVersion() {
        return this.ref.getVersion();
    }
    
    /**
     * The interpreter gets the same command reference and application context that the channels
     * are built from.
     */
    protected AlgoParametersInterpreter getInterpreter(final AlgoParameters parameters) {
        return new ExternalAppAlgoParameterInterpreter(parameters, this.ref, this.getApplicationContext());
    }
    
    protected ServerCommandReference getCommandReference() {
        return this.ref;
    }
    
    protected final void createChannels() {
        // Assumes the reference holds command-line executer parameters; any other kind fails here
        // with a ClassCastException.
        final CommandLineExecuterParameters params = (CommandLineExecuterParameters)(Object)this.ref.getCommandParameters();
        for (final UserClArg arg : params.getUserArguments()) {
            // Only import-type arguments that name an import plugin produce a channel; all other
            // user arguments are skipped.
            if (arg.getArgumentType() == UserArgumentType.TYPE_IMPORT_COMMAND_INPUT && !((TypeImportCommandInput)(Object)arg).getImportPluginClassKey().isEmpty()) {
                // Falls back to the display name when the description is empty.
                final String describedAs = Null.isEmpty(arg.getDescription()) ? arg.getDisplayName() : arg.getDescription();
                // The type comes from ImportPluginTypeMapper, which returns ClcObject for an
                // unknown key. The channel id replaces each non-alphanumeric character with a
                // hyphen, so an argument id "out_file.1" becomes "out-file-1".
                final ChannelDescription<ClcObject> outputChannelDesc = (ChannelDescription<ClcObject>)new ChannelDescription(arg.getDisplayName(), describedAs, (Class)ImportPluginTypeMapper.getType(((TypeImportCommandInput)(Object)arg).getImportPluginClassKey()), arg.getId().replaceAll("[^a-zA-Z0-9]", "-"));
                this.addImportOutputChannel((TypeImportCommandInput)(Object)arg, outputChannelDesc);
            }
        }
        // Ids of the import-type arguments, used below to say which outputs of the external
        // application feed each post-processing step.
        final Set<String> outputFileFromCLParamNames = this.getOutputFileFromCLParamNames(params);
        final List<TypeAlgoCommand> postProcessingCommands = this.getPostProcessingCommandsFrom(params);
        for (final TypeAlgoCommand typeAlgoCommand : postProcessingCommands) {
            ServerCommandReference ppCommand = typeAlgoCommand.getPostProcessCommandDefaultParameters();
            // Only algorithm commands have output channels, so any other reference is skipped, as
            // is an output that is not an algorithm output.
            if (!(ppCommand instanceof ServerCommandAlgoReference)) {
                continue;
            }
            final ServerCommandOutput output = ((ServerCommandAlgoReference)ppCommand).getCommandOutputType();
            if (!((Object)output instanceof ServerCommandAlgoOutput)) {
                continue;
            }
            final List<ServerAlgoChannelOutput> postProcOutputChannels = ((ServerCommandAlgoOutput)(Object)output).getServerAlgoOutputChannels();
            for (final ServerAlgoChannelOutput postProcOutputChannel : postProcOutputChannels) {
                // ClcObject stays the type when the named class cannot be loaded. Passing false to
                // forName loads the class without initialising it.
                Class<?> type = ClcObject.class;
                try {
                    type = Class.forName(postProcOutputChannel.getOutputType(), false, ApplicationContext.PLUGIN_CLASS_LOADER);
                }
                catch (ClassNotFoundException ex) {}
                // The channel id is the command id followed directly by the channel class key,
                // with no separator between them.
                final String channelId = this.getWorkflowPostProcessChannelId(typeAlgoCommand, postProcOutputChannel);
                final String additionalDescription = this.getAdditionalDescription(typeAlgoCommand, outputFileFromCLParamNames);
                // The extra description names the post-processing step, and an empty multiplicity
                // string means ONE.
                final ChannelDescription outputChannelDesc2 = new ChannelDescription(postProcOutputChannel.getName(), postProcOutputChannel.getDescription() + additionalDescription, (Class)type, channelId, getMultiplicity(postProcOutputChannel.getMultiplicity()));
                this.addPostProcOutputChannel(typeAlgoCommand.getId(), (ChannelDescription<ClcObject>)outputChannelDesc2);
            }
        }
        // A standard output channel exists only when an import plugin key is configured for it;
        // standard error below follows the same rule.
        if (!params.getStandardOutImporter().getImportPluginClassKey().isEmpty()) {
            final TypeImportCommandInput stdoutImporter = params.getStandardOutImporter();
            // A forced file name, minus its extension, overrides the default channel name.
            final Optional<String> configuredNameForResultFile = this.getConfiguredNameForResultFile(stdoutImporter.getForcedFileName());
            final String importPluginClassKey = stdoutImporter.getImportPluginClassKey();
            // If this lookup gives null, the name and description helpers fall back to fixed text.
            final ImportPlugin importer = this.getApplicationContext().getImportPluginManager().getImportPlugin(this.getApplicationContext(), importPluginClassKey);
            final ChannelDescription<ClcObject> outputChannelDesc3 = (ChannelDescription<ClcObject>)new ChannelDescription(this.getStdoutName(importer, configuredNameForResultFile), this.getStdoutDescription(importer, configuredNameForResultFile), (Class)ImportPluginTypeMapper.getType(importPluginClassKey), stdoutImporter.getId().replaceAll("[^a-zA-Z0-9]", "-"));
            this.addImportOutputChannel(stdoutImporter, outputChannelDesc3);
        }
        if (!params.getStandardErrorImporter().getImportPluginClassKey().isEmpty()) {
            final TypeImportCommandInput stderrImporter = params.getStandardErrorImporter();
            final Optional<String> configuredNameForResultFile = this.getConfiguredNameForResultFile(stderrImporter.getForcedFileName());
            final String importPluginClassKey = stderrImporter.getImportPluginClassKey();
            final ImportPlugin importer = this.getApplicationContext().getImportPluginManager().getImportPlugin(this.getApplicationContext(), importPluginClassKey);
            final ChannelDescription<ClcObject> outputChannelDesc3 = (ChannelDescription<ClcObject>)new ChannelDescription(this.getStderrName(importer, configuredNameForResultFile), this.getStderrDescription(importer, configuredNameForResultFile), (Class)ImportPluginTypeMapper.getType(importPluginClassKey), stderrImporter.getId().replaceAll("[^a-zA-Z0-9]", "-"));
            this.addImportOutputChannel(stderrImporter, outputChannelDesc3);
        }
    }
    
    /**
     * Collects the ids of every import-type argument, including those whose plugin key is empty.
     */
    private Set<String> getOutputFileFromCLParamNames(final CommandLineExecuterParameters params) {
        return params.getUserArguments().stream().filter(arg -> (Object)arg instanceof TypeImportCommandInput).map(arg -> arg.getId()).collect(Collectors.toSet());
    }
    
    /**
     * Returns an empty string unless the post-processing reference has a name. With the name
     * "Trim" and mapped keys {"reads", "x"}, where only "reads" is an import argument id, the
     * result is ` from post-processing step: "Trim" (using outputs from external application:
     * "reads") ` with a leading and a trailing space.
     */
    private String getAdditionalDescription(final TypeAlgoCommand typeAlgoCommand, final Set<String> outputFileFromCLParamNames) {
        String additionalDescription = "";
        final Map<String, String> mappedParams = typeAlgoCommand.getUserArgIdToPostProcessAlgoParamIdMap();
        final ServerCommandReference ppc = typeAlgoCommand.getPostProcessCommandDefaultParameters();
        if (ppc != null && !Null.isEmpty(ppc.getName())) {
            additionalDescription = " from post-processing step: \"" + ppc.getName() + "\"";
            if (mappedParams != null && !mappedParams.isEmpty()) {
                // Keeps only the mapped argument ids that are import outputs and quotes each one;
                // their order follows the map's key iteration.
                final String nameOfLinkedOutputParams = mappedParams.keySet().stream().filter(s -> outputFileFromCLParamNames.contains(s)).map(s -> "\"" + s + "\"").collect(Collectors.joining(", "));
                if (!Null.isEmpty(nameOfLinkedOutputParams)) {
                    additionalDescription = additionalDescription + " (using outputs from external application: " + nameOfLinkedOutputParams + ") ";
                }
            }
        }
        return additionalDescription;
    }
    
    /**
     * Strips the text after the last dot only when that dot is not the first character:
     * "result.txt" gives "result", "a.b.c" gives "a.b", and ".hidden" is kept whole. A null or
     * empty name gives an empty Optional.
     */
    private Optional<String> getConfiguredNameForResultFile(final String configuredNameForResultFile) {
        if (Null.isEmpty(configuredNameForResultFile)) {
            return Optional.empty();
        }
        if (configuredNameForResultFile.lastIndexOf(".") > 0) {
            return Optional.of(configuredNameForResultFile.substring(0, configuredNameForResultFile.lastIndexOf(".")));
        }
        return Optional.of(configuredNameForResultFile);
    }
    
    protected final String getWorkflowPostProcessChannelId(final TypeAlgoCommand eAPostProcessingAlgo, final ServerAlgoChannel eAPostProcessingChannel) {
        return eAPostProcessingAlgo.getId() + eAPostProcessingChannel.getClassKey();
    }
    
    /**
     * Gathers the post-processing commands declared as algorithm-command arguments, then appends
     * one wrapper for the single legacy post-processing command if one is configured.
     */
    private List<TypeAlgoCommand> getPostProcessingCommandsFrom(final CommandLineExecuterParameters clexeparams) {
        final List<TypeAlgoCommand> result = new ArrayList<TypeAlgoCommand>();
        final List<UserClArg> userArgumentsPp = clexeparams.getUserArgumentsForPostProcessingOnly();
        for (final UserClArg uca : userArgumentsPp) {
            if ((Object)uca instanceof TypeAlgoCommand) {
                result.add((TypeAlgoCommand)(Object)uca);
            }
        }
        final String legacyPp = clexeparams.getPostProcessAlgoCommandId();
        // With no legacy id, only the argument-based commands are returned.
        if (legacyPp == null || legacyPp.isEmpty()) {
            return result;
        }
        final ServerCommandReference ppCmd = clexeparams.getPostProcessCommandDefaultParameters();
        final Map<String, String> userArgIdToPostProcessAlgoParamIdMap = clexeparams.getUserArgIdToPostProcessAlgoParamIdMap();
        ServerCommandReference postProcessCommandDefaultParameters = null;
        // Reuses the stored default parameters when their id matches the legacy id; otherwise
        // loads the command from the server.
        if (ppCmd != null && legacyPp.equals(ppCmd.getId())) {
            postProcessCommandDefaultParameters = ppCmd;
        }
        else {
            try {
                postProcessCommandDefaultParameters = this.getServerCommandReference(legacyPp);
            }
            catch (ServiceException e) {
                postProcessCommandDefaultParameters = null;
            }
        }
        // The wrapper is added only when both the reference and the argument-to-parameter map are
        // non-null.
        if (Null.notNull(new Object[] { postProcessCommandDefaultParameters, userArgIdToPostProcessAlgoParamIdMap })) {
            final TypeAlgoCommand legacyWrapper = new TypeAlgoCommand(userArgIdToPostProcessAlgoParamIdMap, postProcessCommandDefaultParameters);
            // The wrapper takes the legacy id, so channel ids built from it start with that id.
            legacyWrapper.setId(legacyPp);
            result.add(legacyWrapper);
        }
        return result;
    }
    
    /**
     * Overridable lookup, so subclasses can change where referenced commands are loaded from.
     */
    protected ServerCommandReference getServerCommandReference(final String cmdId) throws ServiceException, MaintenanceModeException {
        return ServerFacadeImpl.getFacade().getServerCommandRefLoaded(cmdId);
    }
    
    /**
     * This default uses only the description; the argument and, in the next hook, the algorithm id
     * are there for overriding subclasses.
     */
    protected void addImportOutputChannel(final TypeImportCommandInput userArg, final ChannelDescription<ClcObject> description) {
        this.addOutputChannel(description.createDefaultOutputChannel());
    }
    
    protected void addPostProcOutputChannel(final String algoId, final ChannelDescription<ClcObject> description) {
        this.addOutputChannel(description.createDefaultOutputChannel());
    }
    
    /**
     * A non-empty value must exactly match a Multiplicity constant name, otherwise valueOf throws
     * IllegalArgumentException.
     */
    private static final Multiplicity getMultiplicity(final String multiplicity) {
        if (Null.isEmpty(multiplicity)) {
            return Multiplicity.ONE;
        }
        return Multiplicity.valueOf(multiplicity);
    }
    
    /**
     * The name is chosen in this order: the configured file name, then "Stdout - " with the
     * importer name, then "Standard output".
     */
    private String getStdoutName(final ImportPlugin importer, final Optional<String> configuredNameForResultFile) {
        if (configuredNameForResultFile.isPresent()) {
            return configuredNameForResultFile.get();
        }
        if (importer != null) {
            return "Stdout - " + importer.getName();
        }
        return "Standard output";
    }
    
    /**
     * Unlike the name, the description ignores the configured file name when there is no importer.
     */
    private String getStdoutDescription(final ImportPlugin importer, final Optional<String> configuredNameForResultFile) {
        if (importer != null) {
            if (configuredNameForResultFile.isPresent()) {
                return configuredNameForResultFile.get() + " imported with " + importer.getName() + " from standard output";
            }
            return "Standard output imported with " + importer.getName();
        }
        else {
            return "Standard output";
        }
    }
    
    /**
     * Same precedence as getStdoutName, with standard error wording.
     */
    private String getStderrName(final ImportPlugin importer, final Optional<String> configuredNameForResultFile) {
        if (configuredNameForResultFile.isPresent()) {
            return configuredNameForResultFile.get();
        }
        if (importer != null) {
            return "Stderr - " + importer.getName();
        }
        return "Standard error";
    }
    
    /**
     * Same rules as getStdoutDescription, with standard error wording.
     */
    private String getStderrDescription(final ImportPlugin importer, final Optional<String> configuredNameForResultFile) {
        if (importer != null) {
            if (configuredNameForResultFile.isPresent()) {
                return configuredNameForResultFile.get() + " imported with " + importer.getName() + " from standard error";
            }
            return "Standard error imported with " + importer.getName();
        }
        else {
            return "Standard error";
        }
    }
}
