/*
 * Drains a job process's standard error on its own thread. Each line is appended to a shared
 * StringBuilder, echoed to System.err and recorded as the owner's lastErrorLine. The start and end
 * marker lines go to the builder and to System.out. When the stream ends or reading fails, the
 * owner's stderrDone flag is set, and an IOException is handed to the owner's exceptionCollector.
 */
package com.zalvevio.server.command.grid;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Copies the job's standard error into the given builder and onto System.err,
 * remembering the last line read on the owning process.
 */
class DrmaaExecuterProcess$2 extends Thread
{
    final Process job;
    final StringBuilder stderr;
    final DrmaaExecuterProcess owner;
    
    private static final String[] STRINGS = { decode( "" ), decode( "" ) };
    
    /**
     * Restores a stored string by XOR-ing each character with a repeating five-value key.
     */
    private static String decode( final String encoded )
    {
        final char[] chars = encoded.toCharArray();
        for ( int index = 0; index < chars.length; index++ )
        {
            final int key;
            // Position 6 gives 6 % 5 = 1 and so key 89. This key set differs from the
            // standard-output reader's, so each class decodes only its own strings.
            switch ( index % 5 )
            {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 19;
                    break;
                default:
                    key = 121;
                    break;
            }
            chars[index] = ( char )( chars[index] ^ key );
        }
        return new String( chars ).intern();
    }
    
    DrmaaExecuterProcess$2( final DrmaaExecuterProcess owner, final Process job, final StringBuilder stderr )
    {
        this.owner = owner;
        this.job = job;
        this.stderr = stderr;
    }
    
    public void run()
    {
        super.run();
        final BufferedReader in = new BufferedReader( new InputStreamReader( job.getErrorStream() ) );
        String line = null;
        final String start = STRINGS[0];
        final String end = STRINGS[1];
        System.out.println( start );
        stderr.append( start + "\n" );
        try
        {
            while ( ( line = in.readLine() ) != null )
            {
                System.err.println( line );
                stderr.append( line + "\n" );
                // This is overwritten on every line, so once the stream ends it holds the final
                // line read. If standard error produced no lines, it keeps its earlier value.
                owner.lastErrorLine = line;
            }
        }
        catch ( IOException e )
        {
            e.printStackTrace();
            this.owner.exceptionCollector.addException( e );
        }
        finally
        {
            owner.stderrDone = true;
            System.out.println( end );
            stderr.append( end + "\n" );
        }
    }
}
