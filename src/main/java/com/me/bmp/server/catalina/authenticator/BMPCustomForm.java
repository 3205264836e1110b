/*
 * Adds an API-key session step to the form login on top of the inherited register. After the base
 * registration, it reads the current login ID and its login scope, and only scope 0 goes further.
 * For such a login it finds or creates the user's API key for the BSP client service and
 * regenerates the key when the key check returns status 103. It then binds the key to the SSO
 * session and sends it as an Authorization cookie unless the user is mapped to a custom group.
 * Last, it records a successful login. Failures at each step are logged and never stop the login.
 */
package com.me.bmp.server.catalina.authenticator;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.bmp.server.authentication.APIAuthKeyHandler;
import com.me.bmp.server.metracker.METrackerFacade;
import com.me.bmp.server.session.SessionAPIHandler;
import com.me.bmp.server.userhandler.BMPUserHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.onpremise.server.authentication.APIKeyUtil;

import java.security.Principal;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.authenticator.CustomFormAuthenticator856;
import org.apache.catalina.connector.Request;
import org.json.JSONException;
import org.json.JSONObject;

public class BMPCustomForm extends CustomFormAuthenticator856

{
    /**
     * Shared by every register call on this authenticator; all failures below go here rather than
     * being thrown.
     */
    Logger logger = Logger.getLogger("BMPClientAPILogger");

    /**
     * Extends the base registration with API-key and cookie handling. It returns nothing and lets
     * no checked failure escape, so a login that registers in the base class stays registered even
     * if every extra step fails.
     */
    @Override
    public void register(Request request, HttpServletResponse response, Principal principal, String authType,
            String username, String password) {

        // The base registration runs first, and nothing below can undo it.
        super.register(request, response, principal, authType, username, password);

        // Both stay null if the lookup below throws, and then the whole scope-0 block is skipped.
        Long loginId = null;
        Long loginScope = null;

        try {
            loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            loginScope = DCCoreUserHandler.getLoginScope(loginId);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }

        // The null check comes first because comparing a null Long with 0 would unbox it and
        // throw.
        if (loginScope != null && loginScope == 0) // login scope 0 only
        {
            APIAuthKeyHandler apiAuthKeyHandler = new APIAuthKeyHandler();

            // The key and cookie work only happens when matchRequest accepts the request, while
            // the login tracking at the end runs for every scope-0 login.
            if (matchRequest(request)) {
                APIKeyUtil akeyutil = APIKeyUtil.getNewInstance();

                Object apiKey = null;

                try {
                    // The service ID is derived from the user ID of this login, so the key looked
                    // up is the one for this user's client service.
                    apiKey = apiAuthKeyHandler.getApiKeyForLoginID(loginId, APIAuthKeyHandler.getBSPClientServiceID(DMUserHandler.getUserID(loginId)));
                } catch (SyMException ex) {
                    logger.log(Level.SEVERE, null, ex);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, null, ex);
                }

                JSONObject apiKeyProp = new JSONObject();

                if (apiKey == null) // if there is no exisisting API
                                    // key for this user ..
                {
                    try {
                        // USER_ID and logged_in_user get the same user ID. If any put fails, the
                        // keys after it are missing, but key creation below is still tried with
                        // whatever was filled in.
                        apiKeyProp.put("USER_ID", DMUserHandler.getUserID(loginId));

                        apiKeyProp.put("logged_in_user", DMUserHandler.getUserID(loginId));
                        apiKeyProp.put("SERVICE_ID", APIAuthKeyHandler.getBSPClientServiceID(DMUserHandler.getUserID(loginId)));

                        apiKeyProp.put("scope_ids", apiAuthKeyHandler.getAllAPIScopesForUser(loginId));

                    } catch (JSONException ex) {
                        logger.log(Level.SEVERE, "Exception in getting logged in user details", ex);
                    } catch (SyMException ex) {
                        logger.log(Level.SEVERE, "Exception in getting logged in user details", ex);
                    }

                    catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception in getting logged in user details", ex);
                    }

                    try {
                        JSONObject responseJSON = akeyutil.createAPIKey(apiKeyProp);
                        // opt returns null when the response has no API_KEY, so apiKey can still
                        // be null after this.
                        apiKey = responseJSON.opt("API_KEY");
                    } catch (Exception ex)

                    {
                        logger.log(Level.SEVERE, "Exception in creating api key", ex);
                    }

                }

                else // Api all ready exhisis for this
                     // user id .. than check the api key is
                     // valid or not
                {
                    try {
                        JSONObject responseJSON = new JSONObject();

                        responseJSON.put("API_KEY", apiKey);
                        JSONObject sessionAPIRequestJSON = akeyutil.getUserDetails(responseJSON);

                        // getInt throws if status_id is absent; the catch below then keeps the
                        // existing key unchanged.
                        int status = sessionAPIRequestJSON.getInt("status_id");

                        // Only status 103 leads to regeneration; any other status keeps the
                        // current key. apiKeyProp is still empty here, so API_KEY_ID is the only
                        // input to regenerateAPIKey.
                        if (status == 103) {
                            apiKeyProp.put("API_KEY_ID", DBUtil.getValueFromDB("APIKeyInfo", "API_KEY", apiKey, "API_KEY_ID"));

                            sessionAPIRequestJSON = akeyutil.regenerateAPIKey(apiKeyProp);
                            apiKey = sessionAPIRequestJSON.get("API_KEY");

                        }
                    } catch (SyMException ex) {
                        logger.log(Level.SEVERE, null, ex);
                    } catch (JSONException ex) {
                        logger.log(Level.SEVERE, ex.getMessage());
                    }

                    catch (Exception ex) {
                        logger.log(Level.SEVERE, ex.getMessage());
                    }

                }

                // The SSO session ID comes from a request note and is the session the key is bound
                // to.
                String sessId = (String) request.getNote("org.apache.catalina.request.SSOID");
                JSONObject sessionAPIRequestJSON = new JSONObject();

                // Users mapped to a custom group get neither the session binding nor the cookie.
                if (!BMPUserHandler.isUserMappedWithCustomGroup(loginId)) {
                    try {
                        sessionAPIRequestJSON.put("api_key", apiKey);
                        sessionAPIRequestJSON.put("session_id", sessId);

                        new SessionAPIHandler().addAPIKeyForSession(sessionAPIRequestJSON);

                    } catch (JSONException ex) {
                        logger.log(Level.SEVERE, ex.getMessage());
                    }

                    catch (DataAccessException ex) {
                        logger.log(Level.SEVERE, ex.getMessage());
                    }

                    // The cookie is still added when the session binding above failed, since those
                    // failures are only logged.
                    Cookie auth = new Cookie("Authorization", (String) apiKey);
                    auth.setPath("/");
                    // Path "/" sends the cookie on every request to this host. A max age of -1
                    // keeps it only for the browser session and does not store it on disk.
                    auth.setMaxAge(-1);
                    response.addCookie(auth);

                }

            }

            // Runs for every scope-0 login, whether or not a key was issued.
            try {
                new METrackerFacade().updateSuccessfullLoginDetails();
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex.getMessage());
            }

        }

    }

}
