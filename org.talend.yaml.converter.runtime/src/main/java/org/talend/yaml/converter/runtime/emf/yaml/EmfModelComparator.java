package org.talend.yaml.converter.runtime.emf.yaml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.talend.designer.core.model.utils.emf.talendfile.ProcessType;

/**
 * Deep semantic comparison for EMF ProcessType models.
 *
 * Uses the EMF Reflection API to traverse the object graph feature by feature.
 */
public class EmfModelComparator {

    /**
     * Represents a field-level difference between two EMF models
     */
    public static class Difference {
        private final String path;        // navigation path, e.g. "root.node[0]"
        private final String feature;     // EMF feature name
        private final Object originalValue;
        private final Object convertedValue;

        public Difference(String path, String feature, Object originalValue, Object convertedValue) {
            this.path = path;
            this.feature = feature;
            this.originalValue = originalValue;
            this.convertedValue = convertedValue;
        }

        public String getPath() { return path; }
        public String getFeature() { return feature; }
        public Object getOriginalValue() { return originalValue; }
        public Object getConvertedValue() { return convertedValue; }

        @Override
        public String toString() {
            return String.format("Difference at %s.%s: original=%s, converted=%s",
                path, feature, format(originalValue), format(convertedValue));
        }

        /**
         * Collections show only their size and EObjects only their Java class, so toString stays
         * short for large graphs.
         */
        private static String format(Object value) {
            if (value == null) return "null";
            if (value instanceof String) return String.format("\"%s\"", value);
            if (value instanceof Collection) return String.format("Collection[size=%d]", ((Collection<?>) value).size());
            if (value instanceof EObject) return String.format("EObject[%s]", value.getClass().getSimpleName());
            return value.toString();
        }
    }

    /**
     * Compares two ProcessType EMF objects for semantic equality.
     *
     * @param original The original ProcessType from Java→YAML conversion
     * @param converted The converted ProcessType from YAML→Java conversion
     * @return true if objects are semantically equal
     */
    public boolean areEqual(ProcessType original, ProcessType converted) {
        // Two nulls count as equal and exactly one null as unequal, without walking either model.
        if (original == null && converted == null) return true;
        if (original == null || converted == null) return false;

        return getDifferences(original, converted).isEmpty();
    }

    /**
     * Returns all field-level differences between two ProcessType objects.
     *
     * @param original The original ProcessType from Java→YAML conversion
     * @param converted The converted ProcessType from YAML→Java conversion
     * @return List of differences, empty if objects are equal
     */
    public List<Difference> getDifferences(ProcessType original, ProcessType converted) {
        List<Difference> differences = new ArrayList<>();
        if (original == null || converted == null) {
            // This is a reference test, reached only when at least one side is null, so it records
            // a difference only when exactly one is null.
            if (original != converted) {
                differences.add(new Difference("root", "ProcessType", original, converted));
            }
            return differences;
        }

        compareEObjects(original, converted, "root", differences);
        return differences;
    }

    /**
     * Recursively compares two EObject instances using EMF Reflection API.
     *
     * @param original The original EObject
     * @param converted The converted EObject
     * @param path The current navigation path for error reporting
     * @param differences The list to accumulate differences
     */
    private void compareEObjects(EObject original, EObject converted, String path, List<Difference> differences) {
        // Different EClasses have different feature lists, so this subtree stops with a single
        // eClass difference.
        if (!original.eClass().equals(converted.eClass())) {
            differences.add(new Difference(path, "eClass", original.eClass(), converted.eClass()));
            return;
        }

        // Iterate all features of this EObject
        for (EStructuralFeature feature : original.eClass().getEAllStructuralFeatures()) {
            Object originalValue = original.eGet(feature);
            Object convertedValue = converted.eGet(feature);

            compareFeatureValues(originalValue, convertedValue, path, feature.getName(), differences);
        }
    }

    /**
     * Compares two feature values (which could be primitives, collections, or EObjects).
     *
     * @param originalValue Feature value from original object
     * @param convertedValue Feature value from converted object
     * @param path Current navigation path
     * @param featureName Name of the feature being compared
     * @param differences Accumulator for differences
     */
    private void compareFeatureValues(Object originalValue, Object convertedValue, String path,
                                     String featureName, List<Difference> differences) {
        // Both null
        if (originalValue == null && convertedValue == null) {
            return;
        }

        // One is null
        if (originalValue == null || convertedValue == null) {
            // The difference is recorded on the parent path. Only nested EObjects extend the path,
            // such as "root.node[0]".
            differences.add(new Difference(path, featureName, originalValue, convertedValue));
            return;
        }

        // Both are collections
        if (originalValue instanceof Collection && convertedValue instanceof Collection) {
            compareCollections((Collection<?>) originalValue, (Collection<?>) convertedValue,
                path, featureName, differences);
            return;
        }

        // Both are EObjects
        if (originalValue instanceof EObject && convertedValue instanceof EObject) {
            // A single-valued child reference extends the path without an index, such as
            // "root.screenshots".
            String childPath = path + "." + featureName;
            compareEObjects((EObject) originalValue, (EObject) convertedValue, childPath, differences);
            return;
        }

        // Primitive or type mismatch
        if (!Objects.equals(originalValue, convertedValue)) {
            differences.add(new Difference(path, featureName, originalValue, convertedValue));
        }
    }

    /**
     * Compares two collections by size and element equality.
     *
     * @param originalCol Original collection
     * @param convertedCol Converted collection
     * @param path Current navigation path
     * @param featureName Name of the feature
     * @param differences Accumulator for differences
     */
    private void compareCollections(Collection<?> originalCol, Collection<?> convertedCol,
                                   String path, String featureName, List<Difference> differences) {
        // Check size
        if (originalCol.size() != convertedCol.size()) {
            // A size mismatch ends the comparison of this feature, so no element differences are
            // reported for it.
            differences.add(new Difference(path, featureName + ".size()",
                originalCol.size(), convertedCol.size()));
            return;
        }

        // Compare each element
        List<?> originalList = new ArrayList<>(originalCol);
        // Elements are paired by position: the same elements in another order count as
        // differences. Copying to lists gives index access for any Collection.
        List<?> convertedList = new ArrayList<>(convertedCol);

        for (int i = 0; i < originalList.size(); i++) {
            Object originalElem = originalList.get(i);
            Object convertedElem = convertedList.get(i);

            if (originalElem instanceof EObject && convertedElem instanceof EObject) {
                // The third element of "node" at the root gives "root.node[2]".
                String itemPath = path + "." + featureName + "[" + i + "]";
                compareEObjects((EObject) originalElem, (EObject) convertedElem, itemPath, differences);
            } else {
                if (!Objects.equals(originalElem, convertedElem)) {
                    // A non-EObject element is named "feature[i]" on the parent path.
                    differences.add(new Difference(path, featureName + "[" + i + "]",
                        originalElem, convertedElem));
                }
            }
        }
    }

    /**
     * Generates a human-readable report of differences.
     *
     * @param differences List of differences
     * @return Formatted string report
     */
    public String generateReport(List<Difference> differences) {
        if (differences.isEmpty()) {
            return "No differences found - models are equal.";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Found ").append(differences.size()).append(" difference(s):\n\n");

        for (Difference diff : differences) {
            sb.append(String.format("Path: %s\n", diff.getPath()));
            sb.append(String.format("Field: %s\n", diff.getFeature()));
            sb.append(String.format("Original: %s\n", formatValue(diff.getOriginalValue())));
            sb.append(String.format("Converted: %s\n", formatValue(diff.getConvertedValue())));
            sb.append("\n");
        }

        return sb.toString();
    }

    private static String formatValue(Object value) {
        if (value == null) return "[null]";
        if (value instanceof String) return String.format("\"%s\"", value);
        if (value instanceof Collection) {
            Collection<?> col = (Collection<?>) value;
            return String.format("[Collection with %d elements]", col.size());
        }
        if (value instanceof EObject) {
            EObject eo = (EObject) value;
            // The report shows the EClass name, while Difference.toString shows the Java class
            // name.
            return String.format("[%s]", eo.eClass().getName());
        }
        return value.toString();
    }
}
