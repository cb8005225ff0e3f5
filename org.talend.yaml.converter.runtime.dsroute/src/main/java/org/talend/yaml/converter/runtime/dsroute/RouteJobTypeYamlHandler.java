/*
 * Converts Camel route jobs between YAML and Talend process models, carrying the route's Spring
 * content as an extra entry under a fixed key. getJobYaml prefers a route open in an editor, which
 * may hold unsaved changes, and falls back to the last saved repository version. Both paths end in
 * toRouteYaml, which picks the fidelity or minimal converter from a profile string.
 * updateJobFromYaml parses with the fidelity converter, applies the result to the opened process
 * on the UI thread, then copies any Spring content onto the item. Both converter instances are
 * created once per handler and shared by every call.
 */
package org.talend.yaml.converter.runtime.dsroute;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.talend.camel.core.model.camelProperties.CamelProcessItem;
import org.talend.commons.exception.PersistenceException;
import org.talend.commons.ui.gmf.util.DisplayUtils;
import org.talend.core.model.process.IProcess2;
import org.talend.core.model.properties.Item;
import org.talend.core.model.repository.ERepositoryObjectType;
import org.talend.core.model.repository.IRepositoryViewObject;
import org.talend.core.repository.model.ProxyRepositoryFactory;
import org.talend.core.service.IJobTypeYamlHandler;
import org.talend.core.service.IJobYamlRepositoryService.JobSummary;
import org.talend.designer.core.model.utils.emf.talendfile.ProcessType;
import org.talend.designer.core.ui.AbstractMultiPageTalendEditor;
import org.talend.yaml.converter.runtime.emf.yaml.ProcessTypeYamlConverter;
import org.talend.yaml.converter.runtime.emf.yaml.ProcessTypeYamlConverter.ParsedProcessYaml;
import org.talend.yaml.converter.runtime.emf.yaml.ProcessTypeYamlConverter.Profile;

/**
 * Camel Route (PROCESS_ROUTE) implementation of the type-specific yaml handler.
 * Responsibilities:
 * <ul>
 *   <li>List Route jobs from the repository</li>
 *   <li>Generate/update job definitions from/to YAML using route processes</li>
 * </ul>
 */
public class RouteJobTypeYamlHandler implements IJobTypeYamlHandler {

    private static final Logger LOGGER = Logger.getLogger(RouteJobTypeYamlHandler.class);

    /**
     * Written into the extras map by toRouteYaml and read back by updateJobFromYaml, so the YAML
     * round-trip keeps Spring content only while both sides use this same key.
     */
    private static final String SPRING_CONTENT_KEY = "springContent";

    /**
     * Serves FIDELITY output and every YAML parse, whatever profile produced the text being
     * parsed.
     */
    private final ProcessTypeYamlConverter fidelityConverter = new ProcessTypeYamlConverter(Profile.FIDELITY);

    private final ProcessTypeYamlConverter minimalConverter = new ProcessTypeYamlConverter(Profile.MINIMAL);

    @Override
    public ERepositoryObjectType getSupportedType() {
        return ERepositoryObjectType.PROCESS_ROUTE;
    }

    @Override
    public boolean supportsProcess(IProcess2 process) {
        // A process without a property or item cannot be identified as a route, so it is reported
        // as unsupported rather than failing.
        if (process == null || process.getProperty() == null || process.getProperty().getItem() == null) {
            return false;
        }
        return process.getProperty().getItem() instanceof CamelProcessItem;
    }

    @Override
    public List<JobSummary> listJobs() throws PersistenceException {
        List<IRepositoryViewObject> repositoryObjects = ProxyRepositoryFactory
                .getInstance()
                .getAll(ERepositoryObjectType.PROCESS_ROUTE);
        // Sized for every repository object, though null entries and entries with blank ids are
        // left out below.
        List<JobSummary> jobs = new ArrayList<>(repositoryObjects.size());
        for (IRepositoryViewObject repositoryObject : repositoryObjects) {
            if (repositoryObject == null || repositoryObject.getProperty() == null) {
                continue;
            }
            String id = repositoryObject.getProperty().getId();
            String label = repositoryObject.getProperty().getLabel();
            String version = repositoryObject.getProperty().getVersion();
            // Null label and version become empty strings, which also keeps the case-insensitive
            // label comparator below from receiving null.
            if (id != null && !id.isBlank()) {
                jobs.add(new JobSummary(
                        id,
                        label == null ? StringUtils.EMPTY : label,
                        version == null ? StringUtils.EMPTY : version,
                        ERepositoryObjectType.PROCESS_ROUTE));
            }
        }
        // Labels compare ignoring case and ties fall back to id; for example labels b, A, a with
        // ids 2, 3, 1 sort as a(1), A(3), b(2).
        jobs.sort(Comparator.comparing(JobSummary::getLabel, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(JobSummary::getId));
        return jobs;
    }

    @Override
    public String getJobYaml(String jobId, String profile) throws PersistenceException {
        if (jobId == null || jobId.isBlank()) {
            throw new IllegalArgumentException("jobId must not be blank");
        }
        Profile resolvedProfile = resolveProfile(profile);
        LOGGER.debug("getJobYaml: jobId=" + jobId + " profile=" + resolvedProfile);

        // An open editor holds the most recent, possibly unsaved, state
        IProcess2 openedProcess = findOpenedRouteProcessById(jobId);
        if (openedProcess != null) {
            // The raw profile string is passed on, and generateJobYaml resolves it again with the
            // same defaults.
            return generateJobYaml(openedProcess, profile);
        }

        IRepositoryViewObject lastVersion = ProxyRepositoryFactory.getInstance()
                .getLastVersion(jobId, ERepositoryObjectType.PROCESS_ROUTE);
        // A missing version, property or item means the id is unknown, reported as an illegal
        // argument; a present item with no process is an illegal state instead.
        if (lastVersion == null || lastVersion.getProperty() == null || lastVersion.getProperty().getItem() == null) {
            throw new IllegalArgumentException("No Route job found for id: " + jobId);
        }
        Item item = lastVersion.getProperty().getItem();
        if (!(item instanceof CamelProcessItem camelItem)) {
            throw new IllegalArgumentException("Repository item is not a CamelProcessItem for id: " + jobId);
        }
        ProcessType processType = camelItem.getProcess();
        if (processType == null) {
            throw new IllegalStateException("ProcessType is null for route job id: " + jobId);
        }
        return toRouteYaml(processType, camelItem.getSpringContent(), resolvedProfile);
    }

    @Override
    public String generateJobYaml(IProcess2 openedProcess, String profile) throws PersistenceException {
        if (openedProcess == null) {
            throw new IllegalArgumentException("openedProcess must not be null");
        }
        Profile resolvedProfile = resolveProfile(profile);

        ProcessType processType;
        try {
            // Serializes the editor's in-memory model, so the YAML reflects unsaved edits; an
            // IOException here is wrapped unchecked with the process id.
            processType = openedProcess.saveXmlFile();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to serialize route process for id: " + openedProcess.getId(), e);
        }
        if (processType == null) {
            throw new IllegalStateException("ProcessType is null for route job id: " + openedProcess.getId());
        }
        // Spring content comes from the item behind the open process, not from the repository.
        return toRouteYaml(processType, extractSpringContent(openedProcess), resolvedProfile);
    }

    @Override
    public void updateJobFromYaml(IProcess2 process, String yaml) throws PersistenceException {
        if (process == null) {
            throw new IllegalArgumentException("process must not be null");
        }
        if (yaml == null || yaml.isBlank()) {
            throw new IllegalArgumentException("YAML must not be blank");
        }
        // updateProcess exists only on the concrete editor Process type, so other IProcess2
        // implementations are rejected before any parsing.
        if (!(process instanceof org.talend.designer.core.ui.editor.process.Process)) {
            throw new IllegalStateException("Opened route job does not support updateProcess for id: " + process.getId());
        }
        // Always parsed with the fidelity converter, so YAML produced under the minimal profile is
        // read the same way.
        ParsedProcessYaml parsed = fidelityConverter.fromYamlWithExtras(yaml);
        if (parsed.getProcessType() == null) {
            throw new IllegalArgumentException("YAML parsed to null ProcessType for route job: " + process.getId());
        }

        org.talend.designer.core.ui.editor.process.Process openedProcess =
                (org.talend.designer.core.ui.editor.process.Process) process;
        // The update runs on the UI thread; a failure there is rethrown on the caller's thread
        RuntimeException[] errorHolder = new RuntimeException[1];
        // syncExec blocks until the runnable finishes, so errorHolder is already set when it is
        // checked on the next line.
        Display.getDefault().syncExec(() -> {
            try {
                openedProcess.updateProcess(parsed.getProcessType());
            } catch (RuntimeException e) {
                errorHolder[0] = e;
            }
        });
        if (errorHolder[0] != null) {
            throw errorHolder[0];
        }

        // Read only after the process update succeeded; a missing or blank value leaves the item's
        // existing Spring content unchanged.
        String springContent = (String) parsed.getExtras().get(SPRING_CONTENT_KEY);
        if (springContent != null && !springContent.isBlank()) {
            Item item = process.getProperty().getItem();
            if (item instanceof CamelProcessItem) {
                ((CamelProcessItem) item).setSpringContent(springContent);
            }
        }
    }

    private String toRouteYaml(ProcessType processType, String springContent, Profile profile) {
        // Any profile other than FIDELITY, including the MINIMAL default, selects the minimal
        // converter.
        ProcessTypeYamlConverter converter = profile == Profile.FIDELITY ? fidelityConverter : minimalConverter;
        // With no Spring content the YAML carries no extras entry, and a later update from that
        // YAML keeps whatever Spring content the item already has.
        if (springContent == null || springContent.isBlank()) {
            return converter.toYaml(processType);
        }
        Map<String, Object> extras = new LinkedHashMap<>();
        extras.put(SPRING_CONTENT_KEY, springContent);
        return converter.toYaml(processType, extras);
    }

    /**
     * Returns null when the process, its property or a Camel item is absent, which toRouteYaml
     * treats as no Spring content.
     */
    private String extractSpringContent(IProcess2 openedProcess) {
        if (openedProcess == null || openedProcess.getProperty() == null) {
            return null;
        }
        Item item = openedProcess.getProperty().getItem();
        if (item instanceof CamelProcessItem) {
            return ((CamelProcessItem) item).getSpringContent();
        }
        return null;
    }

    private IProcess2 findOpenedRouteProcessById(String jobId) {
        IWorkbenchWindow activeWorkbenchWindow;
        try {
            // Any failure reaching the workbench, such as when no UI is running, yields null so
            // getJobYaml falls back to the repository.
            activeWorkbenchWindow = DisplayUtils.getActiveWorkbenchWindow();
        } catch (Throwable e) {
            return null;
        }
        if (activeWorkbenchWindow == null) {
            return null;
        }
        IWorkbenchPage page = activeWorkbenchWindow.getActivePage();
        if (page == null) {
            return null;
        }
        for (IEditorReference editorReference : page.getEditorReferences()) {
            // Passing false means editors that have not been restored are not instantiated and so
            // are skipped.
            IEditorPart editor = editorReference.getEditor(false);
            if (!(editor instanceof AbstractMultiPageTalendEditor)) {
                continue;
            }
            IProcess2 process = ((AbstractMultiPageTalendEditor) editor).getProcess();
            if (process == null || !supportsProcess(process)) {
                continue;
            }
            // The first open route editor whose process id matches is returned; later duplicates
            // are ignored.
            if (StringUtils.equals(process.getId(), jobId)) {
                return process;
            }
        }
        return null;
    }

    /**
     * Null, blank or unrecognised names fall back to MINIMAL; matching ignores case, so "fidelity"
     * resolves to FIDELITY while an unknown name makes valueOf throw and the catch returns
     * MINIMAL.
     */
    private Profile resolveProfile(String profile) {
        if (profile == null || profile.isBlank()) {
            return Profile.MINIMAL;
        }
        try {
            return Profile.valueOf(profile.toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return Profile.MINIMAL;
        }
    }
}
