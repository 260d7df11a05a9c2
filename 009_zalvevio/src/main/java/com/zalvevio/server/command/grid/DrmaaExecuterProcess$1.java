/*
 * Drains a job process's standard output on its own thread. Each line is appended to a shared
 * StringBuilder and echoed to System.out, with a start marker line before the lines and an end
 * marker line after them. When the stream ends or reading fails, the owner's stdoutDone flag is
 * set and the end marker is written. Any IOException is handed to the owner's exceptionCollector.
 */
package com.zalvevio.server.command.grid;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Copies the job's standard output into the given builder and onto System.out.
 */
class DrmaaExecuterProcess$1 extends Thread
{
    final Process job;
    final StringBuilder stdout;
    final DrmaaExecuterProcess owner;
    
    /**
     * Both entries are built once at class load by decode. Index 1 opens the captured output and
     * index 0 closes it.
     */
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
            // The key cycles with the position, so index 7 uses 7 % 5 = 2 and is XOR-ed with 41.
            // The result always has the same length as the input.
            switch ( index % 5 )
            {
                case 0:
                    key = 117;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 41;
                    break;
                case 3:
                    key = 110;
                    break;
                default:
                    key = 42;
                    break;
            }
            chars[index] = ( char )( chars[index] ^ key );
        }
        return new String( chars ).intern();
    }
    
    DrmaaExecuterProcess$1( final DrmaaExecuterProcess owner, final Process job, final StringBuilder stdout )
    {
        this.owner = owner;
        this.job = job;
        this.stdout = stdout;
    }
    
    public void run()
    {
        super.run();
        final BufferedReader in = new BufferedReader( new InputStreamReader( job.getInputStream() ) );
        String line = null;
        final String start = STRINGS[1];
        final String end = STRINGS[0];
        
        stdout.append( start + "\n" );
        System.out.println( start );
        try
        {
            // readLine strips line terminators and returns null only at end of stream. This is why
            // each stored line gets its own newline.
            while ( ( line = in.readLine() ) != null )
            {
                stdout.append( line + "\n" );
                System.out.println( line );
            }
        }
        catch ( IOException e )
        {
            e.printStackTrace();
            this.owner.exceptionCollector.addException( e );
        }
        finally
        {
            // The flag is set in the finally block, so the owner sees the reader as done both
            // after a normal end of stream and after a read failure.
            owner.stdoutDone = true;
            stdout.append( end + "\n" );
            System.out.println( end );
        }
    }
}
