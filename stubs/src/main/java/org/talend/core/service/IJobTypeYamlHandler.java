// Stand-in for the studio host: the YAML handler of one job type.
package org.talend.core.service;

import java.util.List;

import org.talend.commons.exception.PersistenceException;
import org.talend.core.model.process.IProcess2;
import org.talend.core.model.repository.ERepositoryObjectType;

/**
 * Lists, exports and updates the jobs of one repository type as YAML.
 */
public interface IJobTypeYamlHandler {

    /**
     * @return the repository type handled
     */
    ERepositoryObjectType getSupportedType();

    /**
     * @param process an opened process
     * @return true if this handler handles the process
     */
    boolean supportsProcess(IProcess2 process);

    /**
     * @return the jobs of the handled type
     * @throws PersistenceException if the repository cannot be read
     */
    List<IJobYamlRepositoryService.JobSummary> listJobs() throws PersistenceException;

    /**
     * @param jobId the job id
     * @param profile the profile name
     * @return the job as YAML
     * @throws PersistenceException if the job cannot be read
     */
    String getJobYaml(String jobId, String profile) throws PersistenceException;

    /**
     * @param openedProcess an opened process
     * @param profile the profile name
     * @return the process as YAML
     * @throws PersistenceException if the job cannot be read
     */
    String generateJobYaml(IProcess2 openedProcess, String profile) throws PersistenceException;

    /**
     * @param process an opened process
     * @param yaml the new job content
     * @throws PersistenceException if the job cannot be saved
     */
    void updateJobFromYaml(IProcess2 process, String yaml) throws PersistenceException;
}
