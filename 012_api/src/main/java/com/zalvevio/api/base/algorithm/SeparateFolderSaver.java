/*
 * Inserts objects into a destination container, either at its root or inside a chain of
 * sub-containers named by a relative path, and caches the container created for each path. The
 * group-based insert turns the group name into a path, retrying with illegal characters removed if
 * that path is invalid, and creates new folders instead of reusing existing ones. insertWithPath
 * reuses folders that already exist with the same name. Every change to the model runs inside an
 * authenticator session that is begun with the user's credentials from the application context and
 * ended in a finally block. setDestination clears the cache because the cached containers belong
 * to the old destination.
 */
package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public final class SeparateFolderSaver {

    private PersistenceContainer destination;
    /**
     * Maps a normalized relative path to its container, and the empty path to the destination. The
     * key ignores reuseFolders, so a path first resolved in one mode is returned from the cache in
     * the other mode too.
     */
    private Map<Path, PersistenceContainer> containerMap = new HashMap<>();

    public SeparateFolderSaver(final PersistenceContainer destination) {
        this.destination = destination;
    }

    /**
     * Inserts the given object into the data model and saves it.
     */
    public PersistenceStructure insert(final ClcObject clcObject, final String group, final ApplicationContext aContext) throws PersistenceException, AuthenticationFailureException {
        return insert(clcObject, group, aContext, NullActivity.INSTANCE);
    }

    /**
     * Inserts the given object into the data model and saves it.
     */
    public PersistenceStructure insert(final ClcObject clcObject, final String group, final ApplicationContext aContext, final Activity saveActivity) throws PersistenceException, AuthenticationFailureException {
        try {
            // Path.of can split the group on separators, so a group such as "a/b" ends up as two
            // nested folders.
            return insertWithPath(clcObject, Path.of(group), false, aContext, saveActivity);
        } catch (final InvalidPathException e) {
            // The second attempt uses the cleaned name; if that path is still invalid, the
            // exception propagates to the caller.
            return insertWithPath(clcObject, Path.of(FileUtil.removeIllegalCharacters(group)), false, aContext, saveActivity);
        }
    }

    private PersistenceContainer getContainer(final Path path, final ApplicationContext aContext, final boolean reuseFolders) throws PersistenceException, AuthenticationFailureException {
        PersistenceContainer container = this.containerMap.get(path);
        if (container == null) {
            // Path.of("") has a name count of 1 with an empty name, so the empty-string check is
            // what maps it to the destination.
            if (path.getNameCount() == 0 || Null.isEmpty(path.toString())) {
                container = this.destination;
            } else {
                PersistenceContainer parent;
                if (path.getNameCount() == 1) {
                    parent = this.destination;
                } else {
                    // Recursion resolves the ancestors first, so "a/b/c" resolves and caches "a",
                    // then "a/b", and only then creates "c" under "a/b".
                    parent = getContainer(path.getParent(), aContext, reuseFolders);
                }
                // The session is begun only after the parent is resolved, so each recursive level
                // opens and closes its own session and they never nest.
                beginSession(this.destination.getPersistenceModel(), aContext);
                try {
                    final String folderName = path.getName(path.getNameCount() - 1).toString();
                    if (reuseFolders) {
                        container = parent.createContainerBeforeIfNotExist(folderName, null, null);
                    } else {
                        container = parent.createContainerBefore(folderName, null, null);
                    }
                } finally {
                    endSession(this.destination.getPersistenceModel());
                }
            }
            // Cached only after creation succeeds; if creation throws, nothing is stored and the
            // next call tries again.
            this.containerMap.put(path, container);
        }
        return container;
    }

    private PersistenceStructure insert(final ClcObject clcObject, final ApplicationContext aContext, final PersistenceContainer container, final Activity saveActivity) throws AuthenticationFailureException, PersistenceException {
        beginSession(container.getPersistenceModel(), aContext);
        final PersistenceStructure res;
        try {
            // The usage count is raised for the duration of the insert and is restored in finally,
            // even when insertBefore fails.
            clcObject.increaseUsage();
            res = container.insertBefore(clcObject, null, null);
        } finally {
            clcObject.decreaseUsage();
            endSession(container.getPersistenceModel());
        }
        return res;
    }

    /**
     * Inserts the given object into the data model and saves it.
     */
    public PersistenceStructure insert(final ClcObject clcObject, final ApplicationContext aContext) throws PersistenceException, AuthenticationFailureException {
        // The object's own name becomes the group, so it is placed in a folder named after itself.
        final String group = clcObject.getName();
        return insert(clcObject, group, aContext);
    }

    public PersistenceStructure insertAtDestinationRoot(final ClcObject clcObject, final ApplicationContext aContext) throws PersistenceException, AuthenticationFailureException {
        return insertAtDestinationRoot(clcObject, aContext, NullActivity.INSTANCE);
    }

    public PersistenceStructure insertAtDestinationRoot(final ClcObject clcObject, final ApplicationContext aContext, final Activity saveActivity) throws PersistenceException, AuthenticationFailureException {
        // Skips path handling and the container cache entirely.
        return insert(clcObject, aContext, this.destination, saveActivity);
    }

    public PersistenceStructure insertWithPath(final ClcObject clcObject, final Path path, final ApplicationContext aContext) throws PersistenceException, AuthenticationFailureException {
        return insertWithPath(clcObject, path, aContext, NullActivity.INSTANCE);
    }

    public PersistenceStructure insertWithPath(final ClcObject clcObject, final Path path, final ApplicationContext aContext, final Activity saveActivity) throws PersistenceException, AuthenticationFailureException {
        return insertWithPath(clcObject, path, true, aContext, saveActivity);
    }

    private PersistenceStructure insertWithPath(final ClcObject clcObject, final Path path, final boolean reuseFolders, final ApplicationContext aContext, final Activity saveActivity) throws PersistenceException, AuthenticationFailureException {
        // Example: "a/../../b" normalizes to "../b" and is rejected below, while "a/../b" becomes
        // "b" and is allowed.
        if (path.isAbsolute()) {
            throw new IllegalArgumentException("Path must be relative: " + path);
        }
        final Path normalizedPath = path.normalize();
        if (normalizedPath.startsWith("..")) {
            throw new IllegalArgumentException("Path must be inside destination: " + path);
        }
        return insert(clcObject, aContext, getContainer(normalizedPath, aContext, reuseFolders), saveActivity);
    }

    public void setDestination(final PersistenceContainer destination) {
        this.containerMap.clear();
        this.destination = destination;
    }

    private static void endSession(final PersistenceModel pm) {
        final Authenticator auth = pm.getAuthenticator();
        if (auth != null) {
            auth.endSession();
        }
    }

    private static void beginSession(final PersistenceModel pm, final ApplicationContext context) throws AuthenticationFailureException {
        final Authenticator auth = pm.getAuthenticator();
        if (auth != null) {
            final char[] password = context.getUserContext().getPassword();
            // A null password is sent as an empty string.
            String pwd = "";
            if (password != null) {
                pwd = new String(password);
            }
            auth.beginSession(context.getUserContext().getUsername(), pwd);
        }
    }

    /**
     * Checks whether the current user is allowed to insert.
     *
     * @throws PersistenceException if the check could not be performed
     * @throws AuthenticationFailureException if user is not permitted to insert
     */
    public void checkWritePermission(final ApplicationContext context) throws PersistenceException, AuthenticationFailureException {
        // The check runs inside an authenticated session for the context's user, which is ended
        // even if the check throws.
        beginSession(this.destination.getPersistenceModel(), context);
        try {
            this.destination.checkWritePermission();
        } finally {
            endSession(this.destination.getPersistenceModel());
        }
    }

}
