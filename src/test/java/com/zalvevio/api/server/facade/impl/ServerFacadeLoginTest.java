/*
 * Drives failing logins through the shared facade's login manager, which reports results to
 * listeners, then checks the facade's session handling on facades built over a proxy of the server
 * API. The login helper registers a listener, starts the login and waits for the failure callback.
 * Each in-process facade pairs the server's login manager stub with a proxy that throws a scripted
 * number of failures before it answers, so the tests can count how often the facade calls the
 * server.
 */
package com.zalvevio.api.server.facade.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.api.server.facade.model.SecurityWarnings;
import com.zalvevio.api.server.facade.model.exception.NotLoggedInException;
import com.zalvevio.api.server.facade.model.login.LoginAdapter;
import com.zalvevio.api.server.facade.model.login.LoginManager;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.exceptions.SessionInvalidatedByAdminException;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceModel;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.services.local.LoginManagerStub;
import com.zalvevio.server.soap.CLCServerApi;

/**
 * The server facade: the workbench's login through the shared facade at a port of this machine
 * where no server listens, and the facade's session rules (login check, one retry after a new
 * login) on a facade built as the server builds its in-process one.
 */
class ServerFacadeLoginTest {

    private static String freePort() throws Exception {
        // Port 0 makes the system pick an unused port; the socket closes when the try ends, so
        // nothing listens there when the login runs.
        try (ServerSocket socket = new ServerSocket(0)) {
            return String.valueOf(socket.getLocalPort());
        }
    }

    private static ServiceException loginFailure(LoginManager manager, String port) throws Exception {
        // A failure callback completes the future with its exception; a success completes it with
        // an AssertionError, so get throws; if neither callback comes within 60 seconds, get
        // throws a TimeoutException.
        CompletableFuture<ServiceException> failure = new CompletableFuture<>();
        LoginAdapter listener = new LoginAdapter() {
            @Override
            public void loginFailedServiceException(ServiceException e) {
                failure.complete(e);
            }

            @Override
            public void loginSucceeded(CLCClientSession session, SecurityWarnings warnings) {
                failure.completeExceptionally(new AssertionError("logged in"));
            }
        };
        // The listener is added before doLogin so a callback fired during the call is not missed,
        // and it is removed in finally so the shared manager keeps no listener for later tests.
        manager.addListener(listener);
        try {
            manager.doLogin("localhost", port, "user", "secret".toCharArray());
            return failure.get(60, TimeUnit.SECONDS);
        } finally {
            manager.removeLoginListener(listener);
        }
    }

    private static <T extends Throwable> T causeOfType(Throwable t, Class<T> type) {
        // Walks the cause chain and returns null when no throwable in it has the type, since
        // casting null gives null.
        while (t != null && !type.isInstance(t)) {
            t = t.getCause();
        }
        return type.cast(t);
    }

    @Test
    void loginToAPortWhereNoServerListensFails() throws Exception {
        LoginManager manager = ServerFacadeImpl.getFacade().getLoginManager();
        ServiceException failure = loginFailure(manager, freePort());
        assertNotNull(causeOfType(failure, ConnectException.class), failure.toString());
        // After the failure the manager is neither logged in nor logging in, and its session ID is
        // the empty string.
        assertFalse(manager.isLoggedIn());
        assertFalse(manager.isLoggingIn());
        assertEquals("", manager.getSessionID());
    }

    @Test
    void aPortThatIsNoNumberFailsTheLogin() throws Exception {
        // The port text is not a number, so the failure's cause chain holds a
        // NumberFormatException instead of a connect error.
        ServiceException failure = loginFailure(ServerFacadeImpl.getFacade().getLoginManager(), "http");
        assertNotNull(causeOfType(failure, NumberFormatException.class), failure.toString());
    }

    @Test
    void withoutALoginSessionCallsAreRefusedLocally() {
        CLCServerFacade facade = ServerFacadeImpl.getFacade();
        // The shared facade has no session here, so each call throws NotLoggedInException without
        // reaching a server.
        assertThrows(NotLoggedInException.class, facade::listPersistenceModels);
        assertThrows(NotLoggedInException.class, () -> facade.getLoginManager().reLogin());
        assertThrows(NotLoggedInException.class, () -> facade.getLoginManager().isSSL());
    }

    /** A facade over the given server calls, with the server's own login manager for a session. */
    private static CLCServerFacade inProcessFacade(List<Object[]> calls, Throwable... failures) {
        CLCServerApplicationSession session = new CLCServerApplicationSession("pw".toCharArray(), "admin");
        session.setLastHttpSessionId("http-1");
        List<TransportPersistenceModel> models = List.of(new TransportPersistenceModel());
        CLCServerApi api = (CLCServerApi) Proxy.newProxyInstance(CLCServerApi.class.getClassLoader(),
                new Class<?>[] { CLCServerApi.class }, (proxy, method, args) -> {
                    // Any method other than listPersistenceModels fails the test; each call's
                    // arguments are kept so tests can count calls and read the session ID sent.
                    assertEquals("listPersistenceModels", method.getName());
                    calls.add(args);
                    // The first failures.length calls throw the scripted failures in order: with
                    // one failure, call 1 throws and call 2 returns the list.
                    if (calls.size() <= failures.length) {
                        throw failures[calls.size() - 1];
                    }
                    return models;
                });
        return new ServerFacade(new LoginManagerStub(session), api);
    }

    @Test
    void anExpiredSessionIsRenewedAndTheCallRepeatedOnce() throws Exception {
        List<Object[]> calls = new ArrayList<>();
        // Call 1 is refused, so the facade logs in again and repeats the call; the repeat sends
        // the session's last HTTP session ID as its first argument.
        List<TransportPersistenceModel> models = inProcessFacade(calls, new NotAuthorizedException()).listPersistenceModels();
        assertEquals(1, models.size());
        assertEquals(2, calls.size());
        assertEquals("http-1", calls.get(1)[0]);

        calls.clear();
        NotAuthorizedException second = new NotAuthorizedException();
        // With two refusals there is still only one repeat, and the second refusal reaches the
        // caller as that same object.
        CLCServerFacade refusedTwice = inProcessFacade(calls, new NotAuthorizedException(), second);
        assertSame(second, assertThrows(NotAuthorizedException.class, refusedTwice::listPersistenceModels));
        assertEquals(2, calls.size());
    }

    @Test
    void aWrappedRefusalIsRetriedToo() throws Exception {
        List<Object[]> calls = new ArrayList<>();
        RuntimeException wrapped = new RuntimeException(new NotAuthorizedException("session gone"));
        // The refusal is only the cause of a RuntimeException, yet the facade still renews and
        // repeats: two calls, one result.
        assertEquals(1, inProcessFacade(calls, wrapped).listPersistenceModels().size());
        assertEquals(2, calls.size());
    }

    @Test
    void otherFailuresReachTheCallerWithoutARetry() {
        List<Object[]> calls = new ArrayList<>();
        SessionInvalidatedByAdminException byAdmin = new SessionInvalidatedByAdminException();
        // A session ended by an administrator is rethrown unchanged after a single call.
        assertSame(byAdmin, assertThrows(SessionInvalidatedByAdminException.class,
                inProcessFacade(calls, byAdmin)::listPersistenceModels));
        assertEquals(1, calls.size());

        calls.clear();
        IllegalStateException broken = new IllegalStateException("broken");
        // An unexpected runtime failure reaches the caller wrapped in a ServiceException whose
        // cause is that exact failure, again after one call.
        ServiceException wrapped = assertThrows(ServiceException.class, inProcessFacade(calls, broken)::listPersistenceModels);
        assertSame(broken, wrapped.getCause());
        assertEquals(1, calls.size());
    }
}
