// Stand-in for the studio host: the designer's model of a job.
package org.talend.designer.core.ui.editor.process;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.talend.core.model.components.ComponentCategory;
import org.talend.core.model.components.IComponent;
import org.talend.core.model.process.EConnectionType;
import org.talend.core.model.process.EParameterFieldType;
import org.talend.core.model.process.IConnection;
import org.talend.core.model.process.IElement;
import org.talend.core.model.process.IElementParameter;
import org.talend.core.model.process.INode;
import org.talend.core.model.process.INodeConnector;
import org.talend.core.model.process.IProcess2;
import org.talend.core.model.process.Problem;
import org.talend.core.model.process.ProcessConnections;
import org.talend.core.model.properties.ProcessItem;
import org.talend.core.model.properties.Property;
import org.talend.core.model.repository.ERepositoryObjectType;
import org.talend.core.ui.component.Component;
import org.talend.core.ui.component.ComponentsFactoryProvider;
import org.talend.designer.core.model.components.ElementParameter;
import org.talend.designer.core.model.utils.emf.talendfile.ConnectionType;
import org.talend.designer.core.model.utils.emf.talendfile.ElementParameterType;
import org.talend.designer.core.model.utils.emf.talendfile.NodeType;
import org.talend.designer.core.model.utils.emf.talendfile.ProcessType;
import org.talend.designer.core.model.utils.emf.talendfile.TalendFileFactory;
import org.talend.designer.core.ui.editor.connections.Connection;
import org.talend.designer.core.ui.editor.nodes.Node;

/**
 * A job design built from its item's model. The model last loaded keeps what the designer does
 * not hold (contexts, notes, positions, metadata, node data); its node and connection lists match
 * the designer's nodes and connections one to one.
 */
public class Process implements IProcess2 {

    private final Property property;
    private ProcessType model = TalendFileFactory.eINSTANCE.createProcessType();
    private final List<Node> nodes = new ArrayList<>();
    private final List<Connection> connections = new ArrayList<>();
    private final List<Problem> problems = new ArrayList<>();

    public Process(Property property) {
        this.property = property;
    }

    @Override
    public Property getProperty() {
        return property;
    }

    @Override
    public String getId() {
        return property.getId();
    }

    /**
     * Builds the design from the model of the property's item.
     */
    public void loadXmlFile(boolean loadScreenshots) {
        updateProcess(((ProcessItem) property.getItem()).getProcess());
    }

    @Override
    public ProcessType getProcessTypeSnapshot() {
        ProcessType snapshot = EcoreUtil.copy(model);
        for (int i = 0; i < nodes.size(); i++) {
            writeParameters(nodes.get(i).getElementParameters(), list(snapshot.getNode().get(i), "elementParameter"));
        }
        for (int i = 0; i < connections.size(); i++) {
            Connection connection = connections.get(i);
            ConnectionType stored = snapshot.getConnection().get(i);
            if (connection.getSource() != null) {
                set(stored, "source", connection.getSource().getUniqueName());
            }
            if (connection.getTarget() != null) {
                set(stored, "target", connection.getTarget().getUniqueName());
            }
            if (connection.getLineStyle() != null) {
                set(stored, "lineStyle", connection.getLineStyle().getId());
            }
            writeParameters(connection.getElementParameters(), list(stored, "elementParameter"));
        }
        return snapshot;
    }

    @Override
    public ProcessType saveXmlFile() {
        return getProcessTypeSnapshot();
    }

    /**
     * Replaces the design: a node per model node (its component's parameters, then the stored
     * values; stored parameters the component lacks are kept as they are), a connection per model
     * connection (typed by its line style, else by its source's connector); then checks it.
     */
    public void updateProcess(ProcessType processType) {
        model = EcoreUtil.copy(processType);
        nodes.clear();
        connections.clear();
        for (NodeType stored : model.getNode()) {
            IComponent component = ComponentsFactoryProvider.getInstance().get(stored.getComponentName(),
                    getComponentsType());
            Node node = new Node(component != null ? component
                    : new Component(stored.getComponentName(), getComponentsType(), null, new Properties()), this);
            readParameters(stored.getElementParameter(), node, node.getElementParameters());
            nodes.add(node);
        }
        for (ConnectionType stored : model.getConnection()) {
            Node source = findNode(stored.getSource());
            Connection connection = new Connection(source, findNode(stored.getTarget()), stored.getConnectorName(),
                    stored.isSetLineStyle() ? EConnectionType.getTypeFromId(stored.getLineStyle())
                            : connectionType(source, stored.getConnectorName()),
                    (String) get(stored, "label"));
            readParameters(list(stored, "elementParameter"), connection, connection.getElementParameters());
            connections.add(connection);
        }
        checkProcess();
    }

    /**
     * @return the category name of the item's type: DI, CAMEL, SPARK, ...; DI without an item
     */
    @Override
    public String getComponentsType() {
        ERepositoryObjectType type = property.getItem() == null ? null : property.getItem().getItemType();
        ComponentCategory category = type == null ? ComponentCategory.CATEGORY_4_DI : switch (type) {
            case PROCESS_ROUTE -> ComponentCategory.CATEGORY_4_CAMEL;
            case PROCESS_SPARK -> ComponentCategory.CATEGORY_4_SPARK;
            case PROCESS_SPARKSTREAMING -> ComponentCategory.CATEGORY_4_SPARKSTREAMING;
            case PROCESS_STRUCTURED_STREAM -> ComponentCategory.CATEGORY_4_STRUCTUREDSTREAM;
            default -> ComponentCategory.CATEGORY_4_DI;
        };
        return category.getName();
    }

    @Override
    public List<? extends INode> getGraphicalNodes() {
        return nodes;
    }

    /**
     * @return the connections by unique name
     */
    @Override
    public ProcessConnections getConnections() {
        ProcessConnections processConnections = new ProcessConnections();
        for (Connection connection : connections) {
            processConnections.getConnsMap().putIfAbsent(connection.getUniqueName(), connection);
        }
        return processConnections;
    }

    /**
     * @param filter "TYPE:" and connection type names joined by "|", or null for all
     */
    public IConnection[] getAllConnections(String filter) {
        if (filter != null && !filter.startsWith("TYPE:")) {
            throw new IllegalArgumentException("Unsupported connection filter: " + filter);
        }
        List<String> types = filter == null ? null : Arrays.asList(filter.substring("TYPE:".length()).split("\\|"));
        List<IConnection> found = new ArrayList<>();
        for (Connection connection : connections) {
            if (types == null || connection.getLineStyle() != null && types.contains(connection.getLineStyle().name())) {
                found.add(connection);
            }
        }
        return found.toArray(new IConnection[0]);
    }

    /**
     * Makes the model's subjobs those of the current start nodes, keeping the stored subjob of a
     * start node that has one.
     */
    public void refreshJobDesign() {
        List<EObject> subjobs = list(model, "subjob");
        List<EObject> refreshed = new ArrayList<>();
        for (Node node : nodes) {
            if (node.getSubProcessStartNode(false) != node) {
                continue;
            }
            EObject subjob = null;
            for (EObject stored : subjobs) {
                for (EObject parameter : list(stored, "elementParameter")) {
                    if ("UNIQUE_NAME".equals(get(parameter, "name"))
                            && node.getUniqueName().equals(get(parameter, "value"))) {
                        subjob = stored;
                    }
                }
            }
            if (subjob == null) {
                subjob = TalendFileFactory.eINSTANCE.createSubjobType();
                ElementParameterType uniqueName = TalendFileFactory.eINSTANCE.createElementParameterType();
                set(uniqueName, "field", EParameterFieldType.TEXT.name());
                set(uniqueName, "name", "UNIQUE_NAME");
                set(uniqueName, "value", node.getUniqueName());
                list(subjob, "elementParameter").add(uniqueName);
            }
            refreshed.add(subjob);
        }
        subjobs.clear();
        subjobs.addAll(refreshed);
    }

    /**
     * Computes the design problems: a required parameter that is shown and blank is an error.
     */
    public void checkProcess() {
        problems.clear();
        for (Node node : nodes) {
            for (IElementParameter parameter : node.getElementParameters()) {
                if (parameter.isRequired() && isBlank(parameter.getValue())
                        && parameter.isShow(node.getElementParameters())) {
                    problems.add(new Problem(node, "Parameter (" + parameter.getDisplayName() + ") must be set",
                            Problem.ProblemStatus.ERROR));
                }
            }
        }
    }

    /**
     * @return the problems found by the last check
     */
    public List<Problem> getProblems() {
        return problems;
    }

    /**
     * @return no parameters: the job's own parameters stay in its model
     */
    @Override
    public List<? extends IElementParameter> getElementParameters() {
        return List.of();
    }

    @Override
    public IElementParameter getElementParameter(String name) {
        // Answers null for every name, as this stub keeps no job-level parameters, whereas the
        // host's process looks the name up among its own parameters.
        return null;
    }

    private Node findNode(String uniqueName) {
        for (Node node : nodes) {
            if (node.getUniqueName().equals(uniqueName)) {
                return node;
            }
        }
        return null;
    }

    /**
     * @return the type of the source's connector of that name, or null
     */
    private static EConnectionType connectionType(Node source, String connectorName) {
        for (INodeConnector connector : source == null ? List.<INodeConnector>of() : source.getListConnector()) {
            if (connector.getName().equals(connectorName)) {
                return connector.getDefaultConnectionType();
            }
        }
        return null;
    }

    private static boolean isBlank(Object value) {
        if (value instanceof List) {
            return ((List<?>) value).isEmpty();
        }
        String text = value == null ? "" : String.valueOf(value).trim();
        return text.isEmpty() || "\"\"".equals(text);
    }

    /**
     * Sets the stored values on the element's parameters: element values as rows (a row ends where
     * a column repeats), CHECK and RADIO as booleans, others as text.
     */
    private static void readParameters(List<? extends EObject> stored, IElement owner,
            List<IElementParameter> parameters) {
        for (EObject storedParameter : stored) {
            String name = (String) get(storedParameter, "name");
            IElementParameter parameter = owner.getElementParameter(name);
            if (parameter == null) {
                ElementParameter kept = new ElementParameter(owner);
                kept.setName(name);
                String field = (String) get(storedParameter, "field");
                kept.setFieldType(Arrays.stream(EParameterFieldType.values())
                        .filter(type -> type.name().equals(field)).findFirst().orElse(null));
                parameters.add(kept);
                parameter = kept;
            }
            List<EObject> cells = list(storedParameter, "elementValue");
            Object value = get(storedParameter, "value");
            if (parameter.getFieldType() == EParameterFieldType.TABLE || !cells.isEmpty()) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (EObject cell : cells) {
                    String column = (String) get(cell, "elementRef");
                    if (rows.isEmpty() || rows.get(rows.size() - 1).containsKey(column)) {
                        rows.add(new LinkedHashMap<>());
                    }
                    rows.get(rows.size() - 1).put(column, get(cell, "value"));
                }
                value = rows;
            } else if (parameter.getFieldType() == EParameterFieldType.CHECK
                    || parameter.getFieldType() == EParameterFieldType.RADIO) {
                value = Boolean.valueOf((String) value);
            }
            parameter.setValue(value);
        }
    }

    /**
     * Writes every parameter, rows as element values.
     */
    private static void writeParameters(List<? extends IElementParameter> parameters, List<EObject> target) {
        List<EObject> stored = new ArrayList<>();
        for (IElementParameter parameter : parameters) {
            ElementParameterType storedParameter = TalendFileFactory.eINSTANCE.createElementParameterType();
            if (parameter.getFieldType() != null) {
                set(storedParameter, "field", parameter.getFieldType().name());
            }
            set(storedParameter, "name", parameter.getName());
            if (parameter.getValue() instanceof List) {
                for (Object row : (List<?>) parameter.getValue()) {
                    for (Map.Entry<?, ?> cell : ((Map<?, ?>) row).entrySet()) {
                        EObject value = TalendFileFactory.eINSTANCE.createElementValueType();
                        set(value, "elementRef", cell.getKey());
                        set(value, "value", cell.getValue() == null ? null : String.valueOf(cell.getValue()));
                        list(storedParameter, "elementValue").add(value);
                    }
                }
            } else if (parameter.getValue() != null) {
                set(storedParameter, "value", String.valueOf(parameter.getValue()));
            }
            stored.add(storedParameter);
        }
        target.clear();
        target.addAll(stored);
    }

    private static Object get(EObject object, String feature) {
        return object.eGet(object.eClass().getEStructuralFeature(feature));
    }

    private static void set(EObject object, String feature, Object value) {
        if (value != null) {
            object.eSet(object.eClass().getEStructuralFeature(feature), value);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<EObject> list(EObject object, String feature) {
        return (List<EObject>) get(object, feature);
    }
}
