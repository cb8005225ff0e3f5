// Stand-in for the studio host: a node of a joblet model.
package org.talend.designer.joblet.model.impl;

import org.eclipse.emf.ecore.EClass;
import org.talend.designer.core.model.utils.emf.talendfile.impl.NodeTypeImpl;
import org.talend.designer.joblet.model.JobletNode;

/**
 * Implementation of {@link JobletNode}.
 */
public class JobletNodeImpl extends NodeTypeImpl implements JobletNode {

    public JobletNodeImpl(EClass eClass) {
        super(eClass);
    }
}
