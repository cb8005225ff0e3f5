package org.talend.yaml.converter.runtime.emf.yaml;

/** Connection class with source and target object ids of an XmlMap connection. */
class XmlMapConnectionSpec {
    /**
     * This is an immutable holder. Nothing here checks the class name or the ids for null.
     */
    final String connectionClass;
    final String sourceObjId;
    final String targetObjId;

    XmlMapConnectionSpec(String connectionClass, String sourceObjId, String targetObjId) {
        this.connectionClass = connectionClass;
        this.sourceObjId = sourceObjId;
        this.targetObjId = targetObjId;
    }
}
