package org.talend.yaml.converter.runtime.emf.yaml;

import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.talend.commons.runtime.model.emf.yaml.EmfYamlFilter;
import org.talend.designer.core.model.utils.emf.talendfile.AbstractExternalData;

/**
 * Contributes per-component-type handling of {@link AbstractExternalData} fields to
 * {@link NodeDataYamlConverter}: add a new component type by implementing this
 * interface and adding it to the converter's extensions list.
 */
interface NodeDataYamlExtension {

    /**
     * Returns the {@link EmfYamlFilter} that excludes this component's EMF-internal
     * fields from the generic EMF conversion. Filters from all registered extensions
     * are combined before constructing the {@link EmfYamlConverter}.
     */
    default EmfYamlFilter emfFilter() {
        // Returns false for every object and feature. An extension with no internal fields can
        // keep this default.
        return (obj, feature) -> false;
    }

    /**
     * Add extra YAML keys after the standard EMF serialization. No-op by default.
     *
     * @param nodeData the EMF object being serialised (cast to your specific type)
     * @param yaml     the mutable map that will be dumped to YAML
     */
    default void augmentToYaml(EObject nodeData, Map<String, Object> yaml) {
        // no-op by default
    }

    /**
     * Called before {@code EmfYamlConverter.fromYaml()}. May adjust the map or store
     * parsed YAML state. Return any data to pass to {@link #restoreFromYaml}.
     *
     * @return state to forward to {@link #restoreFromYaml}, or null
     */
    default Object prepareFromYaml(Map<String, Object> yaml) {
        // The converter stores this value even when it is null. It passes the value to
        // restoreFromYaml only if the generic conversion produced an object.
        return null;
    }

    /**
     * Called after {@code EmfYamlConverter.fromYaml()}. Reconstruct EMF structures
     * from the state returned by {@link #prepareFromYaml}.
     *
     * @param result the EMF object produced by the generic conversion
     * @param state  the value returned by {@link #prepareFromYaml}
     */
    default void restoreFromYaml(AbstractExternalData result, Object state) {
        // no-op by default
    }
}
