// Stand-in for the studio host: helpers on stored node models.
package org.talend.core.model.components;

import org.talend.designer.core.model.utils.emf.talendfile.ElementParameterType;
import org.talend.designer.core.model.utils.emf.talendfile.NodeType;

/**
 * Reads values from stored node models.
 */
public final class ComponentUtilities {

    /**
     * @return the value of the node's UNIQUE_NAME parameter, or null
     */
    public static String getNodeUniqueName(NodeType node) {
        for (Object parameter : node.getElementParameter()) {
            ElementParameterType elementParameter = (ElementParameterType) parameter;
            if ("UNIQUE_NAME".equals(elementParameter.getName())) {
                return elementParameter.getValue();
            }
        }
        return null;
    }
}
