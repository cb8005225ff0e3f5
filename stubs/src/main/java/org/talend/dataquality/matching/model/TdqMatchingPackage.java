// Stand-in for the studio host: the tMatchGroup node-data package.
package org.talend.dataquality.matching.model;

import static org.talend.designer.core.model.utils.emf.talendfile.impl.EPackageBuilder.DOUBLE;
import static org.talend.designer.core.model.utils.emf.talendfile.impl.EPackageBuilder.STRING;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.talend.designer.core.model.utils.emf.talendfile.impl.EFactoryBase;
import org.talend.designer.core.model.utils.emf.talendfile.impl.EPackageBuilder;

/**
 * The matching model: MatchingData {matchRules*: MatchRule {name, matchingType, threshold}}.
 * Reached by nsURI and feature names only; registered by {@code TalendFilePackage.eINSTANCE}.
 */
public final class TdqMatchingPackage {

    public static final String NS_URI = "http://www.talend.org/tdqmatching";

    /**
     * Builds the package; its data class extends the job model's AbstractExternalData.
     */
    public static EPackage create(EClass abstractExternalData) {
        EPackageBuilder b = new EPackageBuilder("tdqmatching", NS_URI, new EFactoryBase());
        EClass data = b.type("MatchingData", abstractExternalData);
        EClass rule = b.type("MatchRule");
        b.contains(data, "matchRules", rule, true);
        b.attribute(rule, "name", STRING);
        b.attribute(rule, "matchingType", STRING);
        b.attribute(rule, "threshold", DOUBLE);
        return b.getEPackage();
    }
}
