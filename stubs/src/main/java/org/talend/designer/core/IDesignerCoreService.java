// Stand-in for the studio host: the designer's service.
package org.talend.designer.core;

import org.talend.core.model.process.IProcess;
import org.talend.core.model.properties.ProcessItem;

/**
 * Builds designer processes from repository items.
 */
public interface IDesignerCoreService {

    IProcess getProcessFromProcessItem(ProcessItem processItem);

    static IDesignerCoreService get() {
        throw new UnsupportedOperationException("TODO");
    }
}
