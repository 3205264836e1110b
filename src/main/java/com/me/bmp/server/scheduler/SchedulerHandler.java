/*
 * Creates, changes, removes, switches and reports named schedules in the task engine's tables. A
 * schedule spans four tables: TaskDetails holds the task class, and Schedule holds the name,
 * customer, repeat interval and the definition as JSON text. ScheduledTaskDetails links those two,
 * and Scheduled_Task holds the admin status and the run times. Every operation after add finds the
 * Schedule row by name through existing, then reaches the other tables by its SCHEDULE_ID; enable
 * and disable go through the framework Scheduler instead of writing rows.
 */
package com.me.bmp.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Stores the product's schedulers in the task engine's tables; the framework scheduler runs each
 * one's task class when due. A schedule definition (scheduler_json on add, the request itself on
 * modify) has schedule_type "once", "daily" or "weekly" and exec_time "HH:mm" (the next such
 * time), or start_time (epoch ms) for the first run.
 */
public class SchedulerHandler {
    /** TaskDetails.TYPE of the product's scheduled tasks. */
    public static final int BSP_TASK_TYPE = 64000;

    public void addScheduler(JSONObject json) throws Exception {
        String name = json.getString("scheduler_name");
        // Names are checked across all customers, since the name criteria has no customer filter;
        // a repeated name throws before anything is written.
        if (!DataAccess.get("Schedule", nameCriteria(name)).isEmpty()) {
            throw new IllegalArgumentException("Scheduler " + name + " already exists");
        }
        JSONObject definition = json.getJSONObject("scheduler_json");
        DataObject dObj = DataAccess.constructDataObject();
        Row task = new Row("TaskDetails");
        task.set("TASK_NAME", json.optString("task_name"));
        task.set("WORKFLOW_NAME", json.optString("work_flow_name"));
        task.set("CLASS_NAME", json.getString("class_name"));
        task.set("TYPE", BSP_TASK_TYPE);
        dObj.addRow(task);
        Row schedule = new Row("Schedule");
        schedule.set("SCHEDULE_NAME", name);
        schedule.set("CUSTOMER_ID", CustomerInfoUtil.getInstance().getCustomerId());
        schedule.set("REPEAT_INTERVAL", repeatInterval(definition));
        schedule.set("SCHEDULE_DATA", definition.toString());
        dObj.addRow(schedule);
        // The first add stores the task and schedule rows. Their SCHEDULE_ID and TASK_ID are then
        // read back from the same Row objects, so the link and timing rows can only be built after
        // this call.
        DataAccess.add(dObj);
        Long scheduleId = (Long) schedule.get("SCHEDULE_ID");
        Long taskId = (Long) task.get("TASK_ID");
        DataObject links = DataAccess.constructDataObject();
        Row link = new Row("ScheduledTaskDetails");
        link.set("SCHEDULE_ID", scheduleId);
        link.set("TASK_ID", taskId);
        links.addRow(link);
        // Scheduled_Task starts enabled, with the first run time computed from the definition.
        Row timing = new Row("Scheduled_Task");
        timing.set("SCHEDULE_ID", scheduleId);
        timing.set("TASK_ID", taskId);
        timing.set("ADMIN_STATUS", Scheduler.ENABLED);
        timing.set("NEXT_EXEC_TIME", firstRun(definition));
        links.addRow(timing);
        DataAccess.add(links);
    }

    /** json is the new definition plus scheduler_name. */
    public void modifyScheduler(JSONObject json) throws Exception {
        String name = json.getString("scheduler_name");
        DataObject dObj = DataAccess.get("Schedule", nameCriteria(name));
        Row schedule = existing(dObj, "Schedule", name);
        // Parsing a copy of the request keeps the caller's JSON intact when scheduler_name is
        // removed; the rest of the request, including any other keys, becomes the stored
        // definition.
        JSONObject definition = new JSONObject(json.toString());
        definition.remove("scheduler_name");
        schedule.set("REPEAT_INTERVAL", repeatInterval(definition));
        schedule.set("SCHEDULE_DATA", definition.toString());
        dObj.updateRow(schedule);
        DataAccess.update(dObj);
        // The next run time is recomputed from the new definition, so an exec_time schedule
        // restarts from the next occurrence of that time.
        DataObject timingObj = DataAccess.get("Scheduled_Task", scheduleCriteria("Scheduled_Task", schedule));
        Row timing = existing(timingObj, "Scheduled_Task", name);
        timing.set("NEXT_EXEC_TIME", firstRun(definition));
        timingObj.updateRow(timing);
        DataAccess.update(timingObj);
    }

    public void deleteScheduler(JSONObject json) throws Exception {
        String name = json.getString("scheduler_name");
        Row schedule = existing(DataAccess.get("Schedule", nameCriteria(name)), "Schedule", name);
        // Task ids come from the link rows, so those are read before any link is deleted;
        // Scheduled_Task, the links and the schedule are then deleted by SCHEDULE_ID.
        for (Row link : rows(DataAccess.get("ScheduledTaskDetails", scheduleCriteria("ScheduledTaskDetails", schedule)), "ScheduledTaskDetails")) {
            DataAccess.delete("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), link.get("TASK_ID"), 0));
        }
        DataAccess.delete("Scheduled_Task", scheduleCriteria("Scheduled_Task", schedule));
        DataAccess.delete("ScheduledTaskDetails", scheduleCriteria("ScheduledTaskDetails", schedule));
        DataAccess.delete("Schedule", scheduleCriteria("Schedule", schedule));
    }

    public void enableScheduler(JSONObject json) throws Exception {
        setAdminStatus(json.getString("scheduler_name"), Scheduler.ENABLED);
    }

    public void disableScheduler(JSONObject json) throws Exception {
        setAdminStatus(json.getString("scheduler_name"), Scheduler.DISABLED);
    }

    /** The stored definition with scheduler_name, enabled and next_execution_time. */
    public JSONObject getSchedulerDetails(JSONObject json) throws Exception {
        String name = json.getString("scheduler_name");
        Row schedule = existing(DataAccess.get("Schedule", nameCriteria(name)), "Schedule", name);
        Row timing = existing(DataAccess.get("Scheduled_Task", scheduleCriteria("Scheduled_Task", schedule)), "Scheduled_Task", name);
        JSONObject details = new JSONObject((String) schedule.get("SCHEDULE_DATA"));
        details.put("scheduler_name", name);
        // enabled is true only when ADMIN_STATUS equals the ENABLED value as an Integer.
        details.put("enabled", Integer.valueOf(Scheduler.ENABLED).equals(timing.get("ADMIN_STATUS")));
        details.put("next_execution_time", timing.get("NEXT_EXEC_TIME"));
        return details;
    }

    /** scheduler_name with last_execution_time and last_execution_status once it has run. */
    public JSONObject getLastScheduleStatus(JSONObject json) throws Exception {
        String name = json.getString("scheduler_name");
        Row schedule = existing(DataAccess.get("Schedule", nameCriteria(name)), "Schedule", name);
        Row timing = existing(DataAccess.get("Scheduled_Task", scheduleCriteria("Scheduled_Task", schedule)), "Scheduled_Task", name);
        JSONObject status = new JSONObject();
        status.put("scheduler_name", name);
        // Both values are copied as stored; the method does not check whether the task has run.
        status.put("last_execution_time", timing.get("LAST_EXEC_TIME"));
        status.put("last_execution_status", timing.get("LAST_EXEC_STATUS"));
        return status;
    }

    private void setAdminStatus(String name, int adminStatus) throws Exception {
        Row schedule = existing(DataAccess.get("Schedule", nameCriteria(name)), "Schedule", name);
        Row timing = existing(DataAccess.get("Scheduled_Task", scheduleCriteria("Scheduled_Task", schedule)), "Scheduled_Task", name);
        // The ids come from the Scheduled_Task row, so the framework updates the same task pair
        // that this schedule refers to.
        Scheduler.getInstance().setScheduledTaskAdminStatus((Long) timing.get("SCHEDULE_ID"), (Long) timing.get("TASK_ID"), adminStatus);
    }

    /**
     * Interval in ms: once is 0, daily is 24*3600*1000 = 86,400,000, and weekly is seven times
     * that, 604,800,000. Any other type throws, which stops add or modify before anything is
     * written.
     */
    private static long repeatInterval(JSONObject definition) {
        String type = definition.getString("schedule_type");
        switch (type) {
            case "once": return 0L;
            case "daily": return 24L * 3600 * 1000;
            case "weekly": return 7L * 24 * 3600 * 1000;
            default: throw new IllegalArgumentException("Unknown schedule_type " + type);
        }
    }

    private static long firstRun(JSONObject definition) {
        // An explicit start_time wins over exec_time and is used as given.
        if (definition.has("start_time")) {
            return definition.getLong("start_time");
        }
        LocalTime time = LocalTime.parse(definition.getString("exec_time"));
        LocalDateTime next = LocalDateTime.of(LocalDate.now(), time);
        // A time that has already passed today, or that equals now, moves to tomorrow: exec_time
        // "09:30" at 10:00 gives tomorrow 09:30, while at 09:00 it gives today 09:30.
        if (!next.isAfter(LocalDateTime.now())) {
            next = next.plusDays(1);
        }
        // The local date and time are turned into epoch ms in the server's default time zone.
        return next.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static Criteria nameCriteria(String name) {
        return new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), name, 0);
    }

    private static Criteria scheduleCriteria(String table, Row schedule) {
        return new Criteria(Column.getColumn(table, "SCHEDULE_ID"), schedule.get("SCHEDULE_ID"), 0);
    }

    /**
     * A missing Schedule row and a missing Scheduled_Task row both end as the same
     * IllegalArgumentException naming the scheduler.
     */
    private static Row existing(DataObject dObj, String table, String name) throws Exception {
        Row row = dObj.isEmpty() ? null : dObj.getFirstRow(table);
        if (row == null) {
            throw new IllegalArgumentException("No scheduler named " + name);
        }
        return row;
    }

    private static List<Row> rows(DataObject dObj, String table) throws Exception {
        List<Row> list = new ArrayList<>();
        if (!dObj.isEmpty()) {
            dObj.getRows(table).forEachRemaining(row -> list.add((Row) row));
        }
        return list;
    }
}
