/*
 * Copies parameter values from external API beans into the matching internal algorithm parameters,
 * keyed by parameter id. Each internal parameter is changed in place, and its declared value type
 * decides how the values are applied. Plain types take the bean's value list directly. URL-typed
 * values are rebuilt one at a time. An attachment is moved to a temp file and referenced by a
 * local URL. Object and cloud URLs pass through unchanged. A file URL is accepted only inside the
 * session's safe-files directories, and the context given at construction decides what happens to
 * any other file URL.
 */
package com.zalvevio.server.tools.transformation;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcLocalFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcServerFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.managers.SafeFileManager;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.ClcServerInVMDatahandler;
import com.zalvevio.server.model.ClcUrlParameterWithAttachment;
import com.zalvevio.server.model.ServerServiceException;
import com.sun.xml.ws.developer.StreamingDataHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;

public class ServerAlgoParameterTransformerToInternal {

    /**
     * Fixed at construction; only consulted when a file URL points outside the safe-files
     * directories.
     */
    private TransformationContext context;


    /**
     * EXECUTION rejects unsafe file references with an exception, while VALIDATION substitutes a
     * placeholder URL so that checking can go on.
     */
    public static enum TransformationContext {
        CONTEXT_EXECUTION, CONTEXT_VALIDATION
    }

    public ServerAlgoParameterTransformerToInternal(TransformationContext context) {
        this.context = context;
    }

    /**
     * Returns the ids of API parameters that have no internal counterpart or whose internal type
     * is not handled below; those ids are skipped and the rest are applied. Internal parameters
     * with no entry in apiParameters keep their current values. A null value list empties the
     * internal parameter rather than leaving it unchanged.
     */
    public List<String> copyFromExternalApiBeansToAlgoParams(Map<String, AlgoParameterBean> apiParameters,
                                                             Map<String, Parameter<?>> internalParameters,
                                                             CLCServerApplicationSession session)
            throws ServerServiceException, ServiceException, IOException, InvalidClcUrlException {
        List<String> errors = new ArrayList<>();
        try {
            for (Map.Entry<String, AlgoParameterBean> entry : apiParameters.entrySet()) {
                String paramId = entry.getKey();
                AlgoParameterBean paramBean = entry.getValue();
                List valueList = paramBean.getValues();

                Serializable param = internalParameters.get(paramId);
                // Unknown ids are collected instead of thrown, so one bad id does not stop the
                // other parameters from being applied.
                if (param == null || !(param instanceof Parameter)) {
                    errors.add(paramId);
                } else {
                    Class paramType = internalParameters.get(paramId).getType();
                    // The type checks are tried in order and the first match wins;
                    // isAssignableFrom also accepts subtypes of each listed class.
                    if (String.class.isAssignableFrom(paramType)) {
                        Parameter<String> internalParam = (Parameter<String>) internalParameters.get(paramId);
                        if (valueList == null) {
                            internalParam.getValues().clear();
                        } else {
                            // The bean's raw list goes in as-is, with no per-element type check in
                            // this code.
                            internalParam.setValues(valueList);
                        }
                    } else if (Double.class.isAssignableFrom(paramType)) {
                        Parameter<Double> internalParam = (Parameter<Double>) internalParameters.get(paramId);
                        if (valueList == null) {
                            internalParam.getValues().clear();
                        } else {
                            internalParam.setValues(paramBean.getValues());
                        }
                    } else if (Byte.class.isAssignableFrom(paramType)) {
                        Parameter<Byte> internalParam = (Parameter<Byte>) internalParameters.get(paramId);
                        if (valueList == null) {
                            internalParam.getValues().clear();
                        } else {
                            internalParam.setValues(paramBean.getValues());
                        }
                    } else if (Boolean.class.isAssignableFrom(paramType)) {
                        Parameter<Boolean> internalParam = (Parameter<Boolean>) internalParameters.get(paramId);
                        if (valueList == null) {
                            internalParam.getValues().clear();
                        } else {
                            internalParam.setValues(paramBean.getValues());
                        }
                    } else if (Integer.class.isAssignableFrom(paramType)) {

                        Parameter<Integer> internalParam = (Parameter<Integer>) internalParameters.get(paramId);
                        if (valueList == null) {
                            internalParam.getValues().clear();
                        } else {
                            internalParam.setValues(paramBean.getValues());
                        }
                    } else if (Long.class.isAssignableFrom(paramType)) {
                        Parameter<Long> internalParam = (Parameter<Long>) internalParameters.get(paramId);
                        if (valueList == null) {
                            internalParam.getValues().clear();
                        } else {
                            internalParam.setValues(paramBean.getValues());
                        }
                    } else if (ClcUrlBean.class.isAssignableFrom(paramType)) {
                        Parameter<ClcUrlBean> internalParam = (Parameter<ClcUrlBean>) internalParameters.get(paramId);

                        // Old URLs are cleared before the new ones are added, so the result
                        // replaces the earlier values rather than merging with them, and a null
                        // list leaves the parameter empty.
                        internalParam.getValues().clear();
                        if (valueList != null) {
                            addUrlParameters(valueList, internalParam.getValues(), session);
                        }
                    } else {
                        // Internal types outside the handled set, such as Float, are reported as
                        // errors and left unchanged.
                        errors.add(paramId);
                    }
                }
            }
        } catch(ClassCastException e){
            throw new ServerServiceException(e, "Non matching parameter type for algorithm");
        }
        return errors;


    }

    /**
     * Appends one URL bean to urlList for each entry, in input order. A parsed URL that is not an
     * object, cloud or file URL adds nothing.
     */
    private void addUrlParameters(List<ClcUrlParameter> clcurlParamList, List<ClcUrlBean> urlList,
                                 CLCServerApplicationSession session) throws ServiceException, IOException, InvalidClcUrlException {
        for(ClcUrlParameter curParam : clcurlParamList) {
            if(curParam instanceof ClcUrlParameterWithAttachment) {
                ClcUrlParameterWithAttachment curWithAtt = (ClcUrlParameterWithAttachment) curParam;
                // The attachment is first materialised as a server-side file, and its canonical
                // path becomes a local file URL.
                ClcLocalFileUrl localUrl = ClcUrlFactory.getLocalFileUrl(getAttachmentFile(curWithAtt).getCanonicalPath());
                urlList.add(ParameterFactoryManager.getParameterFactory().createClcUrl(curWithAtt.getResourceName(), localUrl.asString()));
            } else {
                ClcUrl clcUrl = ClcUrlFactory.createClcUrl(curParam.getClcUrl());

                if(clcUrl instanceof ClcObjectUrl || clcUrl instanceof ClcCloudFileUrl) {
                    urlList.add(ParameterFactoryManager.getParameterFactory().createClcUrl(curParam.getResourceName(), curParam.getClcUrl()));
                } else if(clcUrl instanceof ClcFileUrl) {
                    ClcFileUrl clcFileUrl = (ClcFileUrl) clcUrl;
                    String path = clcFileUrl.getResource();
                    // Safety is judged on the path carried in the URL, against the directories
                    // allowed for this session.
                    if (SafeFileManager.getInstance().isInASafeFilesDirectory(path, session)) {
                        ClcServerFileUrl serverFileUrl = ClcUrlFactory.getServerFileUrl(path);
                        urlList.add(ParameterFactoryManager.getParameterFactory().createClcUrl(curParam.getResourceName(), serverFileUrl.asString()));
                    } else {
                        // During validation the reference is kept as a placeholder instead of
                        // failing. For example, resource "a.fa" becomes the name "(File not
                        // found:a.fa)" with server path "/null/(File not found:a.fa)".
                        if (context.equals(TransformationContext.CONTEXT_EXECUTION)) {
                            throw new ServiceException("For security reasons the file " + path + " cannot be referenced. Files to be referenced has to be transferred via the API or placed within one of the servers Import/Export directories.");
                        } else {
                            String resourceName = "(File not found:" + curParam.getResourceName() + ")";
                            ClcServerFileUrl serverFileUrl = ClcUrlFactory.getServerFileUrl("/null/" + resourceName);
                            urlList.add(ParameterFactoryManager.getParameterFactory().createClcUrl(resourceName, serverFileUrl.asString()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves an attachment to a file on the server. An in-VM handler already points at a server
     * file named by the parameter's URL. A streaming handler's content is moved into the temp
     * directory. A null handler, an invalid URL or a missing source yields null.
     */
    private static File getAttachmentFile(ClcUrlParameterWithAttachment urlParameterWithAttachment) throws ServiceException {
        DataHandler dataHandler = urlParameterWithAttachment.dataHandler;
        String fileName = urlParameterWithAttachment.getResourceName();
        File file = null;
        if (dataHandler instanceof ClcServerInVMDatahandler) {
            try {
                file = ClcUrlFactory.getFileFrom((ClcServerFileUrl) ClcUrlFactory.createClcUrl(urlParameterWithAttachment.getClcUrl()));
            } catch (InvalidClcUrlException e) {
                file = null;
            }
        } else if (dataHandler != null) {
            StreamingDataHandler streamingDataHandler = (StreamingDataHandler) dataHandler;
            try {
                File tempDir = FileUtil.getTempDir();
                tempDir.deleteOnExit();
                // getName keeps only the last path element, so "dir/../x/data.fa" becomes
                // "data.fa" directly under the temp directory.
                file = new File(tempDir, new File(fileName).getName());
                File canonicalParent = file.getCanonicalFile().getParentFile();
                // Names that still resolve outside the temp directory are refused. For example,
                // ".." makes the canonical parent the temp directory's grandparent, which does not
                // match.
                if (canonicalParent == null || !canonicalParent.equals(tempDir.getCanonicalFile())) {
                    throw new ServiceException("Invalid attachment name: " + fileName);
                }

                // The streamed content is moved to the file before the handler is closed.
                streamingDataHandler.moveTo(file);
                streamingDataHandler.close();
            } catch (Exception e1) {
                // Only a FileNotFoundException cause turns into a null result. Any other failure,
                // including the invalid-name rejection above, is rethrown wrapped in a
                // ServiceException.
                if (e1.getCause() instanceof FileNotFoundException) {
                    file = null;
                } else {
                    throw new ServiceException(e1);
                }
            }
        }
        return file;
    }
}
