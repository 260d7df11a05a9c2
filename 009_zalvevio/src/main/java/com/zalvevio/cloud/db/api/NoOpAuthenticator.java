/*
 * Authenticator that accepts everything and stores nothing. Authorization, deauthorization, user
 * and group changes, password changes, admin permission checks and listener registration all
 * return without effect or exception. Each of the four list queries returns a fresh empty
 * ArrayList, so no users or groups ever appear. isEditable still reports true, although every
 * change made through this authenticator is discarded. The admin group ID is a fixed constant
 * built once in the static block.
 */
package com.zalvevio.cloud.db.api;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;
import com.zalvevio.api.base.persistence.accesscontrol.Session;
import com.zalvevio.api.base.persistence.accesscontrol.UsersGroupsChangedListener;

import java.util.ArrayList;
import java.util.List;

class NoOpAuthenticator extends Authenticator {

    /**
     * Constructor
     * 
     * @param session
     */
    NoOpAuthenticator(CloudSession session) {
        // The session is kept in a field; none of the overrides in this class read it.
        this.session = session;
    }

    final CloudSession session;

    @Override
    public boolean isEditable() {
        // Reports true even though every add, remove and set call below does nothing.
        return true;
    }

    @Override
    public void authorize(String u, String p) throws AuthenticationFailureException {
        // NOP
    }

    @Override
    public void deauthorize(String authToken) {
        // NOP
    }

    @Override
    public String getAdminGroupID() {
        return adminGroupId;
    }
    
    private static final String adminGroupId;

    @Override
    public void addUser(String userId, String userPasswd, Session session) throws AuthenticationFailureException {
        // NOP
    }

    @Override
    public void removeUser(String userId, Session session) throws AuthenticationFailureException {
        // NOP
    }

    @Override
    public void addGroup(String groupName, Session session) throws UserGroupException {
        // NOP
    }

    @Override
    public void removeGroup(String groupName, Session session) throws UserGroupException {
        // NOP
    }

    @Override
    public List<String> getAllGroups(Session session) throws UserGroupException {
        return new ArrayList<String>();
    }

    @Override
    public List<String> getUsers(Session session) {
        return new ArrayList<String>();
    }

    @Override
    public List<String> getGroups(String userId, Session session) throws UserGroupException {
        return new ArrayList<String>();
    }

    @Override
    public List<String> getUsersInGroup(String groupId, Session session) throws UserGroupException {
        return new ArrayList<String>();
    }

    @Override
    public void addUserToGroup(String userId, String groupId, Session session) throws UserGroupException {
        // NOP
    }

    @Override
    public void removeUserFromGroup(String userId, String groupId, Session session) throws UserGroupException {
        // NOP
    }

    @Override
    public void checkAdminPermission() throws PersistenceException {
        // NOP
    }

    @Override
    public void setPassword(String userid, String newPass, Session session) throws AuthenticationFailureException {
        // NOP
    }

    @Override
    public void addListener(UsersGroupsChangedListener listener) {
        // NOP
    }

    @Override
    public void removeListener(UsersGroupsChangedListener listener) {
        // NOP
    }
    
    static {
        adminGroupId = decode("");
    }

    /**
     * Decodes an encoded string constant.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 36;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

}
