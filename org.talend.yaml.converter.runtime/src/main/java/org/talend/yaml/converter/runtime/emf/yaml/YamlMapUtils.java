/*
 * Casts YAML-parsed values to maps or lists, failing fast with an IllegalArgumentException that
 * names the context and the offending value. It also turns scalar values into strings.
 */
package org.talend.yaml.converter.runtime.emf.yaml;

import java.util.List;
import java.util.Map;

/** Shared helper methods for navigating YAML-produced maps and lists. */
class YamlMapUtils {

    private YamlMapUtils() {}

    /**
     * Only the outer type is checked; key and value types stay unverified.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object value, String context) {
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Expected map for " + context + ", but got: " + value);
        }
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    static List<Object> asList(Object value, String context) {
        if (!(value instanceof List)) {
            throw new IllegalArgumentException("Expected list for " + context + ", but got: " + value);
        }
        return (List<Object>) value;
    }

    /**
     * Numbers and booleans become text, for example 42 becomes "42". Maps, lists and other types
     * give null, as a missing value does.
     */
    static String normalizeScalar(Object value) {
        if (value == null) return null;
        if (value instanceof String) return (String) value;
        if (value instanceof Number || value instanceof Boolean) return String.valueOf(value);
        return null;
    }
}
