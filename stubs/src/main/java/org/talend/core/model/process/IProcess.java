// Stand-in for the studio host: a job design.
package org.talend.core.model.process;

import java.util.List;

/**
 * A job design: its nodes and connections.
 */
public interface IProcess extends IElement {

    String getId();

    List<? extends INode> getGraphicalNodes();

    ProcessConnections getConnections();
}
