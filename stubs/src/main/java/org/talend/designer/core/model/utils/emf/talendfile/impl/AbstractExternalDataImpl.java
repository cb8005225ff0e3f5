// Stand-in for the studio host: component node data of the job model.
package org.talend.designer.core.model.utils.emf.talendfile.impl;

import org.eclipse.emf.ecore.EClass;
import org.talend.designer.core.model.utils.emf.talendfile.AbstractExternalData;

/**
 * Implementation of {@link AbstractExternalData}.
 */
public class AbstractExternalDataImpl extends EObjectBase implements AbstractExternalData {

    public AbstractExternalDataImpl(EClass eClass) {
        super(eClass);
    }
}
