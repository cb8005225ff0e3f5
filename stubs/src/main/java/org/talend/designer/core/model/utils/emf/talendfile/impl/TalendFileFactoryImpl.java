// Stand-in for the studio host: creates job model objects.
package org.talend.designer.core.model.utils.emf.talendfile.impl;

import org.eclipse.emf.ecore.EClass;
import org.talend.designer.core.model.utils.emf.talendfile.ColumnType;
import org.talend.designer.core.model.utils.emf.talendfile.ConnectionType;
import org.talend.designer.core.model.utils.emf.talendfile.ContextParameterType;
import org.talend.designer.core.model.utils.emf.talendfile.ContextType;
import org.talend.designer.core.model.utils.emf.talendfile.ElementParameterType;
import org.talend.designer.core.model.utils.emf.talendfile.ElementValueType;
import org.talend.designer.core.model.utils.emf.talendfile.MetadataType;
import org.talend.designer.core.model.utils.emf.talendfile.NodeType;
import org.talend.designer.core.model.utils.emf.talendfile.NoteType;
import org.talend.designer.core.model.utils.emf.talendfile.ParametersType;
import org.talend.designer.core.model.utils.emf.talendfile.ProcessType;
import org.talend.designer.core.model.utils.emf.talendfile.RoutinesParameterType;
import org.talend.designer.core.model.utils.emf.talendfile.SubjobType;
import org.talend.designer.core.model.utils.emf.talendfile.TalendFileFactory;

/**
 * Implementation of {@link TalendFileFactory}.
 */
public class TalendFileFactoryImpl extends EFactoryBase implements TalendFileFactory {

    public TalendFileFactoryImpl() {
        register("ProcessType", ProcessTypeImpl::new);
        register("NodeType", NodeTypeImpl::new);
        register("ConnectionType", ConnectionTypeImpl::new);
        register("ElementParameterType", ElementParameterTypeImpl::new);
        register("ElementValueType", ElementValueTypeImpl::new);
        register("MetadataType", MetadataTypeImpl::new);
        register("ColumnType", ColumnTypeImpl::new);
        register("NoteType", NoteTypeImpl::new);
        register("SubjobType", SubjobTypeImpl::new);
        register("ContextType", ContextTypeImpl::new);
        register("ContextParameterType", ContextParameterTypeImpl::new);
        register("ParametersType", ParametersTypeImpl::new);
        register("RoutinesParameterType", RoutinesParameterTypeImpl::new);
    }

    private Object create(String className) {
        return create((EClass) getEPackage().getEClassifier(className));
    }

    @Override
    public ProcessType createProcessType() {
        return (ProcessType) create("ProcessType");
    }

    @Override
    public NodeType createNodeType() {
        return (NodeType) create("NodeType");
    }

    @Override
    public ConnectionType createConnectionType() {
        return (ConnectionType) create("ConnectionType");
    }

    @Override
    public ElementParameterType createElementParameterType() {
        return (ElementParameterType) create("ElementParameterType");
    }

    @Override
    public ElementValueType createElementValueType() {
        return (ElementValueType) create("ElementValueType");
    }

    @Override
    public MetadataType createMetadataType() {
        return (MetadataType) create("MetadataType");
    }

    @Override
    public ColumnType createColumnType() {
        return (ColumnType) create("ColumnType");
    }

    @Override
    public NoteType createNoteType() {
        return (NoteType) create("NoteType");
    }

    @Override
    public SubjobType createSubjobType() {
        return (SubjobType) create("SubjobType");
    }

    @Override
    public ContextType createContextType() {
        return (ContextType) create("ContextType");
    }

    @Override
    public ContextParameterType createContextParameterType() {
        return (ContextParameterType) create("ContextParameterType");
    }

    @Override
    public ParametersType createParametersType() {
        return (ParametersType) create("ParametersType");
    }

    @Override
    public RoutinesParameterType createRoutinesParameterType() {
        return (RoutinesParameterType) create("RoutinesParameterType");
    }
}
