// Stand-in for the studio host: a component instance in a job design.
package org.talend.core.model.process;

import java.util.List;

import org.talend.core.model.components.IComponent;

/**
 * A node of a designer process.
 */
public interface INode extends IElement {

    String getUniqueName();

    IComponent getComponent();

    List<? extends INodeConnector> getListConnector();

    List<? extends IConnection> getIncomingConnections();

    List<? extends IConnection> getOutgoingConnections();

    /**
     * @return the start node of the subjob this node belongs to
     */
    INode getSubProcessStartNode(boolean withConditions);
}
