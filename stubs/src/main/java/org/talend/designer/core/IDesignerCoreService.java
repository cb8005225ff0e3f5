// Stand-in for the studio host: the designer's service.
package org.talend.designer.core;

import org.talend.core.model.process.IProcess;
import org.talend.core.model.properties.ProcessItem;
import org.talend.designer.core.ui.editor.process.Process;

/**
 * Builds designer processes from repository items.
 */
public interface IDesignerCoreService {

    IProcess getProcessFromProcessItem(ProcessItem processItem);

    /**
     * @return a service building a designer process from the item's property and loading its model
     */
    static IDesignerCoreService get() {
        return processItem -> {
            Process process = new Process(processItem.getProperty());
            process.loadXmlFile(false);
            return process;
        };
    }
}
