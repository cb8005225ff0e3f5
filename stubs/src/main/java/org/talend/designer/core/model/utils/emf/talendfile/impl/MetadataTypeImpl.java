// Stand-in for the studio host: a schema of the job model.
package org.talend.designer.core.model.utils.emf.talendfile.impl;

import org.eclipse.emf.ecore.EClass;
import org.talend.designer.core.model.utils.emf.talendfile.MetadataType;

/**
 * Implementation of {@link MetadataType}.
 */
public class MetadataTypeImpl extends EObjectBase implements MetadataType {

    public MetadataTypeImpl(EClass eClass) {
        super(eClass);
    }
}
