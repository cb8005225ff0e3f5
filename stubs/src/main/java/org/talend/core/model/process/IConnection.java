// Stand-in for the studio host: a link between two nodes of a job design.
package org.talend.core.model.process;

/**
 * A connection of a designer process.
 */
public interface IConnection extends IElement {

    String getUniqueName();

    String getConnectorName();

    EConnectionType getLineStyle();

    INode getSource();

    INode getTarget();

    void reconnect(INode newSource, INode newTarget, EConnectionType newLineStyle);
}
