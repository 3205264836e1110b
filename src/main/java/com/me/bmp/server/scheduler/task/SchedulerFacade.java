/*
 * Runs scan-scheduler operations through a SchedulerHandler and turns any failure into an HTTP 400
 * HttpException that carries the original message. Each method builds the same scheduler name,
 * "scanSceduler", with "_" and the current customer id appended when CustomerInfoUtil reports MSP
 * mode. scheduleScan registers InvScanScheduler as the task class. The remove, enable, disable and
 * modify methods write the name into the caller's JSON before delegating, and modifyScheduleScan
 * returns getSchedulerDetails.
 */
package com.me.bmp.server.scheduler.task;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.bmp.server.inv.scan.ScanHandler;
import com.me.bmp.server.scheduler.SchedulerHandler;
import com.me.mdm.http.HttpException;

import org.json.JSONObject;

public class SchedulerFacade{

	/**
	 * Field initializers run before the constructor body, so the null assigned below is replaced
	 * here before any method can use schedulerHandler.
	 */
	public SchedulerFacade(){
		schedulerHandler =new SchedulerHandler();
	}
	private SchedulerHandler schedulerHandler= null;

	public void scheduleScan(JSONObject json) throws HttpException{
		try { 
			// addScheduler gets a new object, and the caller's settings are nested under
			// scheduler_json rather than merged in.
			JSONObject jsonObject= new JSONObject();
			jsonObject.put("task_name", "scan");
			String schedulerName = "scanSceduler";
			// For example, in MSP mode with customer id 5 the name becomes "scanSceduler_5";
			// outside MSP it stays "scanSceduler".
			if(CustomerInfoUtil.getInstance().isMSP()) {
				//Multiple Schedulers support - MSP
				schedulerName = schedulerName +"_"+CustomerInfoUtil.getInstance().getCustomerId();
			}
			jsonObject.put("scheduler_name", schedulerName);
			jsonObject.put("work_flow_name", "scanDevices");
			jsonObject.put("class_name", "com.me.bmp.server.scheduler.task.inv.scan.InvScanScheduler");
			jsonObject.put("scheduler_json",json);
			schedulerHandler.addScheduler(jsonObject);
		} catch (Exception exp) {
			throw new HttpException(400, exp.getMessage());
		}
	}
	public void removeScheduleScan(JSONObject json) throws HttpException {

		try {     
			String schedulerName = "scanSceduler";
			if(CustomerInfoUtil.getInstance().isMSP()) {
				//Multiple Schedulers support - MSP
				schedulerName = schedulerName +"_"+CustomerInfoUtil.getInstance().getCustomerId();
			}
			// Any scheduler_name the caller supplied is overwritten, so the request targets the
			// current customer's scheduler; the caller's object is changed in place.
			json.put("scheduler_name", schedulerName);
			schedulerHandler.deleteScheduler(json);

		} catch (final Exception ex) {
			throw new HttpException(400, ex.getMessage());
		}
	}

	public void enableScheduler(JSONObject json) throws HttpException
	{
		try{
			String schedulerName = "scanSceduler";
			if(CustomerInfoUtil.getInstance().isMSP()) {
				//Multiple Schedulers support - MSP
				schedulerName = schedulerName +"_"+CustomerInfoUtil.getInstance().getCustomerId();
			}
			json.put("scheduler_name", schedulerName);
			schedulerHandler.enableScheduler(json);
		}catch (final Exception ex) {
			throw new HttpException(400, ex.getMessage());
		}
	}
	public void disableScheduler(JSONObject json) throws HttpException {
		try {
			String schedulerName = "scanSceduler";
			if(CustomerInfoUtil.getInstance().isMSP()) {
				//Multiple Schedulers support - MSP
				schedulerName = schedulerName +"_"+CustomerInfoUtil.getInstance().getCustomerId();
			}
			json.put("scheduler_name", schedulerName);
			schedulerHandler.disableScheduler(json);
		} catch (final Exception ex) {
			throw new HttpException(400, ex.getMessage());
		}
	}
	public JSONObject modifyScheduleScan(JSONObject json) throws HttpException
	{
		try{
			String schedulerName = "scanSceduler";
			if(CustomerInfoUtil.getInstance().isMSP()) {
				//Multiple Schedulers support - MSP
				schedulerName = schedulerName +"_"+CustomerInfoUtil.getInstance().getCustomerId();
			}
			json.put("scheduler_name", schedulerName);
			schedulerHandler.modifyScheduler(json);
			// The same json, now carrying scheduler_name, is passed on, so the details are read
			// for the scheduler that was just modified.
			return getSchedulerDetails(json);
		}catch(final Exception ex)
		{
			throw new HttpException(400,ex.getMessage());
		}
	}
	public JSONObject getSchedulerDetails(JSONObject json) throws HttpException
	{
		try{
			// The details lookup uses the caller's json as given; this method does not add
			// scheduler_name to it.
			JSONObject response=schedulerHandler.getSchedulerDetails(json);
			JSONObject req = new JSONObject();
			String schedulerName = "scanSceduler";
			if(CustomerInfoUtil.getInstance().isMSP()) {
				//Multiple Schedulers support - MSP
				schedulerName = schedulerName +"_"+CustomerInfoUtil.getInstance().getCustomerId();
			}
			// The last-status lookup uses a separate request that holds only the derived name, so
			// other fields in the caller's JSON do not affect it.
			req.put("scheduler_name",schedulerName);
			JSONObject dummyRequest = schedulerHandler.getLastScheduleStatus(req);
			response.put("last_schedule_details",new ScanHandler().getLastScanSummary(dummyRequest));
			return response;
		}catch(Exception ex){
			throw new HttpException(400, ex.getMessage());	
		}
	}

}
