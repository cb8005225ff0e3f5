/*
 * Drives the REST API end to end on a StudioFixture workspace with four DI jobs: MapOrders and
 * LoadCustomers open with LoadCustomers active, CopyToMysql closed, and a Broken copy of
 * LoadCustomers written before start. All tests share one studio, so an edit made by one test is
 * visible to the others. The tests cover listing, export under both profiles, updates through the
 * open editor, validation one job at a time and in bulk, component descriptions and the whiteboard
 * routes, each with the status codes it answers.
 */
package org.talend.yaml.converter.runtime.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.yaml.converter.runtime.http.StudioFixture.Answer;

/**
 * Each REST job of the runtime, through the started stand-in studio: MapOrders and LoadCustomers
 * open (LoadCustomers active), CopyToMysql closed, and a Broken job whose connection has no target.
 */
class RestApiTest {

    @TempDir
    static Path workspace;

    private static StudioFixture studio;

    @BeforeAll
    static void startStudio() throws Exception {
        // This path is resolved against the working directory, so the test must run from the
        // module directory next to stubs.
        Path sample = Path.of("..", "stubs", "workspace", "PROCESS", "LoadCustomers_0.1.item");
        // The temporary workspace starts empty, so the PROCESS folder must exist before the item
        // is written into it.
        Files.createDirectories(workspace.resolve("PROCESS"));
        // Points one connection at tLogRow_9, a node the job does not hold. This job is the one
        // that fails the bulk validation.
        Files.writeString(workspace.resolve("PROCESS/Broken_0.1.item"),
                Files.readString(sample).replace("target=\"tLogRow_1\"", "target=\"tLogRow_9\""));
        // The properties give the id, label and version that the list and validation routes report
        // for the Broken job.
        Files.writeString(workspace.resolve("PROCESS/Broken_0.1.properties"),
                "id=job-broken\nlabel=Broken\nversion=0.1\n");
        // The second argument opens the editors of both jobs. Going by the active editor that the
        // current route reports, the last id listed is the active one.
        studio = StudioFixture.start(workspace, "job-map-orders,job-load-customers", Map.of(),
                "PROCESS/LoadCustomers_0.1", "PROCESS/MapOrders_0.1", "PROCESS/CopyToMysql_0.1");
    }

    @AfterAll
    static void stopStudio() {
        studio.close();
    }

    private static String summary(String id, String label) {
        return "{\"id\":\"" + id + "\",\"label\":\"" + label + "\",\"version\":\"0.1\",\"jobType\":\"PROCESS\"}";
    }

    @Test
    void listsJobsSortedByLabel() throws Exception {
        // Ordered by label: Broken, CopyToMysql, LoadCustomers, MapOrders. Filtering on
        // PROCESS_ROUTE gives an empty list, because this workspace holds only DI jobs.
        assertEquals(new Answer(200, "{\"jobs\":[" + summary("job-broken", "Broken") + ","
                + summary("job-copy-to-mysql", "CopyToMysql") + "," + summary("job-load-customers", "LoadCustomers")
                + "," + summary("job-map-orders", "MapOrders") + "]}"), studio.get("/api/jobs/list"));
        assertEquals("{\"jobs\":[]}", studio.get("/api/jobs/list?types=PROCESS_ROUTE").body());
    }

    @Test
    void answersTheActiveEditorsJob() throws Exception {
        assertEquals(summary("job-load-customers", "LoadCustomers"), studio.get("/api/jobs/current/id").body());
        // The default export is MINIMAL: it keeps the context-bound FILENAME but drops STARTABLE,
        // which only FIDELITY writes. An unknown profile answers 400.
        String minimal = studio.get("/api/jobs/current/yaml").body();
        assertTrue(minimal.contains("FILENAME: context.inputFile"));
        assertFalse(minimal.contains("STARTABLE"));
        assertTrue(studio.get("/api/jobs/current/yaml?profile=FIDELITY").body().contains("STARTABLE: 'true'"));
        assertEquals(400, studio.get("/api/jobs/current/yaml?profile=BAD").status());
    }

    @Test
    void exportsAClosedJob() throws Exception {
        Answer minimal = studio.get("/api/jobs/job-copy-to-mysql/yaml");
        assertEquals(200, minimal.status());
        assertTrue(minimal.body().contains("TABLE_ACTION: CREATE"));
        assertFalse(minimal.body().contains("componentVersion"));
        assertTrue(studio.get("/api/jobs/job-copy-to-mysql/yaml?profile=FIDELITY").body()
                .contains("componentVersion: '0.102'"));
        // An unknown job id answers 404.
        assertEquals(404, studio.get("/api/jobs/nope/yaml").status());
    }

    @Test
    void updatesTheOpenEditor() throws Exception {
        // The YAML is the MINIMAL export with only the file name changed, so the PUT must answer
        // with that change and a later GET must show it too.
        String yaml = studio.get("/api/jobs/job-map-orders/yaml").body()
                .replace("\"orders.csv\"", "\"orders_2024.csv\"");
        Answer updated = studio.call("PUT", "/api/jobs/job-map-orders/yaml?profile=MINIMAL", yaml);
        assertEquals(200, updated.status());
        assertTrue(updated.body().contains("orders_2024.csv"));
        assertTrue(studio.get("/api/jobs/job-map-orders/yaml").body().contains("orders_2024.csv"));
        // A blank body answers 400. A PUT on CopyToMysql answers 409 because its editor is not
        // open.
        assertEquals(400, studio.call("PUT", "/api/jobs/job-map-orders/yaml", " ").status());
        assertEquals(409, studio.call("PUT", "/api/jobs/job-copy-to-mysql/yaml", yaml).status());
    }

    @Test
    void validatesPostedYaml() throws Exception {
        String yaml = studio.get("/api/jobs/job-load-customers/yaml?profile=FIDELITY").body();
        assertEquals(200, studio.call("POST", "/api/jobs/job-load-customers/yaml/validate", yaml).status());
        assertEquals(200, studio.call("POST", "/api/jobs/job-load-customers/yaml/roundtrip-validate", yaml).status());
        Answer bad = studio.call("POST", "/api/jobs/job-load-customers/yaml/roundtrip-validate",
                "node:\n  x:\n    bogus: 1\n");
        // A node carrying an unknown key fails validation with 422, and the body reports the stage
        // as validation together with the message.
        assertEquals(422, bad.status());
        assertTrue(bad.body().contains("\"stage\":\"validation\",\"message\":\"Unknown key 'bogus'"));
    }

    @Test
    void rejectsNodeDataNoPlugInSupports() throws Exception {
        // This YAML passes validation in the dq module's test, which has its own plug-in. Here no
        // plug-in supports tDataQualityRules, so validation answers 422.
        Answer rejected = studio.call("POST", "/api/jobs/job-clean-contacts/yaml/validate?profile=MINIMAL",
                StudioFixture.resource("CleanContacts.yaml"));
        assertEquals(422, rejected.status());
        assertTrue(rejected.body().contains("\"message\":\"Unsupported nodeData component: tDataQualityRules"));
    }

    @Test
    void validatesEveryDiJob() throws Exception {
        String all = studio.get("/api/jobs/validate?includeStacktrace=false").body();
        // Four jobs are scanned and only Broken fails. With stopOnFirstError the scan stops after
        // Broken, the first job by label, so it scans 1 job and 0 pass.
        assertTrue(all.contains("\"scanned\":4,\"passed\":3,\"failed\":1"));
        assertTrue(studio.get("/api/jobs/validate?stopOnFirstError=true").body()
                .contains("\"scanned\":1,\"passed\":0"));
        // Offset 1 skips Broken, and limit 2 takes CopyToMysql and LoadCustomers, so both pass.
        String page = studio.get("/api/jobs/validate?limit=2&offset=1").body();
        assertTrue(page.contains("\"scanned\":2,\"passed\":2"));
        assertTrue(page.contains("\"jobId\":\"job-copy-to-mysql\""));
    }

    @Test
    void describesComponents() throws Exception {
        assertTrue(studio.get("/api/components/list?paletteType=DI").body().contains("{\"name\":\"tMysqlInput\""));
        Answer described = studio.get("/api/components/tMysqlInput/describe?paletteType=DI");
        assertEquals(200, described.status());
        assertTrue(described.body().contains("connectionComponent: 'tMysqlConnection'"));
        // paletteType is required: without it, or with an unknown value, the route answers 400. An
        // unknown component answers 404.
        assertEquals(400, studio.get("/api/components/list").status());
        assertEquals(400, studio.get("/api/components/list?paletteType=FOO").status());
        assertEquals(404, studio.get("/api/components/tNope/describe?paletteType=DI").status());
    }

    @Test
    void servesTheSameRoutesThroughTheWhiteboard() throws Exception {
        // The whiteboard routes split the list into a di list and a routes list. The routes list
        // is empty because there are no routes in this workspace.
        Answer di = studio.whiteboard("GET", "/api/jobs/list/di", null);
        assertEquals(200, di.status());
        assertTrue(di.body().contains(summary("job-load-customers", "LoadCustomers")));
        assertEquals("{\"jobs\":[]}", studio.whiteboard("GET", "/api/jobs/list/routes", null).body());
        String yaml = studio.get("/api/jobs/job-load-customers/yaml?profile=FIDELITY").body();
        Answer strict = studio.whiteboard("POST",
                "/api/jobs/job-load-customers/yaml/validate?strictEquality=true", yaml);
        assertEquals(200, strict.status());
        // With strictEquality the answer also reports empty node-data errors and EMF differences
        // for a FIDELITY export.
        assertTrue(strict.body().contains(
                "\"strictEqualityEnabled\":true,\"nodeDataValidationErrors\":[],\"emfDifferences\":[]"));
        assertEquals(200, studio.whiteboard("GET", "/api/components/tLogRow/describe?paletteType=DI", null).status());
    }
}
