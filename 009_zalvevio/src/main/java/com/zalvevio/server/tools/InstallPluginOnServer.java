/*
 * Command-line entry point that installs a plugin file on the server. With at least one argument,
 * it passes the first one as a file path to a new ServerApplication. Without arguments, it prints
 * a fixed message that is decoded once at class load.
 */
package com.zalvevio.server.tools;

import com.zalvevio.server.ServerApplication;

import java.io.File;

public class InstallPluginOnServer 
{
    private static final String message;

    static
    {
        message = decode("");
    }

    // The string is stored XOR-masked with a five-value key
    private static String decode(String s)
    {
        // Character i is XORed with the key for i % 5, so i = 6 uses key 99; running the routine
        // twice restores the input.
        char[] chars = s.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            switch(i % 5)
            {
                case 0:
                    key = 68;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 51;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static void main(String[] args)
    {
        try
        {
             // The application is created before the arguments are checked, so it is constructed
             // even when only the message is printed.
             ServerApplication session = new ServerApplication();
             if(args.length > 0)
             {
                 String filePath = args[0];
                 File pluginFile = new File(filePath);
                 // Arguments beyond the first are ignored.
                 session.installPluginFile(pluginFile);
             }
             else
             {
                 System.out.println(message);
             }
        }
        catch(Exception e)
        {
            // Any exception, including one from constructing the application, is printed, and main
            // then returns normally.
            e.printStackTrace();
        }
    }
}
