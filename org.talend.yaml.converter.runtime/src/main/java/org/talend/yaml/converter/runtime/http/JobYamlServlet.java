/*
 * Serves repository jobs as YAML over HTTP. The GET, POST and PUT methods match the request path
 * info against exact paths or suffixes and pass the request to private handlers, which call the
 * injected job YAML service and write either YAML or hand-built JSON. Query parameters become job
 * types, profiles, booleans and integers through lenient parsers that fall back to defaults; the
 * profile parser is the exception and rejects unknown names with a 400. Features the interface
 * lacks (FIDELITY output, DI updates, validation) are reached by checking at runtime whether the
 * service is the concrete JobYamlRepositoryService. All error replies go through one helper as a
 * JSON object with a single error field.
 */
package org.talend.yaml.converter.runtime.http;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.talend.commons.exception.PersistenceException;
import org.talend.core.model.repository.ERepositoryObjectType;
import org.talend.core.service.IJobYamlRepositoryService;
import org.talend.core.service.IJobYamlRepositoryService.JobSummary;
import org.talend.yaml.converter.runtime.emf.yaml.ProcessTypeYamlConverter.Profile;
import org.talend.yaml.converter.runtime.service.JobYamlRepositoryService;
import org.talend.yaml.converter.runtime.service.JobYamlRepositoryService.ValidationResult;
import org.talend.yaml.converter.runtime.service.JobYamlRepositoryService.ValidationSummary;

/**
 * The only instance field is the final service reference set in the constructor; each request
 * keeps all other values in local variables.
 */
public class JobYamlServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = Logger.getLogger(JobYamlServlet.class);

    /**
     * Typed as the interface. Handlers downcast it to JobYamlRepositoryService for profile-aware
     * or validation calls, and when the cast is not possible they either fall back to the
     * interface method or answer 501.
     */
    private final IJobYamlRepositoryService jobYamlService;

    /**
     * The service is stored as given, with no null check.
     */
    public JobYamlServlet(final IJobYamlRepositoryService jobYamlService) {
        this.jobYamlService = jobYamlService;
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        // Path info is the part after the servlet mapping, for example "/42/yaml". Null, blank or
        // "/" means the client hit the mapping root, which has no endpoint.
        final String path = req.getPathInfo();
        if (path == null || path.isBlank() || "/".equals(path)) {
            writeJsonError(resp, HttpServletResponse.SC_BAD_REQUEST,
                    "Path not supported. Use /list, /list/di, /list/routes, /current/id, /current/yaml or /{jobId}/yaml.");
            return;
        }

        if ("/list".equals(path)) {
            // optional ?types=TYPE1,TYPE2
            final ERepositoryObjectType[] types = parseJobTypes(req.getParameter("types"));
            // An absent types value gives an empty array, and so does one whose names are all
            // dropped. That empty array is passed on unchanged, and the service decides what an
            // empty filter lists.
            handleList(resp, types);
            return;
        }

        if ("/list/di".equals(path)) {
            // Fixed single-type filters for the DI and route shortcuts; any types parameter is
            // ignored on these paths.
            handleList(resp, new ERepositoryObjectType[] { ERepositoryObjectType.PROCESS });
            return;
        }

        if ("/list/routes".equals(path)) {
            handleList(resp, new ERepositoryObjectType[] { ERepositoryObjectType.PROCESS_ROUTE });
            return;
        }

        if ("/current/id".equals(path)) {
            handleCurrentId(resp);
            return;
        }

        if ("/current/yaml".equals(path)) {
            handleCurrentYaml(req, resp);
            return;
        }

        // Bulk validation is triggered by a GET; its options are read from query parameters in
        // handleValidateAll.
        if ("/validate".equals(path)) {
            handleValidateAll(req, resp);
            return;
        }

        // Reached only after every exact path has been tried, so "/current/yaml" never lands here
        // even though it ends with "/yaml". handleYaml still requires exactly one segment before
        // "yaml".
        if (path.endsWith("/yaml")) {
            handleYaml(req, path, resp);
            return;
        }

        // Any other path ends with 404, including "/list/" with a trailing slash, because it is
        // neither an exact match nor a "/yaml" suffix.
        writeJsonError(resp, HttpServletResponse.SC_NOT_FOUND, "Endpoint not found.");
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        final String path = req.getPathInfo();
        if (path == null || path.isBlank() || "/".equals(path)) {
            writeJsonError(resp, HttpServletResponse.SC_BAD_REQUEST,
                    "Invalid path. Expected /{jobId}/yaml/validate or /{jobId}/yaml/roundtrip-validate.");
            return;
        }
        // Only the suffix is tested here. The handler splits the path again and requires four
        // segments: "/42/yaml/validate" splits into "", "42", "yaml", "validate".
        if (path.endsWith("/yaml/validate")) {
            handleValidatePostedYaml(req, resp, false);
            return;
        }
        // Same handler, but round-trip is forced on whatever the roundTrip parameter says.
        if (path.endsWith("/yaml/roundtrip-validate")) {
            handleValidatePostedYaml(req, resp, true);
            return;
        }
        writeJsonError(resp, HttpServletResponse.SC_NOT_FOUND, "Endpoint not found.");
    }

    @Override
    protected void doPut(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        final String path = req.getPathInfo();
        if (path == null || path.isBlank() || "/".equals(path)) {
            writeJsonError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid path. Expected /{jobId}/yaml.");
            return;
        }
        if (!path.endsWith("/yaml")) {
            writeJsonError(resp, HttpServletResponse.SC_NOT_FOUND, "Endpoint not found.");
            return;
        }

        // Splitting "/42/yaml" on '/' gives "", "42", "yaml" (length 3). "/a/b/yaml" gives four
        // segments and is rejected, so a job id with a raw slash in the path cannot be addressed.
        final String[] segments = path.split("/");
        if (segments.length != 3 || !"yaml".equals(segments[2])) {
            writeJsonError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid path. Expected /{jobId}/yaml.");
            return;
        }

        final String encodedJobId = segments[1];
        // URLDecoder also turns '+' into a space, so "my+job" and "my%20job" both decode to "my
        // job". A malformed escape such as "%zz" makes decode throw IllegalArgumentException,
        // which leaves this method to the container.
        final String jobId = URLDecoder.decode(encodedJobId, StandardCharsets.UTF_8);
        if (jobId.isBlank()) {
            writeJsonError(resp, HttpServletResponse.SC_BAD_REQUEST, "jobId must not be blank");
            return;
        }

        // The profile is parsed before the body is read, so an unsupported profile gets a 400
        // without the payload being consumed. PUT defaults to FIDELITY when no profile is given.
        final Profile profile;
        try {
            profile = parseProfile(requestedProfileForPut(req));
        } catch (final IllegalArgumentException e) {
            writeJsonError(resp, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return;
        }
        // A missing or unrecognised jobType becomes PROCESS (an unrecognised one is also logged),
        // which sends the request into the DI branch below when the concrete service is present.
        final ERepositoryObjectType jobType = parseJobType(req.getParameter("jobType"), ERepositoryObjectType.PROCESS);

        // Read YAML payload from request body.
        final String yamlBody = readRequestBody(req);
        // Whitespace-only bodies count as blank and are refused before the service is called.
        if (yamlBody.isBlank()) {
            writeJsonError(resp, HttpServletResponse.SC_BAD_REQUEST, "YAML request body must not be blank");
            return;
        }

        try {
            // The DI branch needs both the concrete service and the PROCESS type. It applies the
            // chosen profile to the update and then exports the job again, so the response shows
            // the stored result. Any other type, for example PROCESS_ROUTE, or a plain interface
            // implementation takes the generic update below, which receives no profile.
            if (jobYamlService instanceof JobYamlRepositoryService && ERepositoryObjectType.PROCESS.equals(jobType)) {
                ((JobYamlRepositoryService) jobYamlService).updateOpenedDiJobFromYaml(jobId, yamlBody, profile);
                // A FIDELITY update is answered with a FIDELITY export. A MINIMAL update is
                // answered through the interface method, whose output profile is set by the
                // service.
                final String updated = profile == Profile.FIDELITY
                        ? ((JobYamlRepositoryService) jobYamlService).getDiJobYamlById(jobId, Profile.FIDELITY)
                        : jobYamlService.getDiJobYamlById(jobId);
                resp.setStatus(HttpServletResponse.SC_OK);
                resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
                resp.setContentType("application/x-yaml");
                resp.getWriter().write(updated);
                return;
            }

            // Generic path: the update call takes no profile, and the reply is the export for the
            // requested job type.
            jobYamlService.updateOpenedJobFromYaml(jobId, yamlBody);
            final String updated = jobYamlService.getJobYaml(jobId, jobType);
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
            resp.setContentType("application/x-yaml");
            resp.getWriter().write(updated);
        } catch (final IllegalArgumentException e) {
            writeJsonError(resp, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        } catch (final IllegalStateException e) {
            writeJsonError(resp, HttpServletResponse.SC_CONFLICT, e.getMessage());
        } catch (final PersistenceException e) {
            LOGGER.error("Failed to update opened DI job from YAML for id: " + jobId, e);
            writeJsonError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to update opened DI job from YAML");
        } catch (final Exception e) {
            LOGGER.error("Unexpected failure while updating opened DI job from YAML for id: " + jobId, e);
            writeJsonError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Unexpected failure while updating YAML: " + e.getClass().getSimpleName());
        }
    }

    private void handleList(final HttpServletResponse resp, final ERepositoryObjectType[] jobTypes) throws IOException {
        try {
            final List<JobSummary> jobs = jobYamlService.listJobs(jobTypes);
            // Status and headers are set after listJobs returns, so a PersistenceException from it
            // arrives before anything is set and the error helper can still write its own status
            // and headers.
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
            resp.setContentType("application/json");

            // Builds {"jobs":[{"id":..,"label":..,"version":..,"jobType":..},...]} by hand, with a
            // comma before every entry except the first; an empty list gives {"jobs":[]}.
            final StringBuilder json = new StringBuilder();
            json.append("{\"jobs\":[");
            for (int i = 0; i < jobs.size(); i++) {
                final JobSummary job = jobs.get(i);
                if (i > 0) {
                    json.append(',');
                }
                // A summary with no job type is reported as "PROCESS". A null id, label or version
                // becomes an empty string through escapeJson.
                final String jobTypeStr = job.getJobType() != null ? job.getJobType().getType() : "PROCESS";
                json.append('{')
                        .append("\"id\":\"").append(escapeJson(job.getId())).append("\",")
                        .append("\"label\":\"").append(escapeJson(job.getLabel())).append("\",")
                        .append("\"version\":\"").append(escapeJson(job.getVersion())).append("\",")
                        .append("\"jobType\":\"").append(escapeJson(jobTypeStr)).append("\"")
                        .append('}');
            }
            json.append("]}");
            resp.getWriter().write(json.toString());
        } catch (final PersistenceException e) {
            LOGGER.error("Failed to list jobs", e);
            writeJsonError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to list jobs");
        }
    }

    private void handleValidateAll(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        // Bulk validation exists only on the concrete service; any other implementation gets 501
        // before any parameter is read.
        if (!(jobYamlService instanceof JobYamlRepositoryService)) {
            writeJsonError(resp, HttpServletResponse.SC_NOT_IMPLEMENTED,
                    "Bulk validation endpoint requires JobYamlRepositoryService implementation");
            return;
        }

        final Profile profile;
        try {
            profile = parseProfile(requestedProfileForValidation(req));
        } catch (final IllegalArgumentException e) {
            writeJsonError(resp, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return;
        }
        // Bulk validation round-trips by default, while the single-job POST round-trips only when
        // asked or forced. Both include stack traces by default.
        final boolean roundTrip = parseBooleanParam(req.getParameter("roundTrip"), true);
        final boolean includeStacktrace = parseBooleanParam(req.getParameter("includeStacktrace"), true);
        final boolean stopOnFirstError = parseBooleanParam(req.getParameter("stopOnFirstError"), false);
        // A non-numeric limit or offset silently becomes 0. Negative numbers pass through
        // unchanged, and the service gives 0 and negative values their meaning.
        final int limit = parseIntParam(req.getParameter("limit"), 0);
        final int offset = parseIntParam(req.getParameter("offset"), 0);

        try {
            final ValidationSummary summary = ((JobYamlRepositoryService) jobYamlService).validateAllDiJobs(profile,
                    roundTrip, includeStacktrace, stopOnFirstError, limit, offset);
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
            resp.setContentType("application/json");
            // The summary is rendered with counts first, then one object per result in the order
            // the service returned them.
            resp.getWriter().write(toValidationSummaryJson(summary));
        } catch (final PersistenceException e) {
            LOGGER.error("Failed to validate DI jobs", e);
            writeJsonError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to validate DI jobs");
        }
    }

    private void handleValidatePostedYaml(final HttpServletRequest req, final HttpServletResponse resp,
            final boolean forceRoundTrip) throws IOException {
        if (!(jobYamlService instanceof JobYamlRepositoryService)) {
            writeJsonError(resp, HttpServletResponse.SC_NOT_IMPLEMENTED,
                    "YAML validation endpoint requires JobYamlRepositoryService implementation");
            return;
        }

        // Path info cannot be null here because doPost rejects null before dispatching. Only
        // segments[2] is checked, since the suffix test in doPost has already fixed the fourth
        // segment.
        final String path = req.getPathInfo();
        final String[] segments = path.split("/");
        if (segments.length != 4 || !"yaml".equals(segments[2])) {
            writeJsonError(resp, HttpServletResponse.SC_BAD_REQUEST,
                    "Invalid path. Expected /{jobId}/yaml/validate or /{jobId}/yaml/roundtrip-validate.");
            return;
        }

        final String jobId = URLDecoder.decode(segments[1], StandardCharsets.UTF_8);
        if (jobId.isBlank()) {
            writeJsonError(resp, HttpServletResponse.SC_BAD_REQUEST, "jobId must not be blank");
            return;
        }

        final Profile profile;
        try {
            profile = parseProfile(requestedProfileForValidation(req));
        } catch (final IllegalArgumentException e) {
            writeJsonError(resp, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return;
        }

        // The body is read only after the path and profile checks pass.
        final String yamlBody = readRequestBody(req);
        if (yamlBody.isBlank()) {
            writeJsonError(resp, HttpServletResponse.SC_BAD_REQUEST, "YAML request body must not be blank");
            return;
        }

        final boolean includeStacktrace = parseBooleanParam(req.getParameter("includeStacktrace"), true);
        // forceRoundTrip comes from the roundtrip-validate route; otherwise ?roundTrip= decides
        // and defaults to false. For example, POST /42/yaml/validate?roundTrip=yes round-trips.
        final boolean roundTrip = forceRoundTrip || parseBooleanParam(req.getParameter("roundTrip"), false);
        final boolean strictEquality = parseBooleanParam(req.getParameter("strictEquality"), false);

        final ValidationResult result;
        // strictEquality picks the strict service method. Its results are the ones whose strict
        // flag makes appendValidationResultJson write the extra comparison fields.
        if (strictEquality) {
            result = ((JobYamlRepositoryService) jobYamlService).validateYamlForJobStrict(
                jobId, null, yamlBody, profile, roundTrip, includeStacktrace);
        } else {
            result = ((JobYamlRepositoryService) jobYamlService).validateYamlForJob(
                jobId, null, yamlBody, profile, roundTrip, includeStacktrace);
        }
        // A failed validation is still answered with the full result object; only the status
        // changes, to 422. Exceptions thrown by the validate methods are not mapped here and
        // propagate out of doPost.
        resp.setStatus(result.isSuccess() ? HttpServletResponse.SC_OK : 422);
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
        resp.setContentType("application/json");
        resp.getWriter().write(toValidationResultJson(result));
    }

    private void handleYaml(final HttpServletRequest req, final String path, final HttpServletResponse resp) throws IOException {
        final String[] segments = path.split("/");
        if (segments.length != 3 || !"yaml".equals(segments[2])) {
            writeJsonError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid path. Expected /{jobId}/yaml.");
            return;
        }

        final String encodedJobId = segments[1];
        final String jobId = URLDecoder.decode(encodedJobId, StandardCharsets.UTF_8);
        if (jobId.isBlank()) {
            writeJsonError(resp, HttpServletResponse.SC_BAD_REQUEST, "jobId must not be blank");
            return;
        }

        final Profile profile;
        try {
            profile = parseProfile(requestedProfile(req));
        } catch (final IllegalArgumentException e) {
            writeJsonError(resp, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return;
        }

        // The same lenient jobType parsing as PUT: a missing or unknown value means PROCESS.
        final ERepositoryObjectType jobType = parseJobType(req.getParameter("jobType"), ERepositoryObjectType.PROCESS);

        try {
            final String yaml;
            // FIDELITY is honoured on the concrete service, for every job type. Any other
            // combination falls through to getJobYaml, which exports MINIMAL.
            if (profile == Profile.FIDELITY && jobYamlService instanceof JobYamlRepositoryService) {
                yaml = ((JobYamlRepositoryService) jobYamlService).getJobYaml(jobId, jobType, Profile.FIDELITY);
            } else {
                yaml = jobYamlService.getJobYaml(jobId, jobType);
            }
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
            resp.setContentType("application/x-yaml");
            resp.getWriter().write(yaml);
        } catch (final IllegalArgumentException e) {
            // A bad argument during export answers 404 here, where the PUT handler answers 400 for
            // the same exception type.
            writeJsonError(resp, HttpServletResponse.SC_NOT_FOUND, e.getMessage());
        } catch (final IllegalStateException e) {
            writeJsonError(resp, HttpServletResponse.SC_CONFLICT, e.getMessage());
        } catch (final PersistenceException e) {
            LOGGER.error("Failed to export YAML for job id: " + jobId, e);
            writeJsonError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Failed to export YAML");
        } catch (final Exception e) {
            LOGGER.error("Unexpected failure while exporting YAML for job id: " + jobId, e);
            writeJsonError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Unexpected failure while exporting YAML: " + e.getClass().getSimpleName());
        }
    }

    private void handleCurrentId(final HttpServletResponse resp) throws IOException {
        try {
            // The JSON built below has the same shape as one entry of the /list array, including
            // the "PROCESS" fallback for a missing type.
            final JobSummary current = jobYamlService.getCurrentOpenedJob();
            final String jobType = current.getJobType() != null ? current.getJobType().getType() : "PROCESS";
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
            resp.setContentType("application/json");
            resp.getWriter().write("{"
                    + "\"id\":\"" + escapeJson(current.getId()) + "\","
                    + "\"label\":\"" + escapeJson(current.getLabel()) + "\","
                    + "\"version\":\"" + escapeJson(current.getVersion()) + "\","
                    + "\"jobType\":\"" + escapeJson(jobType) + "\""
                    + "}");
        } catch (final IllegalStateException e) {
            writeJsonError(resp, HttpServletResponse.SC_CONFLICT, e.getMessage());
        }
    }

    private void handleCurrentYaml(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        final Profile profile;
        try {
            profile = parseProfile(requestedProfile(req));
        } catch (final IllegalArgumentException e) {
            writeJsonError(resp, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return;
        }
        try {
            final String yaml;
            // The same profile split as handleYaml: FIDELITY needs the concrete service; otherwise
            // the interface's no-argument export is used.
            if (profile == Profile.FIDELITY && jobYamlService instanceof JobYamlRepositoryService) {
                yaml = ((JobYamlRepositoryService) jobYamlService).getCurrentOpenedJobYaml(Profile.FIDELITY);
            } else {
                yaml = jobYamlService.getCurrentOpenedJobYaml();
            }
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
            resp.setContentType("application/x-yaml");
            resp.getWriter().write(yaml);
        } catch (final IllegalStateException e) {
            writeJsonError(resp, HttpServletResponse.SC_CONFLICT, e.getMessage());
        } catch (final PersistenceException e) {
            LOGGER.error("Failed to export YAML for active opened job", e);
            writeJsonError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Failed to export YAML");
        } catch (final Exception e) {
            LOGGER.error("Unexpected failure while exporting active opened job YAML", e);
            writeJsonError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Unexpected failure while exporting YAML: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Trims and upper-cases the value, then looks it up with ERepositoryObjectType.valueOf, so "
     * process_route " is looked up as "PROCESS_ROUTE". If the lookup throws, a warning is logged
     * and the default is returned instead of failing the request.
     */
    private ERepositoryObjectType parseJobType(final String value, final ERepositoryObjectType defaultType) {
        if (value == null || value.isBlank()) {
            return defaultType;
        }
        try {
            return ERepositoryObjectType.valueOf(value.trim().toUpperCase(java.util.Locale.ROOT));
        } catch (final Exception e) {
            LOGGER.warn("Unknown jobType query param value: " + value + "; using default " + defaultType);
            return defaultType;
        }
    }

    /**
     * Parse comma-separated job type names from {@code ?types=PROCESS,ROUTINE,...}.
     * Returns an empty array if ?types param is absent; unknown names are skipped.
     */
    private ERepositoryObjectType[] parseJobTypes(final String value) {
        if (value == null || value.isBlank()) {
            return new ERepositoryObjectType[0];
        }
        // Blank pieces between commas, as in "PROCESS,,PROCESS_ROUTE", are skipped. A name whose
        // lookup throws is logged and dropped. Duplicates are kept, in the order given.
        final String[] parts = value.split(",");
        final List<ERepositoryObjectType> types = new ArrayList<>(parts.length);
        for (final String part : parts) {
            final String trimmed = part.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            try {
                types.add(ERepositoryObjectType.valueOf(trimmed.toUpperCase(java.util.Locale.ROOT)));
            } catch (final Exception e) {
                LOGGER.warn("Unknown job type in ?types= param: " + trimmed + "; skipped");
            }
        }
        return types.toArray(new ERepositoryObjectType[0]);
    }

    /**
     * GET exports default to MINIMAL when the parameter is missing or blank. Any other raw value
     * is returned unchecked for parseProfile to validate.
     */
    private String requestedProfile(final HttpServletRequest req) {
        final String p = req.getParameter("profile");
        return (p == null || p.isBlank()) ? "MINIMAL" : p;
    }

    /**
     * PUT writes default to FIDELITY.
     * If a client explicitly passes {@code profile} it is still honored.
     */
    private String requestedProfileForPut(final HttpServletRequest req) {
        final String p = req.getParameter("profile");
        return (p == null || p.isBlank()) ? "FIDELITY" : p;
    }

    /**
     * Validation endpoints default to FIDELITY.
     */
    private String requestedProfileForValidation(final HttpServletRequest req) {
        final String p = req.getParameter("profile");
        return (p == null || p.isBlank()) ? "FIDELITY" : p;
    }

    /**
     * Accepts true/1/yes and false/0/no after trimming and lower-casing. Anything else, such as
     * "on", falls back to the default rather than failing the request.
     */
    private boolean parseBooleanParam(final String value, final boolean defaultValue) {
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        final String normalized = value.trim().toLowerCase();
        if ("true".equals(normalized) || "1".equals(normalized) || "yes".equals(normalized)) {
            return true;
        }
        if ("false".equals(normalized) || "0".equals(normalized) || "no".equals(normalized)) {
            return false;
        }
        return defaultValue;
    }

    /**
     * " 25 " parses to 25. "1e3", or a number beyond int range, throws NumberFormatException
     * inside and yields the default.
     */
    private int parseIntParam(final String value, final int defaultValue) {
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (final NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Reads the whole body into memory in 4096-char chunks until the reader returns -1 at end of
     * stream. getReader returns the same reader for every call within a request, so calling it on
     * each loop pass keeps reading one stream. The request's character encoding governs decoding.
     */
    private String readRequestBody(final HttpServletRequest req) throws IOException {
        final StringWriter writer = new StringWriter();
        final char[] buffer = new char[4096];
        int read;
        while ((read = req.getReader().read(buffer)) >= 0) {
            writer.write(buffer, 0, read);
        }
        return writer.toString();
    }

    /**
     * Matching ignores case and surrounding spaces, so " fidelity " gives FIDELITY. Null or blank
     * gives MINIMAL, although the requestedProfile helpers already supply a default before this
     * runs.
     */
    private Profile parseProfile(final String profile) {
        if (profile == null || profile.isBlank()) {
            return Profile.MINIMAL;
        }
        final String normalized = profile.trim().toUpperCase(java.util.Locale.ROOT);
        if ("MINIMAL".equals(normalized)) {
            return Profile.MINIMAL;
        }
        if ("FIDELITY".equals(normalized)) {
            return Profile.FIDELITY;
        }
        // Unknown profile: fail fast.
        throw new IllegalArgumentException("Unsupported YAML profile: " + profile
                + ". Supported values: MINIMAL, FIDELITY");
    }

    /**
     * Status, encoding and content type are set before getWriter, because a charset set after the
     * writer is obtained no longer affects it. The message is escaped, so quotes or newlines in
     * exception text still give valid JSON; a null message renders as "".
     */
    private void writeJsonError(final HttpServletResponse resp, final int status, final String message)
            throws IOException {
        resp.setStatus(status);
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
        resp.setContentType("application/json");
        resp.getWriter().write("{\"error\":\"" + escapeJson(message) + "\"}");
    }

    /**
     * The capacity of 2048 only sizes the builder. Flags and counts are written as bare JSON
     * booleans and numbers, and the profile as a string.
     */
    private String toValidationSummaryJson(final ValidationSummary summary) {
        final StringBuilder json = new StringBuilder(2048);
        json.append('{');
        json.append("\"profile\":\"").append(escapeJson(summary.getProfile())).append("\",");
        json.append("\"roundTrip\":").append(summary.isRoundTrip()).append(',');
        json.append("\"scanned\":").append(summary.getScanned()).append(',');
        json.append("\"passed\":").append(summary.getPassed()).append(',');
        json.append("\"failed\":").append(summary.getFailed()).append(',');
        json.append("\"results\":[");
        final List<ValidationResult> results = summary.getResults();
        for (int index = 0; index < results.size(); index++) {
            if (index > 0) {
                json.append(',');
            }
            appendValidationResultJson(json, results.get(index));
        }
        json.append(']');
        json.append('}');
        return json.toString();
    }

    private String toValidationResultJson(final ValidationResult result) {
        final StringBuilder json = new StringBuilder(512);
        appendValidationResultJson(json, result);
        return json.toString();
    }

    /**
     * Every result writes the same eleven base fields. The three strict-equality fields are added
     * only when that mode was on, so clients have to treat them as optional.
     */
    private void appendValidationResultJson(final StringBuilder json, final ValidationResult result) {
        json.append('{');
        json.append("\"jobId\":\"").append(escapeJson(result.getJobId())).append("\",");
        json.append("\"label\":\"").append(escapeJson(result.getLabel())).append("\",");
        json.append("\"profile\":\"").append(escapeJson(result.getProfile())).append("\",");
        json.append("\"roundTrip\":").append(result.isRoundTrip()).append(',');
        json.append("\"success\":").append(result.isSuccess()).append(',');
        json.append("\"stage\":\"").append(escapeJson(result.getStage())).append("\",");
        json.append("\"message\":\"").append(escapeJson(result.getMessage())).append("\",");
        json.append("\"exceptionType\":\"").append(escapeJson(result.getExceptionType())).append("\",");
        json.append("\"yamlLength\":").append(result.getYamlLength()).append(',');
        json.append("\"stackTrace\":\"").append(escapeJson(result.getStackTrace())).append("\",");
        // No comma follows this field. The optional block writes its own leading comma instead,
        // which keeps the object valid whether or not the block is added.
        json.append("\"strictEqualityEnabled\":").append(result.isStrictEqualityEnabled());
        if (result.isStrictEqualityEnabled()) {
            json.append(',');
            json.append("\"nodeDataValidationErrors\":");
            appendJsonArray(json, result.getNodeDataValidationErrors());
            json.append(',');
            json.append("\"emfDifferences\":");
            appendJsonArray(json, result.getEmfDifferences());
            json.append(',');
            // yamlDiff is appended as-is, without quotes or escaping, so its text goes straight
            // into the JSON output; a null diff writes the literal null.
            json.append("\"yamlDiff\":").append(result.getYamlDiff() != null ? result.getYamlDiff() : "null");
        }
        json.append('}');
    }

    /**
     * A null or empty list gives []. Each element is quoted and escaped, and a null element
     * becomes "".
     */
    private void appendJsonArray(final StringBuilder json, final List<String> items) {
        json.append('[');
        if (items != null && !items.isEmpty()) {
            for (int idx = 0; idx < items.size(); idx++) {
                if (idx > 0) {
                    json.append(',');
                }
                json.append('"').append(escapeJson(items.get(idx))).append('"');
            }
        }
        json.append(']');
    }

    private String escapeJson(final String value) {
        if (value == null) {
            return "";
        }
        // The extra 16 chars leave room for a few escapes before the builder has to grow.
        final StringBuilder escaped = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            final char ch = value.charAt(i);
            switch (ch) {
            case '\\':
                escaped.append("\\\\");
                break;
            case '"':
                escaped.append("\\\"");
                break;
            case '\b':
                escaped.append("\\b");
                break;
            case '\f':
                escaped.append("\\f");
                break;
            case '\n':
                escaped.append("\\n");
                break;
            case '\r':
                escaped.append("\\r");
                break;
            case '\t':
                escaped.append("\\t");
                break;
            default:
                if (ch < 0x20) {
                    escaped.append(String.format("\\u%04x", (int) ch));
                } else {
                    escaped.append(ch);
                }
                break;
            }
        }
        return escaped.toString();
    }
}
