package org.talend.yaml.converter.runtime.dq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.yaml.converter.runtime.http.StudioFixture;
import org.talend.yaml.converter.runtime.http.StudioFixture.Answer;

/**
 * The data-quality node data through the started stand-in studio, on the open DI job CleanContacts
 * (tDataQualityRules and tMatchGroup node data). Its export is the YAML that the runtime plug-in alone rejects.
 */
class DataQualityNodeDataTest {

    @Test
    void exportsAndImportsTheNodeData(@TempDir Path workspace) throws Exception {
        String path = "/api/jobs/job-clean-contacts/yaml";
        String yaml = StudioFixture.resource("CleanContacts.yaml");
        try (StudioFixture studio = StudioFixture.start(workspace, "job-clean-contacts", Map.of(),
                "PROCESS/CleanContacts_0.1")) {
            assertEquals(new Answer(200, yaml), studio.get(path));
            assertEquals(200, studio.call("POST", path + "/validate?profile=MINIMAL", yaml).status());
            assertEquals(200, studio.call("POST", path + "/roundtrip-validate?profile=MINIMAL", yaml).status());
            Answer updated = studio.call("PUT", path + "?profile=MINIMAL",
                    yaml.replace("threshold: 0.85", "threshold: 0.9"));
            assertEquals(200, updated.status());
            assertTrue(updated.body().contains("          threshold: 0.9\n"));
            assertTrue(studio.get(path).body().contains("          threshold: 0.9\n"));
        }
    }
}
