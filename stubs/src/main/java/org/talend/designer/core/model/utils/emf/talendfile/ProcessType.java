// Stand-in for the studio host: the stored model of a job.
package org.talend.designer.core.model.utils.emf.talendfile;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A job: contexts, parameters, nodes, connections, notes and subjobs.
 */
public interface ProcessType extends EObject {

    EList<NodeType> getNode();

    EList<ConnectionType> getConnection();

    EList<NoteType> getNote();
}
