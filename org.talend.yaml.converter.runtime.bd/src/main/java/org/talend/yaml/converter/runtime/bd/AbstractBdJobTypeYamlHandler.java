/*
 * Converts big-data jobs of one component category to and from YAML, with each subclass supplying
 * the repository type and the component category. Listing reads every repository object of the
 * supported type and returns summaries sorted by label, then id. Reading a job's YAML first looks
 * for a matching process in an editor of the active workbench page and serializes its in-memory
 * state; if none is found, it converts the last saved repository version. Writing parses the YAML
 * with the fidelity converter and applies it to an opened process on the SWT UI thread. Each
 * handler instance builds its two converters once and shares them across all calls.
 */
package org.talend.yaml.converter.runtime.bd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.talend.commons.exception.PersistenceException;
import org.talend.commons.ui.gmf.util.DisplayUtils;
import org.talend.core.model.components.ComponentCategory;
import org.talend.core.model.process.IProcess2;
import org.talend.core.model.properties.Item;
import org.talend.core.model.properties.ProcessItem;
import org.talend.core.model.repository.ERepositoryObjectType;
import org.talend.core.model.repository.IRepositoryViewObject;
import org.talend.core.repository.model.ProxyRepositoryFactory;
import org.talend.core.service.IJobTypeYamlHandler;
import org.talend.core.service.IJobYamlRepositoryService;
import org.talend.designer.core.model.utils.emf.talendfile.ProcessType;
import org.talend.designer.core.ui.AbstractMultiPageTalendEditor;
import org.talend.yaml.converter.runtime.emf.yaml.ComponentNodeDataHandlerRegistry;
import org.talend.yaml.converter.runtime.emf.yaml.ProcessTypeYamlConverter;

/**
 * Reusable BD job-type YAML handler base.
 */
public abstract class AbstractBdJobTypeYamlHandler implements IJobTypeYamlHandler {

    private static final Logger LOGGER = Logger.getLogger(AbstractBdJobTypeYamlHandler.class);

    /**
     * Also the only converter used to parse YAML back, so an update goes through the fidelity
     * profile whichever profile produced the text.
     */
    private final ProcessTypeYamlConverter fidelityConverter =
            new ProcessTypeYamlConverter(ProcessTypeYamlConverter.Profile.FIDELITY,
                    ProcessTypeYamlConverter.SHOW_ALL_PARAMETERS,
                    ComponentNodeDataHandlerRegistry.getComponentHandlers());
    /**
     * Used whenever the profile resolves to MINIMAL, which includes null, blank and unrecognized
     * profile names.
     */
    private final ProcessTypeYamlConverter minimalConverter =
            new ProcessTypeYamlConverter(ProcessTypeYamlConverter.Profile.MINIMAL,
                    ProcessTypeYamlConverter.SHOW_ALL_PARAMETERS,
                    ComponentNodeDataHandlerRegistry.getComponentHandlers());

    // -------------------------------------------------------------------------
    // Abstract contract
    // -------------------------------------------------------------------------

    protected abstract ComponentCategory getSupportedComponentCategory();

    // -------------------------------------------------------------------------
    // IJobTypeYamlHandler
    // -------------------------------------------------------------------------

    @Override
    public boolean supportsProcess(IProcess2 process) {
        // A null process or a null components type yields false rather than an exception, so
        // findOpenedProcessById can pass any editor's process.
        if (process == null) {
            return false;
        }
        String componentsType = process.getComponentsType();
        if (componentsType == null) {
            return false;
        }
        // The components type string must equal the category name exactly, with case counting.
        return getSupportedComponentCategory().getName().equals(componentsType);
    }

    @Override
    public List<IJobYamlRepositoryService.JobSummary> listJobs() throws PersistenceException {
        ERepositoryObjectType type = getSupportedType();
        // Without a registered type there is nothing to query, so an empty mutable list is
        // returned after a warning instead of throwing.
        if (type == null) {
            LOGGER.warn("listJobs: getSupportedType() is null for " + getClass().getSimpleName()
                    + " \u2014 ERepositoryObjectType not registered for this BD job type");
            return new ArrayList<>();
        }
        List<IRepositoryViewObject> all =
                ProxyRepositoryFactory.getInstance().getAll(type);
        List<IJobYamlRepositoryService.JobSummary> result = new ArrayList<>(all.size());
        for (IRepositoryViewObject obj : all) {
            if (obj == null || obj.getProperty() == null) {
                continue;
            }
            String id = obj.getProperty().getId();
            String label = obj.getProperty().getLabel();
            String version = obj.getProperty().getVersion();
            // Entries without a usable id are dropped; a null label or version becomes an empty
            // string, so the sort below never compares a null label.
            if (id == null || id.isBlank()) {
                continue;
            }
            result.add(new IJobYamlRepositoryService.JobSummary(id, label != null ? label : "",
                    version != null ? version : "", type));
        }
        // Example: (label "beta", id "2"), ("Alpha", "3") and ("alpha", "1") sort as alpha/1,
        // Alpha/3, beta/2, because the two alpha labels tie when case is ignored and the id breaks
        // the tie.
        result.sort(Comparator
                .comparing(IJobYamlRepositoryService.JobSummary::getLabel, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(IJobYamlRepositoryService.JobSummary::getId));
        return result;
    }

    @Override
    public String getJobYaml(String jobId, String profile) throws PersistenceException {
        if (jobId == null || jobId.isBlank()) {
            throw new IllegalArgumentException("jobId must not be blank");
        }
        // The profile is resolved here only for the log line; generateJobYaml resolves the raw
        // string again and gets the same result.
        ProcessTypeYamlConverter.Profile resolvedProfile = resolveProfile(profile);
        LOGGER.debug("getJobYaml: jobId=" + jobId + " type=" + getSupportedType()
                + " profile=" + resolvedProfile);

        // Prefer a live opened editor so that its in-memory state is used instead of
        // the last saved version from the repository.
        IProcess2 openedProcess = findOpenedProcessById(jobId);
        if (openedProcess != null) {
            return generateJobYaml(openedProcess, profile);
        }

        ERepositoryObjectType type = getSupportedType();
        // This check comes after the editor lookup, so an opened job can still be exported when no
        // repository type is registered.
        if (type == null) {
            throw new IllegalStateException("Cannot load closed " + getClass().getSimpleName() + " job from repository: ERepositoryObjectType is not registered for this BD job type");
        }

        // Fallback: job is not open in an editor — read the last saved version from repository.
        IRepositoryViewObject repositoryObject =
                ProxyRepositoryFactory.getInstance().getLastVersion(jobId, type);
        // A missing object, property or item falls through to the not-found exception at the end
        // of the method.
        if (repositoryObject != null && repositoryObject.getProperty() != null
                && repositoryObject.getProperty().getItem() != null) {
            Item item = repositoryObject.getProperty().getItem();
            if (!(item instanceof ProcessItem)) {
                throw new IllegalArgumentException("Repository item is not a ProcessItem for job id: "
                        + jobId + " (actual type: " + item.getClass().getName() + ")");
            }
            ProcessType processType = ((ProcessItem) item).getProcess();
            if (processType == null) {
                throw new IllegalStateException("ProcessType is null for job id: " + jobId);
            }
            // Any resolved profile other than FIDELITY selects the minimal converter.
            ProcessTypeYamlConverter converter =
                    resolvedProfile == ProcessTypeYamlConverter.Profile.FIDELITY
                            ? fidelityConverter
                            : minimalConverter;
            return converter.toYaml(processType);
        }

        throw new IllegalArgumentException("No " + type + " job found for id: " + jobId);
    }

    /**
     * Serializes the opened process and converts it to YAML using the converter
     * matching the requested profile.
     */
    @Override
    public String generateJobYaml(IProcess2 openedProcess, String profile) throws PersistenceException {
        if (openedProcess == null) {
            throw new IllegalArgumentException("openedProcess must not be null");
        }
        ProcessTypeYamlConverter.Profile resolvedProfile = resolveProfile(profile);

        // Serialize the in-memory editor state into a ProcessType.
        ProcessType processType;
        try {
            processType = openedProcess.saveXmlFile();
        } catch (IOException e) {
            // The IOException is wrapped as an unchecked exception, so callers see only
            // PersistenceException or runtime exceptions.
            throw new IllegalStateException("Failed to serialize process for id: " + openedProcess.getId(), e);
        }
        if (processType == null) {
            throw new IllegalStateException("ProcessType is null for job id: " + openedProcess.getId());
        }

        // Same selection rule as in getJobYaml, so an opened job and a saved job give the same
        // kind of YAML for a given profile string.
        ProcessTypeYamlConverter converter =
                resolvedProfile == ProcessTypeYamlConverter.Profile.FIDELITY
                        ? fidelityConverter
                        : minimalConverter;
        return converter.toYaml(processType);
    }

    /**
     * Apply YAML to the in-memory opened process using Process.updateProcess(ProcessType).
     *
     * Error-handling behavior:
     * - If YAML cannot be parsed/converted or the target process does not support updates,
     *   this method throws an exception (e.g. `PersistenceException`, `IllegalArgumentException`, `IllegalStateException`, or `RuntimeException`).
     */
    @Override
    public void updateJobFromYaml(IProcess2 process, String yaml) throws PersistenceException {
        if (process == null) {
            throw new IllegalArgumentException("process must not be null");
        }
        if (yaml == null || yaml.isBlank()) {
            throw new IllegalArgumentException("YAML must not be blank");
        }
        // Only the concrete designer Process offers updateProcess, so other IProcess2
        // implementations are rejected before any YAML is parsed.
        if (!(process instanceof org.talend.designer.core.ui.editor.process.Process)) {
            throw new IllegalStateException("Opened job does not support updateProcess for id: " + process.getId());
        }
        // Parsing runs on the calling thread before the UI thread is involved, so a parse failure
        // throws before updateProcess is called.
        ProcessType processType = fidelityConverter.fromYaml(yaml);
        if (processType == null) {
            throw new IllegalArgumentException("YAML parsed to null ProcessType for job: " + process.getId());
        }
        // Must execute on SWT UI thread.
        final org.talend.designer.core.ui.editor.process.Process proc =
                (org.talend.designer.core.ui.editor.process.Process) process;
        // syncExec runs the lambda on the UI thread and blocks until it finishes. A lambda cannot
        // assign a local variable, so a runtime exception thrown inside is stored in this one-slot
        // array. It is then rethrown on the caller's thread, where it keeps its original type.
        final RuntimeException[] exceptionHolder = new RuntimeException[1];
        Display.getDefault().syncExec(() -> {
            try {
                proc.updateProcess(processType);
            } catch (RuntimeException e) {
                exceptionHolder[0] = e;
            }
        });
        if (exceptionHolder[0] != null) {
            throw exceptionHolder[0];
        }
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private IProcess2 findOpenedProcessById(String jobId) {
        // Any failure to reach the workbench, including in a headless run, returns null, so
        // getJobYaml falls back to the repository.
        IWorkbenchWindow activeWorkbenchWindow;
        try {
            activeWorkbenchWindow = DisplayUtils.getActiveWorkbenchWindow();
        } catch (Throwable t) {
            return null;
        }
        if (activeWorkbenchWindow == null) {
            return null;
        }
        IWorkbenchPage page = activeWorkbenchWindow.getActivePage();
        if (page == null) {
            return null;
        }
        for (IEditorReference ref : page.getEditorReferences()) {
            // Passing false does not restore editors that have not been instantiated, so a job in
            // a tab that was never restored is read from the repository instead.
            IEditorPart editor = ref.getEditor(false);
            if (editor instanceof AbstractMultiPageTalendEditor) {
                IProcess2 proc = ((AbstractMultiPageTalendEditor) editor).getProcess();
                // A process counts only if it belongs to this handler's component category and its
                // id equals jobId; StringUtils.equals returns false instead of failing on a null
                // id.
                if (proc != null && supportsProcess(proc)
                        && StringUtils.equals(proc.getId(), jobId)) {
                    return proc;
                }
            }
        }
        return null;
    }

    ProcessTypeYamlConverter.Profile resolveProfile(String profile) {
        if (profile != null && !profile.isBlank()) {
            try {
                // Example: "fidelity" becomes "FIDELITY" and maps to FIDELITY, while "foo" makes
                // valueOf throw, and the catch falls through to MINIMAL. The ROOT locale keeps the
                // upper-casing independent of the default locale.
                return ProcessTypeYamlConverter.Profile.valueOf(profile.toUpperCase(java.util.Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                // fall through
            }
        }
        return ProcessTypeYamlConverter.Profile.MINIMAL;
    }
}
