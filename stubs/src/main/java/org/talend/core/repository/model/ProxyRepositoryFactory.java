// Stand-in for the studio host: the job repository, read from the workspace folder of the setting
// studio.workspace (one folder per ERepositoryObjectType, <label>_<version>.item/.properties/.spring).
package org.talend.core.repository.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.talend.camel.core.model.camelProperties.CamelProcessItem;
import org.talend.commons.exception.PersistenceException;
import org.talend.core.model.properties.ProcessItem;
import org.talend.core.model.properties.Property;
import org.talend.core.model.repository.ERepositoryObjectType;
import org.talend.core.model.repository.IRepositoryViewObject;
import org.talend.designer.core.model.utils.emf.talendfile.ProcessType;
import org.talend.designer.core.model.utils.emf.talendfile.TalendFilePackage;

/**
 * Lists and loads the job items of the workspace.
 */
public final class ProxyRepositoryFactory {

    public static final String WORKSPACE_PROPERTY = "studio.workspace";

    private static final ProxyRepositoryFactory INSTANCE = new ProxyRepositoryFactory();

    private ProxyRepositoryFactory() {
    }

    public static ProxyRepositoryFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @return every version of every item of the type, by file name
     */
    public List<IRepositoryViewObject> getAll(ERepositoryObjectType type) throws PersistenceException {
        List<IRepositoryViewObject> objects = new ArrayList<>();
        // Unlike the studio's factory, which serves the items of the current project through its
        // repository layer, this stub only scans files in a folder named after the type. A missing
        // folder gives an empty list. Sorting by file name fixes the order but does not sort
        // versions numerically, so a file ending in 10 comes before one ending in 9.
        File[] files = new File(System.getProperty(WORKSPACE_PROPERTY, "."), type.name())
                .listFiles((dir, name) -> name.endsWith(".properties"));
        if (files == null) {
            return objects;
        }
        Arrays.sort(files);
        for (File file : files) {
            objects.add(load(file, type));
        }
        return objects;
    }

    /**
     * @return the highest version of the item with this id, or null
     */
    public IRepositoryViewObject getLastVersion(String id, ERepositoryObjectType type) throws PersistenceException {
        IRepositoryViewObject last = null;
        for (IRepositoryViewObject object : getAll(type)) {
            if (object.getProperty().getId().equals(id) && (last == null
                    || compareVersions(object.getProperty().getVersion(), last.getProperty().getVersion()) > 0)) {
                last = object;
            }
        }
        return last;
    }

    private static int compareVersions(String left, String right) {
        String[] a = left.split("\\.");
        String[] b = right.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    private IRepositoryViewObject load(File propertiesFile, ERepositoryObjectType type) throws PersistenceException {
        String base = propertiesFile.getPath().substring(0, propertiesFile.getPath().length() - ".properties".length());
        try (InputStream in = new FileInputStream(propertiesFile)) {
            Properties values = new Properties();
            values.load(in);
            Property property = new Property();
            property.setId(values.getProperty("id"));
            property.setLabel(values.getProperty("label"));
            property.setVersion(values.getProperty("version"));
            ProcessItem item;
            if (type == ERepositoryObjectType.PROCESS_ROUTE) {
                CamelProcessItem route = new CamelProcessItem();
                File spring = new File(base + ".spring");
                if (spring.isFile()) {
                    route.setSpringContent(Files.readString(spring.toPath(), StandardCharsets.UTF_8));
                }
                item = route;
            } else {
                item = new ProcessItem();
            }
            item.setItemType(type);
            item.setProcess(loadProcess(new File(base + ".item")));
            item.setProperty(property);
            property.setItem(item);
            return () -> property;
        } catch (IOException | RuntimeException e) {
            throw new PersistenceException("Cannot read " + propertiesFile + ": " + e.getMessage(), e);
        }
    }

    private static ProcessType loadProcess(File itemFile) throws IOException {
        TalendFilePackage.eINSTANCE.eClass();
        ResourceSetImpl resourceSet = new ResourceSetImpl();
        resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap()
                .put("item", new XMIResourceFactoryImpl());
        Resource resource = resourceSet.createResource(URI.createFileURI(itemFile.getAbsolutePath()));
        resource.load(java.util.Map.of(XMLResource.OPTION_RECORD_UNKNOWN_FEATURE, Boolean.TRUE));
        EObject root = resource.getContents().get(0);
        return (ProcessType) root;
    }
}
