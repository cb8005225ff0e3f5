// Stand-in for the studio host: the job parameters of the job model.
package org.talend.designer.core.model.utils.emf.talendfile.impl;

import org.eclipse.emf.ecore.EClass;
import org.talend.designer.core.model.utils.emf.talendfile.ParametersType;

/**
 * Implementation of {@link ParametersType}.
 */
public class ParametersTypeImpl extends EObjectBase implements ParametersType {

    public ParametersTypeImpl(EClass eClass) {
        super(eClass);
    }
}
