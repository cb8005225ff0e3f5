// Stand-in for the studio host: common base of the job model objects.
package org.talend.designer.core.model.utils.emf.talendfile.impl;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

/**
 * A model object whose features live in its EClass; the typed accessors of the subclasses read
 * them by name through {@code eGet} / {@code eIsSet}.
 */
public class EObjectBase extends DynamicEObjectImpl {

    public EObjectBase(EClass eClass) {
        super(eClass);
    }

    protected EStructuralFeature feature(String name) {
        EStructuralFeature feature = eClass().getEStructuralFeature(name);
        if (feature == null) {
            throw new IllegalArgumentException("No feature " + name + " in class " + eClass().getName());
        }
        return feature;
    }

    protected Object get(String name) {
        return eGet(feature(name));
    }

    protected String getString(String name) {
        return (String) get(name);
    }

    protected int getInt(String name) {
        return (Integer) get(name);
    }

    protected boolean isSet(String name) {
        return eIsSet(feature(name));
    }

    @SuppressWarnings("unchecked")
    protected <T> EList<T> getList(String name) {
        return (EList<T>) get(name);
    }
}
