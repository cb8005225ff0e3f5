// Stand-in for the studio host: the connection types, ids and names of the designer's line styles.
package org.talend.core.model.process;

/**
 * Connection types with the line style id and name stored in job models.
 */
public enum EConnectionType {
    FLOW_MAIN(0, "FLOW"),
    ON_SUBJOB_OK(1, "SUBJOB_OK"),
    RUN_AFTER(2, "AFTER"),
    ON_COMPONENT_OK(3, "COMPONENT_OK"),
    ON_SUBJOB_ERROR(4, "SUBJOB_ERROR"),
    ON_COMPONENT_ERROR(5, "COMPONENT_ERROR"),
    RUN_IF(6, "RUN_IF"),
    ITERATE(7, "ITERATE"),
    FLOW_REF(8, "LOOKUP"),
    TABLE(9, "TABLE"),
    FLOW_MERGE(10, "MERGE"),
    ON_ROWS_END(11, "ROWS_END"),
    SYNCHRONIZE(12, "SYNCHRONIZE"),
    PARALLELIZE(13, "PARALLELIZE"),
    ROUTE(14, "ROUTE"),
    ROUTE_WHEN(15, "ROUTE_WHEN"),
    ROUTE_OTHER(16, "ROUTE_OTHER"),
    ROUTE_TRY(17, "ROUTE_TRY"),
    ROUTE_CATCH(18, "ROUTE_CATCH"),
    ROUTE_FINALLY(19, "ROUTE_FINALLY"),
    ROUTE_ENDBLOCK(20, "ROUTE_ENDBLOCK"),
    STARTS(21, "STARTS"),
    TABLE_REF(22, "TABLE_REF"),
    FILTER(23, "FILTER"),
    REJECT(24, "REJECT");

    private final int id;
    private final String name;

    EConnectionType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the type with this line style id, or null
     */
    public static EConnectionType getTypeFromId(int id) {
        for (EConnectionType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }

    /**
     * @return the type with this name, or null
     */
    public static EConnectionType getTypeFromName(String name) {
        for (EConnectionType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return null;
    }
}
