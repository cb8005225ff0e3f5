// Stand-in for the studio host: the component catalog, read from the component descriptors shipped
// as resources components/<PALETTE>/<name>/<name>_java.xml.
package org.talend.core.ui.component;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.talend.core.model.components.ComponentCategory;
import org.talend.core.model.components.IComponent;
import org.xml.sax.SAXException;

/**
 * The components of every palette, read once.
 */
public final class ComponentsFactoryProvider {

    private static final ComponentsFactoryProvider INSTANCE = new ComponentsFactoryProvider();

    /** Components by palette and name, "DI/tMap". */
    private Map<String, IComponent> components;

    private ComponentsFactoryProvider() {
    }

    /**
     * In this stub, getInstance returns the provider itself, which both reads and holds the
     * catalog; in Talend Studio, ComponentsFactoryProvider.getInstance returns an
     * IComponentsFactory.
     */
    public static ComponentsFactoryProvider getInstance() {
        return INSTANCE;
    }

    public Collection<IComponent> readComponents() {
        return components().values();
    }

    /**
     * @return the component of that exact name in the palette, or null
     */
    public IComponent get(String name, String paletteType) {
        return components().get(paletteType + "/" + name);
    }

    /**
     * @return the component of that exact name in the palette, or null
     */
    public IComponent getWithPrefix(String name, String paletteType) {
        return get(name, paletteType);
    }

    private synchronized Map<String, IComponent> components() {
        if (components == null) {
            try {
                // This stub finds components only in the classpath folder components, with one
                // subfolder per ComponentCategory name, unlike the studio's factory, which gathers
                // them from its installed component providers.
                URI root = ComponentsFactoryProvider.class.getResource("/components").toURI();
                if ("jar".equals(root.getScheme())) {
                    try (FileSystem jar = FileSystems.newFileSystem(root, Map.of())) {
                        components = read(jar.getPath("/components"));
                    }
                } else {
                    components = read(Path.of(root));
                }
            } catch (IOException | URISyntaxException | ParserConfigurationException | SAXException e) {
                throw new IllegalStateException("Cannot read the component descriptors: " + e.getMessage(), e);
            }
        }
        return components;
    }

    private static Map<String, IComponent> read(Path root)
            throws IOException, ParserConfigurationException, SAXException {
        Map<String, IComponent> read = new TreeMap<>();
        for (ComponentCategory category : ComponentCategory.values()) {
            Path palette = root.resolve(category.getName());
            if (!Files.isDirectory(palette)) {
                continue;
            }
            try (DirectoryStream<Path> folders = Files.newDirectoryStream(palette)) {
                for (Path folder : folders) {
                    String name = folder.getFileName().toString().replace("/", "");
                    Properties messages = new Properties();
                    Path messagesFile = folder.resolve(name + "_messages.properties");
                    if (Files.exists(messagesFile)) {
                        try (InputStream in = Files.newInputStream(messagesFile)) {
                            messages.load(in);
                        }
                    }
                    try (InputStream in = Files.newInputStream(folder.resolve(name + "_java.xml"))) {
                        read.put(category.getName() + "/" + name, new Component(name, category.getName(),
                                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement(),
                                messages));
                    }
                }
            }
        }
        return read;
    }
}
