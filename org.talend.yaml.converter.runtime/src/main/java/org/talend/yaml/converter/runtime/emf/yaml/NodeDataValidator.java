package org.talend.yaml.converter.runtime.emf.yaml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.talend.core.model.components.ComponentUtilities;
import org.talend.designer.core.model.utils.emf.talendfile.NodeType;
import org.talend.designer.core.model.utils.emf.talendfile.ProcessType;

/**
 * Validates that nodes with known component types have their nodeData properly
 * populated.
 *
 * <p>An error is reported when a node with a component type known to use nodeData
 * (tMap, tDBMap, tXmlMap, etc.) has no nodeData content. The error includes the
 * affected node identifier and component type.</p>
 */
public class NodeDataValidator {

    /**
     * Represents a validation error for a specific node.
     */
    public static class ValidationError {
        private final String nodeId;
        private final String componentName;
        private final String errorMessage;

        public ValidationError(String nodeId, String componentName, String errorMessage) {
            this.nodeId = nodeId;
            this.componentName = componentName;
            this.errorMessage = errorMessage;
        }

        public String getNodeId() { return nodeId; }
        public String getComponentName() { return componentName; }
        public String getErrorMessage() { return errorMessage; }

        @Override
        public String toString() {
            return String.format("Node %s [%s]: %s", nodeId, componentName, errorMessage);
        }
    }

    // List of component names that REQUIRE nodeData to be populated
    private static final List<String> COMPONENTS_REQUIRING_NODEDATA = List.of(
            "tMap",
            "tDBMap",
            "tXmlMap",
            "tMatchGroup",
            "tDataQualityRules"
    );

    /**
     * Validates a ProcessType for components that require nodeData serialization.
     *
     * @param process The ProcessType to validate
     * @return List of validation errors (empty if all required nodeData is present)
     */
    public List<ValidationError> validate(ProcessType process) {
        List<ValidationError> errors = new ArrayList<>();

        // A null process yields no errors, the same as a valid one.
        if (process == null) {
            return errors;
        }

        for (Object nodeObj : process.getNode()) {
            // Entries that are not NodeType are skipped without an error.
            if (!(nodeObj instanceof NodeType)) {
                continue;
            }
            NodeType node = (NodeType) nodeObj;
            validateNode(node, errors);
        }

        return errors;
    }

    /**
     * Validates a single node for nodeData completeness.
     *
     * @param node The NodeType to validate
     * @param errors List to accumulate validation errors
     */
    private void validateNode(NodeType node, List<ValidationError> errors) {
        // The unique name identifies the node in each error message.
        String nodeId = ComponentUtilities.getNodeUniqueName(node);
        String componentName = node.getComponentName();

        // Nodes with a null or blank component name never produce errors.
        if (componentName == null || componentName.isBlank()) {
            return; // Skip nodes without component name
        }

        // Check if this component requires nodeData
        if (!requiresNodeData(componentName)) {
            return; // This component type doesn't require nodeData
        }

        // Check if nodeData is present and populated
        Object nodeData = node.getNodeData();
        // Only a null value or an empty map is reported. Any other non-null value counts as
        // populated.
        if (nodeData == null) {
            errors.add(new ValidationError(nodeId, componentName,
                    "nodeData is missing but required for this component"));
            return;
        }

        // Verify nodeData has content when it is a map
        if (nodeData instanceof Map) {
            Map<?, ?> nodeDataMap = (Map<?, ?>) nodeData;
            if (nodeDataMap.isEmpty()) {
                errors.add(new ValidationError(nodeId, componentName,
                        "nodeData is empty but must contain data for this component"));
                return;
            }
        }
    }

    /**
     * Checks if a component type requires nodeData to be populated.
     *
     * @param componentName The component name to check
     * @return true if this component requires nodeData
     */
    private boolean requiresNodeData(String componentName) {
        if (componentName == null) {
            return false;
        }
        // The match ignores case, so "TMAP" is treated as "tMap". Names such as "tELTMap" are not
        // in the list and are never checked.
        return COMPONENTS_REQUIRING_NODEDATA.stream()
                .anyMatch(required -> required.equalsIgnoreCase(componentName));
    }

    /**
     * Get the list of components that require nodeData.
     *
     * @return List of component names requiring nodeData
     */
    public static List<String> getComponentsRequiringNodeData() {
        // The result is unmodifiable, so callers cannot change which components are checked.
        return List.copyOf(COMPONENTS_REQUIRING_NODEDATA);
    }

    /**
     * Generates a human-readable error report.
     *
     * @param errors List of validation errors
     * @return Formatted error report
     */
    public String generateReport(List<ValidationError> errors) {
        if (errors.isEmpty()) {
            return "nodeData validation passed - all required components have nodeData populated.";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("nodeData validation FAILED - found ").append(errors.size()).append(" error(s):\n\n");

        for (ValidationError error : errors) {
            // Each line uses ValidationError.toString: "Node id [component]: message".
            sb.append(String.format("• %s\n", error.toString()));
        }

        return sb.toString();
    }
}
