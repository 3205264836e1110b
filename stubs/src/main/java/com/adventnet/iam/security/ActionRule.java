// Stand-in for the security framework's URL rule: the roles that may call a URL (null: no role restriction).
package com.adventnet.iam.security;

public class ActionRule {

    private final String[] roles;

    public ActionRule(String[] roles) {
        this.roles = roles;
    }

    public String[] getRoles() {
        return roles;
    }
}
