// Stand-in for the studio host: the service exposing repository jobs as YAML.
package org.talend.core.service;

import java.util.List;

import org.talend.commons.exception.PersistenceException;
import org.talend.core.model.repository.ERepositoryObjectType;

/**
 * Lists, exports and updates repository jobs as YAML.
 */
public interface IJobYamlRepositoryService {

    /**
     * @param jobId the DI job id
     * @return the job as YAML
     * @throws PersistenceException if the job cannot be read
     */
    String getDiJobYamlById(String jobId) throws PersistenceException;

    /**
     * @param types the types to list; none means every handled type
     * @return the jobs found
     * @throws PersistenceException if the repository cannot be read
     */
    List<JobSummary> listJobs(ERepositoryObjectType... types) throws PersistenceException;

    /**
     * @param jobId the job id
     * @param type the job type
     * @return the job as YAML
     * @throws PersistenceException if the job cannot be read
     */
    String getJobYaml(String jobId, ERepositoryObjectType type) throws PersistenceException;

    /**
     * @return the job of the active editor
     */
    JobSummary getCurrentOpenedJob();

    /**
     * @return the job of the active editor as YAML
     * @throws PersistenceException if the job cannot be read
     */
    String getCurrentOpenedJobYaml() throws PersistenceException;

    /**
     * @param jobId the id of an opened job
     * @param yaml the new job content
     * @throws PersistenceException if the job cannot be saved
     */
    void updateOpenedJobFromYaml(String jobId, String yaml) throws PersistenceException;

    /**
     * Id, label, version and type of a job.
     */
    final class JobSummary {

        private final String id;

        private final String label;

        private final String version;

        private final ERepositoryObjectType jobType;

        /**
         * Builds a summary without a job type.
         */
        public JobSummary(String id, String label, String version) {
            this(id, label, version, null);
        }

        public JobSummary(String id, String label, String version, ERepositoryObjectType jobType) {
            this.id = id;
            this.label = label;
            this.version = version;
            this.jobType = jobType;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public String getVersion() {
            return version;
        }

        /**
         * @return the job type, or null when not given
         */
        public ERepositoryObjectType getJobType() {
            return jobType;
        }
    }
}
