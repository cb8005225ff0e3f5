// Stand-in for the studio host: the job model package.
package org.talend.designer.core.model.utils.emf.talendfile;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.talend.designer.core.model.utils.emf.talendfile.impl.TalendFilePackageImpl;

/**
 * The job model package. Touching {@link #eINSTANCE} registers it, with the joblet and node-data
 * packages, in {@link EPackage.Registry#INSTANCE}.
 */
public interface TalendFilePackage extends EPackage {

    String eNAME = "talendfile";

    String eNS_URI = "http://www.talend.org/talendfile";

    TalendFilePackage eINSTANCE = TalendFilePackageImpl.init();

    /**
     * The classes of the package.
     */
    interface Literals {

        EClass PROCESS_TYPE = (EClass) eINSTANCE.getEClassifier("ProcessType");

        EClass ABSTRACT_EXTERNAL_DATA = (EClass) eINSTANCE.getEClassifier("AbstractExternalData");
    }
}
