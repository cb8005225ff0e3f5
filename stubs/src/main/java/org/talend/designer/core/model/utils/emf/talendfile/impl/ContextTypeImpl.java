// Stand-in for the studio host: a context of the job model.
package org.talend.designer.core.model.utils.emf.talendfile.impl;

import org.eclipse.emf.ecore.EClass;
import org.talend.designer.core.model.utils.emf.talendfile.ContextType;

/**
 * Implementation of {@link ContextType}.
 */
public class ContextTypeImpl extends EObjectBase implements ContextType {

    public ContextTypeImpl(EClass eClass) {
        super(eClass);
    }
}
