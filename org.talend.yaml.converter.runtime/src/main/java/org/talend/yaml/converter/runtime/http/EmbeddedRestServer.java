/*
 * Runs a small HTTP server bound to the loopback address that serves job YAML export, update and
 * validation under /api/jobs and component listing and description under /api/components. start
 * picks a port from system properties, registers one handler per context and starts the server;
 * the returned instance reports the port actually bound and can stop the server. Each handler
 * routes on request method and path, parses query parameters by hand, calls the injected service,
 * and turns service exceptions into HTTP status codes. Every response goes through the shared
 * write helper, and each JSON body is built by string concatenation with escapeJson applied to
 * every string value. Bulk validation and posted-YAML validation need the concrete
 * JobYamlRepositoryService, and several calls run under a swapped thread context classloader.
 */
package org.talend.yaml.converter.runtime.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;
import org.talend.commons.exception.PersistenceException;
import org.talend.core.model.repository.ERepositoryObjectType;
import org.talend.core.service.IComponentCatalogService;
import org.talend.core.service.IJobYamlRepositoryService;
import org.talend.core.service.ITCKUIService;
import org.talend.yaml.converter.runtime.emf.yaml.ProcessTypeYamlConverter;
import org.talend.yaml.converter.runtime.service.JobYamlRepositoryService;

/**
 * Thin owner of a started HttpServer; the constructor is private, so the only way to get an
 * instance is through start, which guarantees the server is already running.
 */
public class EmbeddedRestServer {

    private static final Logger LOGGER = Logger.getLogger(EmbeddedRestServer.class);

    /**
     * Used when neither port property holds a parseable integer, and as the first port tried in
     * that case.
     */
    private static final int DEFAULT_PORT = 8556;

    /**
     * Read first; LEGACY_PORT_PROPERTY is consulted only when this property is unset or blank.
     */
    private static final String PORT_PROPERTY = "talend.yaml.converter.runtime.port";

    private static final String LEGACY_PORT_PROPERTY = "talend.yaml.exporter.rest.port";

    /**
     * The running server; its bound address, not the preferred port, is what getPort and
     * getBaseUrl report, because createServer may fall back to a random port.
     */
    private final HttpServer server;

    private EmbeddedRestServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Both handlers keep the given services for the whole server lifetime. Binding happens before
     * any context is registered, so an IOException from the second bind attempt leaves nothing
     * running and reaches the caller.
     */
    public static EmbeddedRestServer start(IJobYamlRepositoryService jobYamlService,
                                           IComponentCatalogService catalogService) throws IOException {
        HttpServer server = createServer(preferredPort());
        // HttpServer matches contexts by path prefix, so every path under /api/jobs reaches
        // JobHandler, which strips the prefix itself.
        server.createContext("/api/jobs", new JobHandler(jobYamlService));
        server.createContext("/api/components", new ComponentHandler(catalogService));
        // A null executor selects the server's default executor, which handles exchanges on the
        // thread created by start, so requests are processed one at a time.
        server.setExecutor(null);
        server.start();
        return new EmbeddedRestServer(server);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * A delay of zero closes the listener and ends open exchanges without waiting for them to
     * finish.
     */
    public void stop() {
        server.stop(0);
    }

    /**
     * Resolution example: a property value of " 9000 " is trimmed and parsed to 9000, while "abc"
     * throws NumberFormatException, which is ignored, so 8556 is used. A non-blank but unparseable
     * primary property is never combined with the legacy one, because the legacy property is read
     * only when the primary one is blank.
     */
    private static int preferredPort() {
        String configured = System.getProperty(PORT_PROPERTY);
        if (configured == null || configured.isBlank()) {
            configured = System.getProperty(LEGACY_PORT_PROPERTY);
        }
        if(configured != null && !configured.isBlank()) {
            try {
                return Integer.parseInt(configured.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return DEFAULT_PORT;
    }

    /**
     * Backlog 0 lets the system choose the connection queue size. Port 0 in the fallback makes the
     * operating system pick a free port; if that bind also fails, its IOException propagates to
     * start.
     */
    private static HttpServer createServer(int preferredPort) throws IOException {
        try {
            return HttpServer.create(new InetSocketAddress("127.0.0.1", preferredPort), 0);
        } catch (IOException e) {
            LOGGER.warn("Failed to bind embedded Job YAML REST server to preferred port "
                    + preferredPort + "; falling back to a random available port", e);
            return HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        }
    }

    /**
     * Serves every /api/jobs request: GET for listing, current-job lookup, per-job export and bulk
     * validation, PUT for updating a job from YAML, and POST for validating posted YAML.
     */
    private static final class JobHandler implements HttpHandler {

        private final IJobYamlRepositoryService jobYamlService;

        private JobHandler(IJobYamlRepositoryService jobYamlService) {
            this.jobYamlService = jobYamlService;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                handleSafe(exchange);
            } catch (Throwable t) {
                LOGGER.error("Fatal unexpected failure in JobHandler", t);
                try {
                    write(exchange, 500, "application/json",
                            "{\"error\":\"Internal server error: " + escapeJson(t.getClass().getSimpleName()) + "\"}");
                } catch (Exception ignored) {
                    // response may already be committed
                }
            }
        }

        /**
         * Checks run in a fixed order: method, then an empty path, then PUT routes, then POST
         * routes, then GET routes. For example, PUT /api/jobs/abc/yaml yields relativePath
         * "/abc/yaml" and goes to handleUpdateYaml, while HEAD on any path gets 405.
         */
        private void handleSafe(HttpExchange exchange) throws IOException {
            String method = exchange.getRequestMethod();
            if (!"GET".equalsIgnoreCase(method) && !"PUT".equalsIgnoreCase(method)
                    && !"POST".equalsIgnoreCase(method)) {
                write(exchange, 405, "application/json", "{\"error\":\"Method not allowed\"}");
                return;
            }

            String path = exchange.getRequestURI().getPath();
            // The registered context guarantees the path starts with /api/jobs, so the substring
            // cannot go out of range.
            String relativePath = path.substring("/api/jobs".length());
            if (relativePath.isEmpty() || "/".equals(relativePath)) {
                write(exchange, 400, "application/json",
                        "{\"error\":\"Path not supported. Use /list, /current/id, /current/yaml or /{jobId}/yaml.\"}");
                return;
            }

            if ("PUT".equalsIgnoreCase(method)) {
                if (relativePath.endsWith("/yaml")) {
                    handleUpdateYaml(exchange, relativePath);
                } else {
                    write(exchange, 404, "application/json", "{\"error\":\"Endpoint not found.\"}");
                }
                return;
            }

            if ("POST".equalsIgnoreCase(method)) {
                // A POST path ending in any other suffix, including a plain "/yaml", falls through
                // to 404.
                if (relativePath.endsWith("/yaml/validate")) {
                    handleValidatePostedYaml(exchange, relativePath, false);
                    return;
                }
                if (relativePath.endsWith("/yaml/roundtrip-validate")) {
                    handleValidatePostedYaml(exchange, relativePath, true);
                    return;
                }
                write(exchange, 404, "application/json", "{\"error\":\"Endpoint not found.\"}");
                return;
            }

            // Exact names are tested before the "/yaml" suffix, so "/current/yaml" reaches
            // handleCurrentYaml instead of being read as a job whose id is "current".
            if ("/list".equals(relativePath)) {
                handleList(exchange);
            } else if ("/current/id".equals(relativePath)) {
                handleCurrentId(exchange);
            } else if ("/current/yaml".equals(relativePath)) {
                handleCurrentYaml(exchange);
            } else if ("/validate".equals(relativePath)) {
                handleValidateAll(exchange);
            } else if (relativePath.endsWith("/yaml")) {
                handleYaml(exchange, relativePath);
            } else {
                write(exchange, 404, "application/json", "{\"error\":\"Endpoint not found.\"}");
            }
        }

        /**
         * GET /api/jobs/list
         *
         * Optional query parameter:
         *   ?types=TYPE1,TYPE2,...   comma-separated ERepositoryObjectType names
         */
        private void handleList(HttpExchange exchange) throws IOException {
            try {
                // Without a types parameter the service receives an empty array.
                ERepositoryObjectType[] types = parseJobTypes(queryParam(exchange.getRequestURI(), "types"));
                // Only PersistenceException is mapped here; any other failure from listJobs
                // reaches the catch-all in handle and becomes a 500.
                List<IJobYamlRepositoryService.JobSummary> jobs = jobYamlService.listJobs(types);
                StringBuilder json = new StringBuilder();
                json.append("{\"jobs\":[");
                for (int i = 0; i < jobs.size(); i++) {
                    IJobYamlRepositoryService.JobSummary job = jobs.get(i);
                    // A comma goes before every element except the first, so an empty list yields
                    // {"jobs":[]}.
                    if (i > 0) {
                        json.append(',');
                    }
                    // A summary without a job type is reported as "PROCESS".
                    String jobTypeStr = job.getJobType() != null
                            ? job.getJobType().getType()
                            : "PROCESS";
                    json.append('{')
                            .append("\"id\":\"").append(escapeJson(job.getId())).append("\",")
                            .append("\"label\":\"").append(escapeJson(job.getLabel())).append("\",")
                            .append("\"version\":\"").append(escapeJson(job.getVersion())).append("\",")
                            .append("\"jobType\":\"").append(escapeJson(jobTypeStr)).append("\"")
                            .append('}');
                }
                json.append("]}");
                write(exchange, 200, "application/json", json.toString());
            } catch (PersistenceException e) {
                write(exchange, 500, "application/json", "{\"error\":\"Failed to list jobs\"}");
            }
        }

        /**
         * Returns the same four fields as one entry of /list. The IllegalStateException thrown by
         * the service becomes a 409 carrying its message.
         */
        private void handleCurrentId(HttpExchange exchange) throws IOException {
            try {
                IJobYamlRepositoryService.JobSummary current = jobYamlService.getCurrentOpenedJob();
                String jobTypeStr = current.getJobType() != null
                        ? current.getJobType().getType()
                        : "PROCESS";
                String json = "{"
                        + "\"id\":\"" + escapeJson(current.getId()) + "\","
                        + "\"label\":\"" + escapeJson(current.getLabel()) + "\","
                        + "\"version\":\"" + escapeJson(current.getVersion()) + "\","
                        + "\"jobType\":\"" + escapeJson(jobTypeStr) + "\""
                        + "}";
                write(exchange, 200, "application/json", json);
            } catch (IllegalStateException e) {
                write(exchange, 409, "application/json",
                        "{\"error\":\"" + escapeJson(e.getMessage()) + "\"}");
            }
        }

        /**
         * GET /api/jobs/{jobId}/yaml
         *
         * Optional query parameters:
         *   ?profile=MINIMAL   or FIDELITY
         *   ?jobType=ERepositoryObjectType name (default PROCESS)
         */
        private void handleYaml(HttpExchange exchange, String relativePath) throws IOException {
            // The leading slash produces an empty first segment, so "/abc/yaml" splits into "",
            // "abc" and "yaml"; the id is at index 1. A nested path such as "/a/b/yaml" has four
            // segments and is rejected with 400.
            String[] segments = relativePath.split("/");
            if (segments.length != 3 || !"yaml".equals(segments[2])) {
                write(exchange, 400, "application/json",
                        "{\"error\":\"Invalid path. Expected /{jobId}/yaml.\"}");
                return;
            }

            // The segment is URL-decoded, so an id sent as "a%20b" is looked up as "a b". An id
            // that is blank after decoding is rejected.
            String jobId = URLDecoder.decode(segments[1], StandardCharsets.UTF_8);
            if (jobId.isBlank()) {
                write(exchange, 400, "application/json",
                        "{\"error\":\"jobId must not be blank\"}");
                return;
            }

            ProcessTypeYamlConverter.Profile profile;
            try {
                // For GET the profile defaults to MINIMAL when the query does not name one; an
                // unsupported value becomes a 400 here, before the service is called.
                profile = parseProfile(requestedProfile(exchange.getRequestURI()));
            } catch (IllegalArgumentException e) {
                write(exchange, 400, "application/json",
                        "{\"error\":\"" + escapeJson(e.getMessage()) + "\"}");
                return;
            }

            // An unknown or blank jobType does not produce an error; parseJobType logs a warning
            // and falls back to PROCESS.
            ERepositoryObjectType jobType = parseJobType(queryParam(exchange.getRequestURI(), "jobType"),
                    ERepositoryObjectType.PROCESS);

            try {
                // FIDELITY is passed on only when the service is the concrete
                // JobYamlRepositoryService; any other implementation gets the two-argument call,
                // which takes no profile. The whole export runs under the swapped context
                // classloader.
                String yaml = withValidationContextClassLoader(() -> {
                    if (profile == ProcessTypeYamlConverter.Profile.FIDELITY
                            && jobYamlService instanceof JobYamlRepositoryService) {
                        return ((JobYamlRepositoryService) jobYamlService)
                                .getJobYaml(jobId, jobType, ProcessTypeYamlConverter.Profile.FIDELITY);
                    }
                    return jobYamlService.getJobYaml(jobId, jobType);
                });
                write(exchange, 200, "application/x-yaml", yaml);
            } catch (IllegalArgumentException e) {
                write(exchange, 404, "application/json",
                        "{\"error\":\"" + escapeJson(e.getMessage()) + "\"}");
            } catch (IllegalStateException e) {
                write(exchange, 409, "application/json",
                        "{\"error\":\"" + escapeJson(e.getMessage()) + "\"}");
            } catch (PersistenceException e) {
                write(exchange, 500, "application/json", "{\"error\":\"Failed to export YAML\"}");
            } catch (Exception e) {
                write(exchange, 500, "application/json",
                        "{\"error\":\"Unexpected failure while exporting YAML: "
                                + escapeJson(e.getClass().getSimpleName()) + "\"}");
            }
        }

        /**
         * Exports the job currently open, with the same profile default (MINIMAL) and the same
         * concrete-service check as handleYaml. Unlike handleYaml, it calls the service directly
         * on the current thread's context classloader, and it logs unexpected failures before
         * answering 500.
         */
        private void handleCurrentYaml(HttpExchange exchange) throws IOException {
            ProcessTypeYamlConverter.Profile profile;
            try {
                profile = parseProfile(requestedProfile(exchange.getRequestURI()));
            } catch (IllegalArgumentException e) {
                write(exchange, 400, "application/json",
                        "{\"error\":\"" + escapeJson(e.getMessage()) + "\"}");
                return;
            }

            try {
                String yaml;
                if (profile == ProcessTypeYamlConverter.Profile.FIDELITY
                        && jobYamlService instanceof JobYamlRepositoryService) {
                    yaml = ((JobYamlRepositoryService) jobYamlService)
                            .getCurrentOpenedJobYaml(ProcessTypeYamlConverter.Profile.FIDELITY);
                } else {
                    yaml = jobYamlService.getCurrentOpenedJobYaml();
                }
                write(exchange, 200, "application/x-yaml", yaml);
            } catch (IllegalStateException e) {
                write(exchange, 409, "application/json",
                        "{\"error\":\"" + escapeJson(e.getMessage()) + "\"}");
            } catch (PersistenceException e) {
                write(exchange, 500, "application/json", "{\"error\":\"Failed to export YAML\"}");
            } catch (Exception e) {
                LOGGER.error("Unexpected failure while exporting active opened DI job YAML", e);
                write(exchange, 500, "application/json",
                        "{\"error\":\"Unexpected failure while exporting YAML: "
                                + escapeJson(e.getClass().getSimpleName()) + "\"}");
            }
        }

        /**
         * GET /api/jobs/validate
         *
         * Validates all DI jobs in the repository.
         *
         * Optional query parameters:
         *   ?profile=MINIMAL|FIDELITY        (default FIDELITY)
         *   ?roundTrip=true|false            Round-trip validation (default true).
         *   ?includeStacktrace=true|false    Include stacktrace in failures (default true).
         *   ?stopOnFirstError=true|false     Stop at first failure (default false).
         *   ?limit=N                         Maximum number of DI jobs to scan (default 0).
         *   ?offset=N                        Scan start offset (default 0).
         */
        private void handleValidateAll(HttpExchange exchange) throws IOException {
            // Bulk validation exists only on the concrete service, so any other implementation
            // gets 501 before the query is parsed.
            if (!(jobYamlService instanceof JobYamlRepositoryService)) {
                write(exchange, 501, "application/json",
                        "{\"error\":\"Bulk validation endpoint requires JobYamlRepositoryService implementation\"}");
                return;
            }
            URI requestUri = exchange.getRequestURI();

            ProcessTypeYamlConverter.Profile profile;
            try {
                // Unlike the export endpoints, the profile defaults to FIDELITY when absent.
                profile = parseProfile(requestedProfileForValidation(requestUri));
            } catch (IllegalArgumentException e) {
                write(exchange, 400, "application/json",
                        "{\"error\":\"" + escapeJson(e.getMessage()) + "\"}");
                return;
            }

            // Booleans accept true, 1 or yes and false, 0 or no; any other text, such as "maybe",
            // keeps the default shown.
            boolean roundTrip = parseBooleanParam(queryParam(requestUri, "roundTrip"), true);
            boolean includeStacktrace = parseBooleanParam(queryParam(requestUri, "includeStacktrace"), true);
            boolean stopOnFirstError = parseBooleanParam(queryParam(requestUri, "stopOnFirstError"), false);
            // A non-numeric limit or offset silently becomes 0. Numbers are passed on without a
            // range check, so negative values reach the service as sent.
            int limit = parseIntParam(queryParam(requestUri, "limit"), 0);
            int offset = parseIntParam(queryParam(requestUri, "offset"), 0);

            try {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("YAML bulk validation request [profile=" + profile
                            + ", roundTrip=" + roundTrip
                            + ", includeStacktrace=" + includeStacktrace
                            + ", stopOnFirstError=" + stopOnFirstError
                            + ", limit=" + limit
                            + ", offset=" + offset
                            + ", thread=" + Thread.currentThread().getName() + "]");
                }
                // The cast matches the instanceof check at the top. PersistenceException thrown
                // inside the lambda passes through the classloader helper unchanged and is caught
                // below.
                JobYamlRepositoryService.ValidationSummary summary = withValidationContextClassLoader(() ->
                        ((JobYamlRepositoryService) jobYamlService).validateAllDiJobs(
                                profile,
                                roundTrip,
                                includeStacktrace,
                                stopOnFirstError,
                                limit,
                                offset));
                // Only PersistenceException is mapped here; other failures go to the catch-all in
                // handle.
                write(exchange, 200, "application/json", toValidationSummaryJson(summary));
            } catch (PersistenceException e) {
                write(exchange, 500, "application/json", "{\"error\":\"Failed to validate DI jobs\"}");
            }
        }

        /**
         * PUT /api/jobs/{jobId}/yaml
         *
         * Updates the opened job from the YAML request body and returns the updated job YAML.
         *
         * Optional query parameters:
         *   ?profile=MINIMAL|FIDELITY   (default FIDELITY)
         *   ?jobType=PROCESS
         */
        private void handleUpdateYaml(HttpExchange exchange, String relativePath) throws IOException {
            // Path rules match handleYaml: exactly "", the id, and "yaml".
            String[] segments = relativePath.split("/");
            if (segments.length != 3 || !"yaml".equals(segments[2])) {
                write(exchange, 400, "application/json",
                        "{\"error\":\"Invalid path. Expected /{jobId}/yaml.\"}");
                return;
            }

            String jobId = URLDecoder.decode(segments[1], StandardCharsets.UTF_8);
            if (jobId.isBlank()) {
                write(exchange, 400, "application/json",
                        "{\"error\":\"jobId must not be blank\"}");
                return;
            }

            ProcessTypeYamlConverter.Profile profile;
            try {
                // The PUT default profile is FIDELITY when the parameter is absent. An explicit
                // empty value, as in ?profile=, still becomes MINIMAL in parseProfile.
                profile = parseProfile(requestedProfileForPut(exchange.getRequestURI()));
            } catch (IllegalArgumentException e) {
                write(exchange, 400, "application/json",
                        "{\"error\":\"" + escapeJson(e.getMessage()) + "\"}");
                return;
            }

            // The whole body is read into memory as UTF-8 only after the path and profile checks
            // pass; a blank body is refused before any service call.
            String yamlBody = readBody(exchange.getRequestBody());
            if (yamlBody.isBlank()) {
                write(exchange, 400, "application/json",
                        "{\"error\":\"YAML request body must not be blank\"}");
                return;
            }

            ERepositoryObjectType jobType = parseJobType(queryParam(exchange.getRequestURI(), "jobType"),
                    ERepositoryObjectType.PROCESS);

            try {
                String updatedYaml;
                // The profile-aware update path is taken only for PROCESS with the concrete
                // service. The update runs under the swapped classloader, while the re-read that
                // follows does not. Any other resolved type uses the interface update, which takes
                // no profile, and returns the YAML from getJobYaml.
                if (jobYamlService instanceof JobYamlRepositoryService
                        && ERepositoryObjectType.PROCESS.equals(jobType)) {
                    JobYamlRepositoryService service = (JobYamlRepositoryService) jobYamlService;
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("YAML update request [jobId=" + jobId
                                + ", profile=" + profile
                                + ", thread=" + Thread.currentThread().getName() + "]");
                    }
                    withValidationContextClassLoader(() -> {
                        service.updateOpenedDiJobFromYaml(jobId, yamlBody, profile);
                        return null;
                    });
                    // The response is the job re-exported after the update, not an echo of the
                    // request body. FIDELITY re-exports with the same profile, and MINIMAL uses
                    // the interface's default export.
                    updatedYaml = profile == ProcessTypeYamlConverter.Profile.FIDELITY
                            ? service.getDiJobYamlById(jobId, ProcessTypeYamlConverter.Profile.FIDELITY)
                            : jobYamlService.getDiJobYamlById(jobId);
                } else {
                    jobYamlService.updateOpenedJobFromYaml(jobId, yamlBody);
                    updatedYaml = jobYamlService.getJobYaml(jobId, jobType);
                }
                write(exchange, 200, "application/x-yaml", updatedYaml);
            } catch (IllegalArgumentException e) {
                write(exchange, 400, "application/json",
                        "{\"error\":\"" + escapeJson(e.getMessage()) + "\"}");
            } catch (IllegalStateException e) {
                write(exchange, 409, "application/json",
                        "{\"error\":\"" + escapeJson(e.getMessage()) + "\"}");
            } catch (PersistenceException e) {
                write(exchange, 500, "application/json",
                        "{\"error\":\"Failed to update opened DI job from YAML\"}");
            } catch (Exception e) {
                LOGGER.error("Unexpected failure while updating opened DI job from YAML for id: " + jobId, e);
                write(exchange, 500, "application/json",
                        "{\"error\":\"Unexpected failure while updating YAML: "
                                + escapeJson(e.getClass().getSimpleName()) + "\"}");
            }
        }

        /**
         * POST /api/jobs/{jobId}/yaml/validate
         * POST /api/jobs/{jobId}/yaml/roundtrip-validate
         *
         * Validates the posted YAML body against the selected job.
         *
         * Optional query parameters:
         *   ?profile=MINIMAL|FIDELITY       (default FIDELITY)
         *   ?roundTrip=true|false           Round-trip validation (default false; always on for roundtrip-validate).
         *   ?includeStacktrace=true|false   Include stacktrace in failures (default true).
         */
        private void handleValidatePostedYaml(HttpExchange exchange, String relativePath, boolean forceRoundTrip) throws IOException {
            // The two validate routes need the concrete service and answer 501 without it, before
            // the path is checked.
            if (!(jobYamlService instanceof JobYamlRepositoryService)) {
                write(exchange, 501, "application/json",
                        "{\"error\":\"YAML validation endpoint requires JobYamlRepositoryService implementation\"}");
                return;
            }

            // For "/abc/yaml/validate" the split gives "", "abc", "yaml" and "validate".
            // handleSafe has already matched the suffix, so four segments with "yaml" at index 2
            // mean index 3 is one of the two endpoint names.
            String[] segments = relativePath.split("/");
            if (segments.length != 4 || !"yaml".equals(segments[2])) {
                write(exchange, 400, "application/json",
                        "{\"error\":\"Invalid path. Expected /{jobId}/yaml/validate or /{jobId}/yaml/roundtrip-validate.\"}");
                return;
            }

            String jobId = URLDecoder.decode(segments[1], StandardCharsets.UTF_8);
            if (jobId.isBlank()) {
                write(exchange, 400, "application/json",
                        "{\"error\":\"jobId must not be blank\"}");
                return;
            }

            URI requestUri = exchange.getRequestURI();
            ProcessTypeYamlConverter.Profile profile;
            try {
                profile = parseProfile(requestedProfileForValidation(requestUri));
            } catch (IllegalArgumentException e) {
                write(exchange, 400, "application/json",
                        "{\"error\":\"" + escapeJson(e.getMessage()) + "\"}");
                return;
            }

            String yamlBody = readBody(exchange.getRequestBody());
            if (yamlBody.isBlank()) {
                write(exchange, 400, "application/json",
                        "{\"error\":\"YAML request body must not be blank\"}");
                return;
            }

            boolean includeStacktrace = parseBooleanParam(queryParam(requestUri, "includeStacktrace"), true);
            // forceRoundTrip is ORed in, so ?roundTrip=false cannot turn off round-trip checking
            // on /roundtrip-validate. On /validate it defaults to off.
            boolean roundTrip = forceRoundTrip || parseBooleanParam(queryParam(requestUri, "roundTrip"), false);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("YAML validation request [jobId=" + jobId
                        + ", profile=" + profile
                        + ", roundTrip=" + roundTrip
                        + ", includeStacktrace=" + includeStacktrace
                        + ", endpoint=" + segments[3]
                        + ", thread=" + Thread.currentThread().getName() + "]");
            }

            // Exceptions from this call are not caught in this method; they reach the catch-all in
            // handle and become a 500.
            JobYamlRepositoryService.ValidationResult result = withValidationContextClassLoader(() ->
                    ((JobYamlRepositoryService) jobYamlService).validateYamlForJob(jobId, null, yamlBody,
                            profile, roundTrip, includeStacktrace));
            // A failed validation is logged at warn level with its stage and exception type, as
            // well as being returned to the client.
            if (!result.isSuccess()) {
                LOGGER.warn("YAML validation failed [jobId=" + jobId
                        + ", stage=" + result.getStage()
                        + ", exceptionType=" + result.getExceptionType()
                        + ", message=" + result.getMessage() + "]");
            }
            // Success and failure share the same JSON shape; only the status differs, 200 or 422.
            write(exchange, result.isSuccess() ? 200 : 422, "application/json", toValidationResultJson(result));
        }

        /**
         * Resolves the {@link ERepositoryObjectType} from the {@code jobType} query parameter value;
         * blank or unknown values fall back to {@code defaultType}.
         */
        private ERepositoryObjectType parseJobType(String value, ERepositoryObjectType defaultType) {
            if (value == null || value.isBlank()) {
                return defaultType;
            }
            try {
                // The value is trimmed and upper-cased with Locale.ROOT, so " process " is looked
                // up as "PROCESS". Any exception from the lookup counts as an unknown name.
                return ERepositoryObjectType.valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (Exception e) {
                LOGGER.warn("Unknown jobType query param value: " + value + "; using default " + defaultType);
                return defaultType;
            }
        }

        /**
         * Parses the {@code ?types=} comma-separated list of {@link ERepositoryObjectType} names.
         *
         * <ul>
         *   <li>Absent or blank → {@code new ERepositoryObjectType[0]}</li>
         *   <li>Otherwise → the listed types</li>
         * </ul>
         *
         * Unknown names are skipped (a warning is logged). A non-blank input that resolves to
         * no types (e.g. {@code ?types=,}) also yields an empty array.
         */
        private ERepositoryObjectType[] parseJobTypes(String value) {
            if (value == null || value.isBlank()) {
                return new ERepositoryObjectType[0];
            }
            // Example: "process, ,xyz" gives PROCESS, skips the blank middle entry, and skips
            // "xyz" with a warning if no type has that name. Duplicates are kept as given.
            String[] parts = value.split(",");
            List<ERepositoryObjectType> types = new ArrayList<>(parts.length);
            for (String part : parts) {
                String trimmed = part.trim();
                if (trimmed.isEmpty()) {
                    continue;
                }
                try {
                    types.add(ERepositoryObjectType.valueOf(trimmed.toUpperCase(Locale.ROOT)));
                } catch (Exception e) {
                    LOGGER.warn("Unknown job type in ?types= param: " + trimmed + "; skipped");
                }
            }
            return types.toArray(new ERepositoryObjectType[0]);
        }

        /**
         * Scans the raw query so that an encoded '&' or '=' inside a value cannot split a pair.
         * Names are decoded and compared without regard to case, and the first "profile" pair
         * wins. "profile" with no '=' or with nothing after it gives "", which parseProfile turns
         * into MINIMAL.
         */
        private String requestedProfile(URI requestUri) {
            String query = requestUri.getRawQuery();
            if (query == null || query.isBlank()) {
                return "MINIMAL";
            }

            String[] pairs = query.split("&");
            for (String pair : pairs) {
                if (pair == null || pair.isBlank()) {
                    continue;
                }
                int equalsIndex = pair.indexOf('=');
                String name = equalsIndex >= 0 ? pair.substring(0, equalsIndex) : pair;
                if ("profile".equalsIgnoreCase(urlDecode(name))) {
                    String rawValue = equalsIndex >= 0 && equalsIndex + 1 < pair.length()
                            ? pair.substring(equalsIndex + 1)
                            : "";
                    return urlDecode(rawValue);
                }
            }
            return "MINIMAL";
        }

        /**
         * Same scan as requestedProfile; only the default for an absent parameter differs
         * (FIDELITY). As a result, ?profile= still yields MINIMAL on a PUT.
         */
        private String requestedProfileForPut(URI requestUri) {
            String query = requestUri.getRawQuery();
            if (query == null || query.isBlank()) {
                return "FIDELITY";
            }

            String[] pairs = query.split("&");
            for (String pair : pairs) {
                if (pair == null || pair.isBlank()) {
                    continue;
                }
                int equalsIndex = pair.indexOf('=');
                String name = equalsIndex >= 0 ? pair.substring(0, equalsIndex) : pair;
                if ("profile".equalsIgnoreCase(urlDecode(name))) {
                    String rawValue = equalsIndex >= 0 && equalsIndex + 1 < pair.length()
                            ? pair.substring(equalsIndex + 1)
                            : "";
                    return urlDecode(rawValue);
                }
            }
            return "FIDELITY";
        }

        /**
         * Same scan with a FIDELITY default; used by bulk validation and by both posted-YAML
         * validation routes.
         */
        private String requestedProfileForValidation(URI requestUri) {
            String query = requestUri.getRawQuery();
            if (query == null || query.isBlank()) {
                return "FIDELITY";
            }

            String[] pairs = query.split("&");
            for (String pair : pairs) {
                if (pair == null || pair.isBlank()) {
                    continue;
                }
                int equalsIndex = pair.indexOf('=');
                String name = equalsIndex >= 0 ? pair.substring(0, equalsIndex) : pair;
                if ("profile".equalsIgnoreCase(urlDecode(name))) {
                    String rawValue = equalsIndex >= 0 && equalsIndex + 1 < pair.length()
                            ? pair.substring(equalsIndex + 1)
                            : "";
                    return urlDecode(rawValue);
                }
            }
            return "FIDELITY";
        }

        /**
         * Returns null when the parameter is absent and "" when it appears without a value; every
         * caller treats both as "use the default" through its blank check. Splitting before
         * decoding means ?types=A%2CB arrives as "A,B" and is then split on the comma by
         * parseJobTypes.
         */
        private String queryParam(URI requestUri, String paramName) {
            String query = requestUri.getRawQuery();
            if (query == null || query.isBlank()) {
                return null;
            }

            String[] pairs = query.split("&");
            for (String pair : pairs) {
                if (pair == null || pair.isBlank()) {
                    continue;
                }
                int equalsIndex = pair.indexOf('=');
                String name = equalsIndex >= 0 ? pair.substring(0, equalsIndex) : pair;
                if (paramName.equalsIgnoreCase(urlDecode(name))) {
                    String rawValue = equalsIndex >= 0 && equalsIndex + 1 < pair.length()
                            ? pair.substring(equalsIndex + 1)
                            : "";
                    return urlDecode(rawValue);
                }
            }
            return null;
        }

        private boolean parseBooleanParam(String value, boolean defaultValue) {
            if (value == null || value.isBlank()) {
                return defaultValue;
            }
            // Comparison is exact after trimming and lower-casing, so " YES " counts as true.
            String normalized = value.trim().toLowerCase();
            if("true".equals(normalized) || "1".equals(normalized) || "yes".equals(normalized)) {
                return true;
            }
            if("false".equals(normalized) || "0".equals(normalized) || "no".equals(normalized)) {
                return false;
            }
            return defaultValue;
        }

        private int parseIntParam(String value, int defaultValue) {
            if(value == null || value.isBlank()) {
                return defaultValue;
            }
            try {
                // Trims first, so "10 " gives 10; "ten" or a value beyond int range gives the
                // default.
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        private String urlDecode(String value) {
            // URLDecoder also turns '+' into a space, and a malformed escape such as a lone '%'
            // makes it throw IllegalArgumentException to the caller.
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        }

        private String readBody(InputStream bodyStream) throws IOException {
            // readAllBytes buffers the whole body. Bytes that are not valid UTF-8 become
            // replacement characters instead of causing an error.
            return new String(bodyStream.readAllBytes(), StandardCharsets.UTF_8);
        }

        /**
         * Null or blank gives MINIMAL, and matching ignores case and surrounding spaces, so
         * "fidelity " gives FIDELITY. Any other value throws IllegalArgumentException naming both
         * supported values, and every caller turns that into a 400.
         */
        private ProcessTypeYamlConverter.Profile parseProfile(String profile) {
            if (profile == null || profile.isBlank()) {
                return ProcessTypeYamlConverter.Profile.MINIMAL;
            }
            String normalized = profile.trim().toUpperCase(Locale.ROOT);
            if ("MINIMAL".equals(normalized)) {
                return ProcessTypeYamlConverter.Profile.MINIMAL;
            }
            if ("FIDELITY".equals(normalized)) {
                return ProcessTypeYamlConverter.Profile.FIDELITY;
            }
            throw new IllegalArgumentException("Unsupported YAML profile: " + profile
                    + ". Supported values: MINIMAL, FIDELITY");
        }

        /**
         * Counts and booleans are written unquoted and the profile as a string. Each result is
         * rendered by appendValidationResultJson, so entries in a bulk response have exactly the
         * shape of a single posted-YAML response.
         */
        private String toValidationSummaryJson(JobYamlRepositoryService.ValidationSummary summary) {
            StringBuilder json = new StringBuilder(2048);
            json.append('{');
            json.append("\"profile\":\"").append(escapeJson(summary.getProfile())).append("\",");
            json.append("\"roundTrip\":").append(summary.isRoundTrip()).append(',');
            json.append("\"scanned\":").append(summary.getScanned()).append(',');
            json.append("\"passed\":").append(summary.getPassed()).append(',');
            json.append("\"failed\":").append(summary.getFailed()).append(',');
            json.append("\"results\":[");
            List<JobYamlRepositoryService.ValidationResult> results = summary.getResults();
            for(int index = 0; index < results.size(); index++) {
                if(index > 0) {
                    json.append(',');
                }
                appendValidationResultJson(json, results.get(index));
            }
            json.append(']');
            json.append('}');
            return json.toString();
        }

        private String toValidationResultJson(JobYamlRepositoryService.ValidationResult result) {
            StringBuilder json = new StringBuilder(512);
            appendValidationResultJson(json, result);
            return json.toString();
        }

        private void appendValidationResultJson(StringBuilder json, JobYamlRepositoryService.ValidationResult result) {
            json.append('{');
            // escapeJson turns null into "", so every key is always present; for example,
            // stackTrace is an empty string when the service supplied none.
            json.append("\"jobId\":\"").append(escapeJson(result.getJobId())).append("\",");
            json.append("\"label\":\"").append(escapeJson(result.getLabel())).append("\",");
            json.append("\"profile\":\"").append(escapeJson(result.getProfile())).append("\",");
            json.append("\"roundTrip\":").append(result.isRoundTrip()).append(',');
            json.append("\"success\":").append(result.isSuccess()).append(',');
            json.append("\"stage\":\"").append(escapeJson(result.getStage())).append("\",");
            json.append("\"message\":\"").append(escapeJson(result.getMessage())).append("\",");
            json.append("\"exceptionType\":\"").append(escapeJson(result.getExceptionType())).append("\",");
            json.append("\"yamlLength\":").append(result.getYamlLength()).append(',');
            json.append("\"stackTrace\":\"").append(escapeJson(result.getStackTrace())).append("\"");
            json.append('}');
        }

        /**
         * Installs the resolved classloader as the thread's context classloader for the duration
         * of the supplier, then restores the original in finally, even when the supplier throws.
         * No switch happens when the resolved loader is null or already installed. E is inferred
         * from the lambda, so a checked PersistenceException reaches the caller's catch with its
         * type intact.
         */
        private <T, E extends Exception> T withValidationContextClassLoader(ThrowingSupplier<T, E> supplier) throws E {
            Thread currentThread = Thread.currentThread();
            ClassLoader originalClassLoader = currentThread.getContextClassLoader();
            ClassLoader desiredClassLoader = resolveValidationContextClassLoader();
            boolean switched = desiredClassLoader != null && desiredClassLoader != originalClassLoader;
            if(switched) {
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Switching YAML validation thread context classloader [thread=" + currentThread.getName()
                            + ", from=" + describeClassLoader(originalClassLoader)
                            + ", to=" + describeClassLoader(desiredClassLoader) + "]");
                }
                currentThread.setContextClassLoader(desiredClassLoader);
            }
            try {
                return supplier.get();
            } finally {
                if(switched) {
                    currentThread.setContextClassLoader(originalClassLoader);
                }
            }
        }

        private ClassLoader resolveValidationContextClassLoader() {
            // Prefers the loader that defined the ITCKUIService implementation, when one is
            // available; otherwise it uses the loader that loaded this server class.
            ITCKUIService tckuiService = ITCKUIService.get();
            if(tckuiService != null) {
                return tckuiService.getClass().getClassLoader();
            }
            return EmbeddedRestServer.class.getClassLoader();
        }

        /**
         * Used only in debug logs. The identity hash, written in hex, tells apart loader instances
         * of the same class; null stands for the bootstrap loader.
         */
        private String describeClassLoader(ClassLoader classLoader) {
            if(classLoader == null) {
                return "bootstrap";
            }
            return classLoader.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(classLoader));
        }

        /**
         * Unlike java.util.function.Supplier, this interface lets lambdas throw checked exceptions
         * such as PersistenceException.
         */
        @FunctionalInterface
        private interface ThrowingSupplier<T, E extends Exception> {
            T get() throws E;
        }
    }

    // =========================================================================
    // Component Handler  —  GET /api/components
    // =========================================================================

    private static final class ComponentHandler implements HttpHandler {

        /**
         * Accepted values for the {@code paletteType} query parameter.
         * Unknown values are rejected with 400 before any service call.
         */
        private static final Set<String> KNOWN_PALETTE_TYPES = Set.of(
                "DI", "CAMEL", "SPARK", "SPARKSTREAMING",
                "STRUCTUREDSTREAMING", "MR", "STORM");

        /**
         * The catalog service that list and describe requests are forwarded to, held for the whole
         * server lifetime.
         */
        private final IComponentCatalogService catalogService;

        private ComponentHandler(IComponentCatalogService catalogService) {
            this.catalogService = catalogService;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                    write(exchange, 405, "application/json", "{\"error\":\"Method not allowed\"}");
                    return;
                }

                String path = exchange.getRequestURI().getPath();
                // The registered context guarantees the path starts with /api/components.
                String relativePath = path.substring("/api/components".length());
                if (relativePath.isEmpty() || "/".equals(relativePath)) {
                    write(exchange, 400, "application/json",
                            "{\"error\":\"Path not supported. Use /list or /{name}/describe.\"}");
                    return;
                }

                if ("/list".equals(relativePath)) {
                    String paletteType = resolvePaletteType(exchange);
                    if (paletteType == null) {
                        return; // error already written
                    }
                    handleList(exchange, paletteType);
                } else if (relativePath.endsWith("/describe")) {
                    String paletteType = resolvePaletteType(exchange);
                    if (paletteType == null) {
                        return; // error already written
                    }
                    handleDescribe(exchange, relativePath, paletteType);
                } else {
                    write(exchange, 404, "application/json", "{\"error\":\"Endpoint not found.\"}");
                }
            } catch (Throwable t) {
                LOGGER.error("Fatal unexpected failure in ComponentHandler", t);
                try {
                    write(exchange, 500, "application/json",
                            "{\"error\":\"Internal server error: " + escapeJson(t.getClass().getSimpleName()) + "\"}");
                } catch (Exception ignored) {
                    // response may already be committed
                }
            }
        }

        /**
         * Extracts and validates the mandatory {@code paletteType} query parameter.
         *
         * <p>The parameter is <strong>required</strong>: an omitted {@code paletteType} is
         * treated as a bad request. Only values present in {@link #KNOWN_PALETTE_TYPES} are
         * accepted (upper-cased before matching).
         *
         * @param exchange the current HTTP exchange
         * @return the validated, upper-cased palette type, or {@code null} if a 400 error
         *         response has already been written to the exchange
         */
        private String resolvePaletteType(HttpExchange exchange) throws IOException {
            // Uses the decoded query. Parts with no '=' or with an empty name are skipped, and the
            // name must equal "paletteType" exactly, including case, unlike the case-insensitive
            // matching in JobHandler. For example, paletteType=di is accepted as "DI", while
            // palettetype=DI gets the "required" error. A blank value counts as absent.
            String query = exchange.getRequestURI().getQuery();
            String paletteType = null;
            if (query != null && !query.isBlank()) {
                for (String part : query.split("&")) {
                    int eq = part.indexOf('=');
                    if (eq <= 0) {
                        continue;
                    }
                    String key = URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8).trim();
                    String val = URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8).trim();
                    if ("paletteType".equals(key) && !val.isBlank()) {
                        paletteType = val.toUpperCase(Locale.ROOT);
                        break;
                    }
                }
            }

            if (paletteType == null) {
                write(exchange, 400, "application/json",
                        "{\"error\":\"Query parameter 'paletteType' is required. Supported values: "
                        + KNOWN_PALETTE_TYPES + "\"}");
                return null;
            }

            if (!KNOWN_PALETTE_TYPES.contains(paletteType)) {
                write(exchange, 400, "application/json",
                        "{\"error\":\"Unknown paletteType '" + escapeJson(paletteType)
                        + "'. Supported values: " + KNOWN_PALETTE_TYPES + "\"}");
                return null;
            }

            return paletteType;
        }

        /**
         * GET /api/components/list?paletteType=DI|CAMEL|SPARK|SPARKSTREAMING|STRUCTUREDSTREAMING|MR|STORM
         *
         * Returns the components listed by the catalog service for the given palette type.
         */
        private void handleList(HttpExchange exchange, String paletteType) throws IOException {
            // No try block here: any exception from listComponents goes to the catch-all in handle
            // and becomes a 500 naming only the class.
            List<IComponentCatalogService.ComponentSummary> components =
                    catalogService.listComponents(paletteType);
            StringBuilder json = new StringBuilder();
            json.append("{\"paletteType\":\"").append(escapeJson(paletteType)).append("\",\"components\":[");
            for (int i = 0; i < components.size(); i++) {
                IComponentCatalogService.ComponentSummary c = components.get(i);
                if (i > 0) {
                    json.append(',');
                }
                json.append('{')
                        .append("\"name\":\"").append(escapeJson(c.getName())).append("\",")
                        .append("\"family\":\"").append(escapeJson(c.getFamily())).append("\",")
                        .append("\"displayName\":\"").append(escapeJson(c.getDisplayName())).append("\",")
                        .append("\"paletteType\":\"").append(escapeJson(c.getPaletteType())).append("\"")
                        .append('}');
            }
            json.append("]}");
            write(exchange, 200, "application/json", json.toString());
        }

        /**
         * GET /api/components/{name}/describe?paletteType=DI|CAMEL|SPARK|SPARKSTREAMING|STRUCTUREDSTREAMING|MR|STORM
         *
         * Returns the YAML specification for the named component.
         *
         * @param relativePath the path after {@code /api/components} (e.g. {@code /tS3GetCamel/describe})
         * @param paletteType  the validated, upper-cased palette type forwarded to the service
         */
        private void handleDescribe(HttpExchange exchange, String relativePath,
                                    String paletteType) throws IOException {
            // "/tFoo/describe" splits into "", "tFoo" and "describe". The name is passed on
            // exactly as it appears in the already decoded path.
            String[] segments = relativePath.split("/");
            if (segments.length != 3 || !"describe".equals(segments[2])) {
                write(exchange, 400, "application/json",
                        "{\"error\":\"Invalid path. Expected /{name}/describe.\"}");
                return;
            }

            String componentName = segments[1];
            if (componentName.isBlank()) {
                write(exchange, 400, "application/json",
                        "{\"error\":\"Component name must not be blank.\"}");
                return;
            }

            try {
                String yaml = catalogService.describeComponentYaml(componentName, paletteType);
                // A null or blank description is treated as a server failure (500), not as "not
                // found".
                if (yaml == null || yaml.isBlank()) {
                    write(exchange, 500, "application/json",
                            "{\"error\":\"Component description produced empty YAML.\"}");
                    return;
                }
                write(exchange, 200, "application/x-yaml", yaml);
            } catch (IllegalArgumentException e) {
                write(exchange, 404, "application/json",
                        "{\"error\":\"" + escapeJson(e.getMessage()) + "\"}");
            } catch (Throwable e) {
                String errMsg = e.getClass().getSimpleName() + ": "
                        + (e.getMessage() != null ? e.getMessage() : "unknown error");
                write(exchange, 500, "application/json",
                        "{\"error\":\"Failed to describe component: " + escapeJson(errMsg) + "\"}");
            }
        }
    }

    /**
     * Shared by both handlers and callable at most once per exchange; a second call after headers
     * are sent throws IOException, which is why both handle methods ignore the failure of their
     * fallback write.
     */
    private static void write(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        // A null body is sent as an empty body. The length passed to sendResponseHeaders is the
        // byte count after UTF-8 encoding, not the character count.
        byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        // For an empty body the length is 0, which HttpServer treats as a chunked response, and
        // closing the stream then ends it with no content.
        exchange.sendResponseHeaders(status, bytes.length);
        // Closing the response stream through try-with-resources completes the exchange.
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(bytes);
        }
    }

    /**
     * Produces the text that goes between the quotes of a JSON string value; null becomes "", so
     * missing fields render as empty strings rather than JSON null.
     */
    private static String escapeJson(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder escaped = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '"':
                    escaped.append("\\\"");
                    break;
                case '\\':
                    escaped.append("\\\\");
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
