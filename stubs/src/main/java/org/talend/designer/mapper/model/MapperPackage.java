// Stand-in for the studio host: the tMap node-data package.
package org.talend.designer.mapper.model;

import static org.talend.designer.core.model.utils.emf.talendfile.impl.EPackageBuilder.BOOLEAN;
import static org.talend.designer.core.model.utils.emf.talendfile.impl.EPackageBuilder.STRING;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.talend.designer.core.model.utils.emf.talendfile.impl.EFactoryBase;
import org.talend.designer.core.model.utils.emf.talendfile.impl.EPackageBuilder;

/**
 * The tMap model: MapperData {inputTables*, outputTables*, varTables*, uiProperties}. Reached by
 * nsURI and feature names only; registered by {@code TalendFilePackage.eINSTANCE}.
 */
public final class MapperPackage {

    public static final String NS_URI = "http://www.talend.org/mapper";

    /**
     * Builds the package; its data class extends the job model's AbstractExternalData.
     */
    public static EPackage create(EClass abstractExternalData) {
        EPackageBuilder b = new EPackageBuilder("mapper", NS_URI, new EFactoryBase());
        EClass data = b.type("MapperData", abstractExternalData);
        EClass table = b.abstractType("MapperTable");
        EClass inputTable = b.type("InputTable", table);
        EClass outputTable = b.type("OutputTable", table);
        EClass varTable = b.type("VarTable", table);
        EClass entry = b.type("MapperTableEntry");
        EClass uiProperties = b.type("UiProperties");

        b.contains(data, "inputTables", inputTable, true);
        b.contains(data, "outputTables", outputTable, true);
        b.contains(data, "varTables", varTable, true);
        b.contains(data, "uiProperties", uiProperties, false);

        b.attribute(table, "name", STRING);
        b.attribute(table, "minimized", BOOLEAN);
        b.attribute(table, "sizeState", STRING);
        b.attribute(table, "expressionFilter", STRING);
        b.attribute(table, "activateExpressionFilter", BOOLEAN);
        b.contains(table, "mapperTableEntries", entry, true);

        b.attribute(inputTable, "matchingMode", STRING);
        b.attribute(inputTable, "lookupMode", STRING);
        b.attribute(inputTable, "innerJoin", BOOLEAN);

        b.attribute(outputTable, "reject", BOOLEAN);
        b.attribute(outputTable, "rejectInnerJoin", BOOLEAN);

        b.attribute(entry, "name", STRING);
        b.attribute(entry, "expression", STRING);
        b.attribute(entry, "type", STRING);
        // The YAML converter fills in nullable true when it is omitted.
        b.attribute(entry, "nullable", BOOLEAN, "true");

        b.attribute(uiProperties, "shellMaximized", BOOLEAN);
        return b.getEPackage();
    }
}
