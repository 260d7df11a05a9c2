/*
 * Rewrites a command's parameters before it runs so that file data moves through local files in a
 * data directory, and rewrites exporter output afterwards so the exported file is returned as an
 * attachment. Exporter parameters get the data directory as their export destination when none is
 * given. In importer and algo parameters, attachment-carrying ClcUrl parameters are replaced by
 * server file URLs of files written into that directory. The instance flag set during
 * pre-processing is what enables post-processing, so one instance must handle both calls for the
 * same command, in that order.
 */
package com.zalvevio.server.tools.transformation;

import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcServerFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrl;
import com.zalvevio.client.thin.model.command.exporter.ServerExporterOutput;
import com.zalvevio.client.thin.model.command.exporter.ServerExporterParameters;
import com.zalvevio.client.thin.model.command.importer.ServerImporterParameters;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.model.ClcUrlParameterWithAttachment;
import com.zalvevio.server.tools.SoapAttachmentHandler;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;

public class CommandParameterTransformer {

    /**
     * Set only when preProcessForAttachments forced the data directory as the export destination,
     * and never reset afterwards.
     */
    private boolean destinationContainsExportedFiles = false;
    /**
     * Static, so every instance uses the same handler once getAttachmentHandler has created it.
     */
    private static SoapAttachmentHandler attachmentHandler = null;

    /**
     * Finds all the commands parameters that are of type ClcUrlParameter
     * and replaces the attachment data with a local file pointer.
     * @param reference
     * @param dataDirectory
     * @throws ServiceException
     * @throws IOException
     */
	public void preProcessForAttachments(ServerCommandReference reference, File dataDirectory) throws ServiceException, IOException {
		ServerCommandParameters serverCommandParameter = reference.getCommandParameters();
		// The reference name is used only to build the error message for an attachment that has no
		// data.
		String fileId = reference.getName();

		try{
			// See if we should write exported file to data directory.
			if(serverCommandParameter instanceof ServerExporterParameters){
				ServerExporterParameters parameters = (ServerExporterParameters) serverCommandParameter;
				// Unless a destination is given, force the exported file into the data directory.
				ClcUrlParameter exportDir = parameters.getOverridingExportDestinationDir();
				// A destination counts as missing when the parameter, its URL or the URL string is
				// null or empty; an empty URL string therefore also triggers the override.
				if(exportDir == null || exportDir.getClcUrl() == null || exportDir.getClcUrl().length() == 0){
					ClcUrlParameter dirParameter = new ClcUrlParameter();
					dirParameter.setResourceName(dataDirectory.getName());
					dirParameter.setClcUrl(ClcUrlFactory.getServerFileUrl(dataDirectory.getCanonicalPath()).toString());
					parameters.setOverridingExportDestinationDir(dirParameter);
					// Handling of this known at later stage, see postProsessForAttachments below!
					destinationContainsExportedFiles = true;
				}
				// Exporter parameters carry no attachments to replace, so processing ends here
				// whether or not the destination was overridden.
				return;
			}

			// See if we should replace attachments with local files.
			if(serverCommandParameter instanceof ServerImporterParameters){
				ServerImporterParameters parameters = (ServerImporterParameters) serverCommandParameter;
				List<ClcUrlParameter> filesToImport = parameters.getFilesToImport();
				// A null import list is left unchanged.
				if(filesToImport != null) {
					filesToImport = replaceAttachmentsWithLocalFiles(dataDirectory, filesToImport, fileId);
					parameters.setFilesToImport(filesToImport);
				}
				return;
			}
			if(serverCommandParameter instanceof ServerCommandAlgoParameters){
				ServerCommandAlgoParameters parameters = (ServerCommandAlgoParameters) serverCommandParameter;
				for(AlgoParameterBean p : parameters.getAlgoBeanParameters().values()){
					// Only algo parameters whose value type is ValueTypeClcUrl can carry files;
					// each of their non-null value lists is replaced by a rebuilt list.
					if(p.getValueType() instanceof ValueTypeClcUrl){
						List<ClcUrlParameter> values = p.getValues();
						if (values != null) {						
						   values = replaceAttachmentsWithLocalFiles(dataDirectory, values, fileId);
   						   p.setValues(values);				      
					    }
					}
				}
			}
		} catch(ServiceException x){
			throw x;
		}
	}

    /**
     * This method finds the exported file and loads it into remote call
     * and replaces the local filename.
     */
	public void postProsessForAttachments(ServerCommandOutput output) throws InvalidClcUrlException, MalformedURLException {
	   // Acts only on exporter output, and only if pre-processing on this same instance forced the
	   // destination; any other output is left untouched.
	   if(output instanceof ServerExporterOutput && destinationContainsExportedFiles){
		   // Replace the exported location with attachment:
		   // the destination folder was set in preProcessForAttachments, so the file is in the data directory.
		   ServerExporterOutput exporterOutput = (ServerExporterOutput) output;
		   // The cast requires the exported URL to be a file URL; any other URL kind raises
		   // ClassCastException. Its resource is then treated as a local path.
		   ClcFileUrl cfu = (ClcFileUrl) ClcUrlFactory.createClcUrl(exporterOutput.getExportedFile().getClcUrl());
		   String resource = (String) cfu.getResource();
		   File dataFile = new File(resource);
		   ClcUrlParameterWithAttachment clcUrlParameter = new ClcUrlParameterWithAttachment();
		   // The new parameter keeps the same ClcUrl, uses the file's own name as its resource
		   // name, and gains a DataHandler built from the file's URL.
		   clcUrlParameter.dataHandler = new DataHandler(dataFile.toURL());
		   clcUrlParameter.setResourceName(dataFile.getName());
		   clcUrlParameter.setClcUrl(cfu.toString());
		   exporterOutput.setExportedFile(clcUrlParameter);
	   }
	}



	/**
	 * Builds and returns a new list in the same order. Each attachment parameter becomes a plain
	 * ClcUrlParameter pointing at the local file written for it, keeping its resource name. Every
	 * other parameter is added as the same object, and the input list itself is not modified.
	 */
	private List<ClcUrlParameter> replaceAttachmentsWithLocalFiles(File dataDirectory, List<ClcUrlParameter> filesToImport, String fileId) throws ServiceException, IOException {
		List<ClcUrlParameter> localFilesToImport = new ArrayList();
		for(ClcUrlParameter p : filesToImport){
			if(p instanceof ClcUrlParameterWithAttachment){
				ClcUrlParameterWithAttachment parameterWithAttachment = (ClcUrlParameterWithAttachment) p;
				if(parameterWithAttachment.dataHandler == null){
					// An attachment parameter without a data handler fails the whole call with a
					// ServiceException whose message contains the command's name.
					throw new ServiceException(strings[1] + fileId + strings[0]);
				}
				// The handler writes the attachment into the data directory, and only the first
				// file it returns is used.
				File file = (File) getAttachmentHandler().getasLocalFilesWithRightNames(dataDirectory, parameterWithAttachment).get(0);
				// Create new parameter with file
                ClcServerFileUrl cfl = ClcUrlFactory.getServerFileUrl(file.getCanonicalPath());
				ClcUrlParameter newP = new ClcUrlParameter();
				newP.setClcUrl(cfl.toString());
				newP.setResourceName(p.getResourceName());
				localFilesToImport.add(newP);
			} else {
				localFilesToImport.add(p);
			}
		}
		return localFilesToImport;
	}

    private static final String strings[];

    static {
        String[] encoded = { "", "" };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            strings[n] = decode(encoded[n]);
        }
    }

    // Each character is XORed with a key that repeats every five characters
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 95;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    /**
     * Lets callers see whether pre-processing replaced the export destination, which is the case
     * in which post-processing rewrites the output.
     */
    public boolean isDestinationContainsExportedFiles() {
		return destinationContainsExportedFiles;
	}

      //The attachment handler is created lazily and shared
    private SoapAttachmentHandler getAttachmentHandler() {
        if(attachmentHandler == null) {
            attachmentHandler = new SoapAttachmentHandler();
        }
        return attachmentHandler;
    }

}
