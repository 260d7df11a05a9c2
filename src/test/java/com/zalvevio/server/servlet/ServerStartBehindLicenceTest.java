package com.zalvevio.server.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletRegistration;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.xformation.lmx.Lmx;
import com.xformation.lmx.LmxHostidType;
import com.xformation.lmx.LmxSettings;
import com.zalvevio.api.base.framework.FeatureSet;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.baseimplementation.license.DebugResolver;
import com.zalvevio.baseimplementation.license.LicenseServerConfiguration;
import com.zalvevio.baseimplementation.license.LmxCenter;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.server.servlet.soap.CLCScienceServer;

/**
 * The server web application's start as a servlet container runs it (CLCServletContextListener.contextInitialized:
 * ServerBootstrap.startServer), then the login through the SOAP implementation with the built-in user store, whose
 * passwords the administrator has put in the users configuration file of the configuration folder (WEB-INF; the
 * files are in src/test/resources beside this test).
 * The start begins behind the licence check: the check of the licence library that LmxCenter.init() begins with
 * fails here (the LM-X stand-in), and without a licence the application check in the ServerApplication's
 * construction refuses the start unless it enters limited mode. So the test's own part is the licence state: the
 * limited mode that LmxCenter enters when the application feature can't be checked out, nothing checked out.
 */
class ServerStartBehindLicenceTest {

    /** As in users_1.0.xml. */
    private static final String ROOT_PASSWORD = "root-pw-1";
    private static final String USER_PASSWORD = "alice-pw-1";

    @TempDir
    static Path webApp;

    private static ServletContext servletContext;

    @BeforeAll
    static void startServer() throws Exception {
        // The configuration folder as the administrator has set it up: a single server with the in-process index
        // server, and the built-in user store's passwords for root and alice (the other modules get their defaults).
        Path conf = Files.createDirectories(webApp.resolve("WEB-INF"));
        for (String file : new String[] {"users_1.0.xml", "main_1.2.xml", "cluster_1.3.xml"}) {
            try (InputStream in = ServerStartBehindLicenceTest.class.getResourceAsStream(file)) {
                Files.copy(in, conf.resolve(file));
            }
        }
        servletContext = servletContext(webApp);
        limitedLicenceState();
        new CLCServletContextListener().contextInitialized(new ServletContextEvent(servletContext));
    }

    @Test
    void rootLogsInAndAWrongPasswordIsRefused() throws Exception {
        CLCClientSession session = soapServer(new Client()).login("root", ROOT_PASSWORD);
        assertEquals("root", session.getUsername());
        assertTrue(session.isAdmin(), "the built-in store's root is the administrator");
        assertTrue(session.getSessionId() != null && !session.getSessionId().isEmpty());

        assertThrows(NotAuthorizedException.class, () -> soapServer(new Client()).login("root", "root-pw-2"));
        assertThrows(NotAuthorizedException.class, () -> soapServer(new Client()).login("nobody", ROOT_PASSWORD));
    }

    @Test
    void setRootPasswordRefusesAWrongOldPassword() throws Exception {
        CLCScienceServer server = soapServer(new Client());
        CLCClientSession alice = server.login("alice", USER_PASSWORD);
        assertFalse(alice.isAdmin());
        assertThrows(NotAuthorizedException.class,
                () -> server.setRootPassword("not-the-root-pw", "taken-over", alice.getSessionId()));
        // the root password stays as it was
        assertEquals("root", soapServer(new Client()).login("root", ROOT_PASSWORD).getUsername());
    }

    /**
     * The SOAP implementation as the container publishes it: its injected WebServiceContext gives the request of
     * the current call (here always the same client's) and the servlet context.
     */
    private static CLCScienceServer soapServer(Client client) throws Exception {
        CLCScienceServer server = new CLCScienceServer();
        Map<String, Object> messageContext = new HashMap<>();
        messageContext.put(MessageContext.SERVLET_REQUEST, client.request);
        messageContext.put(MessageContext.SERVLET_CONTEXT, servletContext);
        WebServiceContext webServiceContext = (WebServiceContext) Proxy.newProxyInstance(
                WebServiceContext.class.getClassLoader(), new Class<?>[] {WebServiceContext.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getMessageContext")) {
                        return Proxy.newProxyInstance(MessageContext.class.getClassLoader(), new Class<?>[] {MessageContext.class},
                                (p, m, a) -> m.invoke(messageContext, a));
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        set(server, "webServiceContext", webServiceContext);
        return server;
    }

    /**
     * One client of the web application: its requests share the HTTP session the container keeps for it.
     */
    private static final class Client {
        private HttpSession httpSession;
        private final HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
                HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getSession":
                            if (httpSession == null && (args == null || (Boolean) args[0])) {
                                httpSession = httpSession();
                            }
                            return httpSession;
                        case "getRemoteAddr":
                            return "127.0.0.1";
                        case "getRemoteHost":
                        case "getLocalName":
                            return "localhost";
                        case "getLocalPort":
                            return 8080;
                        case "getHeader":
                            return null;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });

        private HttpSession httpSession() {
            String id = "http-session-" + System.nanoTime();
            long created = System.currentTimeMillis();
            Map<String, Object> attributes = new ConcurrentHashMap<>();
            return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] {HttpSession.class},
                    (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "getId":
                                return id;
                            case "getCreationTime":
                                return created;
                            case "getServletContext":
                                return servletContext;
                            case "getAttribute":
                                return attributes.get((String) args[0]);
                            case "setAttribute":
                                attributes.put((String) args[0], args[1]);
                                return null;
                            case "setMaxInactiveInterval":
                                return null;
                            case "invalidate":
                                httpSession = null;
                                return null;
                            default:
                                throw new UnsupportedOperationException(method.getName());
                        }
                    });
        }
    }

    /**
     * The web application's context as a container gives it: attributes, the real path of the application folder,
     * its log and the dynamic servlet registration the listener uses.
     */
    static ServletContext servletContext(Path applicationFolder) {
        Map<String, Object> attributes = new ConcurrentHashMap<>();
        return (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(), new Class<?>[] {ServletContext.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getAttribute":
                            return attributes.get((String) args[0]);
                        case "setAttribute":
                            attributes.put((String) args[0], args[1]);
                            return null;
                        case "removeAttribute":
                            attributes.remove((String) args[0]);
                            return null;
                        case "getRealPath":
                            return applicationFolder.resolve(((String) args[0]).substring(1)).toString();
                        case "getServerInfo":
                            return "JUnit servlet context";
                        case "log":
                            System.out.println("servlet log: " + args[0]);
                            if (args.length > 1) {
                                ((Throwable) args[1]).printStackTrace(System.out);
                            }
                            return null;
                        case "addServlet":
                            return Proxy.newProxyInstance(ServletRegistration.Dynamic.class.getClassLoader(),
                                    new Class<?>[] {ServletRegistration.Dynamic.class}, (p, m, a) -> null);
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /**
     * An LmxCenter as the listener's LmxCenter.initInstance(featureSet, major, minor, user.dir/licenses/) leaves it,
     * without the check of the licence library that init() begins with (it fails here), then in limited mode as
     * checkApplicationFeature enters it when the application feature can't be checked out and limited mode is
     * chosen (the licence settings' default to limited mode).
     */
    static void limitedLicenceState() throws Exception {
        Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        LmxCenter center = (LmxCenter) ((sun.misc.Unsafe) unsafeField.get(null)).allocateInstance(LmxCenter.class);
        char fs = File.separatorChar;
        set(center, "majorVersion", ProgramInfo.getMajorVersion());
        set(center, "minorVersion", ProgramInfo.getMinorVersion());
        set(center, "builtInFeatures", new HashSet<String>());
        set(center, "localHostName", "");
        set(center, "fs", fs);
        set(center, "licenseFilePath", System.getProperty("user.dir") + fs + "licenses" + fs);
        set(center, "licenseText", "");
        set(center, "serverConfig", new LicenseServerConfiguration());
        set(center, "maxSessions", 100);
        FeatureSet featureSet = ProgramInfo.getFeatureSet();
        set(center, "featureSet", featureSet);
        set(center, "productID", featureSet.getProductId());
        // init() after the library check
        set(center, "appFeatureName", center.getDefaultAppFeatureName());
        Lmx lmx = new Lmx();
        set(center, "lmxInstance", lmx);
        try {
            set(center, "localHostName", InetAddress.getLocalHost().getHostName());
        } catch (UnknownHostException e) {
            // init() keeps "" then
        }
        set(center, "interfaceDelegate", new DebugResolver(center));
        set(center, "divider", ':');
        lmx.init();
        lmx.setOption(LmxSettings.LMX_OPT_ALLOW_BORROW, 1);
        call(LmxCenter.class, center, "setupLicensePath");
        set(center, "hostID", lmx.getHostidSimple(LmxHostidType.LMX_HOSTID_ETHERNET).replaceAll("ETHERNET=", ""));
        set(center, "checkedOutFeatures", new ConcurrentHashMap<>());
        // checkApplicationFeature: the checkout fails, limited mode
        set(center, "applicationFeatureLicenseIssue", Optional.empty());
        call(LmxCenter.class, center, "setBuildInFeatures", featureSet, true);
        Field instance = LmxCenter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, center);
    }

    private static Object call(Class<?> type, Object target, String name, Object... args) throws Exception {
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
