package org.talend.yaml.converter.runtime.emf.yaml;

import java.util.Map;

import org.talend.designer.core.model.utils.emf.talendfile.ProcessType;

/**
 * One per component family that needs nodeData conversion. Contributed by the
 * {@code org.talend.yaml.converter.runtime.componentNodeDataHandler} extension point.
 */
public interface ComponentNodeDataHandler {

    /**
     * Returns the {@code NodeType.componentName} this handler is responsible for
     * (case-insensitive match).
     */
    String getComponentName();

    /**
     * @return true if this handler manages nodeData for the given component name
     */
    default boolean supports(String componentName) {
        // The null check comes first, so a null name gives false instead of failing. The match
        // ignores case, so "TMAP" selects a handler named "tMap". getComponentName() must not
        // return null.
        return componentName != null && getComponentName().equalsIgnoreCase(componentName);
    }

    /**
     * Mutate the simplified process map in place before it is written as YAML.
     * The map's {@code "node"} key contains the node maps, each with a
     * {@code "nodeData"} sub-map.
     *
     * <p>No-op by default.
     *
     * @param processType   the process being converted
     * @param simplifiedMap the simplified process map root
     */
    default void beforeToYaml(ProcessType processType, Map<String, Object> simplifiedMap) {
        // no-op by default
    }

    /**
     * Called on the simplified map before the EMF objects are created from YAML.
     * The returned state is supplied back to {@link #afterFromYaml(ProcessType, Object)}.
     *
     * <p>No-op by default (returns null).</p>
     *
     * @param simplifiedMap the simplified map read from YAML
     * @return a state object that will be passed back to {@link #afterFromYaml}, or null
     */
    default Object beforeFromYaml(Map<String, Object> simplifiedMap) {
        // The default keeps no state. A handler that must carry data from this phase to
        // afterFromYaml overrides both methods.
        return null;
    }

    /**
     * Called after the EMF {@link ProcessType} has been built from YAML.
     *
     * <p>No-op by default.</p>
     *
     * @param process  the complete {@link ProcessType}
     * @param state    the value returned by {@link #beforeFromYaml}
     */
    default void afterFromYaml(ProcessType process, Object state) {
        // no-op by default
    }

    /**
     * Inject any EMF-required keys into the {@code expandedNodeData} map before it is
     * converted to an EMF object.
     *
     * <p>No-op by default.
     *
     * @param expandedNodeData mutable nodeData map; put required keys
     *                         ({@code _emfClass}, {@code _emfNsUri}) here
     */
    default void expandNodeDataForEmf(Map<String, Object> expandedNodeData) {
        // no-op by default
    }
}
