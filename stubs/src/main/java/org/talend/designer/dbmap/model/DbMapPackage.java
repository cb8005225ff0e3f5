// Stand-in for the studio host: the tELT...Map node-data package.
package org.talend.designer.dbmap.model;

import static org.talend.designer.core.model.utils.emf.talendfile.impl.EPackageBuilder.BOOLEAN;
import static org.talend.designer.core.model.utils.emf.talendfile.impl.EPackageBuilder.STRING;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.talend.designer.core.model.utils.emf.talendfile.impl.EFactoryBase;
import org.talend.designer.core.model.utils.emf.talendfile.impl.EPackageBuilder;

/**
 * The ELT map model: DBMapData {InputTables*, OutputTables*, VarTables*}, with PascalCase list
 * features. Reached by nsURI and feature names only; registered by
 * {@code TalendFilePackage.eINSTANCE}.
 */
public final class DbMapPackage {

    public static final String NS_URI = "http://www.talend.org/dbmap";

    /**
     * Builds the package; its data class extends the job model's AbstractExternalData.
     */
    public static EPackage create(EClass abstractExternalData) {
        EPackageBuilder b = new EPackageBuilder("dbmap", NS_URI, new EFactoryBase());
        EClass data = b.type("DBMapData", abstractExternalData);
        EClass table = b.abstractType("DBMapperTable");
        EClass inputTable = b.type("InputTable", table);
        EClass outputTable = b.type("OutputTable", table);
        EClass varTable = b.type("VarTable", table);
        EClass entry = b.abstractType("TableEntry");
        EClass mapperEntry = b.type("DBMapperTableEntry", entry);
        EClass filterEntry = b.type("FilterEntry", entry);

        b.contains(data, "InputTables", inputTable, true);
        b.contains(data, "OutputTables", outputTable, true);
        b.contains(data, "VarTables", varTable, true);

        b.attribute(table, "name", STRING);
        b.attribute(table, "alias", STRING);
        b.attribute(table, "joinType", STRING);
        b.attribute(table, "minimized", BOOLEAN);
        b.contains(table, "DBMapperTableEntries", mapperEntry, true);
        b.contains(table, "FilterEntries", filterEntry, true);

        b.attribute(entry, "name", STRING);
        b.attribute(entry, "expression", STRING);
        b.attribute(entry, "type", STRING);
        // The YAML converter fills in nullable true when it is omitted.
        b.attribute(entry, "nullable", BOOLEAN, "true");
        return b.getEPackage();
    }
}
