/*
 * Serves two GET endpoints backed by a component catalog service: a JSON list of component
 * summaries for one palette type, and a YAML description of one named component. doGet dispatches
 * on the path info, and both endpoints first pass through resolvePaletteType. That method writes a
 * 400 response itself and returns null, so callers only need to stop. All error responses are a
 * JSON object with a single "error" field written by writeJsonError. JSON is built by hand, so
 * every string goes through escapeJson. The catalog service is given at construction and shared by
 * all requests the servlet handles.
 */
package org.talend.yaml.converter.runtime.http;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.talend.core.service.IComponentCatalogService;
import org.talend.core.service.IComponentCatalogService.ComponentSummary;

public class ComponentCatalogServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = Logger.getLogger(ComponentCatalogServlet.class);

    private static final String PALETTE_TYPE_PARAM = "paletteType";

    /**
     * Entries are upper case because input is trimmed and upper-cased before lookup. The set is
     * also printed in error messages, and Set.of gives no fixed iteration order, so the listed
     * order may differ between runs.
     */
    private static final Set<String> KNOWN_PALETTE_TYPES = Set.of("DI", "CAMEL", "SPARK", "SPARKSTREAMING",
            "STRUCTUREDSTREAMING", "MR", "STORM");

    private final IComponentCatalogService catalogService;

    public ComponentCatalogServlet(IComponentCatalogService catalogService) {
        this.catalogService = catalogService;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Catching Throwable means errors as well as exceptions from any branch are logged and
        // turned into a 500 JSON reply instead of reaching the container.
        try {
            String pathInfo = request.getPathInfo();
            // The path info is null when the request targets the servlet mapping itself with
            // nothing after it.
            if (pathInfo == null || pathInfo.isBlank() || "/".equals(pathInfo)) {
                writeJsonError(response, HttpServletResponse.SC_BAD_REQUEST,
                        "Path not supported. Use /list or /{name}/describe.");
                return;
            }

            // The match is exact, so "/list/" or "/list/x" reach the 404 at the end.
            if ("/list".equals(pathInfo)) {
                String paletteType = resolvePaletteType(request, response);
                if (paletteType == null) {
                    return;
                }
                handleList(paletteType, response);
                return;
            }

            // Any path ending in "/describe" is routed here, and handleDescribe checks the exact
            // shape; "/a/b/describe" is therefore a 400, not a 404.
            if (pathInfo.endsWith("/describe")) {
                String paletteType = resolvePaletteType(request, response);
                if (paletteType == null) {
                    return;
                }
                handleDescribe(pathInfo, paletteType, response);
                return;
            }

            writeJsonError(response, HttpServletResponse.SC_NOT_FOUND, "Endpoint not found.");
        } catch (Throwable t) {
            LOGGER.error("Unhandled component endpoint failure", t);
            writeJsonError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Component endpoint failure.");
        }
    }

    /**
     * Returns the normalized palette type, or null after a 400 has already been written. For
     * example, " spark " becomes "SPARK", while "foo" is rejected and echoed back trimmed.
     */
    private String resolvePaletteType(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String raw = request.getParameter(PALETTE_TYPE_PARAM);
        if (raw == null || raw.isBlank()) {
            writeJsonError(response, HttpServletResponse.SC_BAD_REQUEST,
                    "Query parameter '" + PALETTE_TYPE_PARAM + "' is required. Supported values: " + KNOWN_PALETTE_TYPES);
            return null;
        }
        // Locale.ROOT keeps case mapping independent of the server locale; under a Turkish locale,
        // for example, "i" would not upper-case to "I".
        String paletteType = raw.trim().toUpperCase(Locale.ROOT);
        if (!KNOWN_PALETTE_TYPES.contains(paletteType)) {
            writeJsonError(response, HttpServletResponse.SC_BAD_REQUEST,
                    "Unknown paletteType '" + raw.trim() + "'. Supported values: " + KNOWN_PALETTE_TYPES);
            return null;
        }
        return paletteType;
    }

    private void handleList(String paletteType, HttpServletResponse response) throws IOException {
        List<ComponentSummary> components = catalogService.listComponents(paletteType);
        // Status, charset and content type are set before getWriter, because the servlet API
        // ignores a character encoding set after the writer is obtained.
        response.setStatus(HttpServletResponse.SC_OK);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType("application/json");

        StringBuilder json = new StringBuilder();
        // Produces e.g.
        // {"paletteType":"DI","components":[{"name":"…","family":"…","displayName":"…","paletteType":"…"}]}.
        // An empty catalog gives "components":[].
        json.append("{\"paletteType\":\"").append(escapeJson(paletteType)).append("\",\"components\":[");
        for (int i = 0; i < components.size(); i++) {
            ComponentSummary c = components.get(i);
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
        response.getWriter().write(json.toString());
    }

    private void handleDescribe(String pathInfo, String paletteType, HttpServletResponse response) throws IOException {
        // The leading slash yields an empty first element: "/tMap/describe" splits to ["", "tMap",
        // "describe"]. "//describe" also has three parts, but its blank name is caught below.
        // "/describe" has two parts and falls through to the 400.
        String[] segments = pathInfo.split("/");
        if (segments.length == 3 && "describe".equals(segments[2])) {
            // The path info is already decoded, so the segment is the name as sent.
            String componentName = segments[1];
            if (componentName.isBlank()) {
                writeJsonError(response, HttpServletResponse.SC_BAD_REQUEST, "Component name must not be blank.");
                return;
            }

            try {
                // An IllegalArgumentException from the service is answered as 404 with its own
                // message. Any other failure is logged and answered with a generic 500 message.
                String yaml = catalogService.describeComponentYaml(componentName, paletteType);
                response.setStatus(HttpServletResponse.SC_OK);
                response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                response.setContentType("application/x-yaml");
                response.getWriter().write(yaml);
            } catch (IllegalArgumentException e) {
                writeJsonError(response, HttpServletResponse.SC_NOT_FOUND, e.getMessage());
            } catch (Throwable e) {
                LOGGER.error("Failed to describe component: " + componentName + " (paletteType=" + paletteType + ")", e);
                writeJsonError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to describe component.");
            }
            return;
        }

        writeJsonError(response, HttpServletResponse.SC_BAD_REQUEST, "Invalid path. Expected /{name}/describe.");
    }

    /**
     * Sets headers before getWriter for the same reason as in handleList. The message is escaped
     * so quotes or line breaks in it cannot break the JSON.
     */
    private void writeJsonError(HttpServletResponse response, int status, String message) throws IOException {
        response.setStatus(status);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType("application/json");
        response.getWriter().write("{\"error\":\"" + escapeJson(message) + "\"}");
    }

    /**
     * A null value becomes an empty string. Backslash, double quote and the five named control
     * characters get their short escapes, the other control characters a unicode escape; every
     * other character is copied unchanged.
     */
    private String escapeJson(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder escaped = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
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
