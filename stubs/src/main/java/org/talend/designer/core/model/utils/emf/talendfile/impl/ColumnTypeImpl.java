// Stand-in for the studio host: a schema column of the job model.
package org.talend.designer.core.model.utils.emf.talendfile.impl;

import org.eclipse.emf.ecore.EClass;
import org.talend.designer.core.model.utils.emf.talendfile.ColumnType;

/**
 * Implementation of {@link ColumnType}.
 */
public class ColumnTypeImpl extends EObjectBase implements ColumnType {

    public ColumnTypeImpl(EClass eClass) {
        super(eClass);
    }
}
