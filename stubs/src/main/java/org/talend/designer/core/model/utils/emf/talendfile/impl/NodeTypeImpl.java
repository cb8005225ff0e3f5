// Stand-in for the studio host: a node of the job model.
package org.talend.designer.core.model.utils.emf.talendfile.impl;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.talend.designer.core.model.utils.emf.talendfile.AbstractExternalData;
import org.talend.designer.core.model.utils.emf.talendfile.ElementParameterType;
import org.talend.designer.core.model.utils.emf.talendfile.NodeType;

/**
 * Implementation of {@link NodeType}.
 */
public class NodeTypeImpl extends EObjectBase implements NodeType {

    /**
     * Unlike generated EMF code, reads features by name from the dynamic EClass; missing ones
     * throw.
     */
    public NodeTypeImpl(EClass eClass) {
        super(eClass);
    }

    @Override
    public String getComponentName() {
        return getString("componentName");
    }

    @Override
    public EList<ElementParameterType> getElementParameter() {
        return getList("elementParameter");
    }

    @Override
    public AbstractExternalData getNodeData() {
        return (AbstractExternalData) get("nodeData");
    }
}
