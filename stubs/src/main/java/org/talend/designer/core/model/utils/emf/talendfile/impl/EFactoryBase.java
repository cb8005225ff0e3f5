// Stand-in for the studio host: factory of the job model packages.
package org.talend.designer.core.model.utils.emf.talendfile.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.talend.designer.core.model.utils.emf.talendfile.TalendFilePackage;

/**
 * Creates the objects of one package: a registered Java class where the class has one, otherwise
 * an {@link AbstractExternalDataImpl} for node-data classes and an {@link EObjectBase} for the rest.
 */
public class EFactoryBase extends EFactoryImpl {

    private final Map<String, Function<EClass, EObject>> creators = new HashMap<>();

    /**
     * Makes instances of the class named {@code className} with {@code creator}.
     */
    public void register(String className, Function<EClass, EObject> creator) {
        creators.put(className, creator);
    }

    @Override
    protected EObject basicCreate(EClass eClass) {
        Function<EClass, EObject> creator = creators.get(eClass.getName());
        if (creator != null) {
            return creator.apply(eClass);
        }
        for (EClass superType : eClass.getEAllSuperTypes()) {
            if ("AbstractExternalData".equals(superType.getName())
                    && TalendFilePackage.eNS_URI.equals(superType.getEPackage().getNsURI())) {
                return new AbstractExternalDataImpl(eClass);
            }
        }
        return new EObjectBase(eClass);
    }
}
