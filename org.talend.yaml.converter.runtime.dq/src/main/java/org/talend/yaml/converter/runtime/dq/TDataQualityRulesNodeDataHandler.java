/*
 * Tags the node data of the tDataQualityRules component with a fixed EMF class name and namespace
 * URI. getComponentName reports which component it serves, and expandNodeDataForEmf writes both
 * values into the map the caller passes.
 */
package org.talend.yaml.converter.runtime.dq;

import java.util.Map;

import org.talend.yaml.converter.runtime.emf.yaml.ComponentNodeDataHandler;

public class TDataQualityRulesNodeDataHandler implements ComponentNodeDataHandler {

    private static final String COMPONENT_NAME = "tDataQualityRules";

    private static final String EMF_CLASS_KEY = "_emfClass";

    private static final String EMF_NS_URI_KEY = "_emfNsUri";

    private static final String DQ_RULE_DATA_CLASS_NAME = "DqRuleData";

    private static final String DQ_RULE_MODEL_NS_URI = "http://www.talend.org/dqrulemodel";

    @Override
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    @Override
    public void expandNodeDataForEmf(Map<String, Object> expandedNodeData) {
        // Map.put replaces any value already stored under these keys, and the caller's map is
        // changed in place.
        expandedNodeData.put(EMF_CLASS_KEY, DQ_RULE_DATA_CLASS_NAME);
        expandedNodeData.put(EMF_NS_URI_KEY, DQ_RULE_MODEL_NS_URI);
    }

}
