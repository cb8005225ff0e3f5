// Stand-in for the studio host: a repository item holding a job model.
package org.talend.core.model.properties;

import org.talend.designer.core.model.utils.emf.talendfile.ProcessType;

/**
 * A job item: its stored model.
 */
public class ProcessItem extends Item {

    private ProcessType process;

    public ProcessType getProcess() {
        return process;
    }

    public void setProcess(ProcessType process) {
        this.process = process;
    }
}
