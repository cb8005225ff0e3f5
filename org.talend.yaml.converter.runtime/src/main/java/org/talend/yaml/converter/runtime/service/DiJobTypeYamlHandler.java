/*
 * Serves YAML for standard DI process jobs by delegating to a JobYamlRepositoryService. That
 * service is either bound through setService or looked up lazily from GlobalServiceRegister on
 * first use. listJobs reads the repository directly through ProxyRepositoryFactory and returns
 * sorted summaries. getJobYaml and generateJobYaml first turn a free-text profile name into a
 * converter profile and then delegate. Updates ignore any caller profile and always pass FIDELITY,
 * and supportsProcess decides ownership from the type of the process's backing item.
 */
package org.talend.yaml.converter.runtime.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.talend.commons.exception.PersistenceException;
import org.talend.core.GlobalServiceRegister;
import org.talend.core.model.process.IProcess2;
import org.talend.core.model.properties.Item;
import org.talend.core.model.repository.ERepositoryObjectType;
import org.talend.core.model.repository.IRepositoryViewObject;
import org.talend.core.repository.model.ProxyRepositoryFactory;
import org.talend.core.service.IJobTypeYamlHandler;
import org.talend.core.service.IJobYamlRepositoryService;
import org.talend.yaml.converter.runtime.emf.yaml.ProcessTypeYamlConverter;

/**
 * YAML handler for Data Integration jobs (ERepositoryObjectType.PROCESS).
 *
 * <p>Wraps JobYamlRepositoryService operations with the Job-level façade contract
 * defined by IJobTypeYamlHandler. DI job updates always use the FIDELITY profile.
 *
 * <p>Resolves JobYamlRepositoryService via GlobalServiceRegister when it was not set directly.
 */
public class DiJobTypeYamlHandler implements IJobTypeYamlHandler {

    /**
     * Set through the bind method. When null, the accessor below binds it lazily from the
     * Eclipse global service registry (GlobalServiceRegister).
     */
    private JobYamlRepositoryService service;

    /**
     * Bind method.
     */
    void setService(JobYamlRepositoryService svc) {
        this.service = svc;
    }

    /**
     * Return the JobYamlRepositoryService instance.
     * Falls back to Eclipse GlobalServiceRegister lookup if the field is null.
     */
    private JobYamlRepositoryService getService() {
        // Once the field is set it is reused, so a service bound through setService always takes
        // precedence over the registry.
        if (service != null) {
            return service;
        }
        // Fallback: resolve from Eclipse global service registry
        if (GlobalServiceRegister.getDefault().isServiceRegistered(IJobYamlRepositoryService.class)) {
            IJobYamlRepositoryService svc = (IJobYamlRepositoryService)
                    GlobalServiceRegister.getDefault().getService(IJobYamlRepositoryService.class);
            // The registry entry is cached only when it is this concrete class; otherwise the
            // field stays null, this method returns null, and the lookup is tried again on the
            // next call.
            if (svc instanceof JobYamlRepositoryService) {
                this.service = (JobYamlRepositoryService) svc;
            }
        }
        return service;
    }

    // ──────────── IJobTypeYamlHandler ────────────

    @Override
    public ERepositoryObjectType getSupportedType() {
        return ERepositoryObjectType.PROCESS;
    }

    @Override
    public boolean supportsProcess(IProcess2 process) {
        // A process with no property, or with no item behind it, cannot be classified, so it is
        // reported as unsupported instead of failing.
        if (process == null || process.getProperty() == null) {
            return false;
        }
        Item item = process.getProperty().getItem();
        if (item == null) {
            return false;
        }
        // This compares by reference against the PROCESS constant, so it matches only when
        // getItemType returns that same instance.
        return ERepositoryObjectType.PROCESS == ERepositoryObjectType.getItemType(item);
    }

    @Override
    public List<IJobYamlRepositoryService.JobSummary> listJobs() throws PersistenceException {
        List<IRepositoryViewObject> repositoryObjects = ProxyRepositoryFactory.getInstance()
            .getAll(ERepositoryObjectType.PROCESS);
        // The repository count is used only as an initial capacity, because entries with no
        // property or with a blank id are dropped below.
        List<IJobYamlRepositoryService.JobSummary> jobs = new ArrayList<>(repositoryObjects.size());
        for (IRepositoryViewObject repositoryObject : repositoryObjects) {
            if (repositoryObject == null || repositoryObject.getProperty() == null) {
                continue;
            }
            String id = repositoryObject.getProperty().getId();
            String label = repositoryObject.getProperty().getLabel();
            String version = repositoryObject.getProperty().getVersion();
            if (id == null || id.isBlank()) {
                continue;
            }
            // A null label or version becomes an empty string, so the case-insensitive sort below
            // never meets a null label.
            jobs.add(new IJobYamlRepositoryService.JobSummary(id, label == null ? "" : label,
                version == null ? "" : version, ERepositoryObjectType.PROCESS));
        }
        // Example: labels "beta", "Alpha" and "alpha" with ids "2", "3" and "1" sort as alpha(1),
        // Alpha(3), beta(2), because the two alpha labels compare equal and the id string breaks
        // the tie.
        jobs.sort(Comparator
            .comparing(IJobYamlRepositoryService.JobSummary::getLabel, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(IJobYamlRepositoryService.JobSummary::getId));
        return jobs;
    }

    @Override
    public String getJobYaml(String jobId, String profile) throws PersistenceException {
        return getService().getDiJobYamlById(jobId, resolveProfile(profile));
    }

    @Override
    public String generateJobYaml(IProcess2 openedProcess, String profile) throws PersistenceException {
        // The in-memory process object is passed together with its own id, rather than the job
        // being reloaded by id as getJobYaml does.
        return getService().generateDiJobYaml(openedProcess.getId(), openedProcess, resolveProfile(profile));
    }

    @Override
    public void updateJobFromYaml(IProcess2 process, String yamlContent) throws PersistenceException {
        // DI jobs always go through the Job-level IProcess2 update path with the FIDELITY profile.
        getService().updateDiJobFromYaml(process, yamlContent,
                ProcessTypeYamlConverter.Profile.FIDELITY);
    }

    /**
     * Example: "fidelity" is upper-cased with Locale.ROOT, so locale-specific case rules cannot
     * alter it, and it resolves to FIDELITY. A null, blank or unknown name falls back to MINIMAL
     * instead of throwing.
     */
    private ProcessTypeYamlConverter.Profile resolveProfile(String profile) {
        if (profile == null || profile.isBlank()) {
            return ProcessTypeYamlConverter.Profile.MINIMAL;
        }
        try {
            return ProcessTypeYamlConverter.Profile.valueOf(profile.toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return ProcessTypeYamlConverter.Profile.MINIMAL;
        }
    }
}
