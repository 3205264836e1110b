/*
 * Exercises the per-device command queue of BMPCommandRepository and the scheduled assign task on
 * computers 1001 and 1002, using an in-memory H2 database that is recreated before every test.
 * Tests either call the repository directly or run AssignBMPCommandTask through the scheduler with
 * properties built by taskProps. runScheduled then waits for a new AgentNotification row before
 * the assertions read the queues and tables.
 */
package com.me.bmp.server.command;

import static com.me.bmp.TestSql.sql;
import static com.me.bmp.TestSql.query;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.Database;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The command queue, and the profile command task (J45) on computers 1001 and 1002. */
class AgentCommandTest {

    /**
     * One repository instance serves every test, so any queue it keeps in memory carries over
     * unless seed clears it.
     */
    static final BMPCommandRepository REPO = BMPCommandRepository.getInstance();

    @BeforeEach
    void seed() throws Exception {
        System.setProperty("bmp.db.url", "jdbc:h2:mem:agentcmdtest;DB_CLOSE_DELAY=-1");
        Database.reset();
        sql("INSERT INTO Resource (RESOURCE_ID, CUSTOMER_ID) VALUES (1001, 1), (1002, 1)",
            "INSERT INTO ManagedComputer VALUES (1001, 61), (1002, 61)",
            "INSERT INTO ManagedResourceBsp (MANAGED_RESOURCE_ID, INSTALLATION_STATUS) VALUES (1001, 21), (1002, 21)");
        // A fresh database: the cached queues of an earlier test go too.
        for (long r = 1001; r <= 1002; r++) {
            // One call per computer, for command ids 1 to 6.
            REPO.deleteResourcesCommands(List.of(1L, 2L, 3L, 4L, 5L, 6L), List.of(r), 1);
        }
    }

    @AfterAll
    static void restore() {
        System.clearProperty("bmp.db.url");
    }

    /**
     * The profile-to-collection map supplies both collectionList and one Profile entry per
     * collection. directRemoval is added only when non-null; it maps each collection to the
     * computers losing it directly.
     */
    static Properties taskProps(String commandName, Map<Long, Long> profileCollnMap, HashMap<Long, List> directRemoval) {
        Properties props = new Properties();
        props.put("resourceList", new ArrayList<>(List.of(1001L, 1002L)));
        props.put("collectionList", new ArrayList<>(profileCollnMap.values()));
        props.put("profileCollnMap", profileCollnMap);
        props.put("commandName", commandName);
        List<Properties> collections = new ArrayList<>();
        for (Long collectionId : profileCollnMap.values()) {
            Properties collection = new Properties();
            collection.put("commandName", "Profile");
            collection.put("COLLECTION_ID", collectionId);
            collections.add(collection);
        }
        props.put("profileCollectionList", collections);
        props.put("platformtype", 1);
        props.put("customerId", 1L);
        if (directRemoval != null) {
            props.put("collnToProfileDirectRemovalResources", directRemoval);
        }
        return props;
    }

    /** Runs the task class on the scheduler's thread and waits for its agent notification. */
    static void runScheduled(String className, Properties props) throws Exception {
        // Counting before the task starts lets the loop tell the task's own notification from
        // earlier ones.
        String before = query("SELECT COUNT(*) FROM AgentNotification");
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(className, new HashMap<>(Map.of("taskName", className)), props);
        // Polls every 25 ms up to 200 times, about five seconds. On timeout it returns without
        // error, and the caller's assertions fail instead.
        for (int i = 0; i < 200 && before.equals(query("SELECT COUNT(*) FROM AgentNotification")); i++) {
            Thread.sleep(25);
        }
    }

    static void assign(Properties props) throws Exception {
        runScheduled("com.me.bmp.server.config.task.AssignBMPCommandTask", props);
    }

    @Test
    void queueKeepsOneOfEachCommandAndClearsPerDevice() throws Exception {
        // 1001 is scanned twice but, as the first assertion shows, keeps a single Scan entry.
        BMPInvCommandHandler.getInstance().scanDevice(List.of(1001L, 1002L));
        BMPInvCommandHandler.getInstance().scanDevice(List.of(1001L));
        List install = REPO.getCollectionIdsCommandList(List.of(501L), "InstallProfile");
        REPO.assignCommandToDevices(install, List.of(1001L, 1002L));
        assertEquals(List.of("Scan", "InstallProfile;Collection=501"), REPO.getDeviceCommands(1001L));

        // Scan is cleared only from 1001 and the install only from 1002, so each device keeps the
        // other command.
        REPO.clearCommandFromDevice("1001", 1001L, "Scan");
        REPO.deleteResourcesCommands(install, List.of(1002L), 1);
        assertEquals(List.of("InstallProfile;Collection=501"), REPO.getDeviceCommands(1001L));
        assertEquals(List.of("Scan"), REPO.getDeviceCommands(1002L));
        // The Scan command row remains, linked to 1002 alone; clearing it from one device does not
        // delete it for others.
        assertEquals("1002", query("SELECT RESOURCE_ID FROM BMPResourceToCommand r JOIN BMPCommand c ON r.COMMAND_ID = c.COMMAND_ID WHERE COMMAND_UUID = 'Scan'"));
    }

    @Test
    void newerCollectionOfAProfileSupersedesQueuedCommands() throws Exception {
        // Profile 401 first gets collection 501 installed, then 501 is queued for removal, then
        // collection 502 of the same profile is installed. Both 501 commands are gone afterwards.
        assign(taskProps("InstallProfile", Map.of(401L, 501L), null));
        REPO.assignCommandToDevices(REPO.getCollectionIdsCommandList(List.of(501L), "RemoveProfile"), List.of(1001L, 1002L));
        assign(taskProps("InstallProfile", Map.of(401L, 502L), null));
        assertEquals(List.of("InstallProfile;Collection=502"), REPO.getDeviceCommands(1001L));
        assertEquals(List.of("InstallProfile;Collection=502"), REPO.getDeviceCommands(1002L));
    }

    @Test
    void assignTaskQueuesInstallsThenRemovalClearsThem() throws Exception {
        Map<Long, Long> profiles = new HashMap<>(Map.of(401L, 501L, 402L, 502L));
        assign(taskProps("InstallProfile", profiles, null));
        // Sorted because the map's iteration order, and so the queue order, is not fixed.
        assertEquals(List.of("InstallProfile;Collection=501", "InstallProfile;Collection=502"), REPO.getDeviceCommands(1002L).stream().sorted().toList());
        // The install run leaves one notification, command profile, listing both computers.
        assertEquals("profile,[1001, 1002]", query("SELECT COMMAND, RESOURCE_IDS FROM AgentNotification"));

        // Records 1001 with both profiles and 1002 with only 401 before the removal runs.
        sql("INSERT INTO RecentProfileForResource (RESOURCE_ID, PROFILE_ID) VALUES (1001, 401), (1001, 402), (1002, 401)");
        HashMap<Long, List> direct = new HashMap<>(Map.of(501L, List.of(1001L, 1002L), 502L, List.of(1001L)));
        assign(taskProps("RemoveProfile", profiles, direct));
        assertEquals(List.of("RemoveProfile;Collection=501", "RemoveProfile;Collection=502"), REPO.getDeviceCommands(1001L).stream().sorted().toList());
        // One row per directly removed pair, each with status 18: 501 on both computers and 502 on
        // 1001 only, as in direct.
        assertEquals("501,1001,18 501,1002,18 502,1001,18", query("SELECT COLLECTION_ID, RESOURCE_ID, STATUS FROM CollnToResources ORDER BY 1, 2"));
        assertEquals("1001,0 1002,0", query("SELECT RESOURCE_ID, PROFILE_COUNT FROM ResourceToProfileSummary ORDER BY 1"));
        // The removal run adds a second notification to the one from the install run.
        assertEquals("2", query("SELECT COUNT(*) FROM AgentNotification"));
    }
}
