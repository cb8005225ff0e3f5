// Stand-in for the studio host: a routine dependency of the job model.
package org.talend.designer.core.model.utils.emf.talendfile.impl;

import org.eclipse.emf.ecore.EClass;
import org.talend.designer.core.model.utils.emf.talendfile.RoutinesParameterType;

/**
 * Implementation of {@link RoutinesParameterType}.
 */
public class RoutinesParameterTypeImpl extends EObjectBase implements RoutinesParameterType {

    public RoutinesParameterTypeImpl(EClass eClass) {
        super(eClass);
    }
}
