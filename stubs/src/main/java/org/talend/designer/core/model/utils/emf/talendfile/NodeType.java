// Stand-in for the studio host: a node of the job model.
package org.talend.designer.core.model.utils.emf.talendfile;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A component placed in a job, with its parameters, schemas and node data.
 */
public interface NodeType extends EObject {

    String getComponentName();

    EList<ElementParameterType> getElementParameter();

    /**
     * @return the component's own model, or null
     */
    AbstractExternalData getNodeData();
}
