// Stand-in for the studio host: a node of a joblet model.
package org.talend.designer.joblet.model;

import org.talend.designer.core.model.utils.emf.talendfile.NodeType;

/**
 * A node of a joblet (its input or output, for example).
 */
public interface JobletNode extends NodeType {
}
