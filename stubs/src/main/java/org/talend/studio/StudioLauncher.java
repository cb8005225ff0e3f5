// Stand-in for the studio host: its launcher. Starts the real Equinox framework, the real extension
// registry fed with the plugin.xml files of the class path, the plug-ins' activators, an SWT display,
// the workbench with the editors named by studio.open, the startup contributions and the HTTP
// whiteboard; stops them all on exit.
package org.talend.studio;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.CountDownLatch;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.eclipse.core.internal.registry.RegistryProviderFactory;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.talend.core.model.process.IProcess2;
import org.talend.core.model.properties.ProcessItem;
import org.talend.core.model.repository.ERepositoryObjectType;
import org.talend.core.model.repository.IRepositoryViewObject;
import org.talend.core.repository.model.ProxyRepositoryFactory;
import org.talend.designer.core.IDesignerCoreService;
import org.talend.designer.core.ui.AbstractMultiPageTalendEditor;

/**
 * Runs the stand-in studio: {@link #main} until stopped, or {@link #start()} and {@link #stop()}
 * within a JVM (tests), one studio at a time. Settings are system properties:
 * {@code studio.workspace}, {@code studio.open} (job ids, comma-separated, the last one active) and
 * {@code org.osgi.service.http.port} (the whiteboard's port, default 8080, 0 for a free one).
 */
public final class StudioLauncher {

    private static final Logger LOGGER = Logger.getLogger(StudioLauncher.class);

    public static final String OPEN_PROPERTY = "studio.open";

    public static final String HTTP_PORT_PROPERTY = "org.osgi.service.http.port";

    /**
     * Descriptors of the host's own extension points, beside the class path's root plugin.xml files.
     */
    private static final String[] HOST_DESCRIPTORS = {
            "host/org.eclipse.ui/plugin.xml", "host/org.talend.core.runtime/plugin.xml" };

    /**
     * Bundles of the platform itself; here they are plain libraries, so their activators are not run.
     */
    private static final String PLATFORM_PREFIX = "org.eclipse.";

    private static final String STARTUP_POINT = "org.eclipse.ui.startup";

    private final Object registryToken = new Object();
    private final List<String> activatorNames = new ArrayList<>();
    private final List<BundleActivator> activators = new ArrayList<>();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private Path storage;
    private Framework framework;
    private IExtensionRegistry registry;
    private Whiteboard whiteboard;
    private volatile Display display;
    private Thread uiThread;
    private Workbench workbench;
    private WorkbenchWindow window;

    private StudioLauncher() {
    }

    /**
     * Starts the studio and serves until the JVM is stopped.
     */
    public static void main(String[] args) throws Exception {
        StudioLauncher studio = start();
        Runtime.getRuntime().addShutdownHook(new Thread(studio::stop, "studio-shutdown"));
        studio.stopped.await();
    }

    /**
     * Starts the studio from the system properties; returns once the startup contributions have run.
     */
    public static synchronized StudioLauncher start() throws Exception {
        StudioLauncher studio = new StudioLauncher();
        try {
            studio.startFramework();
            studio.startWhiteboard();
            studio.createRegistry();
            studio.startActivators();
            studio.startDisplay();
            studio.openWorkbench();
            studio.runEarlyStartup();
        } catch (Exception | Error e) {
            studio.stop();
            throw e;
        }
        LOGGER.info("Studio started");
        return studio;
    }

    /**
     * @return the port the whiteboard serves on
     */
    public int getWhiteboardPort() {
        return whiteboard.getPort();
    }

    /**
     * Opens an editor on the last version of the job and makes it the active one.
     *
     * @throws IllegalArgumentException when no job of the workspace has this id
     */
    public AbstractMultiPageTalendEditor openEditor(String jobId) throws Exception {
        ProcessItem item = findItem(jobId);
        IProcess2 process = (IProcess2) IDesignerCoreService.get().getProcessFromProcessItem(item);
        AbstractMultiPageTalendEditor editor = new AbstractMultiPageTalendEditor(process);
        display.syncExec(() -> window.getActivePage().openEditor(editor));
        LOGGER.info("Opened editor of job " + item.getProperty().getLabel() + " " + item.getProperty().getVersion()
                + " (" + jobId + ")");
        return editor;
    }

    private static ProcessItem findItem(String jobId) throws Exception {
        for (ERepositoryObjectType type : ERepositoryObjectType.values()) {
            IRepositoryViewObject object = ProxyRepositoryFactory.getInstance().getLastVersion(jobId, type);
            if (object != null) {
                return (ProcessItem) object.getProperty().getItem();
            }
        }
        throw new IllegalArgumentException("No job with id " + jobId + " in the workspace");
    }

    private void startFramework() throws Exception {
        storage = Files.createTempDirectory("studio-osgi");
        FrameworkFactory factory = ServiceLoader.load(FrameworkFactory.class).findFirst()
                .orElseThrow(() -> new IllegalStateException("No OSGi framework on the class path"));
        framework = factory.newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        framework.start();
        HostFrameworkUtilHelper.setSystemBundle(framework);
    }

    private void startWhiteboard() throws Exception {
        whiteboard = Whiteboard.start(framework.getBundleContext(), Integer.getInteger(HTTP_PORT_PROPERTY, 8080));
    }

    private void createRegistry() throws Exception {
        IExtensionRegistry created = RegistryFactory.createRegistry(new RegistryStrategy(null, null),
                registryToken, null);
        RegistryFactory.setDefaultRegistryProvider(() -> created);
        registry = created;
        ClassLoader loader = StudioLauncher.class.getClassLoader();
        List<URL> descriptors = Collections.list(loader.getResources("plugin.xml"));
        for (String hostDescriptor : HOST_DESCRIPTORS) {
            descriptors.add(loader.getResource(hostDescriptor));
        }
        for (URL descriptor : descriptors) {
            addContribution(descriptor);
        }
    }

    /**
     * Adds the descriptor as a contribution named by the bundle beside it, and notes its activator.
     */
    private void addContribution(URL descriptor) throws IOException {
        Manifest manifest;
        try (InputStream in = new URL(descriptor, "META-INF/MANIFEST.MF").openStream()) {
            manifest = new Manifest(in);
        }
        String name = header(manifest, Constants.BUNDLE_SYMBOLICNAME);
        if (name == null) {
            LOGGER.warn("No bundle name beside " + descriptor + "; not contributed");
            return;
        }
        try (InputStream in = descriptor.openStream()) {
            registry.addContribution(in, ContributorFactorySimple.createContributor(name), false,
                    descriptor.toString(), null, registryToken);
        }
        String activator = header(manifest, Constants.BUNDLE_ACTIVATOR);
        if (activator != null && !name.startsWith(PLATFORM_PREFIX)) {
            activatorNames.add(activator);
        }
        LOGGER.debug("Contributed " + name + " from " + descriptor);
    }

    /**
     * @return the header's value without its directives, or null
     */
    private static String header(Manifest manifest, String name) {
        String value = manifest.getMainAttributes().getValue(name);
        return value == null ? null : value.split(";")[0].trim();
    }

    private void startActivators() throws Exception {
        BundleContext context = framework.getBundleContext();
        for (String name : activatorNames) {
            BundleActivator activator = (BundleActivator) Class.forName(name).getDeclaredConstructor().newInstance();
            activator.start(context);
            activators.add(activator);
            LOGGER.info("Started " + name);
        }
    }

    private void startDisplay() throws InterruptedException {
        // There is no desktop session to register with under Xvfb.
        System.getProperties().putIfAbsent("org.eclipse.swt.internal.SessionManagerDBus.disable", "true");
        CountDownLatch created = new CountDownLatch(1);
        uiThread = new Thread(() -> {
            try {
                display = new Display();
            } finally {
                created.countDown();
            }
            while (!display.isDisposed()) {
                try {
                    if (!display.readAndDispatch()) {
                        display.sleep();
                    }
                } catch (RuntimeException e) {
                    LOGGER.error("Unhandled error in the UI thread", e);
                }
            }
        }, "studio-ui");
        uiThread.start();
        created.await();
        if (display == null) {
            throw new IllegalStateException("Cannot create the SWT display: is an X display set (xvfb-run -a)?");
        }
    }

    private void openWorkbench() throws Exception {
        workbench = new Workbench(display);
        PlatformUI.setWorkbench(workbench);
        window = workbench.openWindow("Studio");
        for (String jobId : System.getProperty(OPEN_PROPERTY, "").split(",")) {
            if (!jobId.isBlank()) {
                openEditor(jobId.trim());
            }
        }
    }

    /**
     * Runs every startup contribution on a background thread, as the host does once its window is up.
     */
    private void runEarlyStartup() throws InterruptedException {
        Thread thread = new Thread(() -> {
            for (IConfigurationElement element : registry.getConfigurationElementsFor(STARTUP_POINT)) {
                try {
                    ((IStartup) element.createExecutableExtension("class")).earlyStartup();
                } catch (Exception e) {
                    LOGGER.error("Startup contribution " + element.getAttribute("class") + " failed", e);
                }
            }
        }, "studio-early-startup");
        thread.start();
        thread.join();
    }

    /**
     * Stops the activators (in reverse), the workbench, the whiteboard, the framework, the registry
     * and the display. Later calls do nothing.
     */
    public synchronized void stop() {
        if (stopped.getCount() == 0) {
            return;
        }
        BundleContext context = framework == null ? null : framework.getBundleContext();
        for (int i = activators.size() - 1; i >= 0; i--) {
            try {
                activators.get(i).stop(context);
                LOGGER.info("Stopped " + activators.get(i).getClass().getName());
            } catch (Exception e) {
                LOGGER.error("Stopping " + activators.get(i).getClass().getName() + " failed", e);
            }
        }
        activators.clear();
        if (workbench != null) {
            workbench.close();
            PlatformUI.setWorkbench(null);
        }
        try {
            if (whiteboard != null) {
                whiteboard.stop();
            }
            if (framework != null) {
                framework.stop();
                framework.waitForStop(10000);
                HostFrameworkUtilHelper.setSystemBundle(null);
            }
        } catch (Exception e) {
            LOGGER.error("Stopping the web server or the framework failed", e);
        }
        if (registry != null) {
            registry.stop(registryToken);
            RegistryProviderFactory.releaseDefault();
        }
        if (display != null) {
            display.asyncExec(display::dispose);
            try {
                uiThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        deleteStorage();
        stopped.countDown();
        LOGGER.info("Studio stopped");
    }

    private void deleteStorage() {
        if (storage == null) {
            return;
        }
        try (Stream<Path> files = Files.walk(storage)) {
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        } catch (IOException e) {
            LOGGER.warn("Cannot delete " + storage, e);
        }
    }
}
