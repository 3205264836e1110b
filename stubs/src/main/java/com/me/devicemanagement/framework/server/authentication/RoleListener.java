// Stand-in for the host framework's listener of user-role changes.
package com.me.devicemanagement.framework.server.authentication;

public interface RoleListener {
}
