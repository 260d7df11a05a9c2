/*
 * Starts the server once for all tests from a temporary web-app folder, then calls the admin and
 * client servlets as plain Java objects. JDK dynamic proxies take the container's place: a
 * ServletConfig that answers with the shared servlet context, plus one HttpServletRequest and a
 * lazily made HttpSession per Client. A login through one servlet instance is therefore seen by
 * any other servlet wired to the same Client. The server, its configuration and the temporary
 * folder persist between tests, so each test adds a location under its own name.
 */
package com.zalvevio.server.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.SerializationUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gwt.user.server.rpc.AbstractRemoteServiceServlet;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.client.thin.helper.EncryptionHelper;
import com.zalvevio.client.thin.model.CLCObjectPath;
import com.zalvevio.client.thin.model.CLCObjectReference;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ServerState;
import com.zalvevio.client.thin.model.admin.configuration.system.FileSystemPersistenceModelConf;
import com.zalvevio.client.thin.model.admin.configuration.system.ServerMainConfiguration;
import com.zalvevio.client.thin.model.constrain.ClcObjectTypeConstraint;
import com.zalvevio.client.thin.model.constrain.ClcObjectTypeConstraints;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceElement;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.processes.UserProcesses;
import com.zalvevio.client.thin.model.tree.CLCTreeItem;
import com.zalvevio.server.command.grid.GridProcessArchiveRemover;
import com.zalvevio.server.managers.SlaveNodeManagerImpl;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.SOAPBinaryData;
import com.zalvevio.server.services.AdminHelper;
import com.zalvevio.server.services.ModelService;
import com.zalvevio.server.services.ProcessService;
import com.zalvevio.server.servlet.ajax.CLCAdminServicesImpl;
import com.zalvevio.server.servlet.ajax.CLCServicesImpl;

/**
 * A fresh server (a configuration folder with only the built-in users' passwords) started as a servlet container
 * starts it, behind the licence check as in ServerStartBehindLicenceTest, then the web client's service servlets on
 * it: the administrator's login, server status and new data location through CLCAdminServicesImpl, browsing the
 * location, making a folder, uploading and searching a file and listing a folder for a type of object through
 * CLCServicesImpl, and an ended grid job removed from the server's process list as the SOAP server removes it. The
 * servlets are created and initialised as the container does; each call runs on the thread
 * serving the client's request, which GWT's RPC dispatch (decoding the call, which is GWT's) hands to the servlet
 * method.
 */
class FreshServerWebClientTest {

    /** As in users_1.0.xml. */
    private static final String ROOT_PASSWORD = "root-pw-1";
    /**
     * The non-administrator user from the same users file. Logging in with this password succeeds
     * but gives no admin rights.
     */
    private static final String USER_PASSWORD = "alice-pw-1";

    @TempDir
    static Path webApp;

    /**
     * Set once in startServer, and returned by every proxy that is asked for the servlet context.
     */
    private static ServletContext servletContext;

    @BeforeAll
    static void startServer() throws Exception {
        // Only the users file is copied into WEB-INF, so every other setting comes from the
        // server's own defaults on first start.
        Path conf = Files.createDirectories(webApp.resolve("WEB-INF"));
        try (InputStream in = ServerStartBehindLicenceTest.class.getResourceAsStream("users_1.0.xml")) {
            Files.copy(in, conf.resolve("users_1.0.xml"));
        }
        servletContext = ServerStartBehindLicenceTest.servletContext(webApp);
        // The licence state is set before contextInitialized, so the server starts up behind it.
        ServerStartBehindLicenceTest.limitedLicenceState();
        new CLCServletContextListener().contextInitialized(new ServletContextEvent(servletContext));
    }

    @Test
    void aFreshServerComesUpAsASingleServerWithItsDefaults() throws Exception {
        Client admin = new Client();
        CLCAdminServicesImpl adminServices = servlet(new CLCAdminServicesImpl(), admin);
        // The password is encoded with EncryptionHelper, as the web client sends it. The returned
        // session id is the HTTP session's own id, which the session proxy made.
        String session = adminServices.login("root", EncryptionHelper.encode(ROOT_PASSWORD)).getSessionId();
        assertEquals(admin.httpSession.getId(), session);

        // A fresh server reports SINGLE_SERVER. Compression is compared with Boolean.TRUE, so a
        // null value fails the check as well as false.
        assertEquals(ServerState.SINGLE_SERVER, SlaveNodeManagerImpl.getInstance().getServerState());
        ServerMainConfiguration main = adminServices.getServerStatus(session).getServerConfiguration();
        assertEquals(Boolean.TRUE, main.getClcFileCompressionEnabled());
        assertTrue(main.getIndexServerConfiguration().isLocal());
    }

    @Test
    void theAdministratorAddsALocationAndTheWebClientBrowsesIt() throws Exception {
        Client admin = new Client();
        String session = login(admin);
        Path location = addLocation(admin, session, "Lab data");

        CLCServicesImpl services = servlet(new CLCServicesImpl(), admin);
        CLCTreeItem labDataItem = location(services, session, "Lab data");
        assertTrue(labDataItem.isFolder());
        CLCObjectReference labData = labDataItem.getObjectReference();

        // The folder is made inside the location and appears on disk under its name unchanged,
        // ampersand included.
        CLCObjectReference reads = services.createContainerBefore("Reads & runs", labData, null, session);
        assertEquals("Reads & runs", reads.getObjectName());
        assertTrue(Files.isDirectory(location.resolve("Reads & runs")));

        CLCTreeItem[] children = services.getTreeItems(labData, null, session).getChildren();
        // the new folder, then the user's recycle bin that the location shows at its end
        assertEquals(2, children.length);
        assertEquals("Reads & runs", children[0].getTitle());
        // The title stays plain text, while the HTML form escapes the ampersand as &amp;.
        assertEquals("Reads &amp; runs", children[0].getHtml());
        assertTrue(children[0].isFolder() && children[0].isUserHasAccess() && !children[0].isRecycled());
        assertEquals("Recycle bin (root)", children[1].getTitle());
        assertTrue(children[1].isRecycled());

        // The path walks up from the new folder to the location. The location's id equals its
        // persistence model id, and the walk stops there with a null father.
        CLCObjectPath path = services.getTreeItemPath(children[0].getClcUrlParameter(), session);
        assertEquals("Reads & runs", path.getObjectName());
        assertEquals(reads.getClcObjectId(), path.getClcObjectId());
        assertEquals("Lab data", path.getFather().getObjectName());
        assertEquals(labData.getPersistenceModelId(), path.getFather().getClcObjectId());
        assertNull(path.getFather().getFather());
    }

    @Test
    void theServletsRefuseCallsWithoutAnAdministratorsSession() throws Exception {
        Client alice = new Client();
        CLCAdminServicesImpl adminServices = servlet(new CLCAdminServicesImpl(), alice);
        // A wrong password throws NotAuthorizedException. The right one logs in, but the server
        // status is still refused to this user, who is not an administrator.
        assertThrows(NotAuthorizedException.class, () -> adminServices.login("alice", EncryptionHelper.encode("wrong")));
        String session = adminServices.login("alice", EncryptionHelper.encode(USER_PASSWORD)).getSessionId();
        assertThrows(NotAuthorizedException.class, () -> adminServices.getServerStatus(session));

        // another client, without a login of its own, can't use alice's session key
        CLCServicesImpl services = servlet(new CLCServicesImpl(), new Client());
        // A null tree item asks for the top of the tree. The new Client has no HTTP session of its
        // own, so the other user's session id is refused.
        assertThrows(NotAuthorizedException.class, () -> services.getTreeItems(null, null, session));
    }

    @Test
    void anUploadedFileIsFoundAndATypeConstraintLeavesItOutButKeepsFolders() throws Exception {
        Client admin = new Client();
        String session = login(admin);
        addLocation(admin, session, "Uploads");
        CLCServicesImpl services = servlet(new CLCServicesImpl(), admin);
        CLCObjectReference uploads = location(services, session, "Uploads").getObjectReference();
        services.createContainerBefore("Inner", uploads, null, session);
        // the upload as the service takes it: the file's bytes behind a data handler
        SOAPBinaryData notes = new SOAPBinaryData();
        notes.setDataName("notes.txt");
        notes.dataHandler = new DataHandler(new ByteArrayDataSource("run 1: 4 lanes\n", "text/plain"));
        String modelId = uploads.getPersistenceModelId();
        // The location's model id is passed both as the target and as the parent, so the file is
        // stored directly in the location. It comes back typed as FileObject.
        TransportPersistenceElement stored = services.insertFileObjectBefore(modelId, modelId, notes, null, session);
        assertEquals("notes.txt", stored.getName());
        assertEquals("com.zalvevio.api.free.datatypes.project.FileObject", stored.getType());

        // Listing the location shows the folder, the uploaded file and the recycle bin last.
        assertEquals(List.of("Inner", "notes.txt", "Recycle bin (root)"), titles(services.getTreeItems(uploads, null, session)));
        // Indexing runs on background threads. Waiting for them first keeps the search from
        // running before the upload is indexed.
        services.waitForIndexThreadsToFinish(modelId, session);
        // the web client's search over all locations finds the uploaded file by its name
        List<String> found = new ArrayList<>();
        services.query("notes.txt", session).getTreeItems().forEach(item -> found.add(item.getTitle()));
        assertEquals(List.of("notes.txt"), found);
        // A FileObject constraint keeps the file. A Sequence constraint drops it but still lists
        // the folder and the recycle bin.
        assertEquals(List.of("Inner", "notes.txt", "Recycle bin (root)"),
                titles(services.getTreeItems(uploads, constraint("com.zalvevio.api.free.datatypes.project.FileObject"), session)));
        assertEquals(List.of("Inner", "Recycle bin (root)"),
                titles(services.getTreeItems(uploads, constraint("com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence"), session)));
    }

    @Test
    void removingAnEndedGridJobDeletesItsArchive() throws Exception {
        Client admin = new Client();
        String sessionId = login(admin);
        // Looks up the server's application session behind this client's request. The process
        // below is registered under it.
        CLCServerApplicationSession root = AdminHelper.getSession(sessionId, admin.request, servletContext);
        // The archive is an ordinary file in the web-app folder, so its removal can be checked on
        // disk.
        Path archive = Files.writeString(webApp.resolve("grid-job-7.zip"), "bug archive");
        ApplicationContext context = ModelService.getInstance().getSharedApplicationContext();
        // A minimal process at full progress that can be neither stopped nor suspended, with
        // nothing to clean up.
        ClcProcess job = new ClcProcess(context, "Grid job") {
            public int getProgress() { return 100; }
            public String getDescription() { return "Grid job"; }
            public String getDescToolTip() { return "Grid job"; }
            public boolean isStoppable() { return false; }
            public boolean isSuspendable() { return false; }
            public void cleanup() { }
        };
        // the ended grid job as DrmaaExecuterProcess.createTerminatedProcess leaves it when it made a bug archive
        CLCServerProcessHolder holder = new CLCServerProcessHolder("grid-job-7");
        holder.setUsername("root");
        // GridProcessArchiveRemover wraps the job together with the archive file and a node name,
        // and it is the holder's process.
        holder.setClcProcess(new GridProcessArchiveRemover(job, context, archive.toFile(), null, "grid node 1"));
        AdminHelper.addProcess(servletContext, root, holder);
        ProcessService processes = ProcessService.getInstance();
        // Registering the holder puts its id in the root session's process list.
        assertEquals(List.of("grid-job-7"), processIds(processes.getSessionProcesses(servletContext, root)));

        // Removing the terminated process by its id deletes the archive and empties the session's
        // process list.
        processes.doRemoveTerminatedProcess("grid-job-7", servletContext, root);
        assertFalse(Files.exists(archive));
        assertEquals(List.of(), processIds(processes.getSessionProcesses(servletContext, root)));
    }

    /**
     * Process ids in the order UserProcesses returns them.
     */
    private static List<String> processIds(UserProcesses processes) {
        return Arrays.stream(processes.getUserProcesses()).map(ClcProcessReflection::getProcessID).toList();
    }

    /**
     * Builds a constraint set allowing one class name. As the upload test shows, getTreeItems uses
     * it to filter objects but still lists folders.
     */
    private static ClcObjectTypeConstraints constraint(String className) {
        ClcObjectTypeConstraint constraint = new ClcObjectTypeConstraint();
        constraint.setAllowedObjectClassName(className);
        ClcObjectTypeConstraints constraints = new ClcObjectTypeConstraints();
        constraints.getObjectTypeConstraints().add(constraint);
        return constraints;
    }

    /**
     * Titles of the item's direct children only, in listed order.
     */
    private static List<String> titles(CLCTreeItem item) {
        List<String> titles = new ArrayList<>();
        for (CLCTreeItem child : item.getChildren()) {
            titles.add(child.getTitle());
        }
        return titles;
    }

    /**
     * Logs the client in as root through a new admin servlet. The session lives on the Client, so
     * servlets made later for the same Client share it.
     */
    private static String login(Client admin) throws Exception {
        return servlet(new CLCAdminServicesImpl(), admin).login("root", EncryptionHelper.encode(ROOT_PASSWORD)).getSessionId();
    }

    /**
     * The administrator adds a file-system location (a new folder of that name) to the server's main configuration,
     * editing the copy of it that the web client received.
     */
    private static Path addLocation(Client admin, String session, String name) throws Exception {
        // Creates the location's folder under data in the web app. The folder is then appended,
        // enabled, to the configured file-system locations, and the whole configuration is saved.
        Path location = Files.createDirectories(webApp.resolve("data").resolve(name));
        CLCAdminServicesImpl adminServices = servlet(new CLCAdminServicesImpl(), admin);
        // The status result is deep-copied through serialisation, so the edits go to a separate
        // copy before setServerConfiguration sends it back.
        ServerMainConfiguration main = SerializationUtils.clone(adminServices.getServerStatus(session).getServerConfiguration());
        FileSystemPersistenceModelConf locationConf = new FileSystemPersistenceModelConf(location.toString());
        locationConf.setEnabled(true);
        List<FileSystemPersistenceModelConf> locations = new ArrayList<>();
        // The existing locations may be null. In that case the new array holds only the added
        // location.
        if (main.getModelConfiguration().getFileSystemPersistenceModels() != null) {
            locations.addAll(List.of(main.getModelConfiguration().getFileSystemPersistenceModels()));
        }
        locations.add(locationConf);
        main.getModelConfiguration().setFileSystemPersistenceModels(locations.toArray(new FileSystemPersistenceModelConf[0]));
        adminServices.setServerConfiguration(session, main);
        return location;
    }

    /** The one location of that name among those the web client's tree shows at its top. */
    private static CLCTreeItem location(CLCServicesImpl services, String session, String name) throws Exception {
        List<CLCTreeItem> found = new ArrayList<>();
        // A null parent asks for the top level of the tree. Exactly one match is required, so
        // tests must give their locations distinct names.
        for (CLCTreeItem item : services.getTreeItems(null, null, session).getChildren()) {
            if (item.getTitle().equals(name)) {
                found.add(item);
            }
        }
        assertEquals(1, found.size());
        return found.get(0);
    }

    /**
     * The servlet as the container initialises it, serving the client's requests on this thread.
     */
    private static <T extends AbstractRemoteServiceServlet> T servlet(T servlet, Client client) throws Exception {
        // The ServletConfig proxy answers four methods: the shared context, the servlet's simple
        // class name, no init parameter and an empty list of parameter names. Any other call
        // throws, so an unexpected use shows up at once.
        servlet.init((ServletConfig) Proxy.newProxyInstance(ServletConfig.class.getClassLoader(), new Class<?>[] {ServletConfig.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getServletContext":
                            return servletContext;
                        case "getServletName":
                            return servlet.getClass().getSimpleName();
                        case "getInitParameter":
                            return null;
                        case "getInitParameterNames":
                            return Collections.emptyEnumeration();
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                }));
        // The request is put by reflection into the GWT base class's private perThreadRequest
        // field. Its ThreadLocal starts with this client's request on any thread, which lets
        // servlet methods find the caller's HTTP session without an RPC dispatch.
        Field request = AbstractRemoteServiceServlet.class.getDeclaredField("perThreadRequest");
        request.setAccessible(true);
        request.set(servlet, ThreadLocal.withInitial(() -> client.request));
        return servlet;
    }

    /**
     * One browser of the web client: its requests share the HTTP session the container keeps for it.
     */
    private static final class Client {
        /**
         * Null until a getSession call creates it, and reset to null by invalidate.
         */
        private HttpSession httpSession;
        private final HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
                HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getSession":
                            // getSession() and getSession(true) create the session when there is
                            // none; getSession(false) returns the current one, which may be null.
                            if (httpSession == null && (args == null || (Boolean) args[0])) {
                                httpSession = httpSession();
                            }
                            return httpSession;
                        case "getRemoteAddr":
                            // Every request appears to come from the local machine on port 8080
                            // and carries no headers.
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
            // The id joins a prefix with the nanosecond clock, so sessions made at different
            // moments get different ids. Login returns this id as the session key.
            String id = "http-session-" + System.nanoTime();
            long created = System.currentTimeMillis();
            // Attributes live in a map inside this proxy, so whatever the server stores in the
            // session persists across calls from the same client.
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
                            // setMaxInactiveInterval is accepted and ignored, so these sessions
                            // never time out.
                            case "setMaxInactiveInterval":
                                return null;
                            case "invalidate":
                                // Invalidating drops the client's session, so the next creating
                                // getSession call builds a new one with a new id.
                                httpSession = null;
                                return null;
                            default:
                                throw new UnsupportedOperationException(method.getName());
                        }
                    });
        }
    }
}
