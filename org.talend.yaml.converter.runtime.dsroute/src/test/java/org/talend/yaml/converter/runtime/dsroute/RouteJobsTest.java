/*
 * Exercises the route export, update and listing of a StudioFixture that holds two routes, one
 * with Spring content and one without, next to a DI job. The studio is shared by all tests and
 * starts with no editor open. One test opens OrderRoute and edits it, and the other tests' checks
 * do not depend on those edits.
 */
package org.talend.yaml.converter.runtime.dsroute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.yaml.converter.runtime.http.StudioFixture;
import org.talend.yaml.converter.runtime.http.StudioFixture.Answer;

/**
 * The route handler through the started stand-in studio: OrderRoute (with spring content),
 * HeartbeatRoute (without) and the DI job LoadCustomers, none open at first.
 */
class RouteJobsTest {

    /**
     * Export and update path of OrderRoute. The jobType must be PROCESS_ROUTE to match the item's
     * folder.
     */
    private static final String ORDERS = "/api/jobs/route-orders/yaml?jobType=PROCESS_ROUTE";

    @TempDir
    static Path workspace;

    private static StudioFixture studio;

    @BeforeAll
    static void startStudio() throws Exception {
        // An empty second argument opens no editor. LoadCustomers sits next to the routes so that
        // the route listing can be seen to leave out a DI job.
        studio = StudioFixture.start(workspace, "", Map.of(), "PROCESS_ROUTE/OrderRoute_0.1",
                "PROCESS_ROUTE/HeartbeatRoute_0.1", "PROCESS/LoadCustomers_0.1");
    }

    @AfterAll
    static void stopStudio() {
        studio.close();
    }

    @Test
    void exportsSpringContentOnlyWhenTheItemHasSome() throws Exception {
        Answer orders = studio.get(ORDERS);
        assertEquals(200, orders.status());
        // The Spring content is written as a YAML literal block whose first line is the beans
        // element. HeartbeatRoute has none, so its export has no springContent key at all.
        assertTrue(orders.body().contains("\nspringContent: |\n  <beans"));
        Answer heartbeat = studio.get("/api/jobs/route-heartbeat/yaml?jobType=PROCESS_ROUTE");
        assertEquals(200, heartbeat.status());
        assertFalse(heartbeat.body().contains("springContent"));
    }

    @Test
    void updatesTheProcessAndSpringContentOfAnOpenRoute() throws Exception {
        // The editor is opened first because the update needs an open editor. One PUT then changes
        // both a process parameter (PERIOD) and a bean id inside the Spring content.
        studio.studio().openEditor("route-orders");
        String yaml = studio.get(ORDERS).body().replace("PERIOD: '5000'", "PERIOD: '6000'")
                .replace("orderTimer", "auditTimer");
        assertEquals(200, studio.call("PUT", ORDERS, yaml).status());
        String updated = studio.get(ORDERS).body();
        assertTrue(updated.contains("PERIOD: '6000'"));
        assertTrue(updated.contains("<bean id=\"auditTimer\""));
    }

    @Test
    void listsTheRoutesOnlyThroughTheWhiteboard() throws Exception {
        // Only the two routes come back, ordered by label (HeartbeatRoute before OrderRoute), and
        // the DI job is left out.
        assertEquals(new Answer(200, "{\"jobs\":["
                + "{\"id\":\"route-heartbeat\",\"label\":\"HeartbeatRoute\",\"version\":\"0.1\",\"jobType\":\"PROCESS_ROUTE\"},"
                + "{\"id\":\"route-orders\",\"label\":\"OrderRoute\",\"version\":\"0.1\",\"jobType\":\"PROCESS_ROUTE\"}]}"),
                studio.whiteboard("GET", "/api/jobs/list/routes", null));
    }
}
