// Stand-in for the studio host: a component read from its descriptor <name>_java.xml and messages.
package org.talend.core.ui.component;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.talend.core.model.components.IComponent;
import org.talend.core.model.process.EComponentCategory;
import org.talend.core.model.process.EConnectionType;
import org.talend.core.model.process.EParameterFieldType;
import org.talend.core.model.process.IElementParameter;
import org.talend.core.model.process.INode;
import org.talend.core.model.process.INodeConnector;
import org.talend.designer.core.model.components.ElementParameter;
import org.talend.designer.core.model.components.NodeConnector;
import org.talend.designer.core.model.utils.emf.component.CONNECTORType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A component of a palette, as its descriptor declares it. A component without AUTHOR is the
 * host's own.
 */
public class Component implements IComponent {

    private final String name;
    private final String paletteType;
    private final Element descriptor;
    private final Properties messages;
    private final EList<CONNECTORType> connectors = new BasicEList<>();

    /**
     * @param descriptor the COMPONENT element, or null for a component the catalog lacks (no
     *            parameters, no connectors)
     * @param messages the descriptor's messages, possibly empty
     */
    public Component(String name, String paletteType, Element descriptor, Properties messages) {
        this.name = name;
        this.paletteType = paletteType;
        this.descriptor = descriptor;
        this.messages = messages;
        for (Element connector : children(child(descriptor, "CONNECTORS"), "CONNECTOR")) {
            connectors.add(new CONNECTORType(connector));
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPaletteType() {
        return paletteType;
    }

    @Override
    public String getOriginalFamilyName() {
        Element family = child(child(descriptor, "FAMILIES"), "FAMILY");
        return family == null ? null : family.getTextContent();
    }

    @Override
    public String getLongName() {
        return messages.getProperty("LONG_NAME", name);
    }

    @Override
    public boolean isTechnical() {
        return Boolean.parseBoolean(header("TECHNICAL"));
    }

    @Override
    public boolean isMadeByTalend() {
        return header("AUTHOR").isEmpty();
    }

    @Override
    public boolean canStart() {
        return Boolean.parseBoolean(header("STARTABLE"));
    }

    @Override
    public boolean useLookup() {
        return hasConnector(EConnectionType.FLOW_REF);
    }

    @Override
    public boolean useMerge() {
        return hasConnector(EConnectionType.FLOW_MERGE);
    }

    @Override
    public EList getCONNECTORList() {
        return connectors;
    }

    @Override
    public List<IElementParameter> createElementParameters(INode node) {
        List<IElementParameter> parameters = new ArrayList<>();
        for (Element definition : children(child(descriptor, "PARAMETERS"), "PARAMETER")) {
            parameters.add(createParameter(definition, EComponentCategory.BASIC, node));
        }
        for (Element definition : children(child(descriptor, "ADVANCED_PARAMETERS"), "PARAMETER")) {
            parameters.add(createParameter(definition, EComponentCategory.ADVANCED, node));
        }
        return parameters;
    }

    @Override
    public List<INodeConnector> createConnectors(INode node) {
        List<INodeConnector> nodeConnectors = new ArrayList<>();
        for (CONNECTORType connector : connectors) {
            nodeConnectors.add(new NodeConnector(connector));
        }
        return nodeConnectors;
    }

    /**
     * Builds a parameter at its default: DEFAULT's text, a boolean for CHECK and RADIO, the value of
     * the ITEMS DEFAULT item (else the first) for lists, no rows for tables (whose ITEMs are columns).
     */
    private ElementParameter createParameter(Element definition, EComponentCategory category, INode node) {
        String parameterName = definition.getAttribute("NAME");
        EParameterFieldType fieldType = EParameterFieldType.valueOf(definition.getAttribute("FIELD"));
        ElementParameter parameter = new ElementParameter(node);
        parameter.setName(parameterName);
        parameter.setDisplayName(messages.getProperty(parameterName + ".NAME", parameterName));
        parameter.setFieldType(fieldType);
        parameter.setCategory(category);
        parameter.setRequired(Boolean.parseBoolean(definition.getAttribute("REQUIRED")));
        parameter.setShowIf(definition.hasAttribute("SHOW_IF") ? definition.getAttribute("SHOW_IF") : null);
        parameter.setNotShowIf(definition.hasAttribute("NOT_SHOW_IF") ? definition.getAttribute("NOT_SHOW_IF") : null);

        Element defaultElement = child(definition, "DEFAULT");
        Object defaultValue = defaultElement == null ? "" : defaultElement.getTextContent();
        Element items = child(definition, "ITEMS");
        List<Element> itemList = children(items, "ITEM");
        Object[] values = new Object[itemList.size()];
        String[] labels = new String[itemList.size()];
        for (int i = 0; i < values.length; i++) {
            Element item = itemList.get(i);
            String itemName = item.getAttribute("NAME");
            labels[i] = messages.getProperty(parameterName + ".ITEM." + itemName, itemName);
            if (fieldType == EParameterFieldType.TABLE) {
                ElementParameter column = new ElementParameter(node);
                column.setName(itemName);
                column.setDisplayName(labels[i]);
                column.setFieldType(item.hasAttribute("FIELD")
                        ? EParameterFieldType.valueOf(item.getAttribute("FIELD")) : EParameterFieldType.TEXT);
                values[i] = column;
            } else {
                values[i] = item.hasAttribute("VALUE") ? item.getAttribute("VALUE") : itemName;
                if (i == 0 || itemName.equals(items.getAttribute("DEFAULT"))) {
                    defaultValue = values[i];
                }
            }
        }
        parameter.setListItemsValue(values);
        parameter.setListItemsDisplayName(labels);
        if (fieldType == EParameterFieldType.TABLE) {
            parameter.setDefaultValue(List.of());
            parameter.setValue(new ArrayList<>());
            return parameter;
        }
        if (fieldType == EParameterFieldType.CHECK || fieldType == EParameterFieldType.RADIO) {
            defaultValue = Boolean.valueOf((String) defaultValue);
        }
        parameter.setDefaultValue(defaultValue);
        parameter.setValue(defaultValue);
        return parameter;
    }

    private boolean hasConnector(EConnectionType type) {
        for (CONNECTORType connector : connectors) {
            if (type.getName().equals(connector.getCTYPE())) {
                return true;
            }
        }
        return false;
    }

    private String header(String attribute) {
        Element header = child(descriptor, "HEADER");
        return header == null ? "" : header.getAttribute(attribute);
    }

    private static Element child(Element parent, String tag) {
        List<Element> found = children(parent, tag);
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> found = new ArrayList<>();
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && tag.equals(node.getNodeName())) {
                found.add((Element) node);
            }
        }
        return found;
    }
}
