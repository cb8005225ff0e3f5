// Stand-in for the studio host: the stored model of a joblet.
package org.talend.designer.joblet.model;

import org.eclipse.emf.common.util.EList;
import org.talend.designer.core.model.utils.emf.talendfile.ProcessType;

/**
 * A joblet: a job with its own joblet nodes.
 */
public interface JobletProcess extends ProcessType {

    EList<JobletNode> getJobletNodes();
}
