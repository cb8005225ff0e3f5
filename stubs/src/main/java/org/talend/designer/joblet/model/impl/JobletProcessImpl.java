// Stand-in for the studio host: the stored model of a joblet.
package org.talend.designer.joblet.model.impl;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.talend.designer.core.model.utils.emf.talendfile.impl.ProcessTypeImpl;
import org.talend.designer.joblet.model.JobletNode;
import org.talend.designer.joblet.model.JobletProcess;

/**
 * Implementation of {@link JobletProcess}.
 */
public class JobletProcessImpl extends ProcessTypeImpl implements JobletProcess {

    public JobletProcessImpl(EClass eClass) {
        super(eClass);
    }

    @Override
    public EList<JobletNode> getJobletNodes() {
        return getList("jobletNodes");
    }
}
