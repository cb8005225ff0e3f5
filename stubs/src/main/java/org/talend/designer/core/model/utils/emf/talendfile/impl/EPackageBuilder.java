// Stand-in for the studio host: builds the classes of the job model packages.
package org.talend.designer.core.model.utils.emf.talendfile.impl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * Adds classes and features to a package. Every attribute is unsettable, so {@code eIsSet} tells
 * whether a value was given.
 */
public final class EPackageBuilder {

    public static final EDataType STRING = EcorePackage.Literals.ESTRING;
    public static final EDataType INT = EcorePackage.Literals.EINT;
    public static final EDataType BOOLEAN = EcorePackage.Literals.EBOOLEAN;
    public static final EDataType DOUBLE = EcorePackage.Literals.EDOUBLE;

    private static final EcoreFactory ECORE = EcoreFactory.eINSTANCE;

    private final EPackage ePackage;

    public EPackageBuilder(EPackage ePackage, String name, String nsUri, EFactoryBase factory) {
        this.ePackage = ePackage;
        ePackage.setName(name);
        ePackage.setNsPrefix(name);
        ePackage.setNsURI(nsUri);
        ePackage.setEFactoryInstance(factory);
    }

    /**
     * Builds a new package.
     */
    public EPackageBuilder(String name, String nsUri, EFactoryBase factory) {
        this(ECORE.createEPackage(), name, nsUri, factory);
    }

    public EPackage getEPackage() {
        return ePackage;
    }

    public EClass type(String name, EClass... superTypes) {
        EClass eClass = ECORE.createEClass();
        eClass.setName(name);
        for (EClass superType : superTypes) {
            eClass.getESuperTypes().add(superType);
        }
        ePackage.getEClassifiers().add(eClass);
        return eClass;
    }

    public EClass abstractType(String name, EClass... superTypes) {
        EClass eClass = type(name, superTypes);
        eClass.setAbstract(true);
        return eClass;
    }

    public EAttribute attribute(EClass owner, String name, EDataType type) {
        return attribute(owner, name, type, null);
    }

    /**
     * @param defaultValue the literal of the value answered while the attribute is not set, or null
     */
    public EAttribute attribute(EClass owner, String name, EDataType type, String defaultValue) {
        EAttribute attribute = ECORE.createEAttribute();
        attribute.setName(name);
        attribute.setEType(type);
        attribute.setUnsettable(true);
        if (defaultValue != null) {
            attribute.setDefaultValueLiteral(defaultValue);
        }
        owner.getEStructuralFeatures().add(attribute);
        return attribute;
    }

    /**
     * Adds a containment reference, a list when {@code many}.
     */
    public EReference contains(EClass owner, String name, EClass type, boolean many) {
        EReference reference = reference(owner, name, type);
        reference.setContainment(true);
        if (many) {
            reference.setUpperBound(EReference.UNBOUNDED_MULTIPLICITY);
        }
        return reference;
    }

    /**
     * Adds a single non-containment reference.
     */
    public EReference refers(EClass owner, String name, EClass type) {
        return reference(owner, name, type);
    }

    private EReference reference(EClass owner, String name, EClass type) {
        EReference reference = ECORE.createEReference();
        reference.setName(name);
        reference.setEType(type);
        owner.getEStructuralFeatures().add(reference);
        return reference;
    }
}
