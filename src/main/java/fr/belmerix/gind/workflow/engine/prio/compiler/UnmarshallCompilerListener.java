/*
 * Compiles a generic collaborative model into a workflow engine process while JAXB unmarshals it,
 * by acting as an unmarshaller listener. beforeUnmarshal reacts to the model root: it creates the
 * Process, a compilation report, a model manager, both message adapters and a list for gateway and
 * stock nodes, and stores them on the root's DOM node as user data. afterUnmarshal then runs for
 * each child node and edge, reads that user data back from the parent's DOM node, and builds
 * engine nodes, scopes and transitions from the concept types each node inherits. Tasks, start
 * events and end events also register variable definitions, each backed by an XSD schema built
 * from the JSON property lists of the model and, for tasks, a DOM default value. setWsdl must be
 * called before the root is unmarshalled, because beforeUnmarshal copies the wsdl field into the
 * process and every variable definition reads its target namespace.
 */
package fr.belmerix.gind.workflow.engine.prio.compiler;

import fr.belmerix.gind.commons.utils.json.JSONHelper;
import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.list.ListUtil;
import fr.belmerix.gind.commons.utils.regexp.AccentRemover;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.marshaller.AbstractJaxbObject;
import fr.belmerix.gind.marshaller.AbstractManager;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.metamodel.GJaxbConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbFormtypeType;
import fr.belmerix.gind.modeler.metamodel.GJaxbMetaProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelManager;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.rio.PluginCollaborativeModel;
import fr.belmerix.gind.schema10.XSDSchemaManager;
import fr.belmerix.gind.workflow.engine.ProcessFactory;
import fr.belmerix.gind.workflow.engine.Transition;
import fr.belmerix.gind.workflow.engine.behaviours.AbstractBehaviour;
import fr.belmerix.gind.workflow.engine.behaviours.AbstractSimpleBehaviour;
import fr.belmerix.gind.workflow.engine.behaviours.EmptyBehaviour;
import fr.belmerix.gind.workflow.engine.behaviours.ScopeBehaviour;
import fr.belmerix.gind.workflow.engine.compiler.CompilationReport;
import fr.belmerix.gind.workflow.engine.expression.ExpressionEvaluator;
import fr.belmerix.gind.workflow.engine.message.BindingInputMessageAdapter;
import fr.belmerix.gind.workflow.engine.message.BindingOutputMessageAdapter;
import fr.belmerix.gind.workflow.engine.partners.PartnerEvaluator;
import fr.belmerix.gind.workflow.engine.prio.behaviours.ComputerTaskBehaviour;
import fr.belmerix.gind.workflow.engine.prio.behaviours.HumanTaskBehaviour;
import fr.belmerix.gind.workflow.engine.prio.behaviours.MediationTaskBehaviour;
import fr.belmerix.gind.workflow.engine.prio.behaviours.PrioExclusiveConditionalBehaviour;
import fr.belmerix.gind.workflow.engine.prio.behaviours.ProcessBehaviour;
import fr.belmerix.gind.workflow.engine.prio.behaviours.skill.mediation.AssignerSkill;
import fr.belmerix.gind.workflow.engine.prio.behaviours.skill.mediation.BreakpointSkill;
import fr.belmerix.gind.workflow.engine.prio.behaviours.skill.mediation.EmptySkill;
import fr.belmerix.gind.workflow.engine.prio.behaviours.skill.mediation.GovernanceQuerySkill;
import fr.belmerix.gind.workflow.engine.prio.behaviours.skill.mediation.GovernanceUpdateSkill;
import fr.belmerix.gind.workflow.engine.prio.behaviours.skill.mediation.SleepSkill;
import fr.belmerix.gind.workflow.engine.prio.behaviours.skill.mediation.WaitUntilSkill;
import fr.belmerix.gind.workflow.engine.prio.behaviours.transitions.SequenceFlowBehaviour;
import fr.belmerix.gind.workflow.engine.prio.controller.PRIOTransitionController;
import fr.belmerix.gind.workflow.engine.variable.VariableDefinition;

import gind.org.w3._2001.xmlschema.GJaxbElement;
import gind.org.w3._2001.xmlschema.GJaxbExplicitGroup;
import gind.org.w3._2001.xmlschema.GJaxbLocalComplexType;
import gind.org.w3._2001.xmlschema.GJaxbLocalElement;
import gind.org.w3._2001.xmlschema.GJaxbSchema;
import gind.org.w3._2001.xmlschema.GJaxbTopLevelElement;
import gind.org.w3._2001.xmlschema.ObjectFactory;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTDefinitions;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.Unmarshaller;

import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One instance keeps state across all callbacks of an unmarshal run: parentsByJAXBElement grows
 * with every JAXBElement seen and is not cleared here, and plansEdges receives each Plans edge.
 */
public class UnmarshallCompilerListener extends Unmarshaller.Listener {

    private static Logger LOG = LoggerFactory.getLogger(UnmarshallCompilerListener.class);

    /**
     * JAXB reports a JAXBElement, not the enclosing object, as the parent of a wrapped value, so
     * each wrapper is mapped to the AbstractJaxbObject that contained it; both callbacks use this
     * map to recover the real parent.
     */
    protected final Map<JAXBElement<?>, AbstractJaxbObject> parentsByJAXBElement = new HashMap<>();
    /**
     * Creates the process, nodes, scopes and transitions; it is used in both callbacks.
     */
    protected ProcessFactory processFactory = null;
    /**
     * The same evaluator is given to each Process, its ProcessBehaviour, every scope and the
     * transition controller, and it is pointed at the model whose root was seen most recently.
     */
    private ExpressionEvaluator expressionEvaluator;
    private PartnerEvaluator partnerEvaluator;
    /**
     * Built once in the constructor and set on every behaviour this listener creates, so all nodes
     * of the compiled model share one controller.
     */
    private PRIOTransitionController transitionController;
    /**
     * Instantiated through its public no-arg constructor, giving one new adapter per model root.
     */
    private Class<? extends BindingInputMessageAdapter> inputMessageAdapterClass;
    private Class<? extends BindingOutputMessageAdapter> outputMessageAdapterClass;
    /**
     * Caller-owned list, kept by reference; Plans edges are appended to it and get no transition
     * here.
     */
    private List<GJaxbEdge> plansEdges = null;
    /**
     * Copied into each Process when its root is seen; it stays null until setWsdl is called.
     */
    private GJaxbTDefinitions wsdl = null;

    /**
     * Wraps local XSD elements as group-element JAXBElements so that they can be added as sequence
     * particles.
     */
    private static ObjectFactory XSD_FACTORY = new ObjectFactory();

    /**
     * Stores the collaborators and builds the transition controller from the same expression
     * evaluator. Because plansEdges is kept by reference, the caller sees every Plans edge found
     * later in its own list.
     */
    public UnmarshallCompilerListener(ProcessFactory processFactory, ExpressionEvaluator expressionEvaluator, PartnerEvaluator partnerEvaluator,
                                      Class<? extends BindingInputMessageAdapter> inputMessageAdapterClass,
                                      Class<? extends BindingOutputMessageAdapter> outputMessageAdapterClass,
                                      List<GJaxbEdge> plansEdges) {
        this.processFactory = processFactory;
        this.expressionEvaluator = expressionEvaluator;
        this.partnerEvaluator = partnerEvaluator;
        this.inputMessageAdapterClass = inputMessageAdapterClass;
        this.outputMessageAdapterClass = outputMessageAdapterClass;
        transitionController = new PRIOTransitionController(expressionEvaluator);
        this.plansEdges = plansEdges;
    }

    /**
     * Runs before JAXB fills the target's properties. It first resolves the real parent: a
     * JAXBElement parent is looked up in the map, and any other parent is cast to
     * AbstractJaxbObject. A JAXBElement target is only recorded with its parent so that its own
     * children can find it. Any other target must be an AbstractJaxbObject, or the cast throws,
     * and it receives its parent and wrapper. Only a GJaxbGenericModel target then gets
     * compilation state.
     */
    public void beforeUnmarshal(Object target, Object parent) {
        AbstractJaxbObject jaxbTarget = null;
        AbstractJaxbObject jaxbParent = null;
        if (parent instanceof JAXBElement) {
            // Gives null when the wrapper was never recorded, so the target is then left without a
            // natural parent.
            jaxbParent = this.parentsByJAXBElement.get(parent);
        } else {
            jaxbParent = (AbstractJaxbObject) parent;
        }
        if (target instanceof JAXBElement) {
            this.parentsByJAXBElement.put((JAXBElement<?>) target, jaxbParent);
        } else {
            jaxbTarget = (AbstractJaxbObject) target;
            jaxbTarget.setNaturalParent(jaxbParent);
            if (parent instanceof JAXBElement) {
                jaxbTarget.setJaxbElement((JAXBElement<?>) parent);
            }
        }

        // nodeDef is null when the target is a JAXBElement; only the model branch below
        // dereferences it.
        Element nodeDef = jaxbTarget != null ? (Element) jaxbTarget.getDOMNode() : null;
        try {
            // Process level
            if (jaxbTarget instanceof GJaxbGenericModel) {
                GJaxbGenericModel def = (GJaxbGenericModel) jaxbTarget;
                // When the DOM node knows its base URI, it is stored on the model as a URI.
                if (def.getDOMNode() != null && def.getDOMNode().getBaseURI() != null) {
                    def.setBaseURI(URI.create(def.getDOMNode().getBaseURI()));
                }
                CompilationReport report = new CompilationReport();
                GenericModelManager manager = new GenericModelManager(AbstractManager.Mode.LAZY, new GJaxbGenericModel[] {def});
                // These user-data keys form the contract with afterUnmarshal, which reads
                // "manager", "process" and "forkAndJoinNodes" back under the same names from the
                // parent's DOM node; renaming a key here breaks child compilation.
                nodeDef.setUserData("report", report, null);
                nodeDef.setUserData("manager", manager, null);
                // add the two message adapters to the DOM node as user data
                nodeDef.setUserData("inputMessageAdapter", this.createInputMessageAdapter(), null);
                nodeDef.setUserData("outputMessageAdapter", this.createOutputMessageAdapter(), null);

                // gateways and stocks of the model are collected in this list
                nodeDef.setUserData("forkAndJoinNodes", new ArrayList<fr.belmerix.gind.workflow.engine.Node>(), null);
                // The process name is the model name with line feeds removed and then trimmed, for
                // example "Order\nFlow " becomes "OrderFlow"; a model without a name gives a
                // process with a null name.
                fr.belmerix.gind.workflow.engine.Process process = this.processFactory.createProcess(def.getName() != null ? def.getName().replaceAll("\n", "").trim() : null, this.expressionEvaluator);
                // The evaluator is shared, so it now refers to this model; when a second root is
                // unmarshalled, that root replaces it.
                this.expressionEvaluator.setDefinition(def);
                // The behaviour must be set before the ScopeBehaviour casts below, which depend on
                // ProcessBehaviour being a ScopeBehaviour.
                process.setBehaviour(new ProcessBehaviour());
                process.setSubProcess(def);
                // Takes the wsdl field as it is now; a later setWsdl call does not reach this
                // process.
                process.setWsdl(wsdl);
                ((ScopeBehaviour) process.getBehaviour()).setExpressionEvaluator(this.expressionEvaluator);
                ((ScopeBehaviour) process.getBehaviour()).setPartnerEvaluator(this.partnerEvaluator);
                // Stored last. Child nodes are unmarshalled after their root's beforeUnmarshal, so
                // each afterUnmarshal for a child finds this process.
                nodeDef.setUserData("process", process, null);
            }
        } catch (Exception e) {
            // Any failure, including reflective adapter construction, is wrapped in
            // UncheckedException and propagates out of the listener.
            throw new UncheckedException(e);
        }
    }

    /**
     * Runs after the target and all its children are filled. The parent is resolved as in
     * beforeUnmarshal, and each non-wrapper object is stored on its own DOM node under "jaxb".
     * Nodes and edges are then compiled. Their parent is cast to GJaxbGenericModel, so they must
     * be direct children of the model root, whose DOM user data supplies the process, manager and
     * fork/join list.
     */
    public void afterUnmarshal(Object target, Object parent) {
        AbstractJaxbObject jaxbTarget = null;
        AbstractJaxbObject jaxbParent = null;
        if (parent instanceof JAXBElement) {
            jaxbParent = this.parentsByJAXBElement.get(parent);
        } else {
            jaxbParent = (AbstractJaxbObject) parent;
        }
        if (target instanceof JAXBElement) {
            this.parentsByJAXBElement.put((JAXBElement<?>) target, jaxbParent);
        } else {
            Node node = ((AbstractJaxbObject) target).getDOMNode();
            // The assert only runs with assertions enabled; otherwise a missing DOM node fails at
            // the setUserData call below.
            assert node != null;
            node.setUserData("jaxb", target, null);
            jaxbTarget = (AbstractJaxbObject) target;
            jaxbTarget.setNaturalParent(jaxbParent);
            if (parent instanceof JAXBElement) {
                jaxbTarget.setJaxbElement((JAXBElement<?>) parent);
            }
        }
        try {
            if (jaxbTarget instanceof GJaxbNode) {
                GJaxbGenericModel def = (GJaxbGenericModel) parent;
                // These three values are the same objects for every node of one model, because
                // beforeUnmarshal put them on the root once.
                fr.belmerix.gind.workflow.engine.Process process = (fr.belmerix.gind.workflow.engine.Process) def.getDOMNode().getUserData("process");
                GenericModelManager manager = (GenericModelManager) def.getDOMNode().getUserData("manager");
                List<fr.belmerix.gind.workflow.engine.Node> forkAndJoinNodes = (List<fr.belmerix.gind.workflow.engine.Node>) def.getDOMNode().getUserData("forkAndJoinNodes");
                GJaxbNode node_wf = (GJaxbNode) jaxbTarget;

                // validTypes holds every concept type the node's type inherits, plus the type
                // itself, without duplicates. A node whose type inherits Task therefore matches
                // the Task checks below even though its own type differs.
                List<QName> validTypes = EffectiveMetaModelPluginManager.getInstance().getInherits(node_wf.getType()).stream().map(GJaxbConceptType::getType).collect(Collectors.toList());
                validTypes.add(node_wf.getType());
                ListUtil.deleteDuplicate(validTypes);

                // Only the first Process-typed node becomes the process model, because getModel is
                // non-null afterwards. A later Process-typed node fails this test and also fails
                // the next one, since it contains Process, so it is compiled as a scope.
                if (validTypes.contains(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Process")) && process.getModel() == null) {
                    // Case of Process
                    process.setName(GenericModelHelper.getName(node_wf));
                    process.setModel((GJaxbNode) jaxbTarget);
                    // For this node, the "node" user data is the Process itself rather than a
                    // separate engine node.
                    jaxbTarget.getDOMNode().setUserData("node", process, null);
                    // "process deduced by" holds a JSON array of property lists. Only the first
                    // list is read, and its "strategy name" value becomes the deduction strategy;
                    // an empty array leaves the strategy unset.
                    if (GenericModelHelper.findProperty("process deduced by", node_wf.getProperty()) != null) {
                        JSONArray deducedArray = new JSONArray(GenericModelHelper.findProperty("process deduced by", node_wf.getProperty()).getValue());
                        if (deducedArray.length() > 0) {
                            JSONArray array = new JSONArray(GenericModelHelper.findProperty("process deduced by", node_wf.getProperty()).getValue()).getJSONArray(0);
                            List<GJaxbProperty> props = GenericModelHelper.convertJSONArrayToPropertyList(array);
                            String strategy = GenericModelHelper.findProperty("strategy name", props).getValue();
                            ((ProcessBehaviour) process.getBehaviour()).setDeductionStrategyName(strategy);
                        }
                    }
                } else if (!validTypes.contains(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Scope")) &&
                        !validTypes.contains(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Process")) &&
                        !validTypes.contains(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "SubProcess_Task"))) {
                    // The checks run in this order and the first match wins, so a type inheriting
                    // both Task and Start_Event is compiled as a task. A type that matches none of
                    // them gets no engine node and no "node" user data.
                    if (validTypes.contains(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Task"))) {
                        // Case of Task
                        GJaxbNode task = node_wf;
                        // createTaskBehaviour returns null when the "type" property is not one of
                        // its known values, and that case is turned into a compilation error here.
                        AbstractSimpleBehaviour behaviour = createTaskBehaviour(task);
                        if (behaviour == null) {
                            throw new Exception("No behaviour defined for this task " + node_wf.getType());
                        }
                        behaviour.setTransitionController(this.transitionController);
                        // The node name is the "name" property value, an underscore and the node
                        // id, for example "Review" and id "n12" give "Review_n12".
                        fr.belmerix.gind.workflow.engine.Node taskNode = this.processFactory.createNode(null, GenericModelHelper.findProperty("name", task.getProperty()).getValue() + "_" + task.getId(), behaviour);
                        jaxbTarget.getDOMNode().setUserData("node", taskNode, null);
                        taskNode.setModel((GJaxbNode) jaxbTarget);
                        // inputVariableDefinition
                        GJaxbProperty dataInputs = GenericModelHelper.findProperty("Input Properties", task.getProperty());
                        // The input variable is named after the regex-friendly task name plus
                        // "__inputs" and is registered on the process behaviour, not on the task
                        // node. CLONED mode makes the definition carry an
                        // ElementVariableValueCloner.
                        addVariableDefinitionFromDataModelofTask(process, RegExpHelper.toRegexFriendlyName(GenericModelHelper.getName(task)) + "__inputs", dataInputs, VariableDefinition.Mode.CLONED);
                        // Create output
                        GJaxbProperty dataOutputs = GenericModelHelper.findProperty("Output Properties", task.getProperty());
                        // The outputs follow the same pattern with the "__outputs" suffix, so
                        // every task adds two variable definitions to the process, even when it
                        // declares no properties.
                        addVariableDefinitionFromDataModelofTask(process, RegExpHelper.toRegexFriendlyName(GenericModelHelper.getName(task)) + "__outputs", dataOutputs, VariableDefinition.Mode.CLONED);
                        // Case of starting event
                    } else if (validTypes.contains(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Start_Event"))) {
                        // A start event does no work (EmptyBehaviour) and is named "StartEvent_"
                        // plus its id. Each entry of its "Input Properties" becomes a separate
                        // SHARED top-level process variable.
                        GJaxbNode startEvent = node_wf;
                        AbstractSimpleBehaviour behaviour = new EmptyBehaviour();
                        behaviour.setTransitionController(this.transitionController);
                        fr.belmerix.gind.workflow.engine.Node taskNode = this.processFactory.createNode(null, "StartEvent_" + startEvent.getId(), behaviour);
                        jaxbTarget.getDOMNode().setUserData("node", taskNode, null);
                        taskNode.setModel((GJaxbNode) jaxbTarget);
                        // definition of variable - SHARED variable
                        GJaxbProperty dataInputs = GenericModelHelper.findProperty("Input Properties", startEvent.getProperty());
                        addVariableDefinitionFromDataModel(process, dataInputs, VariableDefinition.Mode.SHARED);
                        // Case of end event
                    } else if (validTypes.contains(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "End_Event"))) {
                        // An end event is named "EndEvent_" plus its id. Its "Output Properties"
                        // become SHARED process variables in the same way as a start event's
                        // inputs.
                        GJaxbNode endEvent = node_wf;
                        AbstractSimpleBehaviour behaviour = new EmptyBehaviour();
                        behaviour.setTransitionController(this.transitionController);
                        fr.belmerix.gind.workflow.engine.Node taskNode = this.processFactory.createNode(null, "EndEvent_" + endEvent.getId(), behaviour);
                        jaxbTarget.getDOMNode().setUserData("node", taskNode, null);
                        taskNode.setModel((GJaxbNode) jaxbTarget);
                        // Create vraibaleDefinition
                        GJaxbProperty dataInputs = GenericModelHelper.findProperty("Output Properties", endEvent.getProperty());
                        addVariableDefinitionFromDataModel(process, dataInputs, VariableDefinition.Mode.SHARED);
                    } // Case of Stock
                    else if (validTypes.contains(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Stock"))) {
                        // Stocks, like gateways, are named by their id alone and are appended to
                        // the root's forkAndJoinNodes list.
                        AbstractBehaviour behaviour = new EmptyBehaviour();
                        behaviour.setTransitionController(this.transitionController);
                        fr.belmerix.gind.workflow.engine.Node stockNode = this.processFactory.createNode(null, node_wf.getId(), behaviour);
                        jaxbTarget.getDOMNode().setUserData("node", stockNode, null);
                        stockNode.setModel((GJaxbNode) jaxbTarget);
                        forkAndJoinNodes.add(stockNode);
                        // Case of Parallel Gateway
                    } else if (validTypes.contains(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Parallel_Gateway"))) {
                        // Parallel and inclusive gateways both get an EmptyBehaviour here; only
                        // the concept type on the attached model tells them apart.
                        AbstractBehaviour behaviour = new EmptyBehaviour();
                        behaviour.setTransitionController(this.transitionController);
                        fr.belmerix.gind.workflow.engine.Node forkNode = this.processFactory.createNode(null, node_wf.getId(), behaviour);
                        jaxbTarget.getDOMNode().setUserData("node", forkNode, null);
                        forkNode.setModel((GJaxbNode) jaxbTarget);
                        forkAndJoinNodes.add(forkNode);
                    } else if (validTypes.contains(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Inclusive_Gateway"))) {
                        AbstractBehaviour behaviour = new EmptyBehaviour();
                        behaviour.setTransitionController(this.transitionController);
                        fr.belmerix.gind.workflow.engine.Node forkNode = this.processFactory.createNode(null, node_wf.getId(), behaviour);
                        jaxbTarget.getDOMNode().setUserData("node", forkNode, null);
                        forkNode.setModel((GJaxbNode) jaxbTarget);
                        forkAndJoinNodes.add(forkNode);
                    } else if (validTypes.contains(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Exclusive_Gateway"))) {
                        // Only the exclusive gateway gets a conditional behaviour for picking an
                        // outgoing branch.
                        AbstractBehaviour behaviour = new PrioExclusiveConditionalBehaviour();
                        behaviour.setTransitionController(this.transitionController);
                        fr.belmerix.gind.workflow.engine.Node forkNode = this.processFactory.createNode(null, node_wf.getId(), behaviour);
                        jaxbTarget.getDOMNode().setUserData("node", forkNode, null);
                        forkNode.setModel((GJaxbNode) jaxbTarget);
                        forkAndJoinNodes.add(forkNode);
                    }
                } else { // CASE OF SCOPE
                    // This branch is reached by Scope and SubProcess_Task nodes, and by any
                    // Process node after the first. The scope is named after the node name, an
                    // underscore and the id, and the scope body runs for the number of passes
                    // given by readIterations.
                    fr.belmerix.gind.workflow.engine.Node scopeNode = this.processFactory.createScope(null, GenericModelHelper.getName(node_wf) + "_" + node_wf.getId(), this.expressionEvaluator);
                    scopeNode.getBehaviour().setTransitionController(this.transitionController);
                    ((ScopeBehaviour) scopeNode.getBehaviour()).setIterations(readIterations(node_wf));
                    jaxbTarget.getDOMNode().setUserData("node", scopeNode, null);
                    scopeNode.setModel((GJaxbNode) jaxbTarget);
                }
            } else if (jaxbTarget instanceof GJaxbEdge) {
                // Edges resolve the model root from their parent in the same way as nodes do.
                GJaxbGenericModel def = (GJaxbGenericModel) parent;
                GenericModelManager manager = (GenericModelManager) def.getDOMNode().getUserData("manager");
                GJaxbEdge edge = (GJaxbEdge) jaxbTarget;

                // Edge types are compared exactly, not through inheritance as node types are, so
                // an edge subtype matches none of these branches. Transitions are created with
                // null source and target; only the edge model is attached, and the transition is
                // stored under "transition".
                if (edge.getType().equals(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Sequence_Flow"))) {
                    // Case of Sequence Flow
                    GJaxbEdge sequenceFlow = edge;
                    Transition transition = this.processFactory.createTransition(null, sequenceFlow.getId(), null, null, new SequenceFlowBehaviour());
                    jaxbTarget.getDOMNode().setUserData("transition", transition, null);
                    transition.setModel((GJaxbEdge) jaxbTarget);

                } else if (edge.getType().equals(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Adjustment_Sequence_Flow"))) {
                    // Case of Adjustement Sequence Flow
                    GJaxbEdge sequenceFlow = edge;
                    // Adjustment sequence flows compile exactly like sequence flows.
                    Transition transition = this.processFactory.createTransition(null, sequenceFlow.getId(), null, null, new SequenceFlowBehaviour());
                    jaxbTarget.getDOMNode().setUserData("transition", transition, null);
                    transition.setModel((GJaxbEdge) jaxbTarget);

                } else if (edge.getType().equals(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Plans"))) {
                    // Case of Plans
                    GJaxbEdge plansEdge = edge;
                    // Plans edges produce no transition and are only collected in the caller's
                    // list.
                    this.plansEdges.add(plansEdge);
                } else if (edge.getType().equals(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Exception_Flow"))) {
                    // Case of Exception Flow
                    GJaxbEdge exceptionFlow = edge;
                    // Exception flows are compiled with the same SequenceFlowBehaviour as ordinary
                    // flows.
                    Transition transition = this.processFactory.createTransition(null, exceptionFlow.getId(), null, null, new SequenceFlowBehaviour());
                    jaxbTarget.getDOMNode().setUserData("transition", transition, null);
                    transition.setModel((GJaxbEdge) jaxbTarget);
                } else if (edge.getType().equals(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Event_Flow"))) {
                    // Case of Event Flow
                    GJaxbEdge eventFlow = edge;
                    // Event flows are compiled with the same SequenceFlowBehaviour as ordinary
                    // flows.
                    Transition transition = this.processFactory.createTransition(null, eventFlow.getId(), null, null, new SequenceFlowBehaviour());
                    jaxbTarget.getDOMNode().setUserData("transition", transition, null);
                    transition.setModel((GJaxbEdge) jaxbTarget);
                }
            }

        } catch (Exception e) {
            // Wraps failures such as an unknown task type so that they propagate out of the
            // unchecked listener callback.
            throw new UncheckedException(e);
        }
    }

    /**
     * Maps the task's "type" property to a behaviour: "Human", "Mediation" or "Computer", compared
     * exactly and case-sensitively; any other value returns null. For "Mediation", the "operation"
     * property selects the skill. An unknown operation only logs a warning and returns the
     * MediationTaskBehaviour without a skill.
     */
    public static AbstractSimpleBehaviour createTaskBehaviour(GJaxbNode task) throws Exception {
        AbstractSimpleBehaviour behaviour = null;
        String type = GenericModelHelper.findProperty("type", task.getProperty()).getValue();
        if (type.equals("Human")) {
            behaviour = new HumanTaskBehaviour();
        } else if (type.equals("Mediation")) {
            behaviour = new MediationTaskBehaviour();
            String operation = GenericModelHelper.findProperty("operation", task.getProperty()).getValue();
            if (operation.equals("Assignment")) {
                ((MediationTaskBehaviour) behaviour).setSkill(new AssignerSkill());
            } else if (operation.equals("Query Instances")) {
                ((MediationTaskBehaviour) behaviour).setSkill(new GovernanceQuerySkill());
            } else if (operation.equals("Update Instances")) {
                ((MediationTaskBehaviour) behaviour).setSkill(new GovernanceUpdateSkill());
            } else if (operation.equals("Empty")) {
                ((MediationTaskBehaviour) behaviour).setSkill(new EmptySkill());
            } else if (operation.equals("Sleep")) {
                // read 'time in ms' parameter of mediation task
                GJaxbProperty time = GenericModelHelper.findProperty("time in ms", task.getProperty());
                // A Sleep task requires a non-blank "time in ms" value; otherwise compilation
                // fails with the task name.
                if (time == null || time.getValue() == null || time.getValue().isBlank()) {
                    throw new Exception("The Sleep task '" + GenericModelHelper.getName(task) +
                            "' has no 'time in ms'");
                }
                // The value is stripped and parsed as a long, for example " 1500 " gives 1500 ms,
                // while text such as "1.5" throws NumberFormatException.
                long timeInMs = Long.parseLong(time.getValue().strip());
                ((MediationTaskBehaviour) behaviour).setSkill(new SleepSkill(timeInMs));
            } else if (operation.equals("Wait Until")) {
                ((MediationTaskBehaviour) behaviour).setSkill(new WaitUntilSkill());
            } else if (operation.equals("Breakpoint")) {
                ((MediationTaskBehaviour) behaviour).setSkill(new BreakpointSkill());
            } else {
                // An unknown operation does not fail compilation here.
                LOG.warn("Mediation task is unknown: " + operation);
            }
        } else if (type.equals("Computer")) {
            behaviour = new ComputerTaskBehaviour();
        }
        return behaviour;
    }

    /**
     * Builds one variable for a task. It creates a top-level XSD element named from taskName, with
     * an anonymous complex type whose sequence gets one local element per entry of the JSON
     * property list. In parallel it builds a DOM default value with one child per entry, in the
     * same order. The schema takes the process WSDL's target namespace, and the definition is
     * registered on the process behaviour and also returned.
     */
    public static VariableDefinition addVariableDefinitionFromDataModelofTask(fr.belmerix.gind.workflow.engine.Process process, String taskName, GJaxbProperty dataInputs, VariableDefinition.Mode mode) throws Exception {
        VariableDefinition currentVarDef = null;// create an element and put it in a variableDefinition
        try {
            // Each call creates its own schema and schema manager, so each task variable has a
            // separate schema.
            GJaxbSchema dataSchema = new GJaxbSchema();
            dataSchema.setTargetNamespace(process.getWsdl().getTargetNamespace());
            // dommage, on recreer un schema manager ici :/
            XSDSchemaManager dataSchemaManager = new XSDSchemaManager(new GJaxbSchema[]{dataSchema});

            GJaxbElement elmtTaskDef = new GJaxbTopLevelElement();
            // Apostrophes become underscores and accents are removed before the regex-friendly
            // conversion, and any square brackets left afterwards become underscores too.
            elmtTaskDef.setName(RegExpHelper.toRegexFriendlyName(AccentRemover.removeAccents(taskName.replace("'","_"))).replace("[","_").replace("]","_"));
            elmtTaskDef.setComplexType(new GJaxbLocalComplexType());
            elmtTaskDef.getComplexType().setSequence(new GJaxbExplicitGroup());
            // The element is added to the schema before its particles are filled; the schema keeps
            // the same object, so particles added below still appear in it.
            dataSchema.getSimpleTypeOrComplexTypeOrGroup().add(elmtTaskDef);
            // The new document owns the default value, and the child elements built later are
            // created through this element's owner document.
            Document doc = DOMUtil.getInstance().newDocument();

            // qualify name of element
            String elementName = elmtTaskDef.getName();
            LOG.trace("element name: {}", elementName);
            // The root of the default value has the same name as the XSD element, so the default
            // matches its declaration.
            Element defaultValue = doc.createElement(elementName);
            // A missing, null or blank value gives an element with an empty sequence and a
            // childless default value.
            if (dataInputs != null && dataInputs.getValue() != null && !dataInputs.getValue().trim().isEmpty()) {
                // Each entry is itself a JSON array that converts to a property list containing
                // "name", "value" and "metaModel".
                JSONArray arrayData = new JSONArray(dataInputs.getValue());// une arry des props
                for (int i = 0; i < arrayData.length(); i++) {// parcours des props
                    JSONArray array = arrayData.getJSONArray(i);// Une liste des propriétés
                    List<GJaxbProperty> props = GenericModelHelper.convertJSONArrayToPropertyList(array);
                    GJaxbProperty nameProp = GenericModelHelper.findProperty("name", props);
                    GJaxbProperty valueProp = GenericModelHelper.findProperty("value", props);
                    GJaxbMetaProperty metaProp = convertMetaModelPropertyToObject(GenericModelHelper.findProperty("metaModel", props));
                    // Conversion dans le metamodel des propriétés vers jaxb element
                    GJaxbLocalElement elmtDef = (GJaxbLocalElement) convertPropertyToXSDElement(metaProp, GJaxbLocalElement.class);
                    elmtTaskDef.getComplexType().getSequence().getParticle().add(XSD_FACTORY.createGJaxbGroupElement(elmtDef));
                    // The default children follow the same order as the schema particles added
                    // just above.
                    addChildValueToDefaultValue(defaultValue, nameProp, valueProp, metaProp);
                }
            }
            // Only CLONED definitions receive an ElementVariableValueCloner; other modes get none.
            if (VariableDefinition.Mode.CLONED.equals(mode)) {
                currentVarDef = new VariableDefinition(elmtTaskDef.getName(), elmtTaskDef, dataSchemaManager, mode, null, new ElementVariableValueCloner());
            } else {
                currentVarDef = new VariableDefinition(elmtTaskDef.getName(), elmtTaskDef, dataSchemaManager, mode, null, null);
            }
            currentVarDef.setDefaultValue(defaultValue);
            ((ScopeBehaviour) process.getBehaviour()).addVariableDefinition(currentVarDef);
        } catch (Throwable e) {
            throw e;
        }
        return currentVarDef;
    }

    /**
     * Appends the default value of one property to defaultValue. A non-table property becomes one
     * child element named from its name value, with the value as text; a null value leaves the
     * element empty. A table value is a JSON array of rows, and each row becomes a child element
     * named after the property. A row carrying its own "metaModel" is filled recursively;
     * otherwise each cell becomes a child element named after the cell.
     */
    public static void addChildValueToDefaultValue(Element defaultValue, GJaxbProperty nameProp, GJaxbProperty valueProp, GJaxbMetaProperty metaProp) throws Exception {
        if (GJaxbFormtypeType.TABLE.equals(metaProp.getType())) {
            // A missing or blank table value gives an empty array, so a table without rows adds
            // nothing; three rows add three sibling elements with the same name, which matches the
            // unbounded maxOccurs from convertTableToComplexType.
            JSONArray tableArray = valueProp != null && valueProp.getValue() != null && !valueProp.getValue().isBlank() ? new JSONArray(valueProp.getValue()) : new JSONArray();
            LOG.trace("valArray: {}", tableArray);
            for (int i = 0; i < tableArray.length(); i++) {
                Element prop = defaultValue.getOwnerDocument().createElement(RegExpHelper.toRegexFriendlyName(nameProp.getValue()));
                JSONArray rowArray = tableArray.getJSONArray(i);
                List<GJaxbProperty> props = GenericModelHelper.convertJSONArrayToPropertyList(rowArray);
                if (GenericModelHelper.findProperty("metaModel", props) != null) {
                    GJaxbProperty nameChildProp = GenericModelHelper.findProperty("name", props);
                    GJaxbProperty valueChildProp = GenericModelHelper.findProperty("value", props);
                    GJaxbMetaProperty metaChildProp = convertMetaModelPropertyToObject(GenericModelHelper.findProperty("metaModel", props));
                    addChildValueToDefaultValue(prop, nameChildProp, valueChildProp, metaChildProp);
                } else {
                    for (GJaxbProperty cprop : props) {
                        Element ceprop = defaultValue.getOwnerDocument().createElement(RegExpHelper.toRegexFriendlyName(cprop.getName()));
                        // A cell whose text is a valid JSON array becomes nested elements rather
                        // than text.
                        if (JSONHelper.isJSONArrayValid(cprop.getValue())) {
                            addJSONArrayAsChildValue(ceprop, new JSONArray(cprop.getValue()));
                        } else {
                            ceprop.setTextContent(cprop.getValue());
                        }
                        prop.appendChild(ceprop);
                    }
                }
                defaultValue.appendChild(prop);
            }
        } else {
            Element prop = defaultValue.getOwnerDocument().createElement(RegExpHelper.toRegexFriendlyName(nameProp.getValue()));
            prop.setTextContent(valueProp != null ? valueProp.getValue() : null);
            defaultValue.appendChild(prop);
        }
    }

    /**
     * Applies the same row handling as the table case of addChildValueToDefaultValue, but with no
     * wrapper element per row: every row's children are appended directly to prop, so the cells of
     * two rows end up as siblings. Each item of tableArray must itself be a JSON array, or
     * getJSONArray throws.
     */
    public static void addJSONArrayAsChildValue(Element prop, JSONArray tableArray) throws Exception {
        for (int i = 0; i < tableArray.length(); i++) {
            JSONArray rowArray = tableArray.getJSONArray(i);
            List<GJaxbProperty> props = GenericModelHelper.convertJSONArrayToPropertyList(rowArray);
            if (GenericModelHelper.findProperty("metaModel", props) != null) {
                GJaxbProperty nameChildProp = GenericModelHelper.findProperty("name", props);
                GJaxbProperty valueChildProp = GenericModelHelper.findProperty("value", props);
                GJaxbMetaProperty metaChildProp = convertMetaModelPropertyToObject(GenericModelHelper.findProperty("metaModel", props));
                addChildValueToDefaultValue(prop, nameChildProp, valueChildProp, metaChildProp);
            } else {
                for (GJaxbProperty cprop : props) {
                    Element ceprop = prop.getOwnerDocument().createElement(RegExpHelper.toRegexFriendlyName(cprop.getName()));
                    if (JSONHelper.isJSONArrayValid(cprop.getValue())) {
                        addJSONArrayAsChildValue(ceprop, new JSONArray(cprop.getValue()));
                    } else {
                        ceprop.setTextContent(cprop.getValue());
                    }
                    prop.appendChild(ceprop);
                }
            }
        }
    }

    /**
     * Read the "iterations" property of a scope node and returns the number of times
     * the scope body is played. Absent, blank or non-numeric values default to a
     * single pass.
     */
    static int readIterations(GJaxbNode scope) {
        GJaxbProperty iterations = GenericModelHelper.findProperty("iterations", scope.getProperty());
        if (iterations == null || iterations.getValue() == null || iterations.getValue().isBlank()) {
            return 1;
        }
        try {
            // The value is parsed as a double, rounded, and held to at least 1, for example "2.6"
            // gives 3, "2.4" gives 2, and "0" or "-4" give 1.
            return Math.max(1, (int) Math.round(Double.parseDouble(iterations.getValue().trim())));
        } catch (NumberFormatException e) {
            LOG.warn("{} : iterations '{}' is not a number, the body is played once", GenericModelHelper.getName(scope), iterations.getValue());
            return 1;
        }
    }

    /**
     * Accepts a meta property either as bare JSON or wrapped as {"metaProperty": {...}}, and
     * unwraps it only when that is the sole key. The result is then placed under "metaModel" for
     * unmarshalling, for example {"metaProperty":{"name":"age"}} becomes { "metaModel" :
     * {"name":"age"} }.
     */
    public static GJaxbMetaProperty convertMetaModelPropertyToObject(GJaxbProperty mmProperty) throws Exception {
        String json = mmProperty.getValue();
        JSONObject jsonObject = new JSONObject(json);
        if (jsonObject.length() == 1 && jsonObject.has("metaProperty")) {
            json = jsonObject.getJSONObject("metaProperty").toString();
        }
        return JSONJAXBContext.getInstance().unmarshall("{ \"metaModel\" : " + json + " }", GJaxbMetaProperty.class);
    }

    /**
     * Unlike the task variant, each entry becomes its own top-level element and its own variable
     * definition. The variable takes the raw meta property name, while the element name is made
     * regex-friendly. All elements of one call share one schema and schema manager, and no default
     * value is set.
     */
    private void addVariableDefinitionFromDataModel(fr.belmerix.gind.workflow.engine.Process process, GJaxbProperty dataInputs, VariableDefinition.Mode mode) throws Exception {
        GJaxbSchema dataSchema = new GJaxbSchema();
        dataSchema.setTargetNamespace(process.getWsdl().getTargetNamespace());

        // dommage, on recreer un schema manager ici :/
        XSDSchemaManager dataSchemaManager = new XSDSchemaManager(new GJaxbSchema[]{dataSchema});
        // create an element and put it in a variableDefinition
        if (dataInputs != null && dataInputs.getValue() != null && !dataInputs.getValue().trim().isEmpty()) {
            JSONArray arrayData = new JSONArray(dataInputs.getValue());
            for (int i = 0; i < arrayData.length(); i++) {
                JSONArray array = arrayData.getJSONArray(i);
                List<GJaxbProperty> props = GenericModelHelper.convertJSONArrayToPropertyList(array);
                GJaxbMetaProperty metaProp = convertMetaModelPropertyToObject(GenericModelHelper.findProperty("metaModel", props));
                // Conversion dans le metamodel des propriétés vers jaxb element
                GJaxbElement elmtDef = convertPropertyToXSDElement(metaProp, GJaxbTopLevelElement.class);
                // Every element goes into the same dataSchema, which the shared manager was built
                // over.
                dataSchema.getSimpleTypeOrComplexTypeOrGroup().add(elmtDef);
                VariableDefinition currentVarDef = null;
                if (VariableDefinition.Mode.CLONED.equals(mode)) {
                    currentVarDef = new VariableDefinition(metaProp.getName(), elmtDef, dataSchemaManager, mode, null, new ElementVariableValueCloner());
                } else {
                    currentVarDef = new VariableDefinition(metaProp.getName(), elmtDef, dataSchemaManager, mode, null, null);
                }
                ((ScopeBehaviour) process.getBehaviour()).addVariableDefinition(currentVarDef);
            }
        }
    }

    /**
     * Maps a meta property's form type to an XSD element created through clazz's no-arg
     * constructor. TEXT, TEXTAREA, COMBOBOX and FILE give xs:string. NUMBER gives xs:float when
     * decimal is above 0 and xs:int otherwise, for example decimal 2 gives float and 0 gives int.
     * SLIDER gives float, DATETIME_LOCAL gives dateTime, TABLE gives a repeated complex element,
     * and any other type falls back to xs:string.
     */
    public static GJaxbElement convertPropertyToXSDElement(GJaxbMetaProperty metaProp, Class<? extends GJaxbElement> clazz) throws Exception {
        GJaxbElement elmtDef = clazz.getConstructor().newInstance();
        elmtDef.setName(RegExpHelper.toRegexFriendlyName(metaProp.getName()));
        if (!GJaxbFormtypeType.TEXT.equals(metaProp.getType()) && !GJaxbFormtypeType.TEXTAREA.equals(metaProp.getType()) && !GJaxbFormtypeType.COMBOBOX.equals(metaProp.getType()) && !GJaxbFormtypeType.FILE.equals(metaProp.getType())) {
            if (GJaxbFormtypeType.NUMBER.equals(metaProp.getType())) {
                if (metaProp.getDecimal() > 0) {
                    elmtDef.setType(new QName("http://www.w3.org/2001/XMLSchema", "float"));
                } else {
                    elmtDef.setType(new QName("http://www.w3.org/2001/XMLSchema", "int"));
                }
            } else if (GJaxbFormtypeType.SLIDER.equals(metaProp.getType())){
                elmtDef.setType(new QName("http://www.w3.org/2001/XMLSchema", "float"));
        	}else if (GJaxbFormtypeType.DATETIME_LOCAL.equals(metaProp.getType())){
                    elmtDef.setType(new QName("http://www.w3.org/2001/XMLSchema", "dateTime"));
            } else if (GJaxbFormtypeType.TABLE.equals(metaProp.getType())) {
                // For tables the element built above is replaced by a new one with the same name.
                elmtDef = convertTableToComplexType(metaProp, clazz);
            } else {
                LOG.debug("variable '{}' of form type {} compiled as xs:string", metaProp.getName(), metaProp.getType());
                elmtDef.setType(new QName("http://www.w3.org/2001/XMLSchema", "string"));
            }
        } else {
            elmtDef.setType(new QName("http://www.w3.org/2001/XMLSchema", "string"));
        }
        return elmtDef;
    }

    /**
     * Builds an element with minOccurs 0 and unbounded maxOccurs, so it accepts any number of
     * rows. Its anonymous sequence holds one local element per child meta property of the object
     * model, converted recursively, so a table inside a table becomes a nested repeated element.
     */
    public static GJaxbElement convertTableToComplexType(GJaxbMetaProperty metaProp, Class<? extends GJaxbElement> clazz) throws Exception {
        GJaxbElement elmt = clazz.getConstructor().newInstance();
        elmt.setName(RegExpHelper.toRegexFriendlyName(metaProp.getName()));
        elmt.setMinOccurs(BigInteger.valueOf(0));
        elmt.setMaxOccurs("unbounded");
        elmt.setComplexType(new GJaxbLocalComplexType());
        elmt.getComplexType().setSequence(new GJaxbExplicitGroup());
        for (GJaxbMetaProperty childMetaProp : metaProp.getObjectModel().getMetaProperty()) {
            elmt.getComplexType().getSequence().getParticle().add(XSD_FACTORY.createGJaxbGroupElement((GJaxbLocalElement)convertPropertyToXSDElement(childMetaProp, GJaxbLocalElement.class)));
            
        }
        return elmt;
    }

    /**
     * Creates a new adapter through the class's public no-arg constructor; a missing constructor
     * or one that throws is wrapped in UncheckedException.
     */
    private BindingInputMessageAdapter createInputMessageAdapter() {
        try {
            Constructor<? extends BindingInputMessageAdapter> constructor = this.inputMessageAdapterClass.getConstructor();
            return constructor.newInstance();
        } catch (Exception e) {
            throw new UncheckedException(e);
        }
    }

    /**
     * Creates a new output adapter in the same way, with the same failure handling as the input
     * adapter.
     */
    private BindingOutputMessageAdapter createOutputMessageAdapter() {
        try {
            Constructor<? extends BindingOutputMessageAdapter> constructor = this.outputMessageAdapterClass.getConstructor();
            return constructor.newInstance();
        } catch (Exception e) {
            throw new UncheckedException(e);
        }
    }

    /**
     * Only processes created after this call receive the WSDL, because beforeUnmarshal reads the
     * field when it builds each process.
     */
    public void setWsdl(GJaxbTDefinitions wsdl) {
        this.wsdl = wsdl;
    }
}
