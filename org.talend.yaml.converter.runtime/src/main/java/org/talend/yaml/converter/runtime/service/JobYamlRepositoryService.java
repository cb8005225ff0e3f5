/*
 * Exports job designs to YAML, applies YAML back to jobs open in an editor, and checks YAML before
 * it is applied. Each typed request first goes to a handler found in an optional registry service.
 * When no registry is registered, or no handler matches, the DI path runs: it takes a ProcessType
 * from the editor's process or from the repository's last version and serialises it with a MINIMAL
 * or FIDELITY converter. On update, the DI path parses the YAML, checks connector compatibility,
 * and applies the model on the display thread. It fails when design errors appear that were not
 * there before. A per-thread validation context carries the job and the last probed component into
 * log lines and failure messages.
 */
package org.talend.yaml.converter.runtime.service;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.emf.common.util.EList;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.commons.exception.PersistenceException;
import org.talend.commons.runtime.model.emf.yaml.EmfYamlConverter;
import org.talend.commons.ui.gmf.util.DisplayUtils;
import org.talend.core.GlobalServiceRegister;
import org.talend.core.model.components.IComponent;
import org.talend.core.model.process.EConnectionType;
import org.talend.core.model.process.IConnection;
import org.talend.core.model.process.IElement;
import org.talend.core.model.process.IElementParameter;
import org.talend.core.model.process.INode;
import org.talend.core.model.process.INodeConnector;
import org.talend.core.model.process.IProcess;
import org.talend.core.model.process.IProcess2;
import org.talend.core.model.process.Problem;
import org.talend.core.model.process.ProcessConnections;
import org.talend.core.model.properties.Item;
import org.talend.core.model.properties.ProcessItem;
import org.talend.core.model.properties.PropertiesFactory;
import org.talend.core.model.properties.Property;
import org.talend.core.model.repository.ERepositoryObjectType;
import org.talend.core.model.repository.IRepositoryViewObject;
import org.talend.core.repository.model.ProxyRepositoryFactory;
import org.talend.core.service.IJobTypeYamlHandler;
import org.talend.core.service.IJobTypeYamlHandlerRegistry;
import org.talend.core.service.IJobYamlRepositoryService;
import org.talend.core.ui.component.ComponentsFactoryProvider;
import org.talend.designer.core.IDesignerCoreService;
import org.talend.designer.core.model.process.ConnectionManager;
import org.talend.designer.core.model.utils.emf.component.CONNECTORType;
import org.talend.designer.core.model.utils.emf.talendfile.AbstractExternalData;
import org.talend.designer.core.model.utils.emf.talendfile.ConnectionType;
import org.talend.designer.core.model.utils.emf.talendfile.ElementParameterType;
import org.talend.designer.core.model.utils.emf.talendfile.NodeType;
import org.talend.designer.core.model.utils.emf.talendfile.ProcessType;
import org.talend.designer.core.ui.AbstractMultiPageTalendEditor;
import org.talend.designer.core.ui.editor.nodes.Node;
import org.talend.designer.core.ui.views.problems.Problems;
import org.talend.designer.joblet.model.JobletNode;
import org.talend.designer.joblet.model.JobletProcess;
import org.talend.yaml.converter.runtime.emf.yaml.ComponentNodeDataHandlerRegistry;
import org.talend.yaml.converter.runtime.emf.yaml.EmfModelComparator;
import org.talend.yaml.converter.runtime.emf.yaml.NodeDataValidator;
import org.talend.yaml.converter.runtime.emf.yaml.NodeDataYamlConverter;
import org.talend.yaml.converter.runtime.emf.yaml.ProcessTypeYamlConverter;
import org.talend.yaml.converter.runtime.emf.yaml.YamlDiffRenderer;

/**
 * The only shared state is two lazily built converters, one eager node-data converter and a
 * per-thread context. Editor changes during an update go through Display.syncExec, so callers need
 * not already be on the display thread.
 */
public class JobYamlRepositoryService implements IJobYamlRepositoryService {

    /**
     * Key read from each raw parameter map that the MINIMAL converter's visibility filter
     * receives; its value is the parameter name compared against the suppressed set.
     */
    private static final String NAME_KEY = "name";
    /**
     * Parameter name that identifies a node in parsed models and in connection checks. It is also
     * excluded from suppression, so MINIMAL export keeps it on every node.
     */
    private static final String UNIQUE_NAME_KEY = "UNIQUE_NAME";
    /**
     * Top-level YAML section that decides whether an update keeps the notes of the open job
     * (absent) or uses the parsed ones (present).
     */
    private static final String NOTE_KEY = "note";
    /**
     * Set for the duration of one validateYamlForJob or strict call on the current thread. The
     * previous value is saved first and restored in finally, so a nested call puts the outer
     * context back. loadConnectorCapabilities writes lastProbedComponent into it so later failures
     * can name the component.
     */
    private final ThreadLocal<ValidationContext> validationContext = new ThreadLocal<>();

    /**
     * Both profile converters are built on first use. Each is created without a parameter filter,
     * so every caller shares it. volatile lets the unlocked first read in the getters see a fully
     * constructed instance.
     */
    private volatile ProcessTypeYamlConverter minimalYamlConverter;
    private volatile ProcessTypeYamlConverter fidelityYamlConverter;
    /**
     * Built eagerly and shared; it serves only the node-data methods and has no link to the
     * profile converters.
     */
    private final NodeDataYamlConverter nodeDataConverter = new NodeDataYamlConverter();

    /**
     * Double-checked locking: the first read avoids the lock once the converter exists, and the
     * second read inside synchronized(this) ensures two racing threads build only one instance.
     * The same monitor guards the fidelity getter, so the two builds never run at the same time.
     */
    private ProcessTypeYamlConverter getMinimalConverter() {
        ProcessTypeYamlConverter local = minimalYamlConverter;
        if (local != null) {
            return local;
        }
        synchronized (this) {
            local = minimalYamlConverter;
            if (local != null) {
                return local;
            }
            local = new ProcessTypeYamlConverter(
                    ProcessTypeYamlConverter.Profile.MINIMAL,
                    null,
                    ComponentNodeDataHandlerRegistry.getComponentHandlers());
            minimalYamlConverter = local;
            return local;
        }
    }

    /**
     * Same double-checked pattern as the MINIMAL getter. It uses the FIDELITY profile, which
     * update paths choose by default.
     */
    private ProcessTypeYamlConverter getFidelityConverter() {
        ProcessTypeYamlConverter local = fidelityYamlConverter;
        if (local != null) {
            return local;
        }
        synchronized (this) {
            local = fidelityYamlConverter;
            if (local != null) {
                return local;
            }
            local = new ProcessTypeYamlConverter(
                    ProcessTypeYamlConverter.Profile.FIDELITY,
                    null,
                    ComponentNodeDataHandlerRegistry.getComponentHandlers());
            fidelityYamlConverter = local;
            return local;
        }
    }

    /**
     * Lists DI jobs straight from the repository, bypassing the handler registry. Objects with no
     * property or a blank id are dropped. A null label or version becomes an empty string.
     */
    public List<JobSummary> listDiJobs() throws PersistenceException {
        List<IRepositoryViewObject> repositoryObjects = ProxyRepositoryFactory.getInstance()
                .getAll(ERepositoryObjectType.PROCESS);
        List<JobSummary> jobs = new ArrayList<>(repositoryObjects.size());
        for (IRepositoryViewObject repositoryObject : repositoryObjects) {
            if (repositoryObject == null || repositoryObject.getProperty() == null) {
                continue;
            }
            String id = repositoryObject.getProperty().getId();
            String label = repositoryObject.getProperty().getLabel();
            String version = repositoryObject.getProperty().getVersion();
            if (StringUtils.isBlank(id)) {
                continue;
            }
            jobs.add(new JobSummary(id, safe(label), safe(version)));
        }

        // Labels compare without case, and ties break on id. Example: "beta"/7, "Alpha"/9 and
        // "alpha"/3 sort to "alpha"/3, "Alpha"/9, "beta"/7, because the two alpha labels tie and
        // "3" precedes "9".
        jobs.sort(Comparator.comparing(JobSummary::getLabel, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(JobSummary::getId));
        return jobs;
    }

    /**
     * Exports default to MINIMAL, while the update shortcuts below default to FIDELITY.
     */
    @Override
    public String getDiJobYamlById(String jobId) throws PersistenceException {
        return getDiJobYamlById(jobId, ProcessTypeYamlConverter.Profile.MINIMAL);
    }

    /**
     * Considers only the active editor. A process that is not a PROCESS-type item counts as no
     * opened DI job and leads to the same exception.
     */
    public JobSummary getCurrentOpenedDiJob() {
        IProcess2 process = getCurrentOpenedDiProcess();
        if (process == null || process.getProperty() == null) {
            throw new IllegalStateException("No active opened DI job editor found");
        }
        Property property = process.getProperty();
        return new JobSummary(safe(property.getId()), safe(property.getLabel()), safe(property.getVersion()));
    }

    /**
     * Shortcut for the active DI editor with the MINIMAL profile.
     */
    public String getCurrentOpenedDiJobYaml() throws PersistenceException {
        return getCurrentOpenedDiJobYaml(ProcessTypeYamlConverter.Profile.MINIMAL);
    }

    /**
     * Applies with the FIDELITY profile; the job must be open in an editor of the active page.
     */
    public void updateOpenedDiJobFromYaml(String jobId, String yaml) throws PersistenceException {
        updateOpenedDiJobFromYaml(jobId, yaml, ProcessTypeYamlConverter.Profile.FIDELITY);
    }

    /**
     * Applies to the given process with FIDELITY. That process must be the designer Process type,
     * because the long overload casts to it.
     */
    public void updateDiJobFromYaml(IProcess2 process, String yaml) throws PersistenceException {
        updateDiJobFromYaml(process, yaml, ProcessTypeYamlConverter.Profile.FIDELITY);
    }

    /**
     * Lists jobs of all requested types from the registered handlers, or of all handled types
     * when none are given. Types without a registered handler are skipped (debug-level log emitted).
     * Falls back to the DI job list when the handler registry is unavailable.
     */
    @Override
    public List<JobSummary> listJobs(ERepositoryObjectType... types) throws PersistenceException {
        // A null registry means the handler service is not registered at all; only then does this
        // method return the plain DI list.
        IJobTypeYamlHandlerRegistry registry = getRegistry();
        if (registry == null) {
            // Registry unavailable — fall back to DI list.
            return listDiJobs();
        }
        // A null or empty argument means every type some handler supports. If the registry holds
        // no handlers, the resolved array is empty and the result is an empty list, not the DI
        // list.
        ERepositoryObjectType[] resolvedTypes = (types == null || types.length == 0)
                ? registry.getAllHandlers().stream()
                        .map(IJobTypeYamlHandler::getSupportedType)
                        .toArray(ERepositoryObjectType[]::new)
                : types;
        List<JobSummary> merged = new ArrayList<>();
        // Null entries among explicitly requested types are ignored rather than rejected.
        for (ERepositoryObjectType type : resolvedTypes) {
            if (type == null) {
                continue;
            }
            Optional<IJobTypeYamlHandler> handler = registry.getHandler(type);
            if (!handler.isPresent()) {
                SERVICE_LOGGER.debug("No YAML handler registered for type: " + type + "; skipped");
                continue;
            }
            // The first handler that fails aborts the whole listing; jobs already gathered from
            // earlier handlers are discarded along with the exception.
            try {
                merged.addAll(handler.get().listJobs());
            } catch (PersistenceException e) {
                SERVICE_LOGGER.warn("Failed to list jobs for type " + type + ": " + e.getMessage(), e);
                throw e;
            }
        }
        // Same ordering as listDiJobs, so jobs from different handlers interleave by label instead
        // of grouping by type.
        merged.sort(Comparator.comparing(JobSummary::getLabel, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(JobSummary::getId));
        return merged;
    }

    /**
     * Exports a job by explicit repositoryObjectType.
     * Uses the registered {@link IJobTypeYamlHandler} for the type; without one,
     * DI PROCESS type falls back to the DI export path.
     */
    @Override
    public String getJobYaml(String jobId, ERepositoryObjectType type) throws PersistenceException {
        // Handler-backed types receive the profile as its enum name, "MINIMAL" here.
        return getJobYaml(jobId, type, ProcessTypeYamlConverter.Profile.MINIMAL);
    }

    /**
     * Exports a job by explicit repositoryObjectType with the given profile.
     */
    public String getJobYaml(String jobId, ERepositoryObjectType type, ProcessTypeYamlConverter.Profile profile)
            throws PersistenceException {
        // Argument checks run before any lookup, so a blank id fails even when no handler or DI
        // fallback would apply.
        if (jobId == null || jobId.isBlank()) {
            throw new IllegalArgumentException("jobId must not be blank");
        }
        if (type == null) {
            throw new IllegalArgumentException("type must not be null");
        }
        // A registered handler takes precedence even for PROCESS. Because its profile is passed as
        // profile.name(), this branch needs a non-null profile, whereas the DI branch maps null to
        // MINIMAL.
        IJobTypeYamlHandlerRegistry registry = getRegistry();
        if (registry != null) {
            Optional<IJobTypeYamlHandler> handler = registry.getHandler(type);
            if (handler.isPresent()) {
                return handler.get().getJobYaml(jobId, profile.name());
            }
        }
        // For DI PROCESS type delegate to existing DI path
        if (ERepositoryObjectType.PROCESS.equals(type)) {
            // Reached for PROCESS only when there is no registry or no handler for it.
            return getDiJobYamlById(jobId, profile);
        }
        throw new IllegalArgumentException("No YAML handler registered for type: " + type);
    }

    /**
     * Returns the summary of the currently opened job, auto-detecting its type.
     * Uses the active editor's process and resolves the type via
     * {@link ERepositoryObjectType#getItemType}.
     */
    @Override
    public JobSummary getCurrentOpenedJob() {
        // Unlike getCurrentOpenedDiJob, any process in the active editor qualifies, whatever its
        // repository type.
        IProcess2 process = getCurrentOpenedAnyProcess();
        if (process == null || process.getProperty() == null) {
            throw new IllegalStateException("No active opened job editor found");
        }
        Property property = process.getProperty();
        // The type comes from the item behind the property; when it cannot be resolved, the
        // summary reports PROCESS.
        ERepositoryObjectType jobType = ERepositoryObjectType.getItemType(property.getItem());
        if (jobType == null) {
            // Fallback to DI when type resolution fails
            jobType = ERepositoryObjectType.PROCESS;
        }
        return new JobSummary(safe(property.getId()), safe(property.getLabel()),
                safe(property.getVersion()), jobType);
    }

    /**
     * Exports the currently opened job to YAML, auto-detecting its type.
     */
    @Override
    public String getCurrentOpenedJobYaml() throws PersistenceException {
        // MINIMAL is the default for both handler and DI exports here.
        return getCurrentOpenedJobYaml(ProcessTypeYamlConverter.Profile.MINIMAL);
    }

    /**
     * Updates an opened job from YAML, auto-detecting its type.
     */
    @Override
    public void updateOpenedJobFromYaml(String jobId, String yaml) throws PersistenceException {
        // Both arguments are checked up front, before the registry lookup, so handler and DI paths
        // reject blank input alike.
        if (jobId == null || jobId.isBlank()) {
            throw new IllegalArgumentException("jobId must not be blank");
        }
        if (yaml == null || yaml.isBlank()) {
            throw new IllegalArgumentException("YAML must not be blank");
        }
        // The process lookup only happens when a registry exists. It searches editors of any type
        // by id, and the handler is chosen from the process itself, not from a requested type.
        IJobTypeYamlHandlerRegistry registry = getRegistry();
        if (registry != null) {
            IProcess2 process = findOpenedProcessById(jobId);
            if (process != null) {
                Optional<IJobTypeYamlHandler> handler = registry.getHandlerForProcess(process);
                if (handler.isPresent()) {
                    handler.get().updateJobFromYaml(process, yaml);
                    return;
                }
            }
        }
        // Fallback: DI path
        updateOpenedDiJobFromYaml(jobId, yaml, ProcessTypeYamlConverter.Profile.FIDELITY);
    }

    /**
     * Updates a job from YAML, auto-detecting its type via the process.
     */
    public void updateJobFromYaml(IProcess2 process, String yaml) throws PersistenceException {
        // Performs no checks on its arguments; the handler or the DI path sees them as given.
        IJobTypeYamlHandlerRegistry registry = getRegistry();
        if (registry != null) {
            Optional<IJobTypeYamlHandler> handler = registry.getHandlerForProcess(process);
            if (handler.isPresent()) {
                handler.get().updateJobFromYaml(process, yaml);
                return;
            }
        }
        // Fallback to DI path
        updateDiJobFromYaml(process, yaml, ProcessTypeYamlConverter.Profile.FIDELITY);
    }

    /**
     * Exports a job YAML from an already-opened process, auto-detecting its type.
     */
    public String generateJobYaml(IProcess2 openedProcess) throws PersistenceException {
        // Rejects null before the registry lookup, because the DI fallback reads the process id.
        if (openedProcess == null) {
            throw new IllegalArgumentException("openedProcess must not be null");
        }
        IJobTypeYamlHandlerRegistry registry = getRegistry();
        if (registry != null) {
            Optional<IJobTypeYamlHandler> handler = registry.getHandlerForProcess(openedProcess);
            if (handler.isPresent()) {
                return handler.get().generateJobYaml(openedProcess, ProcessTypeYamlConverter.Profile.MINIMAL.name());
            }
        }
        // The process's own id is used as the job id, so no repository lookup by a separate id
        // happens.
        return generateDiJobYaml(openedProcess.getId(), openedProcess, ProcessTypeYamlConverter.Profile.MINIMAL);
    }

    /**
     * Validates a page of DI jobs in listDiJobs order. Each job is exported, then its YAML is
     * validated. A PersistenceException from the export aborts the whole run.
     */
    public ValidationSummary validateAllDiJobs(ProcessTypeYamlConverter.Profile profile,
            boolean roundTrip,
            boolean includeStacktrace,
            boolean stopOnFirstError,
            int limit,
            int offset) throws PersistenceException {
        // A null profile means MINIMAL, as in the single-job methods.
        ProcessTypeYamlConverter.Profile resolvedProfile = (profile == null)
                ? ProcessTypeYamlConverter.Profile.MINIMAL
                : profile;
        // A negative offset starts at the first job. A limit of zero or less means no limit.
        int resolvedOffset = Math.max(0, offset);
        int resolvedLimit = limit <= 0 ? Integer.MAX_VALUE : limit;

        List<JobSummary> jobs = listDiJobs();
        List<ValidationResult> results = new ArrayList<>();
        int scanned = 0;
        int passed = 0;
        int failed = 0;

        // Example: 10 jobs, offset 3, limit 4 scans indices 3 to 6. An offset past the end scans
        // nothing and returns counts of zero.
        for (int index = resolvedOffset; index < jobs.size() && scanned < resolvedLimit; index++) {
            JobSummary job = jobs.get(index);
            ValidationResult result = validateDiJobById(job.getId(), job.getLabel(), resolvedProfile,
                    roundTrip, includeStacktrace);
            results.add(result);
            scanned++;
            // passed plus failed always equals scanned, because every result counts in exactly one
            // of them.
            if (result.isSuccess()) {
                passed++;
            } else {
                failed++;
                // The failing result is already recorded and counted, so the summary includes the
                // job that stopped the run.
                if (stopOnFirstError) {
                    break;
                }
            }
        }

        return new ValidationSummary(resolvedProfile.name(), roundTrip, scanned, passed, failed, results);
    }

    /**
     * Public entry without a label; results and logs then carry a null label.
     */
    public ValidationResult validateDiJobById(String jobId,
            ProcessTypeYamlConverter.Profile profile,
            boolean roundTrip,
            boolean includeStacktrace) throws PersistenceException {
        return validateDiJobById(jobId, null, profile, roundTrip, includeStacktrace);
    }

    /**
     * Checks YAML without touching any job. It parses with the profile's converter and checks
     * connector compatibility. With roundTrip, it also reserialises and parses once more. Every
     * failure becomes a result whose stage names the step: input, parse, roundtrip-parse,
     * validation or runtime. Nothing is thrown out of this method.
     */
    public ValidationResult validateYamlForJob(String jobId,
            String label,
            String yaml,
            ProcessTypeYamlConverter.Profile profile,
            boolean roundTrip,
            boolean includeStacktrace) {
        ProcessTypeYamlConverter.Profile resolvedProfile = (profile == null)
                ? ProcessTypeYamlConverter.Profile.MINIMAL
                : profile;
        // Blank input is reported with stage "input" and length 0. A stack trace is built from a
        // fresh exception only when requested.
        if (yaml == null || yaml.isBlank()) {
            return ValidationResult.failure(jobId, label, resolvedProfile.name(), roundTrip, "input",
                    "YAML request body must not be blank", IllegalArgumentException.class.getSimpleName(),
                    includeStacktrace ? stackTraceToString(new IllegalArgumentException("YAML request body must not be blank")) : null,
                    0);
        }

        // Any profile other than FIDELITY uses the shared MINIMAL converter, which has no
        // parameter filter.
        ProcessTypeYamlConverter converter = (resolvedProfile == ProcessTypeYamlConverter.Profile.FIDELITY)
                ? getFidelityConverter()
                : getMinimalConverter();
        // The previous context is kept so that it can be restored in finally; a nested call would
        // otherwise clear the outer caller's context.
        ValidationContext previousContext = validationContext.get();
        ValidationContext currentContext = new ValidationContext(jobId, label);
        validationContext.set(currentContext);
        try {
            ProcessType parsed = converter.fromYaml(yaml);

            if (parsed == null) {
                return ValidationResult.failure(jobId, label, resolvedProfile.name(), roundTrip, "parse",
                        "YAML parsing returned null", IllegalStateException.class.getSimpleName(), null,
                    yaml.length());
            }
            // Throws IllegalArgumentException for a connection the component catalog rejects; the
            // first catch turns that into stage "validation".
            validateConnectionCompatibility(parsed);

            // Serialises without a runtime process, so the MINIMAL side uses the unfiltered shared
            // converter. Only a null second parse counts as failure; the two models are not
            // compared.
            if (roundTrip) {
                String roundTripYaml = toYaml(parsed, resolvedProfile, null);
                ProcessType parsedAgain = converter.fromYaml(roundTripYaml);
                if (parsedAgain == null) {
                    return ValidationResult.failure(jobId, label, resolvedProfile.name(), true, "roundtrip-parse",
                            "Round-trip parse returned null", IllegalStateException.class.getSimpleName(), null,
                            yaml.length());
                }
            }

            return ValidationResult.success(jobId, label, resolvedProfile.name(), roundTrip, yaml.length());
        } catch (IllegalArgumentException e) {
            logValidationFailure("validation", e, currentContext);
            return ValidationResult.failure(jobId, label, resolvedProfile.name(), roundTrip, "validation", e.getMessage(),
                    e.getClass().getSimpleName(), includeStacktrace ? stackTraceToString(e) : null, yaml.length());
        } catch (RuntimeException e) {
            logValidationFailure("runtime", e, currentContext);
            return ValidationResult.failure(jobId, label, resolvedProfile.name(), roundTrip, "runtime",
                    addValidationDiagnostics(e.getMessage(), jobId, currentContext.lastProbedComponent),
                    e.getClass().getSimpleName(),
                    includeStacktrace ? stackTraceToString(e) : null, yaml.length());
        } finally {
            // Removing rather than setting null leaves no ThreadLocal entry on pooled threads once
            // the outermost call ends.
            if (previousContext == null) {
                validationContext.remove();
            } else {
                validationContext.set(previousContext);
            }
        }
    }

    /**
     * Strict validation: compares original EMF with converted EMF via EmfModelComparator,
     * validates node data, and generates YAML diff.
     */
    public ValidationResult validateYamlForJobStrict(String jobId,
            String label,
            String yaml,
            ProcessTypeYamlConverter.Profile profile,
            boolean roundTrip,
            boolean includeStacktrace) {
        // First run standard validation
        ValidationResult standardResult = validateYamlForJob(jobId, label, yaml, profile, roundTrip, includeStacktrace);
        // Strict checks only run after standard validation passes. On failure, the standard stage,
        // message and trace are copied into a result flagged as strict, with no diff data. The
        // profile name is recomputed here because the resolved profile is set later.
        if (!standardResult.isSuccess()) {
            // Standard validation failed, skip the strict equality checks
            return ValidationResult.failureWithStrictEquality(jobId, label, (profile == null
                    ? ProcessTypeYamlConverter.Profile.MINIMAL.name()
                    : profile.name()), roundTrip,
                    standardResult.getStage(), standardResult.getMessage(), standardResult.getExceptionType(),
                    standardResult.getStackTrace(), yaml == null ? 0 : yaml.length(), null, null, null);
        }

        // Then run strict equality checks
        ProcessTypeYamlConverter.Profile resolvedProfile = (profile == null)
                ? ProcessTypeYamlConverter.Profile.MINIMAL
                : profile;
        // Same save-and-restore of the per-thread context as in validateYamlForJob, since this
        // method probes components again.
        ValidationContext previousContext = validationContext.get();
        ValidationContext currentContext = new ValidationContext(jobId, label);
        validationContext.set(currentContext);
        try {
            // Load original ProcessType from the job
            ProcessType originalProcess = loadOriginalProcessType(jobId, resolvedProfile);
            if (originalProcess == null) {
                return ValidationResult.failureWithStrictEquality(jobId, label, resolvedProfile.name(),
                        roundTrip, "strict-equality", "Could not load original process for comparison",
                        "IllegalStateException", null, yaml.length(), null, null, null);
            }

            // Parse converted YAML back to ProcessType
            ProcessTypeYamlConverter converter = (resolvedProfile == ProcessTypeYamlConverter.Profile.FIDELITY)
                    ? getFidelityConverter()
                    : getMinimalConverter();
            // This parses the YAML a second time; the standard validation above kept no parsed
            // result.
            ProcessType parsedProcess = converter.fromYaml(yaml);

            if (parsedProcess == null) {
                return ValidationResult.failureWithStrictEquality(jobId, label, resolvedProfile.name(),
                        roundTrip, "parse", "YAML parsing returned null", "IllegalStateException", null, yaml.length(), null, null,
                        null);
            }

            // Compare node data
            NodeDataValidator nodeDataValidator = new NodeDataValidator();
            // Validates only the parsed model; the original plays no part in the node-data checks.
            java.util.List<NodeDataValidator.ValidationError> nodeDataErrors =
                    nodeDataValidator.validate(parsedProcess);

            // Compare EMF models
            EmfModelComparator comparator = new EmfModelComparator();
            // Lists differences between the two models; each difference becomes one message string
            // in the result.
            java.util.List<EmfModelComparator.Difference> emfDifferences =
                    comparator.getDifferences(originalProcess, parsedProcess);

            // Generate YAML diff
            String originalYaml = toYaml(originalProcess, resolvedProfile, null);
            String convertedYaml = toYaml(parsedProcess, resolvedProfile, null);
            YamlDiffRenderer diffRenderer = new YamlDiffRenderer();
            String yamlDiff = diffRenderer.toJson(originalYaml, convertedYaml);

            // Convert error lists to strings for result
            java.util.List<String> nodeDataErrorMsgs = new java.util.ArrayList<>();
            for (NodeDataValidator.ValidationError err : nodeDataErrors) {
                nodeDataErrorMsgs.add(err.toString());
            }
            java.util.List<String> emfDiffMsgs = new java.util.ArrayList<>();
            for (EmfModelComparator.Difference diff : emfDifferences) {
                emfDiffMsgs.add(diff.toString());
            }

            // Success is false when any node-data error or model difference exists; the stage is
            // then "strict-equality-fail". The YAML diff is returned in both cases.
            return ValidationResult.successWithStrictEquality(jobId, label, resolvedProfile.name(), roundTrip,
                    yaml.length(), nodeDataErrorMsgs, emfDiffMsgs, yamlDiff);
        } catch (Exception e) {
            logValidationFailure("strict-equality", e, currentContext);
            return ValidationResult.failureWithStrictEquality(jobId, label, resolvedProfile.name(), roundTrip,
                    "strict-equality", e.getMessage(), e.getClass().getSimpleName(),
                    includeStacktrace ? stackTraceToString(e) : null, yaml.length(), null, null, null);
        } finally {
            if (previousContext == null) {
                validationContext.remove();
            } else {
                validationContext.set(previousContext);
            }
        }
    }

    /**
     * Loads the original ProcessType from the job by exporting the original process to YAML
     * and parsing it back.
     */
    private ProcessType loadOriginalProcessType(String jobId,
            ProcessTypeYamlConverter.Profile profile) throws PersistenceException {
        // Prefers the copy open in an editor over the repository version, so unsaved editor
        // changes become the baseline of a strict comparison.
        String originalYaml = getDiJobYamlById(jobId, profile);
        ProcessTypeYamlConverter converter = (profile == ProcessTypeYamlConverter.Profile.FIDELITY)
                ? getFidelityConverter()
                : getMinimalConverter();
        return converter.fromYaml(originalYaml);
    }

    /**
     * A blank id throws instead of producing a result. validateYamlForJob already turns its own
     * runtime failures into results, so the RuntimeException catch mainly reports failures of the
     * export step. Those get stage "export" and length 0.
     */
    private ValidationResult validateDiJobById(String jobId,
            String label,
            ProcessTypeYamlConverter.Profile profile,
            boolean roundTrip,
            boolean includeStacktrace) throws PersistenceException {
        if (jobId == null || jobId.isBlank()) {
            throw new IllegalArgumentException("jobId must not be blank");
        }

        try {
            String yaml = getDiJobYamlById(jobId, profile);
            return validateYamlForJob(jobId, label, yaml, profile, roundTrip, includeStacktrace);
        } catch (PersistenceException e) {
            throw e;
        } catch (RuntimeException e) {
            return ValidationResult.failure(jobId, label,
                    (profile == null ? ProcessTypeYamlConverter.Profile.MINIMAL : profile).name(), roundTrip, "export",
                    e.getMessage(),
                    e.getClass().getSimpleName(), includeStacktrace ? stackTraceToString(e) : null, 0);
        }
    }

    /**
     * Prints the full trace, including causes, into an in-memory buffer. 2048 is only the initial
     * capacity; the buffer grows as needed.
     */
    private String stackTraceToString(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        StringWriter stringWriter = new StringWriter(2048);
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        printWriter.flush();
        return stringWriter.toString();
    }

    /**
     * Static fields are initialised when the class loads, so instance methods above this
     * declaration can use it.
     */
    private static final org.apache.log4j.Logger SERVICE_LOGGER =
            org.apache.log4j.Logger.getLogger(JobYamlRepositoryService.class);

    public String getDiJobYamlById(String jobId, ProcessTypeYamlConverter.Profile profile)
            throws PersistenceException {
        // Argument check first; a null profile then means MINIMAL.
        if (jobId == null || jobId.isBlank()) {
            throw new IllegalArgumentException("jobId must not be blank");
        }

        ProcessTypeYamlConverter.Profile resolvedProfile = (profile == null)
                ? ProcessTypeYamlConverter.Profile.MINIMAL
                : profile;

        // If the job is open in an editor of the active page, that editor's live state is
        // exported, including unsaved changes. Otherwise the repository's last version is used.
        IProcess2 openedProcess = findOpenedDiProcessById(jobId);
        SERVICE_LOGGER.debug("getDiJobYamlById: jobId=" + jobId + " openedInEditor=" + (openedProcess != null));

        return generateDiJobYaml(jobId, openedProcess, resolvedProfile);
    }

    /**
     * Generates YAML for an {@link AbstractExternalData} object (component metadata).
     */
    public String generateNodeDataYaml(AbstractExternalData nodeData) throws PersistenceException {
        // Rejects null before converting; the converter is the shared node-data instance.
        if (nodeData == null) {
            throw new IllegalArgumentException("nodeData must not be null");
        }
        return nodeDataConverter.toYaml(nodeData);
    }

    /**
     * Updates an {@link AbstractExternalData} object from YAML.
     */
    public AbstractExternalData updateNodeDataFromYaml(String yaml) throws PersistenceException {
        // The YAML goes to the converter unchecked; a blank or null input is handled, or not, by
        // the converter.
        return nodeDataConverter.fromYaml(yaml);
    }

    /**
     * DI-only export with the MINIMAL profile; the registry is not consulted, unlike
     * generateJobYaml.
     */
    public String generateDiJobYaml(IProcess2 openedProcess) throws PersistenceException {
        if (openedProcess == null) {
            throw new IllegalArgumentException("openedProcess must not be null");
        }
        return generateDiJobYaml(openedProcess.getId(), openedProcess, ProcessTypeYamlConverter.Profile.MINIMAL);
    }

    /**
     * Package-visible so callers in this package can pass a profile that is already resolved; a
     * null profile reaches toYaml, which treats it like MINIMAL. The opened process's id overrides
     * the requested id.
     */
    String generateDiJobYaml(String requestedJobId,
            IProcess2 openedProcess,
            ProcessTypeYamlConverter.Profile resolvedProfile) throws PersistenceException {
        String jobId = openedProcess != null ? openedProcess.getId() : requestedJobId;
        if (jobId == null || jobId.isBlank()) {
            throw new IllegalArgumentException("jobId must not be blank");
        }
        // The label is used only in the warning message; without an opened process the id stands
        // in for it.
        String label = openedProcess != null && openedProcess.getProperty() != null
                ? openedProcess.getProperty().getLabel()
                : jobId;
        try {
            return generateDiJobYamlInternal(jobId, openedProcess, resolvedProfile);
        } catch (PersistenceException e) {
            SERVICE_LOGGER.warn("Failed to generate YAML for DI job [label=" + label + ", id=" + jobId + "]", e);
            throw e;
        } catch (RuntimeException e) {
            SERVICE_LOGGER.warn("Failed to generate YAML for DI job [label=" + label + ", id=" + jobId + "]", e);
            throw e;
        }
    }

    /**
     * Picks one of three model sources. An open process supplies its snapshot. A closed job under
     * MINIMAL is fully loaded as a process, so the suppression filter can read its live parameter
     * state. A closed job under any other profile uses the stored ProcessType, with no runtime
     * process.
     */
    private String generateDiJobYamlInternal(String jobId,
            IProcess2 openedProcess,
            ProcessTypeYamlConverter.Profile resolvedProfile) throws PersistenceException {
        IProcess2 runtimeProcess = openedProcess;
        // The assignment inside the ternary sets runtimeProcess only in the closed MINIMAL branch;
        // in the FIDELITY branch it stays null, which toYaml ignores anyway.
        ProcessType processType = openedProcess != null
                ? materializeProcessType(openedProcess)
                : resolvedProfile == ProcessTypeYamlConverter.Profile.MINIMAL
                    ? materializeProcessType(runtimeProcess = loadClosedDiProcess(jobId))
                    : getClosedDiProcessType(jobId);
        SERVICE_LOGGER.debug("getDiJobYamlById: processType=" + (processType != null ? "non-null" : "NULL"));
        String yaml = toYaml(processType, resolvedProfile, runtimeProcess);
        SERVICE_LOGGER.debug("getDiJobYamlById: yaml length=" + (yaml == null ? "null" : yaml.length()));

        // A null or blank serialisation is an error, so callers never receive empty YAML.
        if (yaml == null || yaml.isBlank()) {
            throw new IllegalStateException("YAML serialization produced empty result for job id: " + jobId);
        }
        return yaml;
    }

    /**
     * Reads only the active editor and only a DI process. The snapshot and the live process both
     * go to toYaml, so MINIMAL export hides parameters that are not shown or still at their
     * defaults.
     */
    public String getCurrentOpenedDiJobYaml(ProcessTypeYamlConverter.Profile profile) throws PersistenceException {
        IProcess2 process = getCurrentOpenedDiProcess();
        SERVICE_LOGGER.debug("getCurrentOpenedDiJobYaml: activeProcess=" + (process != null ? process.getId() : "null"));
        if (process == null) {
            throw new IllegalStateException("No active opened DI job editor found");
        }

        ProcessType processType = materializeProcessType(process);
        SERVICE_LOGGER.debug("getCurrentOpenedDiJobYaml: processType=" + (processType != null ? "non-null" : "NULL"));
        ProcessTypeYamlConverter.Profile resolvedProfile =
                (profile == null) ? ProcessTypeYamlConverter.Profile.MINIMAL : profile;
        String yaml = toYaml(processType, resolvedProfile, process);
        SERVICE_LOGGER.debug("getCurrentOpenedDiJobYaml: yaml length=" + (yaml == null ? "null" : yaml.length()));

        if (yaml == null || yaml.isBlank()) {
            throw new IllegalStateException("YAML serialization produced empty result for current opened job");
        }
        return yaml;
    }

    /**
     * Both arguments are checked before the editor search. The job must be open in an editor of
     * the active page and be the designer Process type, because updateDiJobFromYaml casts to it.
     */
    public void updateOpenedDiJobFromYaml(String jobId, String yaml, ProcessTypeYamlConverter.Profile profile)
            throws PersistenceException {
        if (jobId == null || jobId.isBlank()) {
            throw new IllegalArgumentException("jobId must not be blank");
        }
        if (yaml == null || yaml.isBlank()) {
            throw new IllegalArgumentException("YAML request body must not be blank");
        }
        IProcess2 process = findOpenedDiProcessById(jobId);
        if (process == null) {
            throw new IllegalStateException("DI job is not opened for id: " + jobId);
        }
        if (!(process instanceof org.talend.designer.core.ui.editor.process.Process)) {
            throw new IllegalStateException("Opened DI job does not support updateProcess for id: " + jobId);
        }
        updateDiJobFromYaml(process, yaml, profile);
    }

    /**
     * Collects the error-level design problems of the process nodes (module problems excluded)
     * and of its connections.
     */
    private static Set<String> getDesignErrors(org.talend.designer.core.ui.editor.process.Process openedProcess) {
        // Insertion order is kept and duplicate texts collapse. The caller compares sets before
        // and after an update purely by message text.
        Set<String> designErrors = new LinkedHashSet<>();
        for (INode graphicalNode : openedProcess.getGraphicalNodes()) {
            // Only designer nodes carry problems this way; other INode kinds are skipped.
            if (!(graphicalNode instanceof Node)) {
                continue;
            }
            Node node = (Node) graphicalNode;
            List<String> nodeProblems;
            // A failure while reading one node's problems skips that node only; the rest are still
            // collected.
            try {
                nodeProblems = Problems.getStatusList(Problem.ProblemStatus.ERROR, node);
            } catch (RuntimeException e) {
                SERVICE_LOGGER.debug("Failed to collect problems for node: " + node.getUniqueName(), e);
                continue;
            }
            if (nodeProblems == null || nodeProblems.isEmpty()) {
                continue;
            }
            String nodeId = node.getUniqueName();
            for (String problem : nodeProblems) {
                // Error messages that begin with "Module" are left out of the set.
                if (problem != null && !problem.startsWith("Module")) {
                    designErrors.add("[Node " + nodeId + "] " + problem);
                }
            }
        }
        // Connection problems are gathered separately, and only those of ERROR severity are kept.
        // Example: a problem on node n1 and connection c1 reads "[Node n1][Connection c1] text";
        // with neither set, it is just the message.
        try {
            List<ConnectionManager.ConnectionProblem> connProblems =
                    ConnectionManager.checkConnectionProblems(openedProcess);
            if (connProblems != null) {
                for (ConnectionManager.ConnectionProblem problem : connProblems) {
                    try {
                        if (ConnectionManager.EConnectionProblemSeverity.ERROR != problem.getSeverity()) {
                            continue;
                        }
                        INode node = problem.getNode();
                        IConnection connection = problem.getConnection();
                        StringBuilder msg = new StringBuilder();
                        if (node != null) {
                            msg.append("[Node ").append(node.getUniqueName()).append("]");
                        }
                        if (connection != null) {
                            msg.append("[Connection ").append(connection.getUniqueName()).append("]");
                        }
                        if (msg.length() > 0) {
                            msg.append(" ");
                        }
                        msg.append(problem.getMessage());
                        designErrors.add(msg.toString());
                    } catch (Throwable e) {
                        ExceptionHandler.process(e);
                    }
                }
            }
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
        return designErrors;
    }

    public void updateDiJobFromYaml(IProcess2 process, String yaml, ProcessTypeYamlConverter.Profile profile)
            throws PersistenceException {
        // The note check reads the raw YAML text, because the parsed model cannot tell an omitted
        // notes section from an empty one.
        boolean containsNoteSection = hasTopLevelSection(yaml, NOTE_KEY);
        // Updates default to FIDELITY when no profile is given, unlike exports.
        ProcessTypeYamlConverter.Profile resolvedProfile =
                (profile == null) ? ProcessTypeYamlConverter.Profile.FIDELITY : profile;
        ProcessType parsed = (resolvedProfile == ProcessTypeYamlConverter.Profile.FIDELITY)
                ? getFidelityConverter().fromYaml(yaml)
                : getMinimalConverter().fromYaml(yaml);

        // A null parse is reported with the blank-body message and IllegalArgumentException.
        if (parsed == null) {
            throw new IllegalArgumentException("YAML request body must not be blank");
        }
        // Connector checks run before the editor is touched, so a rejected connection leaves the
        // open job unchanged.
        validateConnectionCompatibility(parsed);

        // Callers must pass the designer Process; any other IProcess2 fails this cast with
        // ClassCastException.
        org.talend.designer.core.ui.editor.process.Process openedProcess = (org.talend.designer.core.ui.editor.process.Process) process;
        preserveExistingNotesWhenOmitted(openedProcess, parsed, containsNoteSection);
        // The lambda cannot assign a local variable, so this one-slot array carries an exception
        // out of the UI runnable to be rethrown on the calling thread.
        RuntimeException[] errorHolder = new RuntimeException[1];
        // Capture the design errors already present before the update, so that only
        // errors newly introduced by the update make it fail.
        Set<String> designErrorsBeforeModification = getDesignErrors(openedProcess);
        // syncExec blocks until the runnable has run on the display thread. Order matters: apply
        // the model, move subjob links onto subjob start nodes and recheck, then reset the editor
        // selection.
        Display.getDefault().syncExec(() -> {
            try {
                openedProcess.updateProcess(parsed);
                fixBadConfigurations(openedProcess);
                resetGraphicalViewerSelection(openedProcess);
            } catch (RuntimeException e) {
                errorHolder[0] = e;
            }
        });
        if (errorHolder[0] != null) {
            throw errorHolder[0];
        }
        // Only report errors introduced by the update; pre-existing ones are filtered out.
        Set<String> designErrorsAfterModification = getDesignErrors(openedProcess);
        designErrorsAfterModification.removeAll(designErrorsBeforeModification);
        if (!designErrorsAfterModification.isEmpty()) {
            throw new IllegalStateException(
                    "Job design validation errors after update:\n" + String.join("\n", designErrorsAfterModification));
        }
    }

    /**
     * When the YAML has no note section, the open job's current notes replace the parsed ones, so
     * applying the model keeps them. When the section is present, whatever the converter parsed is
     * used unchanged.
     */
    private void preserveExistingNotesWhenOmitted(org.talend.designer.core.ui.editor.process.Process openedProcess,
                                                  ProcessType parsedProcess,
                                                  boolean containsNoteSection) {
        if (containsNoteSection || openedProcess == null || parsedProcess == null) {
            return;
        }
        // Nothing is copied when the current job has no notes; the parsed list is then left as
        // parsed.
        ProcessType currentProcessType = materializeProcessType(openedProcess);
        if (currentProcessType == null || currentProcessType.getNote() == null || currentProcessType.getNote().isEmpty()) {
            return;
        }
        parsedProcess.getNote().clear();
        parsedProcess.getNote().addAll(currentProcessType.getNote());
    }

    /**
     * Only keys of the root mapping count; a nested "note" key does not. A parse failure is logged
     * at debug and treated as absent, which makes the update keep the existing notes.
     */
    private boolean hasTopLevelSection(String yaml, String sectionName) {
        if (StringUtils.isBlank(yaml) || StringUtils.isBlank(sectionName)) {
            return false;
        }
        try {
            Map<String, Object> root = EmfYamlConverter.loadYamlMap(yaml);
            if (root == null || root.isEmpty()) {
                return false;
            }
            // Both sides go through the same normalisation, so "NOTE", "no_te" and "No-Te" all
            // match "note".
            String normalizedSection = normalizeTopLevelKey(sectionName);
            return root.keySet().stream()
                    .map(this::normalizeTopLevelKey)
                    .anyMatch(normalizedSection::equals);
        } catch (RuntimeException e) {
            SERVICE_LOGGER.debug("Failed to inspect YAML top-level keys", e);
            return false;
        }
    }

    /**
     * Underscores and hyphens are removed and the text is lower-cased with Locale.ROOT, so results
     * do not depend on the default locale. Example: "Note_List" becomes "notelist"; null becomes
     * "".
     */
    private String normalizeTopLevelKey(String key) {
        if (key == null) {
            return "";
        }
        return key.replace("_", "").replace("-", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Runs on the display thread after a YAML update. Each subjob OK or ERROR link whose endpoints
     * are not the start nodes of their subjobs is reattached between those start nodes, keeping
     * its line style.
     */
    private static void fixBadConfigurations(final org.talend.designer.core.ui.editor.process.Process studioProcess) {
        IConnection[] subjobConns = studioProcess.getAllConnections("TYPE:ON_SUBJOB_OK|ON_SUBJOB_ERROR");
        for (IConnection connection : subjobConns) {
            INode source = connection.getSource();
            INode target = connection.getTarget();
            if (source == null || target == null) {
                continue;
            }
            // Example: subjob A→B with start A and subjob C→D with start C. A link from B to D
            // moves to A→C. A link already joining A and C is left alone.
            INode sourceStartNode = source.getSubProcessStartNode(false);
            INode targetStartNode = target.getSubProcessStartNode(false);
            // if not same subjob connection,we need to connect to the start components only
            if (sourceStartNode != null && targetStartNode != null && (source != sourceStartNode || target != targetStartNode)) {
                connection.reconnect(sourceStartNode, targetStartNode, connection.getLineStyle());
            }
        }
        // Refresh and check run once after all links are handled, so design problems reflect the
        // rewired graph before getDesignErrors is called again.
        studioProcess.refreshJobDesign();
        studioProcess.checkProcess();
    }

    /**
     * Resets the diagram selection of the open editor(s) showing the given process after a YAML update.
     */
    private static void resetGraphicalViewerSelection(final org.talend.designer.core.ui.editor.process.Process studioProcess) {
        // Every editor on the active page whose process is this same instance is reset; the check
        // is by identity, not by id. Failures are logged at debug so that they do not fail an
        // update already applied.
        try {
            IWorkbenchWindow window = DisplayUtils.getActiveWorkbenchWindow();
            if (window == null) {
                return;
            }
            IWorkbenchPage page = window.getActivePage();
            if (page == null) {
                return;
            }
            for (IEditorReference editorReference : page.getEditorReferences()) {
                // getEditor(false) does not restore editors that were never opened; such
                // references return null and are skipped.
                IEditorPart editorPart = editorReference.getEditor(false);
                if (editorPart instanceof AbstractMultiPageTalendEditor multiPageEditor
                        && multiPageEditor.getProcess() == studioProcess) {
                    multiPageEditor.resetDiagramSelection();
                }
            }
        } catch (RuntimeException e) {
            SERVICE_LOGGER.debug("Failed to reset GraphicalViewer selection after AI-driven job update", e);
        }
    }

    /**
     * FIDELITY ignores the runtime process. Any other profile, including null, goes through the
     * MINIMAL path, which may build a filtered converter for each call.
     */
    private String toYaml(ProcessType processType,
            ProcessTypeYamlConverter.Profile profile,
            IProcess2 runtimeProcess) {
        return (profile == ProcessTypeYamlConverter.Profile.FIDELITY)
                ? getFidelityConverter().toYaml(processType)
                : createMinimalYamlConverter(runtimeProcess).toYaml(processType);
    }

    /**
     * Without a runtime process, or when nothing is to be hidden, the shared converter is reused.
     * Otherwise a new converter is built for this call only, because its filter depends on that
     * process's current parameter state.
     */
    private ProcessTypeYamlConverter createMinimalYamlConverter(IProcess runtimeProcess) {
        if (runtimeProcess == null) {
            return getMinimalConverter();
        }

        Map<ParameterOwnerKey, Set<String>> suppressedParameters = collectSuppressedParameters(runtimeProcess);
        if (suppressedParameters.isEmpty()) {
            return getMinimalConverter();
        }

        return new ProcessTypeYamlConverter(ProcessTypeYamlConverter.Profile.MINIMAL,
                (owner, rawParameter) -> isParameterVisible(owner, rawParameter, suppressedParameters),
                ComponentNodeDataHandlerRegistry.getComponentHandlers());
    }

    /**
     * The filter returns true to keep a parameter. It keeps everything it cannot attribute: a null
     * owner or parameter, a missing name, or an owner with no suppressions. Example: node tLog_1
     * with suppressed {A, B} hides A and keeps C.
     */
    private boolean isParameterVisible(ProcessTypeYamlConverter.ParameterOwner owner,
            Map<String, Object> rawParameter,
            Map<ParameterOwnerKey, Set<String>> suppressedParameters) {
        if (owner == null || rawParameter == null) {
            return true;
        }
        Object rawName = rawParameter.get(NAME_KEY);
        if (rawName == null) {
            return true;
        }

        // A new key built from the owner's kind and unique name finds the map entry through
        // ParameterOwnerKey's value equality.
        Set<String> suppressedNames = suppressedParameters.get(new ParameterOwnerKey(owner.getKind(), owner.getUniqueName()));
        if (suppressedNames == null) {
            return true;
        }
        // String.valueOf lets a non-string name still be compared by its text.
        return !suppressedNames.contains(String.valueOf(rawName));
    }

    /**
     * Gathers suppressions at three levels: the process itself (keyed with a null name), each
     * graphical node, and each distinct connection. Owners with nothing to hide get no entry. That
     * keeps the map empty for a fully customised job, which lets createMinimalYamlConverter reuse
     * the shared converter.
     */
    private Map<ParameterOwnerKey, Set<String>> collectSuppressedParameters(IProcess process) {
        Map<ParameterOwnerKey, Set<String>> suppressedParameters = new LinkedHashMap<>();

        collectSuppressedParameters(suppressedParameters,
                new ParameterOwnerKey(ProcessTypeYamlConverter.ParameterOwnerKind.PROCESS, null),
                process);

        for (INode node : safeNodes(process)) {
            collectSuppressedParameters(suppressedParameters,
                    new ParameterOwnerKey(ProcessTypeYamlConverter.ParameterOwnerKind.NODE, node.getUniqueName()),
                    node);
        }

        for (IConnection connection : collectConnections(process)) {
            collectSuppressedParameters(suppressedParameters,
                    new ParameterOwnerKey(ProcessTypeYamlConverter.ParameterOwnerKind.CONNECTION, connection.getUniqueName()),
                    connection);
        }

        return suppressedParameters;
    }

    /**
     * Each parameter is judged against the element's full parameter list. Blank names and
     * UNIQUE_NAME are never suppressed. If two owners share a kind and unique name, the later
     * one's set replaces the earlier one.
     */
    private void collectSuppressedParameters(Map<ParameterOwnerKey, Set<String>> suppressedParameters,
            ParameterOwnerKey ownerKey,
            IElement element) {
        List<? extends IElementParameter> elementParameters = safeElementParameters(element);
        if (elementParameters.isEmpty()) {
            return;
        }

        Set<String> suppressedNames = new LinkedHashSet<>();
        for (IElementParameter parameter : elementParameters) {
            if (parameter == null) {
                continue;
            }
            String parameterName = parameter.getName();
            if (StringUtils.isBlank(parameterName) || UNIQUE_NAME_KEY.equals(parameterName)) {
                continue;
            }
            if (shouldSuppressParameter(parameter, elementParameters)) {
                suppressedNames.add(parameterName);
            }
        }

        if (!suppressedNames.isEmpty()) {
            suppressedParameters.put(ownerKey, suppressedNames);
        }
    }

    /**
     * A parameter is hidden from MINIMAL output when it is not shown or still holds its default.
     * Shown and customised keeps it; shown at default hides it; not shown hides it. A failing
     * visibility check counts as shown, and a failing default check counts as customised, so
     * errors lean toward keeping the parameter.
     */
    private boolean shouldSuppressParameter(IElementParameter parameter,
            List<? extends IElementParameter> elementParameters) {
        boolean displayed = true;
        boolean valueSetToDefault = false;
        try {
            displayed = parameter.isShow(elementParameters);
        } catch (RuntimeException e) {
            SERVICE_LOGGER.debug("Failed to evaluate parameter visibility for " + parameter.getName(), e);
        }
        try {
            valueSetToDefault = parameter.isValueSetToDefault();
        } catch (RuntimeException e) {
            SERVICE_LOGGER.debug("Failed to evaluate default value for parameter " + parameter.getName(), e);
        }
        if (displayed && !valueSetToDefault) {
            return false;
        }
        return true;
    }

    /**
     * A null process or node list yields an empty list, so callers iterate without null checks.
     */
    private List<? extends INode> safeNodes(IProcess process) {
        if (process == null || process.getGraphicalNodes() == null) {
            return Collections.emptyList();
        }
        return process.getGraphicalNodes();
    }

    /**
     * Same null handling for an element's parameters; an empty list makes the caller record
     * nothing for that owner.
     */
    private List<? extends IElementParameter> safeElementParameters(IElement element) {
        if (element == null || element.getElementParameters() == null) {
            return Collections.emptyList();
        }
        return element.getElementParameters();
    }

    /**
     * Merges main, shadow and joblet non-shadow connections, deduplicated by unique name. The
     * first one seen wins, in that source order. Connections with a blank unique name are dropped,
     * because the filter could not key them.
     */
    private List<IConnection> collectConnections(IProcess process) {
        if (process == null) {
            return Collections.emptyList();
        }
        ProcessConnections processConnections = process.getConnections();
        if (processConnections == null) {
            return Collections.emptyList();
        }

        Map<String, IConnection> connectionsByUniqueName = new LinkedHashMap<>();
        addConnections(connectionsByUniqueName, processConnections.getConnsMap().values());
        for (List<IConnection> shadowConnections : processConnections.getShadowConnsMap().values()) {
            addConnections(connectionsByUniqueName, shadowConnections);
        }
        for (List<IConnection> jobletConnections : processConnections.getJobletNonShadowConnsMap().values()) {
            addConnections(connectionsByUniqueName, jobletConnections);
        }
        return new ArrayList<>(connectionsByUniqueName.values());
    }

    /**
     * putIfAbsent keeps the earlier connection when a later source repeats a unique name.
     */
    private void addConnections(Map<String, IConnection> connectionsByUniqueName, Iterable<IConnection> connections) {
        if (connections == null) {
            return;
        }
        for (IConnection connection : connections) {
            if (connection != null && !StringUtils.isBlank(connection.getUniqueName())) {
                connectionsByUniqueName.putIfAbsent(connection.getUniqueName(), connection);
            }
        }
    }

    /**
     * Checks each parsed connection against connector metadata from the component catalog, in
     * document order, and throws IllegalArgumentException with a code on the first violation.
     * Usage counters cover only this call. A node's count therefore grows with each connection
     * processed, and limits apply to the running total.
     */
    private void validateConnectionCompatibility(ProcessType parsedProcess) {
        Map<String, ParsedNodeInfo> nodesByUniqueName = buildParsedNodeInfos(parsedProcess);
        Map<String, List<ConnectorCapability>> capabilitiesByComponent = new LinkedHashMap<>();
        Map<String, Integer> sourceConnectorUsage = new LinkedHashMap<>();
        Map<String, Integer> targetTypeUsage = new LinkedHashMap<>();

        for (Object rawConnection : parsedProcess.getConnection()) {
            // The EMF list is raw, so each entry is cast; a non-connection entry would fail with
            // ClassCastException.
            ConnectionType connection = (ConnectionType) rawConnection;
            String sourceNodeName = trimToNull(connection.getSource());
            String targetNodeName = trimToNull(connection.getTarget());
            String connectorName = trimToNull(connection.getConnectorName());
            // The family comes only from the line style; without one it is null and connector
            // resolution relies on the name or on a single output connector.
            String connectionTypeName = resolveConnectionTypeName(connection);

            // Names are trimmed first, so a whitespace-only endpoint counts as missing.
            if (sourceNodeName == null || targetNodeName == null) {
                throw new IllegalArgumentException("Connection validation failed: source or target is missing");
            }

            // Nodes skipped while indexing, for lack of a component name or unique name, end up
            // here as unknown.
            ParsedNodeInfo sourceNode = nodesByUniqueName.get(sourceNodeName);
            ParsedNodeInfo targetNode = nodesByUniqueName.get(targetNodeName);
            if (sourceNode == null || targetNode == null) {
                throw new IllegalArgumentException("Connection validation failed: unknown source or target node [source="
                        + sourceNodeName + ", target=" + targetNodeName + "]");
            }

            // Capabilities are cached per component name for this call, empty lists included, so a
            // component missing from the catalog is probed only once.
            List<ConnectorCapability> sourceCapabilities = capabilitiesByComponent
                    .computeIfAbsent(sourceNode.componentName, this::loadConnectorCapabilities);
            List<ConnectorCapability> targetCapabilities = capabilitiesByComponent
                    .computeIfAbsent(targetNode.componentName, this::loadConnectorCapabilities);

            // Without metadata for either end, the edge is accepted unchecked and counts toward no
            // limit.
            if (sourceCapabilities.isEmpty() || targetCapabilities.isEmpty()) {
                if (SERVICE_LOGGER.isDebugEnabled()) {
                    SERVICE_LOGGER.debug("Skipping connection compatibility check for edge " + sourceNode.uniqueName + " -> "
                            + targetNode.uniqueName + " because connector metadata is unavailable [sourceComponent="
                            + sourceNode.componentName + ", targetComponent=" + targetNode.componentName + "]");
                }
                continue;
            }

            // A connector named in the YAML is matched by name even if it cannot output; the next
            // check then reports sourceConnectorHasNoOutput instead of not-found.
            ConnectorCapability resolvedSourceConnector =
                    resolveSourceConnector(sourceCapabilities, connectorName, connectionTypeName);
            if (resolvedSourceConnector == null) {
                throw new IllegalArgumentException(buildCompatibilityError(
                        "sourceConnectorNotFound",
                        sourceNode,
                        connectorName,
                        connectionTypeName,
                        targetNode,
                        List.of(),
                        sourceCapabilities));
            }
            if (!resolvedSourceConnector.isOutputCapable()) {
                throw new IllegalArgumentException(buildCompatibilityError(
                        "sourceConnectorHasNoOutput",
                        sourceNode,
                        resolvedSourceConnector.name,
                        connectionTypeName,
                        targetNode,
                        List.of(),
                        sourceCapabilities));
            }

            // From here on the resolved connector's family drives matching, not the line style in
            // the YAML. Example: a named connector of family FLOW is matched as FLOW even if the
            // line style maps to another family.
            String resolvedConnectionType = resolvedSourceConnector.connectionType;

            List<ConnectorCapability> targetMatches = findTargetConnectors(targetCapabilities, resolvedConnectionType);
            if (targetMatches.isEmpty()) {
                throw new IllegalArgumentException(buildCompatibilityError(
                        "targetConnectorTypeRejected",
                        sourceNode,
                        resolvedSourceConnector.name,
                        resolvedConnectionType,
                        targetNode,
                        targetCapabilities,
                        sourceCapabilities));
            }

            // Output use is counted per source node and connector name, e.g. "n1::FLOW". With
            // maxOutput 1, the first edge brings the count to 1 and passes; the second brings it
            // to 2 and fails. A negative limit means unlimited.
            String sourceUsageKey = sourceNode.uniqueName + "::" + resolvedSourceConnector.name;
            int nextSourceCount = sourceConnectorUsage.getOrDefault(sourceUsageKey, 0) + 1;
            if (resolvedSourceConnector.maxOutput >= 0 && nextSourceCount > resolvedSourceConnector.maxOutput) {
                throw new IllegalArgumentException(buildCompatibilityError(
                        "sourceConnectorMaxOutputExceeded",
                        sourceNode,
                        resolvedSourceConnector.name,
                        resolvedConnectionType,
                        targetNode,
                        targetMatches,
                        sourceCapabilities));
            }
            // Counts are stored only after the check passes, though any failure ends the method
            // anyway.
            sourceConnectorUsage.put(sourceUsageKey, nextSourceCount);

            // Input use is counted per target node and family, not per connector, because several
            // target connectors may accept the same family.
            String targetUsageKey = targetNode.uniqueName + "::" + resolvedConnectionType;
            int nextTargetCount = targetTypeUsage.getOrDefault(targetUsageKey, 0) + 1;
            // The limit is the sum over all matching target connectors. Example: two FLOW inputs
            // with maxInput 1 each allow two incoming FLOW edges, and the third fails.
            int maxTargetInputs = computeMaxTargetInputs(targetMatches);
            if (maxTargetInputs >= 0 && nextTargetCount > maxTargetInputs) {
                throw new IllegalArgumentException(buildCompatibilityError(
                        "targetConnectorMaxInputExceeded",
                        sourceNode,
                        resolvedSourceConnector.name,
                        resolvedConnectionType,
                        targetNode,
                        targetMatches,
                        sourceCapabilities));
            }
            targetTypeUsage.put(targetUsageKey, nextTargetCount);
        }
    }

    /**
     * Indexes parsed nodes by their UNIQUE_NAME parameter. Nodes without a component name or a
     * unique name are left out. A later node with the same unique name replaces an earlier one.
     * Joblet nodes are added afterwards.
     */
    private Map<String, ParsedNodeInfo> buildParsedNodeInfos(ProcessType parsedProcess) {
        Map<String, ParsedNodeInfo> nodesByUniqueName = new LinkedHashMap<>();
        for (Object rawNode : parsedProcess.getNode()) {
            NodeType node = (NodeType) rawNode;
            String componentName = trimToNull(node.getComponentName());
            String uniqueName = extractNodeUniqueName(node);
            if (componentName == null || uniqueName == null) {
                continue;
            }
            nodesByUniqueName.put(uniqueName, new ParsedNodeInfo(uniqueName, componentName));
        }
        collectJobletNodeInfos(parsedProcess, nodesByUniqueName);
        return nodesByUniqueName;
    }

    /**
     * Only JobletProcess models contribute. Their nodes never replace regular ones of the same
     * name, and they fall back to their unique name when the component name is blank.
     */
    private void collectJobletNodeInfos(ProcessType parsedProcess,
            Map<String, ParsedNodeInfo> nodesByUniqueName) {
        if (!(parsedProcess instanceof JobletProcess)) {
            return;
        }
        for (JobletNode jobletNode : ((JobletProcess) parsedProcess).getJobletNodes()) {
            if (jobletNode == null) {
                continue;
            }
            String uniqueName = extractNodeUniqueName(jobletNode);
            if (uniqueName == null) {
                continue;
            }
            String componentName = trimToNull(jobletNode.getComponentName());
            nodesByUniqueName.putIfAbsent(uniqueName,
                    new ParsedNodeInfo(uniqueName, componentName != null ? componentName : uniqueName));
        }
    }

    /**
     * Returns the first UNIQUE_NAME parameter with a non-blank value, trimmed. Blank ones are
     * passed over and the search continues; none gives null.
     */
    private String extractNodeUniqueName(NodeType node) {
        if (node == null) {
            return null;
        }
        for (Object rawParameter : node.getElementParameter()) {
            ElementParameterType parameter = (ElementParameterType) rawParameter;
            if (parameter != null && UNIQUE_NAME_KEY.equals(parameter.getName())) {
                String value = trimToNull(parameter.getValue());
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Only a set line style yields a family. Null input, an unset style, or a style that resolves
     * to no type give null.
     */
    private String resolveConnectionTypeName(ConnectionType connection) {
        if (connection == null) {
            return null;
        }
        if (connection.isSetLineStyle()) {
            EConnectionType typeFromStyle = EConnectionType.getTypeFromId(connection.getLineStyle());
            String normalizedFamily = normalizeConnectionFamily(null, typeFromStyle);
            if (normalizedFamily != null) {
                return normalizedFamily;
            }
        }
        return null;
    }

    /**
     * Groups connection types into families for matching. TABLE and TABLE_REF give "TABLE";
     * FLOW_MAIN, FLOW_REF, FLOW_MERGE and REJECT give "FLOW"; other types give their trimmed name.
     * The base schema is used only when there is no type, so "FLOW_MAIN" on one side and "REJECT"
     * on the other still match as FLOW.
     */
    private String normalizeConnectionFamily(String baseSchema, EConnectionType connectionType) {
        if (connectionType != null) {
            if (connectionType == EConnectionType.TABLE || connectionType == EConnectionType.TABLE_REF) {
                return "TABLE";
            }
            if (connectionType == EConnectionType.FLOW_MAIN
                    || connectionType == EConnectionType.FLOW_REF
                    || connectionType == EConnectionType.FLOW_MERGE
                    || connectionType == EConnectionType.REJECT) {
                return "FLOW";
            }
            String normalizedTypeName = trimToNull(connectionType.getName());
            if (normalizedTypeName != null) {
                return normalizedTypeName;
            }
        }
        return trimToNull(baseSchema);
    }

    /**
     * Returns connector capabilities for a component. The component is recorded in the thread's
     * context first, so a failure during probing can name it. Declared connector metadata is read
     * first as a fallback. A temporary process and node are then built so the node's own connector
     * list can be read instead.
     */
    private List<ConnectorCapability> loadConnectorCapabilities(String componentName) {
        ValidationContext currentContext = validationContext.get();
        String previousComponent = currentContext != null ? currentContext.lastProbedComponent : null;
        if (currentContext != null) {
            currentContext.lastProbedComponent = componentName;
        }
        if (componentName == null || componentName.isBlank()) {
            return Collections.emptyList();
        }

        // The catalog lookup uses the "DI" family; a component absent there leads to an empty
        // list, which makes the caller skip the edge check.
        IComponent component = ComponentsFactoryProvider.getInstance().get(componentName, "DI");
        if (component == null) {
            if (SERVICE_LOGGER.isDebugEnabled()) {
                SERVICE_LOGGER.debug("Component '" + componentName
                        + "' is not available in local catalog; using best-effort conversion without connector compatibility metadata");
            }
            return Collections.emptyList();
        }
        List<ConnectorCapability> staticCapabilities = loadConnectorCapabilitiesFromComponent(component);
        // A throwaway property and process host the probe node; nothing built here is saved to the
        // repository or kept after the call.
        Property mockProperty = PropertiesFactory.eINSTANCE.createProperty();
        mockProperty.setId("catalog-probe");
        mockProperty.setLabel("catalog-probe");
        mockProperty.setVersion("0.1");

        try {
            org.talend.designer.core.ui.editor.process.Process mockProcess =
                    new org.talend.designer.core.ui.editor.process.Process(mockProperty);
            Node mockNode = new Node(component, mockProcess);
            List<? extends INodeConnector> connectors = mockNode.getListConnector();
            if (connectors == null || connectors.isEmpty()) {
                return staticCapabilities;
            }

            List<ConnectorCapability> capabilities = new ArrayList<>(connectors.size());
            // Connectors without a default connection type or family are skipped. An unnamed
            // connector takes its family as its name, so it can still be matched by name.
            for (INodeConnector connector : connectors) {
                EConnectionType connectionType = connector.getDefaultConnectionType();
                if (connectionType == null) {
                    continue;
                }
                String connectionFamily = normalizeConnectionFamily(connector.getBaseSchema(), connectionType);
                if (connectionFamily == null) {
                    continue;
                }
                String connectorName = connector.getName();
                if (connectorName == null || connectorName.isBlank()) {
                    connectorName = connectionFamily;
                }
                // Limits come from the live connector's max link counts, which may differ from the
                // declared MAXINPUT and MAXOUTPUT values.
                capabilities.add(new ConnectorCapability(
                        connectorName,
                        connectionFamily,
                        connector.getMaxLinkInput(),
                        connector.getMaxLinkOutput()));
            }
            // When the probe yields no usable connectors, the declared metadata is used instead.
            if (capabilities.isEmpty()) {
                return staticCapabilities;
            }
            return capabilities;
        } catch (RuntimeException | LinkageError e) {
            logConnectorCapabilityProbeFailure(componentName, e, currentContext);
            return staticCapabilities;
        } finally {
            // Restores the component that was recorded before this probe, so a nested probe does
            // not leave its own name behind.
            if (currentContext != null) {
                currentContext.lastProbedComponent = previousComponent;
            }
        }
    }

    /**
     * Warns with the validation scope and the exception, and appends job and component to the
     * message as the result messages do.
     */
    private void logValidationFailure(String stage, Exception exception, ValidationContext context) {
        SERVICE_LOGGER.warn(
                "YAML validation " + stage + " failed" + formatValidationScope(context)
                        + " [exceptionType=" + exception.getClass().getSimpleName()
                        + ", message=" + addValidationDiagnostics(exception.getMessage(),
                                context != null ? context.jobId : null,
                                context != null ? context.lastProbedComponent : null)
                        + "]",
                exception);
    }

    /**
     * Besides the scope, logs the thread's context class loader and this class's loader, which
     * helps when a probe fails because classes resolve differently between them.
     */
    private void logConnectorCapabilityProbeFailure(String componentName,
            Throwable failure,
            ValidationContext context) {
        SERVICE_LOGGER.warn(
                "Connector capability probing fell back to static metadata" + formatValidationScope(context)
                        + " [component=" + componentName
                        + ", exceptionType=" + failure.getClass().getSimpleName()
                        + ", message=" + failure.getMessage()
                        + ", tccl=" + describeClassLoader(Thread.currentThread().getContextClassLoader())
                        + ", serviceCl=" + describeClassLoader(getClass().getClassLoader())
                        + "]",
                failure);
    }

    /**
     * Empty when there is no context. Otherwise a bracketed suffix, e.g. " [jobId=j1, label=,
     * component=tX, thread=main]", with null fields printed as empty.
     */
    private String formatValidationScope(ValidationContext context) {
        if (context == null) {
            return "";
        }
        return " [jobId=" + safe(context.jobId)
                + ", label=" + safe(context.label)
                + ", component=" + safe(context.lastProbedComponent)
                + ", thread=" + Thread.currentThread().getName() + "]";
    }

    /**
     * Appends the non-blank parts in brackets. ("boom", "j1", "tX") gives "boom [jobId=j1,
     * component=tX]". (null, null, "tX") gives "Validation failed [component=tX]". With no parts,
     * the message comes back unchanged, even if null.
     */
    private String addValidationDiagnostics(String message, String jobId, String componentName) {
        String diagnostics = "";
        if (jobId != null && !jobId.isBlank()) {
            diagnostics = "jobId=" + jobId;
        }
        if (componentName != null && !componentName.isBlank()) {
            diagnostics = diagnostics.isEmpty()
                    ? "component=" + componentName
                    : diagnostics + ", component=" + componentName;
        }
        if (diagnostics.isEmpty()) {
            return message;
        }
        String baseMessage = (message == null || message.isBlank()) ? "Validation failed" : message;
        return baseMessage + " [" + diagnostics + "]";
    }

    /**
     * A null loader is the bootstrap loader in Java. Others print as class name plus identity
     * hash, which tells apart two loaders of the same class.
     */
    private String describeClassLoader(ClassLoader classLoader) {
        if (classLoader == null) {
            return "bootstrap";
        }
        return classLoader.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(classLoader));
    }

    /**
     * Builds capabilities from the component's declared connector list. Entries of other types are
     * ignored. The family falls back to the raw CTYPE text when it cannot be normalised. Unset
     * MAXINPUT or MAXOUTPUT becomes -1, meaning unlimited.
     */
    private List<ConnectorCapability> loadConnectorCapabilitiesFromComponent(IComponent component) {
        EList connectorDefs = component.getCONNECTORList();
        if (connectorDefs == null || connectorDefs.isEmpty()) {
            return Collections.emptyList();
        }
        List<ConnectorCapability> capabilities = new ArrayList<>(connectorDefs.size());
        for (Object rawConnectorDef : connectorDefs) {
            if (!(rawConnectorDef instanceof CONNECTORType)) {
                continue;
            }
            CONNECTORType connectorDef = (CONNECTORType) rawConnectorDef;
            EConnectionType connectionType = resolveConnectionType(connectorDef);
            String connectionFamily = normalizeConnectionFamily(connectorDef.getBASESCHEMA(), connectionType);
            if (connectionFamily == null) {
                connectionFamily = trimToNull(connectorDef.getCTYPE());
            }
            if (connectionFamily == null) {
                continue;
            }
            String connectorName = trimToNull(connectorDef.getNAME());
            if (connectorName == null) {
                connectorName = connectionFamily;
            }
            int maxInput = connectorDef.isSetMAXINPUT() ? connectorDef.getMAXINPUT() : -1;
            int maxOutput = connectorDef.isSetMAXOUTPUT() ? connectorDef.getMAXOUTPUT() : -1;
            capabilities.add(new ConnectorCapability(connectorName, connectionFamily, maxInput, maxOutput));
        }
        return capabilities;
    }

    /**
     * A type name is tried first, then the numeric line style; neither gives null.
     */
    private EConnectionType resolveConnectionType(CONNECTORType connectorDef) {
        String typeName = trimToNull(connectorDef.getCTYPE());
        if (typeName != null) {
            EConnectionType type = EConnectionType.getTypeFromName(typeName);
            if (type != null) {
                return type;
            }
        }
        if (connectorDef.isSetLINESTYLE()) {
            return EConnectionType.getTypeFromId(connectorDef.getLINESTYLE());
        }
        return null;
    }

    /**
     * Three tiers. First, an exact name match, whatever its direction. Next, the first
     * output-capable connector of the edge's family. Last, the only output-capable connector.
     * Example: with no name and no family, and two output-capable connectors, the result is null,
     * reported as sourceConnectorNotFound.
     */
    private ConnectorCapability resolveSourceConnector(List<ConnectorCapability> sourceCapabilities,
            String connectorName,
            String connectionTypeName) {
        if (sourceCapabilities.isEmpty()) {
            return null;
        }
        String normalizedConnectorName = trimToNull(connectorName);
        if (normalizedConnectorName != null) {
            for (ConnectorCapability capability : sourceCapabilities) {
                if (normalizedConnectorName.equals(capability.name)) {
                    return capability;
                }
            }
        }
        if (connectionTypeName != null) {
            for (ConnectorCapability capability : sourceCapabilities) {
                if (connectionTypeName.equals(capability.connectionType) && capability.isOutputCapable()) {
                    return capability;
                }
            }
        }
        ConnectorCapability singleOutputConnector = null;
        for (ConnectorCapability capability : sourceCapabilities) {
            if (!capability.isOutputCapable()) {
                continue;
            }
            // A second output-capable connector makes the choice ambiguous, so null is returned
            // rather than a guess.
            if (singleOutputConnector != null) {
                return null;
            }
            singleOutputConnector = capability;
        }
        return singleOutputConnector;
    }

    /**
     * Keeps target connectors of the given family that accept input. A null family matches
     * nothing, which the caller reports as targetConnectorTypeRejected.
     */
    private List<ConnectorCapability> findTargetConnectors(List<ConnectorCapability> targetCapabilities,
            String connectionTypeName) {
        if (connectionTypeName == null || targetCapabilities.isEmpty()) {
            return Collections.emptyList();
        }
        List<ConnectorCapability> matches = new ArrayList<>();
        for (ConnectorCapability capability : targetCapabilities) {
            if (connectionTypeName.equals(capability.connectionType) && capability.isInputCapable()) {
                matches.add(capability);
            }
        }
        return matches;
    }

    /**
     * Any unlimited connector makes the total unlimited (-1). An empty list gives 0, but the
     * caller has already thrown before that case.
     */
    private int computeMaxTargetInputs(List<ConnectorCapability> targetMatches) {
        int total = 0;
        for (ConnectorCapability connector : targetMatches) {
            if (connector.maxInput < 0) {
                return -1;
            }
            total += connector.maxInput;
        }
        return total;
    }

    /**
     * Builds the single-line message carried by the IllegalArgumentException.
     * sourceOutputConnectors lists every source capability, input-only ones included. Empty
     * connector or type values print as blanks.
     */
    private String buildCompatibilityError(String code,
            ParsedNodeInfo sourceNode,
            String sourceConnector,
            String connectionType,
            ParsedNodeInfo targetNode,
            List<ConnectorCapability> targetMatches,
            List<ConnectorCapability> sourceCapabilities) {
        StringBuilder error = new StringBuilder(256);
        error.append("Connection validation failed: code=").append(code);
        error.append(", sourceComponent=").append(sourceNode.componentName);
        error.append(", sourceNode=").append(sourceNode.uniqueName);
        error.append(", sourceConnector=").append(sourceConnector == null ? "" : sourceConnector);
        error.append(", connectionType=").append(connectionType == null ? "" : connectionType);
        error.append(", targetComponent=").append(targetNode.componentName);
        error.append(", targetNode=").append(targetNode.uniqueName);
        error.append(", allowedTargetConnectors=").append(joinConnectorSummary(targetMatches));
        error.append(", sourceOutputConnectors=").append(joinConnectorSummary(sourceCapabilities));
        return error.toString();
    }

    /**
     * Formats as a List, e.g. "[MAIN:FLOW, REJECT:FLOW]"; a null or empty list gives "[]".
     */
    private String joinConnectorSummary(List<ConnectorCapability> capabilities) {
        if (capabilities == null || capabilities.isEmpty()) {
            return "[]";
        }
        List<String> values = new ArrayList<>(capabilities.size());
        for (ConnectorCapability capability : capabilities) {
            if (capability == null) {
                continue;
            }
            values.add(capability.name + ":" + capability.connectionType);
        }
        return values.toString();
    }

    /**
     * Trims and maps empty results to null, so callers check only for null.
     */
    private String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private ProcessType getClosedDiProcessType(String jobId) throws PersistenceException {
        return getClosedDiProcessType(getClosedDiProcessItem(jobId), jobId);
    }

    /**
     * Always takes the last version of the job. A missing object, property or item, or an item
     * that is not a ProcessItem, gives IllegalArgumentException.
     */
    private ProcessItem getClosedDiProcessItem(String jobId) throws PersistenceException {
        IRepositoryViewObject lastVersion = ProxyRepositoryFactory.getInstance()
                .getLastVersion(jobId, ERepositoryObjectType.PROCESS);
        SERVICE_LOGGER.debug("getClosedDiProcessType: jobId=" + jobId + " lastVersion=" + (lastVersion != null ? "found" : "null"));
        if (lastVersion == null || lastVersion.getProperty() == null || lastVersion.getProperty().getItem() == null) {
            throw new IllegalArgumentException("No DI job found for id: " + jobId);
        }
        if (!(lastVersion.getProperty().getItem() instanceof ProcessItem)) {
            throw new IllegalArgumentException("Item is not a DI ProcessItem for id: " + jobId);
        }
        return (ProcessItem) lastVersion.getProperty().getItem();
    }

    /**
     * Prefers the designer service's conversion of the item. Without it, or when it returns
     * something other than an IProcess2, a designer Process is built from the item's property and
     * its content loaded with loadXmlFile(false).
     */
    private IProcess2 loadClosedDiProcess(String jobId) throws PersistenceException {
        ProcessItem processItem = getClosedDiProcessItem(jobId);
        IDesignerCoreService designerCoreService = IDesignerCoreService.get();
        if (designerCoreService != null) {
            IProcess process = designerCoreService.getProcessFromProcessItem(processItem);
            if (process instanceof IProcess2) {
                return (IProcess2) process;
            }
        }
        org.talend.designer.core.ui.editor.process.Process process =
                new org.talend.designer.core.ui.editor.process.Process(processItem.getProperty());
        process.loadXmlFile(false);
        return process;
    }

    /**
     * Returns the item's stored model as is, without loading a process; a null model gives
     * IllegalArgumentException.
     */
    private ProcessType getClosedDiProcessType(ProcessItem processItem, String jobId) {
        ProcessType processType = processItem.getProcess();
        SERVICE_LOGGER.debug("getClosedDiProcessType: processType=" + (processType != null ? "non-null" : "NULL for id: " + jobId));
        if (processType == null) {
            throw new IllegalArgumentException("ProcessType is null for id: "
                    + safe(processItem.getProperty() == null ? null : processItem.getProperty().getId()));
        }
        return processType;
    }

    /**
     * Only the active editor is considered. A workbench error, no window or page, another editor
     * kind, or a non-DI process all give null, which callers turn into their own exception.
     */
    private IProcess2 getCurrentOpenedDiProcess() {
        IWorkbenchWindow activeWorkbenchWindow;
        try {
            activeWorkbenchWindow = DisplayUtils.getActiveWorkbenchWindow();
        } catch (Throwable e) {
            // Workbench not available — no opened process
            return null;
        }
        if (activeWorkbenchWindow == null) {
            return null;
        }
        IWorkbenchPage page = activeWorkbenchWindow.getActivePage();
        if (page == null) {
            return null;
        }
        IEditorPart activeEditor = page.getActiveEditor();
        if (!(activeEditor instanceof AbstractMultiPageTalendEditor)) {
            return null;
        }
        IProcess2 process = ((AbstractMultiPageTalendEditor) activeEditor).getProcess();
        if (process == null || !isDiProcess(process)) {
            return null;
        }
        return process;
    }

    /**
     * Searches every editor of the active page, not only the active one, and returns the first DI
     * process whose id matches. Editors in other windows are not searched.
     */
    private IProcess2 findOpenedDiProcessById(String jobId) {
        IWorkbenchWindow activeWorkbenchWindow;
        try {
            activeWorkbenchWindow = DisplayUtils.getActiveWorkbenchWindow();
        } catch (Throwable e) {
            // Workbench not available — no opened process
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
            IEditorPart editor = editorReference.getEditor(false);
            if (!(editor instanceof AbstractMultiPageTalendEditor)) {
                continue;
            }
            IProcess2 process = ((AbstractMultiPageTalendEditor) editor).getProcess();
            if (process != null && isDiProcess(process) && StringUtils.equals(process.getId(), jobId)) {
                return process;
            }
        }
        return null;
    }

    /**
     * A process counts as DI only when its item resolves to PROCESS; a missing property or item
     * makes it non-DI.
     */
    private boolean isDiProcess(IProcess2 process) {
        if (process == null || process.getProperty() == null || process.getProperty().getItem() == null) {
            return false;
        }
        Item item = process.getProperty().getItem();
        return ERepositoryObjectType.PROCESS == ERepositoryObjectType.getItemType(item);
    }

    // ── Private helpers for multi-type support ────────────────────────────────

    private IJobTypeYamlHandlerRegistry getRegistry() {
        // Null when the service is not registered; each caller treats that as "use the DI path".
        if (!GlobalServiceRegister.getDefault().isServiceRegistered(IJobTypeYamlHandlerRegistry.class)) {
            return null;
        }
        return (IJobTypeYamlHandlerRegistry) GlobalServiceRegister.getDefault()
                .getService(IJobTypeYamlHandlerRegistry.class);
    }

    /**
     * Same as getCurrentOpenedDiProcess but without the DI filter, so any job type in the active
     * editor is returned.
     */
    private IProcess2 getCurrentOpenedAnyProcess() {
        IWorkbenchWindow activeWorkbenchWindow;
        try {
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
        IEditorPart activeEditor = page.getActiveEditor();
        if (!(activeEditor instanceof AbstractMultiPageTalendEditor)) {
            return null;
        }
        return ((AbstractMultiPageTalendEditor) activeEditor).getProcess();
    }

    /**
     * Same editor search as findOpenedDiProcessById without the DI filter; the first editor with a
     * matching id wins.
     */
    private IProcess2 findOpenedProcessById(String jobId) {
        IWorkbenchWindow activeWorkbenchWindow;
        try {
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
            IEditorPart editor = editorReference.getEditor(false);
            if (!(editor instanceof AbstractMultiPageTalendEditor)) {
                continue;
            }
            IProcess2 process = ((AbstractMultiPageTalendEditor) editor).getProcess();
            if (process != null && StringUtils.equals(process.getId(), jobId)) {
                return process;
            }
        }
        return null;
    }

    /**
     * Exports the currently opened job YAML, auto-detecting its type.
     * Delegates to the registered handler matching the process; without one, falls back to
     * {@link #getCurrentOpenedDiJobYaml(ProcessTypeYamlConverter.Profile)}.
     */
    public String getCurrentOpenedJobYaml(ProcessTypeYamlConverter.Profile profile) throws PersistenceException {
        // The DI fallback reads the active editor again and throws when its process is not DI, so
        // an unhandled non-DI job fails there.
        IProcess2 process = getCurrentOpenedAnyProcess();
        SERVICE_LOGGER.debug("getCurrentOpenedJobYaml: activeProcess=" + (process != null ? process.getId() : "null"));
        if (process == null) {
            throw new IllegalStateException("No active opened job editor found");
        }
        IJobTypeYamlHandlerRegistry registry = getRegistry();
        if (registry != null) {
            Optional<IJobTypeYamlHandler> handler = registry.getHandlerForProcess(process);
            if (handler.isPresent()) {
                return handler.get().generateJobYaml(process,
                        profile == null ? ProcessTypeYamlConverter.Profile.MINIMAL.name() : profile.name());
            }
            // Registry was available but no handler matched; make the DI fallback visible.
            SERVICE_LOGGER.warn(
                    "[YAML] No job YAML handler matched process id=" + process.getId()
                            + " class=" + process.getClass().getName()
                            + "; registered handlers: "
                            + registry.getAllHandlers().stream()
                                    .map(h -> h.getClass().getSimpleName())
                                    .collect(Collectors.joining(", "))
                            + ". Falling back to DI path.");
        }
        // DI fallback (registry unavailable or no handler matched)
        return getCurrentOpenedDiJobYaml(profile);
    }

    /**
     * Any Throwable, including the null-snapshot exception thrown below, is wrapped in an
     * IllegalStateException, so callers see only one unchecked type here.
     */
    private ProcessType materializeProcessType(IProcess2 process) {
        // The snapshot is taken from the process's current state, so an open editor's unsaved
        // changes are included.
        try {
            ProcessType processType = process.getProcessTypeSnapshot();
            if (processType == null) {
                throw new IllegalStateException("ProcessType is null for id: " + process.getId());
            }
            return processType;
        } catch (Throwable e) {
            throw new IllegalStateException("Failed to materialize ProcessType for id: " + process.getId(), e);
        }
    }

    /**
     * Maps null to an empty string for summaries and log text; other values pass through.
     */
    private String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Minimal view of a parsed node used in connection checks: the unique name that connections
     * refer to, and the component name used to load connector metadata.
     */
    private static final class ParsedNodeInfo {
        private final String uniqueName;
        private final String componentName;

        private ParsedNodeInfo(String uniqueName, String componentName) {
            this.uniqueName = uniqueName;
            this.componentName = componentName;
        }
    }

    /**
     * Capability of one connector: its name, family and link limits. A negative limit means
     * unlimited and zero means none, so -1 counts as capable in both directions.
     */
    private static final class ConnectorCapability {
        private final String name;
        private final String connectionType;
        private final int maxInput;
        private final int maxOutput;

        private ConnectorCapability(String name, String connectionType, int maxInput, int maxOutput) {
            this.name = name;
            this.connectionType = connectionType;
            this.maxInput = maxInput;
            this.maxOutput = maxOutput;
        }

        private boolean isInputCapable() {
            return maxInput != 0;
        }

        private boolean isOutputCapable() {
            return maxOutput != 0;
        }
    }

    /**
     * Map key for parameter suppression, made of owner kind plus unique name (null at process
     * level). Value equality lets keys built in the filter find entries built during collection.
     */
    private static final class ParameterOwnerKey {
        private final ProcessTypeYamlConverter.ParameterOwnerKind kind;
        private final String uniqueName;

        private ParameterOwnerKey(ProcessTypeYamlConverter.ParameterOwnerKind kind, String uniqueName) {
            this.kind = kind;
            this.uniqueName = uniqueName;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ParameterOwnerKey)) {
                return false;
            }
            ParameterOwnerKey other = (ParameterOwnerKey) obj;
            return kind == other.kind && Objects.equals(uniqueName, other.uniqueName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(kind, uniqueName);
        }
    }

    /**
     * Outcome of one validation. stage is "ok" on success, otherwise it names the failing step.
     * The diff fields are set only by the strict factories, and strictEqualityEnabled tells which
     * factory built the result. The lists are stored as given, not copied.
     */
    public static final class ValidationResult {
        private final String jobId;
        private final String label;
        private final String profile;
        private final boolean roundTrip;
        private final boolean success;
        private final String stage;
        private final String message;
        private final String exceptionType;
        private final String stackTrace;
        private final int yamlLength;
        private final java.util.List<String> nodeDataValidationErrors;
        private final java.util.List<String> emfDifferences;
        private final String yamlDiff;
        private final boolean strictEqualityEnabled;

        private ValidationResult(String jobId,
                String label,
                String profile,
                boolean roundTrip,
                boolean success,
                String stage,
                String message,
                String exceptionType,
                String stackTrace,
                int yamlLength,
                java.util.List<String> nodeDataValidationErrors,
                java.util.List<String> emfDifferences,
                String yamlDiff,
                boolean strictEqualityEnabled) {
            this.jobId = jobId;
            this.label = label;
            this.profile = profile;
            this.roundTrip = roundTrip;
            this.success = success;
            this.stage = stage;
            this.message = message;
            this.exceptionType = exceptionType;
            this.stackTrace = stackTrace;
            this.yamlLength = yamlLength;
            this.nodeDataValidationErrors = nodeDataValidationErrors;
            this.emfDifferences = emfDifferences;
            this.yamlDiff = yamlDiff;
            this.strictEqualityEnabled = strictEqualityEnabled;
        }

        /**
         * Plain success: stage "ok" and no strict data.
         */
        public static ValidationResult success(String jobId,
                String label,
                String profile,
                boolean roundTrip,
                int yamlLength) {
            return new ValidationResult(jobId, label, profile, roundTrip, true, "ok", "Validation succeeded", null, null,
                    yamlLength, null, null, null, false);
        }

        /**
         * A null message becomes "Validation failed", so readers of the result never see a null
         * message.
         */
        public static ValidationResult failure(String jobId,
                String label,
                String profile,
                boolean roundTrip,
                String stage,
                String message,
                String exceptionType,
                String stackTrace,
                int yamlLength) {
            return new ValidationResult(jobId, label, profile, roundTrip, false, stage,
                    message == null ? "Validation failed" : message, exceptionType, stackTrace, yamlLength, null, null, null, false);
        }

        /**
         * Success is derived: any node-data error or model difference turns it into a failure with
         * stage "strict-equality-fail". Null and empty lists both count as no errors.
         */
        public static ValidationResult successWithStrictEquality(String jobId,
                String label,
                String profile,
                boolean roundTrip,
                int yamlLength,
                java.util.List<String> nodeDataValidationErrors,
                java.util.List<String> emfDifferences,
                String yamlDiff) {
            boolean hasErrors = (nodeDataValidationErrors != null && !nodeDataValidationErrors.isEmpty())
                    || (emfDifferences != null && !emfDifferences.isEmpty());
            return new ValidationResult(jobId, label, profile, roundTrip, !hasErrors,
                    hasErrors ? "strict-equality-fail" : "ok",
                    hasErrors ? "Strict equality validation failed" : "Validation succeeded",
                    null, null, yamlLength, nodeDataValidationErrors, emfDifferences, yamlDiff, true);
        }

        /**
         * Always a failure flagged as strict; the diff fields are normally null when the strict
         * step never completed.
         */
        public static ValidationResult failureWithStrictEquality(String jobId,
                String label,
                String profile,
                boolean roundTrip,
                String stage,
                String message,
                String exceptionType,
                String stackTrace,
                int yamlLength,
                java.util.List<String> nodeDataValidationErrors,
                java.util.List<String> emfDifferences,
                String yamlDiff) {
            return new ValidationResult(jobId, label, profile, roundTrip, false, stage,
                    message == null ? "Validation failed" : message, exceptionType, stackTrace, yamlLength,
                    nodeDataValidationErrors, emfDifferences, yamlDiff, true);
        }

        public String getJobId() {
            return jobId;
        }

        public String getLabel() {
            return label;
        }

        public String getProfile() {
            return profile;
        }

        public boolean isRoundTrip() {
            return roundTrip;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getStage() {
            return stage;
        }

        public String getMessage() {
            return message;
        }

        public String getExceptionType() {
            return exceptionType;
        }

        public String getStackTrace() {
            return stackTrace;
        }

        public int getYamlLength() {
            return yamlLength;
        }

        public java.util.List<String> getNodeDataValidationErrors() {
            return nodeDataValidationErrors;
        }

        public java.util.List<String> getEmfDifferences() {
            return emfDifferences;
        }

        public String getYamlDiff() {
            return yamlDiff;
        }

        public boolean isStrictEqualityEnabled() {
            return strictEqualityEnabled;
        }
    }

    /**
     * Totals of a batch run together with its per-job results, in scan order.
     */
    public static final class ValidationSummary {
        private final String profile;
        private final boolean roundTrip;
        private final int scanned;
        private final int passed;
        private final int failed;
        private final List<ValidationResult> results;

        private ValidationSummary(String profile, boolean roundTrip, int scanned, int passed, int failed, List<ValidationResult> results) {
            this.profile = profile;
            this.roundTrip = roundTrip;
            this.scanned = scanned;
            this.passed = passed;
            this.failed = failed;
            // The results are copied into an unmodifiable list, so later changes to the caller's
            // list do not affect the summary.
            this.results = results == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(results));
        }

        public String getProfile() {
            return profile;
        }

        public boolean isRoundTrip() {
            return roundTrip;
        }

        public int getScanned() {
            return scanned;
        }

        public int getPassed() {
            return passed;
        }

        public int getFailed() {
            return failed;
        }

        public List<ValidationResult> getResults() {
            return results;
        }
    }

    /**
     * Per-thread diagnostics for one validation call. jobId and label are fixed.
     * lastProbedComponent changes as capabilities are probed, and only the owning thread touches
     * it through the ThreadLocal.
     */
    private static final class ValidationContext {
        private final String jobId;
        private final String label;
        private String lastProbedComponent;

        private ValidationContext(String jobId, String label) {
            this.jobId = jobId;
            this.label = label;
        }
    }
}
