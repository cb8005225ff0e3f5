/*
 * Tags the node data of the tMatchGroup component with the MatchingData EMF class name and its
 * namespace URI. getComponentName names the component, and expandNodeDataForEmf adds both entries
 * to the map it receives.
 */
package org.talend.yaml.converter.runtime.dq;

import java.util.Map;

import org.talend.yaml.converter.runtime.emf.yaml.ComponentNodeDataHandler;

public class TMatchGroupNodeDataHandler implements ComponentNodeDataHandler {

    private static final String COMPONENT_NAME = "tMatchGroup";

    private static final String EMF_CLASS_KEY = "_emfClass";

    private static final String EMF_NS_URI_KEY = "_emfNsUri";

    private static final String MATCHING_DATA_CLASS_NAME = "MatchingData";

    private static final String TDQMATCHING_NS_URI = "http://www.talend.org/tdqmatching";

    @Override
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    @Override
    public void expandNodeDataForEmf(Map<String, Object> expandedNodeData) {
        // Existing entries under either key are overwritten, and nothing is returned, so the
        // caller sees the result only through the map it passed in.
        expandedNodeData.put(EMF_CLASS_KEY, MATCHING_DATA_CLASS_NAME);
        expandedNodeData.put(EMF_NS_URI_KEY, TDQMATCHING_NS_URI);
    }

}
