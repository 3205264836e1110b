/*
 * Manages a scheduled device scan through POST, PUT, GET and DELETE, each delegating to a new
 * SchedulerFacade. POST, PUT and DELETE decode the raw request body as UTF-8 JSON and pass it on,
 * while GET builds its own lookup from the scheduler name. The status is 202 for scheduling, 200
 * for modify and read, and 204 for removal. An APIHTTPException passes through, and any other
 * failure becomes a 500 carrying the exception message.
 */
package com.me.bmp.server.api.device;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.bmp.server.scheduler.task.SchedulerFacade;
import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.http.HttpException;

import org.json.JSONObject;

public class DeviceScanScheduleAPIRequestHandler extends ApiRequestHandler {
	
	public DeviceScanScheduleAPIRequestHandler(){}   
	
	public Object doPost(APIRequest request) throws  HttpException{
        
        try
        {    
        	SchedulerFacade scanScheduler = new SchedulerFacade();
        	// The body must be a byte array. Any other type fails the cast and a null body fails
        	// the String constructor, and both end in the 500 branch.
        	byte[] bytes = (byte[])request.getRequestBody();
        	scanScheduler.scheduleScan(new JSONObject(new String(bytes,"UTF-8")));
        	 // Forming the APIResponse
            JSONObject responseJSON = new JSONObject();
            // No RESPONSE key is set, so the reply carries only the status.
            responseJSON.put("status", 202);
                       
            return responseJSON;
        }
        
        catch (APIHTTPException ex)
        {
            throw ex;
        }                   
        catch(Exception exp)
        {
            // The exception message is exposed as the error text, and it may be null.
            throw new HttpException(500,exp.getMessage());
        }
    }	
	
	public Object doPut(APIRequest request) throws  HttpException{
        
        try
        {
        	JSONObject responseJSON = new JSONObject();
            responseJSON.put("status", 200);
            SchedulerFacade scanScheduler = new SchedulerFacade();
    		byte[] bytes = (byte[])request.getRequestBody();
    		// Unlike POST, this returns the value from modifyScheduleScan under RESPONSE.
    		responseJSON.put("RESPONSE", scanScheduler.modifyScheduleScan(new JSONObject(new String(bytes,"UTF-8"))));            
            
            return responseJSON;
        }
        
        catch (APIHTTPException ex)
        {
            throw ex;
        }                   
        catch(Exception exp)
        {
            throw new HttpException(500,exp.getMessage());
        }
    }  	
	
	
	public Object doGet(APIRequest request) throws  HttpException{
		  try
	        {
			  JSONObject responseJSON = new JSONObject();
		        responseJSON.put("status", 200);
		                
		        JSONObject json=new JSONObject();
		        // When MSP is on and the customer id is 5, the name sent is scanSceduler_5;
		        // otherwise the base name is sent alone.
		        String schedulerName= "scanSceduler";
		        // MSP setups keep one scheduler per customer
		        if(CustomerInfoUtil.getInstance().isMSP()){
		        	Long custId = CustomerInfoUtil.getInstance().getCustomerId();
		        	schedulerName+="_"+custId;
		        }		        
		        json.put("scheduler_name", schedulerName);
		        SchedulerFacade scanScheduler = new SchedulerFacade();
		        responseJSON.put("RESPONSE",scanScheduler.getSchedulerDetails(json));
		            
		            return responseJSON;
	        }           
	        catch (APIHTTPException ex)
	        {
	            throw ex;
	        }                   
	        catch(Exception exp)
	        {
	            throw new HttpException(500,exp.getMessage());
	        }
    }
	
	public Object doDelete(APIRequest request) throws  HttpException{
	        
        try
        {
        	SchedulerFacade scanScheduler = new SchedulerFacade();
    		byte[] bytes = (byte[])request.getRequestBody();
    		scanScheduler.removeScheduleScan(new JSONObject(new String(bytes,"UTF-8")));
    		
    		 // Forming the APIResponse
            JSONObject responseJSON = new JSONObject();
            // 204 means no content, so only the status is attached.
            responseJSON.put("status", 204);
                       
            return responseJSON;
        }
        
        catch (APIHTTPException ex)
        {
            throw ex;
        }                   
        catch(Exception exp)
        {
            throw new HttpException(500,exp.getMessage());
        }
    }	
        	
}
