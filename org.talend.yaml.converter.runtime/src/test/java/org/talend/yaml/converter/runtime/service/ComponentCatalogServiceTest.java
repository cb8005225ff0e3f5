/*
 * Tests the component catalog service over the component descriptors the test host provides: the
 * palette listing for a product type, the YAML description of tMysqlInput, how the YAML formatter
 * keeps multi-line text, and the error for an unknown name. Each test turns the YAML back into
 * nested maps with EmfYamlConverter.loadYamlMap and checks single entries, so the ordered maps of
 * the loader matter only where a test reads key order.
 */
package org.talend.yaml.converter.runtime.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.talend.commons.runtime.model.emf.yaml.EmfYamlConverter;
import org.talend.core.service.IComponentCatalogService.ComponentDescription;
import org.talend.core.service.IComponentCatalogService.ComponentExample;
import org.talend.core.service.IComponentCatalogService.ComponentSummary;
import org.talend.core.service.IComponentCatalogService.ExampleNode;
import org.talend.core.service.IComponentCatalogService.ExampleParameter;
import org.talend.core.service.IComponentCatalogService.ParameterInfo;
import org.talend.yaml.converter.runtime.http.ComponentDescriptionYamlFormatter;

/**
 * The catalog over the component descriptors of the stand-in host (no registry needed), and its
 * YAML.
 */
class ComponentCatalogServiceTest {

    /**
     * JUnit 5 makes a new test instance for each test method by default, so each test gets its own
     * service.
     */
    private final ComponentCatalogService service = new ComponentCatalogService();

    @Test
    void listsPaletteSortedWithoutTechnicalComponents() {
        List<String> names = service.listComponents("DI").stream().map(ComponentSummary::getName).toList();
        // Comparing the names with a sorted copy of themselves proves the service already returns
        // them sorted by name.
        assertEquals(names.stream().sorted().toList(), names);
        // containsAll checks membership only, so the palette may hold more components than these
        // four without breaking the test.
        assertTrue(names.containsAll(List.of("tFileInputDelimited", "tLogRow", "tMap", "tMysqlInput")));
        assertFalse(names.contains("tCollector"));
        // The CAMEL listing is compared exactly, in order, so it also proves the product type
        // filters the listing; a further route component in the descriptors would change this
        // expectation.
        assertEquals(List.of("cLog", "cTimer"),
                service.listComponents("CAMEL").stream().map(ComponentSummary::getName).toList());
    }

    @Test
    @SuppressWarnings("unchecked")
    void describesMysqlInput() {
        Map<String, Object> component = (Map<String, Object>) EmfYamlConverter
                .loadYamlMap(service.describeComponentYaml("tMysqlInput", "DI")).get("component");
        // Map.equals compares entries whatever the map class, so the loader's LinkedHashMap equals
        // Map.of here; SnakeYAML reads small whole numbers as Integer, matching the boxed 0 and 1.
        assertTrue(((List<Object>) component.get("connectors"))
                .contains(Map.of("type", "FLOW", "direction", "OUTPUT", "maxInput", 0, "maxOutput", 1)));
        assertEquals(List.of("SUBJOB_START"), component.get("supports"));

        Map<String, Map<String, Object>> params = (Map<String, Map<String, Object>>) component.get("params");
        Map<String, Object> version = params.get("DB_VERSION");
        assertEquals("ENUM", version.get("type"));
        assertEquals("MYSQL_8", version.get("default"));
        assertTrue(((List<Object>) version.get("options")).contains(Map.of("value", "MYSQL_8", "label", "MySQL 8")));
        // The condition text must come through as written, quotes and spaces included.
        assertEquals("USE_EXISTING_CONNECTION == 'true'", params.get("CONNECTION").get("showIf"));
        // The loader keeps key order, so the last key of params is the last parameter the YAML
        // wrote; QUERYSTORE must be that one and flagged internal.
        assertEquals("QUERYSTORE", new ArrayList<>(params.keySet()).get(params.size() - 1));
        assertEquals(true, params.get("QUERYSTORE").get("internal"));

        List<Map<String, Object>> examples = (List<Map<String, Object>>) component.get("examples");
        // The first example sets HOST to a context variable; the second reuses a connection
        // component through CONNECTION.
        assertEquals(2, examples.size());
        assertEquals("context.host", parameters(examples.get(0)).get("HOST"));
        assertEquals("Reuse existing tMysqlConnection", examples.get(1).get("description"));
        assertEquals("tMysqlConnection_1", parameters(examples.get(1)).get("CONNECTION"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void multiLineValuesKeepTheirLines() {
        // The default holds a line break and single quotes, which must come back unchanged after
        // formatting and parsing.
        ParameterInfo code = new ParameterInfo("CODE", "Code", "MEMO_JAVA", "STRING", "BASIC",
                "// read\nString s = 'x';", false, List.of(), List.of(), null, null, false);
        // The example value starts with two spaces and holds a line break; both must survive the
        // round trip.
        ExampleNode node = new ExampleNode("tJava", List.of(new ExampleParameter("CODE", "  if (a) {\n}", true, true)),
                Map.of());
        // The description is built by hand, so this test checks only the formatter and not the
        // catalog's descriptors.
        String yaml = ComponentDescriptionYamlFormatter.toYaml(new ComponentDescription(
                new ComponentSummary("tJava", "Custom_Code", "tJava", "DI"), null, List.of(), List.of(code),
                List.of(new ComponentExample("Code", node))));
        Map<String, Object> component = (Map<String, Object>) EmfYamlConverter.loadYamlMap(yaml).get("component");
        assertEquals("// read\nString s = 'x';",
                ((Map<String, Map<String, Object>>) component.get("params")).get("CODE").get("default"));
        assertEquals("  if (a) {\n}", parameters(((List<Map<String, Object>>) component.get("examples")).get(0))
                .get("CODE"));
    }

    @Test
    void rejectsUnknownComponent() {
        // An unknown name throws instead of giving empty YAML.
        assertThrows(IllegalArgumentException.class, () -> service.describeComponentYaml("tNoSuchThing", "DI"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parameters(Map<String, Object> example) {
        // Follows example -> node -> parameters; a missing node entry makes the inner get run on
        // null and throw.
        return (Map<String, Object>) ((Map<String, Object>) example.get("node")).get("parameters");
    }
}
