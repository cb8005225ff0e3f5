/*
 * Converts the connections of tXMLMap node data between EMF references and YAML specs that name
 * each endpoint by objID, so the mapping links can be written out and rebuilt. On the way out,
 * each connection becomes a map of connectionClass, sourceObjID and targetObjID; an endpoint
 * without an objID that sits in a VarTable gets a synthetic "_var_<table>_<node>" id, and
 * varTables are written next to the specs so those ids can be resolved later. On the way in, the
 * specs are read and removed from the YAML before EMF objects are built, kept as state, and
 * applied once the nodeData exists: every contained objID is indexed and each connection is
 * recreated. Two call pairs carry that state: beforeFromYaml then afterFromYaml work on the whole
 * process map keyed by UNIQUE_NAME, while prepareFromYaml then restoreFromYaml work on a single
 * nodeData map.
 */
package org.talend.yaml.converter.runtime.emf.yaml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.talend.commons.runtime.model.emf.yaml.EmfYamlFilter;
import org.talend.designer.core.model.utils.emf.talendfile.AbstractExternalData;
import org.talend.designer.core.model.utils.emf.talendfile.ElementParameterType;
import org.talend.designer.core.model.utils.emf.talendfile.NodeType;
import org.talend.designer.core.model.utils.emf.talendfile.ProcessType;

/**
 * Holds no state of its own; whatever must survive between a "before" and an "after" call travels
 * in the returned state object or in the maps passed in.
 */
class TXmlMapNodeDataHandler implements ComponentNodeDataHandler, NodeDataYamlExtension {
	/**
	 * Compared case-insensitively against both NodeType component names and YAML componentName
	 * values.
	 */
	private static final String COMPONENT_NAME = "tXMLMap";
	/**
	 * Prefix of the ids made for var nodes, which carry no objID; the full form is this prefix,
	 * the table name (or "Var" when empty), an underscore and the node name. The writer and the
	 * resolver below must agree on it.
	 */
	static final String VAR_NODE_SYNTHETIC_ID_PREFIX = "_var_";
	private static final String VAR_TABLE_CLASS_NAME = "VarTable";
	private static final String VAR_TABLES_KEY = "varTables";
	/**
	 * _emfClass and _emfNsUri are the tags put on YAML maps to name the EMF class to build;
	 * _emfClass is also read back to recognise XmlMapData maps.
	 */
	private static final String EMF_CLASS_KEY = "_emfClass";
	private static final String EMF_NS_URI_KEY = "_emfNsUri";
	private static final String XMLMAP_DATA_CLASS_NAME = "XmlMapData";
	private static final String XMLMAP_NS_URI = "http://www.talend.org/xmlmap";
	private static final String XMLMAP_OUTPUT_TREE_NODE_CLASS_NAME = "OutputTreeNode";
	private static final String XMLMAP_CONNECTION_CLASS = "Connection";
	private static final String NODE_KEY = "node";
	private static final String COMPONENT_NAME_KEY = "componentName";
	private static final String NODEDATA_KEY = "nodeData";
	private static final String CONNECTIONS_KEY = "connections";
	private static final String CONNECTION_CLASS_KEY = "connectionClass";
	private static final String SOURCE_OBJ_ID_KEY = "sourceObjID";
	private static final String TARGET_OBJ_ID_KEY = "targetObjID";
	private static final String OBJECT_ID_KEY = "objID";
	private static final String SOURCE_KEY = "source";
	private static final String UNIQUE_NAME_KEY = "UNIQUE_NAME";

	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	@Override
	public void beforeToYaml(final ProcessType processType, final Map<String, Object> simplifiedMap) {
		final Map<String, List<XmlMapConnectionSpec>> specsByNode = collectXmlMapConnectionSpecs(processType);
		injectXmlMapConnectionSpecsIntoYaml(simplifiedMap, specsByNode);
		injectVarTablesForVarConnections(processType, simplifiedMap, specsByNode);
	}

	/**
	 * Injects varTables yaml entries for tXMLMap nodes that have _var_... connection endpoints.
	 * The varTables are needed so that rehydration can resolve synthetic var node IDs back to EObjects.
	 */
	private void injectVarTablesForVarConnections(final ProcessType processType,
			final Map<String, Object> simplifiedMap, final Map<String, List<XmlMapConnectionSpec>> specsByNode) {
		// Without a node map there is nowhere to write, so nothing happens.
		final Object rawNodes = simplifiedMap.get(NODE_KEY);
		if (!(rawNodes instanceof Map)) {
			return;
		}
		final Map<String, Object> nodes = YamlMapUtils.asMap(rawNodes, "process nodes");

		// Walks the EMF nodes rather than the YAML ones because the varTables are read from the
		// live nodeData EObject.
		for (final Object rawNode : processType.getNode()) {
			if (!(rawNode instanceof NodeType)) {
				continue;
			}
			final NodeType node = (NodeType) rawNode;
			if (!COMPONENT_NAME.equalsIgnoreCase(node.getComponentName())) {
				continue;
			}
			final String uniqueName = extractNodeUniqueName(node);
			if (uniqueName == null || uniqueName.isEmpty()) {
				continue;
			}
			final List<XmlMapConnectionSpec> specs = specsByNode.get(uniqueName);
			if (specs == null || specs.isEmpty()) {
				continue;
			}
			// Only inject varTables when a connection has a var node endpoint (synthetic IDs)
			final boolean hasVarConnection = specs.stream().anyMatch(s ->
				(s.sourceObjId != null && s.sourceObjId.startsWith(VAR_NODE_SYNTHETIC_ID_PREFIX))
				|| (s.targetObjId != null && s.targetObjId.startsWith(VAR_NODE_SYNTHETIC_ID_PREFIX)));
			// A synthetic id only exists for an endpoint without objID inside a VarTable, so nodes
			// whose connections all use real objIDs keep their YAML unchanged.
			if (!hasVarConnection) {
				continue;
			}

			final Object rawNodeData = node.getNodeData();
			if (!(rawNodeData instanceof EObject)) {
				continue;
			}
			final EObject nodeData = (EObject) rawNodeData;
			final List<Object> varTablesYaml = buildVarTablesYaml(nodeData);
			if (varTablesYaml.isEmpty()) {
				continue;
			}

			// The YAML node is found under the same UNIQUE_NAME; if it or its nodeData map is
			// absent, the varTables are simply not written.
			final Object rawSimplifiedNode = nodes.get(uniqueName);
			if (!(rawSimplifiedNode instanceof Map)) {
				continue;
			}
			final Map<String, Object> simplifiedNode = YamlMapUtils.asMap(rawSimplifiedNode, "simplified node");
			final Object rawNodeDataYaml = simplifiedNode.get(NODEDATA_KEY);
			if (!(rawNodeDataYaml instanceof Map)) {
				continue;
			}
			final Map<String, Object> nodeDataYaml = YamlMapUtils.asMap(rawNodeDataYaml, "nodeData");
			// Replaces any varTables entry already present in the nodeData map.
			nodeDataYaml.put(VAR_TABLES_KEY, varTablesYaml);
		}
	}

	/**
	 * Builds a yaml list for the varTables feature of an XMLMap EObject.
	 */
	private List<Object> buildVarTablesYaml(final EObject nodeData) {
		// An empty list here is read by both callers as nothing to inject.
		final EStructuralFeature varTablesFeature = nodeData.eClass().getEStructuralFeature(VAR_TABLES_KEY);
		if (varTablesFeature == null) {
			return Collections.emptyList();
		}
		final List<Object> result = new ArrayList<>();
		// Each table becomes a map of name and nodes, and each var node keeps only name,
		// expression and type, which is enough for findNodeByObjIdOrVarPath to match a node by
		// table and node name.
		for (final Object rawVarTable : YamlMapUtils.asList(nodeData.eGet(varTablesFeature), VAR_TABLES_KEY)) {
			if (!(rawVarTable instanceof EObject)) {
				continue;
			}
			final EObject varTable = (EObject) rawVarTable;
			final Map<String, Object> varTableMap = new LinkedHashMap<>();
			// name feature
			final EStructuralFeature tableNameFeature = varTable.eClass().getEStructuralFeature("name");
			if (tableNameFeature != null) {
				// The name key is written whenever the feature exists, whatever its value, so a
				// table with a name feature always passes the emptiness check at the end.
				varTableMap.put("name", YamlMapUtils.normalizeScalar(varTable.eGet(tableNameFeature)));
			}
			// nodes feature
			final EStructuralFeature nodesFeature = varTable.eClass().getEStructuralFeature("nodes");
			if (nodesFeature != null) {
				final List<Object> nodesList = new ArrayList<>();
				for (final Object rawVarNode : YamlMapUtils.asList(varTable.eGet(nodesFeature), "varTable nodes")) {
					if (!(rawVarNode instanceof EObject)) {
						continue;
					}
					final EObject varNode = (EObject) rawVarNode;
					final Map<String, Object> varNodeMap = new LinkedHashMap<>();
					copyStringFeatureIfPresent(varNode, "name", varNodeMap);
					copyStringFeatureIfPresent(varNode, "expression", varNodeMap);
					copyStringFeatureIfPresent(varNode, "type", varNodeMap);
					// A var node with none of the three values set is left out; without a name it
					// could not be the target of a synthetic id anyway.
					if (!varNodeMap.isEmpty()) {
						nodesList.add(varNodeMap);
					}
				}
				if (!nodesList.isEmpty()) {
					varTableMap.put("nodes", nodesList);
				}
			}
			if (!varTableMap.isEmpty()) {
				result.add(varTableMap);
			}
		}
		return result;
	}

	/**
	 * Skips both a missing feature and a null or empty value, so the YAML carries only fields that
	 * hold text.
	 */
	private void copyStringFeatureIfPresent(final EObject obj, final String featureName, final Map<String, Object> target) {
		final EStructuralFeature feature = obj.eClass().getEStructuralFeature(featureName);
		if (feature == null) {
			return;
		}
		final String value = YamlMapUtils.normalizeScalar(obj.eGet(feature));
		if (value != null && !value.isEmpty()) {
			target.put(featureName, value);
		}
	}

	@Override
	public Object beforeFromYaml(final Map<String, Object> simplifiedMap) {
		return extractAndStripXmlMapConnectionSpecs(simplifiedMap);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void afterFromYaml(final ProcessType process, final Object state) {
		// Any other state, null included, means there is nothing to restore; the cast below
		// assumes the map built by beforeFromYaml.
		if (!(state instanceof Map)) {
			return;
		}
		final Map<String, List<XmlMapConnectionSpec>> specsByNode = (Map<String, List<XmlMapConnectionSpec>>) state;
		applyXmlMapConnectionSpecs(process, specsByNode);
	}

	@Override
	public void expandNodeDataForEmf(final Map<String, Object> expandedNodeData) {
		// Tags the nodeData map as XmlMapData in the xmlmap namespace and drops connections, which
		// are rebuilt from the captured specs rather than from these YAML maps.
		expandedNodeData.put(EMF_CLASS_KEY, XMLMAP_DATA_CLASS_NAME);
		expandedNodeData.put(EMF_NS_URI_KEY, XMLMAP_NS_URI);
		expandedNodeData.remove(CONNECTIONS_KEY);
		injectOutputTreeNodeDiscriminators(expandedNodeData.get("outputTrees"));
	}

	/**
	 * A null outputTrees value leaves the map untouched.
	 */
	private void injectOutputTreeNodeDiscriminators(final Object rawOutputTrees) {
		if (rawOutputTrees == null) {
			return;
		}
		for (final Object rawOutputTree : YamlMapUtils.asList(rawOutputTrees, "xmlmap outputTrees")) {
			final Map<String, Object> outputTree = YamlMapUtils.asMap(rawOutputTree, "xmlmap outputTree");
			injectOutputTreeNodeDiscriminatorsIntoNodes(outputTree.get("nodes"));
		}
	}

	/**
	 * Recurses through children, so output nodes at every depth get the OutputTreeNode class and
	 * namespace; a root node with two children ends up with three tagged maps.
	 */
	private void injectOutputTreeNodeDiscriminatorsIntoNodes(final Object rawNodes) {
		if (rawNodes == null) {
			return;
		}
		for (final Object rawNode : YamlMapUtils.asList(rawNodes, "xmlmap output nodes")) {
			final Map<String, Object> node = YamlMapUtils.asMap(rawNode, "xmlmap output node");
			node.put(EMF_CLASS_KEY, XMLMAP_OUTPUT_TREE_NODE_CLASS_NAME);
			node.put(EMF_NS_URI_KEY, XMLMAP_NS_URI);
			injectOutputTreeNodeDiscriminatorsIntoNodes(node.get("children"));
		}
	}

	// --- Private helpers ---

	private Map<String, List<XmlMapConnectionSpec>> collectXmlMapConnectionSpecs(final ProcessType processType) {
		// LinkedHashMap keeps process node order, so specs are later injected in a stable order.
		final Map<String, List<XmlMapConnectionSpec>> specsByNode = new LinkedHashMap<>();
		for (final Object rawNode : processType.getNode()) {
			if (!(rawNode instanceof NodeType)) {
				continue;
			}
			final NodeType node = (NodeType) rawNode;
			if (!COMPONENT_NAME.equalsIgnoreCase(node.getComponentName())) {
				continue;
			}
			final String uniqueName = extractNodeUniqueName(node);
			if (uniqueName == null || uniqueName.isEmpty()) {
				continue;
			}
			final Object rawNodeData = node.getNodeData();
			if (!(rawNodeData instanceof EObject)) {
				continue;
			}
			// Only nodes with at least one usable connection are recorded, so a tXMLMap without
			// connections gets no connections key.
			final List<XmlMapConnectionSpec> specs = collectXmlMapConnectionSpecsFromNodeData((EObject) rawNodeData);
			if (!specs.isEmpty()) {
				specsByNode.put(uniqueName, specs);
			}
		}
		return specsByNode;
	}

	private List<XmlMapConnectionSpec> collectXmlMapConnectionSpecsFromNodeData(final EObject nodeData) {
		final List<XmlMapConnectionSpec> specs = new ArrayList<>();
		// The connections feature must exist and be many-valued so eGet yields a list; a tXMLMap
		// nodeData without it is an error, not an empty result.
		final EStructuralFeature connectionsFeature = nodeData.eClass().getEStructuralFeature(CONNECTIONS_KEY);
		if (connectionsFeature == null || !connectionsFeature.isMany()) {
			throw new IllegalArgumentException("tXMLMap nodeData is missing 'connections' feature");
		}
		for (final Object rawConnection : YamlMapUtils.asList(nodeData.eGet(connectionsFeature), "xmlmap connections")) {
			if (!(rawConnection instanceof EObject)) {
				continue;
			}
			final EObject connection = (EObject) rawConnection;
			final String connectionClass = connection.eClass().getName();
			// Each end resolves to its objID first and falls back to a synthetic var id; a
			// connection with either end unresolved is dropped from the specs without error.
			final String sourceObjId = resolveOrSynthesizeEndpointId(connection, SOURCE_KEY);
			final String targetObjId = resolveOrSynthesizeEndpointId(connection, "target");
			if (sourceObjId == null || targetObjId == null) {
				continue;
			}
			specs.add(new XmlMapConnectionSpec(connectionClass, sourceObjId, targetObjId));
		}
		return specs;
	}

	/**
	 * Returns null when neither an objID nor a var-table path can name the endpoint.
	 */
	private String resolveOrSynthesizeEndpointId(final EObject connection, final String endpointFeatureName) {
		final String objId = resolveEndpointObjId(connection, endpointFeatureName);
		if (objId != null) {
			return objId;
		}
		// Try to synthesize an id for var nodes (which have no objID)
		final EStructuralFeature endpointFeature = connection.eClass().getEStructuralFeature(endpointFeatureName);
		if (endpointFeature == null) {
			return null;
		}
		final Object endpoint = connection.eGet(endpointFeature);
		if (!(endpoint instanceof EObject)) {
			return null;
		}
		return generateVarNodeSyntheticKey((EObject) endpoint);
	}

	private String resolveEndpointObjId(final EObject connection, final String endpointFeatureName) {
		final EStructuralFeature endpointFeature = connection.eClass().getEStructuralFeature(endpointFeatureName);
		if (endpointFeature == null) {
			return null;
		}
		final Object endpoint = connection.eGet(endpointFeature);
		if (!(endpoint instanceof EObject)) {
			return null;
		}
		// An endpoint whose class has no objID feature yields null, which sends the caller to the
		// synthetic-id path.
		final EStructuralFeature objIdFeature = ((EObject) endpoint).eClass().getEStructuralFeature(OBJECT_ID_KEY);
		if (objIdFeature == null) {
			return null;
		}
		return YamlMapUtils.normalizeScalar(((EObject) endpoint).eGet(objIdFeature));
	}

	/**
	 * Only endpoints whose direct container is a VarTable qualify; anything else yields null.
	 */
	private String generateVarNodeSyntheticKey(final EObject endpoint) {
		final EObject container = endpoint.eContainer();
		if (container == null) {
			return null;
		}
		if (!VAR_TABLE_CLASS_NAME.equals(container.eClass().getName())) {
			return null;
		}
		final EStructuralFeature tableNameFeature = container.eClass().getEStructuralFeature("name");
		// A missing table name feature counts as an empty name and is therefore written as "Var".
		final String tableName = tableNameFeature != null
				? YamlMapUtils.normalizeScalar(container.eGet(tableNameFeature)) : "";
		final EStructuralFeature nodeNameFeature = endpoint.eClass().getEStructuralFeature("name");
		final String nodeName = nodeNameFeature != null
				? YamlMapUtils.normalizeScalar(endpoint.eGet(nodeNameFeature)) : null;
		// A var node without a name cannot be addressed, so no id is made and the connection is
		// dropped.
		if (nodeName == null || nodeName.isEmpty()) {
			return null;
		}
		// Example: table "calc" and node "x" give "_var_calc_x"; an empty table name with node "x"
		// gives "_var_Var_x".
		return VAR_NODE_SYNTHETIC_ID_PREFIX + (tableName == null || tableName.isEmpty() ? "Var" : tableName) + "_"
				+ nodeName;
	}

	/**
	 * Reads the UNIQUE_NAME element parameter, the key the simplified node map uses for each node;
	 * the first match wins and null means the parameter is absent.
	 */
	private String extractNodeUniqueName(final NodeType node) {
		if (node == null) {
			return null;
		}
		for (final Object rawParameter : node.getElementParameter()) {
			if (!(rawParameter instanceof ElementParameterType)) {
				continue;
			}
			final ElementParameterType parameter = (ElementParameterType) rawParameter;
			if (UNIQUE_NAME_KEY.equals(parameter.getName())) {
				return parameter.getValue();
			}
		}
		return null;
	}

	private void injectXmlMapConnectionSpecsIntoYaml(final Map<String, Object> simplifiedMap,
			final Map<String, List<XmlMapConnectionSpec>> specsByNode) {
		// An empty or null spec map leaves the YAML as it is.
		if (specsByNode == null || specsByNode.isEmpty()) {
			return;
		}
		final Object rawNodes = simplifiedMap.get(NODE_KEY);
		if (!(rawNodes instanceof Map)) {
			return;
		}
		final Map<String, Object> nodes = YamlMapUtils.asMap(rawNodes, "process nodes");
		for (final Map.Entry<String, List<XmlMapConnectionSpec>> entry : specsByNode.entrySet()) {
			final Object rawNode = nodes.get(entry.getKey());
			if (!(rawNode instanceof Map)) {
				continue;
			}
			final Map<String, Object> node = YamlMapUtils.asMap(rawNode, "process node");
			final String componentName = YamlMapUtils.normalizeScalar(node.get(COMPONENT_NAME_KEY));
			// A YAML node whose componentName is not tXMLMap is skipped even when specs exist
			// under its name.
			if (!COMPONENT_NAME.equalsIgnoreCase(componentName)) {
				continue;
			}
			final Object rawNodeData = node.get(NODEDATA_KEY);
			// Unlike the other checks, a tXMLMap that has specs but no nodeData map is an error,
			// since its connections would have nowhere to go.
			if (!(rawNodeData instanceof Map)) {
				throw new IllegalArgumentException("tXMLMap nodeData is required for node " + entry.getKey());
			}
			final Map<String, Object> nodeData = YamlMapUtils.asMap(rawNodeData, NODEDATA_KEY);
			final List<Object> serializedConnections = new ArrayList<>();
			for (final XmlMapConnectionSpec spec : entry.getValue()) {
				final Map<String, Object> serialized = new LinkedHashMap<>();
				serialized.put(CONNECTION_CLASS_KEY, spec.connectionClass);
				serialized.put(SOURCE_OBJ_ID_KEY, spec.sourceObjId);
				serialized.put(TARGET_OBJ_ID_KEY, spec.targetObjId);
				serializedConnections.add(serialized);
			}
			if (!serializedConnections.isEmpty()) {
				nodeData.put(CONNECTIONS_KEY, serializedConnections);
			}
		}
	}

	private Map<String, List<XmlMapConnectionSpec>> extractAndStripXmlMapConnectionSpecs(
			final Map<String, Object> simplifiedMap) {
		// Always returns a map, empty when there is no node map or no connections, so
		// afterFromYaml can run unconditionally.
		final Map<String, List<XmlMapConnectionSpec>> specsByNode = new LinkedHashMap<>();
		final Object rawNodes = simplifiedMap.get(NODE_KEY);
		if (!(rawNodes instanceof Map)) {
			return specsByNode;
		}
		final Map<String, Object> nodes = YamlMapUtils.asMap(rawNodes, "process nodes");
		for (final Map.Entry<String, Object> nodeEntry : nodes.entrySet()) {
			final Map<String, Object> node = YamlMapUtils.asMap(nodeEntry.getValue(), "process node");
			final String componentName = YamlMapUtils.normalizeScalar(node.get(COMPONENT_NAME_KEY));
			if (!COMPONENT_NAME.equalsIgnoreCase(componentName)) {
				continue;
			}
			final Object rawNodeData = node.get(NODEDATA_KEY);
			if (!(rawNodeData instanceof Map)) {
				continue;
			}
			final Map<String, Object> nodeData = YamlMapUtils.asMap(rawNodeData, NODEDATA_KEY);
			final Object rawConnections = nodeData.get(CONNECTIONS_KEY);
			// A missing connections key is not an error; such a node just contributes nothing.
			if (rawConnections == null) {
				continue;
			}
			// A present but non-list value is rejected rather than ignored.
			if (!(rawConnections instanceof List)) {
				throw new IllegalArgumentException("tXMLMap nodeData.connections must be a list for node " + nodeEntry.getKey());
			}
			final List<XmlMapConnectionSpec> specs = new ArrayList<>();
			for (final Object rawConnection : YamlMapUtils.asList(rawConnections, "xmlmap connections")) {
				if (!(rawConnection instanceof Map)) {
					continue;
				}
				final Map<String, Object> connection = YamlMapUtils.asMap(rawConnection, "xmlmap connection");
				// Key fallbacks accept a looser form: connectionClass, then _emfClass, then the
				// default Connection; sourceObjID then source; targetObjID then target. Example:
				// {source: a1, target: b2} gives class Connection, source a1, target b2.
				String connectionClass = YamlMapUtils.normalizeScalar(connection.get(CONNECTION_CLASS_KEY));
				if (connectionClass == null || connectionClass.isEmpty()) {
					connectionClass = YamlMapUtils.normalizeScalar(connection.get(EMF_CLASS_KEY));
				}
				if (connectionClass == null || connectionClass.isEmpty()) {
					connectionClass = XMLMAP_CONNECTION_CLASS;
				}
				String sourceObjId = YamlMapUtils.normalizeScalar(connection.get(SOURCE_OBJ_ID_KEY));
				if (sourceObjId == null || sourceObjId.isEmpty()) {
					sourceObjId = YamlMapUtils.normalizeScalar(connection.get(SOURCE_KEY));
				}
				String targetObjId = YamlMapUtils.normalizeScalar(connection.get(TARGET_OBJ_ID_KEY));
				if (targetObjId == null || targetObjId.isEmpty()) {
					targetObjId = YamlMapUtils.normalizeScalar(connection.get("target"));
				}
				// Both ends are required and an incomplete entry fails the whole conversion, while
				// non-map entries above are only skipped.
				if (sourceObjId == null || sourceObjId.isEmpty() || targetObjId == null || targetObjId.isEmpty()) {
					throw new IllegalArgumentException(
							"Invalid tXMLMap connection spec for node " + nodeEntry.getKey()
									+ ": sourceObjID/targetObjID are required");
				}
				specs.add(new XmlMapConnectionSpec(connectionClass, sourceObjId, targetObjId));
			}
			// Removed even when it held an empty list, so the YAML passed on no longer carries
			// connections for this node.
			nodeData.remove(CONNECTIONS_KEY);
			if (!specs.isEmpty()) {
				specsByNode.put(nodeEntry.getKey(), specs);
			}
		}
		return specsByNode;
	}

	private void applyXmlMapConnectionSpecs(final ProcessType process,
			final Map<String, List<XmlMapConnectionSpec>> specsByNode) {
		// A null process or no specs means there is nothing to restore.
		if (process == null || specsByNode == null || specsByNode.isEmpty()) {
			return;
		}
		// Indexes every node by UNIQUE_NAME, not only tXMLMap ones; a later duplicate name
		// replaces the earlier entry.
		final Map<String, NodeType> nodesByUniqueName = new HashMap<>();
		for (final Object rawNode : process.getNode()) {
			if (!(rawNode instanceof NodeType)) {
				continue;
			}
			final NodeType node = (NodeType) rawNode;
			final String uniqueName = extractNodeUniqueName(node);
			if (uniqueName == null || uniqueName.isEmpty()) {
				continue;
			}
			nodesByUniqueName.put(uniqueName, node);
		}
		for (final Map.Entry<String, List<XmlMapConnectionSpec>> entry : specsByNode.entrySet()) {
			final NodeType node = nodesByUniqueName.get(entry.getKey());
			// A spec whose node is missing after building, or has no nodeData, is an error because
			// its connections could not be placed.
			if (node == null || node.getNodeData() == null) {
				throw new IllegalArgumentException("Cannot rehydrate tXMLMap connections: nodeData not found for node "
						+ entry.getKey());
			}
			applyXmlMapConnectionSpecs(node.getNodeData(), entry.getValue());
		}
	}

	private void applyXmlMapConnectionSpecs(final EObject nodeData, final List<XmlMapConnectionSpec> specs) {
		final EStructuralFeature connectionsFeature = nodeData.eClass().getEStructuralFeature(CONNECTIONS_KEY);
		if (connectionsFeature == null || !connectionsFeature.isMany()) {
			throw new IllegalArgumentException("Cannot rehydrate tXMLMap connections: nodeData has no connections feature");
		}
		// The objID index covers the whole nodeData tree and is built before the connections list
		// is cleared and refilled.
		final Map<String, EObject> nodesByObjId = collectNodesByObjId(nodeData);
		@SuppressWarnings("unchecked")
		final EList<EObject> connections = (EList<EObject>) nodeData.eGet(connectionsFeature);
		// Clearing first makes the list match the specs exactly, so applying the same specs twice
		// does not duplicate connections.
		connections.clear();
		for (final XmlMapConnectionSpec spec : specs) {
			// Each end is looked up by objID, then as a synthetic var id; an unresolved end stops
			// the restore with an exception.
			final EObject sourceNode = findNodeByObjIdOrVarPath(nodeData, spec.sourceObjId, nodesByObjId);
			final EObject targetNode = findNodeByObjIdOrVarPath(nodeData, spec.targetObjId, nodesByObjId);
			if (sourceNode == null || targetNode == null) {
				throw new IllegalArgumentException(
						"Cannot rehydrate tXMLMap connection: unresolved objID reference [sourceObjID=" + spec.sourceObjId
								+ ", targetObjID=" + spec.targetObjId + "]");
			}
			final EObject connection = createXmlMapConnection(nodeData, spec.connectionClass);
			if (connection == null) {
				throw new IllegalArgumentException("Cannot rehydrate tXMLMap connection: unknown connectionClass "
						+ spec.connectionClass);
			}
			final EStructuralFeature sourceFeature = connection.eClass().getEStructuralFeature(SOURCE_KEY);
			final EStructuralFeature targetFeature = connection.eClass().getEStructuralFeature("target");
			if (sourceFeature == null || targetFeature == null) {
				throw new IllegalArgumentException(
						"Cannot rehydrate tXMLMap connection: source/target feature missing on class "
								+ connection.eClass().getName());
			}
			connection.eSet(sourceFeature, sourceNode);
			connection.eSet(targetFeature, targetNode);
			connections.add(connection);
		}
	}

	/**
	 * Instances come from the factory of the nodeData's own EPackage, so a connection is of the
	 * same model as the tree it links.
	 */
	private EObject createXmlMapConnection(final EObject nodeData, final String requestedClassName) {
		final EClass concreteClass = resolveXmlMapConnectionClass(nodeData, requestedClassName);
		if (concreteClass == null) {
			return null;
		}
		return concreteClass.getEPackage().getEFactoryInstance().create(concreteClass);
	}

	private EClass resolveXmlMapConnectionClass(final EObject nodeData, final String requestedClassName) {
		// An unknown or non-class name falls back to the default Connection class; null is
		// returned only when the package has neither.
		final EClassifier classifier = nodeData.eClass().getEPackage().getEClassifier(requestedClassName);
		if (classifier instanceof EClass) {
			return (EClass) classifier;
		}
		final EClassifier defaultClassifier = nodeData.eClass().getEPackage()
				.getEClassifier(XMLMAP_CONNECTION_CLASS);
		if (defaultClassifier instanceof EClass) {
			return (EClass) defaultClassifier;
		}
		return null;
	}

	private EObject findNodeByObjIdOrVarPath(final EObject nodeData, final String id,
			final Map<String, EObject> nodesByObjId) {
		// A real objID wins over the var path, even for an id that starts with the prefix.
		final EObject node = nodesByObjId.get(id);
		if (node != null) {
			return node;
		}
		if (id == null || !id.startsWith(VAR_NODE_SYNTHETIC_ID_PREFIX)) {
			return null;
		}
		// Synthetic id format: "_var_<tableName>_<nodeName>"
		final String remaining = id.substring(VAR_NODE_SYNTHETIC_ID_PREFIX.length());
		// Table names may hold underscores too, so each var table's name (an empty one written as
		// "Var") is matched as the prefix and the rest is the node name. For example,
		// "_var_Var_1_total" gives table "Var_1" and node "total".
		final int underscorePos = remaining.indexOf('_');
		// A remainder with no underscore cannot hold both a table name and a node name.
		if (underscorePos < 0) {
			return null;
		}
		final EStructuralFeature varTablesFeature = nodeData.eClass().getEStructuralFeature(VAR_TABLES_KEY);
		if (varTablesFeature == null) {
			return null;
		}
		// Tables are tried in list order; the first whose name prefix matches and that holds a
		// node of that name wins, otherwise the search moves on to the next table.
		for (final Object rawVarTable : YamlMapUtils.asList(nodeData.eGet(varTablesFeature), VAR_TABLES_KEY)) {
			if (!(rawVarTable instanceof EObject)) {
				continue;
			}
			final EObject varTable = (EObject) rawVarTable;
			final EStructuralFeature tableNameFeature = varTable.eClass().getEStructuralFeature("name");
			if (tableNameFeature == null) {
				continue;
			}
			final String currentTableName = YamlMapUtils.normalizeScalar(varTable.eGet(tableNameFeature));
			// An empty or null name is compared as "Var", the same way generateVarNodeSyntheticKey
			// writes it.
			final String tableName = currentTableName == null || currentTableName.isEmpty() ? "Var" : currentTableName;
			if (!remaining.startsWith(tableName + "_")) {
				continue;
			}
			// Example: remainder "calc_x" with table "calc" gives node name "x".
			final String nodeName = remaining.substring(tableName.length() + 1);
			final EStructuralFeature nodesFeature = varTable.eClass().getEStructuralFeature("nodes");
			if (nodesFeature == null) {
				continue;
			}
			for (final Object rawVarNode : YamlMapUtils.asList(varTable.eGet(nodesFeature), "varTable nodes")) {
				if (!(rawVarNode instanceof EObject)) {
					continue;
				}
				final EObject varNode = (EObject) rawVarNode;
				final EStructuralFeature nodeNameFeature = varNode.eClass().getEStructuralFeature("name");
				if (nodeNameFeature == null) {
					continue;
				}
				if (nodeName.equals(YamlMapUtils.normalizeScalar(varNode.eGet(nodeNameFeature)))) {
					return varNode;
				}
			}
		}
		return null;
	}

	/**
	 * Builds an objID index over the root and everything it contains.
	 */
	private Map<String, EObject> collectNodesByObjId(final EObject root) {
		final Map<String, EObject> nodesByObjId = new HashMap<>();
		collectNodesByObjId(root, nodesByObjId, new LinkedHashSet<>());
		return nodesByObjId;
	}

	private void collectNodesByObjId(final EObject current, final Map<String, EObject> nodesByObjId,
			final Set<EObject> visited) {
		// The visited set keeps an object from being indexed twice; recursion follows eContents,
		// so only contained objects are reached, not merely referenced ones.
		if (current == null || !visited.add(current)) {
			return;
		}
		final EStructuralFeature objIdFeature = current.eClass().getEStructuralFeature(OBJECT_ID_KEY);
		if (objIdFeature != null) {
			final String objId = YamlMapUtils.normalizeScalar(current.eGet(objIdFeature));
			if (objId != null && !objId.isEmpty()) {
				// Empty objIDs are skipped; when two objects share an objID, the one visited later
				// replaces the earlier.
				nodesByObjId.put(objId, current);
			}
		}
		for (final EObject child : current.eContents()) {
			collectNodesByObjId(child, nodesByObjId, visited);
		}
	}

	// --- EMF filter ---

	@Override
	public EmfYamlFilter emfFilter() {
		// Matches only the connections feature of an XmlMapData object, the feature this handler
		// writes and rebuilds itself.
		return (obj, feature) -> CONNECTIONS_KEY.equals(feature.getName())
				&& XMLMAP_DATA_CLASS_NAME.equals(obj.eClass().getName());
	}

	// --- Instance-based SPI delegates ---

	@Override
	public void augmentToYaml(final EObject nodeData, final Map<String, Object> yaml) {
		// Per-object form of beforeToYaml, for one nodeData object and its YAML map.
		enhanceNodeDataYaml(nodeData, yaml);
	}

	@Override
	public Object prepareFromYaml(final Map<String, Object> yaml) {
		// The returned spec list is the state later handed to restoreFromYaml.
		return prepareForEmfDeserialization(yaml);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void restoreFromYaml(final AbstractExternalData result, final Object state) {
		// Non-list state, null included, is ignored.
		if (!(state instanceof List)) {
			return;
		}
		final List<XmlMapConnectionSpec> specs = (List<XmlMapConnectionSpec>) state;
		applyConnectionSpecsToNodeData(result, specs);
	}

	void enhanceNodeDataYaml(final EObject xmlMapNodeData, final Map<String, Object> nodeDataYaml) {
		// Only XmlMapData objects are handled; other nodeData leaves the map unchanged.
		if (!XMLMAP_DATA_CLASS_NAME.equals(xmlMapNodeData.eClass().getName())) {
			return;
		}
		// Throws when an XmlMapData lacks a many-valued connections feature.
		final List<XmlMapConnectionSpec> specs = collectXmlMapConnectionSpecsFromNodeData(xmlMapNodeData);
		if (specs.isEmpty()) {
			return;
		}
		final List<Object> serializedConnections = new ArrayList<>();
		for (final XmlMapConnectionSpec spec : specs) {
			final Map<String, Object> serialized = new LinkedHashMap<>();
			serialized.put(CONNECTION_CLASS_KEY, spec.connectionClass);
			serialized.put(SOURCE_OBJ_ID_KEY, spec.sourceObjId);
			serialized.put(TARGET_OBJ_ID_KEY, spec.targetObjId);
			serializedConnections.add(serialized);
		}
		// Replaces any connections entry already in the map.
		nodeDataYaml.put(CONNECTIONS_KEY, serializedConnections);

		// Also inject varTables if a connection has a var node endpoint (synthetic _var_... IDs)
		if (!nodeDataYaml.containsKey(VAR_TABLES_KEY)) {
			// An existing varTables entry is kept as is; otherwise tables are added only when some
			// endpoint uses a synthetic var id.
			final boolean hasVarConnection = specs.stream().anyMatch(s ->
				(s.sourceObjId != null && s.sourceObjId.startsWith(VAR_NODE_SYNTHETIC_ID_PREFIX))
				|| (s.targetObjId != null && s.targetObjId.startsWith(VAR_NODE_SYNTHETIC_ID_PREFIX)));
			if (hasVarConnection) {
				final List<Object> varTablesYaml = buildVarTablesYaml(xmlMapNodeData);
				if (!varTablesYaml.isEmpty()) {
					nodeDataYaml.put(VAR_TABLES_KEY, varTablesYaml);
				}
			}
		}
	}

	List<XmlMapConnectionSpec> prepareForEmfDeserialization(final Map<String, Object> nodeDataYaml) {
		// The _emfClass tag must already say XmlMapData; any other map yields an empty list and is
		// left unchanged.
		if (!XMLMAP_DATA_CLASS_NAME.equals(YamlMapUtils.normalizeScalar(nodeDataYaml.get(EMF_CLASS_KEY)))) {
			return Collections.emptyList();
		}
		final List<XmlMapConnectionSpec> specs = extractConnectionSpecsFromNodeDataYaml(nodeDataYaml);
		// Connections are removed before EMF building and output nodes are tagged, like
		// expandNodeDataForEmf but without setting the root tags.
		nodeDataYaml.remove(CONNECTIONS_KEY);
		injectOutputTreeNodeDiscriminators(nodeDataYaml.get("outputTrees"));
		return specs;
	}

	private List<XmlMapConnectionSpec> extractConnectionSpecsFromNodeDataYaml(final Map<String, Object> nodeDataYaml) {
		// Same fallbacks and checks as extractAndStripXmlMapConnectionSpecs, applied to one
		// nodeData map; an absent key yields an empty list.
		final Object rawConnections = nodeDataYaml.get(CONNECTIONS_KEY);
		if (rawConnections == null) {
			return Collections.emptyList();
		}
		if (!(rawConnections instanceof List)) {
			throw new IllegalArgumentException("XmlMapData nodeData.connections must be a list");
		}
		final List<XmlMapConnectionSpec> specs = new ArrayList<>();
		for (final Object rawConnection : YamlMapUtils.asList(rawConnections, "xmlmap connections")) {
			if (!(rawConnection instanceof Map)) {
				continue;
			}
			final Map<String, Object> connection = YamlMapUtils.asMap(rawConnection, "xmlmap connection");
			String connectionClass = YamlMapUtils.normalizeScalar(connection.get(CONNECTION_CLASS_KEY));
			if (connectionClass == null || connectionClass.isEmpty()) {
				connectionClass = YamlMapUtils.normalizeScalar(connection.get(EMF_CLASS_KEY));
			}
			if (connectionClass == null || connectionClass.isEmpty()) {
				connectionClass = XMLMAP_CONNECTION_CLASS;
			}
			String sourceObjId = YamlMapUtils.normalizeScalar(connection.get(SOURCE_OBJ_ID_KEY));
			if (sourceObjId == null || sourceObjId.isEmpty()) {
				sourceObjId = YamlMapUtils.normalizeScalar(connection.get(SOURCE_KEY));
			}
			String targetObjId = YamlMapUtils.normalizeScalar(connection.get(TARGET_OBJ_ID_KEY));
			if (targetObjId == null || targetObjId.isEmpty()) {
				targetObjId = YamlMapUtils.normalizeScalar(connection.get("target"));
			}
			if (sourceObjId == null || sourceObjId.isEmpty() || targetObjId == null || targetObjId.isEmpty()) {
				throw new IllegalArgumentException(
						"Invalid XmlMapData connection spec: sourceObjID and targetObjID are required");
			}
			specs.add(new XmlMapConnectionSpec(connectionClass, sourceObjId, targetObjId));
		}
		return specs;
	}

	void applyConnectionSpecsToNodeData(final EObject xmlMapNodeData, final List<XmlMapConnectionSpec> specs) {
		// An empty list returns before the connections feature is touched, so the existing
		// connections stay as they are.
		if (specs.isEmpty()) {
			return;
		}
		applyXmlMapConnectionSpecs(xmlMapNodeData, specs);
	}
}
