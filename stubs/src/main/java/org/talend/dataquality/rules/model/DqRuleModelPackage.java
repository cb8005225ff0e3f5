// Stand-in for the studio host: the tDataQualityRules node-data package.
package org.talend.dataquality.rules.model;

import static org.talend.designer.core.model.utils.emf.talendfile.impl.EPackageBuilder.STRING;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.talend.designer.core.model.utils.emf.talendfile.impl.EFactoryBase;
import org.talend.designer.core.model.utils.emf.talendfile.impl.EPackageBuilder;

/**
 * The data quality rules model: DqRuleData {rules*: DqRule {name, expression}}. Reached by nsURI
 * and feature names only; registered by {@code TalendFilePackage.eINSTANCE}.
 */
public final class DqRuleModelPackage {

    public static final String NS_URI = "http://www.talend.org/dqrulemodel";

    /**
     * Builds the package; its data class extends the job model's AbstractExternalData.
     */
    public static EPackage create(EClass abstractExternalData) {
        EPackageBuilder b = new EPackageBuilder("dqrulemodel", NS_URI, new EFactoryBase());
        EClass data = b.type("DqRuleData", abstractExternalData);
        EClass rule = b.type("DqRule");
        b.contains(data, "rules", rule, true);
        b.attribute(rule, "name", STRING);
        b.attribute(rule, "expression", STRING);
        return b.getEPackage();
    }
}
