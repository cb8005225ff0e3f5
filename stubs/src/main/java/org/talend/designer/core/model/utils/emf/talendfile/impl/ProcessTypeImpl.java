// Stand-in for the studio host: the stored model of a job.
package org.talend.designer.core.model.utils.emf.talendfile.impl;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.talend.designer.core.model.utils.emf.talendfile.ConnectionType;
import org.talend.designer.core.model.utils.emf.talendfile.NodeType;
import org.talend.designer.core.model.utils.emf.talendfile.NoteType;
import org.talend.designer.core.model.utils.emf.talendfile.ProcessType;

/**
 * Implementation of {@link ProcessType}.
 */
public class ProcessTypeImpl extends EObjectBase implements ProcessType {

    public ProcessTypeImpl(EClass eClass) {
        super(eClass);
    }

    @Override
    public EList<NodeType> getNode() {
        return getList("node");
    }

    @Override
    public EList<ConnectionType> getConnection() {
        return getList("connection");
    }

    @Override
    public EList<NoteType> getNote() {
        return getList("note");
    }
}
