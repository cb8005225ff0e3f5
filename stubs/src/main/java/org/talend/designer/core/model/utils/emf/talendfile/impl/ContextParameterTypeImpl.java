// Stand-in for the studio host: a context variable of the job model.
package org.talend.designer.core.model.utils.emf.talendfile.impl;

import org.eclipse.emf.ecore.EClass;
import org.talend.designer.core.model.utils.emf.talendfile.ContextParameterType;

/**
 * Implementation of {@link ContextParameterType}.
 */
public class ContextParameterTypeImpl extends EObjectBase implements ContextParameterType {

    public ContextParameterTypeImpl(EClass eClass) {
        super(eClass);
    }
}
