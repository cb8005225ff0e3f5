/*
 * Checks ProcessTypeYamlConverter against one DI job loaded from yaml_job.item and against inline
 * YAML. It covers the FIDELITY and MINIMAL profiles, the nodeData of the tMap, tXMLMap and
 * tELTMysqlMap nodes, joblets and rejected input. The job is loaded once and shared; no test
 * changes it, and the one test that renames an element works on a copy. Round trips are judged by
 * EmfModelComparator, and the small helpers read EMF features and YAML maps by name.
 */
package org.talend.yaml.converter.runtime.emf.yaml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.talend.commons.runtime.model.emf.yaml.EmfYamlConverter;
import org.talend.designer.core.model.utils.emf.talendfile.AbstractExternalData;
import org.talend.designer.core.model.utils.emf.talendfile.ProcessType;
import org.talend.designer.core.model.utils.emf.talendfile.TalendFilePackage;
import org.talend.designer.joblet.model.JobletProcess;
import org.talend.yaml.converter.runtime.emf.yaml.ProcessTypeYamlConverter.Profile;

/**
 * The compact YAML of job models. One DI job (yaml_job.item) holds the tMap, tXMLMap and
 * tELTMysqlMap cases; the joblet and the malformed inputs are written inline.
 */
class ProcessTypeYamlConverterTest {

    /**
     * Index of tXMLMap_1 in getNode(). The YAML node order is tMysqlInput_1, tMysqlInput_2,
     * tMap_1, tLogRow_1, tXMLMap_1, tELTMysqlMap_1, so the index is 4; this only holds while
     * fromYaml keeps the YAML key order.
     */
    private static final int XML_MAP_NODE = 4;

    /**
     * Index of tELTMysqlMap_1, the sixth node in the same order.
     */
    private static final int ELT_MAP_NODE = 5;

    private static ProcessType job;

    /**
     * A new converter for each test, so no converter state is carried over from one test to the
     * next.
     */
    private final ProcessTypeYamlConverter fidelity = new ProcessTypeYamlConverter(Profile.FIDELITY);

    @BeforeAll
    static void loadJob() throws Exception {
        // Reading eINSTANCE registers the talendfile EPackage, so the resource set can resolve the
        // namespace of the item file when it loads it.
        TalendFilePackage.eINSTANCE.getNsURI();
        Path item = Path.of(ProcessTypeYamlConverterTest.class.getResource("/yaml_job.item").toURI());
        // The resource is loaded on demand, and its first root object is taken as the job.
        job = (ProcessType) new ResourceSetImpl()
                .getResource(URI.createFileURI(item.toString()), true).getContents().get(0);
    }

    @Test
    void diJobRoundTripsThroughCompactYaml() {
        String yaml = fidelity.toYaml(job);
        Map<String, Object> root = EmfYamlConverter.loadYamlMap(yaml);

        Map<String, Object> nodes = map(root, "node");
        // Nodes are keyed by unique name in model order, so any change in how nodes are ordered or
        // keyed breaks this list.
        assertEquals(List.of("tMysqlInput_1", "tMysqlInput_2", "tMap_1", "tLogRow_1", "tXMLMap_1", "tELTMysqlMap_1"),
                List.copyOf(nodes.keySet()));
        Map<String, Object> input = map(nodes, "tMysqlInput_1");
        // Element parameters are written as a flat name-to-value map rather than as a list of
        // parameter entries; that older list shape is rejected below.
        assertEquals(Map.of("HOST", "context.host", "QUERY", "\"SELECT id, name FROM customer\""),
                map(input, "parameters"));
        assertEquals("id", list(map(map(input, "metadata"), "tMysqlInput_1"), "column").get(0).get("name"));
        Map<String, Object> jobParameters = map(root, "parameters");
        assertEquals("true", jobParameters.get("JOB_RUN_VM_ARGUMENTS_OPTION"));
        // A table parameter becomes a list of row maps, one map for each row.
        assertEquals(List.of(Map.of("ARGUMENT", "-Xms256M"), Map.of("ARGUMENT", "-Xmx1024M")),
                jobParameters.get("JOB_RUN_VM_ARGUMENTS"));

        Map<String, Object> contexts = map(root, "contexts");
        assertEquals("Default", contexts.get("default_environment"));
        Map<String, Object> port = map(map(contexts, "variables"), "port");
        assertEquals("Integer", port.get("type"));
        // Each context variable keeps its type and one value for each environment, here 3306 under
        // Default and 3307 under Prod.
        assertEquals(Map.of("Default", "3306", "Prod", "3307"), port.get("environments"));

        Map<String, Object> connections = map(root, "connection");
        assertEquals(List.of("row1", "row2", "out1", "OnSubjobOk1", "If1"), List.copyOf(connections.keySet()));
        assertEquals("FLOW", map(connections, "row1").get("lineStyle"));
        assertEquals("LOOKUP", map(connections, "row2").get("lineStyle"));
        assertEquals("RUN_IF", map(connections, "If1").get("lineStyle"));
        // UNIQUE_NAME is left out of the connection parameters because the connection's YAML key
        // already holds the name.
        assertFalse(map(map(connections, "If1"), "parameters").containsKey("UNIQUE_NAME"));
        Map<String, Object> output = list(map(map(nodes, "tMap_1"), "nodeData"), "outputTables").get(0);
        assertEquals("row1.id > 0", output.get("filterExpression"));
        assertEquals("Note_1", list(root, "note").get(0).get("id"));
        // Only the first node of each subjob keys the subjob map, here tMysqlInput_1 and
        // tXMLMap_1.
        assertEquals(List.of("tMysqlInput_1", "tXMLMap_1"), List.copyOf(map(root, "subjob").keySet()));

        ProcessType parsed = fidelity.fromYaml(yaml);
        // An empty difference list means parsing the FIDELITY output rebuilds the loaded job
        // exactly.
        assertEquals(List.of(), differences(job, parsed));
    }

    @Test
    void minimalProfileDropsDefaultsAndUiState() {
        ProcessTypeYamlConverter minimal = new ProcessTypeYamlConverter(Profile.MINIMAL);
        String yaml = minimal.toYaml(job);
        Map<String, Object> root = EmfYamlConverter.loadYamlMap(yaml);

        Map<String, Object> nodes = map(root, "node");
        assertFalse(map(nodes, "tMap_1").containsKey("componentVersion"));
        Map<String, Object> mapperData = map(map(nodes, "tMap_1"), "nodeData");
        assertFalse(mapperData.containsKey("uiProperties"));
        assertFalse(list(mapperData, "inputTables").get(0).containsKey("minimized"));
        // originalLength equal to length is dropped.
        assertEquals(Map.of("name", "name", "length", 50, "type", "id_String"),
                list(map(map(map(nodes, "tMysqlInput_1"), "metadata"), "tMysqlInput_1"), "column").get(1));
        Map<String, Object> connections = map(root, "connection");
        // MINIMAL leaves out lineStyle on out1 but keeps the LOOKUP of row2, and it leaves out
        // label offsets and MONITOR_CONNECTION. row1 may have no parameters left at all, hence the
        // getOrDefault.
        assertFalse(map(connections, "out1").containsKey("lineStyle"));
        assertFalse(map(connections, "row1").containsKey("offsetLabelX"));
        assertFalse(((Map<?, ?>) map(connections, "row1").getOrDefault("parameters", Map.of()))
                .containsKey("MONITOR_CONNECTION"));
        assertEquals("LOOKUP", map(connections, "row2").get("lineStyle"));
        // A subjob whose parameters are all defaults is written as an empty map, while a subjob
        // with a non-default colour keeps SUBJOB_COLOR.
        assertEquals(Map.of(), map(map(root, "subjob"), "tMysqlInput_1"));
        assertEquals("220;230;250", map(map(map(root, "subjob"), "tXMLMap_1"), "parameters").get("SUBJOB_COLOR"));

        // Expansion restores the defaults; only what MINIMAL leaves out for good stays different
        // (elementParameter.size(): the false MONITOR_CONNECTION of row1).
        Set<String> lost = new EmfModelComparator().getDifferences(job, minimal.fromYaml(yaml)).stream()
                .map(EmfModelComparator.Difference::getFeature).collect(Collectors.toCollection(TreeSet::new));
        // The features that remain different after fromYaml are exactly these five. Any new
        // default that expansion cannot restore changes this set and fails the test.
        assertEquals(Set.of("componentVersion", "elementParameter.size()", "minimized", "originalLength",
                "uiProperties"), lost);
    }

    @Test
    void xmlMapConnectionsAreWrittenAsObjectIdsAndRebuilt() {
        // Walks root, then node, then tXMLMap_1, then nodeData of the FIDELITY YAML.
        Map<String, Object> xmlMapYaml = map(map(map(EmfYamlConverter.loadYamlMap(fidelity.toYaml(job)), "node"),
                "tXMLMap_1"), "nodeData");
        // The two connections run from the node x2 to the var node v of the table Var, and from
        // that var node on to x3. Var nodes are written by their var-table id, and other nodes by
        // their objID.
        List<Map<String, Object>> expected = List.of(
                Map.of("connectionClass", "Connection", "sourceObjID", "x2", "targetObjID", "_var_Var_v"),
                Map.of("connectionClass", "Connection", "sourceObjID", "_var_Var_v", "targetObjID", "x3"));
        assertEquals(expected, list(xmlMapYaml, "connections"));

        // Parsing must turn the ids back into object references: the target of the first
        // connection and the source of the second are the same var node inside a VarTable.
        EObject rebuilt = fidelity.fromYaml(fidelity.toYaml(job)).getNode().get(XML_MAP_NODE).getNodeData();
        List<EObject> connections = eList(rebuilt, "connections");
        assertEquals(2, connections.size());
        assertEquals("x2", get((EObject) get(connections.get(0), "source"), "objID"));
        EObject varNode = (EObject) get(connections.get(0), "target");
        assertEquals("v", get(varNode, "name"));
        assertEquals("VarTable", varNode.eContainer().eClass().getName());
        assertEquals(varNode, get(connections.get(1), "source"));
        assertEquals("x3", get((EObject) get(connections.get(1), "target"), "objID"));

        // NodeDataYamlConverter works on the nodeData on its own. The output names its EMF class
        // in _emfClass so that fromYaml knows what to build, and the round trip must satisfy
        // EcoreUtil.equals.
        NodeDataYamlConverter nodeDataConverter = new NodeDataYamlConverter();
        AbstractExternalData original = job.getNode().get(XML_MAP_NODE).getNodeData();
        String yaml = nodeDataConverter.toYaml(original);
        Map<String, Object> nodeDataMap = EmfYamlConverter.loadYamlMap(yaml);
        assertEquals("XmlMapData", nodeDataMap.get("_emfClass"));
        assertEquals(expected, list(nodeDataMap, "connections"));
        AbstractExternalData parsed = nodeDataConverter.fromYaml(yaml);
        assertTrue(EcoreUtil.equals(original, parsed), yaml);

        // A var table name may hold an underscore.
        ProcessType renamed = EcoreUtil.copy(job);
        EObject renamedTable = ((EObject) get(eList(renamed.getNode().get(XML_MAP_NODE).getNodeData(), "connections")
                .get(0), "target")).eContainer();
        renamedTable.eSet(renamedTable.eClass().getEStructuralFeature("name"), "Var_1");
        EObject rebuiltTarget = (EObject) get(eList(fidelity.fromYaml(fidelity.toYaml(renamed)).getNode()
                .get(XML_MAP_NODE).getNodeData(), "connections").get(0), "target");
        assertEquals("Var_1", get(rebuiltTarget.eContainer(), "name"));
    }

    @Test
    void eltMapNodeDataUsesCamelCaseInYamlAndPascalCaseInEmf() {
        String yaml = fidelity.toYaml(job);
        Map<String, Object> nodeData = map(map(map(EmfYamlConverter.loadYamlMap(yaml), "node"), "tELTMysqlMap_1"),
                "nodeData");
        // The nodeData keys come in this order: the two _emf markers, then the camelCase table
        // lists.
        assertEquals(List.of("_emfClass", "_emfNsUri", "inputTables", "outputTables"), List.copyOf(nodeData.keySet()));
        Map<String, Object> output = list(nodeData, "outputTables").get(0);
        assertEquals("c.id", list(output, "mapperTableEntries").get(0).get("expression"));
        assertEquals("c.id > 0", list(output, "filterEntries").get(0).get("expression"));

        // In EMF the same data is a DBMapData with PascalCase features: InputTables, OutputTables,
        // DBMapperTableEntries and FilterEntries.
        EObject parsed = fidelity.fromYaml(yaml).getNode().get(ELT_MAP_NODE).getNodeData();
        assertEquals("DBMapData", parsed.eClass().getName());
        assertEquals("c", get(eList(parsed, "InputTables").get(0), "alias"));
        EObject parsedOutput = eList(parsed, "OutputTables").get(0);
        assertEquals("c.id", get(eList(parsedOutput, "DBMapperTableEntries").get(0), "expression"));
        assertEquals("c.id > 0", get(eList(parsedOutput, "FilterEntries").get(0), "expression"));
    }

    @Test
    void jobletNodesMakeAJobletProcess() {
        // The presence of a jobletNodes key makes fromYaml build a JobletProcess instead of a
        // plain ProcessType.
        String yaml = """
                node:
                  tJava_1:
                    componentName: tJava
                jobletNodes:
                  INPUT_1:
                    componentName: tJobletInput
                    posX: 32
                    posY: 64
                """;
        ProcessType parsed = fidelity.fromYaml(yaml);
        JobletProcess joblet = assertInstanceOf(JobletProcess.class, parsed);
        assertEquals("tJobletInput", joblet.getJobletNodes().get(0).getComponentName());
        // The key INPUT_1 comes back as the value of the first element parameter of the joblet
        // node.
        assertEquals("INPUT_1", joblet.getJobletNodes().get(0).getElementParameter().get(0).getValue());
        assertEquals("tJava", joblet.getNode().get(0).getComponentName());

        String again = fidelity.toYaml(joblet);
        // Writing the joblet again keeps INPUT_1 as its key, and parsing it again gives no
        // differences.
        assertEquals(Set.of("INPUT_1"), map(EmfYamlConverter.loadYamlMap(again), "jobletNodes").keySet());
        ProcessType reparsed = fidelity.fromYaml(again);
        assertInstanceOf(JobletProcess.class, reparsed);
        assertEquals(List.of(), differences(joblet, reparsed));
    }

    /**
     * Each case gives a description that names the test run, the YAML to parse and a part of the
     * expected error message.
     */
    static Stream<Arguments> malformedYaml() {
        return Stream.of(
                Arguments.of("nodeData on tLogRow", """
                        node:
                          tLogRow_1:
                            componentName: tLogRow
                            nodeData:
                              rows: 1
                        """, "Unsupported nodeData component: tLogRow"),
                Arguments.of("old node shape", """
                        node:
                          tLogRow_1:
                            componentName: tLogRow
                            elementParameter:
                              - name: BASIC_MODE
                                value: 'true'
                        """, "Old YAML parameter shape"),
                Arguments.of("old job parameters shape", """
                        parameters:
                          elementParameter:
                            - name: JOB_RUN_VM_ARGUMENTS_OPTION
                              value: 'true'
                        """, "Old YAML parameter shape"),
                Arguments.of("unknown line style", """
                        connection:
                          row1:
                            source: tRowGenerator_1
                            target: tLogRow_1
                            lineStyle: ZIGZAG
                        """, "Unknown connection lineStyle: ZIGZAG"),
                Arguments.of("unknown key", """
                        node:
                          tLogRow_1:
                            componentName: tLogRow
                            colour: red
                        """, "Unknown key 'colour'"));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("malformedYaml")
    void malformedYamlIsRejected(String description, String yaml, String messagePart) {
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> fidelity.fromYaml(yaml));
        // Only part of the message is compared, and the full message is passed along so that a
        // failure shows it.
        assertTrue(error.getMessage().contains(messagePart), error.getMessage());
    }

    /**
     * Renders each difference as text, so an empty list means the two models are equal.
     */
    private static List<String> differences(ProcessType original, ProcessType parsed) {
        return new EmfModelComparator().getDifferences(original, parsed).stream().map(Object::toString).toList();
    }

    private static Object get(EObject object, String feature) {
        // Looks up the feature by name on the object's own EClass, so generated model classes are
        // not needed.
        return object.eGet(object.eClass().getEStructuralFeature(feature));
    }

    @SuppressWarnings("unchecked")
    private static List<EObject> eList(EObject object, String feature) {
        return (List<EObject>) get(object, feature);
    }

    private static Map<String, Object> map(Map<String, Object> owner, String key) {
        // The key is passed to asMap along with the value, and the test expects a map there.
        return YamlMapUtils.asMap(owner.get(key), key);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> owner, String key) {
        // asList gives a plain list; the cast through List<?> retypes it as a list of maps without
        // an unchecked cast of the element type.
        return (List<Map<String, Object>>) (List<?>) YamlMapUtils.asList(owner.get(key), key);
    }
}
