// Stand-in for the studio host: converts EMF models to YAML and back.
package org.talend.commons.runtime.model.emf.yaml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.Tag;

/**
 * Writes an EMF object as YAML and builds it back.
 *
 * <p>{@link #toYaml(EObject)} writes the features that are set, in class order, leaving out those a
 * filter matches: attributes as scalars, containments as nested maps and lists, and non-containment
 * references not at all. A contained object whose class is not the type of its reference starts
 * with {@code _emfClass} and {@code _emfNsUri}. {@link #fromYaml(String, EClass)} reverses this.</p>
 */
public class EmfYamlConverter {

    private static final String EMF_CLASS_KEY = "_emfClass";

    private static final String EMF_NS_URI_KEY = "_emfNsUri";

    private final List<EmfYamlFilter> filters;

    /**
     * @param filters features to leave out of {@link #toYaml(EObject)}; null means none
     */
    public EmfYamlConverter(List<EmfYamlFilter> filters) {
        this.filters = filters == null ? List.of() : List.copyOf(filters);
    }

    /**
     * @return the YAML of the object's set features
     * @throws IllegalArgumentException if the object is null
     */
    public String toYaml(EObject object) {
        if (object == null) {
            throw new IllegalArgumentException("object must not be null");
        }
        return dumpYamlMap(toMap(object, null));
    }

    /**
     * Builds an object of {@code type}, or of the subclass named by {@code _emfClass} /
     * {@code _emfNsUri}, from YAML.
     *
     * @return the object, or null if the YAML is null or blank
     * @throws IllegalArgumentException on a key that names no feature, a class that cannot be
     *                                  found or made, or a value of the wrong shape
     */
    public EObject fromYaml(String yaml, EClass type) {
        if (yaml == null || yaml.isBlank()) {
            return null;
        }
        return fromMap(loadYamlMap(yaml), type);
    }

    /**
     * @return the YAML's root map, ordered and mutable, with text keys; empty for blank text
     * @throws IllegalArgumentException if the text is no YAML or its root is not a map
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> loadYamlMap(String yaml) {
        if (yaml == null || yaml.isBlank()) {
            return new LinkedHashMap<>();
        }
        LoaderOptions options = new LoaderOptions();
        options.setCodePointLimit(Integer.MAX_VALUE);
        Object root;
        try {
            root = new Yaml(new TextDatesConstructor(options)).load(yaml);
        } catch (YAMLException e) {
            throw new IllegalArgumentException("Invalid YAML: " + e.getMessage(), e);
        }
        if (root == null) {
            return new LinkedHashMap<>();
        }
        if (!(root instanceof Map)) {
            throw new IllegalArgumentException("YAML root must be a map, but got: " + root.getClass().getSimpleName());
        }
        return (Map<String, Object>) copy(root, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    /**
     * @return the map as block-style YAML, keys in map order
     */
    public static String dumpYamlMap(Map<String, ?> map) {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setIndicatorIndent(2);
        options.setIndentWithIndicator(true);
        options.setSplitLines(false);
        options.setAllowUnicode(true);
        return new Yaml(options).dump(map == null ? Map.of() : map);
    }

    private Map<String, Object> toMap(EObject object, EClass referenceType) {
        Map<String, Object> map = new LinkedHashMap<>();
        EClass eClass = object.eClass();
        if (referenceType != null && eClass != referenceType) {
            map.put(EMF_CLASS_KEY, eClass.getName());
            map.put(EMF_NS_URI_KEY, eClass.getEPackage().getNsURI());
        }
        for (EStructuralFeature feature : eClass.getEAllStructuralFeatures()) {
            if (feature.isTransient() || feature.isDerived() || !object.eIsSet(feature) || isFiltered(object, feature)) {
                continue;
            }
            Object value = object.eGet(feature);
            if (feature instanceof EReference reference) {
                if (!reference.isContainment()) {
                    continue;
                }
                if (reference.isMany()) {
                    List<Object> children = new ArrayList<>();
                    for (Object child : (List<?>) value) {
                        children.add(toMap((EObject) child, reference.getEReferenceType()));
                    }
                    map.put(feature.getName(), children);
                } else {
                    map.put(feature.getName(), value == null ? null : toMap((EObject) value, reference.getEReferenceType()));
                }
            } else if (feature.isMany()) {
                List<Object> values = new ArrayList<>();
                for (Object item : (List<?>) value) {
                    values.add(toScalar((EAttribute) feature, item));
                }
                map.put(feature.getName(), values);
            } else {
                map.put(feature.getName(), toScalar((EAttribute) feature, value));
            }
        }
        return map;
    }

    private boolean isFiltered(EObject object, EStructuralFeature feature) {
        for (EmfYamlFilter filter : filters) {
            if (filter.matches(object, feature)) {
                return true;
            }
        }
        return false;
    }

    private static Object toScalar(EAttribute attribute, Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Number) {
            return value;
        }
        return EcoreUtil.convertToString(attribute.getEAttributeType(), value);
    }

    private EObject fromMap(Map<?, ?> map, EClass type) {
        EClass eClass = resolveClass(map, type);
        EObject object = EcoreUtil.create(eClass);
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (EMF_CLASS_KEY.equals(key) || EMF_NS_URI_KEY.equals(key)) {
                continue;
            }
            EStructuralFeature feature = eClass.getEStructuralFeature(key);
            if (feature == null) {
                throw new IllegalArgumentException("Unknown key '" + key + "' for class " + eClass.getName());
            }
            setFeature(object, feature, entry.getValue());
        }
        return object;
    }

    private static EClass resolveClass(Map<?, ?> map, EClass type) {
        Object className = map.get(EMF_CLASS_KEY);
        EClass eClass = type;
        if (className != null) {
            Object nsUri = map.get(EMF_NS_URI_KEY);
            EPackage ePackage = nsUri == null ? type.getEPackage()
                    : EPackage.Registry.INSTANCE.getEPackage(String.valueOf(nsUri));
            if (ePackage == null) {
                throw new IllegalArgumentException("Unknown " + EMF_NS_URI_KEY + " '" + nsUri + "'");
            }
            EClassifier classifier = ePackage.getEClassifier(String.valueOf(className));
            if (!(classifier instanceof EClass)) {
                throw new IllegalArgumentException("Unknown " + EMF_CLASS_KEY + " '" + className + "' in "
                        + ePackage.getNsURI());
            }
            eClass = (EClass) classifier;
            if (type != EcorePackage.Literals.EOBJECT && !type.isSuperTypeOf(eClass)) {
                throw new IllegalArgumentException("Class " + eClass.getName() + " is not a " + type.getName());
            }
        }
        if (eClass.isAbstract() || eClass.isInterface()) {
            throw new IllegalArgumentException("Class " + eClass.getName()
                    + " is abstract; give the concrete class in " + EMF_CLASS_KEY);
        }
        return eClass;
    }

    @SuppressWarnings("unchecked")
    private void setFeature(EObject object, EStructuralFeature feature, Object value) {
        String where = "'" + feature.getName() + "' of class " + object.eClass().getName();
        if (feature instanceof EReference reference) {
            if (!reference.isContainment()) {
                throw new IllegalArgumentException("Reference " + where + " cannot be read from YAML");
            }
            if (value == null) {
                return;
            }
            if (reference.isMany()) {
                if (!(value instanceof List)) {
                    throw new IllegalArgumentException("Expected a list for " + where + ", but got: " + value);
                }
                EList<EObject> children = (EList<EObject>) object.eGet(reference);
                for (Object child : (List<?>) value) {
                    children.add(fromMap(asMap(child, where), reference.getEReferenceType()));
                }
            } else {
                object.eSet(reference, fromMap(asMap(value, where), reference.getEReferenceType()));
            }
            return;
        }
        EDataType type = ((EAttribute) feature).getEAttributeType();
        if (feature.isMany()) {
            if (!(value instanceof List)) {
                throw new IllegalArgumentException("Expected a list for " + where + ", but got: " + value);
            }
            EList<Object> values = (EList<Object>) object.eGet(feature);
            for (Object item : (List<?>) value) {
                values.add(toValue(type, item, where));
            }
        } else if (value == null && type.getInstanceClass() != null && type.getInstanceClass().isPrimitive()) {
            object.eSet(feature, feature.getDefaultValue());
        } else {
            object.eSet(feature, toValue(type, value, where));
        }
    }

    private static Map<?, ?> asMap(Object value, String where) {
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Expected a map for " + where + ", but got: " + value);
        }
        return (Map<?, ?>) value;
    }

    /**
     * Converts a YAML scalar to the attribute's type; numbers and booleans become text for text
     * attributes.
     */
    private static Object toValue(EDataType type, Object value, String where) {
        if (value == null) {
            return null;
        }
        if (value instanceof Map || value instanceof List) {
            throw new IllegalArgumentException("Expected a scalar for " + where + ", but got: " + value);
        }
        Class<?> instanceClass = type.getInstanceClass();
        if (instanceClass == String.class) {
            return String.valueOf(value);
        }
        if (instanceClass != null && wrapper(instanceClass).isInstance(value)) {
            return value;
        }
        try {
            return EcoreUtil.createFromString(type, String.valueOf(value).trim());
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid value '" + value + "' for " + where, e);
        }
    }

    private static Class<?> wrapper(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == short.class) {
            return Short.class;
        }
        if (type == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }

    /**
     * Copies the loaded tree into ordered, mutable maps with text keys.
     */
    private static Object copy(Object value, Set<Object> path) {
        if (!(value instanceof Map) && !(value instanceof List)) {
            return value;
        }
        if (!path.add(value)) {
            throw new IllegalArgumentException("Recursive YAML structures are not supported");
        }
        Object result;
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), copy(entry.getValue(), path));
            }
            result = map;
        } else {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(copy(item, path));
            }
            result = list;
        }
        path.remove(value);
        return result;
    }

    /**
     * Reads date-like scalars as text, so a value such as 2024-01-31 keeps its spelling.
     */
    private static final class TextDatesConstructor extends SafeConstructor {

        TextDatesConstructor(LoaderOptions options) {
            super(options);
            yamlConstructors.put(Tag.TIMESTAMP, new ConstructYamlStr());
        }
    }
}
