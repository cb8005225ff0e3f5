/*
 * Converts process models between EMF ProcessType objects and a compact YAML map, in both
 * directions. toYaml serializes through the delegate EmfYamlConverter, reloads that YAML as a
 * generic map, and rewrites it. Element parameter lists become name-to-value maps, node,
 * connection and subjob lists become maps keyed by identity, and contexts fold into one variable
 * table; the MINIMAL profile also drops default values. fromYaml runs the reverse expansion on the
 * map, dumps it again and lets the delegate build the EMF object. Component nodeData handlers are
 * called around both directions, and the state each returns from beforeFromYaml is handed back to
 * it in afterFromYaml within the same call.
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

import org.talend.commons.runtime.model.emf.yaml.EmfYamlConverter;
import org.talend.designer.core.model.utils.emf.talendfile.NodeType;
import org.talend.designer.core.model.utils.emf.talendfile.ProcessType;
import org.talend.designer.core.model.utils.emf.talendfile.TalendFilePackage;

/**
 * Instances hold only final configuration: the profile, visibility resolver, handler list and
 * delegate are fixed in the constructor, and each conversion builds its own working maps.
 */
public class ProcessTypeYamlConverter {

	/**
	 * FIDELITY keeps everything that survives simplification. MINIMAL also drops componentVersion,
	 * FLOW line styles, zero label offsets, false MONITOR_CONNECTION, default subjob colors,
	 * default metadata column fields, nullable-true mapper entries and UI-only nodeData keys.
	 */
	public enum Profile {
		FIDELITY, MINIMAL
	}

	/**
	 * Consulted only while simplifying element parameters toward YAML; returning false leaves that
	 * parameter out of the output. fromYaml never calls it, so a hidden parameter is simply absent
	 * when the YAML is read back.
	 */
	@FunctionalInterface
	public interface ParameterVisibilityResolver {
		boolean isVisible(ParameterOwner owner, Map<String, Object> rawParameter);
	}

	/**
	 * PROCESS and NOTE owners are always created with a null unique name; NODE, CONNECTION and
	 * SUBJOB owners get their UNIQUE_NAME parameter or a fallback built from label, component or
	 * endpoints.
	 */
	public enum ParameterOwnerKind {
		PROCESS, NODE, CONNECTION, SUBJOB, NOTE
	}

	/**
	 * Passed to the visibility resolver so it can tell which element a parameter belongs to; the
	 * private constructor means only this converter creates instances.
	 */
	public static final class ParameterOwner {
		private final ParameterOwnerKind kind;

		/**
		 * May be null, for process and note owners and when no UNIQUE_NAME or fallback could be
		 * found.
		 */
		private final String uniqueName;

		private ParameterOwner(ParameterOwnerKind kind, String uniqueName) {
			this.kind = kind;
			this.uniqueName = uniqueName;
		}

		public ParameterOwnerKind getKind() {
			return kind;
		}

		public String getUniqueName() {
			return uniqueName;
		}
	}

	private static final String ELEMENT_PARAMETER_KEY = "elementParameter";

	private static final String ELEMENT_REF_KEY = "elementRef";

	private static final String ELEMENT_VALUE_KEY = "elementValue";

	private static final String NAME_KEY = "name";

	private static final String CONNECTION_KEY = "connection";

	private static final String NODE_KEY = "node";

	private static final String NOTE_KEY = "note";

	private static final String NOTE_ID_KEY = "id";

	/**
	 * Notes get ids Note_1, Note_2, ... in YAML order after duplicates are removed; expandNote
	 * strips the id again before handing notes to EMF.
	 */
	private static final String NOTE_ID_PREFIX = "Note_";

	private static final String FIELD_KEY = "field";

	// Note parameter names mapped to the field type written back into EMF.
	private static final Map<String, String> NOTE_PARAMETER_FIELDS = Map.ofEntries(
			Map.entry("NOTE_COLOR", "COLOR"),
			Map.entry("NOTETXT_COLOR", "COLOR"),
			Map.entry("NOTE_LINECOLOR", "COLOR"),
			Map.entry("NOTETXT_LEFT", "RADIO"),
			Map.entry("NOTETXT_RIGHT", "RADIO"),
			Map.entry("NOTETXT_CENTER", "RADIO"),
			Map.entry("NOTELABEL_CENTER", "RADIO"),
			Map.entry("NOTETXT_TOP", "RADIO"),
			Map.entry("NOTETXT_BOTTOM", "RADIO"),
			Map.entry("NOTE_FONT", "TEXT"),
			Map.entry("FONT_SIZE", "TEXT"),
			Map.entry("FONT_BOLD", "CHECK"),
			Map.entry("FONT_ITALIC", "CHECK"));

	/**
	 * Presence of this key at the root of the YAML map marks the process as a joblet during
	 * fromYaml.
	 */
	private static final String JOBLET_NODES_KEY = "jobletNodes";

	/**
	 * These two keys are added to the expanded root map when jobletNodes is present, naming the
	 * joblet class and namespace for the delegate.
	 */
	private static final String EMF_CLASS_KEY = "_emfClass";

	private static final String EMF_NS_URI_KEY = "_emfNsUri";

	private static final String JOBLET_PROCESS_EMF_CLASS = "JobletProcess";

	private static final String JOBLET_PROCESS_EMF_NS_URI = "http://www.talend.com/joblet.ecore";

	private static final String JOB_TYPE_KEY = "jobType";

	private static final String PARAMETERS_KEY = "parameters";

	private static final String COMPONENT_NAME_KEY = "componentName";

	private static final String COMPONENT_VERSION_KEY = "componentVersion";

	private static final String POSITION_X_KEY = "posX";

	private static final String POSITION_Y_KEY = "posY";

	/**
	 * Dropped from connection parameters in the MINIMAL profile when its value reads as false in
	 * any letter case.
	 */
	private static final String MONITOR_CONNECTION_KEY = "MONITOR_CONNECTION";

	private static final String TRACES_CONNECTION_FILTER_KEY = "TRACES_CONNECTION_FILTER";

	private static final String CONNECTOR_NAME_KEY = "connectorName";

	private static final String LABEL_KEY = "label";

	private static final String METANAME_KEY = "metaname";

	private static final String SOURCE_KEY = "source";

	private static final String LINE_STYLE_KEY = "lineStyle";

	private static final String FLOW_LINE_STYLE_NAME = "FLOW";

	/**
	 * Must stay declared before LINE_STYLE_NAME_TO_ID: static fields initialize in textual order,
	 * and createLineStyleNameToId reads this map, so swapping them would have it iterate a null
	 * field.
	 */
	private static final Map<Integer, String> LINE_STYLE_ID_TO_NAME = createLineStyleIdToName();

	private static final Map<String, Integer> LINE_STYLE_NAME_TO_ID = createLineStyleNameToId();

	private static final String SUBJOB_TITLE_COLOR_KEY = "SUBJOB_TITLE_COLOR";

	private static final String SUBJOB_COLOR_KEY = "SUBJOB_COLOR";

	/**
	 * Used for both the subjob title and body colors: filled in during expansion when a color is
	 * missing, and removed in MINIMAL output when a color equals it.
	 */
	private static final String DEFAULT_SUBJOB_COLOR = "0;93;185";

	private static final String UNIQUE_NAME_KEY = "UNIQUE_NAME";

	private static final String CONTEXT_KEY = "context";

	private static final String CONTEXTS_KEY = "contexts";

	private static final String DEFAULT_CONTEXT_KEY = "defaultContext";

	/**
	 * Key inside the YAML contexts block naming the default environment; it maps to the EMF
	 * defaultContext attribute.
	 */
	private static final String DEFAULT_ENVIRONMENT_KEY = "default_environment";

	private static final String OFFSET_LABEL_X_KEY = "offsetLabelX";

	private static final String OFFSET_LABEL_Y_KEY = "offsetLabelY";

	private static final String VARIABLES_KEY = "variables";

	private static final String ENVIRONMENTS_KEY = "environments";

	private static final String CONTEXT_PARAMETER_KEY = "contextParameter";

	private static final String TYPE_KEY = "type";

	private static final String COMMENT_KEY = "comment";

	private static final String ROUTINES_PARAMETER_KEY = "routinesParameter";

	private static final String SUBJOB_KEY = "subjob";

	private static final String VALUE_KEY = "value";

	private static final String METADATA_KEY = "metadata";

	private static final String CONNECTOR_KEY = "connector";

	private static final String COLUMN_KEY = "column";

	private static final String KEY_KEY = "key";

	private static final String LENGTH_KEY = "length";

	private static final String NULLABLE_KEY = "nullable";

	private static final String PATTERN_KEY = "pattern";

	private static final String PRECISION_KEY = "precision";

	private static final String ORIGINAL_LENGTH_KEY = "originalLength";

	private static final String USEFUL_COLUMN_KEY = "usefulColumn";

	private static final String DEFAULT_VALUE_KEY = "defaultValue";

	private static final String NODEDATA_KEY = "nodeData";

	private static final String UI_PROPERTIES_KEY = "uiProperties";

	private static final String VAR_TABLES_KEY = "varTables";

	private static final String SIZE_STATE_KEY = "sizeState";

	private static final String MINIMIZED_KEY = "minimized";

	private static final String MAPPER_TABLE_ENTRIES_KEY = "mapperTableEntries";

	/**
	 * The YAML side calls a table's filter filterExpression while the EMF side calls it
	 * expressionFilter; the normalizeTableFilterKeys methods rename between the two.
	 */
	private static final String FILTER_EXPRESSION_YAML_KEY = "filterExpression";

	private static final String EXPRESSION_FILTER_EMF_KEY = "expressionFilter";

	private static final String ACTIVATE_EXPRESSION_FILTER_KEY = "activateExpressionFilter";

	/**
	 * Capitalized table keys used in DBMap nodeData; expandNodeData treats them like the lowercase
	 * tMap-style keys.
	 */
	private static final String DBMAP_INPUT_TABLES_KEY = "InputTables";

	private static final String DBMAP_OUTPUT_TABLES_KEY = "OutputTables";

	private static final String DBMAP_MAPPER_TABLE_ENTRIES_KEY = "DBMapperTableEntries";

	// Default used when callers do not provide a visibility policy.
	public static final ParameterVisibilityResolver SHOW_ALL_PARAMETERS = (owner, rawParameter) -> true;

	// Top-level keys carried alongside the process that are not part of the EMF ProcessType.
	private static final Set<String> KNOWN_EXTRA_KEYS = Set.of("springContent");

	/**
	 * EMF serializer and loader configured in the constructor with a feature filter; every YAML
	 * string this class produces or reads passes through it.
	 */
	private final EmfYamlConverter delegate;

	private final Profile profile;

	private final ParameterVisibilityResolver visibilityResolver;

	/**
	 * Built-in handlers come first and any extra handlers after them. Every hook loops over the
	 * whole list, but nodeData expansion stops at the first handler that supports the component.
	 */
	private final List<ComponentNodeDataHandler> componentNodeDataHandlers;

	/**
	 * Pairs a loaded process with the root keys that were removed before conversion; the process
	 * is null when the input YAML was null or blank.
	 */
	public static final class ParsedProcessYaml {
		private final ProcessType processType;

		private final Map<String, Object> extras;

		public ParsedProcessYaml(ProcessType processType, Map<String, Object> extras) {
			this.processType = processType;
			// Copies the caller's map, so later changes to it do not show through getExtras; a
			// null map becomes an empty one.
			this.extras = extras == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(extras));
		}

		public ProcessType getProcessType() {
			return processType;
		}

		public Map<String, Object> getExtras() {
			return extras;
		}
	}

	public ProcessTypeYamlConverter() {
		this(Profile.FIDELITY, SHOW_ALL_PARAMETERS);
	}

	public ProcessTypeYamlConverter(Profile profile) {
		this(profile, SHOW_ALL_PARAMETERS);
	}

	public ProcessTypeYamlConverter(Profile profile, ParameterVisibilityResolver visibilityResolver) {
		this(profile, visibilityResolver, List.of());
	}

	/**
	 * Null profile falls back to FIDELITY and a null resolver to SHOW_ALL_PARAMETERS. An extra
	 * handler that supports the same component as a built-in still receives beforeToYaml,
	 * beforeFromYaml and afterFromYaml, but expandNodeDataForEmf goes only to the built-in, which
	 * is found first.
	 */
	public ProcessTypeYamlConverter(Profile profile, ParameterVisibilityResolver visibilityResolver,
			List<ComponentNodeDataHandler> extraHandlers) {
		this.profile = profile == null ? Profile.FIDELITY : profile;
		this.visibilityResolver = visibilityResolver == null ? SHOW_ALL_PARAMETERS : visibilityResolver;
		List<ComponentNodeDataHandler> all = new ArrayList<>(List.of(
				new TMapNodeDataHandler(),
				new DBMapNodeDataHandler(),
				new TXmlMapNodeDataHandler()));
		if (extraHandlers != null) {
			all.addAll(extraHandlers);
		}
		this.componentNodeDataHandlers = Collections.unmodifiableList(all);
		// Skip screenshots and the connections of XmlMapData.
		this.delegate = new EmfYamlConverter(List.of(
				(obj, feature) -> {
					// The filter returns true for a feature that should be left out of
					// serialization and loading.
					String name = feature.getName();
					if ("screenshot".equals(name) || "screenshots".equals(name)) {
						return true;
					}

					// Only the XmlMapData class has its connections feature filtered; a feature
					// named connections on any other class, such as the process itself, is still
					// processed.
					return "connections".equals(name)
							&& "XmlMapData".equals(obj.eClass().getName());
				}));
	}

	public String toYaml(ProcessType processType) {
		return toYaml(processType, null);
	}

	/**
	 * Validation runs first, so a node carrying nodeData for a component no handler supports fails
	 * before any serialization. Extra fields are added last: a new key lands at the end of the
	 * map, while a key that already exists, such as node, has its value replaced in place. Entries
	 * with a null key or value are skipped.
	 */
	public String toYaml(ProcessType processType, Map<String, Object> extraTopLevelFields) {
		if (processType == null) {
			throw new IllegalArgumentException("processType must not be null");
		}
		validateNodeDataCoverage(processType);

		// Round trip through a YAML string turns the EMF object into plain maps and lists that the
		// simplify methods can rewrite.
		Map<String, Object> rawMap = EmfYamlConverter.loadYamlMap(delegate.toYaml(processType));
		Map<String, Object> simplifiedMap = simplifyProcessMap(rawMap);
		// Handlers run after simplification, so they see nodes keyed by unique name and parameters
		// as name-to-value maps.
		handleSpecificComponentsBeforeToYaml(processType, simplifiedMap);

		if (extraTopLevelFields != null) {
			for (Map.Entry<String, Object> entry : extraTopLevelFields.entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null) {
					simplifiedMap.put(entry.getKey(), entry.getValue());
				}
			}
		}
		return EmfYamlConverter.dumpYamlMap(simplifiedMap);
	}

	/**
	 * Null or blank input returns null rather than throwing. Root keys listed in KNOWN_EXTRA_KEYS
	 * are not removed here and go to the delegate like any other key.
	 */
	public ProcessType fromYaml(String yaml) {
		if (yaml == null || yaml.isBlank()) {
			return null;
		}
		return fromYamlMap(EmfYamlConverter.loadYamlMap(yaml));
	}

	/**
	 * Removes each known extra key from the loaded map before conversion, so the delegate never
	 * sees it; only extras with non-null values are kept.
	 */
	public ParsedProcessYaml fromYamlWithExtras(String yaml) {
		if (yaml == null || yaml.isBlank()) {
			return new ParsedProcessYaml(null, Map.of());
		}
		Map<String, Object> simplifiedMap = EmfYamlConverter.loadYamlMap(yaml);
		Map<String, Object> extras = new LinkedHashMap<>();
		for (String extraKey : KNOWN_EXTRA_KEYS) {
			Object value = simplifiedMap.remove(extraKey);
			if (value != null) {
				extras.put(extraKey, value);
			}
		}
		return new ParsedProcessYaml(fromYamlMap(simplifiedMap), extras);
	}

	/**
	 * Order matters. Empty nodeData is pruned before validation so nodeData: {} on any component
	 * is accepted. Handlers take their state from the simplified map before expansion. The joblet
	 * check reads the simplified map because expandProcessMap rebuilds the root. The expanded map
	 * is dumped back to YAML for the delegate, and the same state goes back to each handler
	 * afterwards.
	 */
	private ProcessType fromYamlMap(Map<String, Object> simplifiedMap) {
		pruneEmptyNodeData(simplifiedMap);
		validateNodeDataCoverage(simplifiedMap);
		Map<ComponentNodeDataHandler, Object> componentState = handleSpecificComponentsBeforeFromYaml(simplifiedMap);
		Map<String, Object> expandedMap = expandProcessMap(simplifiedMap);
		maybeInjectJobletRootTypeHint(simplifiedMap, expandedMap);
		ProcessType process = (ProcessType) delegate.fromYaml(
				EmfYamlConverter.dumpYamlMap(expandedMap),
				TalendFilePackage.Literals.PROCESS_TYPE);
		handleSpecificComponentsAfterFromYaml(process, componentState);
		return process;
	}

	/**
	 * Uses putIfAbsent, so _emfClass or _emfNsUri values already in the YAML, which
	 * expandProcessMap copies through, win over these defaults.
	 */
	private void maybeInjectJobletRootTypeHint(Map<String, Object> simplifiedMap, Map<String, Object> expandedMap) {
		if (!simplifiedMap.containsKey(JOBLET_NODES_KEY)) {
			return;
		}
		// A root jobletNodes entry marks the process as a joblet.
		expandedMap.putIfAbsent(EMF_CLASS_KEY, JOBLET_PROCESS_EMF_CLASS);
		expandedMap.putIfAbsent(EMF_NS_URI_KEY, JOBLET_PROCESS_EMF_NS_URI);
	}

	@SuppressWarnings("unchecked")
	private void pruneEmptyNodeData(Map<String, Object> simplifiedMap) {
		Object rawNodes = simplifiedMap.get(NODE_KEY);
		if (!(rawNodes instanceof Map)) {
			return;
		}
		Map<String, Object> nodes = asMap(rawNodes, "process nodes");
		for (Map.Entry<String, Object> nodeEntry : nodes.entrySet()) {
			Map<String, Object> node = asMap(nodeEntry.getValue(), "process node");
			if (!node.containsKey(NODEDATA_KEY)) {
				continue;
			}
			if (isEmptyNodeDataPayload(node.get(NODEDATA_KEY))) {
				node.remove(NODEDATA_KEY);
			}
		}
	}

	/**
	 * EMF-side check used by toYaml: every node with non-null nodeData must have a component name
	 * some handler supports; a missing component name fails, and the message then shows null.
	 */
	private void validateNodeDataCoverage(ProcessType processType) {
		if (processType == null) {
			return;
		}
		for (Object rawNode : processType.getNode()) {
			if (!(rawNode instanceof NodeType node)) {
				continue;
			}
			if (node.getNodeData() == null) {
				continue;
			}
			if (!isSupportedNodeDataComponent(node.getComponentName())) {
				throw validationException("Unsupported nodeData component: "
						+ normalizeScalar(node.getComponentName()));
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void validateNodeDataCoverage(Map<String, Object> simplifiedMap) {
		Object rawNodes = simplifiedMap.get(NODE_KEY);
		if (!(rawNodes instanceof Map)) {
			return;
		}
		Map<String, Object> nodes = asMap(rawNodes, "process nodes");
		for (Map.Entry<String, Object> nodeEntry : nodes.entrySet()) {
			Map<String, Object> node = asMap(nodeEntry.getValue(), "process node");
			if (!node.containsKey(NODEDATA_KEY) || isEmptyNodeDataPayload(node.get(NODEDATA_KEY))) {
				continue;
			}
			String componentName = normalizeScalar(node.get(COMPONENT_NAME_KEY));
			if (!isSupportedNodeDataComponent(componentName)) {
				throw validationException("Unsupported nodeData component: "
						+ componentName
						+ " (node=" + nodeEntry.getKey() + ")");
			}
		}
	}

	/**
	 * Returns true as soon as one handler supports the name, checking handlers in list order; a
	 * null name is never supported.
	 */
	private boolean isSupportedNodeDataComponent(String componentName) {
		if (componentName == null) {
			return false;
		}
		for (ComponentNodeDataHandler handler : componentNodeDataHandlers) {
			if (handler.supports(componentName)) {
				return true;
			}
		}
		return false;
	}

	private IllegalArgumentException validationException(String message) {
		return new IllegalArgumentException(message);
	}

	/**
	 * Only null or an empty map counts as empty; an empty list or any scalar is treated as a real
	 * payload.
	 */
	private boolean isEmptyNodeDataPayload(Object nodeDataPayload) {
		if (nodeDataPayload == null) {
			return true;
		}
		if (nodeDataPayload instanceof Map) {
			return ((Map<?, ?>) nodeDataPayload).isEmpty();
		}
		return false;
	}

	private void handleSpecificComponentsBeforeToYaml(ProcessType processType, Map<String, Object> simplifiedMap) {
		for (ComponentNodeDataHandler handler : componentNodeDataHandlers) {
			handler.beforeToYaml(processType, simplifiedMap);
		}
	}

	/**
	 * Collects each handler's beforeFromYaml result, even null, so
	 * handleSpecificComponentsAfterFromYaml can return the state to the handler that produced it.
	 */
	private Map<ComponentNodeDataHandler, Object> handleSpecificComponentsBeforeFromYaml(
			Map<String, Object> simplifiedMap) {
		Map<ComponentNodeDataHandler, Object> stateByHandler = new LinkedHashMap<>();
		for (ComponentNodeDataHandler handler : componentNodeDataHandlers) {
			stateByHandler.put(handler, handler.beforeFromYaml(simplifiedMap));
		}
		return stateByHandler;
	}

	private void handleSpecificComponentsAfterFromYaml(ProcessType process,
			Map<ComponentNodeDataHandler, Object> stateByHandler) {
		for (ComponentNodeDataHandler handler : componentNodeDataHandlers) {
			handler.afterFromYaml(process, stateByHandler.get(handler));
		}
	}

	/**
	 * Only the first handler that supports the component expands its nodeData; later handlers in
	 * the list are not consulted for that node.
	 */
	private void handleSpecificComponentExpandNodeData(Map<String, Object> expandedNodeData, String componentName) {
		for (ComponentNodeDataHandler handler : componentNodeDataHandlers) {
			if (handler.supports(componentName)) {
				handler.expandNodeDataForEmf(expandedNodeData);
				return;
			}
		}
	}

	/**
	 * Rewrites the delegate's raw root map key by key, keeping its order, except that context is
	 * renamed contexts and jobType is later moved to the front. Any key not named here passes
	 * through unchanged.
	 */
	private Map<String, Object> simplifyProcessMap(Map<String, Object> rawMap) {
		Map<String, Object> simplified = new LinkedHashMap<>();
		Object defaultContext = rawMap.get(DEFAULT_CONTEXT_KEY);
		// Needs both the key and a non-null value; only then is defaultContext dropped, because
		// simplifyContexts stores it as default_environment.
		boolean hasContexts = rawMap.containsKey(CONTEXT_KEY) && rawMap.get(CONTEXT_KEY) != null;
		for (Map.Entry<String, Object> entry : rawMap.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (PARAMETERS_KEY.equals(key)) {
				simplified.put(PARAMETERS_KEY, simplifyProcessParameters(value));
			} else if (CONTEXT_KEY.equals(key)) {
				simplified.put(CONTEXTS_KEY, simplifyContexts(value, defaultContext));
			} else if (DEFAULT_CONTEXT_KEY.equals(key)) {
				// Keep defaultContext only when it is not embedded by simplifyContexts.
				if (!hasContexts) {
					simplified.put(key, value);
				}
			} else if (NODE_KEY.equals(key)) {
				simplified.put(key, simplifyNodeMap(value));
			} else if (NOTE_KEY.equals(key)) {
				simplified.put(key, simplifyNotes(value));
			} else if (JOBLET_NODES_KEY.equals(key)) {
				simplified.put(key, simplifyNodeMap(value));
			} else if (CONNECTION_KEY.equals(key)) {
				simplified.put(key, simplifyConnectionMap(value));
			} else if (SUBJOB_KEY.equals(key)) {
				simplified.put(key, simplifySubjobMap(value));
			} else {
				simplified.put(key, value);
			}
		}
		return orderTopLevelForYaml(simplified);
	}

	/**
	 * Reverses simplifyProcessMap: contexts becomes context, and its default_environment becomes
	 * defaultContext. Keyed nodes, connections and subjobs turn back into lists, and unknown keys
	 * are copied as they are.
	 */
	private Map<String, Object> expandProcessMap(Map<String, Object> simplifiedMap) {
		Map<String, Object> expanded = new LinkedHashMap<>();
		Object expandedDefaultContext = null;
		for (Map.Entry<String, Object> entry : simplifiedMap.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (PARAMETERS_KEY.equals(key)) {
				expanded.put(PARAMETERS_KEY, expandProcessParameters(value));
			} else if (CONTEXTS_KEY.equals(key)) {
				Map<String, Object> contextContainer = asMap(value, "contexts");
				expanded.put(CONTEXT_KEY, expandContexts(contextContainer));
				Object defaultEnvironment = contextContainer.get(DEFAULT_ENVIRONMENT_KEY);
				if (defaultEnvironment != null) {
					expandedDefaultContext = String.valueOf(defaultEnvironment);
				}
			} else if (NODE_KEY.equals(key)) {
				expanded.put(key, expandNodeMap(value));
			} else if (NOTE_KEY.equals(key)) {
				expanded.put(key, expandNotes(value));
			} else if (JOBLET_NODES_KEY.equals(key)) {
				expanded.put(key, expandNodeMap(value));
			} else if (CONNECTION_KEY.equals(key)) {
				expanded.put(key, expandConnectionMap(value));
			} else if (SUBJOB_KEY.equals(key)) {
				expanded.put(key, expandSubjobMap(value));
			} else {
				expanded.put(key, value);
			}
		}
		// A defaultContext key written directly in the YAML wins over the default_environment
		// found inside contexts.
		if (expandedDefaultContext != null && !expanded.containsKey(DEFAULT_CONTEXT_KEY)) {
			expanded.put(DEFAULT_CONTEXT_KEY, expandedDefaultContext);
		}
		return expanded;
	}

	/**
	 * Duplicates are found by comparing the whole simplified note with map equality, so notes
	 * identical in every field collapse into one. Ids are given after deduplication, so three
	 * notes where the second equals the first become Note_1 and Note_2.
	 */
	private Object simplifyNotes(Object value) {
		List<Object> notes = asList(value, "process notes");
		List<Object> identifiedNotes = new ArrayList<>(notes.size());
		Set<Map<String, Object>> seenNotes = new LinkedHashSet<>();
		for (Object rawNote : notes) {
			Map<String, Object> note = simplifyNote(asMap(rawNote, "process note"));
			if (!seenNotes.add(note)) {
				continue;
			}
			// The id goes on a copy, because changing a map already held in the hash set would
			// change its hash and break later lookups.
			Map<String, Object> identifiedNote = new LinkedHashMap<>(note);
			identifiedNote.put(NOTE_ID_KEY, NOTE_ID_PREFIX + (identifiedNotes.size() + 1));
			identifiedNotes.add(identifiedNote);
		}
		return identifiedNotes;
	}

	/**
	 * Note parameters pass through the visibility resolver with a NOTE owner; every other note
	 * field is copied unchanged.
	 */
	private Map<String, Object> simplifyNote(Map<String, Object> rawNote) {
		Map<String, Object> simplifiedNote = new LinkedHashMap<>();
		for (Map.Entry<String, Object> entry : rawNote.entrySet()) {
			if (ELEMENT_PARAMETER_KEY.equals(entry.getKey())) {
				simplifiedNote.put(PARAMETERS_KEY, simplifyElementParameters(entry.getValue(),
						new ParameterOwner(ParameterOwnerKind.NOTE, null)));
			} else {
				simplifiedNote.put(entry.getKey(), entry.getValue());
			}
		}
		return simplifiedNote;
	}

	private Object expandNotes(Object value) {
		List<Object> notes = asList(value, "process notes");
		List<Object> persistentNotes = new ArrayList<>(notes.size());
		for (Object rawNote : notes) {
			persistentNotes.add(expandNote(asMap(rawNote, "process note")));
		}
		return persistentNotes;
	}

	/**
	 * The id is dropped. When a parameters map exists it is merged with any elementParameter list
	 * also present, and that list is then skipped so it is not written twice; without parameters,
	 * an elementParameter list passes through as is.
	 */
	private Map<String, Object> expandNote(Map<String, Object> simplifiedNote) {
		Map<String, Object> expandedNote = new LinkedHashMap<>();
		Object simplifiedParameters = simplifiedNote.get(PARAMETERS_KEY);
		for (Map.Entry<String, Object> entry : simplifiedNote.entrySet()) {
			String key = entry.getKey();
			if (NOTE_ID_KEY.equals(key)) {
				continue;
			}
			if (PARAMETERS_KEY.equals(key)) {
				List<Object> expandedParameters = expandNoteParameters(
						simplifiedNote.get(ELEMENT_PARAMETER_KEY), simplifiedParameters);
				// A note whose merged parameter list is empty gets no elementParameter key at all.
				if (!expandedParameters.isEmpty()) {
					expandedNote.put(ELEMENT_PARAMETER_KEY, expandedParameters);
				}
			} else if (ELEMENT_PARAMETER_KEY.equals(key) && simplifiedParameters != null) {
				continue;
			} else {
				expandedNote.put(key, entry.getValue());
			}
		}
		return expandedNote;
	}

	/**
	 * Merges by name, with simplified values replacing legacy entries of the same name while
	 * keeping the legacy position. Example: legacy NOTE_FONT, FONT_SIZE and simplified
	 * FONT_SIZE=12, FONT_BOLD=true give NOTE_FONT as it was, FONT_SIZE with field TEXT, then
	 * FONT_BOLD with field CHECK. Legacy entries without a name are dropped.
	 */
	private List<Object> expandNoteParameters(Object legacyParameters, Object simplifiedParameters) {
		Map<String, Map<String, Object>> parametersByName = new LinkedHashMap<>();
		if (legacyParameters != null) {
			for (Object rawParameter : asList(legacyParameters, "note element parameters")) {
				Map<String, Object> parameter = asMap(rawParameter, "note element parameter");
				Object name = parameter.get(NAME_KEY);
				if (name != null) {
					parametersByName.put(String.valueOf(name), parameter);
				}
			}
		}
		if (simplifiedParameters != null) {
			for (Map.Entry<String, Object> entry : asMap(simplifiedParameters, "note parameters").entrySet()) {
				Map<String, Object> parameter = new LinkedHashMap<>();
				String field = NOTE_PARAMETER_FIELDS.get(entry.getKey());
				if (field != null) {
					// The field is put before the expanded name and value, so each rebuilt note
					// parameter lists field first.
					parameter.put(FIELD_KEY, field);
				}
				parameter.putAll(expandElementParameter(entry.getKey(), entry.getValue()));
				parametersByName.put(entry.getKey(), parameter);
			}
		}
		return new ArrayList<>(parametersByName.values());
	}

	/**
	 * Puts jobType first when present and keeps every other key in its existing order.
	 */
	private Map<String, Object> orderTopLevelForYaml(Map<String, Object> map) {
		Map<String, Object> ordered = new LinkedHashMap<>();
		putIfPresent(ordered, map, JOB_TYPE_KEY);
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			ordered.putIfAbsent(entry.getKey(), entry.getValue());
		}
		return ordered;
	}

	@SuppressWarnings("unchecked")
	private Object simplifyContexts(Object value, Object defaultContext) {
		List<Object> rawContexts = asList(value, "contexts");
		Map<String, Object> simplifiedContexts = new LinkedHashMap<>();
		String defaultEnvironment = defaultContext != null ? String.valueOf(defaultContext) : null;
		if (defaultEnvironment == null && !rawContexts.isEmpty()) {
			Map<String, Object> firstContext = asMap(rawContexts.get(0), "context");
			Object firstName = firstContext.get(NAME_KEY);
			if (firstName != null) {
				defaultEnvironment = String.valueOf(firstName);
			}
		}
		if (defaultEnvironment != null) {
			simplifiedContexts.put(DEFAULT_ENVIRONMENT_KEY, defaultEnvironment);
		}

		Map<String, Object> variables = new LinkedHashMap<>();
		for (Object rawContext : rawContexts) {
			Map<String, Object> context = asMap(rawContext, "context");
			Object rawEnvironmentName = context.get(NAME_KEY);
			if (rawEnvironmentName == null) {
				continue;
			}
			String environmentName = String.valueOf(rawEnvironmentName);

			Object rawContextParameters = context.get(CONTEXT_PARAMETER_KEY);
			List<Object> contextParameters = rawContextParameters == null
					? List.of()
					: asList(rawContextParameters, "context parameters");
			for (Object rawContextParameter : contextParameters) {
				Map<String, Object> contextParameter = asMap(rawContextParameter, "context parameter");
				Object rawVariableName = contextParameter.get(NAME_KEY);
				if (rawVariableName == null) {
					continue;
				}
				String variableName = String.valueOf(rawVariableName);
				// Creates the variable entry the first time its name is met in any environment;
				// later environments add to the same map.
				Map<String, Object> variable = asMap(
						variables.computeIfAbsent(variableName, key -> new LinkedHashMap<>()), "variable");
				// A YAML variable stores its definition once. EMF repeats this definition in
				// contextParameter objects for each environment.
				Object rawType = contextParameter.get(TYPE_KEY);
				// The type is stored once with the id_ prefix removed, so id_Integer becomes
				// Integer.
				if (rawType != null && !variable.containsKey(TYPE_KEY)) {
					variable.put(TYPE_KEY, simplifyContextType(String.valueOf(rawType)));
				}
				Object rawComment = contextParameter.get(COMMENT_KEY);
				// Empty comments and prompts are not stored; expandContexts writes an empty string
				// back when they are absent.
				if (rawComment != null && !String.valueOf(rawComment).isEmpty()
						&& !variable.containsKey(COMMENT_KEY)) {
					variable.put(COMMENT_KEY, rawComment);
				}
				Object rawPrompt = contextParameter.get("prompt");
				if (rawPrompt != null && !String.valueOf(rawPrompt).isEmpty()
						&& !variable.containsKey("prompt")) {
					variable.put("prompt", rawPrompt);
				}
				Object rawPromptNeeded = contextParameter.get("promptNeeded");
				if (rawPromptNeeded != null && !variable.containsKey("promptNeeded")) {
					variable.put("promptNeeded", rawPromptNeeded);
				}
				Object rawRepositoryContextId = contextParameter.get("repositoryContextId");
				if (rawRepositoryContextId != null
						&& !variable.containsKey("repositoryContextId")) {
					variable.put("repositoryContextId", rawRepositoryContextId);
				}
				Object rawValue = contextParameter.get(VALUE_KEY);
				// The variable-level value is the first non-null value met across environments in
				// order.
				if (rawValue != null && !variable.containsKey(VALUE_KEY)) {
					variable.put(VALUE_KEY, rawValue);
				}

				Map<String, Object> environments = asMap(
						variable.computeIfAbsent(ENVIRONMENTS_KEY, key -> new LinkedHashMap<>()),
						"variable environments");
				// Written even when the value is null, so the environment still appears among this
				// variable's keys and is rebuilt on expansion.
				environments.put(environmentName, contextParameter.get(VALUE_KEY));
			}
		}
		simplifiedContexts.put(VARIABLES_KEY, variables);
		return simplifiedContexts;
	}

	@SuppressWarnings("unchecked")
	private Object expandContexts(Map<String, Object> contexts) {
		Map<String, Object> variables = asMap(
				contexts.getOrDefault(VARIABLES_KEY, Map.of()), "context variables");
		Set<String> environmentNames = new LinkedHashSet<>();
		Object rawDefaultEnvironment = contexts.get(DEFAULT_ENVIRONMENT_KEY);
		String defaultEnvironment = rawDefaultEnvironment == null
				? null
				: String.valueOf(rawDefaultEnvironment);
		if (defaultEnvironment != null && !defaultEnvironment.isEmpty()) {
			environmentNames.add(defaultEnvironment);
		}
		for (Object rawVariable : variables.values()) {
			Map<String, Object> variable = asMap(rawVariable, "context variable");
			Map<String, Object> environments = asMap(
					variable.getOrDefault(ENVIRONMENTS_KEY, Map.of()), "variable environments");
			for (String environmentName : environments.keySet()) {
				environmentNames.add(environmentName);
			}
		}
		if (environmentNames.isEmpty()) {
			environmentNames.add("Default");
		}

		// Each EMF environment carries the values of every declared variable.
		List<Object> expandedContexts = new ArrayList<>(environmentNames.size());
		for (String environmentName : environmentNames) {
			Map<String, Object> context = new LinkedHashMap<>();
			context.put(NAME_KEY, environmentName);
			// confirmationNeeded and hide are not kept in the YAML, so every rebuilt environment
			// gets false for both.
			context.put("confirmationNeeded", Boolean.FALSE);
			context.put("hide", Boolean.FALSE);
			List<Object> contextParameters = new ArrayList<>(variables.size());
			for (Map.Entry<String, Object> variableEntry : variables.entrySet()) {
				String variableName = variableEntry.getKey();
				Map<String, Object> variable = asMap(variableEntry.getValue(), "context variable");
				Map<String, Object> environments = asMap(
						variable.getOrDefault(ENVIRONMENTS_KEY, Map.of()), "variable environments");
				Map<String, Object> contextParameter = new LinkedHashMap<>();
				contextParameter.put(NAME_KEY, variableName);
				Object comment = variable.get(COMMENT_KEY);
				contextParameter.put(COMMENT_KEY, comment == null ? "" : comment);
				contextParameter.put("prompt", variable.getOrDefault("prompt", ""));
				// The fallback is the string false rather than a Boolean.
				contextParameter.put("promptNeeded", variable.getOrDefault("promptNeeded", Boolean.FALSE.toString()));
				contextParameter.put("repositoryContextId", variable.getOrDefault("repositoryContextId", ""));
				contextParameter.put(TYPE_KEY, expandContextType(variable.get(TYPE_KEY)));
				contextParameter.put(VALUE_KEY, environments.get(environmentName));
				contextParameters.add(contextParameter);
			}
			context.put(CONTEXT_PARAMETER_KEY, contextParameters);
			expandedContexts.add(context);
		}
		return expandedContexts;
	}

	/**
	 * Example: id_Integer gives Integer, Integer stays Integer, and null or empty gives String.
	 */
	private String simplifyContextType(String rawType) {
		if (rawType == null || rawType.isEmpty()) {
			return "String";
		}
		if (rawType.startsWith("id_")) {
			return rawType.substring("id_".length());
		}
		return rawType;
	}

	/**
	 * Reverse of simplifyContextType: Integer gives id_Integer, id_Date stays as is, and null or
	 * empty gives id_String.
	 */
	private String expandContextType(Object simplifiedType) {
		String type = simplifiedType == null ? "String" : String.valueOf(simplifiedType);
		if (type.isEmpty()) {
			return "id_String";
		}
		if (type.startsWith("id_")) {
			return type;
		}
		return "id_" + type;
	}

	/**
	 * routinesParameter is kept raw inside the same parameters map, after the element parameters,
	 * so it replaces an element parameter that has the same name.
	 */
	private Object simplifyProcessParameters(Object value) {
		Map<String, Object> rawParameters = asMap(value, "process parameters");
		Map<String, Object> simplifiedParameters = simplifyElementParameters(
				rawParameters.get(ELEMENT_PARAMETER_KEY),
				new ParameterOwner(ParameterOwnerKind.PROCESS, null));
		Object routinesParameter = rawParameters.get(ROUTINES_PARAMETER_KEY);
		if (routinesParameter != null) {
			simplifiedParameters.put(ROUTINES_PARAMETER_KEY, routinesParameter);
		}
		return simplifiedParameters;
	}

	/**
	 * Rejects a map that still holds an elementParameter list. Every key other than
	 * routinesParameter turns into one element parameter, in map order.
	 */
	private Object expandProcessParameters(Object value) {
		Map<String, Object> simplifiedParameters = asMap(value, "process parameters");
		rejectOldParameterShape(simplifiedParameters, "process parameters");

		// The simplified process owns all its parameters, including routines.
		// In EMF, routinesParameter is a sibling of elementParameter.
		Map<String, Object> expandedParameters = new LinkedHashMap<>();
		List<Object> elementParameters = new ArrayList<>();
		for (Map.Entry<String, Object> entry : simplifiedParameters.entrySet()) {
			if (ROUTINES_PARAMETER_KEY.equals(entry.getKey())) {
				expandedParameters.put(ROUTINES_PARAMETER_KEY, entry.getValue());
			} else {
				elementParameters.add(expandElementParameter(entry.getKey(), entry.getValue()));
			}
		}
		// No elementParameter key is written when the process has no element parameters.
		if (!elementParameters.isEmpty()) {
			expandedParameters.put(ELEMENT_PARAMETER_KEY, elementParameters);
		}
		return expandedParameters;
	}

	/**
	 * Handles the list form, where each item is already a simplified node with its own parameters;
	 * no map key exists, so no UNIQUE_NAME is injected.
	 */
	private Object expandItemList(Object value) {
		List<Object> simplifiedNodes = asList(value, "process nodes");
		List<Object> expandedNodes = new ArrayList<>(simplifiedNodes.size());
		for (Object simplifiedNode : simplifiedNodes) {
			expandedNodes.add(expandNode(asMap(simplifiedNode, "process node")));
		}
		return expandedNodes;
	}

	/**
	 * Key choice: UNIQUE_NAME parameter, else label, else componentName with a per-component
	 * counter, else node_N; ensureUniqueKey then resolves clashes. A node whose UNIQUE_NAME was
	 * already seen is dropped entirely. Example: two nodes of component C with neither UNIQUE_NAME
	 * nor label get C_1 and C_2.
	 */
	private Object simplifyNodeMap(Object value) {
		List<Object> rawNodes = asList(value, "process nodes");
		Map<String, Object> simplifiedNodes = new LinkedHashMap<>(rawNodes.size());
		Set<String> seenUniqueNames = new LinkedHashSet<>();
		Map<String, Integer> componentCounters = new LinkedHashMap<>();
		// Counts nodes kept so far, starting at 1; it is used both for node_N keys and as the
		// first suffix tried on a clash.
		int fallbackIndex = 1;

		for (Object rawNode : rawNodes) {
			Map<String, Object> simplifiedNode = simplifyNode(asMap(rawNode, "process node"),
					ParameterOwnerKind.NODE);
			Map<String, Object> parameters = mutableParametersMap(simplifiedNode, "node parameters");

			String uniqueName = normalizeIdentityKey(parameters.get(UNIQUE_NAME_KEY));
			// A null name is never a duplicate, so nodes without UNIQUE_NAME are always kept.
			if (isDuplicateIdentity(uniqueName, seenUniqueNames)) {
				continue;
			}
			// UNIQUE_NAME leaves the parameters because the map key now carries it; expandNodeMap
			// puts it back.
			String key = normalizeIdentityKey(parameters.remove(UNIQUE_NAME_KEY));
			if (key == null) {
				key = normalizeIdentityKey(simplifiedNode.get(LABEL_KEY));
			}
			if (key == null) {
				String componentName = normalizeIdentityKey(simplifiedNode.get(COMPONENT_NAME_KEY));
				if (componentName != null) {
					int next = componentCounters.getOrDefault(componentName, 0) + 1;
					componentCounters.put(componentName, next);
					key = componentName + "_" + next;
				}
			}
			if (key == null) {
				key = "node_" + fallbackIndex;
			}
			key = ensureUniqueKey(key, simplifiedNodes, "node", fallbackIndex);
			fallbackIndex++;

			// An empty parameters map is removed so the YAML holds no empty block.
			if (parameters.isEmpty()) {
				simplifiedNode.remove(PARAMETERS_KEY);
			} else {
				simplifiedNode.put(PARAMETERS_KEY, parameters);
			}
			simplifiedNodes.put(key, simplifiedNode);
		}
		return simplifiedNodes;
	}

	@SuppressWarnings("unchecked")
	private Object expandNodeMap(Object value) {
		if (value instanceof List) {
			return expandItemList(value);
		}

		Map<String, Object> simplifiedNodes = asMap(value, "process nodes");
		List<Object> expandedNodes = new ArrayList<>(simplifiedNodes.size());
		for (Map.Entry<String, Object> entry : simplifiedNodes.entrySet()) {
			String uniqueName = entry.getKey();
			Map<String, Object> simplifiedNode = asMap(entry.getValue(), "process node");
			Map<String, Object> simplifiedNodeWithUniqueName = new LinkedHashMap<>();
			for (Map.Entry<String, Object> nodeEntry : simplifiedNode.entrySet()) {
				if (PARAMETERS_KEY.equals(nodeEntry.getKey())) {
					Map<String, Object> parameters = prependUniqueName(
							optionalMap(nodeEntry.getValue(), "node parameters"),
							uniqueName);
					simplifiedNodeWithUniqueName.put(PARAMETERS_KEY, parameters);
				} else {
					simplifiedNodeWithUniqueName.put(nodeEntry.getKey(), nodeEntry.getValue());
				}
			}
			if (!simplifiedNodeWithUniqueName.containsKey(PARAMETERS_KEY)) {
				simplifiedNodeWithUniqueName.put(PARAMETERS_KEY, prependUniqueName(Map.of(), uniqueName));
			}
			expandedNodes.add(expandNode(simplifiedNodeWithUniqueName));
		}
		return expandedNodes;
	}

	/**
	 * Same identity rules as simplifyNodeMap, except the third fallback is source_to_target and
	 * the last one connection_N. The line style becomes a name before parameters are read, MINIMAL
	 * pruning runs before ordering, and duplicates by UNIQUE_NAME are dropped.
	 */
	private Object simplifyConnectionMap(Object value) {
		List<Object> rawConnections = asList(value, "process connections");
		Map<String, Object> simplifiedConnections = new LinkedHashMap<>(rawConnections.size());
		Set<String> seenUniqueNames = new LinkedHashSet<>();
		int fallbackIndex = 1;

		for (Object rawConnection : rawConnections) {
			Map<String, Object> simplifiedConnection = simplifyNode(asMap(rawConnection, "process connection"),
					ParameterOwnerKind.CONNECTION);
			normalizeConnectionLineStyleForYaml(simplifiedConnection);
			Map<String, Object> parameters = mutableParametersMap(simplifiedConnection, "connection parameters");

			String uniqueName = normalizeIdentityKey(parameters.get(UNIQUE_NAME_KEY));
			if (isDuplicateIdentity(uniqueName, seenUniqueNames)) {
				continue;
			}
			String key = normalizeIdentityKey(parameters.remove(UNIQUE_NAME_KEY));
			if (key == null) {
				key = normalizeIdentityKey(simplifiedConnection.get(LABEL_KEY));
			}
			if (key == null) {
				String source = normalizeIdentityKey(simplifiedConnection.get(SOURCE_KEY));
				String target = normalizeIdentityKey(simplifiedConnection.get("target"));
				if (source != null && target != null) {
					key = source + "_to_" + target;
				}
			}
			if (key == null) {
				key = "connection_" + fallbackIndex;
			}
			key = ensureUniqueKey(key, simplifiedConnections, "connection", fallbackIndex);
			fallbackIndex++;

			if (parameters.isEmpty()) {
				simplifiedConnection.remove(PARAMETERS_KEY);
			} else {
				simplifiedConnection.put(PARAMETERS_KEY, parameters);
			}
			if (profile == Profile.MINIMAL) {
				simplifiedConnection = pruneMinimalConnection(simplifiedConnection);
			}
			simplifiedConnections.put(key, orderConnectionForYaml(simplifiedConnection));
		}
		return simplifiedConnections;
	}

	@SuppressWarnings("unchecked")
	private Object expandConnectionMap(Object value) {
		if (value instanceof List) {
			return expandItemList(value);
		}

		Map<String, Object> simplifiedConnections = asMap(value, "process connections");
		List<Object> expandedConnections = new ArrayList<>(simplifiedConnections.size());
		for (Map.Entry<String, Object> entry : simplifiedConnections.entrySet()) {
			String uniqueName = entry.getKey();
			Map<String, Object> simplifiedConnection = asMap(entry.getValue(), "process connection");
			Map<String, Object> expandedConnection = new LinkedHashMap<>(simplifiedConnection);

			Map<String, Object> parameters = expandedConnection.containsKey(PARAMETERS_KEY)
					? prependUniqueName(optionalMap(expandedConnection.get(PARAMETERS_KEY),
					"connection parameters"), uniqueName)
					: prependUniqueName(Map.of(), uniqueName);
			expandedConnection.put(PARAMETERS_KEY, parameters);

			// The connection key doubles as the default label.
			expandedConnection.putIfAbsent(LABEL_KEY, uniqueName);
			Object source = expandedConnection.get(SOURCE_KEY);
			if (source != null) {
				expandedConnection.putIfAbsent(METANAME_KEY, source);
			}

			normalizeConnectionLineStyleForEmf(expandedConnection);
			expandedConnections.add(expandNode(expandedConnection));
		}
		return expandedConnections;
	}

	/**
	 * Same identity rules as simplifyNodeMap, without a component counter: UNIQUE_NAME, else
	 * label, else subjob_N.
	 */
	private Object simplifySubjobMap(Object value) {
		List<Object> rawSubjobs = asList(value, "process subjobs");
		Map<String, Object> simplifiedSubjobs = new LinkedHashMap<>(rawSubjobs.size());
		Set<String> seenUniqueNames = new LinkedHashSet<>();
		int fallbackIndex = 1;

		for (Object rawSubjob : rawSubjobs) {
			Map<String, Object> simplifiedSubjob = simplifyNode(asMap(rawSubjob, "process subjob"),
					ParameterOwnerKind.SUBJOB);
			Map<String, Object> parameters = mutableParametersMap(simplifiedSubjob, "subjob parameters");

			String uniqueName = normalizeIdentityKey(parameters.get(UNIQUE_NAME_KEY));
			if (isDuplicateIdentity(uniqueName, seenUniqueNames)) {
				continue;
			}
			String key = normalizeIdentityKey(parameters.remove(UNIQUE_NAME_KEY));
			if (key == null) {
				key = normalizeIdentityKey(simplifiedSubjob.get(LABEL_KEY));
			}
			if (key == null) {
				key = "subjob_" + fallbackIndex;
			}
			key = ensureUniqueKey(key, simplifiedSubjobs, "subjob", fallbackIndex);
			fallbackIndex++;

			if (parameters.isEmpty()) {
				simplifiedSubjob.remove(PARAMETERS_KEY);
			} else {
				simplifiedSubjob.put(PARAMETERS_KEY, parameters);
			}
			if (profile == Profile.MINIMAL) {
				simplifiedSubjob = pruneMinimalSubjob(simplifiedSubjob);
			}
			simplifiedSubjobs.put(key, simplifiedSubjob);
		}
		return simplifiedSubjobs;
	}

	/**
	 * Works on a copy. Since normalizeScalar turns 0 into "0", offsets given as numbers or strings
	 * are both dropped, and FLOW and false are matched in any letter case.
	 */
	private Map<String, Object> pruneMinimalConnection(Map<String, Object> connection) {
		Map<String, Object> pruned = new LinkedHashMap<>(connection);
		if (FLOW_LINE_STYLE_NAME.equalsIgnoreCase(normalizeScalar(pruned.get(LINE_STYLE_KEY)))) {
			pruned.remove(LINE_STYLE_KEY);
		}
		if ("0".equals(normalizeScalar(pruned.get(OFFSET_LABEL_X_KEY)))) {
			pruned.remove(OFFSET_LABEL_X_KEY);
		}
		if ("0".equals(normalizeScalar(pruned.get(OFFSET_LABEL_Y_KEY)))) {
			pruned.remove(OFFSET_LABEL_Y_KEY);
		}
		if (pruned.containsKey(PARAMETERS_KEY)) {
			Map<String, Object> parameters = new LinkedHashMap<>(asMap(pruned.get(PARAMETERS_KEY),
					"connection parameters"));
			if ("false".equalsIgnoreCase(normalizeScalar(parameters.get(MONITOR_CONNECTION_KEY)))) {
				parameters.remove(MONITOR_CONNECTION_KEY);
			}
			if (parameters.isEmpty()) {
				pruned.remove(PARAMETERS_KEY);
			} else {
				pruned.put(PARAMETERS_KEY, parameters);
			}
		}
		return pruned;
	}

	/**
	 * Numeric ids and known names both end up as the canonical name: 0 and flow_main both give
	 * FLOW. An id with no entry, such as 99, also becomes FLOW through getOrDefault. Text that is
	 * neither a number nor a known name is left as it is.
	 */
	private void normalizeConnectionLineStyleForYaml(Map<String, Object> connection) {
		if (!connection.containsKey(LINE_STYLE_KEY)) {
			return;
		}
		Integer styleId = parseLineStyleId(connection.get(LINE_STYLE_KEY));
		if (styleId == null) {
			return;
		}
		connection.put(LINE_STYLE_KEY, lineStyleNameFromId(styleId));
	}

	/**
	 * Numbers are left alone, numeric strings are parsed, and names are looked up
	 * case-insensitively with aliases included, so route_when gives 15. Unknown non-empty names
	 * throw rather than pass through.
	 */
	private void normalizeConnectionLineStyleForEmf(Map<String, Object> connection) {
		if (!connection.containsKey(LINE_STYLE_KEY)) {
			return;
		}
		Object raw = connection.get(LINE_STYLE_KEY);
		if (raw == null || raw instanceof Number) {
			return;
		}
		String lineStyle = String.valueOf(raw).trim();
		if (lineStyle.isEmpty()) {
			return;
		}
		Integer numericId = parseInteger(lineStyle);
		if (numericId != null) {
			connection.put(LINE_STYLE_KEY, numericId);
			return;
		}
		Integer styleId = lineStyleIdFromName(lineStyle);
		if (styleId == null) {
			throw new IllegalArgumentException("Unknown connection lineStyle: " + lineStyle);
		}
		connection.put(LINE_STYLE_KEY, styleId);
	}

	/**
	 * Returns null for null, blank or unknown text; a Number is truncated with intValue.
	 */
	private Integer parseLineStyleId(Object raw) {
		if (raw == null) {
			return null;
		}
		if (raw instanceof Number) {
			return ((Number) raw).intValue();
		}
		String value = String.valueOf(raw).trim();
		if (value.isEmpty()) {
			return null;
		}
		Integer numericId = parseInteger(value);
		if (numericId != null) {
			return numericId;
		}
		Integer styleId = lineStyleIdFromName(value);
		if (styleId != null) {
			return styleId;
		}
		return null;
	}

	/**
	 * Returns null for any text Integer.parseInt rejects, including values outside the int range.
	 */
	private Integer parseInteger(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private String lineStyleNameFromId(int styleId) {
		return LINE_STYLE_ID_TO_NAME.getOrDefault(styleId, FLOW_LINE_STYLE_NAME);
	}

	/**
	 * Trimmed and upper-cased with the ROOT locale, so lookup does not depend on the system
	 * locale.
	 */
	private Integer lineStyleIdFromName(String lineStyleName) {
		if (lineStyleName == null) {
			return null;
		}
		return LINE_STYLE_NAME_TO_ID.get(lineStyleName.trim().toUpperCase(java.util.Locale.ROOT));
	}

	/**
	 * Ids 0 to 24 map to one name each; lineStyleNameFromId turns any other id into FLOW.
	 */
	private static Map<Integer, String> createLineStyleIdToName() {
		Map<Integer, String> mapping = new HashMap<>();
		mapping.put(0, FLOW_LINE_STYLE_NAME);
		mapping.put(1, "SUBJOB_OK");
		mapping.put(2, "AFTER");
		mapping.put(3, "COMPONENT_OK");
		mapping.put(4, "SUBJOB_ERROR");
		mapping.put(5, "COMPONENT_ERROR");
		mapping.put(6, "RUN_IF");
		mapping.put(7, "ITERATE");
		mapping.put(8, "LOOKUP");
		mapping.put(9, "TABLE");
		mapping.put(10, "MERGE");
		mapping.put(11, "ROWS_END");
		mapping.put(12, "SYNCHRONIZE");
		mapping.put(13, "PARALLELIZE");
		mapping.put(14, "ROUTE");
		mapping.put(15, "ROUTE_WHEN");
		mapping.put(16, "ROUTE_OTHER");
		mapping.put(17, "ROUTE_TRY");
		mapping.put(18, "ROUTE_CATCH");
		mapping.put(19, "ROUTE_FINALLY");
		mapping.put(20, "ROUTE_ENDBLOCK");
		mapping.put(21, "STARTS");
		mapping.put(22, "TABLE_REF");
		mapping.put(23, "FILTER");
		mapping.put(24, "REJECT");
		return Collections.unmodifiableMap(mapping);
	}

	/**
	 * Built from the forward table, plus the aliases FLOW_MAIN for 0 and FLOW_REF for 8. The
	 * aliases are only read; output always prints 0 as FLOW and 8 as LOOKUP.
	 */
	private static Map<String, Integer> createLineStyleNameToId() {
		Map<String, Integer> mapping = new HashMap<>();
		for (Map.Entry<Integer, String> entry : LINE_STYLE_ID_TO_NAME.entrySet()) {
			mapping.put(entry.getValue().toUpperCase(java.util.Locale.ROOT), entry.getKey());
		}
		mapping.put("FLOW_MAIN", 0);
		mapping.put("FLOW_REF", 8);
		return Collections.unmodifiableMap(mapping);
	}

	/**
	 * Works on a copy and removes either color only when it equals the default exactly; if both
	 * go, the parameters key goes too.
	 */
	private Map<String, Object> pruneMinimalSubjob(Map<String, Object> subjob) {
		Map<String, Object> pruned = new LinkedHashMap<>(subjob);
		if (!pruned.containsKey(PARAMETERS_KEY)) {
			return pruned;
		}
		Map<String, Object> parameters = new LinkedHashMap<>(asMap(pruned.get(PARAMETERS_KEY),
				"subjob parameters"));
		if (DEFAULT_SUBJOB_COLOR.equals(normalizeScalar(parameters.get(SUBJOB_TITLE_COLOR_KEY)))) {
			parameters.remove(SUBJOB_TITLE_COLOR_KEY);
		}
		if (DEFAULT_SUBJOB_COLOR.equals(normalizeScalar(parameters.get(SUBJOB_COLOR_KEY)))) {
			parameters.remove(SUBJOB_COLOR_KEY);
		}
		if (parameters.isEmpty()) {
			pruned.remove(PARAMETERS_KEY);
		} else {
			pruned.put(PARAMETERS_KEY, parameters);
		}
		return pruned;
	}

	@SuppressWarnings("unchecked")
	private Object expandSubjobMap(Object value) {
		// A plain list holds subjob names only; the UNIQUE_NAME parameter carries the
		// identity expected by EMF.
		if (value instanceof List) {
			List<Object> simplifiedSubjobs = asList(value, "process subjobs");
			if (!simplifiedSubjobs.isEmpty() && simplifiedSubjobs.get(0) instanceof Map) {
				return expandItemList(value);
			}

			List<Object> expandedSubjobs = new ArrayList<>(simplifiedSubjobs.size());
			for (Object subjobName : simplifiedSubjobs) {
				if (subjobName == null) {
					continue;
				}
				Map<String, Object> expandedSubjob = new LinkedHashMap<>();
				Map<String, Object> parameters = new LinkedHashMap<>();
				parameters.put(UNIQUE_NAME_KEY, String.valueOf(subjobName));
				parameters.put(SUBJOB_TITLE_COLOR_KEY, DEFAULT_SUBJOB_COLOR);
				parameters.put(SUBJOB_COLOR_KEY, DEFAULT_SUBJOB_COLOR);
				expandedSubjob.put(PARAMETERS_KEY, parameters);
				expandedSubjobs.add(expandNode(expandedSubjob));
			}
			return expandedSubjobs;
		}

		Map<String, Object> simplifiedSubjobs = asMap(value, "process subjobs");
		List<Object> expandedSubjobs = new ArrayList<>(simplifiedSubjobs.size());
		for (Map.Entry<String, Object> entry : simplifiedSubjobs.entrySet()) {
			String uniqueName = entry.getKey();
			Map<String, Object> simplifiedSubjob = entry.getValue() == null
					? new LinkedHashMap<>()
					: asMap(entry.getValue(), "process subjob");
			Map<String, Object> expandedSubjob = new LinkedHashMap<>(simplifiedSubjob);

			Map<String, Object> parameters = expandedSubjob.containsKey(PARAMETERS_KEY)
					? prependUniqueName(optionalMap(expandedSubjob.get(PARAMETERS_KEY),
					"subjob parameters"), uniqueName)
					: prependUniqueName(Map.of(), uniqueName);
			parameters.put(UNIQUE_NAME_KEY, uniqueName);
			parameters.putIfAbsent(SUBJOB_TITLE_COLOR_KEY, DEFAULT_SUBJOB_COLOR);
			parameters.putIfAbsent(SUBJOB_COLOR_KEY, DEFAULT_SUBJOB_COLOR);

			expandedSubjob.put(PARAMETERS_KEY, parameters);
			expandedSubjobs.add(expandNode(expandedSubjob));
		}
		return expandedSubjobs;
	}

	/**
	 * Shared by nodes, connections and subjobs. The owner is built from the raw elementParameter
	 * list before simplification, so the resolver sees the element's name. Any key that normalizes
	 * to nodedata, such as node_data, is written as nodeData.
	 */
	private Map<String, Object> simplifyNode(Map<String, Object> rawNode, ParameterOwnerKind ownerKind) {
		Map<String, Object> simplifiedNode = new LinkedHashMap<>();
		ParameterOwner owner = createParameterOwner(ownerKind, rawNode);
		for (Map.Entry<String, Object> entry : rawNode.entrySet()) {
			if (ELEMENT_PARAMETER_KEY.equals(entry.getKey())) {
				simplifiedNode.put(PARAMETERS_KEY, simplifyElementParameters(entry.getValue(), owner));
			} else if (METADATA_KEY.equals(entry.getKey())) {
				simplifiedNode.put(METADATA_KEY, simplifyMetadata(entry.getValue()));
			} else if (isNodeDataKey(entry.getKey())) {
				Object nodeData = entry.getValue();
				if (profile == Profile.MINIMAL) {
					// asMap throws when nodeData is not a map, in either profile.
					nodeData = pruneMinimalNodeData(asMap(nodeData, NODEDATA_KEY));
				} else {
					nodeData = normalizeNodeDataTableFiltersForYaml(asMap(nodeData, NODEDATA_KEY));
				}
				simplifiedNode.put(NODEDATA_KEY, nodeData);
			} else if (COMPONENT_VERSION_KEY.equals(entry.getKey())) {
				if (profile != Profile.MINIMAL) {
					simplifiedNode.put(entry.getKey(), entry.getValue());
				}
			} else {
				simplifiedNode.put(entry.getKey(), entry.getValue());
			}
		}
		// Only NODE elements get default offsets of 0; connections and subjobs keep only what they
		// carry.
		if (ownerKind == ParameterOwnerKind.NODE) {
			// Nodes always carry label offsets.
			simplifiedNode.putIfAbsent(OFFSET_LABEL_X_KEY, 0);
			simplifiedNode.putIfAbsent(OFFSET_LABEL_Y_KEY, 0);
		}
		return orderNodeForYaml(simplifiedNode);
	}

	/**
	 * UNIQUE_NAME from the raw parameters wins; otherwise the owner name comes from
	 * fallbackOwnerUniqueName and may be null.
	 */
	private ParameterOwner createParameterOwner(ParameterOwnerKind kind, Map<String, Object> rawNode) {
		String uniqueName = extractUniqueName(rawNode.get(ELEMENT_PARAMETER_KEY));
		if (uniqueName == null) {
			uniqueName = fallbackOwnerUniqueName(kind, rawNode);
		}
		return new ParameterOwner(kind, uniqueName);
	}

	/**
	 * Close to the key choice in simplifyNodeMap and simplifyConnectionMap, but a component name
	 * always gets a fixed _1 and no clash suffix. The owner name can therefore differ from the
	 * YAML key: the second unlabelled node of component C has owner C_1 but key C_2.
	 */
	private String fallbackOwnerUniqueName(ParameterOwnerKind kind, Map<String, Object> rawNode) {
		if (kind == ParameterOwnerKind.NODE) {
			String label = normalizeIdentityKey(rawNode.get(LABEL_KEY));
			if (label != null) {
				return label;
			}
			String componentName = normalizeIdentityKey(rawNode.get(COMPONENT_NAME_KEY));
			if (componentName != null) {
				return componentName + "_1";
			}
			return null;
		}
		if (kind == ParameterOwnerKind.CONNECTION) {
			String label = normalizeIdentityKey(rawNode.get(LABEL_KEY));
			if (label != null) {
				return label;
			}
			String source = normalizeIdentityKey(rawNode.get(SOURCE_KEY));
			String target = normalizeIdentityKey(rawNode.get("target"));
			if (source != null && target != null) {
				return source + "_to_" + target;
			}
			return null;
		}
		if (kind == ParameterOwnerKind.SUBJOB) {
			return normalizeIdentityKey(rawNode.get(LABEL_KEY));
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private String extractUniqueName(Object value) {
		if (value == null) {
			return null;
		}
		for (Object rawParameter : asList(value, "element parameters")) {
			Map<String, Object> parameter = asMap(rawParameter, "element parameter");
			if (UNIQUE_NAME_KEY.equals(parameter.get(NAME_KEY))) {
				return normalizeScalar(extractParameterValue(parameter));
			}
		}
		return null;
	}

	/**
	 * Fixed keys come first in this order when present; any remaining keys follow in their
	 * original order.
	 */
	private Map<String, Object> orderNodeForYaml(Map<String, Object> node) {
		Map<String, Object> ordered = new LinkedHashMap<>();
		putIfPresent(ordered, node, COMPONENT_NAME_KEY);
		putIfPresent(ordered, node, POSITION_X_KEY);
		putIfPresent(ordered, node, POSITION_Y_KEY);
		putIfPresent(ordered, node, OFFSET_LABEL_X_KEY);
		putIfPresent(ordered, node, OFFSET_LABEL_Y_KEY);
		putIfPresent(ordered, node, COMPONENT_VERSION_KEY);
		putIfPresent(ordered, node, PARAMETERS_KEY);
		putIfPresent(ordered, node, METADATA_KEY);
		for (Map.Entry<String, Object> entry : node.entrySet()) {
			ordered.putIfAbsent(entry.getKey(), entry.getValue());
		}
		return ordered;
	}

	/**
	 * Endpoints and labels first, then parameters, then any remaining keys in their original
	 * order.
	 */
	private Map<String, Object> orderConnectionForYaml(Map<String, Object> connection) {
		Map<String, Object> ordered = new LinkedHashMap<>();
		putIfPresent(ordered, connection, CONNECTOR_NAME_KEY);
		putIfPresent(ordered, connection, SOURCE_KEY);
		putIfPresent(ordered, connection, "target");
		putIfPresent(ordered, connection, OFFSET_LABEL_X_KEY);
		putIfPresent(ordered, connection, OFFSET_LABEL_Y_KEY);
		putIfPresent(ordered, connection, LABEL_KEY);
		putIfPresent(ordered, connection, METANAME_KEY);
		putIfPresent(ordered, connection, PARAMETERS_KEY);
		for (Map.Entry<String, Object> entry : connection.entrySet()) {
			ordered.putIfAbsent(entry.getKey(), entry.getValue());
		}
		return ordered;
	}

	private void putIfPresent(Map<String, Object> target, Map<String, Object> source, String key) {
		if (source.containsKey(key)) {
			target.put(key, source.get(key));
		}
	}

	/**
	 * Only strings, numbers and booleans turn into text: 0 gives "0", true gives "true", and a map
	 * or list gives null.
	 */
	private String normalizeScalar(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof String || value instanceof Number || value instanceof Boolean) {
			return String.valueOf(value);
		}
		return null;
	}

	/**
	 * Set.add returns false for a name already seen, which marks the duplicate.
	 */
	private boolean isDuplicateIdentity(String uniqueName, Set<String> seenUniqueNames) {
		if (uniqueName == null) {
			return false;
		}
		return !seenUniqueNames.add(uniqueName);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> mutableParametersMap(Map<String, Object> owner, String context) {
		if (!owner.containsKey(PARAMETERS_KEY)) {
			return new LinkedHashMap<>();
		}
		return new LinkedHashMap<>(asMap(owner.get(PARAMETERS_KEY), context));
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> optionalMap(Object value, String context) {
		if (value == null) {
			return new LinkedHashMap<>();
		}
		return asMap(value, context);
	}

	/**
	 * Trims scalar text and treats blank as missing: " a " gives "a" and "  " gives null.
	 */
	private String normalizeIdentityKey(Object value) {
		String normalized = normalizeScalar(value);
		if (normalized == null) {
			return null;
		}
		String trimmed = normalized.trim();
		return trimmed.isEmpty() ? null : trimmed;
	}

	/**
	 * Starts suffixes at the larger of 2 and fallbackIndex. Example: with C_1 already taken and
	 * fallbackIndex 3, the candidate is C_1_3, then C_1_4 if that is also taken.
	 */
	private String ensureUniqueKey(String preferredKey, Map<String, Object> existing, String context,
			int fallbackIndex) {
		if (!existing.containsKey(preferredKey)) {
			return preferredKey;
		}
		int suffix = Math.max(2, fallbackIndex);
		String candidate = preferredKey + "_" + suffix;
		while (existing.containsKey(candidate)) {
			suffix++;
			candidate = preferredKey + "_" + suffix;
		}
		return candidate;
	}

	/**
	 * Builds a new map and leaves the input untouched, which is why an immutable Map.of() can be
	 * passed.
	 */
	private Map<String, Object> prependUniqueName(Map<String, Object> parameters, String uniqueName) {
		Map<String, Object> ordered = new LinkedHashMap<>();
		ordered.put(UNIQUE_NAME_KEY, uniqueName);
		for (Map.Entry<String, Object> entry : parameters.entrySet()) {
			if (!UNIQUE_NAME_KEY.equals(entry.getKey())) {
				ordered.put(entry.getKey(), entry.getValue());
			}
		}
		return ordered;
	}

	/**
	 * Matches null, the empty string, and the two-character string made of two double quotes.
	 */
	private boolean isEmptyMarker(String value) {
		return value == null || value.isEmpty() || "\"\"".equals(value);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> expandNode(Map<String, Object> simplifiedNode) {
		rejectOldParameterShape(simplifiedNode, "node");
		Map<String, Object> expandedNode = new LinkedHashMap<>();
		String componentName = normalizeScalar(simplifiedNode.get(COMPONENT_NAME_KEY));
		for (Map.Entry<String, Object> entry : simplifiedNode.entrySet()) {
			if (PARAMETERS_KEY.equals(entry.getKey())) {
				Map<String, Object> simplifiedParameters = asMap(entry.getValue(), "node parameters");
				rejectOldParameterShape(simplifiedParameters, "node parameters");
				expandedNode.put(ELEMENT_PARAMETER_KEY, expandElementParameters(simplifiedParameters));
			} else if (METADATA_KEY.equals(entry.getKey())) {
				expandedNode.put(METADATA_KEY, expandMetadata(entry.getValue()));
			} else if (isNodeDataKey(entry.getKey())) {
				expandedNode.put(NODEDATA_KEY, expandNodeData(asMap(entry.getValue(), NODEDATA_KEY), componentName));
			} else {
				expandedNode.put(entry.getKey(), entry.getValue());
			}
		}
		return expandedNode;
	}

	@SuppressWarnings("unchecked")
	private Object expandNodeData(Map<String, Object> simplifiedNodeData, String componentName) {
		Map<String, Object> expanded = new LinkedHashMap<>(simplifiedNodeData);
		for (String tableKey : new String[] { "outputTables", "inputTables", DBMAP_OUTPUT_TABLES_KEY,
				DBMAP_INPUT_TABLES_KEY, VAR_TABLES_KEY }) {
			Object tablesValue = expanded.get(tableKey);
			if (tablesValue != null) {
				List<Object> tables = asList(tablesValue, tableKey);
				List<Object> expandedTables = new ArrayList<>();
				for (Object table : tables) {
					Map<String, Object> expandedTable = new LinkedHashMap<>(asMap(table, tableKey + " entry"));

					// mapperTableEntries is preferred when both keys exist, and the expanded
					// entries are written back under the key that was found.
					String mapperEntriesKey = findFirstPresentKey(expandedTable, MAPPER_TABLE_ENTRIES_KEY,
							DBMAP_MAPPER_TABLE_ENTRIES_KEY);
					Object entries = mapperEntriesKey == null ? null : expandedTable.get(mapperEntriesKey);
					if (entries != null) {
						expandedTable.put(mapperEntriesKey, expandMapperTableEntries(entries));
					}
					expandedTable = normalizeTableFilterKeysForEmf(expandedTable);

					expandedTables.add(expandedTable);
				}
				expanded.put(tableKey, expandedTables);
			}
		}
		handleSpecificComponentExpandNodeData(expanded, componentName);
		return expanded;
	}

	/**
	 * Restores nullable true on entries that lack it, undoing what pruneMapperTableEntries
	 * removes.
	 */
	private Object expandMapperTableEntries(Object value) {
		List<Object> entries = asList(value, MAPPER_TABLE_ENTRIES_KEY);
		List<Object> expandedEntries = new ArrayList<>();
		for (Object entry : entries) {
			Map<String, Object> expanded = new LinkedHashMap<>(asMap(entry, "mapperTableEntry"));
			if (!expanded.containsKey(NULLABLE_KEY)) {
				expanded.put(NULLABLE_KEY, Boolean.TRUE);
			}
			expandedEntries.add(expanded);
		}
		return expandedEntries;
	}

	@SuppressWarnings("unchecked")
	private Object simplifyMetadata(Object value) {
		List<Object> rawMetadata = asList(value, "node metadata");
		Map<String, Object> simplifiedMetadata = new LinkedHashMap<>(rawMetadata.size());
		for (Object rawMetadataEntry : rawMetadata) {
			Map<String, Object> metadataEntry = asMap(rawMetadataEntry, "node metadata entry");
			Object name = metadataEntry.get(NAME_KEY);
			if (name == null || String.valueOf(name).isEmpty()) {
				continue;
			}
			Map<String, Object> simplifiedEntry = new LinkedHashMap<>(metadataEntry);
			simplifiedEntry.remove(NAME_KEY);
			if (profile == Profile.MINIMAL) {
				simplifiedEntry = pruneMinimalMetadataEntry(simplifiedEntry);
			}
			if (simplifiedEntry.containsKey(COLUMN_KEY)) {
				simplifiedEntry.put(COLUMN_KEY, orderMetadataColumnsForYaml(simplifiedEntry.get(COLUMN_KEY)));
			}
			simplifiedEntry = orderMetadataEntry(simplifiedEntry);
			simplifiedMetadata.put(String.valueOf(name), simplifiedEntry);
		}
		return simplifiedMetadata;
	}

	@SuppressWarnings("unchecked")
	private Object expandMetadata(Object value) {
		Map<String, Object> simplifiedMetadata = asMap(value, "node metadata");
		List<Object> expandedMetadata = new ArrayList<>(simplifiedMetadata.size());
		for (Map.Entry<String, Object> entry : simplifiedMetadata.entrySet()) {
			String metadataName = entry.getKey();
			Map<String, Object> simplifiedEntry = asMap(entry.getValue(), "node metadata entry");
			Map<String, Object> expandedEntry = new LinkedHashMap<>();
			expandedEntry.put(NAME_KEY, metadataName);
			for (Map.Entry<String, Object> metadataField : simplifiedEntry.entrySet()) {
				if (COLUMN_KEY.equals(metadataField.getKey())) {
					expandedEntry.put(COLUMN_KEY, expandMetadataColumns(metadataField.getValue()));
				} else {
					expandedEntry.put(metadataField.getKey(), metadataField.getValue());
				}
			}
			expandedMetadata.add(expandedEntry);
		}
		return expandedMetadata;
	}

	/**
	 * Only the column list is pruned; other metadata fields are kept.
	 */
	private Map<String, Object> pruneMinimalMetadataEntry(Map<String, Object> metadataEntry) {
		Map<String, Object> pruned = new LinkedHashMap<>();
		for (Map.Entry<String, Object> entry : metadataEntry.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (COLUMN_KEY.equals(key)) {
				pruned.put(COLUMN_KEY, pruneMinimalMetadataColumns(value));
			} else {
				pruned.put(key, value);
			}
		}
		return pruned;
	}

	/**
	 * connector, then column, then any remaining fields in their original order.
	 */
	private Map<String, Object> orderMetadataEntry(Map<String, Object> metadataEntry) {
		Map<String, Object> ordered = new LinkedHashMap<>();
		putIfPresent(ordered, metadataEntry, CONNECTOR_KEY);
		putIfPresent(ordered, metadataEntry, COLUMN_KEY);
		for (Map.Entry<String, Object> entry : metadataEntry.entrySet()) {
			ordered.putIfAbsent(entry.getKey(), entry.getValue());
		}
		return ordered;
	}

	@SuppressWarnings("unchecked")
	private Object orderMetadataColumnsForYaml(Object value) {
		List<Object> rawColumns = asList(value, "metadata columns");
		List<Object> orderedColumns = new ArrayList<>(rawColumns.size());
		for (Object rawColumn : rawColumns) {
			orderedColumns.add(orderMetadataColumnForYaml(asMap(rawColumn, "metadata column")));
		}
		return orderedColumns;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> orderMetadataColumnForYaml(Map<String, Object> rawColumn) {
		Map<String, Object> ordered = new LinkedHashMap<>();
		putIfPresent(ordered, rawColumn, NAME_KEY);
		for (Map.Entry<String, Object> entry : rawColumn.entrySet()) {
			ordered.putIfAbsent(entry.getKey(), entry.getValue());
		}
		return ordered;
	}

	@SuppressWarnings("unchecked")
	private Object pruneMinimalMetadataColumns(Object value) {
		List<Object> rawColumns = asList(value, "metadata columns");
		List<Object> prunedColumns = new ArrayList<>(rawColumns.size());
		for (Object rawColumn : rawColumns) {
			prunedColumns.add(pruneMinimalMetadataColumn(asMap(rawColumn, "metadata column")));
		}
		return prunedColumns;
	}

	/**
	 * Drops values that expandMetadataColumns refills: empty comment and pattern, key false,
	 * nullable true, length and precision -1, usefulColumn true. defaultValue and originalLength
	 * are not refilled, so they come back absent. originalLength goes when it is -1, 0 or equal to
	 * length, for example length 50 with originalLength 50.
	 */
	private Map<String, Object> pruneMinimalMetadataColumn(Map<String, Object> rawColumn) {
		Map<String, Object> pruned = new LinkedHashMap<>();
		Object name = rawColumn.get(NAME_KEY);
		if (name != null) {
			pruned.put(NAME_KEY, name);
		}
		String normalizedLength = normalizeScalar(rawColumn.get(LENGTH_KEY));
		for (Map.Entry<String, Object> entry : rawColumn.entrySet()) {
			String key = entry.getKey();
			if (NAME_KEY.equals(key)) {
				continue;
			}
			Object value = entry.getValue();
			String normalized = normalizeScalar(value);
			if ((COMMENT_KEY.equals(key) && isEmptyMarker(normalized))
					|| (PATTERN_KEY.equals(key) && isEmptyMarker(normalized))
					|| (DEFAULT_VALUE_KEY.equals(key) && isEmptyMarker(normalized))
					|| (KEY_KEY.equals(key) && "false".equalsIgnoreCase(normalized))
					|| (NULLABLE_KEY.equals(key) && "true".equalsIgnoreCase(normalized))
					|| (LENGTH_KEY.equals(key) && "-1".equals(normalized))
					|| (PRECISION_KEY.equals(key) && "-1".equals(normalized))
					|| (USEFUL_COLUMN_KEY.equals(key) && "true".equalsIgnoreCase(normalized))
					|| (ORIGINAL_LENGTH_KEY.equals(key)
					&& ("-1".equals(normalized) || "0".equals(normalized)
					|| (normalizedLength != null && normalizedLength.equals(normalized))))) {
				continue;
			}
			pruned.put(key, value);
		}
		return pruned;
	}

	@SuppressWarnings("unchecked")
	private Object expandMetadataColumns(Object value) {
		List<Object> simplifiedColumns = asList(value, "metadata columns");
		List<Object> expandedColumns = new ArrayList<>(simplifiedColumns.size());
		for (Object simplifiedColumn : simplifiedColumns) {
			Map<String, Object> column = new LinkedHashMap<>(asMap(simplifiedColumn, "metadata column"));
			if (!column.containsKey(COMMENT_KEY)) {
				column.put(COMMENT_KEY, "");
			}
			if (!column.containsKey(KEY_KEY)) {
				column.put(KEY_KEY, Boolean.FALSE);
			}
			if (!column.containsKey(NULLABLE_KEY)) {
				column.put(NULLABLE_KEY, Boolean.TRUE);
			}
			if (!column.containsKey(PATTERN_KEY)) {
				column.put(PATTERN_KEY, "");
			}
			if (!column.containsKey(PRECISION_KEY)) {
				column.put(PRECISION_KEY, -1);
			}
			if (!column.containsKey(LENGTH_KEY)) {
				column.put(LENGTH_KEY, -1);
			}
			if (!column.containsKey(USEFUL_COLUMN_KEY)) {
				column.put(USEFUL_COLUMN_KEY, Boolean.TRUE);
			}
			expandedColumns.add(column);
		}
		return expandedColumns;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> pruneMinimalNodeData(Map<String, Object> nodeData) {
		// Remove UI-only state recursively, then drop default values from table entries.
		Map<String, Object> cleanedNodeData = pruneNodeDataUiNoiseRecursively(nodeData);
		Map<String, Object> pruned = new LinkedHashMap<>();
		for (Map.Entry<String, Object> entry : cleanedNodeData.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (isUiNodeDataKey(key)) {
				continue;
			}
			if (isOutputOrInputOrVarTablesKey(key)) {
				List<Object> tables = asList(value, key);
				List<Object> prunedTables = new ArrayList<>();
				for (Object table : tables) {
					Map<String, Object> tableMap = asMap(table, key + " entry");
					tableMap = normalizeTableFilterKeysForYaml(tableMap);
					Map<String, Object> prunedTable = new LinkedHashMap<>();
					for (Map.Entry<String, Object> tableEntry : tableMap.entrySet()) {
						String tableKey = tableEntry.getKey();
						Object tableValue = tableEntry.getValue();
						if (NAME_KEY.equals(tableKey)) {
							prunedTable.put(tableKey, tableValue);
							continue;
						}
						if (isMapperTableEntriesKey(tableKey)) {
							Object prunedEntries = pruneMapperTableEntries(tableValue);
							// Example: entries [{name: a}, {name: b}] are name-only, so the table
							// is written without any mapper entries.
							if (!isNameOnlyMapperEntries(prunedEntries)) {
								prunedTable.put(MAPPER_TABLE_ENTRIES_KEY, prunedEntries);
							}
							continue;
						}
						if (isUiNodeDataKey(tableKey)) {
							continue;
						}
						prunedTable.put(tableKey, tableValue);
					}
					// A table holding nothing but UI keys and name-only entries, and no name, ends
					// up empty and is dropped.
					if (!prunedTable.isEmpty()) {
						prunedTables.add(prunedTable);
					}
				}
				if (!prunedTables.isEmpty()) {
					pruned.put(key, prunedTables);
				}
			} else if (!isUiNodeDataKey(key)) {
				pruned.put(key, value);
			}
		}
		return pruned;
	}

	/**
	 * Runs only in FIDELITY; it renames filters only under the three lowercase table keys, so
	 * DBMap InputTables and OutputTables are left as they are.
	 */
	private Map<String, Object> normalizeNodeDataTableFiltersForYaml(Map<String, Object> nodeData) {
		Map<String, Object> normalizedNodeData = new LinkedHashMap<>(nodeData);
		for (String tableKey : new String[] { "outputTables", "inputTables", VAR_TABLES_KEY }) {
			Object rawTables = normalizedNodeData.get(tableKey);
			if (rawTables == null) {
				continue;
			}
			List<Object> tables = asList(rawTables, tableKey);
			List<Object> normalizedTables = new ArrayList<>(tables.size());
			for (Object table : tables) {
				normalizedTables.add(normalizeTableFilterKeysForYaml(asMap(table, tableKey + " entry")));
			}
			normalizedNodeData.put(tableKey, normalizedTables);
		}
		return normalizedNodeData;
	}

	/**
	 * filterExpression wins when both keys exist. activateExpressionFilter is set to true only
	 * when it is missing and the filter text is not blank, so filterExpression "x > 1" gives
	 * expressionFilter "x > 1" plus activateExpressionFilter true.
	 */
	private Map<String, Object> normalizeTableFilterKeysForEmf(Map<String, Object> tableMap) {
		Map<String, Object> normalized = new LinkedHashMap<>(tableMap);
		Object resolvedFilter = normalized.containsKey(FILTER_EXPRESSION_YAML_KEY)
				? normalized.get(FILTER_EXPRESSION_YAML_KEY)
				: normalized.get(EXPRESSION_FILTER_EMF_KEY);
		if (normalized.containsKey(FILTER_EXPRESSION_YAML_KEY)
				|| normalized.containsKey(EXPRESSION_FILTER_EMF_KEY)) {
			normalized.put(EXPRESSION_FILTER_EMF_KEY, resolvedFilter);
			normalized.remove(FILTER_EXPRESSION_YAML_KEY);
			if (!normalized.containsKey(ACTIVATE_EXPRESSION_FILTER_KEY)
					&& hasNonEmptyValue(resolvedFilter)) {
				normalized.put(ACTIVATE_EXPRESSION_FILTER_KEY, Boolean.TRUE);
			}
		}
		return normalized;
	}

	/**
	 * Same precedence as the EMF direction, but the activate flag is neither added nor removed.
	 */
	private Map<String, Object> normalizeTableFilterKeysForYaml(Map<String, Object> tableMap) {
		Map<String, Object> normalized = new LinkedHashMap<>(tableMap);
		Object resolvedFilter = normalized.containsKey(FILTER_EXPRESSION_YAML_KEY)
				? normalized.get(FILTER_EXPRESSION_YAML_KEY)
				: normalized.get(EXPRESSION_FILTER_EMF_KEY);
		if (normalized.containsKey(FILTER_EXPRESSION_YAML_KEY)
				|| normalized.containsKey(EXPRESSION_FILTER_EMF_KEY)) {
			normalized.put(FILTER_EXPRESSION_YAML_KEY, resolvedFilter);
			normalized.remove(EXPRESSION_FILTER_EMF_KEY);
		}
		return normalized;
	}

	/**
	 * Only scalars with non-blank text count; a map, a list or null is treated as empty.
	 */
	private boolean hasNonEmptyValue(Object value) {
		String normalized = normalizeScalar(value);
		return normalized != null && !normalized.trim().isEmpty();
	}

	@SuppressWarnings("unchecked")
	private Object pruneMapperTableEntries(Object value) {
		List<Object> entries = asList(value, "mapperTableEntries");
		List<Object> prunedEntries = new ArrayList<>();
		for (Object entry : entries) {
			Map<String, Object> entryMap = asMap(entry, "mapperTableEntry");
			Map<String, Object> pruned = new LinkedHashMap<>();
			for (Map.Entry<String, Object> field : entryMap.entrySet()) {
				String key = field.getKey();
				Object fieldValue = field.getValue();
				String normalized = normalizeScalar(fieldValue);
				if ("name".equals(key) || "expression".equals(key)) {
					pruned.put(key, fieldValue);
				} else if ("nullable".equals(key) && "true".equalsIgnoreCase(normalized)) {
					continue;
				} else {
					pruned.put(key, fieldValue);
				}
			}
			if (!pruned.isEmpty()) {
				prunedEntries.add(pruned);
			}
		}
		return prunedEntries;
	}

	@SuppressWarnings("unchecked")
	private boolean isNameOnlyMapperEntries(Object prunedEntries) {
		if (!(prunedEntries instanceof List)) {
			return false;
		}
		List<?> entries = (List<?>) prunedEntries;
		if (entries.isEmpty()) {
			return true;
		}
		for (Object entry : entries) {
			if (!(entry instanceof Map)) {
				return false;
			}
			Map<String, Object> entryMap = (Map<String, Object>) entry;
			if (entryMap.containsKey("expression")) {
				return false;
			}
			if (entryMap.size() > 1) {
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> pruneNodeDataUiNoiseRecursively(Map<String, Object> nodeData) {
		Map<String, Object> pruned = new LinkedHashMap<>();
		for (Map.Entry<String, Object> entry : nodeData.entrySet()) {
			String key = entry.getKey();
			if (isUiNodeDataKey(key)) {
				continue;
			}
			Object cleanedValue = pruneNodeDataUiNoiseRecursively(entry.getValue());
			if (cleanedValue instanceof Map && ((Map<?, ?>) cleanedValue).isEmpty()) {
				continue;
			}
			if (cleanedValue instanceof List && ((List<?>) cleanedValue).isEmpty()) {
				continue;
			}
			pruned.put(key, cleanedValue);
		}
		return pruned;
	}

	@SuppressWarnings("unchecked")
	private Object pruneNodeDataUiNoiseRecursively(Object value) {
		if (value instanceof Map) {
			return pruneNodeDataUiNoiseRecursively((Map<String, Object>) value);
		}
		if (value instanceof List) {
			List<Object> cleaned = new ArrayList<>();
			for (Object element : (List<Object>) value) {
				Object cleanedElement = pruneNodeDataUiNoiseRecursively(element);
				if (cleanedElement instanceof Map && ((Map<?, ?>) cleanedElement).isEmpty()) {
					continue;
				}
				if (cleanedElement instanceof List && ((List<?>) cleanedElement).isEmpty()) {
					continue;
				}
				cleaned.add(cleanedElement);
			}
			return cleaned;
		}
		return value;
	}

	/**
	 * Matches nodeData, node_data, NODE-DATA and similar spellings.
	 */
	private boolean isNodeDataKey(String key) {
		return "nodedata".equals(normalizeYamlKey(key));
	}

	private boolean isOutputOrInputOrVarTablesKey(String key) {
		String normalized = normalizeYamlKey(key);
		return "outputtables".equals(normalized)
				|| "inputtables".equals(normalized)
				|| "vartables".equals(normalized);
	}

	private boolean isMapperTableEntriesKey(String key) {
		String normalized = normalizeYamlKey(key);
		return normalizeYamlKey(MAPPER_TABLE_ENTRIES_KEY).equals(normalized)
				|| normalizeYamlKey(DBMAP_MAPPER_TABLE_ENTRIES_KEY).equals(normalized);
	}

	private String findFirstPresentKey(Map<String, Object> map, String... candidates) {
		for (String candidate : candidates) {
			if (map.containsKey(candidate)) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Matches uiProperties, minimized and shellMaximized in any case, with or without underscores
	 * or hyphens.
	 */
	private boolean isUiNodeDataKey(String key) {
		String normalized = normalizeYamlKey(key);
		return normalizeYamlKey(UI_PROPERTIES_KEY).equals(normalized)
				|| normalizeYamlKey(MINIMIZED_KEY).equals(normalized)
				|| "shellmaximized".equals(normalized);
	}

	/**
	 * Removes underscores and hyphens and lower-cases with the ROOT locale: Node_Data gives
	 * nodedata, and null gives an empty string.
	 */
	private String normalizeYamlKey(String key) {
		if (key == null) {
			return "";
		}
		return key.replace("_", "").replace("-", "").toLowerCase(java.util.Locale.ROOT);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> simplifyElementParameters(Object value, ParameterOwner owner) {
		List<Object> rawParameters = asList(value, "element parameters");
		Map<String, Object> simplifiedParameters = new LinkedHashMap<>();
		for (Object rawParameter : rawParameters) {
			Map<String, Object> parameter = asMap(rawParameter, "element parameter");
			Object rawName = parameter.get(NAME_KEY);
			if (rawName == null || !visibilityResolver.isVisible(owner, parameter)) {
				continue;
			}
			simplifiedParameters.put(String.valueOf(rawName), extractParameterValue(parameter));
		}
		return simplifiedParameters;
	}

	private List<Object> expandElementParameters(Map<String, Object> simplifiedParameters) {
		List<Object> expandedParameters = new ArrayList<>(simplifiedParameters.size());
		for (Map.Entry<String, Object> entry : simplifiedParameters.entrySet()) {
			expandedParameters.add(expandElementParameter(entry.getKey(), entry.getValue()));
		}
		return expandedParameters;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> expandElementParameter(String name, Object value) {
		Map<String, Object> parameter = new LinkedHashMap<>();
		parameter.put(NAME_KEY, name);
		if (value instanceof Map) {
			parameter.put(ELEMENT_VALUE_KEY, expandElementValuesFromMap(asMap(value, "parameter value map")));
		} else if (value instanceof List) {
			parameter.put(ELEMENT_VALUE_KEY, expandElementValuesFromList(asList(value, "parameter value list")));
		} else if (value != null) {
			// Scalars map to the plain value attribute.
			parameter.put(VALUE_KEY, value);
		}
		return parameter;
	}

	/**
	 * A non-empty elementValue list wins over value; an empty list falls back to the plain value.
	 */
	private Object extractParameterValue(Map<String, Object> parameter) {
		Object elementValue = parameter.get(ELEMENT_VALUE_KEY);
		if (elementValue instanceof List && !((List<?>) elementValue).isEmpty()) {
			return simplifyElementValues(asList(elementValue, "element values"));
		}
		return parameter.get(VALUE_KEY);
	}

	/**
	 * Three result shapes. Unique refs A, B give the map {A: v1, B: v2}. Refs A, B, A, B give the
	 * rows [{A, B}, {A, B}]. Refs with no clean cycle, such as A, A, B, stay a list of one-entry
	 * maps. Entries without elementRef are skipped, and if none remain the result is null.
	 */
	private Object simplifyElementValues(List<Object> rawElementValues) {
		List<Map<String, Object>> simplifiedEntries = new ArrayList<>(rawElementValues.size());
		for (Object rawElementValue : rawElementValues) {
			Map<String, Object> rawEntry = asMap(rawElementValue, "element value");
			Map<String, Object> simplifiedEntry = new LinkedHashMap<>();
			Object elementRef = rawEntry.get(ELEMENT_REF_KEY);
			if (elementRef == null) {
				continue;
			}
			simplifiedEntry.put(String.valueOf(elementRef), rawEntry.get(VALUE_KEY));
			simplifiedEntries.add(simplifiedEntry);
		}

		if (simplifiedEntries.isEmpty()) {
			return null;
		}
		if (allElementRefsUnique(simplifiedEntries)) {
			Map<String, Object> uniqueValues = new LinkedHashMap<>();
			for (Map<String, Object> entry : simplifiedEntries) {
				Map.Entry<String, Object> item = entry.entrySet().iterator().next();
				uniqueValues.put(item.getKey(), item.getValue());
			}
			return uniqueValues;
		}

		int patternLength = findRepeatingPatternLength(simplifiedEntries);
		if (patternLength > 0) {
			List<Object> groupedValues = new ArrayList<>(simplifiedEntries.size() / patternLength);
			for (int start = 0; start < simplifiedEntries.size(); start += patternLength) {
				Map<String, Object> groupedEntry = new LinkedHashMap<>();
				for (int offset = 0; offset < patternLength; offset++) {
					Map.Entry<String, Object> item = simplifiedEntries.get(start + offset).entrySet().iterator().next();
					groupedEntry.put(item.getKey(), item.getValue());
				}
				groupedValues.add(groupedEntry);
			}
			return groupedValues;
		}

		return simplifiedEntries;
	}

	/**
	 * Ids run 0 to n-1 in map order.
	 */
	private List<Object> expandElementValuesFromMap(Map<String, Object> values) {
		List<Object> elementValues = new ArrayList<>(values.size());
		int index = 0;
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			elementValues.add(createElementValue(entry.getKey(), entry.getValue(), index++));
		}
		return elementValues;
	}

	@SuppressWarnings("unchecked")
	private List<Object> expandElementValuesFromList(List<Object> values) {
		List<Object> elementValues = new ArrayList<>();
		int index = 0;
		for (Object value : values) {
			if (!(value instanceof Map)) {
				throw new IllegalArgumentException("Unsupported parameter list value: " + value);
			}
			Map<String, Object> row = asMap(value, "parameter list value");
			for (Map.Entry<String, Object> entry : row.entrySet()) {
				elementValues.add(createElementValue(entry.getKey(), entry.getValue(), index++));
			}
		}
		return elementValues;
	}

	/**
	 * A null value leaves the value key out, and the id is stored as a string.
	 */
	private Map<String, Object> createElementValue(String elementRef, Object value, int index) {
		Map<String, Object> elementValue = new LinkedHashMap<>();
		elementValue.put(ELEMENT_REF_KEY, elementRef);
		if (value != null) {
			elementValue.put(VALUE_KEY, value);
		}
		// Each element value gets its position as id.
		elementValue.put("id", String.valueOf(index));
		return elementValue;
	}

	/**
	 * Reads the single key of each one-entry map and stops at the first repeat.
	 */
	private boolean allElementRefsUnique(List<Map<String, Object>> values) {
		Map<String, Boolean> seen = new LinkedHashMap<>();
		for (Map<String, Object> value : values) {
			String key = value.keySet().iterator().next();
			if (seen.put(key, Boolean.TRUE) != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the shortest cycle length that divides the size evenly, up to half the size, or -1.
	 * A cycle that holds a ref twice, e.g. A,A,B, does not count.
	 * Example: refs A,B,C,A,B,C (size 6). Length 1 fails at B, length 2 fails at the third entry,
	 * length 3 matches.
	 */
	private int findRepeatingPatternLength(List<Map<String, Object>> values) {
		int size = values.size();
		for (int patternLength = 1; patternLength <= size / 2; patternLength++) {
			if (size % patternLength != 0) {
				continue;
			}
			if (matchesPattern(values, patternLength) && allElementRefsUnique(values.subList(0, patternLength))) {
				return patternLength;
			}
		}
		return -1;
	}

	/**
	 * Compares refs only, not values, checking each entry after the first cycle against the entry
	 * at the same place in the cycle.
	 */
	private boolean matchesPattern(List<Map<String, Object>> values, int patternLength) {
		for (int index = patternLength; index < values.size(); index++) {
			String currentKey = values.get(index).keySet().iterator().next();
			String patternKey = values.get(index % patternLength).keySet().iterator().next();
			if (!patternKey.equals(currentKey)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The simplified format keeps parameters as a name-to-value map, so finding the raw EMF
	 * elementParameter key at this level is rejected.
	 */
	private void rejectOldParameterShape(Map<String, Object> map, String context) {
		if (map.containsKey(ELEMENT_PARAMETER_KEY)) {
			throw new IllegalArgumentException("Old YAML parameter shape is not supported for " + context);
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> asMap(Object value, String context) {
		if (!(value instanceof Map)) {
			throw new IllegalArgumentException("Expected map for " + context + ", but got: " + value);
		}
		return (Map<String, Object>) value;
	}

	@SuppressWarnings("unchecked")
	private List<Object> asList(Object value, String context) {
		if (!(value instanceof List)) {
			throw new IllegalArgumentException("Expected list for " + context + ", but got: " + value);
		}
		return (List<Object>) value;
	}
}
