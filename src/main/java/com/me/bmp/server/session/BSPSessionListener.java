/*
 * When an HTTP session ends, this listener finds the API key tied to the session's SSO id and
 * removes that session's mapping row. If no other session still uses the key, it also deletes the
 * key's APIKeyInfo row. Any exception is logged at SEVERE and not rethrown, so ending the session
 * is never blocked.
 */
package com.me.bmp.server.session;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.me.bmp.server.authentication.APIAuthKeyHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.json.JSONObject;

public class BSPSessionListener implements HttpSessionListener {

    @Override
    public void sessionCreated(HttpSessionEvent se) {
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        try {
            String sessionId = (String) se.getSession().getAttribute("JSESSIONIDSSO");
            String apikey = SessionAPIHandler.getInstance().getAPIKeyForSession(sessionId);
            JSONObject request = new JSONObject();
            request.put("api_key", apikey);
            request.put("session_id", sessionId);
            // The mapping row must be deleted before apiHasValidSessions runs; otherwise this
            // session's own row would still count and the key would never be removed.
            SessionAPIHandler.getInstance().deleteAPIKeyForSession(sessionId);
            // apikey is null when the session never had a mapping row, and then nothing more is
            // done.
            if (apikey != null && !SessionAPIHandler.getInstance().apiHasValidSessions(request)) {
                DeleteQuery dq = new DeleteQueryImpl("APIKeyInfo");
                // Matching on the BSP client service id for the user id from the auth util API
                // means only a key issued to that service is deleted, never another service's key
                // with the same value.
                dq.setCriteria(new Criteria(new  Column("APIKeyInfo","API_KEY"), apikey, QueryConstants.EQUAL).and(new Criteria(new  Column("APIKeyInfo","SERVICE_ID"), APIAuthKeyHandler.getBSPClientServiceID(ApiFactoryProvider.getAuthUtilAccessAPI().getUserID()),QueryConstants.EQUAL)));
                DataAccess.delete(dq);
            }
        } catch (Exception e) {
            Logger.getLogger("BMPClientAPILogger").log(Level.SEVERE, null, e);
        }
    }
}
