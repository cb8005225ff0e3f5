// Stand-in for the studio host: the job model package and the registration of all model packages.
package org.talend.designer.core.model.utils.emf.talendfile.impl;

import static org.talend.designer.core.model.utils.emf.talendfile.impl.EPackageBuilder.BOOLEAN;
import static org.talend.designer.core.model.utils.emf.talendfile.impl.EPackageBuilder.INT;
import static org.talend.designer.core.model.utils.emf.talendfile.impl.EPackageBuilder.STRING;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.talend.dataquality.matching.model.TdqMatchingPackage;
import org.talend.dataquality.rules.model.DqRuleModelPackage;
import org.talend.designer.core.model.utils.emf.talendfile.TalendFilePackage;
import org.talend.designer.dbmap.model.DbMapPackage;
import org.talend.designer.joblet.model.JobletPackage;
import org.talend.designer.mapper.model.MapperPackage;
import org.talend.designer.xmlmap.model.XmlMapPackage;

/**
 * Implementation of {@link TalendFilePackage}. {@link #init()} builds it, registers it and the
 * joblet, mapper, dbmap, xmlmap, dqrulemodel and tdqmatching packages in
 * {@link EPackage.Registry#INSTANCE}, and maps the {@code .item} extension to XMI resources that
 * record unknown features instead of failing on them.
 */
public class TalendFilePackageImpl extends EPackageImpl implements TalendFilePackage {

    private static TalendFilePackageImpl instance;

    private TalendFilePackageImpl() {
        EPackageBuilder b = new EPackageBuilder(this, eNAME, eNS_URI, new TalendFileFactoryImpl());
        EClass process = b.type("ProcessType");
        EClass node = b.type("NodeType");
        EClass connection = b.type("ConnectionType");
        EClass parameter = b.type("ElementParameterType");
        EClass elementValue = b.type("ElementValueType");
        EClass metadata = b.type("MetadataType");
        EClass column = b.type("ColumnType");
        EClass note = b.type("NoteType");
        EClass subjob = b.type("SubjobType");
        EClass context = b.type("ContextType");
        EClass contextParameter = b.type("ContextParameterType");
        EClass parameters = b.type("ParametersType");
        EClass routinesParameter = b.type("RoutinesParameterType");
        EClass externalData = b.abstractType("AbstractExternalData");

        b.attribute(process, "jobType", STRING);
        b.attribute(process, "defaultContext", STRING);
        b.contains(process, "context", context, true);
        b.contains(process, "parameters", parameters, false);
        b.contains(process, "node", node, true);
        b.contains(process, "connection", connection, true);
        b.contains(process, "note", note, true);
        b.contains(process, "subjob", subjob, true);

        b.attribute(node, "componentName", STRING);
        b.attribute(node, "componentVersion", STRING);
        b.attribute(node, "posX", INT);
        b.attribute(node, "posY", INT);
        b.attribute(node, "offsetLabelX", INT);
        b.attribute(node, "offsetLabelY", INT);
        b.contains(node, "elementParameter", parameter, true);
        b.contains(node, "metadata", metadata, true);
        b.contains(node, "nodeData", externalData, false);

        b.attribute(connection, "connectorName", STRING);
        b.attribute(connection, "label", STRING);
        b.attribute(connection, "lineStyle", INT);
        b.attribute(connection, "metaname", STRING);
        b.attribute(connection, "offsetLabelX", INT);
        b.attribute(connection, "offsetLabelY", INT);
        b.attribute(connection, "source", STRING);
        b.attribute(connection, "target", STRING);
        b.contains(connection, "elementParameter", parameter, true);

        b.attribute(parameter, "field", STRING);
        b.attribute(parameter, "name", STRING);
        b.attribute(parameter, "value", STRING);
        b.contains(parameter, "elementValue", elementValue, true);

        b.attribute(elementValue, "elementRef", STRING);
        b.attribute(elementValue, "value", STRING);
        b.attribute(elementValue, "id", STRING);

        b.attribute(metadata, "connector", STRING);
        b.attribute(metadata, "label", STRING);
        b.attribute(metadata, "name", STRING);
        b.contains(metadata, "column", column, true);

        // The defaults are the values the YAML converter fills in for omitted fields.
        b.attribute(column, "comment", STRING, "");
        b.attribute(column, "key", BOOLEAN);
        b.attribute(column, "length", INT, "-1");
        b.attribute(column, "name", STRING);
        b.attribute(column, "nullable", BOOLEAN, "true");
        b.attribute(column, "pattern", STRING, "");
        b.attribute(column, "precision", INT, "-1");
        b.attribute(column, "sourceType", STRING);
        b.attribute(column, "type", STRING);
        b.attribute(column, "originalLength", INT);
        b.attribute(column, "usefulColumn", BOOLEAN, "true");
        b.attribute(column, "defaultValue", STRING);

        b.attribute(note, "opaque", BOOLEAN);
        b.attribute(note, "posX", INT);
        b.attribute(note, "posY", INT);
        b.attribute(note, "sizeHeight", INT);
        b.attribute(note, "sizeWidth", INT);
        b.attribute(note, "text", STRING);
        b.contains(note, "elementParameter", parameter, true);

        b.contains(subjob, "elementParameter", parameter, true);

        b.attribute(context, "confirmationNeeded", BOOLEAN);
        b.attribute(context, "hide", BOOLEAN);
        b.attribute(context, "name", STRING);
        b.contains(context, "contextParameter", contextParameter, true);

        b.attribute(contextParameter, "comment", STRING, "");
        b.attribute(contextParameter, "name", STRING);
        b.attribute(contextParameter, "prompt", STRING, "");
        b.attribute(contextParameter, "promptNeeded", BOOLEAN);
        b.attribute(contextParameter, "repositoryContextId", STRING, "");
        b.attribute(contextParameter, "type", STRING, "id_String");
        b.attribute(contextParameter, "value", STRING);

        b.contains(parameters, "elementParameter", parameter, true);
        b.contains(parameters, "routinesParameter", routinesParameter, true);

        b.attribute(routinesParameter, "id", STRING);
        b.attribute(routinesParameter, "name", STRING);
    }

    /**
     * Builds and registers the model packages once; later calls answer the same package.
     */
    public static synchronized TalendFilePackage init() {
        if (instance == null) {
            instance = new TalendFilePackageImpl();
            EClass externalData = (EClass) instance.getEClassifier("AbstractExternalData");
            register(instance);
            register(JobletPackage.create((EClass) instance.getEClassifier("ProcessType"),
                    (EClass) instance.getEClassifier("NodeType")));
            register(MapperPackage.create(externalData));
            register(DbMapPackage.create(externalData));
            register(XmlMapPackage.create(externalData));
            register(DqRuleModelPackage.create(externalData));
            register(TdqMatchingPackage.create(externalData));
            Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().putIfAbsent("item", new ItemResourceFactory());
        }
        return instance;
    }

    /**
     * Registers a built package; freezing it computes its caches now, so threads can share it.
     */
    private static void register(EPackage ePackage) {
        ((EPackageImpl) ePackage).freeze();
        EPackage.Registry.INSTANCE.put(ePackage.getNsURI(), ePackage);
    }

    /**
     * XMI resources for {@code .item} files: features the model lacks are recorded, not errors.
     */
    private static final class ItemResourceFactory extends XMIResourceFactoryImpl {

        @Override
        public Resource createResource(URI uri) {
            XMLResource resource = (XMLResource) super.createResource(uri);
            resource.getDefaultLoadOptions().put(XMLResource.OPTION_RECORD_UNKNOWN_FEATURE, Boolean.TRUE);
            return resource;
        }
    }
}
