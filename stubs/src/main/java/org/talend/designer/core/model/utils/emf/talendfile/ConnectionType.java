// Stand-in for the studio host: a connection of the job model.
package org.talend.designer.core.model.utils.emf.talendfile;

import org.eclipse.emf.ecore.EObject;

/**
 * A link between two nodes, named by their unique names.
 */
public interface ConnectionType extends EObject {

    String getConnectorName();

    /**
     * @return the id of the connection type (0 FLOW ... 24 REJECT)
     */
    int getLineStyle();

    boolean isSetLineStyle();

    String getSource();

    String getTarget();
}
