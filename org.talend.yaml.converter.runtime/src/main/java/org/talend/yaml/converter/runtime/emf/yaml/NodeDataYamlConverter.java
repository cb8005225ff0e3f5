package org.talend.yaml.converter.runtime.emf.yaml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.talend.commons.runtime.model.emf.yaml.EmfYamlConverter;
import org.talend.commons.runtime.model.emf.yaml.EmfYamlFilter;
import org.talend.designer.core.model.utils.emf.talendfile.AbstractExternalData;
import org.talend.designer.core.model.utils.emf.talendfile.TalendFilePackage;

/**
 * Converts an {@link AbstractExternalData} EMF object to/from a platform-independent YAML
 * representation.
 *
 * <p>Component-specific handling is applied via the {@link NodeDataYamlExtension}
 * implementations held in the {@code extensions} list.</p>
 */
public class NodeDataYamlConverter {

    private static final String EMF_CLASS_KEY = "_emfClass";
    private static final String EMF_NS_URI_KEY = "_emfNsUri";

    private final EmfYamlConverter delegate;
    private final List<NodeDataYamlExtension> extensions;

    public NodeDataYamlConverter() {
        // Extensions run in this list's order in every phase. Their filters are fixed when the
        // delegate is built, so a new extension must be added here.
        this.extensions = List.of(
            new TXmlMapNodeDataHandler()
        );
        List<EmfYamlFilter> filters = new ArrayList<>();
        for (NodeDataYamlExtension ext : extensions) {
            filters.add(ext.emfFilter());
        }
        this.delegate = new EmfYamlConverter(filters);
    }

    /**
     * Serializes the given {@link AbstractExternalData} to a YAML string.
     *
     * @param nodeData the EMF object to serialize; must not be null
     * @return YAML string representation
     * @throws IllegalArgumentException if nodeData is null
     */
    public String toYaml(AbstractExternalData nodeData) {
        if (nodeData == null) {
            throw new IllegalArgumentException("nodeData must not be null");
        }
        Map<String, Object> map = new LinkedHashMap<>();
        // The class name and namespace URI are written first so they lead the YAML and let the
        // reverse path locate the EClass.
        map.put(EMF_CLASS_KEY, nodeData.eClass().getName());
        map.put(EMF_NS_URI_KEY, nodeData.eClass().getEPackage().getNsURI());
        // The generic output is merged after them, so any same-named keys it contains replace
        // these.
        map.putAll(EmfYamlConverter.loadYamlMap(delegate.toYaml(nodeData)));
        // Extensions run last, so they can add or replace any key, including the generic ones.
        for (NodeDataYamlExtension ext : extensions) {
            ext.augmentToYaml(nodeData, map);
        }
        return EmfYamlConverter.dumpYamlMap(map);
    }

    /**
     * Deserializes a YAML string to an {@link AbstractExternalData} EMF object.
     *
     * @param yaml YAML string produced by {@link #toYaml}
     * @return the EMF object, or null if yaml is null or blank
     */
    public AbstractExternalData fromYaml(String yaml) {
        if (yaml == null || yaml.isBlank()) {
            return null;
        }
        Map<String, Object> map = EmfYamlConverter.loadYamlMap(yaml);
        Map<NodeDataYamlExtension, Object> states = new LinkedHashMap<>();
        for (NodeDataYamlExtension ext : extensions) {
            // Every prepare step runs before the map is dumped again, so its edits reach the
            // generic conversion. States are kept per extension, null included, in list order.
            states.put(ext, ext.prepareFromYaml(map));
        }
        AbstractExternalData result = (AbstractExternalData)
            delegate.fromYaml(EmfYamlConverter.dumpYamlMap(map),
                TalendFilePackage.Literals.ABSTRACT_EXTERNAL_DATA);
        // If the generic conversion returns null, no restore step runs and the prepared states are
        // dropped.
        if (result != null) {
            for (Map.Entry<NodeDataYamlExtension, Object> e : states.entrySet()) {
                e.getKey().restoreFromYaml(result, e.getValue());
            }
        }
        return result;
    }
}
