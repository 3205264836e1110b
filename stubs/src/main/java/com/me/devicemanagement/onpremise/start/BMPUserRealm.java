// Stand-in for the host's user store as a Tomcat realm: the logins of AaaLogin with their SHA-256 password hashes
// (AaaPassword) and the names of their users' roles.
package com.me.devicemanagement.onpremise.start;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.StandInSql;

import java.security.Principal;

import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.MessageDigestCredentialHandler;
import org.apache.catalina.realm.RealmBase;

public class BMPUserRealm extends RealmBase {

    public BMPUserRealm() {
        MessageDigestCredentialHandler handler = new MessageDigestCredentialHandler();
        try {
            handler.setAlgorithm("SHA-256");
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        setCredentialHandler(handler);
    }

    @Override
    protected String getPassword(String username) {
        return (String) StandInSql.value("SELECT p.PASSWORD FROM AaaPassword p JOIN AaaLogin l ON l.LOGIN_ID = p.LOGIN_ID WHERE l.NAME = ?", username);
    }

    @Override
    protected Principal getPrincipal(String username) {
        Long userId = DMUserHandler.getUserIDForLoginName(username);
        return userId == null ? null : new GenericPrincipal(username, null, DMUserHandler.getRoleNamesForUser(userId));
    }
}
