// Stand-in for the host framework's CSV import task: the base of a task that applies rows staged from an
// uploaded CSV. The scheduler runs it with the customer and the uploading user in its properties.
package com.me.devicemanagement.framework.server.csv;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

public abstract class CSVTask implements SchedulerExecutionInterface {

    private static final Logger LOGGER = Logger.getLogger(CSVTask.class.getName());

    protected Long customerID;

    /**
     * Props: "customer_id" (default the current customer) and "userId", the user who uploaded the file, bound to the
     * thread while the task runs; all of them are handed on to performOperation.
     */
    @Override
    public void executeTask(Properties props) {
        Object customer = props.get("customer_id");
        customerID = customer != null ? Long.valueOf(customer.toString()) : CustomerInfoUtil.getInstance().getCustomerId();
        Object userId = props.get("userId");
        if (userId != null) {
            ApiFactoryProvider.getAuthUtilAccessAPI().setUserID(Long.valueOf(userId.toString()));
        }
        JSONObject json = new JSONObject();
        json.putAll(props);
        try {
            performOperation(json);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "CSV task " + getClass().getName() + " failed", ex);
        } finally {
            if (userId != null) {
                ApiFactoryProvider.getAuthUtilAccessAPI().clearUserCredential();
            }
        }
    }

    protected abstract void performOperation(JSONObject jsonObject) throws Exception;
}
