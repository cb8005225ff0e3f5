// Stand-in for the studio host: the service giving the YAML handler of each job type.
package org.talend.core.service;

import java.util.List;
import java.util.Optional;

import org.talend.core.model.process.IProcess2;
import org.talend.core.model.repository.ERepositoryObjectType;

/**
 * Gives the contributed job-type YAML handlers.
 */
public interface IJobTypeYamlHandlerRegistry {

    /**
     * @return every contributed handler
     */
    List<IJobTypeYamlHandler> getAllHandlers();

    /**
     * @param type the repository type
     * @return the handler of that type, or empty
     */
    Optional<IJobTypeYamlHandler> getHandler(ERepositoryObjectType type);

    /**
     * @param process an opened process
     * @return the first handler supporting the process, or empty
     */
    Optional<IJobTypeYamlHandler> getHandlerForProcess(IProcess2 process);
}
