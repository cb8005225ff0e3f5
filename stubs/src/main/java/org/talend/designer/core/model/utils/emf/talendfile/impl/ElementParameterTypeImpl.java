// Stand-in for the studio host: a parameter of the job model.
package org.talend.designer.core.model.utils.emf.talendfile.impl;

import org.eclipse.emf.ecore.EClass;
import org.talend.designer.core.model.utils.emf.talendfile.ElementParameterType;

/**
 * Implementation of {@link ElementParameterType}.
 */
public class ElementParameterTypeImpl extends EObjectBase implements ElementParameterType {

    public ElementParameterTypeImpl(EClass eClass) {
        super(eClass);
    }

    @Override
    public String getName() {
        return getString("name");
    }

    @Override
    public String getValue() {
        return getString("value");
    }
}
