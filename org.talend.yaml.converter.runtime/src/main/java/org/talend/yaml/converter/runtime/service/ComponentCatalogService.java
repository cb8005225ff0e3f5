/*
 * Builds a component catalog from the component registry. listComponents filters component
 * summaries by palette and sorts them. describeComponentYaml and describeComponent resolve a name
 * to a registry component, create a throwaway probe Node inside a fresh process, and read its
 * connectors and element parameters into a ComponentDescription. describeComponentYaml first looks
 * for a non-blank YAML file under component-docs/ on the class path and returns it unchanged when
 * one exists. Each description also carries a guessed companion connection component and up to two
 * generated example nodes, whose assignments come from evaluating show-if expressions against a
 * map of parameter defaults. A failure while probing yields a description with empty connector and
 * parameter lists instead of an exception.
 */
package org.talend.yaml.converter.runtime.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.talend.core.model.components.IComponent;
import org.talend.core.model.metadata.IMetadataColumn;
import org.talend.core.model.metadata.IMetadataTable;
import org.talend.core.model.process.EComponentCategory;
import org.talend.core.model.process.EConnectionType;
import org.talend.core.model.process.EParameterFieldType;
import org.talend.core.model.process.IElementParameter;
import org.talend.core.model.process.INodeConnector;
import org.talend.core.model.properties.PropertiesFactory;
import org.talend.core.model.properties.Property;
import org.talend.core.service.IComponentCatalogService;
import org.talend.core.ui.component.ComponentsFactoryProvider;
import org.talend.designer.core.model.components.ElementParameter;
import org.talend.designer.core.ui.editor.nodes.Node;
import org.talend.yaml.converter.runtime.http.ComponentDescriptionYamlFormatter;

/**
 * Runtime implementation of {@link IComponentCatalogService}.
 *
 * <p>
 * It exposes a projection of the Talend component registry and node model information as a component catalog.
 * </p>
 */
public class ComponentCatalogService implements IComponentCatalogService {

    private static final Logger LOGGER = Logger.getLogger(ComponentCatalogService.class);
    /**
     * Palette type that turns on the leading 't' handling in listing and in name resolution; other
     * palettes are matched by exact name only.
     */
    private static final String DI_PALETTE = "DI";

    // Component docs may be named with or without the "t" prefix,
    // so multiple candidate doc file names are computed and the first match is used.
    private static final String COMPONENT_DOCS_PATH = "component-docs/";

    /**
     * Categories whose parameters are always documented; parameters in any other category are kept
     * only when isInternalParameter accepts them.
     */
    private static final Set<EComponentCategory> EXPOSED_CATEGORIES = Set.of(EComponentCategory.BASIC,
            EComponentCategory.ADVANCED);

    /**
     * Field type names, compared with EParameterFieldType.name(), whose parameters
     * isIncludedParameter drops outright. GUESS_SCHEMA is also listed as internal, but this
     * exclusion is checked first and wins.
     */
    private static final Set<String> EXCLUDED_FIELD_TYPES = Set.of("LABEL", "SCHEMA_TYPE", "SCHEMA_REFERENCE",
            "SAP_SCHEMA_TYPE", "TACOKIT_INPUT_SCHEMA", "TACOKIT_GUESS_SCHEMA", "GUESS_SCHEMA");

    /**
     * Field type names that mark a parameter as internal; internal parameters are listed after all
     * others and never receive example values.
     */
    private static final Set<String> INTERNAL_FIELD_TYPES = Set.of("MAPPING_TYPE", "UNIFIED_COMPONENTS",
            "GUESS_SCHEMA", "QUERYSTORE_TYPE", "PROPERTY_TYPE");

    /**
     * Parameter names that mark a parameter as internal whatever its field type, except when the
     * field type is COMPONENT_LIST.
     */
    private static final Set<String> INTERNAL_PARAMETER_NAMES = Set.of("MAPPING", "TYPE", "UNIFIED_COMPONENTS",
            "QUERYSTORE", "GUESS_SCHEMA", "PROPERTY");

    /**
     * Parameters whose non-blank default value is copied unchanged into generated examples, in
     * both the direct and the existing-connection variant.
     */
    private static final Set<String> ACTION_PARAMS_SET = Set.of("QUERY", "TABLE", "TABLE_ACTION", "DATA_ACTION",
            "QUERY_CONDITION");

    /**
     * Names removed before any category or field type check, so they never appear in a description
     * even where PROPERTY or MAPPING would otherwise count as internal.
     */
    private static final Set<String> NEVER_DOCUMENTED_PARAMETER_NAMES = Set.of("SUBJOB_COLOR", "SUBJOB_TITLE_COLOR",
            "TSTATCATCHER_STATS", "UNIFIED_COMPONENTS", "USE_SPATIAL_OPTIONS", "PROPERTY", "MAPPING");

    /**
     * Field type names, compared with ParameterInfo.getFieldType(), for which examples use
     * DEFAULT_MEMO_JAVA_SNIPPET instead of a context reference or default.
     */
    private static final Set<String> MULTILINE_MEMO_FIELD_TYPES = Set.of("MEMO_JAVA", "MEMO_EDITOR_JAVA", "MEMO_SQL",
            "MEMO_DSQL", "MEMO_IMPORT", "MEMO_EDITOR_IMPORT", "MEMO_MESSAGE");

    /**
     * Two-line snippet assigned to every memo parameter in generated examples, whichever memo
     * field type it has.
     */
    private static final String DEFAULT_MEMO_JAVA_SNIPPET = "String query = \"SELECT id, name FROM my_table\";\n"
            + "System.out.println(query);";

    /**
     * Maps connection parameter names to context variable references for the direct example.
     * Several names share one variable; for example, HOST, SERVER and SERVER_NAME all become
     * context.host. Lookup uses the exact, case-sensitive parameter name.
     */
    private static final Map<String, String> CONNECTION_PARAMS_MAP = Map.ofEntries(Map.entry("HOST", "context.host"),
            Map.entry("PORT", "context.port"), Map.entry("DBNAME", "context.dbname"),
            Map.entry("DATABASE", "context.dbname"), Map.entry("SERVER", "context.host"),
            Map.entry("SERVER_NAME", "context.host"), Map.entry("USER", "context.user"),
            Map.entry("USERNAME", "context.user"), Map.entry("PASS", "context.password"),
            Map.entry("PASSWORD", "context.password"), Map.entry("SCHEMA_DB", "context.schema"),
            Map.entry("URL", "context.url"), Map.entry("FILE", "context.filepath"),
            Map.entry("DIRECTORY", "context.directory"), Map.entry("FILENAME", "context.filename"),
            Map.entry("LOCAL_SERVICE_NAME", "context.serviceName"), Map.entry("RAC_URL", "context.racUrl"),
            Map.entry("JDBC_URL", "context.jdbcUrl"));

    /**
     * Mutable set filled once in the static initializer; isIncludedParameter drops any parameter
     * whose name it contains.
     */
    private static final Set<String> IGNORED_PARAMETER_NAMES = new HashSet<>();

    /**
     * Matched against the whole trimmed, lower-cased default, so '42' and '-7' count as INTEGER
     * but '+7' and '1e3' do not.
     */
    private static final java.util.regex.Pattern INTEGER_PATTERN = java.util.regex.Pattern.compile("-?[0-9]+");

    /**
     * Requires digits on both sides of the dot: '3.14' matches, while '.5' and '3.' fall through
     * to the fallback type.
     */
    private static final java.util.regex.Pattern DECIMAL_PATTERN = java.util.regex.Pattern
            .compile("-?[0-9]+\\.[0-9]+");

    static {
        // Runs at class load, so the set is complete before any instance method reads it.
        IGNORED_PARAMETER_NAMES.add("UNIQUE_NAME");
    }

    /**
     * Returns one summary per non-technical component whose palette type equals paletteType
     * exactly, sorted by exposed name. In the DI palette, a component with the made-by flag set
     * whose name does not start with a lower-case 't' is exposed with one added, so 'FooInput'
     * becomes 'tFooInput'. A null registry collection gives an empty list, and a blank paletteType
     * throws.
     */
    @Override
    public List<ComponentSummary> listComponents(final String paletteType) {
        if (paletteType == null || paletteType.isBlank()) {
            throw new IllegalArgumentException("paletteType must not be blank");
        }

        // Reads the whole registry on every call; filtering happens below, so the initial list
        // capacity is only an upper bound.
        final Collection<IComponent> all = ComponentsFactoryProvider.getInstance().readComponents();

        if (all == null) {
            return Collections.emptyList();
        }

        final List<ComponentSummary> results = new ArrayList<>(all.size());

        for (IComponent c : all) {
            // The palette comparison is exact and case-sensitive, so 'di' does not match 'DI'.
            if (!paletteType.equals(c.getPaletteType())) {
                continue;
            }

            if (c.isTechnical()) {
                continue;
            }

            String exposedName = c.getName();
            // Names that already start with 't' are left unchanged, as are null and blank names.
            if (DI_PALETTE.equals(paletteType) && c.isMadeByTalend()
                    && exposedName != null && !exposedName.isBlank() && exposedName.charAt(0) != 't') {
                exposedName = "t" + exposedName;
            }

            results.add(
                    new ComponentSummary(exposedName, c.getOriginalFamilyName(), c.getLongName(), c.getPaletteType()));
        }

        // Sort by name for a stable ordering.
        results.sort(Comparator.comparing(ComponentSummary::getName));
        return results;
    }

    /**
     * Resolves the component first, so an unknown name throws IllegalArgumentException before any
     * doc lookup. A non-blank component-docs resource is returned as it is. Otherwise the
     * description is built from a probe node and rendered together with its support tags.
     */
    @Override
    public String describeComponentYaml(final String componentName, final String paletteType) {
        final ResolvedComponent resolved = resolveComponent(componentName, paletteType);
        final IComponent component = resolved.component;
        // Candidate doc names come from the requested name and from both resolved names, so 'tFoo'
        // and 'Foo' find the same file.
        final String componentDoc = loadComponentDocYaml(componentName, resolved);
        if (componentDoc != null) {
            return componentDoc;
        }

        try {
            Node node = createProbeNode(component);
            ComponentDescription desc = buildDescription(component, resolved.exposedName, node);
            // Passing the node's own STARTABLE parameter means extractSupports does not use the
            // reflective canStart() check.
            return ComponentDescriptionYamlFormatter.toYaml(
                    desc, extractSupports(component, node.getElementParameter("STARTABLE")));
        } catch (Exception e) {
            // The fallback still yields a YAML document with the summary. Passing null makes
            // extractSupports derive SUBJOB_START from componentCanStart instead.
            LOGGER.warn("Failed to build YAML descriptor for component: " + component.getName(), e);
            ComponentSummary summary = new ComponentSummary(resolved.exposedName, component.getOriginalFamilyName(),
                    component.getLongName(), component.getPaletteType());
            return ComponentDescriptionYamlFormatter.toYaml(
                    new ComponentDescription(summary, null, Collections.emptyList(), Collections.emptyList(), List.of()),
                    extractSupports(component, null));
        }
    }

    /**
     * Validates both arguments, then builds the same description as describeComponentYaml but
     * never consults component-docs overrides. The summary is built before the try so the fallback
     * description, with a null connection component and empty lists, can reuse it.
     */
    public ComponentDescription describeComponent(final String componentName, final String paletteType) {
        if (componentName == null || componentName.isBlank()) {
            throw new IllegalArgumentException("componentName must not be blank");
        }

        if (paletteType == null || paletteType.isBlank()) {
            throw new IllegalArgumentException("paletteType must not be blank");
        }

        final ResolvedComponent resolved = resolveComponent(componentName, paletteType);
        final IComponent component = resolved.component;
        final ComponentSummary summary = new ComponentSummary(resolved.exposedName, component.getOriginalFamilyName(),
                component.getLongName(), component.getPaletteType());
        try {
            final Node node = createProbeNode(component);
            return buildDescription(component, resolved.exposedName, node);
        } catch (Exception e) {
            LOGGER.warn("Failed to build detailed descriptor for component: " + component.getName(), e);
            return new ComponentDescription(summary, null, Collections.emptyList(), Collections.emptyList(), List.of());
        }
    }

    /**
     * Tries each candidate as component-docs/<name>.yaml in insertion order and returns the first
     * resource with non-blank content; blank files are skipped rather than returned. Null means no
     * override exists.
     */
    private String loadComponentDocYaml(final String requestedComponentName, final ResolvedComponent resolved) {
        Set<String> candidates = buildComponentDocCandidates(requestedComponentName, resolved);
        for (String candidate : candidates) {
            String resourcePath = COMPONENT_DOCS_PATH + candidate + ".yaml";
            String yaml = readResourceAsString(resourcePath);
            if (yaml != null && !yaml.isBlank()) {
                LOGGER.info("Using component-docs override for component: " + requestedComponentName + " ("
                        + candidate + ")");
                return yaml;
            }
        }
        return null;
    }

    /**
     * A LinkedHashSet drops duplicates while the requested name keeps priority. Example: request
     * 'tFoo', resolved with exposed name 'tFoo' and registry name 'Foo', gives ['tFoo', 'Foo'],
     * because every later addition is a duplicate.
     */
    private Set<String> buildComponentDocCandidates(final String requestedComponentName,
            final ResolvedComponent resolved) {
        final Set<String> candidates = new LinkedHashSet<>();
        addComponentDocCandidate(candidates, requestedComponentName);
        if (resolved != null) {
            addComponentDocCandidate(candidates, resolved.exposedName);
            addComponentDocCandidate(candidates, resolved.component != null ? resolved.component.getName() : null);
        }
        return candidates;
    }

    /**
     * Adds the trimmed name plus its counterpart with the leading 't' removed or added, so 'table'
     * also yields 'able' and 'Foo' yields 'tFoo'. A bare 't' gets 'tt', because stripping would
     * leave an empty name. Null or blank names add nothing.
     */
    private void addComponentDocCandidate(final Set<String> candidates, final String name) {
        if (name == null || name.isBlank()) {
            return;
        }
        final String trimmed = name.trim();
        candidates.add(trimmed);
        // charAt(0) cannot fail here because blank names have already returned.
        if (trimmed.charAt(0) == 't' && trimmed.length() > 1) {
            candidates.add(trimmed.substring(1));
        } else {
            candidates.add("t" + trimmed);
        }
    }

    /**
     * Loads a class-path resource through this class's loader and decodes it as UTF-8. Lines are
     * rejoined with '\n', so CRLF endings become LF and any trailing newline is dropped. Returns
     * null when the resource is absent or reading fails, which loadComponentDocYaml treats as no
     * match; an empty file gives "".
     */
    private String readResourceAsString(final String resourcePath) {
        final ClassLoader classLoader = ComponentCatalogService.class.getClassLoader();
        try (InputStream inputStream = classLoader.getResourceAsStream(resourcePath)) {
            if (inputStream == null) {
                return null;
            }

            final StringBuilder content = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                String line;
                boolean firstLine = true;
                while ((line = reader.readLine()) != null) {
                    if (!firstLine) {
                        content.append('\n');
                    }
                    content.append(line);
                    firstLine = false;
                }
            }
            return content.toString();
        } catch (IOException e) {
            LOGGER.warn("Failed to read component-docs resource: " + resourcePath, e);
            return null;
        }
    }

    /**
     * Resolves against the DI palette.
     */
    private ResolvedComponent resolveComponent(final String componentName) {
        return resolveComponent(componentName, DI_PALETTE);
    }

    /**
     * For DI, getWithPrefix is tried first and the registry name is exposed. If that finds nothing
     * and the name starts with 't', the rest of the name is looked up exactly and the requested
     * form is kept as the exposed name, so 'tFoo' resolving to 'Foo' is exposed as 'tFoo'. Other
     * palettes get one exact lookup. Throws IllegalArgumentException when nothing matches.
     */
    private ResolvedComponent resolveComponent(final String componentName, final String paletteType) {
        final ComponentsFactoryProvider factoryProvider = ComponentsFactoryProvider.getInstance();
        if (DI_PALETTE.equals(paletteType)) {
            final IComponent c = factoryProvider.getWithPrefix(componentName, DI_PALETTE);
            if (c != null) {
                return new ResolvedComponent(c, c.getName());
            }
            if (componentName != null && componentName.length() > 1 && componentName.charAt(0) == 't') {
                final String fallbackName = componentName.substring(1);
                final IComponent fallbackComponent = factoryProvider.get(fallbackName, DI_PALETTE);
                if (fallbackComponent != null) {
                    return new ResolvedComponent(fallbackComponent, componentName);
                }
            }
        } else {
            final IComponent c = factoryProvider.get(componentName, paletteType);
            if (c != null) {
                return new ResolvedComponent(c, componentName);
            }
        }

        throw new IllegalArgumentException(
                "Component not found: " + componentName + " (paletteType=" + paletteType + ")");
    }

    /**
     * Each call builds a new Node inside a newly created Process, so its connectors and element
     * parameters can be read; the Property only supplies identity fields for that process.
     */
    private Node createProbeNode(final IComponent component) {
        final Property mockProperty = PropertiesFactory.eINSTANCE.createProperty();
        mockProperty.setId("catalog-probe");
        mockProperty.setLabel("catalog-probe");
        mockProperty.setVersion("0.1");

        final org.talend.designer.core.ui.editor.process.Process mockProcess = new org.talend.designer.core.ui.editor.process.Process(
                mockProperty);

        return new Node(component, mockProcess);
    }

    /**
     * Builds the parts in dependency order: examples need the connectors, the parameters and the
     * detected connection component, so they come last. The connection component is detected from
     * the registry name, while examples use the exposed name.
     */
    private ComponentDescription buildDescription(final IComponent component, final String exposedName,
            final Node node) {
        final ComponentSummary summary = new ComponentSummary(exposedName, component.getOriginalFamilyName(),
                component.getLongName(), component.getPaletteType());
        final List<ConnectorInfo> connectors = extractConnectors(node);
        final List<ParameterInfo> parameters = extractParameters(node);
        final String connectionComponent = detectConnectionComponent(component.getName(), component.getPaletteType());
        final List<ComponentExample> examples = generateExamples(summary.getName(), connectionComponent, connectors,
                parameters);
        return new ComponentDescription(summary, connectionComponent, connectors, parameters, examples);
    }

    /**
     * Delegates filtering to extractConnectorInfos, then copies the result into a mutable list and
     * sorts it by type. An empty result comes back as an immutable empty list.
     */
    private List<ConnectorInfo> extractConnectors(final Node node) {
        List<? extends INodeConnector> nodeConnectors = node.getListConnector();
        if (nodeConnectors == null || nodeConnectors.isEmpty()) {
            return Collections.emptyList();
        }

        List<ConnectorInfo> connectors = new ArrayList<>(extractConnectorInfos(nodeConnectors));
        if (connectors.isEmpty()) {
            return Collections.emptyList();
        }
        connectors.sort(Comparator.comparing(ConnectorInfo::getType));
        return connectors;
    }

    /**
     * Extracts component capability flags from the component's lookup and merge support and from the STARTABLE
     * parameter, falling back to the component's canStart() when no parameter is given.
     *
     * @param component the component to extract supports from
     * @param startableParameter the STARTABLE parameter, or null
     * @return list of support tags
     */
    private List<String> extractSupports(final IComponent component, final IElementParameter startableParameter) {
        // The node's STARTABLE parameter takes precedence. Only when it is null is a synthetic one
        // created, and createStartableParameter returns null when canStart() is false, which
        // isSubjobStartSupported reads as not startable.
        return extractSupports(component.useLookup(), component.useMerge(),
                startableParameter != null ? startableParameter : createStartableParameter(componentCanStart(component)));
    }

    /**
     * Extracts component capability flags.
     *
     * @param supportsLookup whether component supports lookup
     * @param supportsMerge whether component supports merge
     * @param startableParameter whether STARTABLE parameter is true or false
     * @return list of support tags
     */
    List<String> extractSupports(final boolean supportsLookup, final boolean supportsMerge,
            final IElementParameter startableParameter) {
        // Tags are added in a fixed order, so a component with lookup and startable but no merge
        // gives [LOOKUP, SUBJOB_START].
        List<String> supports = new ArrayList<>(3);
        if (supportsLookup) {
            supports.add("LOOKUP");
        }
        if (supportsMerge) {
            supports.add("MERGE");
        }
        if (isSubjobStartSupported(startableParameter)) {
            supports.add("SUBJOB_START");
        }

        return supports;
    }

    /**
     * Accepts a Boolean value directly and otherwise parses the value's string form, so "TRUE" and
     * "true" count as true, while null, "yes" and "1" count as false.
     */
    private boolean isSubjobStartSupported(final IElementParameter startableParameter) {
        if (startableParameter == null) {
            return false;
        }
        final Object value = startableParameter.getValue();
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return Boolean.parseBoolean(String.valueOf(value));
    }

    /**
     * Returns a detached STARTABLE parameter holding Boolean.TRUE, or null when not startable;
     * isSubjobStartSupported reads either outcome the same way it reads a real parameter.
     */
    private IElementParameter createStartableParameter(final boolean startable) {
        if (!startable) {
            return null;
        }
        final ElementParameter parameter = new ElementParameter(null);
        parameter.setName("STARTABLE");
        parameter.setValue(Boolean.TRUE);
        return parameter;
    }

    /**
     * Calls a public no-argument canStart method by reflection on the component's runtime class
     * rather than through IComponent. A missing method, a non-Boolean result or any thrown
     * exception gives false and is logged at debug level; a null component also gives false.
     */
    private boolean componentCanStart(final IComponent component) {
        if (component == null) {
            return false;
        }
        try {
            final java.lang.reflect.Method method = component.getClass().getMethod("canStart");
            final Object value = method.invoke(component);
            if (!(value instanceof Boolean)) {
                return false;
            }
            return ((Boolean) value).booleanValue();
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.debug("Unable to evaluate canStart() for component: " + component.getName(), e);
            return false;
        }
    }

    /**
     * Takes any connector list, independent of a Node, and returns the exportable connectors as
     * ConnectorInfo sorted by type. The type is the connector's own name when present, else the
     * connection type's name, else FLOW, REJECT or TABLE from normalizeConnectorType.
     */
    List<ConnectorInfo> extractConnectorInfos(final List<? extends INodeConnector> nodeConnectors) {

        if (nodeConnectors == null || nodeConnectors.isEmpty()) {
            return Collections.emptyList();
        }

        List<ConnectorInfo> connectors = new ArrayList<>();
        for (INodeConnector c : nodeConnectors) {
            EConnectionType connectionType = c.getDefaultConnectionType();
            // A connector without a default connection type cannot be classified, so it is
            // skipped.
            if (connectionType == null) {
                continue;
            }

            String connectorName = c.getName();
            final String type;
            if (connectorName != null && !connectorName.isBlank()) {
                type = connectorName;
            } else {
                type = connectionType.getName() != null && !connectionType.getName().isBlank()
                        ? connectionType.getName()
                        : normalizeConnectorType(connectionType);
            }

            int minInput = c.getMinLinkInput();
            int maxInput = c.getMaxLinkInput();
            int minOutput = c.getMinLinkOutput();
            int maxOutput = c.getMaxLinkOutput();
            // Filtering uses the resolved type, so a connector named 'FILTER' counts as data-like
            // even when its connection type does not.
            if (!isConnectorExportable(type, connectionType, minInput, maxInput, minOutput, maxOutput)) {
                continue;
            }

            String connectionTypeName = connectionType.getName();
            // The schema family falls back from the connector's base schema to the connection
            // type's name, upper-cased in both cases.
            String schemaFamily = normalizeSchemaFamily(c.getBaseSchema(), connectionTypeName);
            String direction = inferConnectorDirection(type, connectionType, minInput, maxInput, minOutput, maxOutput);
            // The built-in and multi-schema flags are read through guarded calls, so one failing
            // connector does not abort the whole description.
            connectors.add(new ConnectorInfo(type, connectionTypeName, schemaFamily, direction, minInput, maxInput,
                    minOutput, maxOutput, safeIsBuiltIn(c), safeIsMultiSchema(c)));
        }

        connectors.sort(Comparator.comparing(ConnectorInfo::getType));
        return connectors;
    }

    /**
     * Builds one example per metadata table that has an attached connector. Unlabeled columns are
     * dropped, a missing column type defaults to id_String, and an unnamed table takes the
     * lower-cased connector name, so connector 'FLOW' gives 'flow'. The result is sorted by name,
     * then by connector.
     */
    List<ComponentCatalogService.MetadataExample> extractMetadataExamples(
            final List<IMetadataTable> metadataTables) {
        if (metadataTables == null || metadataTables.isEmpty()) {
            return Collections.emptyList();
        }

        List<ComponentCatalogService.MetadataExample> metadataExamples = new ArrayList<>();

        for (IMetadataTable metadataTable : metadataTables) {
            if (metadataTable == null) {
                continue;
            }

            String connector = normalizeMetadataConnector(metadataTable.getAttachedConnector());
            if (connector == null) {
                continue;
            }

            List<MetadataColumnExample> columns = new ArrayList<>();
            List<IMetadataColumn> metadataColumns = metadataTable.getListColumns();
            if (metadataColumns != null) {
                for (IMetadataColumn column : metadataColumns) {
                    if (column == null || column.getLabel() == null || column.getLabel().isBlank()) {
                        continue;
                    }
                    String columnType = column.getTalendType();
                    if (columnType == null || columnType.isBlank()) {
                        columnType = "id_String";
                    }
                    columns.add(new MetadataColumnExample(column.getLabel(), columnType));
                }
            }

            String metadataName = metadataTable.getTableName();
            if (metadataName == null || metadataName.isBlank()) {
                metadataName = connector.toLowerCase(Locale.ROOT);
            }

            metadataExamples.add(new MetadataExample(metadataName, connector, columns));
        }

        metadataExamples.sort(Comparator.comparing(MetadataExample::getName)
                .thenComparing(MetadataExample::getConnector));
        return metadataExamples;
    }

    /**
     * Extracts parameters from Nodes
     *
     * @param node the node to read parameters from
     * @return list of parameter information structures
     */
    private List<ParameterInfo> extractParameters(final Node node) {
        // A null parameter list gives an empty list rather than failing the whole build.
        List<? extends IElementParameter> elementParameters = node.getElementParameters();
        if (elementParameters == null) {
            return Collections.emptyList();
        }

        List<ParameterInfo> results = new ArrayList<>(elementParameters.size());
        for (IElementParameter param : elementParameters) {
            if (!isIncludedParameter(param)) {
                continue;
            }

            results.add(toParameterInfo(param));
        }

        // Keep non-internal params first, and internal last.
        List<ParameterInfo> nonInternal = new ArrayList<>();
        // Each group is sorted by name, so the output order does not depend on the order of the
        // node's parameters.
        List<ParameterInfo> internal = new ArrayList<>();
        for (ParameterInfo parameter : results) {
            if (parameter.isInternal()) {
                internal.add(parameter);
            } else {
                nonInternal.add(parameter);
            }
        }

        nonInternal.sort(Comparator.comparing(ParameterInfo::getName));
        internal.sort(Comparator.comparing(ParameterInfo::getName));
        nonInternal.addAll(internal);
        return nonInternal;
    }

    /**
     * Converts IElementParameter to structure surfaced by this service
     *
     * @param param the parameter to convert
     * @return parameter information
     */
    private ParameterInfo toParameterInfo(final IElementParameter param) {
        // The default value is computed first because normalizeParameterType may infer the type
        // from it. For a TABLE type, each list item is cast to IElementParameter and converted
        // recursively into a column. Otherwise each non-null item becomes an option, and its
        // display name is kept as a label only when it adds information.
        EParameterFieldType paramFieldType = param.getFieldType();
        String fieldType = paramFieldType != null ? paramFieldType.name() : "UNKNOWN";
        String defaultValue = asScalarDefaultValue(param.getValue());
        String normalizedType = normalizeParameterType(paramFieldType, defaultValue, param.getListItemsValue());
        String category = param.getCategory() != null
                ? param.getCategory().name()
                : null;
        final List<ParameterOption> options = new LinkedList<>();
        final List<ParameterInfo> columns = new LinkedList<>();
        Object[] listValues = param.getListItemsValue();
        String[] listDisplayNames = param.getListItemsDisplayName();
        if (listValues != null && listValues.length > 0) {
            for (int i = 0; i < listValues.length; i++) {
                Object v = listValues[i];
                if (v != null) {
                    if ("TABLE".equals(normalizedType)) {
                        columns.add(toParameterInfo((IElementParameter) v));
                    } else {
                        String value = String.valueOf(v);
                        String label = null;
                        if (listDisplayNames != null && i < listDisplayNames.length) {
                            String display = listDisplayNames[i];
                            // The label stays null when the display name is missing, blank or
                            // equal to the value: value 'A1' shown as 'First' keeps 'First', while
                            // 'UTF-8' shown as 'UTF-8' keeps none.
                            if (display != null && !display.isBlank() && !display.equals(value)) {
                                label = display;
                            }
                        }
                        options.add(new ParameterOption(value, label));
                    }
                }
            }
        }

        // Computed from the same field type name that isIncludedParameter used, so parameters
        // admitted only for being internal keep that flag.
        boolean internal = isInternalParameter(param, fieldType);

        return new ParameterInfo(param.getName(), param.getDisplayName(), fieldType, normalizedType, category,
                defaultValue, param.isRequired(), options, columns,
                normalizeConstraintExpression(param.getShowIf()),
                normalizeConstraintExpression(param.getNotShowIf()), internal);
    }

    /**
     * Applies exclusions in order: unnamed parameters, never-documented or ignored names, excluded
     * field types, then the DOC category. Whatever remains is kept if its category is BASIC or
     * ADVANCED, and otherwise only if it is internal. A null field type is checked as 'UNKNOWN',
     * which none of the sets contains.
     */
    private boolean isIncludedParameter(final IElementParameter param) {
        if (param == null || param.getName() == null || param.getName().isBlank()) {
            return false;
        }

        if (NEVER_DOCUMENTED_PARAMETER_NAMES.contains(param.getName())) {
            return false;
        }

        if (IGNORED_PARAMETER_NAMES.contains(param.getName())) {
            return false;
        }

        String fieldTypeName = param.getFieldType() != null ? param.getFieldType().name() : "UNKNOWN";
        if (EXCLUDED_FIELD_TYPES.contains(fieldTypeName)) {
            return false;
        }

        // Checked before the internal test, so a DOC parameter is dropped even if its name or
        // field type marks it internal.
        if (param.getCategory() == EComponentCategory.DOC) {
            return false;
        }

        EComponentCategory category = param.getCategory();
        if (EXPOSED_CATEGORIES.contains(category)) {
            return true;
        }

        return isInternalParameter(param, fieldTypeName);
    }

    /**
     * COMPONENT_LIST is checked first, so it is never internal even when its name is listed. For
     * other parameters, either an internal field type or an internal name is enough.
     */
    private boolean isInternalParameter(final IElementParameter param, final String fieldTypeName) {
        if ("COMPONENT_LIST".equals(fieldTypeName)) {
            return false;
        }
        if (INTERNAL_FIELD_TYPES.contains(fieldTypeName)) {
            return true;
        }
        if (INTERNAL_PARAMETER_NAMES.contains(param.getName())) {
            return true;
        }
        return false;
    }

    /**
     * Maps field types to PASSWORD, CODE, ENUM, BOOLEAN, SCHEMA, TABLE or STRING. A null or
     * unlisted type is inferred from the default value, so an unlisted type defaulting to '100'
     * becomes INTEGER and one defaulting to 'true' becomes BOOLEAN.
     */
    private String normalizeParameterType(final EParameterFieldType fieldType, final String defaultValue,
            final Object[] listValues) {
        if (fieldType == null) {
            return inferTypeFromDefaultValue(defaultValue, "STRING");
        }

        switch (fieldType) {
        case PASSWORD:
        case LICENSEKEY:
            return "PASSWORD";
        case MEMO_SQL:
        case MEMO_DSQL:
        case MEMO_JAVA:
        case MEMO_EDITOR_JAVA:
        case MEMO_IMPORT:
        case MEMO_EDITOR_IMPORT:
        case COMMAND:
        case JAVA_COMMAND:
            return "CODE";
        case CLOSED_LIST:
        case OPENED_LIST:
        case PREV_COLUMN_LIST:
        case ENCODING_TYPE:
        case DBTYPE_LIST:
        case LANGUAGE_CLOSED_LIST:
            return "ENUM";
        case CHECK:
        case RADIO:
            return "BOOLEAN";
        case SCHEMA_TYPE:
        case SAP_SCHEMA_TYPE:
        case SCHEMA_REFERENCE:
        case TACOKIT_INPUT_SCHEMA:
        case TACOKIT_GUESS_SCHEMA:
            return "SCHEMA";
        case TABLE:
        case TREE_TABLE:
        case JSON_TABLE:
        case TACOKIT_SUGGESTABLE_TABLE:
        case TACOKIT_TABLE:
            return "TABLE";
        case COLOR:
            return "STRING";
        default:
            return inferTypeFromDefaultValue(defaultValue, "STRING");
        }
    }

    /**
     * Checks the boolean words first, then the integer and decimal patterns, on the trimmed,
     * lower-cased value. ' True ' gives BOOLEAN, '-3' INTEGER, '2.5' NUMBER and 'abc' the
     * fallback. A quoted number such as "10" with its quotes also falls back, because the quotes
     * stay in place.
     */
    private String inferTypeFromDefaultValue(final String defaultValue, final String fallbackType) {
        if (defaultValue == null || defaultValue.isBlank()) {
            return fallbackType;
        }

        String normalized = defaultValue.trim().toLowerCase(Locale.ROOT);
        if ("true".equals(normalized) || "false".equals(normalized)) {
            return "BOOLEAN";
        }

        if (INTEGER_PATTERN.matcher(normalized).matches()) {
            return "INTEGER";
        }

        if (DECIMAL_PATTERN.matcher(normalized).matches()) {
            return "NUMBER";
        }

        return fallbackType;
    }

    /**
     * Only numbers, booleans, character sequences and characters become a default string. Any
     * other object yields null, so such parameters report no default and get the fallback type.
     */
    private String asScalarDefaultValue(final Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof CharSequence
                || value instanceof Character) {
            return String.valueOf(value);
        }
        return null;
    }

    /**
     * Trims show-if and not-show-if expressions and stores empty ones as null.
     */
    private String normalizeConstraintExpression(final String expression) {
        if (expression == null) {
            return null;
        }

        String trimmed = expression.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Any connector with a non-zero maximum, including a negative one, counts for that side. Only
     * outputs gives INPUT, only inputs gives OUTPUT, and both or neither give PROCESSOR.
     */
    private String inferComponentType(final List<ConnectorInfo> connectors) {
        boolean hasInput = connectors.stream().anyMatch(c -> c.getMaxInput() != 0);
        boolean hasOutput = connectors.stream().anyMatch(c -> c.getMaxOutput() != 0);

        if (!hasInput && hasOutput) {
            return "INPUT";
        }
        if (hasInput && !hasOutput) {
            return "OUTPUT";
        }
        return "PROCESSOR";
    }

    /**
     * Returns FLOW for the exact name 'tMap'. Otherwise it returns the upper-cased default of the
     * first schema-typed parameter, or BUILT_IN when that default is blank. With no schema
     * parameter it returns FLOW if any connector exists and UNKNOWN otherwise.
     */
    private String inferSchemaMode(final List<ParameterInfo> parameters, final List<ConnectorInfo> connectors,
            final String componentName) {
        if ("tMap".equals(componentName)) {
            return "FLOW";
        }

        for (ParameterInfo p : parameters) {
            if ("SCHEMA".equals(p.getNormalizedType()) || "SCHEMA_TYPE".equals(p.getFieldType())) {
                if (p.getDefaultValue() != null && !p.getDefaultValue().isBlank()) {
                    return p.getDefaultValue().toUpperCase();
                }
                return "BUILT_IN";
            }
        }

        if (!connectors.isEmpty()) {
            return "FLOW";
        }

        return "UNKNOWN";
    }

    /**
     * Non-data connectors get no direction. For a data-like connector, capacity only on the output
     * side gives OUTPUT and only on the input side gives INPUT, so max input 0 and max output 1
     * gives OUTPUT. Capacity on both sides or on neither gives null.
     */
    private String inferConnectorDirection(final String type, final EConnectionType connectionType, final int minInput,
            final int maxInput, final int minOutput, final int maxOutput) {
        if (!isDataLikeConnector(type, connectionType)) {
            return null;
        }
        if (maxInput == 0 && maxOutput != 0) {
            return "OUTPUT";
        }
        if (maxOutput == 0 && maxInput != 0) {
            return "INPUT";
        }
        if (maxInput != 0 && maxOutput != 0) {
            if (minInput > 0 || minOutput > 0) {
                return null;
            }
            return null;
        }
        return null;
    }

    /**
     * Base schema ' flow ' gives 'FLOW'. With a blank base schema, connection type name 'x' gives
     * 'X', and with neither the result is UNKNOWN.
     */
    private String normalizeSchemaFamily(final String baseSchema, final String fallbackConnectionType) {
        if (baseSchema != null && !baseSchema.isBlank()) {
            return baseSchema.trim().toUpperCase(Locale.ROOT);
        }
        if (fallbackConnectionType != null && !fallbackConnectionType.isBlank()) {
            return fallbackConnectionType.toUpperCase(Locale.ROOT);
        }
        return "UNKNOWN";
    }

    /**
     * Returns the trimmed connector name, or null when it is missing or blank, which makes
     * extractMetadataExamples skip the table.
     */
    private String normalizeMetadataConnector(final String attachedConnector) {
        if (attachedConnector == null) {
            return null;
        }

        String normalized = attachedConnector.trim();
        return normalized.isEmpty() ? null : normalized;
    }

    /**
     * A runtime exception from the connector is reported as not built-in rather than passed on.
     */
    private boolean safeIsBuiltIn(final INodeConnector connector) {
        try {
            return connector.isBuiltIn();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * A runtime exception from the connector is reported as not multi-schema rather than passed
     * on.
     */
    private boolean safeIsMultiSchema(final INodeConnector connector) {
        try {
            return connector.isMultiSchema();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Main, reference and merge flows, rejects and the two table connection types count as data;
     * any other type returns false.
     */
    private boolean isDataConnector(final EConnectionType connectionType) {
        if (connectionType == EConnectionType.FLOW_MAIN) {
            return true;
        }
        if (connectionType == EConnectionType.FLOW_REF) {
            return true;
        }
        if (connectionType == EConnectionType.FLOW_MERGE) {
            return true;
        }
        if (connectionType == EConnectionType.REJECT) {
            return true;
        }
        if (connectionType == EConnectionType.TABLE) {
            return true;
        }
        if (connectionType == EConnectionType.TABLE_REF) {
            return true;
        }
        return false;
    }

    /**
     * A connector is data-like either by its connection type or by its resolved type name, so one
     * named FLOW, FILTER, REJECT or TABLE qualifies whatever its connection type.
     */
    private boolean isDataLikeConnector(final String type, final EConnectionType connectionType) {
        if (isDataConnector(connectionType)) {
            return true;
        }
        if ("FLOW".equals(type)) {
            return true;
        }
        if ("FILTER".equals(type)) {
            return true;
        }
        if ("REJECT".equals(type)) {
            return true;
        }
        if ("TABLE".equals(type)) {
            return true;
        }
        return false;
    }

    /**
     * Exports the listed trigger types unconditionally, and data-like connectors only when some
     * link bound is non-zero. A FLOW connector with all four bounds 0 is dropped, while one with
     * max output -1 is kept. Any other type, and a null or blank type, is dropped.
     */
    private boolean isConnectorExportable(final String type, final EConnectionType connectionType, final int minInput,
            final int maxInput, final int minOutput, final int maxOutput) {
        if (type == null || type.isBlank()) {
            return false;
        }
        if ("ITERATE".equals(type)) {
            return true;
        }
        if ("SUBJOB_OK".equals(type)) {
            return true;
        }
        if ("SUBJOB_ERROR".equals(type)) {
            return true;
        }
        if ("COMPONENT_OK".equals(type)) {
            return true;
        }
        if ("COMPONENT_ERROR".equals(type)) {
            return true;
        }
        if ("RUN_IF".equals(type)) {
            return true;
        }

        if (isDataLikeConnector(type, connectionType)) {
            if (minInput != 0 || maxInput != 0 || minOutput != 0 || maxOutput != 0) {
                return true;
            }
            return false;
        }

        return false;
    }

    /**
     * Used only when neither the connector nor its connection type supplies a name; anything other
     * than a reject or table type becomes FLOW.
     */
    private String normalizeConnectorType(final EConnectionType connectionType) {
        if (connectionType == EConnectionType.REJECT) {
            return "REJECT";
        }
        if (connectionType == EConnectionType.TABLE || connectionType == EConnectionType.TABLE_REF) {
            return "TABLE";
        }
        return "FLOW";
    }

    /**
     * Swaps a case-sensitive Input or Output suffix for Connection and keeps the result only if
     * the registry has it in the same palette, so 'tFooInput' gives 'tFooConnection'. Names
     * without either suffix, or that consist of the suffix alone, give null.
     */
    private String detectConnectionComponent(final String componentName, final String paletteType) {
        if (componentName == null) {
            return null;
        }

        String baseName = null;
        if (componentName.endsWith("Input")) {
            baseName = componentName.substring(0, componentName.length() - "Input".length());
        } else if (componentName.endsWith("Output")) {
            baseName = componentName.substring(0, componentName.length() - "Output".length());
        }

        if (baseName == null || baseName.isBlank()) {
            return null;
        }

        String candidate = baseName + "Connection";
        IComponent component = ComponentsFactoryProvider.getInstance().get(candidate, paletteType);
        return component != null ? candidate : null;
    }

    /**
     * Indexes parameters by name for fixed lookups; with duplicate names the last parameter wins.
     * Returns the direct example, followed by the existing-connection example when one applies. A
     * blank component name yields no examples.
     */
    private List<ComponentExample> generateExamples(final String componentName, final String connectionComponent,
            final List<ConnectorInfo> connectors, final List<ParameterInfo> parameters) {
        if (componentName == null || componentName.isBlank()) {
            return List.of();
        }

        Map<String, ParameterInfo> byName = new LinkedHashMap<>();
        for (ParameterInfo parameter : parameters) {
            byName.put(parameter.getName(), parameter);
        }

        List<ComponentExample> examples = new ArrayList<>();
        ComponentExample direct = buildDirectExample(componentName, connectors, parameters, byName);
        if (direct != null) {
            examples.add(direct);
        }

        ComponentExample existing = buildExistingConnectionExample(componentName, connectionComponent, connectors,
                parameters, byName);
        if (existing != null) {
            examples.add(existing);
        }

        return examples;
    }

    /**
     * Simulates the form with every non-internal parameter at its default. USE_EXISTING_CONNECTION
     * is set to 'false', and CONNECTION_TYPE and DB_VERSION are pinned to their defaults when
     * visible. The remaining visible parameters then each get at most one value: the memo snippet,
     * a mapped context variable, a context reference for passwords, the default for action
     * parameters, or a context reference for required strings.
     */
    private ComponentExample buildDirectExample(final String componentName, final List<ConnectorInfo> connectors,
            final List<ParameterInfo> parameters, final Map<String, ParameterInfo> byName) {
        Map<String, String> state = defaultState(parameters);
        List<ExampleParameter> assignments = new ArrayList<>();

        ParameterInfo useExisting = byName.get("USE_EXISTING_CONNECTION");
        if (isActive(useExisting, state)) {
            // The value keeps its single quotes, and isAlreadyAssigned stops the loop below from
            // assigning this name again.
            assignments.add(new ExampleParameter("USE_EXISTING_CONNECTION", "'false'", true));
        }

        ParameterInfo connectionType = byName.get("CONNECTION_TYPE");
        if (isActive(connectionType, state) && connectionType.getDefaultValue() != null
                && !connectionType.getDefaultValue().isBlank()) {
            assignments.add(new ExampleParameter("CONNECTION_TYPE", connectionType.getDefaultValue(), true));
        }

        ParameterInfo dbVersion = byName.get("DB_VERSION");
        if (isActive(dbVersion, state) && dbVersion.getDefaultValue() != null
                && !dbVersion.getDefaultValue().isBlank()) {
            assignments.add(new ExampleParameter("DB_VERSION", dbVersion.getDefaultValue(), true));
        }

        for (ParameterInfo parameter : parameters) {
            if (parameter.isInternal() || !isActive(parameter, state)) {
                continue;
            }
            if (isAlreadyAssigned(assignments, parameter.getName())) {
                continue;
            }

            ExampleParameter memoExample = buildMemoExampleParameter(parameter);
            if (memoExample != null) {
                assignments.add(memoExample);
                continue;
            }

            String value = CONNECTION_PARAMS_MAP.get(parameter.getName());
            if (value != null) {
                assignments.add(new ExampleParameter(parameter.getName(), value, true));
                continue;
            }

            // A password-typed parameter without a mapped name, such as API_KEY, becomes
            // context.api_key; PASS and PASSWORD were already handled by the map above.
            if ("PASSWORD".equals(parameter.getNormalizedType())) {
                assignments
                        .add(new ExampleParameter(parameter.getName(), "context." + parameter.getName().toLowerCase(Locale.ROOT), true));
                continue;
            }

            if (ACTION_PARAMS_SET.contains(parameter.getName()) && parameter.getDefaultValue() != null
                    && !parameter.getDefaultValue().isBlank()) {
                assignments.add(new ExampleParameter(parameter.getName(), parameter.getDefaultValue(), true));
                continue;
            }

            // Optional strings, and non-string types without a mapping, are left out of the
            // example.
            if (parameter.isRequired() && "STRING".equals(parameter.getNormalizedType())) {
                assignments
                        .add(new ExampleParameter(parameter.getName(), "context." + parameter.getName().toLowerCase(Locale.ROOT), true));
            }
        }

        // The label comes from the option matching CONNECTION_TYPE's default: default 'A' with
        // label 'Type A' gives 'Direct connection (Type A)'. With no match or no label, the
        // generic text stays.
        String description = "Default configuration";
        if (connectionType != null && connectionType.getDefaultValue() != null) {
            String label = resolveOptionLabel(connectionType, connectionType.getDefaultValue());
            if (label != null && !label.isBlank()) {
                description = "Direct connection (" + label + ")";
            }
        }

        ExampleNode node = new ExampleNode(componentName, assignments, buildExampleMetadata(componentName, connectors));
        return new ComponentExample(description, node);
    }

    /**
     * Produces an example only when a connection component was detected, USE_EXISTING_CONNECTION
     * is BOOLEAN, and a COMPONENT_LIST parameter's show-if mentions USE_EXISTING_CONNECTION. The
     * component list is set to the first instance name, such as 'tFooConnection_1'. Only memo and
     * action parameters are filled after that.
     */
    private ComponentExample buildExistingConnectionExample(final String componentName,
            final String connectionComponent, final List<ConnectorInfo> connectors, final List<ParameterInfo> parameters,
            final Map<String, ParameterInfo> byName) {
        if (connectionComponent == null || connectionComponent.isBlank()) {
            return null;
        }

        ParameterInfo useExisting = byName.get("USE_EXISTING_CONNECTION");
        if (useExisting == null || !"BOOLEAN".equals(useExisting.getNormalizedType())) {
            return null;
        }

        ParameterInfo componentList = findComponentListParameter(parameters);
        if (componentList == null || componentList.getShowIf() == null
                || !componentList.getShowIf().contains("USE_EXISTING_CONNECTION")) {
            return null;
        }

        Map<String, String> state = defaultState(parameters);
        // Overriding the state before the loop changes visibility: a parameter whose show-if is
        // USE_EXISTING_CONNECTION == 'true' now passes, while parameters shown only for 'false'
        // drop out.
        state.put("USE_EXISTING_CONNECTION", "true");

        List<ExampleParameter> assignments = new ArrayList<>();
        assignments.add(new ExampleParameter("USE_EXISTING_CONNECTION", "'true'", true));
        assignments.add(new ExampleParameter(componentList.getName(), connectionComponent + "_1", true));

        for (ParameterInfo parameter : parameters) {
            if (parameter.isInternal() || !isActive(parameter, state)) {
                continue;
            }
            if (isAlreadyAssigned(assignments, parameter.getName())) {
                continue;
            }

            ExampleParameter memoExample = buildMemoExampleParameter(parameter);
            if (memoExample != null) {
                assignments.add(memoExample);
                continue;
            }

            if (ACTION_PARAMS_SET.contains(parameter.getName()) && parameter.getDefaultValue() != null
                    && !parameter.getDefaultValue().isBlank()) {
                assignments.add(new ExampleParameter(parameter.getName(), parameter.getDefaultValue(), true));
            }
        }

        ExampleNode node = new ExampleNode(componentName, assignments, buildExampleMetadata(componentName, connectors));
        return new ComponentExample("Reuse existing " + connectionComponent, node);
    }

    /**
     * Builds the name-to-value map used for show-if evaluation from non-internal defaults with
     * outer quotes removed. Parameters without a scalar default are absent, so comparisons against
     * them see null.
     */
    private Map<String, String> defaultState(final List<ParameterInfo> parameters) {
        Map<String, String> state = new LinkedHashMap<>();
        for (ParameterInfo parameter : parameters) {
            if (parameter.isInternal()) {
                continue;
            }
            if (parameter.getDefaultValue() != null) {
                state.put(parameter.getName(), normalizeStateValue(parameter.getDefaultValue()));
            }
        }
        return state;
    }

    /**
     * Strips one pair of matching outer quotes after trimming, so ' "abc" ' becomes abc and 'true'
     * in single quotes becomes true. A lone or mismatched quote leaves the value unchanged.
     */
    private String normalizeStateValue(final String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim();
        if (normalized.length() >= 2 && normalized.startsWith("\"") && normalized.endsWith("\"")) {
            return normalized.substring(1, normalized.length() - 1);
        }
        if (normalized.length() >= 2 && normalized.startsWith("'") && normalized.endsWith("'")) {
            return normalized.substring(1, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Null and internal parameters are never active; any other parameter without a show-if
     * expression is always visible.
     */
    private boolean isActive(final ParameterInfo parameter, final Map<String, String> state) {
        if (parameter == null || parameter.isInternal()) {
            return false;
        }

        String showIf = parameter.getShowIf();
        if (showIf != null && !showIf.isBlank()) {
            return evaluateExpression(showIf, state);
        }

        return true;
    }

    /**
     * Splits on OR without regard to case, with whitespace required on both sides, so 'A==1 or
     * B==2' splits but 'A==1OR B==2' does not. OR binds looser than AND, and parentheses only wrap
     * single comparisons.
     */
    private boolean evaluateExpression(final String expression, final Map<String, String> state) {
        String[] orBlocks = expression.split("(?i)\\s+OR\\s+");
        if (orBlocks.length > 1) {
            for (String orBlock : orBlocks) {
                if (evaluateAndBlock(orBlock, state)) {
                    return true;
                }
            }
            return false;
        }

        return evaluateAndBlock(expression, state);
    }

    /**
     * Every AND term must hold; an expression without AND is a single term.
     */
    private boolean evaluateAndBlock(final String expression, final Map<String, String> state) {
        String[] andBlocks = expression.split("(?i)\\s+AND\\s+");
        for (String andBlock : andBlocks) {
            if (!evaluateComparison(andBlock, state)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Peels wrapping parentheses, then looks for '==' before '!='; a term with neither operator
     * counts as true. The left side is a state key and the right side is unquoted, so with
     * CONNECTION_TYPE=A, "CONNECTION_TYPE == 'A'" is true and "CONNECTION_TYPE != 'A'" is false. A
     * key missing from the state makes == false and != true.
     */
    private boolean evaluateComparison(final String expression, final Map<String, String> state) {
        String normalized = expression.trim();
        // The length check keeps '()' from being reduced to an empty string.
        while (normalized.startsWith("(") && normalized.endsWith(")") && normalized.length() > 2) {
            normalized = normalized.substring(1, normalized.length() - 1).trim();
        }

        String operator;
        int operatorIndex;
        if (normalized.contains("==")) {
            operator = "==";
            operatorIndex = normalized.indexOf("==");
        } else if (normalized.contains("!=")) {
            operator = "!=";
            operatorIndex = normalized.indexOf("!=");
        } else {
            return true;
        }

        String left = normalized.substring(0, operatorIndex).trim();
        String right = normalized.substring(operatorIndex + 2).trim();
        String expected = normalizeStateValue(right);
        String actual = state.get(left);
        boolean equals = expected != null && expected.equals(actual);
        return "==".equals(operator) ? equals : !equals;
    }

    /**
     * Returns the label of the first option whose value equals the given value exactly. Returns
     * null when nothing matches, or when the matched option has no separate label.
     */
    private String resolveOptionLabel(final ParameterInfo parameter, final String value) {
        if (parameter == null || value == null || parameter.getOptionItems().isEmpty()) {
            return null;
        }

        for (ParameterOption option : parameter.getOptionItems()) {
            if (value.equals(option.getValue())) {
                return option.getLabel();
            }
        }
        return null;
    }

    /**
     * Returns a snippet assignment for memo field types and null for all others, so callers fall
     * through to their remaining rules. It uses the four-argument ExampleParameter constructor,
     * unlike the other assignments.
     */
    private ExampleParameter buildMemoExampleParameter(final ParameterInfo parameter) {
        if (parameter == null || parameter.getFieldType() == null) {
            return null;
        }
        if (!MULTILINE_MEMO_FIELD_TYPES.contains(parameter.getFieldType())) {
            return null;
        }

        return new ExampleParameter(parameter.getName(), DEFAULT_MEMO_JAVA_SNIPPET, true, true);
    }

    /**
     * Linear scan by exact name; it keeps each parameter assigned at most once per example.
     */
    private boolean isAlreadyAssigned(final List<ExampleParameter> assignments, final String parameterName) {
        for (ExampleParameter assignment : assignments) {
            if (parameterName.equals(assignment.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first COMPONENT_LIST parameter in list order. Because such parameters are never
     * internal, this is the alphabetically first one in the sorted non-internal group.
     */
    private ParameterInfo findComponentListParameter(final List<ParameterInfo> parameters) {
        for (ParameterInfo parameter : parameters) {
            if ("COMPONENT_LIST".equals(parameter.getFieldType())) {
                return parameter;
            }
        }
        return null;
    }

    /**
     * When the component has a FLOW output, adds one fixed two-column schema, an integer id and a
     * string name of length 255, under the key '<component>_1', such as 'tFoo_1'. Otherwise it
     * returns an immutable empty map.
     */
    private Map<String, MetadataExample> buildExampleMetadata(final String componentName,
            final List<ConnectorInfo> connectors) {
        if (!hasFlowOutput(connectors)) {
            return Map.of();
        }

        List<MetadataColumnExample> columns = List.of(new MetadataColumnExample("id", "id_Integer", "INTEGER", null),
                new MetadataColumnExample("name", "id_String", "VARCHAR", Integer.valueOf(255)));

        MetadataExample example = new MetadataExample(componentName + "_1", "FLOW", columns);
        Map<String, MetadataExample> metadata = new LinkedHashMap<>();
        metadata.put(componentName + "_1", example);
        return metadata;
    }

    /**
     * Requires the type to be exactly 'FLOW' and a non-zero maximum output.
     */
    private boolean hasFlowOutput(final List<ConnectorInfo> connectors) {
        for (ConnectorInfo connector : connectors) {
            if ("FLOW".equals(connector.getType()) && connector.getMaxOutput() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pairs the registry component with the name shown to callers, which can differ by a leading
     * 't' as decided in resolveComponent.
     */
    private static final class ResolvedComponent {
        private final IComponent component;
        private final String exposedName;

        private ResolvedComponent(final IComponent component, final String exposedName) {
            this.component = component;
            this.exposedName = exposedName;
        }
    }
}
