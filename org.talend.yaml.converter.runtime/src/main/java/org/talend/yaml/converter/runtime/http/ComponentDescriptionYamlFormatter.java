/*
 * Renders a component description as YAML text, written by hand under a single "component"
 * mapping. The keys always come in this order: name, an optional connectionComponent, connectors,
 * supports, params and examples. toYaml drives the output. appendParameterInfo calls itself for
 * table columns, and appendExamples hands work to the parameter, block and metadata helpers.
 * Indentation is carried as literal space prefixes, so nesting only stays valid while those
 * prefixes agree across methods. Keys go through yamlKey and values through yamlScalar. Empty
 * collections are written as [] or {}, so every key keeps a value.
 */
package org.talend.yaml.converter.runtime.http;

import java.util.List;
import java.util.Map;

import org.talend.core.model.process.EParameterFieldType;
import org.talend.core.service.IComponentCatalogService.ComponentDescription;
import org.talend.core.service.IComponentCatalogService.ComponentExample;
import org.talend.core.service.IComponentCatalogService.ComponentSummary;
import org.talend.core.service.IComponentCatalogService.ConnectorInfo;
import org.talend.core.service.IComponentCatalogService.ExampleNode;
import org.talend.core.service.IComponentCatalogService.ExampleParameter;
import org.talend.core.service.IComponentCatalogService.MetadataColumnExample;
import org.talend.core.service.IComponentCatalogService.MetadataExample;
import org.talend.core.service.IComponentCatalogService.ParameterInfo;
import org.talend.core.service.IComponentCatalogService.ParameterOption;

public final class ComponentDescriptionYamlFormatter {

    /**
     * Only static helpers are offered, so instances are never created.
     */
    private ComponentDescriptionYamlFormatter() {
    }

    /**
     * Writes the supports section as an empty sequence.
     */
    public static String toYaml(ComponentDescription desc) {
        return toYaml(desc, List.of());
    }

    /**
     * Supports, connectors and parameters have isEmpty called on them directly, so they must be
     * non-null; examples may be null.
     */
    public static String toYaml(ComponentDescription desc, List<String> supports) {
        StringBuilder yaml = new StringBuilder(2048);
        ComponentSummary s = desc.getSummary();

        yaml.append("component:\n");
        yaml.append("  name: ").append(yamlScalar(s.getName())).append('\n');
        if (desc.getConnectionComponent() != null && !desc.getConnectionComponent().isBlank()) {
            yaml.append("  connectionComponent: ").append(yamlScalar(desc.getConnectionComponent())).append('\n');
        }

        yaml.append("  connectors:\n");
        List<ConnectorInfo> connectors = desc.getConnectors();
        if (!connectors.isEmpty()) {
            for (ConnectorInfo c : connectors) {
                yaml.append("    - type: ").append(yamlScalar(c.getType())).append('\n');
                String direction = c.getDirection();
                if (direction != null && !direction.isBlank()) {
                    yaml.append("      direction: ").append(yamlScalar(direction)).append('\n');
                }
                // Limits are written only for the FLOW, FILTER, REJECT and TABLE connector types;
                // other types get only type and direction.
                if (shouldWriteConnectorLimits(c)) {
                    appendMaxValue(yaml, "maxInput", c.getMaxInput());
                    appendMaxValue(yaml, "maxOutput", c.getMaxOutput());
                }
            }
        } else {
            // An empty flow sequence on the indented line keeps "connectors" present as an empty
            // list rather than a null value.
            yaml.append("    []\n");
        }

        yaml.append("  supports:\n");
        if (!supports.isEmpty()) {
            for (String support : supports) {
                yaml.append("    - ").append(yamlScalar(support)).append('\n');
            }
        } else {
            yaml.append("    []\n");
        }

        yaml.append("  params:\n");
        List<ParameterInfo> params = desc.getParameters();
        if (!params.isEmpty()) {
            for (ParameterInfo p : params) {
                // The key sits at four spaces, and appendParameterInfo writes its properties two
                // spaces deeper, at six.
                yaml.append("    ").append(yamlKey(p.getName())).append(":\n");
                appendParameterInfo(p, yaml, "    ");
            }
        } else {
            yaml.append("    {}\n");
        }
        appendExamples(yaml, desc.getExamples());

        return yaml.toString();
    }

    /**
     * The indent is that of the parameter's key, and every property goes two spaces deeper.
     * Internal parameters stop after the optional default, so required, category, fieldType,
     * showIf, options and columns are never written for them.
     */
    private static void appendParameterInfo(ParameterInfo p, StringBuilder yaml, String indent) {
        yaml.append(indent).append("  label: ").append(yamlScalar(p.getDisplayName())).append('\n');
        yaml.append(indent).append("  type: ").append(yamlScalar(p.getNormalizedType())).append('\n');

        if (p.getDefaultValue() != null && !p.getDefaultValue().isBlank()) {
            yaml.append(indent).append("  default: ").append(yamlScalar(p.getDefaultValue())).append('\n');
        }

        if (p.isInternal()) {
            yaml.append(indent).append("  internal: true\n");
            return;
        }

        yaml.append(indent).append("  required: ").append(p.isRequired()).append('\n');

        if (p.getCategory() != null && !p.getCategory().isBlank()) {
            yaml.append(indent).append("  category: ").append(yamlScalar(p.getCategory())).append('\n');
        }

        // A field type of "UNKNOWN" is treated like a missing one and left out.
        if (p.getFieldType() != null && !p.getFieldType().isBlank() && !"UNKNOWN".equals(p.getFieldType())) {
            yaml.append(indent).append("  fieldType: ").append(yamlScalar(p.getFieldType())).append('\n');
        }

        if (p.getShowIf() != null && !p.getShowIf().isBlank()) {
            yaml.append(indent).append("  showIf: ").append(yamlScalar(p.getShowIf())).append('\n');
        }

        boolean isDynamicOptions = EParameterFieldType.PREV_COLUMN_LIST.name().equals(p.getFieldType());
        boolean hasOptionItems = !p.getOptionItems().isEmpty();
        // The options key is written when the options are dynamic or when there are listed items.
        // In the dynamic case its value is an empty flow sequence followed by an explanatory YAML
        // comment.
        if (isDynamicOptions || hasOptionItems) {
            yaml.append(indent).append("  options: ");
            if (isDynamicOptions) {
                yaml.append("[] # options are dynamically populated at runtime: selectable values are "
                        + "all column names from this node's input metadata");
            }
            yaml.append("\n");
        }
        if (hasOptionItems) {
            for (ParameterOption option : p.getOptionItems()) {
                // Items are written as a sequence four spaces deeper than the parameter key, with
                // an optional label aligned under "value".
                yaml.append(indent).append("    - value: ").append(yamlScalar(option.getValue())).append('\n');
                if (option.getLabel() != null && !option.getLabel().isBlank()) {
                    yaml.append(indent).append("      label: ").append(yamlScalar(option.getLabel())).append('\n');
                }
            }
        }

        if (!p.getTableColumns().isEmpty()) {
            yaml.append(indent).append("  columns:\n");
            // With indent "    " (four spaces), newIndent is eight spaces. "- name:" sits at
            // eight, and the recursive call writes "  label:" at ten, which lines up with "name"
            // after the dash. Each column therefore reads as one sequence item.
            String newIndent = indent + "    ";
            for (ParameterInfo column : p.getTableColumns()) {
                yaml.append(newIndent).append("- name: ").append(yamlScalar(column.getName())).append('\n');
                appendParameterInfo(column, yaml, newIndent);
            }
        }
    }

    private static void appendExamples(StringBuilder yaml, List<ComponentExample> examples) {
        yaml.append("  examples:\n");
        if (examples == null || examples.isEmpty()) {
            yaml.append("    []\n");
            return;
        }
        for (ComponentExample example : examples) {
            yaml.append("    - description: ").append(yamlScalar(example.getDescription())).append('\n');
            ExampleNode node = example.getNode();
            yaml.append("      node:\n");
            yaml.append("        componentName: ").append(yamlScalar(node.getComponentName())).append('\n');
            yaml.append("        parameters:\n");
            if (!node.getParameters().isEmpty()) {
                for (ExampleParameter parameter : node.getParameters()) {
                    appendExampleParameter(yaml, parameter);
                }
            } else {
                // An empty mapping keeps "parameters" present when the example node has none.
                yaml.append("          {}\n");
            }
            appendExampleMetadata(yaml, node.getMetadata());
        }
    }

    private static void appendExampleParameter(StringBuilder yaml, ExampleParameter parameter) {
        yaml.append("          ").append(yamlKey(parameter.getName())).append(':');
        if (parameter.isMultiline()) {
            // "|2-" keeps line breaks inside the value and drops the final newline. The content
            // sits two spaces deeper than the key, stated so that a first line starting with
            // spaces keeps them.
            yaml.append(" |2-\n");
            appendIndentedBlock(yaml, parameter.getValue(), "            ");
        } else {
            yaml.append(' ').append(formatExampleValue(parameter)).append('\n');
        }
    }

    /**
     * A null value becomes ''. Raw values are inserted without quoting, so they must already be
     * valid YAML: raw true stays a boolean, while the non-raw form gives the string 'true'.
     */
    private static String formatExampleValue(ExampleParameter parameter) {
        if (parameter.getValue() == null) {
            return "''";
        }
        return parameter.isRaw() ? parameter.getValue() : yamlScalar(parameter.getValue());
    }

    private static void appendIndentedBlock(StringBuilder yaml, String value, String indent) {
        // Writes a single indented empty line, which parses to an empty string under the strip
        // indicator.
        if (value == null || value.isEmpty()) {
            yaml.append(indent).append('\n');
            return;
        }
        // CRLF and lone CR become LF first. The split limit of -1 keeps trailing empty strings, so
        // "a\n" gives the lines "a" and "", and the trailing empty line is then removed again by
        // "-" chomping.
        String normalized = value.replace("\r\n", "\n").replace('\r', '\n');
        for (String line : normalized.split("\n", -1)) {
            yaml.append(indent).append(line).append('\n');
        }
    }

    private static void appendExampleMetadata(StringBuilder yaml, Map<String, MetadataExample> metadata) {
        // Unlike parameters, empty or null metadata leaves out the whole "metadata" key.
        if (metadata == null || metadata.isEmpty()) {
            return;
        }
        yaml.append("        metadata:\n");
        for (Map.Entry<String, MetadataExample> entry : metadata.entrySet()) {
            MetadataExample metadataExample = entry.getValue();
            yaml.append("          ").append(yamlKey(entry.getKey())).append(":\n");
            yaml.append("            connector: ").append(yamlScalar(metadataExample.getConnector())).append('\n');
            yaml.append("            column:\n");
            List<MetadataColumnExample> columns = metadataExample.getColumns();
            if (columns.isEmpty()) {
                yaml.append("              []\n");
                // Skips the column loop for this entry after writing the empty list and moves to
                // the next metadata key.
                continue;
            }
            for (MetadataColumnExample column : columns) {
                yaml.append("              - name: ").append(yamlScalar(column.getName())).append('\n');
                yaml.append("                type: ").append(yamlScalar(column.getType())).append('\n');
                if (column.getSourceType() != null && !column.getSourceType().isBlank()) {
                    yaml.append("                sourceType: ").append(yamlScalar(column.getSourceType())).append('\n');
                }
                // Length is a nullable value here and is written as a bare number only when
                // present.
                if (column.getLength() != null) {
                    yaml.append("                length: ").append(column.getLength()).append('\n');
                }
            }
        }
    }

    private static boolean shouldWriteConnectorLimits(ConnectorInfo connector) {
        String type = connector.getType();
        if (type == null) {
            return false;
        }
        return "FLOW".equals(type) || "FILTER".equals(type) || "REJECT".equals(type) || "TABLE".equals(type);
    }

    /**
     * A negative limit means no limit: -1 gives "maxInput: unlimited", while 0 is written as
     * "maxInput: 0".
     */
    private static void appendMaxValue(StringBuilder yaml, String key, int value) {
        if (value < 0) {
            yaml.append("      ").append(key).append(": unlimited\n");
        } else {
            yaml.append("      ").append(key).append(": ").append(value).append('\n');
        }
    }

    private static String yamlKey(String value) {
        if (value == null || value.isBlank()) {
            return "''";
        }
        // Plain identifiers stay bare, e.g. FILE_NAME. Anything else, such as "my-param" or "1abc"
        // (starts with a digit), is single-quoted. Null or blank keys become ''.
        if (value.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            return value;
        }
        return yamlScalar(value);
    }

    private static String yamlScalar(String value) {
        if (value == null) {
            return "''";
        }
        // Single-quoted style needs only one escape, doubling the quote, so "it's" becomes
        // 'it''s'. A null value is written as ''. It would fold line breaks, so a value holding
        // one is double-quoted with escapes instead.
        if (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
            // Backslashes are doubled first, so the backslashes added for quotes and line breaks
            // are not doubled again. For example, a"b followed by a newline and c becomes
            // "a\"b\nc".
            return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
                    .replace("\r", "\\r") + "\"";
        }
        return "'" + value.replace("'", "''") + "'";
    }
}
