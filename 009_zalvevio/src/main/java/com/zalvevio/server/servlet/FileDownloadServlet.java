/*
 * Serves POST downloads of three kinds, tried in a fixed order: a server configuration module
 * written straight into the response, the output file of a finished export process, or a
 * system-information archive that is either streamed back or submitted. doPost reads every request
 * parameter first, resolves the session through AdminHelper, then hands off to the private
 * helpers. streamFileToResponse and writeServerConfigurationModule both set their headers through
 * setDownloadHeaders. Any exception becomes a text error body, and the finally block always calls
 * cleanUpExportedFiles, which deletes the served file with its parent folder and drops the
 * terminated process from the session.
 */
package com.zalvevio.server.servlet;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.clcurl.ClcServerFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.client.thin.model.PostParameters;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.bugsubmission.SystemInformationQuery;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.exporter.ServerExporterOutput;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ProcessStillRunningException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.ClcUrlParameterWithAttachment;
import com.zalvevio.server.model.command.PendingClcProcess;
import com.zalvevio.server.services.AdminHelper;
import com.zalvevio.server.services.ProcessService;
import com.zalvevio.server.tools.bugsubmission.BugSubmitter;
import com.sun.xml.ws.developer.StreamingDataHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileDownloadServlet extends HttpServlet
{
    /**
     * Holds eleven literals filled once by the static block below; the rest of the class reads
     * them only by index.
     */
    private static final String[] strings = new String[11];

    static
    {
        // encoded literals, decoded by a position-dependent XOR key
        final String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
        final int[] key = { 0x28, 0x10, 0x25, 0x3a, 0x9 };
        // Each character is XORed with key[index2 % 5], so the key repeats every five characters;
        // for example the character at position 5 uses key[0] again, and the result is interned.
        for ( int index = 0; index < encoded.length; ++index )
        {
            final char[] charArray = encoded[index].toCharArray();
            for ( int index2 = 0; index2 < charArray.length; ++index2 )
            {
                charArray[index2] = ( char ) ( charArray[index2] ^ key[index2 % 5] );
            }
            strings[index] = new String( charArray ).intern();
        }
    }

    private static final long serialVersionUID = -1581947581179027322L;

    /**
     * Each branch returns as soon as its output is written, so at most one kind of download is
     * produced per request.
     */
    @Override
    protected void doPost( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
    {
        // These are declared outside the try so the finally block can see them; processId starts
        // as "" so cleanup skips process removal if the failure happens before the parameter is
        // read.
        File toDownload = null;
        String processId = "";
        CLCServerApplicationSession mySession = null;
        try
        {
            processId = req.getParameter( PostParameters.DOWNLOAD_FORM_ELEMENT_NAME_TERMINATED_EXPORT_PROCESS_ID );
            final String sessionId = req.getParameter( PostParameters.SESSION_ID );

            final String bugSubStackTrace = req.getParameter( PostParameters.BUG_SUB_STACKTRACE );
            final String bugSubEmail = req.getParameter( PostParameters.BUG_SUB_USER_EMAIL );
            final String bugSubErrorDescription = req.getParameter( PostParameters.BUG_SUB_ERRORDESCRIPTION );
            final String moduleName = req.getParameter( PostParameters.EXPORT_SERVER_CONFIGURATION_MODULE_ENUM_NAME );
            // Each flag is true only when the parameter matches the literal at index 1 ignoring
            // case; a missing parameter yields null, which equalsIgnoreCase treats as false.
            final boolean includeJobNodeInfo = strings[1].equalsIgnoreCase( req.getParameter( PostParameters.BUG_SUB_INCLUDECOMPREHENSIVEJOBNODEINFO ) );
            final boolean downloadSystemInformation = strings[1].equalsIgnoreCase( req.getParameter( PostParameters.BUG_SUB_DOWNLOAD_SYSTEM_INFORMATION ) );
            final boolean submitSystemInformation = strings[1].equalsIgnoreCase( req.getParameter( PostParameters.BUG_SUB_SUBMIT_SYSTEM_INFORMATION ) );

            // An empty module name counts as no module, so the request falls through to the
            // process and system-information checks.
            final boolean hasServerConfigurationModule = ( ( moduleName != null ) && ( moduleName.length() > 0 ) );

            final ServletContext servletContext = getServletConfig().getServletContext();

            // The session is resolved before any branch; if this throws, mySession stays null and
            // cleanup does not try to remove a process.
            mySession = AdminHelper.getSession( sessionId, req, servletContext );

            if ( hasServerConfigurationModule )
            {
                writeServerConfigurationModule( mySession, moduleName, resp );
                return;
            }

            // Only null is tested here, so an empty process id still reaches
            // getExportedProcessFile.
            if ( processId != null )
            {
                toDownload = getExportedProcessFile( mySession, processId );
                streamFileToResponse( resp, toDownload );
                return;
            }

            // With nothing requested the response stays empty, though the finally block still
            // runs.
            if ( !downloadSystemInformation && !submitSystemInformation )
            {
                return;
            }

            // call generate COMPREHENSIVE bug report
            final SystemInformationQuery fullQuery = buildSystemInformationQuery( bugSubStackTrace, bugSubEmail, bugSubErrorDescription, includeJobNodeInfo );

            toDownload = ProcessService.getInstance().generateSystemInformationArchive( mySession, req, servletContext, fullQuery, false );

            // When both flags are set, downloading wins and the archive is not submitted.
            if ( downloadSystemInformation )
            {
                streamFileToResponse( resp, toDownload );
                return;
            }

            // submit the archive instead of downloading it
            new BugSubmitter().submitSystemInformationFileToClc( fullQuery, toDownload );
            writeOkResponse( resp );
        }
        catch ( final Exception e )
        {
            // The serialized exception is written first and then the error key with the message,
            // falling back to toString when the message is null; if serializing fails, only the
            // key and message are written.
            resp.setContentType( strings[0] );
            try
            {
                resp.getWriter().write( FileUploadServlet.createSerializedExceptionRepresentation( e ) );
                resp.getWriter().write( ServiceException.ERROR_KEY_FOR_SERVLET_EXCEPTION_PRESENT + ( e.getMessage() == null ? e.toString() : e.getMessage() ) );
            }
            catch ( final Exception subException )
            {
                resp.getWriter().write( ServiceException.ERROR_KEY_FOR_SERVLET_EXCEPTION_PRESENT + ( e.getMessage() == null ? e.toString() : e.getMessage() ) );
            }
        }
        finally
        {
            cleanUpExportedFiles( toDownload, processId, mySession );
        }
    }

    /**
     * Only SUBSYSTEM_TEMPLATE_COMMAND is accepted; an unknown name makes
     * findServerConfigurationModule return null, which fails the equals check and also throws.
     */
    private void writeServerConfigurationModule( final CLCServerApplicationSession mySession, final String moduleEnumName, final HttpServletResponse resp ) throws Exception
    {
        final ServerConfigurationModule module = findServerConfigurationModule( moduleEnumName );

        if ( ServerConfigurationModule.SUBSYSTEM_TEMPLATE_COMMAND.equals( module ) )
        {
            // A length of 0 is passed because the configuration is streamed, so setDownloadHeaders
            // sets no content-length header.
            setDownloadHeaders( resp, ServerConfigurationModule.SUBSYSTEM_TEMPLATE_COMMAND.getConfigurationTypeFileName(), 0 );
            ServerConfigurationHelper.getServerConfiguration( ServerConfigurationModule.SUBSYSTEM_TEMPLATE_COMMAND, resp.getOutputStream(), true );
        }
        else
        {
            throw new Exception( strings[8] + moduleEnumName + strings[7] + ServerConfigurationModule.SUBSYSTEM_TEMPLATE_COMMAND.getConfigurationTypeDescription() + strings[9] );
        }
    }

    private void writeOkResponse( final HttpServletResponse resp ) throws IOException
    {
        resp.setContentType( strings[0] );
        resp.getWriter().write( strings[10] );
    }

    private void cleanUpExportedFiles( final File toDownload, final String processId, final CLCServerApplicationSession mySession )
    {
        // The parent folder is deleted right after the file; File.delete on a directory only
        // succeeds once it is empty.
        if ( ( toDownload != null ) && toDownload.exists() )
        {
            final File parent = toDownload.getParentFile();
            toDownload.delete();
            parent.delete();
        }

        // A ServiceException from process removal is swallowed so cleanup cannot replace the
        // response already written.
        if ( ( processId != null ) && ( !processId.equals( "" ) ) && ( mySession != null ) )
        {
            try
            {
                ProcessService.getInstance().doRemoveTerminatedProcess( mySession, processId );
            }
            catch ( final ServiceException e )
            {
            }
        }
    }

    private void streamFileToResponse( final HttpServletResponse resp, final File toDownload ) throws IOException
    {
        FileInputStream inputStream = null;
        try
        {
            // Headers are set before getOutputStream and the first write, because they cannot
            // change once the body starts being committed.
            setDownloadHeaders( resp, toDownload.getName(), toDownload.length() );

            inputStream = new FileInputStream( toDownload );
            final ServletOutputStream out = resp.getOutputStream();

            // read 4k chunks as they come
            final byte[] buffer = new byte[4096];
            int bytesReadThisRound;

            // Only the bytes actually read in each round are written, so a short last chunk is not
            // padded.
            while ( ( bytesReadThisRound = inputStream.read( buffer, 0, buffer.length ) ) != -1 )
            {
                out.write( buffer, 0, bytesReadThisRound );
            }
        }
        finally
        {
            // Only the file stream is closed here; the servlet output stream is left to the
            // container.
            if ( inputStream != null )
            {
                inputStream.close();
            }
        }
    }

    private void setDownloadHeaders( final HttpServletResponse resp, final String filename, final long datalength )
    {
        resp.setContentType( strings[3] );
        resp.setHeader( strings[2], strings[5] + filename + "" );
        // A length of zero or less skips the content-length header, e.g. for an empty file or for
        // a configuration streamed with length 0.
        if ( datalength <= 0L )
        {
            return;
        }
        resp.setHeader( strings[4], "" + datalength );
    }

    /**
     * The checks run in order: a running process throws ProcessStillRunningException, a done
     * PendingClcProcess throws its description and status, a recorded exception is rethrown with
     * the first one's message, and output that is not a ServerExporterOutput throws; only then is
     * the file located.
     */
    private File getExportedProcessFile( final CLCServerApplicationSession mySession, final String processId ) throws Exception
    {
        final CLCServerProcessHolder processHolder = ProcessService.getInstance().getProcessHolder( processId, mySession );
        ClcUrlParameter exportedFile;

        final ClcProcess clcProcess = processHolder.getClcProcess();
        final boolean isProcessDone = clcProcess.isDone();

        if ( !isProcessDone )
        {
            throw new ProcessStillRunningException();
        }
        if ( isProcessDone && clcProcess instanceof PendingClcProcess )
        {
            throw new ServiceException( clcProcess.getDescription() + " " + clcProcess.getStatusDescription() );
        }

        // error handling, if another exception has been thrown
        if ( ( processHolder.getExceptions() != null ) && ( processHolder.getExceptions().size() > 0 ) )
        {
            // The first recorded exception is cast to ThinException to read its message.
            throw new Exception( ( ( ThinException ) processHolder.getExceptions().get( 0 ) ).getMessage() );
        }

        // standard path, getting the URL of the output file
        if ( processHolder.getProcessOutput() instanceof ServerExporterOutput )
        {
            exportedFile = ( ( ServerExporterOutput ) processHolder.getProcessOutput() ).getExportedFile();
        }
        else
        {
            throw new ServiceException( strings[6] );
        }

        final ClcServerFileUrl url = ( ClcServerFileUrl ) ClcUrlFactory.createClcUrl( exportedFile.getClcUrl() );
        File toDownload = new File( url.getResource() );
        if ( !toDownload.exists() ) // not reachable locally, so fetch the file through the attachment instead
        {
            // The cast expects the exported parameter to carry an attachment whenever the file is
            // not on local disk.
            toDownload = saveAttachmentToTempFile( ( ClcUrlParameterWithAttachment ) exportedFile );
        }
        return toDownload;
    }

    /**
     * Returns null when the parameter is null; any failure while writing the attachment is wrapped
     * in a ServiceException.
     */
    private File saveAttachmentToTempFile( final ClcUrlParameterWithAttachment exportedClcUrcParamWithAttachment ) throws ServiceException
    {
        File hydratedFile = null;
        final ClcUrlParameterWithAttachment param = exportedClcUrcParamWithAttachment;
        // get the filedata inline!!!
        try
        {
            if ( param != null )
            {
                final File tempDir = FileUtil.getTempDir();
                // The temp folder is also marked for removal at JVM exit, besides the deletion in
                // cleanUpExportedFiles after the request.
                tempDir.deleteOnExit();

                final String filename = param.getResourceName();
                hydratedFile = new File( tempDir, filename );

                final StreamingDataHandler dh = ( StreamingDataHandler ) param.dataHandler;
                // The streamed attachment data is moved into the named file inside the temp
                // folder, and then the handler is closed.
                dh.moveTo( hydratedFile );
                dh.close();
            }
        }
        catch ( final Exception e )
        {
            throw new ServiceException( e );
        }
        return hydratedFile;
    }

    /**
     * The top-level query always asks for the audit log, configurations and server log files; the
     * nested job-node query always gets the audit log and configurations, and server logs only
     * when includeJobNodeInfo is true.
     */
    private SystemInformationQuery buildSystemInformationQuery( final String bugSubStackTrace, final String bugSubEmail, final String bugSubErrorDescription, final boolean includeJobNodeInfo ) throws NotAuthorizedException, ServiceException
    {
        final SystemInformationQuery sysInfoQuery = new SystemInformationQuery();
        final SystemInformationQuery jobNodeQuery = new SystemInformationQuery();

        sysInfoQuery.setJobnodesQuery( jobNodeQuery );
        sysInfoQuery.setQueryAuditlog( true );
        sysInfoQuery.setQueryConfigurations( true );
        sysInfoQuery.setQueryServerLogFiles( true );

        // Null user fields are left unset rather than stored as empty values.
        if ( bugSubStackTrace != null )
        {
            sysInfoQuery.setAddStaticUserStackTrace( bugSubStackTrace );
        }
        if ( bugSubErrorDescription != null )
        {
            sysInfoQuery.setAddStaticUserErrorDescription( bugSubErrorDescription );
        }
        if ( bugSubEmail != null )
        {
            sysInfoQuery.setAddStaticUserEmailAddress( bugSubEmail );
        }

        jobNodeQuery.setQueryAuditlog( true );
        jobNodeQuery.setQueryConfigurations( true );
        jobNodeQuery.setQueryServerLogFiles( includeJobNodeInfo );

        return sysInfoQuery;
    }

    /**
     * Linear scan comparing exact, case-sensitive enum names; returns null when nothing matches,
     * including for a null name.
     */
    private ServerConfigurationModule findServerConfigurationModule( final String enumName )
    {
        for ( final ServerConfigurationModule module : ServerConfigurationModule.values() )
        {
            if ( module.name().equals( enumName ) )
            {
                return module;
            }
        }
        return null;
    }
}
