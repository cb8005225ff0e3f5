/*
 * Exports, validates and updates one DI job through JobYamlRepositoryService. The job is written
 * as XML into a temporary workspace once for the whole class and opened in a studio fixture, so
 * every call reaches it by the id "_job". Export compares what the MINIMAL and FIDELITY profiles
 * keep; Validation feeds hand-written or edited YAML to validateYamlForJob and
 * validateYamlForJobStrict and checks the stage and message of the result; Update builds a Process
 * from the stored item and applies edited YAML to it with updateDiJobFromYaml. All nested tests
 * share the one running studio, which is closed after the last of them.
 */
package org.talend.yaml.converter.runtime.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.commons.runtime.model.emf.yaml.EmfYamlConverter;
import org.talend.core.model.process.IConnection;
import org.talend.core.model.properties.ProcessItem;
import org.talend.core.model.repository.ERepositoryObjectType;
import org.talend.core.repository.model.ProxyRepositoryFactory;
import org.talend.designer.core.IDesignerCoreService;
import org.talend.designer.core.ui.editor.process.Process;
import org.talend.yaml.converter.runtime.emf.yaml.ProcessTypeYamlConverter.Profile;
import org.talend.yaml.converter.runtime.http.StudioFixture;
import org.talend.yaml.converter.runtime.service.JobYamlRepositoryService.ValidationResult;

/**
 * Export, validation and update of a DI job, in the stand-in studio with the job open.
 */
class JobYamlRepositoryServiceTest {

    /** Two subjobs: tMysqlInput_1 -> tLogRow_1, then tFileInputDelimited_1 -> tLogRow_2. */
    private static final String JOB = """
            <?xml version="1.0" encoding="UTF-8"?>
            <talendfile:ProcessType xmlns:xmi="http://www.omg.org/XMI" xmi:version="2.0" \
            xmlns:talendfile="http://www.talend.org/talendfile">
              <node componentName="tMysqlInput">
                <elementParameter field="TEXT" name="UNIQUE_NAME" value="tMysqlInput_1"/>
                <elementParameter field="CHECK" name="USE_EXISTING_CONNECTION" value="false"/>
                <elementParameter field="COMPONENT_LIST" name="CONNECTION" value="tMysqlConnection_1"/>
                <elementParameter field="TEXT" name="HOST" value="&quot;localhost&quot;"/>
                <elementParameter field="TEXT" name="TABLE" value="&quot;users&quot;"/>
              </node>
              <node componentName="tLogRow">
                <elementParameter field="TEXT" name="UNIQUE_NAME" value="tLogRow_1"/>
              </node>
              <node componentName="tFileInputDelimited">
                <elementParameter field="TEXT" name="UNIQUE_NAME" value="tFileInputDelimited_1"/>
              </node>
              <node componentName="tLogRow">
                <elementParameter field="TEXT" name="UNIQUE_NAME" value="tLogRow_2"/>
              </node>
              <connection connectorName="FLOW" label="row1" lineStyle="0" source="tMysqlInput_1" target="tLogRow_1"/>
              <connection connectorName="FLOW" label="row2" lineStyle="0" source="tFileInputDelimited_1" \
            target="tLogRow_2"/>
              <connection connectorName="SUBJOB_OK" label="ok1" lineStyle="1" source="tMysqlInput_1" \
            target="tFileInputDelimited_1"/>
            </talendfile:ProcessType>
            """;

    private static StudioFixture studio;

    /**
     * The nested classes are inner classes, so each of their tests gets an outer instance and its
     * own service.
     */
    private final JobYamlRepositoryService service = new JobYamlRepositoryService();

    @BeforeAll
    static void startStudio(@TempDir Path workspace) throws Exception {
        Files.createDirectories(workspace.resolve("PROCESS"));
        // The folder is the repository type and the file name is label_version, the same layout
        // StudioFixture.start copies its sample jobs into.
        Files.writeString(workspace.resolve("PROCESS/job_0.1.item"), JOB);
        // The id given here, "_job", is the one passed to the fixture's open argument and to every
        // service call below.
        Files.writeString(workspace.resolve("PROCESS/job_0.1.properties"), "id=_job\nlabel=job\nversion=0.1\n");
        // A single id makes this job both open and active; no further system properties are set.
        studio = StudioFixture.start(workspace, "_job", Map.of());
    }

    @AfterAll
    static void stopStudio() {
        // close stops the studio and then restores the system properties, the latter even when
        // stopping throws.
        studio.close();
    }

    @Nested
    class Export {

        @Test
        void minimalDropsHiddenAndDefaultParameters() throws Exception {
            // Of the five XML parameters only TABLE remains: UNIQUE_NAME becomes the node key, and
            // per the test's name the others are dropped as defaults or hidden; for example
            // CONNECTION shows only when USE_EXISTING_CONNECTION is 'true', and here it is
            // "false".
            Map<String, Object> node = node(service.getDiJobYamlById("_job", Profile.MINIMAL), "tMysqlInput_1");
            assertEquals(Map.of("TABLE", "\"users\""), node.get("parameters"));
        }

        @Test
        @SuppressWarnings("unchecked")
        void fidelityKeepsEveryParameter() throws Exception {
            // STARTABLE, DB_VERSION and QUERY are not in the XML, so FIDELITY must fill them in
            // from the component; containsAll lets the export carry still more.
            Map<String, Object> node = node(service.getDiJobYamlById("_job", Profile.FIDELITY), "tMysqlInput_1");
            assertTrue(((Map<String, Object>) node.get("parameters")).keySet().containsAll(List.of("STARTABLE",
                    "USE_EXISTING_CONNECTION", "CONNECTION", "DB_VERSION", "HOST", "TABLE", "QUERY")));
        }
    }

    @Nested
    class Validation {

        @Test
        void acceptsTheJob() throws Exception {
            // An unchanged MINIMAL export must validate, so export and validation agree on the
            // format.
            assertTrue(validate(service.getDiJobYamlById("_job", Profile.MINIMAL)).isSuccess());
        }

        @Test
        void rejectsLinkFromComponentWithoutThatOutput() {
            // The YAML names tMysqlConnection_1 as the FLOW source; tMysqlConnection has no such
            // output, so the message carries that code.
            assertRejected("code=sourceConnectorNotFound", link("tMysqlConnection", "tLogRow", "tLogRow_1"));
        }

        @Test
        void rejectsSecondLinkIntoSingleInput() {
            // link gives row1 from tFileInputDelimited_1 into tLogRow_1; the appended row2,
            // indented two spaces under connection, brings a second FLOW from tMysqlInput_1 into
            // the same tLogRow_1.
            assertRejected("code=targetConnectorMaxInputExceeded", link("tFileInputDelimited", "tLogRow", "tLogRow_1")
                    + "  row2: {connectorName: FLOW, source: tMysqlInput_1, target: tLogRow_1}\n");
        }

        @Test
        void rejectsUnknownTargetNode() {
            // The YAML's nodes are tFileInputDelimited_1, tMysqlInput_1 and tLogRow_1, so the
            // target tLogRow_9 names no node.
            assertRejected("unknown source or target node", link("tFileInputDelimited", "tLogRow", "tLogRow_9"));
        }

        @Test
        @SuppressWarnings("unchecked")
        void strictReportsNodeDataEmfAndYamlDifferences() throws Exception {
            // Starts from a FIDELITY export, then changes one value and adds a node, so all three
            // kinds of difference are reported.
            Map<String, Object> root = EmfYamlConverter.loadYamlMap(service.getDiJobYamlById("_job", Profile.FIDELITY));
            Map<String, Object> nodes = (Map<String, Object>) root.get("node");
            ((Map<String, Object>) ((Map<String, Object>) nodes.get("tMysqlInput_1")).get("parameters"))
                    .put("TABLE", "\"people\"");
            // The new node carries only componentName, with no nodeData.
            nodes.put("tMap_1", new LinkedHashMap<>(Map.of("componentName", "tMap")));

            ValidationResult result = service.validateYamlForJobStrict("_job", "job",
                    EmfYamlConverter.dumpYamlMap(root), Profile.FIDELITY, false, false);
            assertEquals("strict-equality-fail", result.getStage());
            // Compared exactly: only the added node is reported, since the exported nodes keep
            // their nodeData.
            assertEquals(List.of("Node tMap_1 [tMap]: nodeData is missing but required for this component"),
                    result.getNodeDataValidationErrors());
            // The added node raises the node count from four to five, which shows up as a
            // node.size() difference.
            assertTrue(result.getEmfDifferences().stream().anyMatch(difference -> difference.contains("node.size()")));
            // The YAML diff is JSON text with one entry for each changed line, and the new node
            // and the new table value both appear in it.
            assertTrue(result.getYamlDiff().contains("{\"type\":\"added\",\"line\":"));
            assertTrue(result.getYamlDiff().contains("tMap_1") && result.getYamlDiff().contains("people"));
        }

        private ValidationResult validate(String yaml) {
            // Passes a null profile and false for both flags, as every Validation test except the
            // strict one does.
            return service.validateYamlForJob("_job", "job", yaml, null, false, false);
        }

        private void assertRejected(String expected, String yaml) {
            ValidationResult result = validate(yaml);
            assertFalse(result.isSuccess());
            assertEquals("validation", result.getStage());
            // The full message is the assertion's message, so a failure shows what the service
            // actually said.
            assertTrue(result.getMessage().contains(expected), result.getMessage());
        }

        /**
         * A job of a source node, tMysqlInput_1 and a target node, with a FLOW link from the source
         * node to the named target.
         */
        private String link(String source, String target, String targetNode) {
            // tMysqlInput_1 is always present as a third node; for example
            // link("tMysqlConnection", "tLogRow", "tLogRow_1") gives the nodes tMysqlConnection_1,
            // tMysqlInput_1 and tLogRow_1 and row1 from tMysqlConnection_1 to tLogRow_1, all as
            // flow-style maps.
            return "node:\n  " + source + "_1: {componentName: " + source + "}\n"
                    + "  tMysqlInput_1: {componentName: tMysqlInput}\n"
                    + "  " + target + "_1: {componentName: " + target + "}\n"
                    + "connection:\n  row1: {connectorName: FLOW, source: " + source + "_1, target: " + targetNode + "}\n";
        }
    }

    @Nested
    class Update {

        @Test
        void rewiresSubjobLinksToStartNodes() throws Exception {
            // Each test builds its own Process from the stored item rather than sharing one.
            Process process = load();
            // ok1 is moved to run from tLogRow_1 to tLogRow_2, the last nodes of the two subjobs;
            // the update must attach it to the subjobs' start nodes, tMysqlInput_1 and
            // tFileInputDelimited_1.
            service.updateDiJobFromYaml(process, withSubjobLink("tLogRow_1", "tLogRow_2"));
            IConnection[] links = process.getAllConnections("TYPE:ON_SUBJOB_OK");
            // Exactly one subjob link remains, so the moved link replaces the old one rather than
            // adding a second.
            assertEquals(1, links.length);
            assertEquals("tMysqlInput_1", links[0].getSource().getUniqueName());
            assertEquals("tFileInputDelimited_1", links[0].getTarget().getUniqueName());
        }

        @Test
        @SuppressWarnings("unchecked")
        void failsWithTheNewDesignErrorsOnly() throws Exception {
            Map<String, Object> root = EmfYamlConverter.loadYamlMap(service.getDiJobYamlById("_job", Profile.MINIMAL));
            ((Map<String, Object>) ((Map<String, Object>) root.get("node")).get("tFileInputDelimited_1"))
                    .put("parameters", new LinkedHashMap<>(Map.of("FILENAME", "")));

            IllegalStateException error = assertThrows(IllegalStateException.class,
                    () -> service.updateDiJobFromYaml(load(), EmfYamlConverter.dumpYamlMap(root)));
            // Compared exactly, so the message lists only this newly caused error; any other
            // design problem of the job would appear here and break the test.
            assertEquals("Job design validation errors after update:\n"
                    + "[Node tFileInputDelimited_1] Parameter (FILENAME) must be set", error.getMessage());
        }

        private Process load() throws Exception {
            // Takes the last version of "_job" from the repository, casts its item to ProcessItem
            // and builds the editor's Process from it.
            return (Process) IDesignerCoreService.get().getProcessFromProcessItem((ProcessItem) ProxyRepositoryFactory
                    .getInstance().getLastVersion("_job", ERepositoryObjectType.PROCESS).getProperty().getItem());
        }

        @SuppressWarnings("unchecked")
        private String withSubjobLink(String source, String target) throws Exception {
            Map<String, Object> root = EmfYamlConverter.loadYamlMap(service.getDiJobYamlById("_job", Profile.MINIMAL));
            // ok1 is the SUBJOB_OK link of the XML, still keyed by its label in the MINIMAL
            // export.
            Map<String, Object> link = (Map<String, Object>) ((Map<String, Object>) root.get("connection")).get("ok1");
            link.put("source", source);
            link.put("target", target);
            return EmfYamlConverter.dumpYamlMap(root);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> node(String yaml, String name) {
        // Parses the YAML and returns the node under its unique name, or null when there is none.
        return (Map<String, Object>) ((Map<String, Object>) EmfYamlConverter.loadYamlMap(yaml).get("node")).get(name);
    }
}
