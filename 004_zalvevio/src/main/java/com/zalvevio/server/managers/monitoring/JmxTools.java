package com.zalvevio.server.managers.monitoring;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.server.ServerLoggers;

import java.lang.management.ManagementFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.slf4j.Logger;

/**
 * Helper class for working with JMX.
 */
public final class JmxTools {
    private final static Logger logger = ServerLoggers.serverLogger;

    /**
     * Fetched lazily on first use. The platform server is the same instance on every call.
     */
    private static MBeanServer mBeanServer;

    /**
     * Replaces characters that are illegal in an ObjectName value by underscore.
     * 
     * If objectName is not quoted, commas, equal signs, quotes, colons and the pattern characters ? and * are replaced.
     * If objectName is quoted (see {@link javax.management.ObjectName}), only unescaped quotes inside the quotes and
     * unescaped pattern characters are replaced. Double slashes are replaced in both cases.
     * 
     * @param objectName the object name to remove illegal characters from.
     * 
     * @return a fixed objectName with illegal codes replaced.
     */
    public static String removeIllegalCharactersFromObjectName(String objectName) {
        // A name is treated as quoted only if it starts and ends with '"' and contains at least
        // two quotes. Because of the count check, an empty string never reaches charAt and comes
        // back as "".
        int probablyQuotedIndex = 0;
        if (StringTools.countOccurrences(objectName, '"') >= 2 && objectName.charAt(0) == '"' && objectName.charAt(objectName.length() - 1) == '"') {
            probablyQuotedIndex = 1;
        }

        String result;

        if (probablyQuotedIndex == 0) {
            // Not quoted, so pattern characters are allowed anywhere and must be replaced as well
            result = objectName.replace(",", "_").replace("=", "_").replace("\"", "_").replace("?", "_").replace("*", "_").replace(":", "_");
        } else {
            // Quoted, so pattern characters are not allowed but these might still be escaped
            // Does not handle mixed quoted and unquoted stuff. Risky business, will not handle these cases
            result = replaceUnescapedChar(objectName, '"', 1, objectName.length() - 1);
            result = replaceUnescapedChar(result, '?', 0, result.length());
            result = replaceUnescapedChar(result, '*', 0, result.length());
        }
        // Each "//" is replaced by a single "_", so "a//b" becomes "a_b" and the result can be
        // shorter.
        return result.replace("//", "_");
    }

    /**
     * Replaces each charToReplace in [start, end) that is not preceded by a backslash. Each
     * replacement has the same length, so the indices stay valid. Example: "a\\*b*" becomes
     * "a\\*b_".
     */
    private static String replaceUnescapedChar(String objectName, char charToReplace, int start, int end) {
        String result = objectName;
        for (int i = start; i < end; ++i) {
            i = result.indexOf(charToReplace, i);
            if (i == -1)
                break;
            if (i < end && (i == 0 || result.charAt(i - 1) != '\\'))
            {
                result = result.substring(0, i) + "_" + result.substring(i + 1);
            }
        }

        return result;
    }

    /**
     * Adds a general MBean to the standard Platform MBean server using type as type and no name.
     * 
     * Silently ignores problems related the MBean server: "unable to register %1 to the MBean server" will be logged if
     * not able to create or register a valid ObjectName.
     * 
     * @param monitoringBean the MBean to add to the JMX Platform Server.
     * @param type the type of the bean to add to monitoring.
     * 
     * @return true if an MBean was already registered under the same ObjectName, in which case monitoringBean is not
     *         registered; false otherwise.
     * 
     * @throws NotCompliantMBeanException if the input bean does not adhere with the common JMX naming standards.
     */
    public static boolean addMBeanToJMXMonitoring(Object monitoringBean, String type) throws NotCompliantMBeanException {
        // Registers under "com.zalvevio.server:type=<type>" with no name key.
        return addMBeanToJMXMonitoring(monitoringBean, type, null);
    }

    /**
     * Adds a general MBean to the standard Platform MBean server using type and name.
     * 
     * Silently ignores problems related the MBean server: "unable to register %1 to the MBean server" will be logged if
     * not able to create or register a valid ObjectName.
     * 
     * @param monitoringBean the MBean to add to the JMX Platform Server.
     * @param type the type of the bean to add to monitoring.
     * @param objectName the optional name of the bean.
     * 
     * @return true if an MBean was already registered under the same ObjectName, in which case monitoringBean is not
     *         registered; false otherwise.
     * 
     * @throws NotCompliantMBeanException if the input bean does not adhere with the common JMX naming standards.
     */
    public static boolean addMBeanToJMXMonitoring(Object monitoringBean, String type, String objectName) throws NotCompliantMBeanException {
        // A malformed name is logged and returns false, which looks the same as a successful
        // registration.
        return registerMBeanIfAbsent(monitoringBean, buildObjectName(type, objectName));
    }

    /**
     * Registers MBean if another MBean has not been registered with the same objectName.
     * 
     * @param monitoringBean the MBean to register.
     * @param objectName the ObjectName to register monitoringBean under.
     * @return true if another MBean was already registered under objectName.
     * 
     * @throws NotCompliantMBeanException if the input bean does not adhere with the common JMX naming standards.
     */
    private static boolean registerMBeanIfAbsent(Object monitoringBean, String objectName) throws NotCompliantMBeanException {
        // If another registration lands between isRegistered and registerMBean, the
        // InstanceAlreadyExistsException is logged and false is returned.
        boolean alreadyRegistered = false;
        try {
            ObjectName name = new ObjectName(objectName);
            alreadyRegistered = getMBeanServer().isRegistered(name);
            if (!alreadyRegistered) {
                getMBeanServer().registerMBean(monitoringBean, name);
            }
        } catch (MalformedObjectNameException | InstanceAlreadyExistsException | MBeanRegistrationException e) {
            logger.warn("unable to register \"" + objectName + "\" to the MBean server", e);
        }
        // False covers both a successful registration and a logged failure. Only true is certain.
        return alreadyRegistered;
    }

    /**
     * Targets the bean that was registered without a name key.
     */
    public static void unregisterMXBean(String type) {
        unregisterMXBean(type, null);
    }

    /**
     * Unregisters the ObjectName (com.zalvevio.server:type=type,name=name) from the MBean server if it has been
     * registered there.
     * 
     * @param type the type of MBean to unregister from the MBean server.
     * @param name the name under which to look for type.
     */
    public static void unregisterMXBean(String type, String name) {
        try {
            ObjectName objectName = new ObjectName(buildObjectName(type, name));
            // Unregistering a name that is not registered does nothing.
            if (getMBeanServer().isRegistered(objectName)) {
                getMBeanServer().unregisterMBean(objectName);
            }
        } catch (MBeanRegistrationException | InstanceNotFoundException | MalformedObjectNameException e) {
            logger.warn("unable to unregister MBean with type \"{}\" and name \"{}\" from the MBean server", type, name, e);
        }
    }

    /**
     * Generic method for building an ObjectName String given type and name.
     * 
     * @param type the type to put under `com.zalvevio.server`
     * @param name the optional name to add to the ObjectName
     * 
     * @return a String representation of the ObjectName
     * 
     * @see ObjectName
     */
    private static String buildObjectName(String type, String name) {
        // The type must be non-null because it is trimmed. Example: ("JobNodes", "n1") gives
        // "com.zalvevio.server:type=JobNodes,name=n1".
        String objectName = "com.zalvevio.server:type=" + type.trim();
        if (name != null) {
            objectName += ",name=" + name.trim();
        }
        return objectName;
    }

    /**
     * Convenience access to the platform MBean server without explicitly having to hang on to the monitoring service.
     * 
     * @return the platform MBean server.
     */
    private static MBeanServer getMBeanServer() {
        if (mBeanServer == null) {
            mBeanServer = ManagementFactory.getPlatformMBeanServer();
        }
        return mBeanServer;
    }

    private JmxTools() {
    }
}
