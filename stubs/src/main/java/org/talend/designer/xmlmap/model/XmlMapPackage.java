// Stand-in for the studio host: the tXMLMap node-data package.
package org.talend.designer.xmlmap.model;

import static org.talend.designer.core.model.utils.emf.talendfile.impl.EPackageBuilder.STRING;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;
import org.talend.designer.core.model.utils.emf.talendfile.impl.EFactoryBase;
import org.talend.designer.core.model.utils.emf.talendfile.impl.EPackageBuilder;

/**
 * The tXMLMap model: XmlMapData {inputTrees*, outputTrees*, varTables*, connections*}. A
 * connection refers to its source and target nodes (tree or var nodes) without containing them.
 * {@code objID} is the ID of tree nodes, so an XMI file may refer to a tree node by it. Reached by
 * nsURI and feature names only; registered by {@code TalendFilePackage.eINSTANCE}.
 */
public final class XmlMapPackage {

    public static final String NS_URI = "http://www.talend.org/xmlmap";

    /**
     * Builds the package; its data class extends the job model's AbstractExternalData.
     */
    public static EPackage create(EClass abstractExternalData) {
        EPackageBuilder b = new EPackageBuilder("xmlmap", NS_URI, new EFactoryBase());
        EClass data = b.type("XmlMapData", abstractExternalData);
        EClass inputTree = b.type("InputXmlTree");
        EClass outputTree = b.type("OutputXmlTree");
        EClass treeNode = b.type("TreeNode");
        b.type("OutputTreeNode", treeNode);
        EClass varTable = b.type("VarTable");
        EClass varNode = b.type("VarNode");
        EClass connection = b.type("Connection");

        b.contains(data, "inputTrees", inputTree, true);
        b.contains(data, "outputTrees", outputTree, true);
        b.contains(data, "varTables", varTable, true);
        b.contains(data, "connections", connection, true);

        b.attribute(inputTree, "name", STRING);
        b.contains(inputTree, "nodes", treeNode, true);
        b.attribute(outputTree, "name", STRING);
        b.contains(outputTree, "nodes", treeNode, true);

        EAttribute objId = b.attribute(treeNode, "objID", STRING);
        objId.setID(true);
        b.attribute(treeNode, "name", STRING);
        b.attribute(treeNode, "expression", STRING);
        b.attribute(treeNode, "type", STRING);
        b.attribute(treeNode, "xpath", STRING);
        b.contains(treeNode, "children", treeNode, true);

        b.attribute(varTable, "name", STRING);
        b.contains(varTable, "nodes", varNode, true);

        b.attribute(varNode, "name", STRING);
        b.attribute(varNode, "expression", STRING);
        b.attribute(varNode, "type", STRING);

        b.refers(connection, "source", EcorePackage.Literals.EOBJECT);
        b.refers(connection, "target", EcorePackage.Literals.EOBJECT);
        return b.getEPackage();
    }
}
