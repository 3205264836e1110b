// Stand-in for the host's form authenticator: Tomcat's FORM login as it was before Tomcat registered the user on the
// login form's post: the post checks the credentials and keeps the principal, and the user is registered when the
// saved original request comes back (where matchRequest holds). Once registered, the user is bound to the thread and
// the single sign-on id is kept on the session as JSESSIONIDSSO.
package org.apache.catalina.authenticator;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Session;
import org.apache.catalina.connector.Request;

public class CustomFormAuthenticator856 extends FormAuthenticator {

    @Override
    protected boolean doAuthenticate(Request request, HttpServletResponse response) throws IOException {
        Session session = request.getSessionInternal(false);
        SavedRequest saved = session == null ? null : (SavedRequest) session.getNote(Constants.FORM_REQUEST_NOTE);
        if (saved != null && request.getDecodedRequestURI().endsWith(Constants.FORM_ACTION)) {
            String username = request.getParameter(Constants.FORM_USERNAME);
            Principal principal = context.getRealm().authenticate(username, request.getParameter(Constants.FORM_PASSWORD));
            if (principal == null) {
                forwardToErrorPage(request, response, context.getLoginConfig());
                return false;
            }
            session.setNote(Constants.FORM_PRINCIPAL_NOTE, principal);
            session.setNote(Constants.SESS_USERNAME_NOTE, username);
            response.sendRedirect(response.encodeRedirectURL(savedRequestURL(session)));
            return false;
        }
        Principal principal = session == null ? null : (Principal) session.getNote(Constants.FORM_PRINCIPAL_NOTE);
        if (principal != null && saved != null && saved.getDecodedRequestURI().equals(request.getDecodedRequestURI())) {
            session.removeNote(Constants.FORM_PRINCIPAL_NOTE);
            register(request, response, principal, HttpServletRequest.FORM_AUTH, (String) session.getNote(Constants.SESS_USERNAME_NOTE), null);
        }
        return super.doAuthenticate(request, response);
    }

    @Override
    public void register(Request request, HttpServletResponse response, Principal principal, String authType,
            String username, String password) {
        super.register(request, response, principal, authType, username, password);
        if (principal != null) {
            ApiFactoryProvider.getAuthUtilAccessAPI().setUserCredential(principal.getName(), "-", null,
                    DMUserHandler.getUserIDForLoginName(principal.getName()));
            Object ssoId = request.getNote(Constants.REQ_SSOID_NOTE);
            Session session = request.getSessionInternal(false);
            if (ssoId != null && session != null) {
                session.getSession().setAttribute("JSESSIONIDSSO", ssoId);
            }
        }
    }
}
