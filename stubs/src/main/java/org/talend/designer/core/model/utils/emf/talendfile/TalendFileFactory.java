// Stand-in for the studio host: creates job model objects.
package org.talend.designer.core.model.utils.emf.talendfile;

import org.eclipse.emf.ecore.EFactory;

/**
 * Factory of the job model package. Features are set with {@code eSet} on the feature of that
 * name ({@code eClass().getEStructuralFeature(name)}).
 */
public interface TalendFileFactory extends EFactory {

    TalendFileFactory eINSTANCE = (TalendFileFactory) TalendFilePackage.eINSTANCE.getEFactoryInstance();

    ProcessType createProcessType();

    NodeType createNodeType();

    ConnectionType createConnectionType();

    ElementParameterType createElementParameterType();

    ElementValueType createElementValueType();

    MetadataType createMetadataType();

    ColumnType createColumnType();

    NoteType createNoteType();

    SubjobType createSubjobType();

    ContextType createContextType();

    ContextParameterType createContextParameterType();

    ParametersType createParametersType();

    RoutinesParameterType createRoutinesParameterType();
}
