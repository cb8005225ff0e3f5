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

    ElementParameterType createElementParameterType();

    ElementValueType createElementValueType();

    SubjobType createSubjobType();
}
