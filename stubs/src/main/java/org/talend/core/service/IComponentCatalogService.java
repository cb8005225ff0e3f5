// Stand-in for the studio host: the service describing the components of the palettes.
package org.talend.core.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists and describes the components of a palette.
 */
public interface IComponentCatalogService {

    /**
     * @param paletteType the palette, e.g. DI
     * @return the components of the palette
     */
    List<ComponentSummary> listComponents(String paletteType);

    /**
     * @param componentName the component name
     * @param paletteType the palette, e.g. DI
     * @return the component description as YAML
     */
    String describeComponentYaml(String componentName, String paletteType);

    /**
     * Answers an unmodifiable copy of a list, empty for null.
     */
    private static <T> List<T> copyOf(List<? extends T> list) {
        if (list == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(new ArrayList<>(list));
    }

    /**
     * Name, family, display name and palette of a component.
     */
    final class ComponentSummary {

        private final String name;

        private final String family;

        private final String displayName;

        private final String paletteType;

        public ComponentSummary(String name, String family, String displayName, String paletteType) {
            this.name = name;
            this.family = family;
            this.displayName = displayName;
            this.paletteType = paletteType;
        }

        public String getName() {
            return name;
        }

        public String getFamily() {
            return family;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getPaletteType() {
            return paletteType;
        }
    }

    /**
     * Full description of a component: connectors, parameters and examples.
     */
    final class ComponentDescription {

        private final ComponentSummary summary;

        private final String connectionComponent;

        private final List<ConnectorInfo> connectors;

        private final List<ParameterInfo> parameters;

        private final List<ComponentExample> examples;

        /**
         * @param connectionComponent the sibling connection component, or null
         */
        public ComponentDescription(ComponentSummary summary, String connectionComponent,
                List<ConnectorInfo> connectors, List<ParameterInfo> parameters, List<ComponentExample> examples) {
            this.summary = summary;
            this.connectionComponent = connectionComponent;
            this.connectors = copyOf(connectors);
            this.parameters = copyOf(parameters);
            this.examples = copyOf(examples);
        }

        public ComponentSummary getSummary() {
            return summary;
        }

        public String getConnectionComponent() {
            return connectionComponent;
        }

        public List<ConnectorInfo> getConnectors() {
            return connectors;
        }

        public List<ParameterInfo> getParameters() {
            return parameters;
        }

        public List<ComponentExample> getExamples() {
            return examples;
        }
    }

    /**
     * A connector of a component with its link limits.
     */
    final class ConnectorInfo {

        private final String type;

        private final String connectionType;

        private final String schemaFamily;

        private final String direction;

        private final int minInput;

        private final int maxInput;

        private final int minOutput;

        private final int maxOutput;

        private final boolean builtIn;

        private final boolean multiSchema;

        /**
         * @param direction INPUT, OUTPUT or null
         */
        public ConnectorInfo(String type, String connectionType, String schemaFamily, String direction, int minInput,
                int maxInput, int minOutput, int maxOutput, boolean builtIn, boolean multiSchema) {
            this.type = type;
            this.connectionType = connectionType;
            this.schemaFamily = schemaFamily;
            this.direction = direction;
            this.minInput = minInput;
            this.maxInput = maxInput;
            this.minOutput = minOutput;
            this.maxOutput = maxOutput;
            this.builtIn = builtIn;
            this.multiSchema = multiSchema;
        }

        public String getType() {
            return type;
        }

        public String getConnectionType() {
            return connectionType;
        }

        public String getSchemaFamily() {
            return schemaFamily;
        }

        public String getDirection() {
            return direction;
        }

        public int getMinInput() {
            return minInput;
        }

        public int getMaxInput() {
            return maxInput;
        }

        public int getMinOutput() {
            return minOutput;
        }

        public int getMaxOutput() {
            return maxOutput;
        }

        public boolean isBuiltIn() {
            return builtIn;
        }

        public boolean isMultiSchema() {
            return multiSchema;
        }
    }

    /**
     * A parameter of a component. Table parameters carry their columns as parameters.
     */
    final class ParameterInfo {

        private final String name;

        private final String displayName;

        private final String fieldType;

        private final String normalizedType;

        private final String category;

        private final String defaultValue;

        private final boolean required;

        private final List<ParameterOption> optionItems;

        private final List<ParameterInfo> tableColumns;

        private final String showIf;

        private final String notShowIf;

        private final boolean internal;

        public ParameterInfo(String name, String displayName, String fieldType, String normalizedType,
                String category, String defaultValue, boolean required, List<ParameterOption> optionItems,
                List<ParameterInfo> tableColumns, String showIf, String notShowIf, boolean internal) {
            this.name = name;
            this.displayName = displayName;
            this.fieldType = fieldType;
            this.normalizedType = normalizedType;
            this.category = category;
            this.defaultValue = defaultValue;
            this.required = required;
            this.optionItems = copyOf(optionItems);
            this.tableColumns = copyOf(tableColumns);
            this.showIf = showIf;
            this.notShowIf = notShowIf;
            this.internal = internal;
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getFieldType() {
            return fieldType;
        }

        public String getNormalizedType() {
            return normalizedType;
        }

        public String getCategory() {
            return category;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        public boolean isRequired() {
            return required;
        }

        public List<ParameterOption> getOptionItems() {
            return optionItems;
        }

        public List<ParameterInfo> getTableColumns() {
            return tableColumns;
        }

        public String getShowIf() {
            return showIf;
        }

        public String getNotShowIf() {
            return notShowIf;
        }

        public boolean isInternal() {
            return internal;
        }
    }

    /**
     * One value of a list parameter, with its label when it differs from the value.
     */
    final class ParameterOption {

        private final String value;

        private final String label;

        public ParameterOption(String value, String label) {
            this.value = value;
            this.label = label;
        }

        public String getValue() {
            return value;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * A described example node.
     */
    final class ComponentExample {

        private final String description;

        private final ExampleNode node;

        public ComponentExample(String description, ExampleNode node) {
            this.description = description;
            this.node = node;
        }

        public String getDescription() {
            return description;
        }

        public ExampleNode getNode() {
            return node;
        }
    }

    /**
     * The node of an example: component, parameter values and metadata by name.
     */
    final class ExampleNode {

        private final String componentName;

        private final List<ExampleParameter> parameters;

        private final Map<String, MetadataExample> metadata;

        public ExampleNode(String componentName, List<ExampleParameter> parameters,
                Map<String, MetadataExample> metadata) {
            this.componentName = componentName;
            this.parameters = copyOf(parameters);
            this.metadata = metadata == null ? Collections.emptyMap()
                    : Collections.unmodifiableMap(new LinkedHashMap<>(metadata));
        }

        public String getComponentName() {
            return componentName;
        }

        public List<ExampleParameter> getParameters() {
            return parameters;
        }

        /**
         * @return the metadata in insertion order
         */
        public Map<String, MetadataExample> getMetadata() {
            return metadata;
        }
    }

    /**
     * A parameter value of an example. A raw value is already valid YAML; a multiline one is
     * written as a block.
     */
    final class ExampleParameter {

        private final String name;

        private final String value;

        private final boolean raw;

        private final boolean multiline;

        /**
         * Builds a single-line parameter.
         */
        public ExampleParameter(String name, String value, boolean raw) {
            this(name, value, raw, false);
        }

        public ExampleParameter(String name, String value, boolean raw, boolean multiline) {
            this.name = name;
            this.value = value;
            this.raw = raw;
            this.multiline = multiline;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public boolean isRaw() {
            return raw;
        }

        public boolean isMultiline() {
            return multiline;
        }
    }

    /**
     * A metadata table of an example: name, connector and columns.
     */
    final class MetadataExample {

        private final String name;

        private final String connector;

        private final List<MetadataColumnExample> columns;

        public MetadataExample(String name, String connector, List<MetadataColumnExample> columns) {
            this.name = name;
            this.connector = connector;
            this.columns = copyOf(columns);
        }

        public String getName() {
            return name;
        }

        public String getConnector() {
            return connector;
        }

        public List<MetadataColumnExample> getColumns() {
            return columns;
        }
    }

    /**
     * A column of an example metadata table.
     */
    final class MetadataColumnExample {

        private final String name;

        private final String type;

        private final String sourceType;

        private final Integer length;

        /**
         * Builds a column without source type and length.
         */
        public MetadataColumnExample(String name, String type) {
            this(name, type, null, null);
        }

        /**
         * @param sourceType the database type, or null
         * @param length the length, or null
         */
        public MetadataColumnExample(String name, String type, String sourceType, Integer length) {
            this.name = name;
            this.type = type;
            this.sourceType = sourceType;
            this.length = length;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getSourceType() {
            return sourceType;
        }

        public Integer getLength() {
            return length;
        }
    }
}
