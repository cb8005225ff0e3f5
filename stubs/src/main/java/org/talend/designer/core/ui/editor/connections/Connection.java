// Stand-in for the studio host: a link between two nodes of a designer process.
package org.talend.designer.core.ui.editor.connections;

import java.util.ArrayList;
import java.util.List;

import org.talend.core.model.process.EConnectionType;
import org.talend.core.model.process.IConnection;
import org.talend.core.model.process.IElementParameter;
import org.talend.core.model.process.INode;

/**
 * A connection; either end may be missing (null) when the model names no such node.
 */
public class Connection implements IConnection {

    private final String label;
    private final String connectorName;
    private final List<IElementParameter> parameters = new ArrayList<>();
    private EConnectionType lineStyle;
    private INode source;
    private INode target;

    public Connection(INode source, INode target, String connectorName, EConnectionType lineStyle, String label) {
        this.connectorName = connectorName;
        this.label = label;
        reconnect(source, target, lineStyle);
    }

    /**
     * @return the value of UNIQUE_NAME, else the label
     */
    @Override
    public String getUniqueName() {
        IElementParameter uniqueName = getElementParameter("UNIQUE_NAME");
        return uniqueName != null && uniqueName.getValue() != null ? String.valueOf(uniqueName.getValue()) : label;
    }

    @Override
    public String getConnectorName() {
        return connectorName;
    }

    @Override
    public EConnectionType getLineStyle() {
        return lineStyle;
    }

    @Override
    public INode getSource() {
        return source;
    }

    @Override
    public INode getTarget() {
        return target;
    }

    /**
     * Moves the connection to new ends, updating the nodes' connection lists.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void reconnect(INode newSource, INode newTarget, EConnectionType newLineStyle) {
        if (source != null) {
            source.getOutgoingConnections().remove(this);
        }
        if (target != null) {
            target.getIncomingConnections().remove(this);
        }
        source = newSource;
        target = newTarget;
        lineStyle = newLineStyle;
        if (source != null) {
            ((List<IConnection>) source.getOutgoingConnections()).add(this);
        }
        if (target != null) {
            ((List<IConnection>) target.getIncomingConnections()).add(this);
        }
    }

    @Override
    public List<IElementParameter> getElementParameters() {
        return parameters;
    }

    @Override
    public IElementParameter getElementParameter(String name) {
        for (IElementParameter parameter : parameters) {
            if (name.equals(parameter.getName())) {
                return parameter;
            }
        }
        return null;
    }
}
