// Stand-in for the studio host: a table cell of the job model.
package org.talend.designer.core.model.utils.emf.talendfile.impl;

import org.eclipse.emf.ecore.EClass;
import org.talend.designer.core.model.utils.emf.talendfile.ElementValueType;

/**
 * Implementation of {@link ElementValueType}.
 */
public class ElementValueTypeImpl extends EObjectBase implements ElementValueType {

    public ElementValueTypeImpl(EClass eClass) {
        super(eClass);
    }
}
