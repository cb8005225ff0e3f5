/*
 * Starts the Job YAML and component catalog REST endpoints once the workbench is up, provided a
 * system property allows it (the default is on) and an AI assistant service reports itself
 * available. earlyStartup uses a static flag so that registration runs at most once until shutdown
 * resets it, and it either registers at once or waits for the first window to open. Registration
 * publishes two servlets through the OSGi HTTP whiteboard, starts an embedded REST server, and
 * records that server's port in a system property so a later startup in the same JVM can find it
 * already listening. shutdown undoes all of this and resets the flag, and it synchronizes with the
 * server startup on the System properties object.
 */
package org.talend.yaml.converter.runtime.startup;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.Servlet;

import org.apache.log4j.Logger;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;
import org.talend.commons.ui.runtime.service.IAiAssistantService;
import org.talend.core.GlobalServiceRegister;
import org.talend.core.service.IComponentCatalogService;
import org.talend.core.service.IJobYamlRepositoryService;
import org.talend.yaml.converter.runtime.http.ComponentCatalogServlet;
import org.talend.yaml.converter.runtime.http.EmbeddedRestServer;
import org.talend.yaml.converter.runtime.http.JobYamlServlet;

/**
 * Registers Job YAML and component catalog REST servlets automatically when Studio starts.
 */
public class JobYamlRestStartup implements IStartup {

    private static final Logger LOGGER = Logger.getLogger(JobYamlRestStartup.class);
    private static final String JOBS_ALIAS = "/api/jobs";
    private static final String COMPONENTS_ALIAS = "/api/components";
    private static final String WHITEBOARD_SERVLET_PATTERN = "osgi.http.whiteboard.servlet.pattern";
    private static final String ENABLED_PROPERTY = "talend.yaml.converter.runtime.enabled";
    private static final String LEGACY_ENABLED_PROPERTY = "talend.yaml.exporter.rest.enabled";
    private static final String EMBEDDED_SERVER_PORT_PROPERTY = "talend.yaml.converter.runtime.embedded.port";
    private static final String LEGACY_EMBEDDED_SERVER_PORT_PROPERTY = "talend.yaml.exporter.rest.embedded.port";

    /**
     * This flag is static, so it is shared by all instances. It is set before any deferred
     * registration happens and is cleared only by shutdown.
     */
    private static final AtomicBoolean REGISTRATION_ATTEMPTED = new AtomicBoolean(false);
    private static volatile ServiceRegistration<Servlet> jobsServletRegistration;
    private static volatile ServiceRegistration<Servlet> componentsServletRegistration;
    private static volatile EmbeddedRestServer embeddedRestServer;

    @Override
    public void earlyStartup() {
        if (!isRuntimeEnabled()) {
            LOGGER.info("Job YAML runtime disabled by system property; skipping REST registration");
            return;
        }
        // The enabled check runs first, so a disabled runtime never queries the assistant service.
        // When no assistant is available the flag is left unset, so a later call can still
        // register.
        if (IAiAssistantService.get().isPresent()
                && IAiAssistantService.get().get().isAIAssistantAvailable()) {
            // compareAndSet lets only one caller through, even if earlyStartup runs several times
            // or concurrently.
            if (!REGISTRATION_ATTEMPTED.compareAndSet(false, true)) {
                return;
            }
            // Defer servlet registration until a workbench window is open,
            // so that the services exposed by the UI layer are ready.
            IWorkbench workbench = PlatformUI.getWorkbench();
            if (workbench.getWorkbenchWindowCount() > 0) {
                // Workbench already live — register immediately
                doRegisterServlets();
            } else {
                // Wait for the first window to open before registering
                workbench.addWindowListener(new IWindowListener() {
                    @Override
                    public void windowOpened(IWorkbenchWindow window) {
                        // The listener removes itself before registering, so windows opened later
                        // do not trigger registration again.
                        PlatformUI.getWorkbench().removeWindowListener(this);
                        doRegisterServlets();
                    }
                    @Override public void windowActivated(IWorkbenchWindow w) {}
                    @Override public void windowDeactivated(IWorkbenchWindow w) {}
                    @Override public void windowClosed(IWorkbenchWindow w) {}
                });
            }
        }
    }

    /**
     * Actual servlet-registration work — called once a workbench window is open.
     */
    private void doRegisterServlets() {
        try {
            Bundle bundle = FrameworkUtil.getBundle(JobYamlRestStartup.class);
            if (bundle == null) {
                LOGGER.warn("Job YAML REST: cannot locate own bundle — servlets not registered");
                return;
            }
            BundleContext context = bundle.getBundleContext();
            if (context == null) {
                LOGGER.warn("Job YAML REST: bundle context unavailable — servlets not registered");
                return;
            }

            // Resolve services now that the UI is live
            IJobYamlRepositoryService jobYamlService =
                    (IJobYamlRepositoryService) GlobalServiceRegister.getDefault()
                            .getService(IJobYamlRepositoryService.class);
            IComponentCatalogService catalogService =
                    (IComponentCatalogService) GlobalServiceRegister.getDefault()
                            .getService(IComponentCatalogService.class);

            // Both services are required. If either is missing nothing is registered, and because
            // REGISTRATION_ATTEMPTED stays true, no retry happens until shutdown resets it.
            if (jobYamlService == null || catalogService == null) {
                LOGGER.warn("Job YAML REST: required services not available after workbench postStartup"
                        + " (jobYaml=" + (jobYamlService != null)
                        + ", catalog=" + (catalogService != null) + ") — servlets not registered");
                return;
            }
            // The null checks keep each servlet registered at most once if this method runs again.
            if (jobsServletRegistration == null) {
                jobsServletRegistration = registerServlet(context, new JobYamlServlet(jobYamlService), JOBS_ALIAS);
                LOGGER.info("Registered Job YAML REST servlet at " + JOBS_ALIAS);
            }
            if (componentsServletRegistration == null) {
                componentsServletRegistration =
                        registerServlet(context, new ComponentCatalogServlet(catalogService), COMPONENTS_ALIAS);
                LOGGER.info("Registered Component Catalog REST servlet at " + COMPONENTS_ALIAS);
            }
            // The embedded server starts only after both servlets are in place. Any exception,
            // including an IOException from server start, is logged here and not propagated to the
            // caller.
            startEmbeddedServerIfNeeded(jobYamlService, catalogService);
        } catch (Exception e) {
            LOGGER.error("Failed to register Job YAML REST servlets", e);
        }
    }

    private void startEmbeddedServerIfNeeded(final IJobYamlRepositoryService jobYamlService,
            final IComponentCatalogService catalogService) throws IOException {
        // Locking on the Properties object makes the port check, the server start and the property
        // write one atomic step with respect to shutdown. Because Properties methods synchronize
        // on the same object, it also holds off concurrent property writes.
        synchronized (System.getProperties()) {
            if (embeddedRestServer != null) {
                return;
            }
            // The current property name takes precedence; the legacy name is read only when the
            // current one is unset or blank.
            String existingPort = System.getProperty(EMBEDDED_SERVER_PORT_PROPERTY);
            if (existingPort == null || existingPort.isBlank()) {
                existingPort = System.getProperty(LEGACY_EMBEDDED_SERVER_PORT_PROPERTY);
            }
            if (existingPort != null && !existingPort.isBlank()) {
                Integer existingPortNumber = parsePort(existingPort);
                if (existingPortNumber != null && isPortListening(existingPortNumber.intValue())) {
                    LOGGER.info("Embedded Job YAML REST server already running on port " + existingPortNumber
                            + "; skipping duplicate startup in the current Studio JVM.");
                    return;
                }
                System.clearProperty(EMBEDDED_SERVER_PORT_PROPERTY);
                System.clearProperty(LEGACY_EMBEDDED_SERVER_PORT_PROPERTY);
            }

            embeddedRestServer = EmbeddedRestServer.start(jobYamlService, catalogService);
            // The port is recorded only under the current property name; the legacy name stays
            // cleared.
            System.setProperty(EMBEDDED_SERVER_PORT_PROPERTY, String.valueOf(embeddedRestServer.getPort()));
            String baseUrl = embeddedRestServer.getBaseUrl();
            LOGGER.info("Started embedded Job YAML REST server at " + baseUrl
                    + " (examples: " + baseUrl + "/api/jobs/list, "
                    + baseUrl + "/api/components/list)");
        }
    }

    private ServiceRegistration<Servlet> registerServlet(BundleContext context, Servlet servlet, String alias) {
        Dictionary<String, Object> properties = new Hashtable<String, Object>();
        // Two patterns cover the alias and everything below it, so for example both /api/jobs and
        // /api/jobs/list reach the servlet.
        properties.put(WHITEBOARD_SERVLET_PATTERN, new String[] { alias, alias + "/*" });
        return context.registerService(Servlet.class, servlet, properties);
    }

    /**
     * Unregisters the servlets and stops the embedded server.
     * Called from {@link JobYamlRestPlugin#stop(org.osgi.framework.BundleContext)} on bundle stop.
     */
    public static void shutdown() {
        // The steps run in order: unregister the servlets, stop the server, clear the port
        // properties, and reset the flag so that a restarted bundle can register again.
        synchronized (System.getProperties()) {
            if (jobsServletRegistration != null) {
                jobsServletRegistration.unregister();
                jobsServletRegistration = null;
            }
            if (componentsServletRegistration != null) {
                componentsServletRegistration.unregister();
                componentsServletRegistration = null;
            }
            if (embeddedRestServer != null) {
                embeddedRestServer.stop();
                embeddedRestServer = null;
            }
            System.clearProperty(EMBEDDED_SERVER_PORT_PROPERTY);
            System.clearProperty(LEGACY_EMBEDDED_SERVER_PORT_PROPERTY);
            REGISTRATION_ATTEMPTED.set(false);
        }
    }

    private static boolean isRuntimeEnabled() {
        String configured = System.getProperty(ENABLED_PROPERTY);
        if (configured == null || configured.isBlank()) {
            configured = System.getProperty(LEGACY_ENABLED_PROPERTY);
        }
        if (configured == null || configured.isBlank()) {
            return true;
        }
        // Example: if both properties are unset the result is true, "false" gives false, "yes"
        // gives false because only "true" in any letter case parses as true, and " TRUE " gives
        // true after trimming.
        return Boolean.parseBoolean(configured.trim());
    }

    private static Integer parsePort(String value) {
        try {
            // Text that is not numeric yields null instead of throwing; the value is not
            // range-checked here.
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean isPortListening(int port) {
        try (Socket socket = new Socket()) {
            // The 250 ms timeout keeps the check short. Any IOException, including a refused or
            // timed-out connection, counts as not listening, and try-with-resources closes the
            // socket either way.
            socket.connect(new InetSocketAddress("127.0.0.1", port), 250);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
