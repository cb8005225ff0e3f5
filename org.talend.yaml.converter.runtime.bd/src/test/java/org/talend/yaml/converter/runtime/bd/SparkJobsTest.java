/*
 * Exercises the job REST routes of a StudioFixture that holds three Spark jobs: one batch job, one
 * Spark Streaming job and one structured-streaming job. The streaming job's editor is open from
 * the start. One fixture is started before all tests and closed after them, so an editor opened or
 * an update made by one test is still visible to the others. Each request goes through get or
 * call, and each returns an Answer that holds a status and a body.
 */
package org.talend.yaml.converter.runtime.bd;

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
 * The Spark handlers through the started stand-in studio: one job of each Spark type, the
 * streaming one open.
 */
class SparkJobsTest {

    @TempDir
    static Path workspace;

    private static StudioFixture studio;

    @BeforeAll
    static void startStudio() throws Exception {
        // The second argument is the id of the editor that is open at start. The rest name items
        // by type folder and label_version, and the folder becomes the job's jobType.
        studio = StudioFixture.start(workspace, "spark-stream-clicks", Map.of(), "PROCESS_SPARK/AggregateSales_0.1",
                "PROCESS_SPARKSTREAMING/StreamClicks_0.1", "PROCESS_STRUCTURED_STREAM/StructuredEvents_0.1");
    }

    @AfterAll
    static void stopStudio() {
        studio.close();
    }

    /**
     * Builds the JSON summary that the list route gives for each job. The version is fixed at 0.1
     * because every item started here is version 0.1.
     */
    private static String summary(String id, String label, String jobType) {
        return "{\"id\":\"" + id + "\",\"label\":\"" + label + "\",\"version\":\"0.1\",\"jobType\":\"" + jobType + "\"}";
    }

    @Test
    void listsEachSparkTypeAsItsOwnJobType() throws Exception {
        // The list is ordered by label (AggregateSales, StreamClicks, StructuredEvents), and each
        // job keeps its own folder as its jobType, so the three Spark kinds are never merged under
        // one type.
        assertEquals(new Answer(200, "{\"jobs\":[" + summary("spark-aggregate-sales", "AggregateSales", "PROCESS_SPARK")
                + "," + summary("spark-stream-clicks", "StreamClicks", "PROCESS_SPARKSTREAMING") + ","
                + summary("spark-structured-events", "StructuredEvents", "PROCESS_STRUCTURED_STREAM") + "]}"),
                studio.get("/api/jobs/list"));
    }

    @Test
    void exportsASparkJobClosedThenItsEditorAfterAnUpdate() throws Exception {
        String path = "/api/jobs/spark-aggregate-sales/yaml?jobType=PROCESS_SPARK";
        Answer closed = studio.get(path);
        assertEquals(200, closed.status());
        // Without a profile the export leaves out componentVersion, and FIDELITY adds it back. The
        // closed export already carries the stored parameter NB_ROWS as '10'.
        assertTrue(closed.body().contains("NB_ROWS: '10'"));
        assertFalse(closed.body().contains("componentVersion"));
        assertTrue(studio.get(path + "&profile=FIDELITY").body().contains("componentVersion: '0.1'"));

        // The PUT below needs an open editor; in RestApiTest a PUT on a closed job answers 409.
        studio.studio().openEditor("spark-aggregate-sales");
        assertEquals(summary("spark-aggregate-sales", "AggregateSales", "PROCESS_SPARK"),
                studio.get("/api/jobs/current/id").body());
        // The body is the closed export with only NB_ROWS changed. Both the PUT answer and a fresh
        // GET must then show '20'.
        Answer updated = studio.call("PUT", path, closed.body().replace("NB_ROWS: '10'", "NB_ROWS: '20'"));
        assertEquals(200, updated.status());
        assertTrue(updated.body().contains("NB_ROWS: '20'"));
        assertTrue(studio.get(path).body().contains("NB_ROWS: '20'"));
    }

    @Test
    void neverAnswersForAnotherSparkTypesJob() throws Exception {
        assertEquals(200, studio.get("/api/jobs/spark-stream-clicks/yaml?jobType=PROCESS_SPARKSTREAMING").status());
        // The jobType in the query must match the item's own type. Asking for an existing job
        // under another Spark type gives 404.
        assertEquals(404, studio.get("/api/jobs/spark-stream-clicks/yaml?jobType=PROCESS_SPARK").status());
        assertEquals(404, studio.get("/api/jobs/spark-structured-events/yaml?jobType=PROCESS_SPARKSTREAMING").status());
    }
}
