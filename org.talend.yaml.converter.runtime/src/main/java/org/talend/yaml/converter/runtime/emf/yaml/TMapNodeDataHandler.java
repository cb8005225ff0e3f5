package org.talend.yaml.converter.runtime.emf.yaml;

import java.util.Map;

/**
 * Handles tMap nodeData (MapperData).
 *
 * <p>This handler only implements {@code expandNodeDataForEmf} (YAML → EMF path).</p>
 */
class TMapNodeDataHandler implements ComponentNodeDataHandler {

    private static final String COMPONENT_NAME = "tMap";

    private static final String EMF_CLASS_KEY    = "_emfClass";
    private static final String EMF_NS_URI_KEY   = "_emfNsUri";
    private static final String MAPPER_DATA_CLASS_NAME = "MapperData";
    private static final String MAPPER_NS_URI    = "http://www.talend.org/mapper";

    @Override
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    // -----------------------------------------------------------------------
    // expandNodeDataForEmf: inject _emfClass / _emfNsUri needed by EMF
    // -----------------------------------------------------------------------

    /**
     * Injects {@code _emfClass} / {@code _emfNsUri} into the nodeData map so the
     * {@code MapperData} EClass can be located.
     */
    @Override
    public void expandNodeDataForEmf(Map<String, Object> expandedNodeData) {
        // Unlike the dbmap handler, no keys are renamed. Only the two locator keys are set,
        // overwriting any existing values. Matching uses the inherited case-insensitive "tMap"
        // check.
        expandedNodeData.put(EMF_CLASS_KEY,  MAPPER_DATA_CLASS_NAME);
        expandedNodeData.put(EMF_NS_URI_KEY, MAPPER_NS_URI);
    }

}
