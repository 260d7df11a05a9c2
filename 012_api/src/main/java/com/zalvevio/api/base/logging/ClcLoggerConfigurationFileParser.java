package com.zalvevio.api.base.logging;

import ch.qos.logback.classic.Level;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Properties;

/**
 * Parses a logger configuration from a properties file. Configurations can be loaded from multiple
 * files, and will add to the already loaded configuration.
 */
public class ClcLoggerConfigurationFileParser {

    private static final String PREFIX_LEVEL_LOGGER  = "logger.";
    private static final String PREFIX_CONFURATION   = "conf.";

    private LoggerConfiguration conf;

    public ClcLoggerConfigurationFileParser(LoggerConfiguration conf) {
        this.conf = conf;
    }


    /**
     * Keys without a logger. or conf. prefix are ignored, as are unknown conf attributes. Example:
     * logger.com.zalvevio.log.Core=DEBUG sets that logger's level.
     */
    public void parseStream(InputStream inputStream) throws IOException {
        // Load properties
        Properties p = new Properties();
        p.load(inputStream);

        for(@SuppressWarnings("rawtypes") Map.Entry e : p.entrySet()) {
            String key = (String)e.getKey();
            String value = (String)e.getValue();

            if (key.startsWith(PREFIX_LEVEL_LOGGER)) {
                String loggerName = key.substring(PREFIX_LEVEL_LOGGER.length());
                Level level = stringToLevel(value);
                conf.addLogLevelConfig(new ClcLogLevelConfig(loggerName, level));
            }
            else if (key.startsWith(PREFIX_CONFURATION)) {
                String attributeName = key.substring(PREFIX_CONFURATION.length());
                if (attributeName.equals("logDirectory")) {
                    // Setting logDirectory also turns file logging on.
                    conf.setLogDirectory(macroExpand(value));
                }
                else if (attributeName.equals("logName")) {
                    conf.setLogName(macroExpand(value));
                }
                else if (attributeName.equals("consoleLevel")) {
                    conf.setConsoleLogLevel(stringToLevel(value));
                }
                else if (attributeName.equals("logToFile")) {
                    // Only the exact lowercase value true enables file logging; any other value
                    // disables it.
                    conf.setFileLoggingEnabled(value.equals("true"));
                }
            }

        }
    }

    public void parseFile(File configurationFile) throws IOException {
        InputStream in = new FileInputStream(configurationFile);
        try {
            parseStream(in);
        }finally{
            in.close();
        }
    }

    public void parseFile(URL confFile) throws IOException {
        InputStream in = confFile.openStream();
        try {
            parseStream(in);
        }finally{
            in.close();
        }
    }



    /**
     * Logback's Level.valueOf ignores case and returns DEBUG for a name it does not know, so a
     * misspelt level turns on debug output.
     */
    private Level stringToLevel(String levelName) {
        // As our configuration semantics is the same as the semantic of the logback log level, this simple translation will work.
        return Level.valueOf(levelName);
    }


    // Expands ${NAME} macros in the given string
    private String macroExpand(String str) {
       // Example: "${HOSTNAME}-logs" becomes the host name followed by -logs, and an unknown
       // "${X}" becomes X. An unclosed "${" and everything after it are copied unchanged. Macros
       // are not nested.
       int index = 0;

       StringBuilder output = new StringBuilder();
       int macroStart;
       int macroEnd;
       while (true) {
           // Find macro start
           macroStart = str.indexOf("${", index);
           if (macroStart < 0) break;

           // Find end of macro
           macroEnd = str.indexOf("}", macroStart);
           if (macroEnd < 0) break;

           // Copy everything up to the macro
           output.append(str.substring(index, macroStart));

           // Insert the macro value
           String macroName = str.substring(macroStart + 2, macroEnd);
           output.append(getMacroValue(macroName));

           // Skip ahead
           index = macroEnd + 1;
       }
       output.append(str.substring(index));
       return output.toString();
    }

    /**
     * Only HOSTNAME is recognized. If the host name cannot be resolved, it falls back to
     * InetAddress.toString and then to UnknownHost.
     */
    private String getMacroValue(String macro) {
        if (macro.equals("HOSTNAME")) {
            try {
                return InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                try {
                    return InetAddress.getLocalHost().toString();
                } catch (UnknownHostException e1) {
                    return "UnknownHost";
                }
            }
        }
        else return macro;
    }

}
