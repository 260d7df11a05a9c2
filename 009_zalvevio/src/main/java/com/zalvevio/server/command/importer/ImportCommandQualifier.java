/*
 * Decides how far a server import command qualifies to run and records the outcome in a
 * QualificationReport. qualify casts the command parameters to importer parameters and hands them
 * to checkImportParameters. That method rejects input from a terminated process, resolves the
 * named import plugin through getImportPlugin, and checks every non-attachment file through
 * getServerFileFrom before it looks at the insertion point. The report's level rises past its
 * starting value only once those checks pass; a failure instead leaves an explanation and, for
 * caught exceptions, the exception itself.
 */
package com.zalvevio.server.command.importer;

import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcLocalFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcServerFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.importer.ServerImporterParameters;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.client.thin.model.importexport.ImportPluginReference;
import com.zalvevio.client.thin.model.qualification.QualificationClassification;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.zalvevio.server.command.ServerModelQualifier;
import com.zalvevio.server.managers.SafeFileManager;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.ClcUrlParameterWithAttachment;
import com.zalvevio.server.model.ServerServiceException;
import com.zalvevio.server.services.ModelService;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class ImportCommandQualifier extends ServerModelQualifier {
    /**
     * Message fragments used for explanations and exception texts, picked by index. The static
     * initializer fills this once when the class loads, and nothing reassigns it.
     */
    private static final String[] qualificationMessages;

    /**
     * Always returns a new report. The cast assumes the command carries ServerImporterParameters;
     * any other parameter type makes a ClassCastException escape to the caller.
     */
    @Override
    public QualificationReport qualify(CLCServerApplicationSession session, ServerCommandReference serverCommandReference) {
        QualificationReport qualificationReport = new QualificationReport();
        this.checkImportParameters((ServerImporterParameters)serverCommandReference.getCommandParameters(), qualificationReport, session);
        return qualificationReport;
    }

    private void checkImportParameters(ServerImporterParameters serverImporterParameters, QualificationReport qualificationReport, CLCServerApplicationSession session) {
        // Baseline level. Every early return that sets only an explanation leaves the report at
        // this level.
        qualificationReport.setExecutionQualification(QualificationClassification.LEVEL_02_QUALIFIES_COMMANDS);
        // A command fed from a terminated process's output stops at the baseline with an
        // explanation, before the plugin or the files are looked at.
        if (serverImporterParameters.getInputFromTerminatedProcess() != null) {
            qualificationReport.setNonExecutionQualificationExplanation(qualificationMessages[9]);
            return;
        } else {
            String importPluginClassKey = serverImporterParameters.getImportPluginClassKey();
            try {
                // Called only for its exception. A null result, which the special plugin keys
                // produce, still counts as success.
                this.getImportPlugin(importPluginClassKey, ModelService.getInstance().getSharedApplicationContext());
            } catch (ServiceException ex) {
                qualificationReport.setNonExecutionQualificationExplanation(qualificationMessages[11] + importPluginClassKey + qualificationMessages[10]);
                qualificationReport.setQualificationEvaluationException(new ThinException(ex));
                return;
            }

            try {
                List filesToImport = serverImporterParameters.getFilesToImport();
                // A null file list stops with an explanation. An empty list goes straight to the
                // destination checks when the iterator is first tested.
                if (filesToImport != null) {
                    Iterator iterator = filesToImport.iterator();

                    // The inner do-while skips ClcUrlParameterWithAttachment entries, so only
                    // plain URL parameters are checked against the server file system. Once the
                    // iterator is exhausted, it runs the destination checks and returns.
                    while(true) {
                        ClcUrlParameter file;
                        File serverFile;
                        do {
                            if (!iterator.hasNext()) {
                                ClcUrlParameter destination = serverImporterParameters.getInsertionPoint();
                                // For example, an insertion point whose URL string is empty is
                                // treated like a missing one and yields LEVEL_04, not LEVEL_05.
                                if (destination == null || destination.getClcUrl() == null || destination.getClcUrl().isEmpty()) {
                                    qualificationReport.setExecutionQualification(QualificationClassification.LEVEL_04_QUALIFIES_PARAMETER_COMPLETENESS);
                                    return;
                                }

                                // The destination is tested with the exists check from
                                // ServerModelQualifier, using the same session.
                                if (!this.exists(destination, session)) {
                                    qualificationReport.setExecutionQualification(QualificationClassification.LEVEL_05_QUALIFIES_SOURCE_AND_DESTINATION);
                                    return;
                                }

                                // Reached only when every checked file exists and the destination
                                // passes the exists check.
                                qualificationReport.setExecutionQualification(QualificationClassification.LEVEL_06_QUALIFIES_EXECUTION);
                                return;
                            }

                            file = (ClcUrlParameter)iterator.next();
                        } while(file instanceof ClcUrlParameterWithAttachment);

                        serverFile = this.getServerFileFrom(file, session);
                        // getServerFileFrom returns null for URL kinds it does not map to a server
                        // path. Throwing here sends control to the shared catch below.
                        if (serverFile == null) {
                            throw new Exception(qualificationMessages[8]);
                        }

                        if (!serverFile.exists()) {
                            throw new Exception(qualificationMessages[12] + serverFile.getPath() + qualificationMessages[7]);
                        }
                    }
                } else {
                    qualificationReport.setNonExecutionQualificationExplanation(qualificationMessages[6]);
                    return;
                }
            } catch (Exception ex) {
                qualificationReport.setQualificationEvaluationException(new ThinException(ex));
                qualificationReport.setNonExecutionQualificationExplanation(ex.getMessage());
            }
        }
    }

    /**
     * Returns null without any lookup for the auto-sniffer key, the external-file key and the
     * empty string. Any other key must name a plugin known to the shared context's plugin manager,
     * or ERROR_IMPORT_PLUGIN_DOES_NOT_EXIST is thrown.
     */
    public ImportPlugin getImportPlugin(String importPluginClassKey, ApplicationContext sharedApplicationContext) throws ServiceException {
        if (!importPluginClassKey.equals(ImportPluginReference.AUTO_SNIFFER_PLUGIN_CLASS_KEY) && !importPluginClassKey.equals(ImportPluginReference.EXTERNAL_FILE_PLUGIN_CLASS_KEY) && !importPluginClassKey.equals("")) {
            ImportPlugin importPlugin = sharedApplicationContext.getImportPluginManager().getImportPlugin(sharedApplicationContext, importPluginClassKey);
            if (importPlugin != null) {
                return importPlugin;
            } else {
                throw new ServiceException(ServerServiceException.ERROR_IMPORT_PLUGIN_DOES_NOT_EXIST);
            }
        } else {
            return null;
        }
    }

    /**
     * Maps a URL parameter to a File on the server. Object URLs and local file URLs are rejected
     * with a ServiceException, and server file URLs must lie inside a safe files directory for the
     * session. A null parameter, or any other URL kind, yields null.
     */
    public File getServerFileFrom(ClcUrlParameter clcUrlParameter, CLCServerApplicationSession session) throws ServiceException, InvalidClcUrlException {
        if (clcUrlParameter == null) {
            return null;
        } else {
            File serverFile = null;
            ClcUrl clcUrl = ClcUrlFactory.createClcUrl(clcUrlParameter.getClcUrl());
            if (clcUrl instanceof ClcObjectUrl) {
                throw new ServiceException(qualificationMessages[2] + clcUrl + qualificationMessages[0]);
            } else if (clcUrl instanceof ClcFileUrl) {
                if (clcUrl instanceof ClcLocalFileUrl) {
                    throw new ServiceException(qualificationMessages[2] + clcUrl + qualificationMessages[4]);
                } else if (clcUrl instanceof ClcServerFileUrl) {
                    // The resource of a server file URL is used directly as the path string. The
                    // File is created only after the safe-directory check passes, and whether it
                    // exists is checked by the caller.
                    String filePath = (String)((ClcFileUrl)clcUrl).getResource();
                    if (!SafeFileManager.getInstance().isInASafeFilesDirectory(filePath, session)) {
                        throw new ServiceException(qualificationMessages[3] + filePath + qualificationMessages[5] + qualificationMessages[1]);
                    }
                    serverFile = new File(filePath);
                }
                return serverFile;
            }
            return serverFile;
        }
    }

    static {
        // Each entry is passed through decode at class load. The positions in the resulting array
        // are the indices used in the message lookups above.
        String[] encoded = new String[] {"", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        qualificationMessages = decoded;
    }

    // Reverses the XOR masking of the message strings, cycling over a five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key repeats every five characters by position, so position 7 uses the same key
            // as position 2.
            switch (index % 5) {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 9;
                    break;
                case 2:
                    key = 119;
                    break;
                case 3:
                    key = 45;
                    break;
                default:
                    key = 61;
                    break;
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        // Applying decode twice returns the starting string, because XOR with the same key undoes
        // itself. Interning lets equal messages share one instance.
        return new String(chars).intern();
    }
}
