/*
 * Manages the server's configured import/export directories: it validates changes to their
 * configuration, checks them against the file system persistence locations, and decides whether a
 * path lies inside a directory that the session's group may use. Listing, creating, reading,
 * inspecting and deleting files all resolve a location with getPathFrom and then pass it through
 * isInASafeFilesDirectory. That method canonicalizes the path, walks up its parents to a
 * configured directory and asks GrantManager for group access. A single lazily created instance
 * registers a configuration listener, which throws ServiceException when new settings fail
 * validation. Each query reads the current configuration from ServerConfigurationHelper, and
 * listings become SafeFileLocation objects carrying a server file URL and an icon path.
 */
package com.zalvevio.server.managers;

import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcServerFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.AttachmentUploadConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.AttachmentUploadMode;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.SafeFileDirectories;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.SafeFileDirectory;
import com.zalvevio.client.thin.model.admin.configuration.system.FileSystemPersistenceModelConf;
import com.zalvevio.client.thin.model.admin.configuration.system.ServerMainConfiguration;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.exceptions.NoFilePermissionException;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.SafeFileAlreadyExistsException;
import com.zalvevio.client.thin.model.exceptions.SafeFileNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.safefile.SafeFileLocation;
import com.zalvevio.client.thin.model.safefile.SafeFileLocations;
import com.zalvevio.client.thin.model.safefile.SafeFileMetadata;
import com.zalvevio.server.ServerLoggers;
import com.zalvevio.server.configuration.ServerConfigurationChangeListener;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.services.ImageHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

/**
 * Besides the shared instance it keeps no state, so a configuration change takes effect on the
 * next call without any refresh here.
 */
public class SafeFileManager
{

    /**
     * Set once by getInstance; constructing another manager would add another configuration
     * listener.
     */
    private static SafeFileManager instance;

    /**
     * Synchronized so that concurrent first calls construct, and register a listener for, only one
     * manager.
     */
    public static synchronized SafeFileManager getInstance() throws ServiceException
    {
        if ( instance == null )
        {
            instance = new SafeFileManager();
        }
        return instance;
    }

    /**
     * Private so that construction, and with it listener registration, only happens through
     * getInstance.
     */
    private SafeFileManager()
    {
        ServerConfigurationChangeListener listener = createConfigurationListener();
        ServerConfigurationHelper configurationHelper = ServerConfigurationHelper.getHelper();
        configurationHelper.addListener( listener );
        configurationHelper.setObserverOwner( listener );
    }

    private ServerConfigurationChangeListener createConfigurationListener()
    {
        return new ServerConfigurationChangeListener()
        {
            @Override
            public void serverConfigurationChange( final ServerConfiguration previousConfiguration,
                    final ServerConfiguration newConfiguration,
                    final CLCServerApplicationSession serverApplicationSession ) throws ServiceException
            {
                // The casts assume both configurations belong to the safe files module; any other
                // configuration type fails here with ClassCastException.
                SafeFileDirectories currentDirectories = ( SafeFileDirectories ) previousConfiguration;
                SafeFileDirectories newDirectories = ( SafeFileDirectories ) newConfiguration;
                // Only directories whose path string is new compared with the previous
                // configuration are checked on disk, so an existing entry whose directory has
                // since vanished does not block an unrelated change.
                validateNewDirectories( currentDirectories, newDirectories );
                validateUploadConfiguration( newDirectories );
                List< String > errorMessages = new ArrayList< String >();
                List< String > warningMessages = new ArrayList< >();
                // Only an error-level overlap throws, with the error messages joined by single
                // spaces into one message; a file location that lies inside an import/export
                // directory alone lets the change pass.
                if ( hasOverlapWithFileLocations( newDirectories, errorMessages, warningMessages ) )
                {
                    String message = StringTools.concatenateWithSeparator( " ", errorMessages.iterator() );
                    throw new ServiceException( message );
                }
            }

            @Override
            public ServerConfigurationModule getCallBackModuleOfInterest()
            {
                return ServerConfigurationModule.SUBSYSTEM_SAFE_FILES;
            }

            @Override
            public void serverConfigurationChangeFailed( final ServerConfiguration previousConfiguration,
                    final ServerConfiguration newConfiguration,
                    final CLCServerApplicationSession serverApplicationSession )
            {
            }
        };
    }

    /**
     * Applies only when the upload mode is ENABLED: the upload location must then be one of the
     * configured directories, compared with equals. In any other mode the upload setting is not
     * checked.
     */
    private void validateUploadConfiguration( final SafeFileDirectories newConfiguration ) throws ServiceException
    {
        final AttachmentUploadConfiguration uploadConfiguration = newConfiguration.getUploadConfiguration();
        if ( uploadConfiguration.getUploadMode().equals( AttachmentUploadMode.ENABLED ) )
        {
            final SafeFileDirectory uploadLocation = uploadConfiguration.getUploadLocation();
            // The list match is tried first; under the equals contract a null location never
            // equals a list entry, so a null location falls through to the next test.
            if ( containsDirectory( newConfiguration, uploadLocation ) )
            {
                return;
            }
            if ( uploadLocation == null )
            {
                throw new ServiceException( "Your direct data dransfer configuration is invalid. Please update the direct data transfer setting to correct this." );
            }
            // Reached when a non-null upload location is missing from the new list, which happens
            // when the directory used for uploads has been removed.
            throw new ServiceException( "The Import/Export directory '"
                    + uploadLocation.getConfiguredSafeDirectoryPath()
                    + "' can not be removed since it is used for direct data dransfer. Please change the direct data transfer setting to enable removal."

            );
        }
    }

    /**
     * Linear scan using SafeFileDirectory.equals; an empty list gives false.
     */
    private boolean containsDirectory( final SafeFileDirectories directoriesContainer,
            final SafeFileDirectory directoryToFind )
    {
        for ( final SafeFileDirectory safeFileDirectory : directoriesContainer.getSafeFileDirectories() )
        {
            if ( safeFileDirectory.equals( directoryToFind ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the given persistence locations against the currently stored import/export
     * directories, and fills the caller's message lists.
     */
    public boolean hasOverlapWithSafeFileLocation( final FileSystemPersistenceModelConf[] locations,
            final List< String > errorMessages, final List< String > warningMessages ) throws ServiceException
    {
        final ServerConfiguration serverConfiguration = ServerConfigurationHelper
                .getServerConfiguration( ServerConfigurationModule.SUBSYSTEM_SAFE_FILES );
        final SafeFileDirectories safeFileDirectories = ( SafeFileDirectories ) serverConfiguration;
        return hasOverlapWithConfiguredLocations( safeFileDirectories, locations, errorMessages, warningMessages );
    }

    /**
     * Checks the given import/export directories, such as a not yet accepted configuration,
     * against the persistence locations in the current main configuration.
     */
    public boolean hasOverlapWithFileLocations( final SafeFileDirectories safeFileDirectories,
            final List< String > errorMessages, final List< String > warningMessages ) throws ServiceException
    {
        final ServerMainConfiguration serverMainConfiguration = ( ServerMainConfiguration ) ServerConfigurationHelper
                .getServerConfiguration( ServerConfigurationModule.MAIN_SYSTEM );
        final FileSystemPersistenceModelConf[] locations = serverMainConfiguration.getModelConfiguration()
                .getFileSystemPersistenceModels();
        return hasOverlapWithConfiguredLocations( safeFileDirectories, locations, errorMessages, warningMessages );
    }

    /**
     * For every pair of persistence location and import/export directory, both paths are resolved
     * to real paths and compared by path elements. For example, with location /data/store and
     * directory /data, the location starts with the directory, which gives a warning. With
     * directory /data/store/import it is the reverse, which gives an error and a true result.
     * Equal paths match the first test and only warn. /data/storeX does not start with
     * /data/store, because startsWith compares whole name elements.
     */
    private boolean hasOverlapWithConfiguredLocations( final SafeFileDirectories safeFileDirectories,
            final FileSystemPersistenceModelConf[] locations,
            final List< String > errorMessages, final List< String > warningMessages ) throws ServiceException
    {
        boolean hasOverlaps = false;
        final List< SafeFileDirectory > configuredSafeDirectories = safeFileDirectories.getSafeFileDirectories();
        for ( FileSystemPersistenceModelConf fileLocation : locations )
        {
            try
            {
                // toRealPath requires the path to exist and resolves links; if it throws here or
                // for a directory below, the catch is reached and the remaining comparisons for
                // this location are skipped.
                final Path fileLocationPath = Paths.get( fileLocation.getPathName() ).toRealPath();
                for ( SafeFileDirectory safe : configuredSafeDirectories )
                {
                    final String safeFilePathName = safe.getConfiguredSafeDirectoryPath();
                    final Path safeFilePath = Paths.get( safeFilePathName ).toRealPath();
                    // A file location inside an import/export directory is only a warning,
                    // an import/export directory inside a file location is an error
                    if ( fileLocationPath.startsWith( safeFilePath ) )
                    {
                        warningMessages
                                .add( String
                                        .format( "Warning: File system location '%s' is located in the import/export directory '%s'",
                                                fileLocationPath, safeFilePath ) );
                    }
                    else if ( safeFilePath.startsWith( fileLocationPath ) )
                    {
                        hasOverlaps = true;
                        errorMessages
                                .add( String
                                        .format( "Error: Import/export directory '%s' is located within the file system location '%s'",
                                                safeFilePath, fileLocationPath ) );

                    }
                }
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }
        }
        return hasOverlaps;
    }

    /**
     * Paths are compared as raw configured strings, so "/imports" and "/imports/" count as
     * different and the second is validated as a new directory.
     */
    private void validateNewDirectories( final SafeFileDirectories currentDirectories,
            final SafeFileDirectories newDirectories ) throws ServiceException
    {
        final List< SafeFileDirectory > currentDirectoriesList = currentDirectories.getSafeFileDirectories();
        final Set< String > currentPaths = new HashSet< >();
        for ( SafeFileDirectory directory : currentDirectoriesList )
        {
            currentPaths.add( directory.getConfiguredSafeDirectoryPath() );
        }
        for ( SafeFileDirectory directory : newDirectories.getSafeFileDirectories() )
        {
            String directoryPath = directory.getConfiguredSafeDirectoryPath();
            if ( !currentPaths.contains( directoryPath ) )
            {
                validateDirectory( directory );
            }
        }
    }

    /**
     * Checks run in a fixed order: existence, directory, readable, absolute. A relative path is
     * first resolved against the working directory, so an existing relative "imports" passes the
     * first three checks and fails only at the last.
     */
    private void validateDirectory( final SafeFileDirectory directory ) throws ServiceException
    {
        String directoryPath = directory.getConfiguredSafeDirectoryPath();
        File file = new File( directoryPath );
        if ( !file.exists() )
        {
            throw new ServiceException( "Directory \"" + directoryPath + "\" does not exist" ); 
        }
        if ( !file.isDirectory() )
        {
            throw new ServiceException( "\"" + directoryPath + "\" is not a directory" );
        }
        if ( !file.canRead() )
        {
            throw new ServiceException( "No read access to directory \"" + directoryPath + "\"" );
        }
        if ( !file.isAbsolute() )
        {
            throw new ServiceException( "The path \"" + directoryPath + "\" must be absolute" );
        }
    }

    /**
     * Returns a File for the configured path only if the session can reach it through some
     * configured directory; otherwise it throws ServiceException rather than returning null.
     */
    public File getFileFrom( SafeFileDirectory safeFileDirectory, CLCServerApplicationSession session )
            throws ServiceException
    {
        if ( isASafeFileLocation( safeFileDirectory, session ) == true )
        {
            return new File( safeFileDirectory.getConfiguredSafeDirectoryPath() );
        }
        throw new ServiceException( safeFileDirectory.getConfiguredSafeDirectoryPath()
                + " is not a safe files location" );
    }

    /**
     * Pure equality lookup against the current configuration, with no group check and no disk
     * access.
     */
    public boolean isConfiguredLocation( SafeFileDirectory searchField ) throws ServiceException
    {
        final ServerConfiguration serverConfiguration = ServerConfigurationHelper
                .getServerConfiguration( ServerConfigurationModule.SUBSYSTEM_SAFE_FILES );
        final SafeFileDirectories safeFileDirectories = ( SafeFileDirectories ) serverConfiguration;
        for ( SafeFileDirectory file : safeFileDirectories.getSafeFileDirectories() )
        {
            if ( file.equals( searchField ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Because isWithinDirectory starts its walk at the path itself, a configured directory counts
     * as lying within itself, so this reports whether the session may use that directory.
     */
    public boolean isASafeFileLocation( SafeFileDirectory safeFileDirectory, CLCServerApplicationSession session )
            throws ServiceException
    {
        return isInASafeFilesDirectory( safeFileDirectory.getConfiguredSafeDirectoryPath(), session );
    }

    /**
     * Directories are tried in configured order, and the first one that both contains the path and
     * grants group access gives true. A containing directory without access does not end the
     * search. For example, with /a ungranted and /a/b granted, /a/b/x still gives true.
     * Canonicalization failures are wrapped in ServiceException.
     */
    public boolean isInASafeFilesDirectory( final String file, final CLCServerApplicationSession session )
            throws ServiceException
    {
        final ServerConfiguration serverConfiguration = ServerConfigurationHelper
                .getServerConfiguration( ServerConfigurationModule.SUBSYSTEM_SAFE_FILES );
        final SafeFileDirectories safeFileDirectories = ( SafeFileDirectories ) serverConfiguration;
        for ( SafeFileDirectory safeFileDirectory : safeFileDirectories.getSafeFileDirectories() )
        {
            try
            {
                if ( isWithinDirectory( file, safeFileDirectory ) == true )
                {
                    if ( hasGroupAccess( session, safeFileDirectory ) )
                    {
                        return true;
                    }
                }
            }
            catch ( IOException e )
            {
                throw new ServiceException( e );
            }
        }
        return false;
    }

    /**
     * Access is looked up by the configured path string under the safe files module, so the same
     * directory written another way is a different key.
     */
    private boolean hasGroupAccess( final CLCServerApplicationSession session, SafeFileDirectory safeFileDirectory )
            throws ServiceException
    {
        final GrantManager grantManager = GrantManager.getInstance();
        final String configuredSafeDirectoryPath = safeFileDirectory.getConfiguredSafeDirectoryPath();
        return grantManager.hasGroupAccessTo( session, ServerConfigurationModule.SUBSYSTEM_SAFE_FILES,
                configuredSafeDirectoryPath );
    }

    /**
     * Both paths are canonicalized, which removes "." and ".." segments, and then the file's
     * parents are walked until one equals the location. For example, /imports/a/b.txt with
     * location /imports goes through /imports/a to /imports and gives true. /imports2/x goes
     * through /imports2 to / and then to null, which gives false. File.compareTo compares path
     * names, ignoring case only on systems whose file names do.
     */
    private boolean isWithinDirectory( String file, SafeFileDirectory location ) throws IOException
    {
        File theFile = new File( file ).getCanonicalFile();
        File theLocation = new File( location.getConfiguredSafeDirectoryPath() ).getCanonicalFile();
        // Walk up the parents until the location is reached or the root has been passed
        while ( theFile != null && theFile.compareTo( theLocation ) != 0 )
        {
            theFile = theFile.getParentFile();
        }
        return ( theFile != null ) ? true : false;
    }

    /**
     * A null location lists the configured roots. Otherwise the access check comes first, and the
     * requested entry becomes the super location. Its visible children are sorted, checked again
     * and added at the requested traversal depth, and each carries a chain of parent URL
     * parameters. Subdirectories are listed recursively and their results are flattened into the
     * same list. For example, depth 1 on directory D lists D's entries plus the entries of each
     * subdirectory C; C's own listing runs at depth 0 and descends no further.
     */
    public SafeFileLocations listSafeFilesIn( SafeFileLocation safeFileLocation,
            CLCServerApplicationSession clcServerApplicationSession, final ServletContext context )
            throws NotAuthorizedException, NoFilePermissionException, SafeFileNotFoundException, ServiceException
    {
        if ( safeFileLocation == null )
        {
            return listConfiguredRoots( clcServerApplicationSession, context );
        }
        if ( isInASafeFilesDirectory( getPathFrom( safeFileLocation ), clcServerApplicationSession ) )
        {
            SafeFileLocations safeFileLocations = new SafeFileLocations();
            File file = new File( getPathFrom( safeFileLocation ) );
            // A hidden requested entry gets no super location, so its children's parent chains are
            // not extended with it further down.
            if ( !file.isHidden() )
            {
                try
                {
                    safeFileLocations.setSuperLocation( toFileLocationAtRoot( file, context ) );
                }
                catch ( IOException e )
                {
                    // The access check only canonicalizes and does not require the path to exist,
                    // so a missing path is reported here as not found when its attributes are
                    // read.
                    if ( e instanceof NoSuchFileException )
                    {
                        throw new SafeFileNotFoundException( e );
                    }
                    throw new ServiceException( e );
                }
            }
            if ( file.isDirectory() )
            {
                // listFiles gives null when the directory cannot be read; the result then holds
                // only the super location.
                File[] fileList = file.listFiles();
                if ( fileList == null )
                {
                    return safeFileLocations;
                }
                // Names are compared after upper-casing; Arrays.sort on objects is stable, so
                // names equal except in case keep their listFiles order.
                Arrays.sort( fileList, new Comparator< File >()
                {
                    @Override
                    public int compare( File f1, File f2 )
                    {
                        return f1.getName().toUpperCase().compareTo( f2.getName().toUpperCase() );
                    }
                } );
                for ( int i = 0; i < fileList.length; i++ )
                {
                    try
                    {
                        File tempFile = fileList[ i ];
                        if ( tempFile.isHidden() )
                        {
                            continue;
                        }
                        // Checked on the canonical path, so a link inside the directory that leads
                        // outside every reachable directory is left out.
                        if ( !isInASafeFilesDirectory( tempFile.getCanonicalPath(), clcServerApplicationSession ) )
                        {
                            continue;
                        }

                        final int tempFileTraversalDepth = safeFileLocation.getTraversalDepth();
                        final SafeFileLocation fileLocation = toFileLocationAtDepth( tempFile, context,
                                tempFileTraversalDepth );
                        // The child's parent chain is the requested location's chain plus the
                        // requested location itself, giving the full path of URL parameters from
                        // the first listed level.
                        fileLocation.getTraversalParents().addAll( safeFileLocation.getTraversalParents() );
                        if ( safeFileLocations.getSuperLocation() != null )
                        {
                            fileLocation.getTraversalParents().add(
                                    safeFileLocations.getSuperLocation().getClcUrlParameter() );
                        }
                        safeFileLocations.getSafeFileLocations().add( fileLocation );
                        if ( !tempFile.isDirectory() )
                        {
                            continue;
                        }
                        // Zero or a negative depth stops the descent; the subdirectory itself is
                        // still listed above.
                        if ( tempFileTraversalDepth <= 0 )
                        {
                            continue;
                        }
                        // Descend one level less into the sub directory
                        SafeFileLocation childSafeFileLocation = new SafeFileLocation();
                        childSafeFileLocation.setClcUrlParameter( fileLocation.getClcUrlParameter() );
                        childSafeFileLocation.setTraversalDepth( tempFileTraversalDepth - 1 );
                        childSafeFileLocation.getTraversalParents().addAll( fileLocation.getTraversalParents() );
                        SafeFileLocations childFileLocations = listSafeFilesIn( childSafeFileLocation,
                                clcServerApplicationSession, context );
                        safeFileLocations.getSafeFileLocations().addAll(
                                childFileLocations.getSafeFileLocations() );
                    }
                    catch ( IOException e )
                    {
                        throw new ServiceException( e );
                    }
                }
            }
            return safeFileLocations;
        }
        // Reached only when the requested path is outside every directory this session may use.
        throw new NoFilePermissionException(
                "Listing of files outside Import/Export directories for this user is not permitted" );
    }

    /**
     * Creates the named directory in the given directory. Both the parent and the new directory
     * must lie in a safe files directory granted to the session.
     */
    public SafeFileLocation createSafeFileDirectory( final SafeFileLocation parentDirectory, final String directoryName,
            final CLCServerApplicationSession session, final ServletContext context )
            throws NoFilePermissionException, SafeFileNotFoundException, SafeFileAlreadyExistsException, ServiceException
    {
        // The parent must itself be reachable before the new name is even considered.
        final File parent = getAccessibleFile( parentDirectory, session );
        if ( !parent.isDirectory() )
        {
            throw new SafeFileNotFoundException( "The directory " + parent.getPath() + " does not exist" );
        }
        // The name may contain separators or ".."; new File joins it as given, and the canonical
        // check below decides. For example, "../x" under /imports canonicalizes to /x and is
        // refused.
        final File directory = new File( parent, directoryName );
        try
        {
            if ( !isInASafeFilesDirectory( directory.getCanonicalPath(), session ) )
            {
                throw new NoFilePermissionException( "Creating directories outside Import/Export directories for this user is not permitted" );
            }
            if ( directory.exists() )
            {
                throw new SafeFileAlreadyExistsException( "The file " + directory.getPath() + " already exists" );
            }
            // mkdir creates a single level, so a name such as "a/b" fails here unless a already
            // exists.
            if ( !directory.mkdir() )
            {
                throw new ServiceException( "The directory " + directory.getPath() + " could not be created" );
            }
            // The new directory is described at traversal depth 0.
            return toFileLocationAtRoot( directory, context );
        }
        catch ( IOException e )
        {
            throw new ServiceException( e );
        }
    }

    /**
     * The content of the file, read as UTF-8.
     */
    public String getSafeFileAsString( final SafeFileLocation file, final CLCServerApplicationSession session )
            throws NoFilePermissionException, SafeFileNotFoundException, ServiceException
    {
        final File theFile = getAccessibleFile( file, session );
        // isFile also rejects directories, which are reported as not found.
        if ( !theFile.isFile() )
        {
            throw new SafeFileNotFoundException( "The file " + theFile.getPath() + " does not exist" );
        }
        try
        {
            // Reads the whole file into memory; the String constructor replaces malformed UTF-8
            // sequences instead of failing.
            return new String( Files.readAllBytes( theFile.toPath() ), StandardCharsets.UTF_8 );
        }
        catch ( IOException e )
        {
            throw new ServiceException( e );
        }
    }

    /**
     * The content type of the file, under the key "Content-Type", when it can be told from the
     * file.
     */
    public SafeFileMetadata getSafeFileMetadata( final SafeFileLocation file, final CLCServerApplicationSession session )
            throws NoFilePermissionException, SafeFileNotFoundException, ServiceException
    {
        final File theFile = getAccessibleFile( file, session );
        // exists also accepts directories, unlike the file-only check used for reading.
        if ( !theFile.exists() )
        {
            throw new SafeFileNotFoundException( "The file " + theFile.getPath() + " does not exist" );
        }
        final Map< String, String > metadata = new HashMap< String, String >();
        try
        {
            // Files.probeContentType gives null when no installed detector recognizes the file, in
            // which case the map stays empty.
            final String contentType = Files.probeContentType( theFile.toPath() );
            if ( contentType != null )
            {
                metadata.put( "Content-Type", contentType );
            }
        }
        catch ( IOException e )
        {
            throw new ServiceException( e );
        }
        return new SafeFileMetadata( metadata );
    }

    /**
     * Deletes the files, and directories with their content. Every location is checked before any
     * is deleted.
     */
    public void deleteSafeFiles( final List< SafeFileLocation > files, final CLCServerApplicationSession session )
            throws NoFilePermissionException, ServiceException
    {
        // Access is resolved for all locations first, so one refused location throws before
        // anything is deleted.
        final List< File > toDelete = new ArrayList< File >();
        for ( SafeFileLocation file : files )
        {
            toDelete.add( getAccessibleFile( file, session ) );
        }
        for ( File file : toDelete )
        {
            // If a deletion fails, the loop stops and deletions already done remain.
            final boolean deleted = file.isDirectory() ? FileUtil.deleteDirectory( file ) : file.delete();
            // A failure counts only if the file is still there, so the same file listed twice does
            // not throw on its second, failed delete.
            if ( !deleted && file.exists() )
            {
                throw new ServiceException( "The file " + file.getPath() + " could not be deleted" );
            }
        }
    }

    /**
     * The access check runs on the canonical form of the path, while the returned File keeps the
     * path exactly as resolved from the location.
     */
    private File getAccessibleFile( final SafeFileLocation safeFileLocation, final CLCServerApplicationSession session )
            throws NoFilePermissionException, ServiceException
    {
        final String path = getPathFrom( safeFileLocation );
        if ( !isInASafeFilesDirectory( path, session ) )
        {
            throw new NoFilePermissionException( "Access to files outside Import/Export directories for this user is not permitted" );
        }
        return new File( path );
    }

    /**
     * A non-empty pathname wins; otherwise the CLC URL is parsed and its resource taken as the
     * path. A URL that parses to another kind of CLC URL fails the cast with ClassCastException. A
     * location with neither a pathname nor a URL throws ServiceException.
     */
    public String getPathFrom( final SafeFileLocation safeFileLocation ) throws ServiceException
    {
        if ( safeFileLocation.getPathname() != null && safeFileLocation.getPathname().length() > 0 )
        {
            return safeFileLocation.getPathname();
        }
        if ( safeFileLocation.getClcUrlParameter() != null )
        {
            final ClcFileUrl clcFileUrl;
            try
            {
                clcFileUrl = ( ClcFileUrl ) ClcUrlFactory
                        .createClcUrl( safeFileLocation.getClcUrlParameter().getClcUrl() );
                return ( String ) clcFileUrl.getResource();
            }
            catch ( InvalidClcUrlException e )
            {
                throw new ServiceException( e, "Unreadable SafeFile location" );
            }
        }
        throw new ServiceException( "Unreadable SafeFile location" );
    }

    /**
     * Lists, in configured order and at depth 0, each configured directory the session may use. An
     * IOException while reading a directory's attributes, for example when it no longer exists, is
     * logged and that directory is left out. A ServiceException from the access check is not
     * caught and ends the listing.
     */
    private SafeFileLocations listConfiguredRoots(
            final CLCServerApplicationSession clcServerApplicationSession, final ServletContext context )
                    throws ServiceException
    {
        SafeFileLocations safeFileLocations = new SafeFileLocations();
        final ServerConfiguration serverConfiguration = ServerConfigurationHelper
                .getServerConfiguration( ServerConfigurationModule.SUBSYSTEM_SAFE_FILES );
        final SafeFileDirectories safeFileDirectories = ( SafeFileDirectories ) serverConfiguration;
        for ( SafeFileDirectory safeFileDirectory : safeFileDirectories.getSafeFileDirectories() )
        {
            try
            {
                if ( isASafeFileLocation( safeFileDirectory, clcServerApplicationSession ) )
                {
                    safeFileLocations.getSafeFileLocations().add( toFileLocation( safeFileDirectory, context ) );
                }
            }
            catch ( IOException e )
            {
                ServerLoggers.serverLogger.info(
                        "Safe File Location Error for configured location '" + safeFileDirectory
                                + "'. Omitting this from root listing.", e );
            }
        }
        return safeFileLocations;
    }

    /**
     * Uses the configured path string as is, so the root entry's pathname and URL match the
     * configuration rather than a canonical form.
     */
    private SafeFileLocation toFileLocation( SafeFileDirectory safeFileDirectory, final ServletContext context )
            throws IOException
    {
        File file = new File( safeFileDirectory.getConfiguredSafeDirectoryPath() );
        return toFileLocationAtRoot( file, context );
    }

    /**
     * Depth 0 marks an entry that is not to be descended into.
     */
    private SafeFileLocation toFileLocationAtRoot( File file, final ServletContext context ) throws IOException
    {
        return toFileLocationAtDepth( file, context, 0 );
    }

    /**
     * The directory flag and read/write permissions follow links, while the attributes read with
     * NOFOLLOW_LINKS describe a link itself. For example, a link to a directory is marked as a
     * directory and gets the folder icon, but its size and times are the link's. A missing path
     * throws NoSuchFileException at the attribute read.
     */
    private SafeFileLocation toFileLocationAtDepth( File file, final ServletContext context,
            final int traversalDepth ) throws IOException
    {
        SafeFileLocation safeFileLocationDirectory = new SafeFileLocation();
        safeFileLocationDirectory.setTraversalDepth( traversalDepth );
        safeFileLocationDirectory.setDirectory( file.isDirectory() );
        safeFileLocationDirectory.setPathname( file.getPath() );
        final String fileName = file.getName();
        safeFileLocationDirectory.setItemName( fileName );
        BasicFileAttributes attr = Files.readAttributes( Paths.get( file.toURI() ), BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS );
        safeFileLocationDirectory.setCreationTime( attr.creationTime().toMillis() );
        safeFileLocationDirectory.setLastModifiedTime( attr.lastModifiedTime().toMillis() );
        safeFileLocationDirectory.setSize( attr.size() );
        safeFileLocationDirectory.setPermissionRead( file.canRead() );
        safeFileLocationDirectory.setPermissionWrite( file.canWrite() );
        // The server file URL is built from the path as given, and getPathFrom later turns it back
        // into that path when the pathname is empty.
        final ClcServerFileUrl serverFileUrl = ClcUrlFactory.getServerFileUrl( file.getPath() );
        final ClcUrlParameter clcUrlParameter = new ClcUrlParameter();
        clcUrlParameter.setClcUrl( serverFileUrl.toString() );
        clcUrlParameter.setResourceName( fileName );
        safeFileLocationDirectory.setClcUrlParameter( clcUrlParameter );
        if ( file.isDirectory() )
        {
            safeFileLocationDirectory.setServerIconRelativePath( ImageHelper
                    .getCreateServerImageFolderCacheURL( context ) );
        }
        else
        {
            // Files get an icon by their extension, if they have one
            if ( fileName != null && fileName.indexOf( '.' ) > 0 )
            {
                // lastIndexOf picks the last dot, so "a.tar.gz" gives "gz". The check above skips
                // names whose only dot is first, such as ".profile". A name ending in a dot gives
                // an empty extension and no icon.
                final String fileExtension = fileName.substring( fileName.lastIndexOf( '.' ) + 1 );
                if ( fileExtension != null && fileExtension.length() > 0 )
                {
                    safeFileLocationDirectory.setServerIconRelativePath( ImageHelper.getCreateServerImageCacheURL(
                            fileExtension, context ) );
                }
            }
        }
        return safeFileLocationDirectory;
    }

}
