// Stand-in for the studio host: creates job model objects.
package org.talend.designer.core.model.utils.emf.talendfile.impl;

import org.eclipse.emf.ecore.EClass;
import org.talend.designer.core.model.utils.emf.talendfile.ElementParameterType;
import org.talend.designer.core.model.utils.emf.talendfile.ElementValueType;
import org.talend.designer.core.model.utils.emf.talendfile.ProcessType;
import org.talend.designer.core.model.utils.emf.talendfile.SubjobType;
import org.talend.designer.core.model.utils.emf.talendfile.TalendFileFactory;

/**
 * Implementation of {@link TalendFileFactory}.
 */
public class TalendFileFactoryImpl extends EFactoryBase implements TalendFileFactory {

    /**
     * Only these seven classes get typed implementations; others, such as ColumnType, are created
     * as plain EObjectBase objects, whereas a generated EMF factory gives every class its own.
     */
    public TalendFileFactoryImpl() {
        register("ProcessType", ProcessTypeImpl::new);
        register("NodeType", NodeTypeImpl::new);
        register("ConnectionType", ConnectionTypeImpl::new);
        register("ElementParameterType", ElementParameterTypeImpl::new);
        register("ElementValueType", ElementValueTypeImpl::new);
        register("NoteType", NoteTypeImpl::new);
        register("SubjobType", SubjobTypeImpl::new);
    }

    private Object create(String className) {
        return create((EClass) getEPackage().getEClassifier(className));
    }

    @Override
    public ProcessType createProcessType() {
        return (ProcessType) create("ProcessType");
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
    public SubjobType createSubjobType() {
        return (SubjobType) create("SubjobType");
    }
}
