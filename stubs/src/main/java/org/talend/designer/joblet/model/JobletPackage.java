// Stand-in for the studio host: the joblet model package.
package org.talend.designer.joblet.model;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.talend.designer.core.model.utils.emf.talendfile.impl.EFactoryBase;
import org.talend.designer.core.model.utils.emf.talendfile.impl.EPackageBuilder;
import org.talend.designer.joblet.model.impl.JobletNodeImpl;
import org.talend.designer.joblet.model.impl.JobletProcessImpl;

/**
 * The joblet package: JobletProcess extends ProcessType {jobletNodes*}; JobletNode extends
 * NodeType. Registered by {@code TalendFilePackage.eINSTANCE}.
 */
public final class JobletPackage {

    public static final String NS_URI = "http://www.talend.com/joblet.ecore";

    /**
     * Builds the package on the job model's ProcessType and NodeType.
     */
    public static EPackage create(EClass processType, EClass nodeType) {
        EFactoryBase factory = new EFactoryBase();
        factory.register("JobletProcess", JobletProcessImpl::new);
        factory.register("JobletNode", JobletNodeImpl::new);
        EPackageBuilder b = new EPackageBuilder("joblet", NS_URI, factory);
        EClass jobletNode = b.type("JobletNode", nodeType);
        EClass jobletProcess = b.type("JobletProcess", processType);
        b.contains(jobletProcess, "jobletNodes", jobletNode, true);
        return b.getEPackage();
    }
}
