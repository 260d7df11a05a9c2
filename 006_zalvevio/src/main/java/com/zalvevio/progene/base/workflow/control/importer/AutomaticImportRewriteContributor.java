/*
 * Rewrites a workflow so that every input element carrying an import command is replaced by one or
 * more importer elements that run that command automatically. rewrite asks each workflow input for
 * its import command id, resolves it through the environment's AlgoLookup to an ImportAlgo, and
 * reads the file URLs from the element's files parameter. Those files are split into groups for
 * each outgoing connection, depending on the target: one shared group for non-iterate targets, or
 * groups from the importer's simple strategy, per input element, or per metadata along exploded
 * iterate chains. For each group one importer element is inserted with a filtered copy of the
 * input's parameters and its rank, then connected to the targets that use that group, with
 * begin-control info when grouped. The original element and its outgoing connections are then
 * removed, and all replaced elements with their files are reported as a result add-on.
 */
package com.zalvevio.progene.base.workflow.control.importer;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.math.misc.NullTarget;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.algo.ImportAlgo;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.control.explode.IterateAtLevel;
import com.zalvevio.api.clc.base.workflow.control.explode.IterateChain;
import com.zalvevio.api.clc.base.workflow.control.explode.IterateExploder;
import com.zalvevio.api.clc.base.workflow.control.explode.IterateExploderException;
import com.zalvevio.api.clc.base.workflow.control.importer.FileToImport;
import com.zalvevio.api.clc.base.workflow.control.importer.ImportIterateGroup;
import com.zalvevio.api.clc.base.workflow.control.importer.ImportIterateGrouping;
import com.zalvevio.api.clc.base.workflow.control.importer.ImportIterateStrategyException;
import com.zalvevio.api.clc.base.workflow.control.importer.ImportSimpleIterateStrategy;
import com.zalvevio.api.clc.base.workflow.control.importer.ImportSimpleIterateStrategyInput;
import com.zalvevio.api.clc.base.workflow.control.importer.ImporterChannelStrategy;
import com.zalvevio.api.clc.base.workflow.control.inject.ConnectionBasedIterateUnitInfo;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.AuxiliaryGroupings;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateParameters;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateUnitsMode;
import com.zalvevio.api.clc.base.workflow.execution.AlgoLookup;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputElementRanks;
import com.zalvevio.api.clc.base.workflow.importer.AutomaticImportElementPostProcessor;
import com.zalvevio.api.clc.base.workflow.rewrite.AutomaticImportRewriteContributorMarker;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowModifier;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteContext;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteContributor;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteException;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteHandler;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflows.InputWorkflowElementInterpreter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.progene.base.workflow.control.inject.ConnectionBasedIterateUnitInfoImpl;
import com.zalvevio.progene.base.workflow.control.iterateunit.AbstractGroupValue;
import com.zalvevio.progene.base.workflow.control.iterateunit.EmptyAuxiliaryGroupings;
import com.zalvevio.progene.base.workflow.control.iterateunit.MapAuxiliaryGroupings;
import com.zalvevio.progene.base.workflow.control.iterateunit.MetadataGroupValue;
import com.zalvevio.progene.base.workflow.control.iterateunit.PerInputElementGroupValue;
import com.zalvevio.progene.base.workflow.control.iterateunit.PerInputGroupValue;
import com.zalvevio.progene.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinitionBuilderImpl;
import com.zalvevio.progene.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinitionImpl;
import com.zalvevio.progene.base.workflow.metadata.DefaultIterateMetadataValueSourceLoader;
import com.zalvevio.progene.base.workflow.metadata.IterateMetadataValueSourceLoader;
import com.zalvevio.progene.base.workflow.metadata.IterateMetadataValueSourceLoaderException;
import com.zalvevio.progene.base.workflow.metadata.MetadataValueByObjectNameSource;
import com.zalvevio.progene.base.workflow.metadata.MetadataValueException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Contributor for removing workflow input elements with import commands and replacing them
 * with the import commands executed automatically. Also applies grouping as for iterates.
 */
public class AutomaticImportRewriteContributor
        implements WorkflowRewriteContributor, AutomaticImportRewriteContributorMarker {
    /**
     * Provides services required for automatic import.
     */
    public interface Environment {
        /**
         * Gets an algo lookup
         *
         * @return An AlgoLookup implementation
         */
        AlgoLookup getAlgoLookup();

        /**
         * Gets a metadata source loader
         *
         * @return The loader
         */
        IterateMetadataValueSourceLoader<? extends MetadataValueByObjectNameSource> getMetadataValueSourceLoader();
    }

    /**
     * Partial Environment that supplies the metadata source loader; subclasses still have to
     * provide getAlgoLookup. The loader is created once per EnvironmentBase instance and the same
     * instance is returned on every call.
     */
    public static abstract class EnvironmentBase implements Environment {
        /**
         * Shared by every AutoImportIterateAtLevel made during a rewrite, because
         * AutoImportIterateExploder asks the environment for the loader each time it creates a
         * level.
         */
        private final IterateMetadataValueSourceLoader<? extends MetadataValueByObjectNameSource> metadataValueSourceLoader
                = new DefaultIterateMetadataValueSourceLoader<>(
                MetadataValueByObjectNameSource.class,
                DefaultIterateMetadataValueSourceLoader.APPLICATION_CONTEXT_EXPECT_NO_TABLE_OBJECTS);

        @Override
        public IterateMetadataValueSourceLoader<? extends MetadataValueByObjectNameSource> getMetadataValueSourceLoader() {
            return metadataValueSourceLoader;
        }
    }

    /**
     * Used in getImportAlgo to resolve command ids and, through AutoImportIterateExploder, to hand
     * the metadata loader to each iterate level.
     */
    private final Environment environment;

    public AutomaticImportRewriteContributor(Environment environment) {
        this.environment = environment;
    }

    @Override
    public void rewrite(Workflow workflow, WorkflowRewriteContext ctx) throws WorkflowRewriteException {
        Collection<? extends WorkflowElement> originalInputs = workflow.getWorkflowInputs();
        Collection<Pair<WorkflowElement, List<ClcFileUrl>>> oldInputElementAndFiles
                = new ArrayList<>();
        for (WorkflowElement inputElement : originalInputs) {
            String importCommandId = getImportCommandId(inputElement, ctx);
            // A null command id means the element is an ordinary input and needs no rewriting.
            if (importCommandId == null) continue;
            // The returned list is every file of the input element, not just one group's files, so
            // the add-on records the element's full file set.
            List<ClcFileUrl> importFiles = replaceWithImporters(workflow, inputElement, importCommandId, ctx);
            oldInputElementAndFiles.add(Pair.of(inputElement, importFiles));
        }
        // The add-on is only registered when at least one input was replaced; a workflow without
        // import inputs gets none.
        if (oldInputElementAndFiles.size() > 0) {
            ctx.addResultAddOn(new AutomaticImportOriginalInputElementImportFiles(
                    oldInputElementAndFiles
            ));
        }
    }

    /**
     * Reads the element's parameters through the handler's accessor and interprets them as
     * input-element parameters to get the import command key.
     */
    private String getImportCommandId(WorkflowElement inputElement, WorkflowRewriteContext ctx) {
        AlgoParametersAccessor algoParametersAccessor
                = ctx.getHandler().getAlgoParametersAccessor();
        AlgoParameters algoParameters
                = algoParametersAccessor.getAlgoParameters(inputElement);
        InputWorkflowElementInterpreter interpreter
                = new InputWorkflowElementInterpreter(algoParameters);
        // This value is what rewrite tests for null to decide whether the element is an import
        // input.
        return interpreter.importCommandKey.get();
    }

    /**
     * @return Files
     */
    private List<ClcFileUrl> replaceWithImporters(Workflow workflow, WorkflowElement inputElement,
                                                  String importCommandId, WorkflowRewriteContext ctx) throws WorkflowRewriteException {
        // The steps follow a fixed order: resolve the algo, read the files, group them per
        // downstream connection, then insert and connect one importer per group. The input element
        // is removed last, because the rank lookup and selectInputsDownstreamOf inside the loop
        // still read the input element and its connections.
        ImportAlgo importAlgo = getImportAlgo(importCommandId, ctx);
        AlgoParametersAccessor algoParametersAccessor
                = ctx.getHandler().getAlgoParametersAccessor();

        AlgoParameters algoParameters
                = algoParametersAccessor.getAlgoParameters(inputElement);

        List<ClcFileUrl> importFiles = getImportFiles(importAlgo, algoParameters, ctx);

        // LinkedHashMap keeps groups in the order they were first produced, so importer elements
        // are inserted in that order. Both maps use InputGrouping as key, so merging groups from
        // different connections depends on the grouping classes' equals and hashCode.
        Map<InputGrouping, List<ClcFileUrl>> groupingToFiles
                = new LinkedHashMap<>();
        Map<InputGrouping, Collection<DownstreamElement>> groupingToDownstreamElements
                = new HashMap<>();
        groupFiles(importAlgo, importFiles,
                workflow, inputElement,
                groupingToFiles, groupingToDownstreamElements,
                ctx);

        // The rank is read once from the original element and then copied onto every importer made
        // from it, so each replacement takes the original's place among the workflow inputs.
        int originalRank = WorkflowInputElementRanks.getRank(inputElement, workflow, algoParametersAccessor);
        for (Map.Entry<InputGrouping, List<ClcFileUrl>> groupAndFiles : groupingToFiles.entrySet()) {
            InputGrouping group = groupAndFiles.getKey();
            List<ClcFileUrl> files = groupAndFiles.getValue();

            WorkflowElement importerElement
                    = insertImporterElement(inputElement, importCommandId, importAlgo, group, files, originalRank, ctx);

            // groupFiles fills both maps with the same keys, so every group found here has a
            // non-null list of the downstream elements that should receive its importer's output.
            Collection<DownstreamElement> downstreamUsingThisGroup
                    = groupingToDownstreamElements.get(group);
            Collection<WorkflowConnection> originalInputElementConnections
                    = selectInputsDownstreamOf(workflow, inputElement, downstreamUsingThisGroup);
            connectImportToDownstream(importerElement, importAlgo, group, files, originalInputElementConnections, ctx);
        }
        removeInputElementAndConnections(workflow, inputElement, ctx);
        return importFiles;
    }

    /**
     * Collects the unique keys of every interpreter the import algo offers for empty parameters;
     * the LinkedHashSet drops keys repeated across interpreters. createImporterParameters uses
     * this set to decide which input parameters may be copied to the importer.
     */
    private Set<String> getImporterKeys(ImportAlgo importAlgo) {
        Set<String> result = new LinkedHashSet<>();
        AlgoParameters algoParameters = new AlgoParameters();
        Collection<? extends AlgoParametersInterpreter> interpreters = ((Algo) importAlgo).getInterpreters(algoParameters);
        for (AlgoParametersInterpreter interpreter : interpreters) {
            Collection<Key<?>> keys = interpreter.getKeyObjects();
            for (Key<?> key : keys) {
                result.add(key.getUniqueKey());
            }
        }
        return result;
    }

    /**
     * Any failure of the lookup is wrapped in an AutomaticImportRewriteException naming the
     * command id. A command that resolves to an algo that is not an ImportAlgo is rejected as
     * well.
     */
    private ImportAlgo getImportAlgo(String importCommandId, WorkflowRewriteContext ctx) throws WorkflowRewriteException {
        AlgoLookup algoLookup = environment.getAlgoLookup();
        Algo algo;
        try {
            algo = algoLookup.getAlgo(importCommandId);
        } catch (Exception e) {
            throw new AutomaticImportRewriteException("Failed to load algo for " + importCommandId, e);
        }
        if (!(algo instanceof ImportAlgo)) {
            throw new AutomaticImportRewriteException("Import command must be an import algo, got " + algo.getName());
        }
        return (ImportAlgo) algo;
    }

    /**
     * Parses each URL of the files parameter named by the algo's files key into a ClcFileUrl,
     * keeping the parameter's order. The first invalid URL aborts the whole rewrite with an
     * exception showing the offending bean.
     */
    private List<ClcFileUrl> getImportFiles(ImportAlgo importAlgo, AlgoParameters algoParameters, WorkflowRewriteContext ctx) throws WorkflowRewriteException {
        String importFilesKey = importAlgo.getFilesKey();
        Parameter<ClcUrlBean> filesParamenter = algoParameters.getClcUrl(importFilesKey);
        List<ClcUrlBean> values = filesParamenter.getValues();
        List<ClcFileUrl> files = new ArrayList<>();
        for (ClcUrlBean clcUrlBean : values) {
            try {
                files.add(ClcFileUrl.valueOf(clcUrlBean.getUrl()));
            } catch (InvalidClcUrlException e) {
                throw new AutomaticImportRewriteException("Invalid url: " + clcUrlBean, e);
            }
        }
        return files;
    }

    /**
     * Merges the groupings produced for each connection leaving the input element. Two connections
     * that yield the same grouping share one importer, and both of their downstream elements are
     * recorded under it. For example, two connections to non-iterate targets both give
     * NoInputGrouping with all files, so a single importer feeds both.
     */
    private void groupFiles(ImportAlgo importAlgo, List<ClcFileUrl> files,
                            Workflow workflow, WorkflowElement inputElement,
                            Map<InputGrouping, List<ClcFileUrl>> groupingToFiles,
                            Map<InputGrouping, Collection<DownstreamElement>> groupingToDownstream,
                            WorkflowRewriteContext ctx) throws AutomaticImportRewriteException {
        Collection<? extends WorkflowConnection> connections = workflow.getWorkflowConnections();
        for (WorkflowConnection connection : connections) {
            // Only connections that start at the input element being replaced are considered.
            if (!inputElement.equals(connection.getSource())) continue;
            Collection<InputGroupingAndFiles> forConnection
                    = groupFiles(importAlgo, files, connection, connections, ctx);
            for (InputGroupingAndFiles each : forConnection) {
                InputGrouping inputGrouping = each.getInputGrouping();
                List<ClcFileUrl> incoming = each.getFiles();

                List<ClcFileUrl> existing = groupingToFiles.get(inputGrouping);
                // A grouping seen before must cover the same files, checked by containment in both
                // directions, so order and duplicates are ignored. [f1,f2] then [f2,f1] is
                // accepted, while [f1] then [f1,f2] throws.
                if (existing != null &&
                        (!existing.containsAll(incoming) || !incoming.containsAll(existing))) {
                    String msg = "Ambiguous grouping of objects for " + inputGrouping
                            + ": " + existing + " and then " + incoming;
                    throw new AutomaticImportRewriteException(msg);
                }
                // After the check the two lists differ at most in order or duplicates, so the
                // later list simply replaces the earlier one.
                groupingToFiles.put(inputGrouping, incoming);

                Collection<DownstreamElement> downstreamObjectsForGrouping
                        = groupingToDownstream.get(inputGrouping);
                // The downstream list for a grouping is created the first time that grouping
                // appears and then extended for each further connection.
                if (downstreamObjectsForGrouping == null) {
                    downstreamObjectsForGrouping = new ArrayList<>();
                    groupingToDownstream.put(inputGrouping, downstreamObjectsForGrouping);
                }
                // selectInputsDownstreamOf later rebuilds a DownstreamElement from each connection
                // and uses contains on this list, so the matching relies on DownstreamElement's
                // equals.
                DownstreamElement downstream = new DownstreamElement(connection);
                downstreamObjectsForGrouping.add(downstream);
            }
        }
    }

    /**
     * Picks the grouping for one connection from its target. A target that is not an iterate gets
     * one NoInputGrouping holding all files. An iterate target is grouped by the units mode in its
     * own parameters.
     */
    private Collection<InputGroupingAndFiles> groupFiles(ImportAlgo importAlgo, List<ClcFileUrl> files,
                                                         WorkflowConnection downstreamConnection,
                                                         Collection<? extends WorkflowConnection> allConnections,
                                                         WorkflowRewriteContext ctx) throws AutomaticImportRewriteException {
        WorkflowElement targetElement = downstreamConnection.getTarget();
        if (!WorkflowBaseTool.isIterateAction(targetElement)) {
            // No grouping is needed here: the target gets all files from one importer, and
            // connectImportToDownstream adds no begin control for NoInputGrouping.
            return Collections.singleton(new InputGroupingAndFiles(NoInputGrouping.INSTANCE, files));
        }
        AlgoParameters algoParameters
                = ctx.getHandler().getAlgoParametersAccessor().getAlgoParameters(targetElement);
        IterateParameters iterateParameters = new IterateParameters(algoParameters);
        IterateUnitsMode iterateUnitsMode = iterateParameters.iterateUnitsMode.get();

        switch (iterateUnitsMode) {
            case SIMPLE:
                return groupFilesSimpleIterate(importAlgo, files, downstreamConnection, ctx);
            case PER_INPUT_ELEMENT:
                return groupFilesPerInputElement(files, downstreamConnection);
            case METADATA:
                return groupFilesPerMetadata(files, downstreamConnection,
                        allConnections, iterateParameters,
                        ctx);
            // Reached only for a units mode that none of the three cases handles; it fails instead
            // of producing an empty grouping.
            default:
                throw new IllegalArgumentException("Unexpected iterate units mode: "
                        + iterateUnitsMode);
        }
    }

    /**
     * Lets the import algo's own simple-iterate strategy split the files. Strategy errors, and a
     * grouping the checker reports as producing no groups, both become rewrite exceptions. Each
     * group becomes a SimpleInputGrouping made from its position and name. For example, groups
     * named S1 and S2 become (0, S1) and (1, S2), each with the URLs of its own files.
     */
    private Collection<InputGroupingAndFiles> groupFilesSimpleIterate(ImportAlgo importAlgo,
                                                                      List<ClcFileUrl> files,
                                                                      WorkflowConnection downstreamConnection,
                                                                      WorkflowRewriteContext ctx) {

        ImportSimpleIterateStrategy simpleIterateStrategy = importAlgo.getSimpleIterateStrategy();

        ImportSimpleIterateStrategyInput<ClcFileUrlAsFileToImport> input
                = new ImportSimpleIterateStrategyInputImpl(files, downstreamConnection, ctx);
        ImportIterateGrouping<ClcFileUrlAsFileToImport> grouping;
        try {
            grouping = simpleIterateStrategy.groupFiles(input);
        } catch (ImportIterateStrategyException e) {
            throw new AutomaticImportRewriteException(e.getMessage(), e);
        }
        // The checker returns a message when the grouping is unusable because it yields no groups,
        // and null otherwise.
        String producesNoGroupMessage = GroupingByImporterChecker
                .checkProducesAnyGroups(grouping);
        if (producesNoGroupMessage != null) {
            throw new AutomaticImportRewriteException(producesNoGroupMessage);
        }
        List<? extends ImportIterateGroup<ClcFileUrlAsFileToImport>> groups
                = grouping.getGroups();
        Collection<InputGroupingAndFiles> result = new ArrayList<>(groups.size());
        for (int i = 0; i < groups.size(); i++) {
            ImportIterateGroup<ClcFileUrlAsFileToImport> group = groups.get(i);
            String name = group.getName();
            List<ClcFileUrlAsFileToImport> filesInGroup = group.getFiles();
            List<ClcFileUrl> fileUrlsInGroup = new ArrayList<>(filesInGroup.size());
            // The strategy works on wrapped files, so each one is unwrapped back to its ClcFileUrl
            // to match the URL lists used everywhere else.
            for (ClcFileUrlAsFileToImport fileInGroup : filesInGroup) {
                fileUrlsInGroup.add(fileInGroup.getFile());
            }
            SimpleInputGrouping inputGrouping = new SimpleInputGrouping(i, name);
            result.add(new InputGroupingAndFiles(inputGrouping, fileUrlsInGroup));
        }
        return result;
    }

    /**
     * Makes one single-level NamedInputGrouping whose group value is the name of the connection's
     * source element, with no join groups and empty auxiliary groupings. All files go into that
     * one group, so one importer feeds this iterate.
     */
    private Collection<InputGroupingAndFiles> groupFilesPerInputElement(List<ClcFileUrl> files,
                                                                        WorkflowConnection downstreamConnection) {
        String inputElementName = downstreamConnection.getSource().getName();

        PerInputElementGroupValue groupValue = new PerInputElementGroupValue(inputElementName);

        NamedInputGrouping.PerLevel perLevel = new NamedInputGrouping.PerLevel(
                groupValue,
                Collections.emptyList(),
                EmptyAuxiliaryGroupings.INSTANCE);
        NamedInputGrouping inputGrouping = new NamedInputGrouping(
                Collections.singletonList(perLevel), null);
        return Collections.singleton(
                new InputGroupingAndFiles(inputGrouping, files));
    }

    /**
     * Explodes the chains of nested iterates reachable from this connection and, for each chain,
     * adds every file with its per-level group values to the builder. Each chain's files are added
     * between beginIterateChain and endIterateChain. finish then turns the collected levels and
     * files into the groupings returned.
     */
    private Collection<InputGroupingAndFiles> groupFilesPerMetadata(List<ClcFileUrl> files,
                                                                    WorkflowConnection downstreamConnection,
                                                                    Collection<? extends WorkflowConnection> allConnections,
                                                                    IterateParameters iterateParameters,
                                                                    WorkflowRewriteContext ctx) throws AutomaticImportRewriteException {
        DownstreamElement iterateElement = new DownstreamElement(downstreamConnection);
        NamedInputGroupingBuilder builder = new NamedInputGroupingBuilder(iterateElement);
        Collection<IterateChain> allExplodedIterates
                = getExplodedIterates(downstreamConnection, allConnections, ctx);
        for (IterateChain chain : allExplodedIterates) {
            builder.beginIterateChain(chain.size());
            groupFilesAlongIterateChain(files, chain, builder);
            builder.endIterateChain();
        }
        Collection<InputGroupingAndFiles> result = builder.finish();
        return result;
    }

    /**
     * The exploder creates AutoImportIterateAtLevel levels, so the chains it returns can look up
     * metadata values per file. Exploder failures are rethrown as rewrite exceptions with the same
     * message.
     */
    private Collection<IterateChain> getExplodedIterates(WorkflowConnection connectionToIterate,
                                                         Collection<? extends WorkflowConnection> allConnections,
                                                         WorkflowRewriteContext ctx) {
        AutoImportIterateExploder exploder = new AutoImportIterateExploder(ctx);
        try {
            Collection<IterateChain> explodedIterates
                    = exploder.getExplodedIterates(connectionToIterate, allConnections);
            return explodedIterates;
        } catch (IterateExploderException e) {
            throw new AutomaticImportRewriteException(e.getMessage(), e);
        }
    }

    /**
     * For each file, builds one PerLevel entry per chain level, in chain order, from that level's
     * group value, join groups and auxiliary column values. For a two-level chain this gives two
     * entries for the file. The whole rewrite fails as soon as any level is not metadata-driven.
     */
    private void groupFilesAlongIterateChain(List<ClcFileUrl> files, IterateChain iterateChain, NamedInputGroupingBuilder builder) throws WorkflowRewriteException {
        for (ClcFileUrl file : files) {
            List<NamedInputGrouping.PerLevel> forLevels = new ArrayList<>(iterateChain.size());
            for (IterateAtLevel atLevel : iterateChain) {
                if (!atLevel.isMetadataDriven()) {
                    String msg = "Nested iterations starting with metadata must by metadata-driven on all levels;"
                            + " " + atLevel.getIterateName() + " is not";
                    throw new AutomaticImportRewriteException(msg);
                }
                // The cast relies on the chain's levels having been created by
                // AutoImportIterateExploder.createIterateAtLevel.
                AutoImportIterateAtLevel aiAtLevel = (AutoImportIterateAtLevel) atLevel;
                AbstractGroupValue groupValue = aiAtLevel.getGroupValue(file);
                List<NamedInputGrouping.NamedInputJoinGroup> joinGroups = aiAtLevel.getJoinGroups(file);
                Map<String, String> auxiliaryColumnValues = aiAtLevel.getAuxiliaryColumnValues(file);
                AuxiliaryGroupings auxiliaryGroupings = new MapAuxiliaryGroupings(auxiliaryColumnValues);

                NamedInputGrouping.PerLevel forLevel = new NamedInputGrouping.PerLevel(
                        groupValue, joinGroups, auxiliaryGroupings);
                forLevels.add(forLevel);
            }
            // All of a file's per-level entries are handed over together, so the builder can place
            // the file in the matching nested group.
            builder.addFileInGroup(forLevels, file);
        }
    }

    /**
     * Inserts one importer element for a group and returns it. Its name is "Automatic import ("
     * plus the input's name, a space and the group suffix if it is not blank, and ")". For input
     * Reads with suffix S1 this gives "Automatic import (Reads S1)". The element is marked as
     * input, carries the algo's version and gets parameters built by createImporterParameters.
     */
    private WorkflowElement insertImporterElement(WorkflowElement inputElement,
                                                  String importCommandId,
                                                  ImportAlgo importAlgo,
                                                  InputGrouping group,
                                                  List<ClcFileUrl> files,
                                                  int originalRank,
                                                  WorkflowRewriteContext ctx) {
        StringBuilder importElementNameBuilder = new StringBuilder();
        importElementNameBuilder.append("Automatic import (")
                .append(inputElement.getName());
        String suffix = group.getImporterElementNameSuffix();
        if (StringUtils.isNotBlank(suffix)) {
            importElementNameBuilder.append(" ").append(suffix);
        }
        importElementNameBuilder.append(")");
        String importElementName = importElementNameBuilder.toString();

        Algo algo = (Algo) importAlgo;

        WorkflowModifier.AlgoElementAdder elementBuilder
                = ctx.getModifier().beginElement();
        elementBuilder.commandId(importCommandId);
        elementBuilder.name(importElementName);
        ControlWorkflowAsserts.assertImportMarkedAsInput();
        elementBuilder.markAsInput();
        elementBuilder.version(algo.getVersion());

        AlgoParameters importerParameters
                = createImporterParameters(inputElement, importAlgo, files, originalRank, ctx);
        elementBuilder.algoParameters(importerParameters);
        WorkflowElement importElement = elementBuilder.finishElement();
        // The post-processor is an optional handler add-on; when the handler has none, the element
        // is used as it was built.
        AutomaticImportElementPostProcessor postProcessor
                = ctx.getHandler().getAddOn(AutomaticImportElementPostProcessor.class);
        if (postProcessor != null) {
            postProcessor.postProcess(importElement);
        }
        return importElement;
    }

    /**
     * @param files The files of the importer element may be just a subset of the files
     *              specified on the original input element.
     * @return Importer parameters
     */
    private AlgoParameters createImporterParameters(WorkflowElement inputElement, ImportAlgo importAlgo,
                                                    List<ClcFileUrl> files, int originalRank,
                                                    WorkflowRewriteContext ctx) {
        // Builds importer parameters from the input element's own parameters, keeping only keys
        // the importer knows. The files parameter is narrowed to this group's files, aligned to
        // the connected output channels, and stamped with the original rank.
        AlgoParameters inputAlgoParameters = ctx.getHandler().getAlgoParametersAccessor()
                .getAlgoParameters(inputElement);
        Map<String, Parameter<?>> inputParametersMap = inputAlgoParameters.asMap();
        Set<String> importerKeys = getImporterKeys(importAlgo);
        String filesKey = importAlgo.getFilesKey();
        // This check makes sure the files key passes the importer-key filter below, so the files
        // parameter is among those copied.
        if (!importerKeys.contains(filesKey)) {
            throw new AutomaticImportRewriteException(
                    "Files-key " + filesKey
                            + " is not among the known keys (" + importerKeys + ")");
        }

        Map<String, Parameter<?>> importParametersMap = new HashMap<>();
        for (Map.Entry<String, Parameter<?>> entry : inputParametersMap.entrySet()) {
            String key = entry.getKey();
            // Skip input-element keys and keys the importer does not know
            if (WorkflowBaseTool.isInputParameterKey(key) ||
                    !importerKeys.contains(key)) continue;
            Parameter<?> parameter = entry.getValue();
            importParametersMap.put(key, parameter);
        }
        // Keep only the files that belong to this importer element
        @SuppressWarnings("unchecked")
        Parameter<ClcUrlBean> orgFilesParameter
                = (Parameter<ClcUrlBean>) importParametersMap.get(filesKey);
        // The original beans are kept in their original order rather than being rebuilt from the
        // group's URLs. For example, original [a, b, c] and group files [c, a] give [a, c].
        List<ClcUrlBean> orgFiles = orgFilesParameter.getValues();
        List<ClcUrlBean> filteredFiles = new ArrayList<>();
        for (ClcUrlBean clcUrlBean : orgFiles) {
            try {
                ClcFileUrl orgFile = ClcFileUrl.valueOf(clcUrlBean.getUrl());
                if (files.contains(orgFile)) {
                    filteredFiles.add(clcUrlBean);
                }
            } catch (InvalidClcUrlException e) {
                // These URLs were already parsed without error in getImportFiles, so a failure
                // here is treated as an unexpected state rather than a rewrite error.
                throw new IllegalStateException(e);
            }
        }
        // The narrowed copy replaces the copied files parameter under the same key, so the
        // importer only imports its own group's files.
        Parameter<ClcUrlBean> newFilesParameter = cloneWithValues(orgFilesParameter, filteredFiles);
        importParametersMap.put(filesKey, newFilesParameter);

        AlgoParameters result = new AlgoParameters();
        result.restoreFromMap(importParametersMap);
        // Alignment runs on the freshly restored parameters, so the importer's settings match the
        // output channels that connectImportToDownstream will connect.
        alignToChannelUse(importAlgo, result);
        WorkflowInputElementRanks.setRank(result, originalRank);
        return result;
    }

    /**
     * Collects the descriptions of the output channels that the importer's channel strategy
     * connects. It then installs the target as the algo's parameters and lets the algo align them
     * to those channels. The test is the same one connectImportToDownstream uses, so parameters
     * and connections agree.
     */
    private void alignToChannelUse(ImportAlgo importAlgo, AlgoParameters target) {
        Algo algo = (Algo) importAlgo;
        Collection<? extends OutputChannel<? extends ClcObject>> allOutputChannels
                = algo.getOutputChannels();
        Set<ChannelDescription<?>> usedChannels = new LinkedHashSet<>();
        ImporterChannelStrategy channelStrategy = importAlgo.getChannelStrategy();
        for (OutputChannel<? extends ClcObject> outputChannel : allOutputChannels) {
            if (channelStrategy.isConnectOutputChannel(outputChannel)) {
                ChannelDescription<? extends ClcObject> channelDescription
                        = ChannelDescription.from(outputChannel);
                usedChannels.add(channelDescription);
            }
        }
        // setParameters comes first so that alignParametersToChannelUse acts on the importer
        // parameters being built.
        algo.setParameters(target);
        algo.alignParametersToChannelUse(usedChannels, NullTarget.nullInstance());
    }

    /**
     * Copies the parameter through the factory and replaces only its values, so the copy keeps the
     * original parameter's other settings.
     */
    private Parameter<ClcUrlBean> cloneWithValues(Parameter<ClcUrlBean> parameter, List<ClcUrlBean> values) {
        return ParameterFactoryManager.getParameterFactory()
                .copyParameter(parameter)
                .values(values)
                .finish();
    }

    /**
     * Connects the importer to every original target of this group: one new connection per
     * original connection and per used output channel, each with the original's target and
     * priority. Two original connections and two used channels give four connections. It fails
     * when the importer has no output channels or the strategy excludes all of them.
     */
    private void connectImportToDownstream(WorkflowElement importerElement, ImportAlgo importAlgo,
                                           InputGrouping group, List<ClcFileUrl> files,
                                           Collection<WorkflowConnection> originalInputElementConnections,
                                           WorkflowRewriteContext ctx) {
        Algo algo = (Algo) importAlgo;
        Collection<? extends OutputChannel<? extends ClcObject>> allOutputChannels
                = algo.getOutputChannels();
        if (allOutputChannels.isEmpty()) {
            throw new AutomaticImportRewriteException("The importer has no outgoing channels");
        }
        Collection<OutputChannel<? extends ClcObject>> useOutputChannels
                = new ArrayList<>(allOutputChannels.size());
        ImporterChannelStrategy channelStrategy = importAlgo.getChannelStrategy();
        for (OutputChannel<? extends ClcObject> outputChannel : allOutputChannels) {
            if (channelStrategy.isConnectOutputChannel(outputChannel)) {
                useOutputChannels.add(outputChannel);
            }
        }
        if (useOutputChannels.isEmpty()) {
            throw new AutomaticImportRewriteException("All outgoing channels on the importer"
                    + " were set to be excluded");
        }

        WorkflowModifier modifier = ctx.getModifier();

        for (WorkflowConnection originalInputElementConnection : originalInputElementConnections) {
            for (OutputChannel<? extends ClcObject> outputChannel : useOutputChannels) {
                WorkflowConnection connection = modifier.beginConnection()
                        .source(importerElement)
                        .sourceChannel(outputChannel)
                        .sameTargetAndPriorityAs(originalInputElementConnection)
                        .finishConnection();
                // Without a grouping the target needs no begin control, so only the plain
                // connection is added.
                if (group instanceof NoInputGrouping) continue;
                // We have begin control from the grouping on an import
                PredeterminedIterateUnitDefinitionImpl iterateUnitDefinition
                        = toIterateUnitDefinition(group, connection);
                ConnectionBasedIterateUnitInfo beginControlInfo
                        = ConnectionBasedIterateUnitInfoImpl.using(iterateUnitDefinition);
                // The begin-control info is attached to the new connection, so the downstream
                // iterate gets the group decided at import time.
                ctx.getControlAugmenter().setBeginControlInfo(connection, beginControlInfo);
            }
        }
    }

    /**
     * Returns the connections leaving the input element, matched by unique id, whose
     * DownstreamElement is among those recorded for the group. These are the connections the
     * group's importer must take over.
     */
    private Collection<WorkflowConnection> selectInputsDownstreamOf(Workflow workflow, WorkflowElement inputElement, Collection<DownstreamElement> downstreamUsingThisGroup) {
        Collection<WorkflowConnection> result = new ArrayList<>();
        Collection<? extends WorkflowConnection> connections = workflow.getWorkflowConnections();
        for (WorkflowConnection connection : connections) {
            if (!inputElement.getUniqueId().equals(connection.getSource().getUniqueId())) continue;
            DownstreamElement downstream = new DownstreamElement(connection);
            if (!downstreamUsingThisGroup.contains(downstream)) continue;
            result.add(connection);
        }
        return result;
    }

    /**
     * Turns a grouping into the iterate unit definition used for begin control. A
     * SimpleInputGrouping becomes a per-input group value named after the group. A
     * NamedInputGrouping becomes nested definitions, one per level. NoInputGrouping is rejected,
     * because connectImportToDownstream never asks for it.
     */
    private PredeterminedIterateUnitDefinitionImpl toIterateUnitDefinition(InputGrouping inputGrouping,
                                                                           WorkflowConnection connectionToControl) {
        if (inputGrouping instanceof SimpleInputGrouping) {
            String inputName = ((SimpleInputGrouping) inputGrouping).getName();
            PerInputGroupValue groupValue = PerInputGroupValue.byInput(inputName);
            PredeterminedIterateUnitDefinitionImpl def = PredeterminedIterateUnitDefinitionImpl.begin()
                    .groupValue(groupValue)
                    .finish();
            return def;
        } else if (inputGrouping instanceof NoInputGrouping) {
            throw new UnsupportedOperationException("Did not expect no-input-grouping"
                    + " on iterate (at " + connectionToControl + ")");
        } else if (inputGrouping instanceof NamedInputGrouping) {
            List<NamedInputGrouping.PerLevel> forLevels
                    = ((NamedInputGrouping) inputGrouping).getForLevels();
            PredeterminedIterateUnitDefinitionImpl forCurrentLevel = null;
            // The levels are built from the innermost outward, so each outer level can receive its
            // inner one through forNested. For levels [L0, L1], L1 is built first, then L0 with
            // forNested(L1), and L0 is returned. An empty level list would return null.
            for (int i = forLevels.size() - 1; i >= 0; i--) {
                NamedInputGrouping.PerLevel forLevel = forLevels.get(i);
                AbstractGroupValue groupValue = forLevel.getGroupValue();
                PredeterminedIterateUnitDefinitionBuilderImpl builder
                        = PredeterminedIterateUnitDefinitionImpl.begin()
                        .groupValue(groupValue);
                Collection<NamedInputGrouping.NamedInputJoinGroup> joinGroups
                        = forLevel.getJoinGroups();
                if (joinGroups.size() > 0) {
                    for (NamedInputGrouping.NamedInputJoinGroup joinGroup : joinGroups) {
                        // Each join group carries the position of its metadata column as the join
                        // channel index, as set in AutoImportIterateAtLevel.getJoinGroups.
                        builder.joinGroup(joinGroup.getJoinChannelIndex(), joinGroup.getJoinGroupValue());
                    }
                }
                AuxiliaryGroupings auxiliaryGroupings = forLevel.getAuxiliaryGroupings();
                builder.auxiliaryGroupings(auxiliaryGroupings);
                if (forCurrentLevel != null) {
                    builder.forNested(forCurrentLevel);
                }
                forCurrentLevel = builder.finish();
            }
            return forCurrentLevel;
        } else {
            throw new IllegalArgumentException("Unexpected input grouping "
                    + inputGrouping + " at " + connectionToControl);
        }
    }

    /**
     * Removes every connection leaving the input element, matched by unique id, and then the
     * element itself. The caller has already created the importers and their replacement
     * connections by then.
     */
    private void removeInputElementAndConnections(Workflow workflow, WorkflowElement inputElement,
                                                  WorkflowRewriteContext ctx) {
        WorkflowModifier modifier = ctx.getModifier();
        Collection<? extends WorkflowConnection> connections = workflow.getWorkflowConnections();
        for (WorkflowConnection connection : connections) {
            if (!inputElement.getUniqueId().equals(connection.getSource().getUniqueId())) continue;
            modifier.removeConnection(connection);
        }
        modifier.removeInputElement(inputElement);
    }

    /**
     * Uses the handler's parameter accessor to explode iterates, and creates each level with the
     * outer contributor's metadata loader so that levels can read metadata per file.
     */
    private class AutoImportIterateExploder extends IterateExploder {
        public AutoImportIterateExploder(WorkflowRewriteContext ctx) {
            super(ctx.getHandler().getAlgoParametersAccessor());
        }

        @Override
        protected IterateAtLevel createIterateAtLevel(WorkflowElement iterateElement,
                                                      int inputChannelIndex,
                                                      IterateParameters iterateParameters) {
            return new AutoImportIterateAtLevel(
                    iterateElement,
                    inputChannelIndex,
                    iterateParameters,
                    AutomaticImportRewriteContributor.this.environment.getMetadataValueSourceLoader()
            );
        }
    }

    /**
     * One level of an exploded chain that also knows how to read metadata values for a file. The
     * metadata source and the group column are each resolved on first use and then cached on this
     * instance. The group column is the iterate's metadata column at this level's channel index.
     * For example, columns [Sample, Lane] and channel index 1 give Lane.
     */
    private static class AutoImportIterateAtLevel extends IterateAtLevel {
        private final IterateMetadataValueSourceLoader<? extends MetadataValueByObjectNameSource>
                metadataValueSourceLoader;
        private MetadataValueByObjectNameSource metadataSource;
        private String groupColumn;

        public AutoImportIterateAtLevel(WorkflowElement iterateElement,
                                        int channelIndex,
                                        IterateParameters iterateParameters,
                                        IterateMetadataValueSourceLoader<? extends MetadataValueByObjectNameSource>
                                                metadataValueSourceLoader) {
            super(iterateElement, channelIndex, iterateParameters);
            this.metadataValueSourceLoader = metadataValueSourceLoader;
        }

        /**
         * The group value is the file's value in this level's group column, so files sharing that
         * value land in the same group.
         */
        public AbstractGroupValue getGroupValue(ClcFileUrl file)
                throws AutomaticImportRewriteException {
            String column = getGroupColumn();
            return getGroupValueByMetadataColumn(file, column);
        }

        /**
         * Join groups are only produced for tandem iterates and only on the primary channel; every
         * other case gets an empty list. For columns [A, B, C] with primary channel 0, the result
         * is (1, value of B) and (2, value of C) for the file.
         */
        public List<NamedInputGrouping.NamedInputJoinGroup> getJoinGroups(ClcFileUrl file)
                throws AutomaticImportRewriteException {
            if (!isTandem()) return Collections.emptyList();
            int primaryChannelIndex = getPrimaryChannelIndex();
            if (channelIndex != primaryChannelIndex) return Collections.emptyList();
            IterateParameters iterateParameters = getIterateParameters();
            List<String> columns = iterateParameters.metadataTableColumns.getAll();
            List<NamedInputGrouping.NamedInputJoinGroup> result = new ArrayList<>(columns.size() - 1);
            for (int i = 0; i < columns.size(); i++) {
                // Skips the primary channel's own column, which already gives the group value;
                // here channelIndex equals the primary index.
                if (i == channelIndex) continue;
                String column = columns.get(i);
                AbstractGroupValue joinGroupValue = getGroupValueByMetadataColumn(file, column);
                result.add(new NamedInputGrouping.NamedInputJoinGroup(i, joinGroupValue));
            }
            return result;
        }

        /**
         * @return Values of the available metadata columns for the file; on the primary channel
         * all metadata columns of the iterate are left out, on other channels the group column.
         */
        public Map<String, String> getAuxiliaryColumnValues(ClcFileUrl file)
                throws AutomaticImportRewriteException {
            int primaryChannelIndex = getPrimaryChannelIndex();
            Collection<String> excludeColumns;
            // On the primary channel all of the iterate's metadata columns are excluded, since
            // they already serve as group or join columns. On other channels only this level's
            // group column is excluded.
            if (channelIndex == primaryChannelIndex) {
                excludeColumns = getMetadataColumns();
            } else {
                excludeColumns = Collections.singleton(getGroupColumn());
            }
            List<String> availableColumns = getAvailableColumns();
            Map<String, String> result = new LinkedHashMap<>();
            for (String column : availableColumns) {
                // Exclusion only applies when the assert flag returns true; otherwise every
                // available column is included. The LinkedHashMap keeps the source's column order.
                if (ControlWorkflowAsserts.assertDontIncludeGroupingColumnsAmongAuxiliary()
                        && excludeColumns.contains(column)) continue;
                String value = getValueOfColumn(file, column);
                result.put(column, value);
            }
            return result;
        }

        /**
         * Pairs the column name with the file's value in that column.
         */
        private MetadataGroupValue getGroupValueByMetadataColumn(ClcFileUrl file, String column) {
            String value = getValueOfColumn(file, column);
            return new MetadataGroupValue(column, value);
        }

        /**
         * Looks up the value by the file's name as the object name. A failed lookup aborts the
         * rewrite with a message naming both the object and the column.
         */
        private String getValueOfColumn(ClcFileUrl file, String column)
                throws AutomaticImportRewriteException {
            MetadataValueByObjectNameSource metadataValueSource = getMetadataSource();
            String objectName = file.getName();
            try {
                String value = metadataValueSource.getMetadataValue(objectName, column);
                return value;
            } catch (MetadataValueException e) {
                String msg = "Failed to get metadata value for "
                        + objectName + " for column " + column;
                throw new AutomaticImportRewriteException(msg, e);
            }
        }

        /**
         * Lists the columns the metadata source offers; getAuxiliaryColumnValues reads each of
         * them for every file.
         */
        private List<String> getAvailableColumns() {
            MetadataValueByObjectNameSource metadataValueSource = getMetadataSource();
            try {
                List<String> availableColumns = metadataValueSource
                        .getAvailableColumns();
                return availableColumns;
            } catch (MetadataValueException e) {
                String msg = "Failed to get available metadata columns";
                throw new AutomaticImportRewriteException(msg, e);
            }
        }

        /**
         * Loads the source once for this level from the iterate's name, parameters and channel
         * index. If loading throws, nothing is cached, so a later call tries again.
         */
        private MetadataValueByObjectNameSource getMetadataSource()
                throws AutomaticImportRewriteException {
            if (metadataSource != null) return metadataSource;
            String iterateName = iterateElement.getName();
            IterateParameters iterateParameters = getIterateParameters();
            try {
                metadataSource = metadataValueSourceLoader
                        .getMetadataValueSource(iterateName, iterateParameters, channelIndex);
            } catch (IterateMetadataValueSourceLoaderException e) {
                throw new AutomaticImportRewriteException(e.getMessage(), e);
            }
            return metadataSource;
        }

        /**
         * Reads the column list from the iterate's parameters on every call without caching;
         * position i belongs to channel i.
         */
        private List<String> getMetadataColumns() {
            IterateParameters iterateParameters = getIterateParameters();
            List<String> metadataColumns = iterateParameters.metadataTableColumns.getAll();
            return metadataColumns;
        }

        /**
         * Resolved once and cached. An iterate with fewer metadata columns than channelIndex + 1
         * fails. For example, channel 2 with two columns reports "Expected at least 3".
         */
        private String getGroupColumn() throws AutomaticImportRewriteException {
            if (groupColumn != null) return groupColumn;
            List<String> metadataColumns = getMetadataColumns();
            if (channelIndex >= metadataColumns.size()) {
                String iterateName = iterateElement.getName();
                String msg = "Expected at least " + (channelIndex + 1)
                        + " metadata columns at " + iterateName
                        + ", got " + metadataColumns.size();
                throw new AutomaticImportRewriteException(msg);
            }
            groupColumn = metadataColumns.get(channelIndex);
            return groupColumn;
        }
    }

    /**
     * Input for the importer's simple-iterate strategy: the files in their original order, and the
     * parameters of the connection's source element.
     */
    private static class ImportSimpleIterateStrategyInputImpl
            implements ImportSimpleIterateStrategyInput<ClcFileUrlAsFileToImport> {
        private final List<ClcFileUrlAsFileToImport> files;
        private final WorkflowConnection downstreamConnection;
        private final WorkflowRewriteContext ctx;

        public ImportSimpleIterateStrategyInputImpl(List<ClcFileUrl> files, WorkflowConnection downstreamConnection, WorkflowRewriteContext ctx) {
            // Each file is wrapped once here, and getFiles returns this same list, so the groups
            // the strategy returns hold these wrappers and can be unwrapped with getFile.
            this.files = new ArrayList<>(files.size());
            for (ClcFileUrl file : files) {
                this.files.add(new ClcFileUrlAsFileToImport(file));
            }
            this.downstreamConnection = downstreamConnection;
            this.ctx = ctx;
        }

        @Override
        public List<ClcFileUrlAsFileToImport> getFiles() {
            return files;
        }

        @Override
        public AlgoParameters getInputAlgoParameters() {
            // The connection's source is the original input element, so the strategy sees the
            // parameters the user set on it; they are fetched at call time.
            WorkflowElement inputElement = downstreamConnection.getSource();
            WorkflowRewriteHandler handler = ctx.getHandler();
            AlgoParametersAccessor algoParametersAccessor
                    = handler.getAlgoParametersAccessor();
            return algoParametersAccessor.getAlgoParameters(inputElement);
        }
    }

    /**
     * Wraps a ClcFileUrl as a FileToImport so that a grouping strategy can work with its name.
     * getFile lets groupFilesSimpleIterate map the grouped entries back to URLs, and toString
     * shows the name in messages.
     */
    private static class ClcFileUrlAsFileToImport implements FileToImport {
        private final ClcFileUrl file;

        public ClcFileUrlAsFileToImport(ClcFileUrl file) {
            this.file = file;
        }

        @Override
        public String getName() {
            return file.getName();
        }

        public ClcFileUrl getFile() {
            return file;
        }

        @Override
        public String toString() {
            return getName();
        }
    }
}
