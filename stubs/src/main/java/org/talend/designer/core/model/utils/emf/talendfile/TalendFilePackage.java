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

        EClass NODE_TYPE = (EClass) eINSTANCE.getEClassifier("NodeType");

        EClass CONNECTION_TYPE = (EClass) eINSTANCE.getEClassifier("ConnectionType");

        EClass ELEMENT_PARAMETER_TYPE = (EClass) eINSTANCE.getEClassifier("ElementParameterType");

        EClass ELEMENT_VALUE_TYPE = (EClass) eINSTANCE.getEClassifier("ElementValueType");

        EClass METADATA_TYPE = (EClass) eINSTANCE.getEClassifier("MetadataType");

        EClass COLUMN_TYPE = (EClass) eINSTANCE.getEClassifier("ColumnType");

        EClass NOTE_TYPE = (EClass) eINSTANCE.getEClassifier("NoteType");

        EClass SUBJOB_TYPE = (EClass) eINSTANCE.getEClassifier("SubjobType");

        EClass CONTEXT_TYPE = (EClass) eINSTANCE.getEClassifier("ContextType");

        EClass CONTEXT_PARAMETER_TYPE = (EClass) eINSTANCE.getEClassifier("ContextParameterType");

        EClass PARAMETERS_TYPE = (EClass) eINSTANCE.getEClassifier("ParametersType");

        EClass ROUTINES_PARAMETER_TYPE = (EClass) eINSTANCE.getEClassifier("RoutinesParameterType");

        EClass ABSTRACT_EXTERNAL_DATA = (EClass) eINSTANCE.getEClassifier("AbstractExternalData");
    }
}
