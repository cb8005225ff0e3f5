/*
 * Checks how the runtime reacts to system properties read at studio start: a switch that disables
 * it, a configured port already in use, and shutdown. Each test starts its own fixture on an empty
 * temporary workspace with no job open, and reads the embedded server's port from the system
 * property the runtime records.
 */
package org.talend.yaml.converter.runtime.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.yaml.converter.runtime.http.StudioFixture;

/**
 * The runtime's startup switches, through the stand-in studio on an empty workspace.
 */
class StartupSwitchesTest {

    /**
     * An instance field, so each test gets a fresh empty directory.
     */
    @TempDir
    Path workspace;

    @Test
    void disabledRuntimeRegistersNothing() throws Exception {
        try (StudioFixture studio = StudioFixture.start(workspace, "",
                Map.of("talend.yaml.converter.runtime.enabled", "false"))) {
            // A disabled runtime records no port, and the whiteboard has no servlet for the job
            // list.
            assertNull(System.getProperty(StudioFixture.EMBEDDED_PORT));
            assertEquals(404, studio.whiteboard("GET", "/api/jobs/list", null).status());
        }
    }

    @Test
    void takenPortFallsBackToAFreeOneAndRecordsIt() throws Exception {
        // The socket holds a free loopback port for the whole test; try-with-resources closes the
        // studio before the socket, in reverse order.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                StudioFixture studio = StudioFixture.start(workspace, "",
                        Map.of("talend.yaml.converter.runtime.port", String.valueOf(taken.getLocalPort())))) {
            assertNotEquals(taken.getLocalPort(), Integer.getInteger(StudioFixture.EMBEDDED_PORT));
            // The server on the fallback port answers, listing no jobs for the empty workspace.
            assertEquals("{\"jobs\":[]}", studio.get("/api/jobs/list").body());
        }
    }

    @Test
    void stoppingTheStudioClosesTheServerAndClearsThePort() throws Exception {
        // Not in try-with-resources, because the test closes the studio itself and then checks
        // what closing left behind.
        StudioFixture studio = StudioFixture.start(workspace, "", Map.of());
        int port = Integer.getInteger(StudioFixture.EMBEDDED_PORT);
        assertEquals(200, studio.get("/api/jobs/list").status());
        studio.close();
        assertNull(System.getProperty(StudioFixture.EMBEDDED_PORT));
        // Nothing listens on the old port any more, so connecting is refused.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
    }
}
