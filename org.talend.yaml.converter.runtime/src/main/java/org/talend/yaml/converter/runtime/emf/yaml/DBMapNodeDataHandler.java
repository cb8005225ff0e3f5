package org.talend.yaml.converter.runtime.emf.yaml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.talend.designer.core.model.utils.emf.talendfile.ProcessType;

/**
 * Handles DBMap component nodeData (DBMapData). DBMap nodes are named
 * tELTXXXMap (tELTMap, tELTOracleMap, tELTMySQLMap, ...).
 *
 * <p>This handler implements {@code expandNodeDataForEmf} (YAML → EMF path) and
 * a {@code beforeToYaml} key-canonicalization pass; it has no
 * {@code beforeFromYaml}/{@code afterFromYaml}.
 */
class DBMapNodeDataHandler implements ComponentNodeDataHandler {

    /**
     * getComponentName returns this value, but supports is overridden below, so this name alone
     * does not decide which nodes are handled.
     */
    private static final String COMPONENT_NAME = "tELTMap";
    private static final String EMF_CLASS_KEY = "_emfClass";
    private static final String EMF_NS_URI_KEY = "_emfNsUri";
    private static final String DBMAP_DATA_CLASS_NAME = "DBMapData";
    private static final String DBMAP_NS_URI = "http://www.talend.org/dbmap";

    @Override
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    @Override
    public boolean supports(String componentName) {
        return isDbMapComponent(componentName);
    }

    // -----------------------------------------------------------------------
    // beforeToYaml: canonicalize PascalCase nodeData keys to camelCase
    // -----------------------------------------------------------------------

    /**
     * Rewrites {@code nodeData} for any dbmap node (name matches {@code tELT*Map})
     * so that EMF's PascalCase list feature names become the camelCase equivalents
     * expected by the simplified YAML format:
     * <ul>
     *   <li>{@code InputTables} → {@code inputTables}</li>
     *   <li>{@code OutputTables} → {@code outputTables}</li>
     *   <li>{@code VarTables} → {@code varTables}</li>
     *   <li>{@code DBMapperTableEntries} → {@code mapperTableEntries}</li>
     *   <li>{@code FilterEntries} → {@code filterEntries}</li>
     * </ul>
     * Other sub-maps under {@code nodeData} are traversed and any matching keys
     * are renamed to arbitrary depth.
     */
    @Override
    public void beforeToYaml(ProcessType processType, Map<String, Object> simplifiedMap) {
        canonicalizeDbMapNodeDataForYaml(simplifiedMap);
    }

    /**
     * Renames the camelCase keys back to their EMF names and injects
     * {@code _emfClass} / {@code _emfNsUri} so the {@code DBMapData} EClass
     * can be located.
     */
    @Override
    public void expandNodeDataForEmf(Map<String, Object> expandedNodeData) {
        normalizeDbMapKeysForEmf(expandedNodeData);
        // These keys are set after the rename, so the rename never touches them. They overwrite
        // any _emfClass or _emfNsUri already present.
        expandedNodeData.put(EMF_CLASS_KEY, DBMAP_DATA_CLASS_NAME);
        expandedNodeData.put(EMF_NS_URI_KEY, DBMAP_NS_URI);
    }

    // ---- helpers ----

    static boolean isDbMapComponent(String componentName) {
        if (componentName == null) {
            return false;
        }
        // Locale.ROOT keeps lower-casing the same under every default locale, such as Turkish,
        // where "I" does not lower to "i".
        final String normalized = componentName.toLowerCase(Locale.ROOT);
        // "tELTMySQLMap" becomes "teltmysqlmap" and matches; "tMap" fails the "telt" prefix.
        return normalized.startsWith("telt") && normalized.endsWith("map");
    }

    /**
     * Single canonicalization pass for dbmap nodeData on the YAML-side tree.
     */
    private static void canonicalizeDbMapNodeDataForYaml(Map<String, Object> simplifiedMap) {
        final Object rawNodes = simplifiedMap.get("node");
        // A process with no "node" map is left as is. Each entry inside it must be a map, or asMap
        // throws IllegalArgumentException.
        if (!(rawNodes instanceof Map)) {
            return;
        }
        final Map<String, Object> nodes = YamlMapUtils.asMap(rawNodes, "process nodes");
        for (Map.Entry<String, Object> nodeEntry : nodes.entrySet()) {
            final Map<String, Object> node = YamlMapUtils.asMap(nodeEntry.getValue(), "process node");
            final String componentName = YamlMapUtils.normalizeScalar(node.get("componentName"));
            if (!isDbMapComponent(componentName)) {
                continue;
            }
            final Object rawNodeData = node.get("nodeData");
            if (!(rawNodeData instanceof Map)) {
                continue;
            }
            // The node keeps its key set; only the nodeData value is replaced with a renamed copy.
            node.put("nodeData", normalizeDbMapKeysForYaml(YamlMapUtils.asMap(rawNodeData, "dbmap nodeData")));
        }
    }

    /**
     * Renaming applies at every depth, so a nested "FilterEntries" inside a table entry is renamed
     * too. This table and the one in normalizeDbMapKeysForEmf are exact inverses, so a round trip
     * restores the EMF names.
     */
    private static Map<String, Object> normalizeDbMapKeysForYaml(Map<String, Object> nodeData) {
        return (Map<String, Object>) renameKeysRecursively(nodeData, Map.of(
                // EMF PascalCase list feature names -> simplified YAML camelCase
                "InputTables", "inputTables",
                "OutputTables", "outputTables",
                "VarTables", "varTables",
                "DBMapperTableEntries", "mapperTableEntries",
                "FilterEntries", "filterEntries"));
    }

    static void normalizeDbMapKeysForEmf(Map<String, Object> nodeData) {
        // Map.of rejects duplicate keys at build time, so each source name maps to exactly one
        // target.
        final Map<String, Object> normalized = (Map<String, Object>) renameKeysRecursively(nodeData, Map.of(
                "inputTables", "InputTables",
                "outputTables", "OutputTables",
                "varTables", "VarTables",
                "mapperTableEntries", "DBMapperTableEntries",
                "filterEntries", "FilterEntries"));
        // The renamed copy is written back into the caller's own map instance, which callers still
        // hold. Key order follows the input.
        nodeData.clear();
        nodeData.putAll(normalized);
    }

    /**
     * Recursively rewrites map keys using {@code keyMapping} at any depth.
     * Keys with no mapping are left unchanged. Values that are not maps/lists
     * are returned as-is.
     */
    private static Object renameKeysRecursively(Object value, Map<String, String> keyMapping) {
        if (value instanceof Map) {
            // A fresh LinkedHashMap keeps entry order and leaves the input tree unchanged.
            final Map<String, Object> renamed = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) ((Map) value).entrySet()) {
                // If two keys map to one name, the later entry wins. With both "inputTables" and
                // "InputTables" present, the EMF direction keeps whichever comes last.
                final String renamedKey = keyMapping.getOrDefault(entry.getKey(), entry.getKey());
                renamed.put(renamedKey, renameKeysRecursively(entry.getValue(), keyMapping));
            }
            return renamed;
        }
        if (value instanceof List) {
            final List<Object> renamed = new ArrayList<>();
            for (Object element : (List<Object>) value) {
                renamed.add(renameKeysRecursively(element, keyMapping));
            }
            return renamed;
        }
        // Scalars and null are shared, not copied.
        return value;
    }
}
