// Stand-in for the studio host: a subjob of the job model.
package org.talend.designer.core.model.utils.emf.talendfile.impl;

import org.eclipse.emf.ecore.EClass;
import org.talend.designer.core.model.utils.emf.talendfile.SubjobType;

/**
 * Implementation of {@link SubjobType}.
 */
public class SubjobTypeImpl extends EObjectBase implements SubjobType {

    public SubjobTypeImpl(EClass eClass) {
        super(eClass);
    }
}
