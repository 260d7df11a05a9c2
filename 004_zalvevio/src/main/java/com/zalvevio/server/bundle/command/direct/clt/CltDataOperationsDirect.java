/*
 * Serves two command-line data operations over locations given as CLC URLs. One lists the history
 * entries of files; the other lists elements with their type, URLs and, optionally, export
 * formats. Each operation walks the given parameters in order, reports progress through the
 * DirectControllable and stops early when it asks to. The history path resolves each URL and turns
 * a folder into a message entry. The listing path resolves each URL and either visits a single
 * element or lets the persistence model visit a container's contents, using one anonymous visitor
 * that feeds addFileEntry. Errors while describing an element become error entries, while
 * resolution errors end the call with a ServiceException.
 */
package com.zalvevio.server.bundle.command.direct.clt;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.ExportPluginManager;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.clc.commands.direct.model.cltapi.dataoperations.CltDataOperations;
import com.zalvevio.api.clc.commands.direct.model.cltapi.dataoperations.CltResultDataOperationsHistories;
import com.zalvevio.api.clc.commands.direct.model.cltapi.dataoperations.CltResultDataOperationsHistory;
import com.zalvevio.api.clc.commands.direct.model.cltapi.dataoperations.CltResultDataOperationsListFile;
import com.zalvevio.api.clc.commands.direct.model.cltapi.dataoperations.CltResultDataOperationsListFiles;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.exceptions.ObjectNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.managers.direct.PersistenceModelDirect;
import com.zalvevio.server.managers.direct.PersistenceStructureVisitor;
import com.zalvevio.server.model.command.direct.DirectResource;
import com.zalvevio.server.model.command.direct.DirectServerContext;
import com.zalvevio.server.model.command.direct.HasLogPreference;
import com.zalvevio.server.model.command.execution.AuditLogPreference;
import com.zalvevio.server.services.ModelService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

@SuppressWarnings("unused")
public class CltDataOperationsDirect implements CltDataOperations {

    @DirectResource
    public DirectServerContext directContext;

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "com.zalvevio.server.bundle.command.direct.clt.CltDataOperationsDirect";
    }

    @Override
    public String getName() {
        return "CltDataOperationsDirect";
    }

    @HasLogPreference(auditLogPreference = AuditLogPreference.AUDIT_LOG_NEVER)
    @Override
    public CltResultDataOperationsHistories cltOpsDataHistory(List<ClcUrlParameter> persistenceContainers,
            DirectControllable directControllable)
            throws ServiceException {
        try {
            List<CltResultDataOperationsHistory> resultHistories = new ArrayList<>();
            for (ClcUrlParameter clcUrlParameter : persistenceContainers) {
                // The status is posted before the stop check, so the last announced element may
                // not be processed. Histories collected before a stop are still returned.
                directControllable.onStatusDescription("Looking up history for " + clcUrlParameter.getResourceName());
                if (directControllable.getShouldStop()) {
                    break;
                }
                CltResultDataOperationsHistory history = buildHistory(clcUrlParameter);
                resultHistories.add(history);
            }
            CltResultDataOperationsHistories dataOperationsHistories = new CltResultDataOperationsHistories(resultHistories);
            return dataOperationsHistories;
        } catch (PersistenceException | AuthenticationFailureException | InvalidClcUrlException ex) {
            throw new ServiceException(ex);
        }
    }

    private CltResultDataOperationsHistory buildHistory(ClcUrlParameter clcUrlParameter)
            throws ObjectNotFoundException, PersistenceException, AuthenticationFailureException, InvalidClcUrlException, ServiceException {
        PersistenceStructure resolveModel = directContext.getPersistenceModelDirect().resolve(clcUrlParameter.getClcUrl());
        // A folder has no history, so it gets an entry holding only an explanatory message instead
        // of failing the whole request.
        if (resolveModel instanceof PersistenceContainer) {
            return new CltResultDataOperationsHistory(resolveModel.getName() + " is a folder and not a clc file");
        }
        List<HistoryEntry> entries = resolveModel.getObject().getHistory().getEntries();
        // Null history entries become empty strings, so the output keeps the same length and order
        // as the history. For example, [a, null, b] becomes ["a", "", "b"].
        List<String> result = entries.stream()
                .map(e -> e == null ? "" : e.toString())
                .collect(Collectors.toList());
        return new CltResultDataOperationsHistory(result, "");
    }

    @HasLogPreference(auditLogPreference = AuditLogPreference.AUDIT_LOG_NEVER)
    @Override
    public CltResultDataOperationsListFiles cltOpsDataListFiles(List<ClcUrlParameter> elementUrl,
            Boolean recursive,
            Boolean groupFilesAndExports,
            DirectControllable directControllable)
            throws ServiceException {
        CltResultDataOperationsListFiles resultDataOperationListFiles = new CltResultDataOperationsListFiles();
        // One visitor is shared across all URLs, so every visited element lands in the same result
        // object in visiting order.
        PersistenceStructureVisitor createVisitor = createVisitor(resultDataOperationListFiles, groupFilesAndExports);
        for (ClcUrlParameter persistenceContainer : elementUrl) {
            try {
                PersistenceModelDirect persistenceModelDirect = directContext.getPersistenceModelDirect();
                PersistenceStructure model = persistenceModelDirect.resolve(persistenceContainer.getClcUrl());
                // The status uses the resolved element's name, and a stop requested at this point
                // skips that element before any of it is listed.
                directControllable.onStatusDescription("Listing information for " + model.getName());
                if (directControllable.getShouldStop()) {
                    break;
                }
                if (model instanceof PersistenceContainer) {
                    PersistenceContainer casted = (PersistenceContainer) model;
                    // For a container, traversal is delegated to the persistence model, passing
                    // through the recursive flag and RecycleBin.class. A non-container is fed
                    // straight to the visitor.
                    persistenceModelDirect.visitContainedElements(casted, createVisitor, directControllable, recursive, RecycleBin.class);
                } else {
                    createVisitor.visit(model, directControllable);
                }
            } catch (ObjectNotFoundException e) {
                // A not-found element is reported with its URL, and any other failure is wrapped.
                // Either way the entries gathered so far are not returned.
                throw new ServiceException("Element not found: " + persistenceContainer.getClcUrl());
            } catch (Exception ex) {
                throw new ServiceException(ex);
            }
            // A second stop check ends the loop after a long traversal, before the next URL is
            // resolved.
            if (directControllable.getShouldStop()) {
                break;
            }
        }
        return resultDataOperationListFiles;
    }

    private PersistenceStructureVisitor createVisitor(CltResultDataOperationsListFiles resultDataOperationListFiles, Boolean groupFilesAndExports) {
        return new PersistenceStructureVisitor() {
            @Override
            public void visit(PersistenceStructure model, DirectControllable directControllable) {
                addFileEntry(resultDataOperationListFiles, model, groupFilesAndExports, directControllable);
            }
        };
    }

    private void addErrorEntry(CltResultDataOperationsListFiles resultDataOperationListFiles, PersistenceStructure model, Exception ex) {
        String url;
        try {
            // The short URL is preferred for locating the failing element, and the plain name is
            // used when no URL parameter can be built.
            url = directContext.getPersistenceModelDirect().createClcUrlParameter(model).getClcShortUrl();
        } catch (ServiceException e) {
            url = model.getName();
        }
        // The message is built as, for example, "Error in element: 'Data/x'
        // java.lang.IllegalStateException - bad state".
        String err = "Error in element: '" + url + "'";
        err += " " + ex.getClass().getName() + " - " + ex.getMessage();
        CltResultDataOperationsListFile cltResultDataOperationsListFile = new CltResultDataOperationsListFile();
        cltResultDataOperationsListFile.setError(err);
        resultDataOperationListFiles.getCltResultDataOperationsListFile().add(cltResultDataOperationsListFile);
    }

    private void addFileEntry(CltResultDataOperationsListFiles resultDataOperationListFiles, PersistenceStructure model, Boolean groupFilesAndExports, DirectControllable directControllable) {
        try {
            directControllable.onStatusDescription("reading " + model.getName());
            // Building the URL parameter can throw; the element then gets only an error entry.
            ClcUrlParameter createdClcUrlParameter = directContext.getPersistenceModelDirect().createClcUrlParameter(model);
            CltResultDataOperationsListFile cltResultDataOperationsListFile = new CltResultDataOperationsListFile();
            List<String> listFileEntries = cltResultDataOperationsListFile.getListFileEntries();
            String type;
            // PersistenceModel is tested before PersistenceContainer, so an element that is both
            // is labelled "Data location". Anything else counts as a file, described by its type
            // name.
            if (model instanceof PersistenceModel) {
                type = "Data location";
            } else if (model instanceof PersistenceContainer) {
                type = "Directory";
            } else {
                type = "CLC file (" + describeType(model) + ")";
            }
            // The inner block rethrows unchanged to the outer catch. The entry is added to the
            // result only after all lines succeed, so a failing element contributes an error entry
            // and no partial lines.
            try {
                listFileEntries.add("Name: " + model.getName());
                listFileEntries.add("Type: " + type);
                listFileEntries.add("ClcUrl: " + createdClcUrlParameter.getClcUrl());
                listFileEntries.add("ClcUrl Simple: " + createdClcUrlParameter.getClcShortUrl());
                // The Boolean is unboxed here, so a null flag throws NullPointerException, which
                // the outer catch turns into an error entry.
                if (groupFilesAndExports) {
                    addExportFormats(cltResultDataOperationsListFile, model);
                }
            } catch (Exception e) {
                throw e;
            }
            resultDataOperationListFiles.getCltResultDataOperationsListFile().add(cltResultDataOperationsListFile);
        } catch (Exception ex) {
            addErrorEntry(resultDataOperationListFiles, model, ex);
        }
    }

    private String describeType(PersistenceStructure model) {
        try {
            // Loading the object to read its type name may fail, and fallback text is then shown
            // instead of an error.
            return model.getObject().getTypeName();
        } catch (Exception e) {
            return "no details available";
        }

    }

    private void addExportFormats(CltResultDataOperationsListFile cltResultDataOperationsListFile, PersistenceStructure model) {
        List<String> listFileEntries = cltResultDataOperationsListFile.getListFileEntries();
        ExportPluginManager exportPluginManager = ModelService.getInstance().getSharedApplicationContext().getExportPluginManager();
        // Suitable exporters are looked up by the element's type alone. The returned list is then
        // sorted in place, so an unmodifiable list throws and the element is recorded as an error
        // entry.
        List<? extends ExportPlugin> exportPlugins = exportPluginManager.getSuitablePlugins(new Class<?>[] { model.getType() });
        Collections.sort(exportPlugins, new Comparator<ExportPlugin>() {
            @Override
            public int compare(ExportPlugin o1, ExportPlugin o2) {
                // Null class keys sort as empty strings and uppercasing makes the order
                // case-insensitive; for example, keys "b", null and "A" sort as null, "A", "b".
                String o1key = o1.getClassKey() == null ? "" : o1.getClassKey();
                String o2key = o2.getClassKey() == null ? "" : o2.getClassKey();
                return o1key.toUpperCase().compareTo(o2key.toUpperCase());
            }
        });
        for (ExportPlugin exporter : exportPlugins) {
            ClcFileFilter exportFormat = exporter.getExportFormat();
            // Each exporter adds a line of the form "Export type: <key>, <description>", with an
            // empty description when the exporter has no format.
            listFileEntries.add("Export type: " + exporter.getClassKey() + ", " + (exportFormat == null ? "" : exportFormat.getDescription()));
        }
    }
}
