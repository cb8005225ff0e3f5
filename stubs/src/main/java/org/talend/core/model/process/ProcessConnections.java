// Stand-in for the studio host: the connections of a job design, by unique name.
package org.talend.core.model.process;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Connections of a process: the main ones by unique name, and the shadow and joblet ones per node.
 */
public class ProcessConnections {

    private final Map<String, IConnection> connsMap = new LinkedHashMap<>();
    private final Map<String, List<IConnection>> shadowConnsMap = new LinkedHashMap<>();
    private final Map<String, List<IConnection>> jobletNonShadowConnsMap = new LinkedHashMap<>();

    public Map<String, IConnection> getConnsMap() {
        return connsMap;
    }

    public Map<String, List<IConnection>> getShadowConnsMap() {
        return shadowConnsMap;
    }

    public Map<String, List<IConnection>> getJobletNonShadowConnsMap() {
        return jobletNonShadowConnsMap;
    }
}
