// Stand-in for the studio host: a component instance of a designer process.
package org.talend.designer.core.ui.editor.nodes;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.talend.core.model.components.IComponent;
import org.talend.core.model.process.EComponentCategory;
import org.talend.core.model.process.EConnectionType;
import org.talend.core.model.process.EParameterFieldType;
import org.talend.core.model.process.IConnection;
import org.talend.core.model.process.IElementParameter;
import org.talend.core.model.process.INode;
import org.talend.core.model.process.INodeConnector;
import org.talend.core.model.process.IProcess;
import org.talend.designer.core.model.components.ElementParameter;
import org.talend.designer.core.ui.editor.process.Process;

/**
 * A node: its component's parameters and connectors.
 */
public class Node implements INode {

    /** Links that keep their target in the subjob of their source. */
    private static final Set<EConnectionType> SUBJOB_LINKS = EnumSet.of(EConnectionType.FLOW_MAIN,
            EConnectionType.FLOW_MERGE, EConnectionType.REJECT, EConnectionType.FILTER, EConnectionType.ITERATE,
            EConnectionType.TABLE);

    /** Links whose source belongs to the subjob of their target. */
    private static final Set<EConnectionType> LOOKUP_LINKS = EnumSet.of(EConnectionType.FLOW_REF,
            EConnectionType.TABLE_REF);

    private final IComponent component;
    private final Process process;
    private final List<IElementParameter> parameters = new ArrayList<>();
    private final List<INodeConnector> connectors;
    private final List<IConnection> incomingConnections = new ArrayList<>();
    private final List<IConnection> outgoingConnections = new ArrayList<>();

    /**
     * Builds the parameters (UNIQUE_NAME, a technical STARTABLE, then the component's) and connectors.
     */
    public Node(IComponent component, Process process) {
        this.component = component;
        this.process = process;
        int sameComponent = 1;
        for (INode node : process.getGraphicalNodes()) {
            sameComponent += node.getComponent().getName().equals(component.getName()) ? 1 : 0;
        }
        parameters.add(technical("UNIQUE_NAME", EParameterFieldType.TEXT, component.getName() + "_" + sameComponent));
        parameters.add(technical("STARTABLE", EParameterFieldType.CHECK, component.canStart()));
        parameters.addAll(component.createElementParameters(this));
        connectors = component.createConnectors(this);
    }

    private ElementParameter technical(String name, EParameterFieldType fieldType, Object value) {
        ElementParameter parameter = new ElementParameter(this);
        parameter.setName(name);
        parameter.setFieldType(fieldType);
        parameter.setCategory(EComponentCategory.TECHNICAL);
        parameter.setDefaultValue(value);
        parameter.setValue(value);
        return parameter;
    }

    @Override
    public List<IElementParameter> getElementParameters() {
        return parameters;
    }

    @Override
    public IElementParameter getElementParameter(String name) {
        for (IElementParameter parameter : parameters) {
            if (parameter.getName().equals(name)) {
                return parameter;
            }
        }
        return null;
    }

    @Override
    public String getUniqueName() {
        return String.valueOf(getElementParameter("UNIQUE_NAME").getValue());
    }

    @Override
    public IComponent getComponent() {
        return component;
    }

    public IProcess getProcess() {
        return process;
    }

    @Override
    public List<INodeConnector> getListConnector() {
        return connectors;
    }

    @Override
    public List<IConnection> getIncomingConnections() {
        return incomingConnections;
    }

    @Override
    public List<IConnection> getOutgoingConnections() {
        return outgoingConnections;
    }

    /**
     * Walks back along main links (and from a lookup source to the node it feeds) to the first node
     * of the subjob. The stand-in makes no difference for conditional links.
     */
    @Override
    public INode getSubProcessStartNode(boolean withConditions) {
        INode node = this;
        Set<INode> seen = new HashSet<>();
        while (seen.add(node)) {
            INode previous = null;
            for (IConnection connection : node.getIncomingConnections()) {
                if (previous == null && SUBJOB_LINKS.contains(connection.getLineStyle())) {
                    previous = connection.getSource();
                }
            }
            for (IConnection connection : node.getOutgoingConnections()) {
                if (previous == null && LOOKUP_LINKS.contains(connection.getLineStyle())) {
                    previous = connection.getTarget();
                }
            }
            if (previous == null) {
                return node;
            }
            node = previous;
        }
        return node;
    }
}
