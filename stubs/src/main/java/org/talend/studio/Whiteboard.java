// Stand-in for the studio host: its HTTP whiteboard. Servlets registered as OSGi services with
// osgi.http.whiteboard.servlet.pattern are mounted on a Jetty server and removed on unregister.
package org.talend.studio;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Servlet;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletMapping;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * Serves the whiteboard servlets at 127.0.0.1.
 */
final class Whiteboard implements ServiceListener {

    private static final Logger LOGGER = Logger.getLogger(Whiteboard.class);

    static final String PATTERN = "osgi.http.whiteboard.servlet.pattern";

    private final BundleContext context;
    private final Server server;
    private final ServletHandler servlets;
    private final Map<ServiceReference<?>, ServletHolder> mounted = new ConcurrentHashMap<>();

    private Whiteboard(BundleContext context, Server server, ServletHandler servlets) {
        this.context = context;
        this.server = server;
        this.servlets = servlets;
    }

    /**
     * Starts the server on the port (0: a free one) and mounts the servlets registered now and later.
     */
    static Whiteboard start(BundleContext context, int port) throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler handler = new ServletContextHandler();
        handler.setContextPath("/");
        server.setHandler(handler);
        server.start();
        Whiteboard whiteboard = new Whiteboard(context, server, handler.getServletHandler());
        String filter = "(" + PATTERN + "=*)";
        context.addServiceListener(whiteboard, "(&(objectClass=" + Servlet.class.getName() + ")" + filter + ")");
        ServiceReference<?>[] existing = context.getServiceReferences(Servlet.class.getName(), filter);
        for (ServiceReference<?> reference : existing == null ? new ServiceReference<?>[0] : existing) {
            whiteboard.mount(reference);
        }
        LOGGER.info("HTTP whiteboard serving at http://127.0.0.1:" + whiteboard.getPort());
        return whiteboard;
    }

    int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @Override
    public void serviceChanged(ServiceEvent event) {
        ServiceReference<?> reference = event.getServiceReference();
        try {
            if (event.getType() == ServiceEvent.REGISTERED) {
                mount(reference);
            } else if (event.getType() == ServiceEvent.UNREGISTERING) {
                unmount(reference);
            } else if (event.getType() == ServiceEvent.MODIFIED) {
                unmount(reference);
                mount(reference);
            }
        } catch (Exception e) {
            LOGGER.error("Whiteboard cannot follow servlet service " + reference, e);
        }
    }

    private synchronized void mount(ServiceReference<?> reference) throws Exception {
        if (mounted.containsKey(reference)) {
            return;
        }
        Servlet servlet = (Servlet) context.getService(reference);
        ServletHolder holder = new ServletHolder(servlet);
        // Only the pattern property is read, unlike the OSGi HTTP Whiteboard, which also passes
        // servlet.init.* properties as init parameters, takes the
        // osgi.http.whiteboard.servlet.name property and selects a servlet context by
        // osgi.http.whiteboard.context.select; here every servlet shares the one root context.
        for (String pattern : patterns(reference.getProperty(PATTERN))) {
            servlets.addServletWithMapping(holder, pattern);
        }
        holder.start();
        holder.initialize();
        mounted.put(reference, holder);
        LOGGER.info("Whiteboard mounted " + servlet.getClass().getSimpleName() + " at "
                + String.join(", ", patterns(reference.getProperty(PATTERN))));
    }

    private synchronized void unmount(ServiceReference<?> reference) throws Exception {
        ServletHolder holder = mounted.remove(reference);
        if (holder == null) {
            return;
        }
        servlets.setServletMappings(Arrays.stream(servlets.getServletMappings())
                .filter(mapping -> !mapping.getServletName().equals(holder.getName()))
                .toArray(ServletMapping[]::new));
        servlets.setServlets(Arrays.stream(servlets.getServlets())
                .filter(other -> other != holder)
                .toArray(ServletHolder[]::new));
        holder.stop();
        context.ungetService(reference);
        LOGGER.info("Whiteboard removed " + holder.getName());
    }

    private static String[] patterns(Object value) {
        if (value instanceof String[]) {
            return (String[]) value;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(String::valueOf).toArray(String[]::new);
        }
        return new String[] { String.valueOf(value) };
    }

    /**
     * Stops following the registrations and stops the server.
     */
    void stop() throws Exception {
        context.removeServiceListener(this);
        for (ServiceReference<?> reference : mounted.keySet()) {
            unmount(reference);
        }
        server.stop();
    }
}
