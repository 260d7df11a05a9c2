/*
 * Defines the export server command. It reports its name, version and class key, builds a
 * reference object from them, and turns export parameters into an ExporterProcess.
 * createExecuteable throws a ServerServiceException for any parameter object that is not a
 * ServerExporterParameters. Otherwise it installs a fresh ServerExporterOutput on the process
 * holder and then builds the process. A nested terminated-process type deletes an exported file
 * and then its parent directory when its process is removed.
 */
package com.zalvevio.server.command.exporter;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.TerminatedProcess;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.exporter.ServerExportCommandReference;
import com.zalvevio.client.thin.model.command.exporter.ServerExporterOutput;
import com.zalvevio.client.thin.model.command.exporter.ServerExporterParameters;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.command.AbstractServerCommand;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.CleanupWhenProcessRemoved;
import com.zalvevio.server.model.ServerServiceException;

import java.io.File;

import javax.servlet.ServletContext;

public class ExportCommand extends AbstractServerCommand
{
    
    /**
     * Index 1 is returned as the command name and index 0 is the message of the wrong-parameter
     * exception.
     */
    private static final String[] STRINGS = { decode( "" ), decode( "" ) };
    
    public static String classKey = decode( "" );
    
    /**
     * Restores a stored string by XOR-ing each character with a repeating five-value key.
     */
    private static String decode( final String encoded )
    {
        final char[] chars = encoded.toCharArray();
        for ( int index = 0; index < chars.length; index++ )
        {
            final int key;
            // The key index is the position modulo 5, so position 3 uses key 87 and position 5
            // wraps back to key 89.
            switch ( index % 5 )
            {
                case 0:
                    key = 89;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 50;
                    break;
            }
            chars[index] = ( char )( chars[index] ^ key );
        }
        return new String( chars ).intern();
    }
    
    public String getName()
    {
        return STRINGS[1];
    }
    
    public double getVersion()
    {
        return 1.0;
    }
    
    public String getClassKey()
    {
        return ExportCommand.classKey;
    }
    
    
    public ClcProcess createExecuteable( final CLCServerProcessHolder processHolder, final CLCServerApplicationSession session, final ServletContext context, final ServerCommandParameters parameters ) throws ServerServiceException
    {
        
        // This check also rejects null parameters, since instanceof is false for null, so a
        // missing parameter object fails here before the cast below.
        if ( ! ( parameters instanceof ServerExporterParameters ) )
        {
            throw new ServerServiceException( STRINGS[0] );
        }
        
        // This runs only after the type check passes, so a rejected call leaves the holder's
        // output untouched.
        processHolder.setProcessOutput( new ServerExporterOutput() );
        
        return createExportProcess( processHolder, session, context, ( ServerExporterParameters )parameters );
        
    }
    
    private ClcProcess createExportProcess( final CLCServerProcessHolder processHolder, final CLCServerApplicationSession session, final ServletContext context, final ServerExporterParameters parameters )
    {
        // The command's application context, the parameters, the session and the holder are passed
        // on; the servlet context is not used.
        return new ExporterProcess( this.getApplicationContext(), parameters, session, processHolder );
        
    }
    
    class ExportCleanupTerminatedProcess extends TerminatedProcess implements CleanupWhenProcessRemoved
    {
        private String path;
        
        public ExportCleanupTerminatedProcess( final ClcProcess error, final ApplicationContext context, final String path )
        {
            super( error, context );
            this.path = path;
        }
        
        public void processRemovedAfterThiscleanup()
        {
            // A null or empty path means there is nothing to clean up.
            if ( path != null && !path.equals( "" ) )
            {
                final File file = new File( this.path );
                if ( file.exists() )
                {
                    // The parent is read before the file is deleted. File.delete on a directory
                    // succeeds only when the directory is empty, so it stays if other files remain
                    // in it.
                    File dir = file.getParentFile();
                    file.delete();
                    if ( dir != null )
                    {
                        dir.delete();
                    }
                }
            }
            
        }
        
    }
    
    
    public ServerCommandReference getReference()
    
    {
        final ServerExportCommandReference ref = new ServerExportCommandReference();
        ref.setId( getClassKey() );
        ref.setName( getName() );
        ref.setVersion( getVersion() );
        return ref;
    }
    
    public ServerCommand createInstance()
    {
        // Returns a new ExportCommand rather than this instance.
        return new ExportCommand();
    }
    
}
