// Stand-in for the studio host: a connector of a node, built from its component's CONNECTOR.
package org.talend.core.model.process;

/**
 * Connector of a node: its type and link limits.
 */
public interface INodeConnector {

    String getName();

    String getBaseSchema();

    EConnectionType getDefaultConnectionType();

    int getMinLinkInput();

    int getMaxLinkInput();

    int getMinLinkOutput();

    int getMaxLinkOutput();

    boolean isBuiltIn();

    boolean isMultiSchema();
}
