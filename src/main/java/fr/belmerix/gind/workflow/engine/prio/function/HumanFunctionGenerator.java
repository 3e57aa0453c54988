/*
 * Turns a human-task node of the running workflow into an addTaskSync SOAP request, with all the
 * work done in the constructor. It clones the node's model, marks the clone active, fills a
 * missing start date and attaches a Plans edge stripped of its endpoints. It then rewrites the
 * clone's input and output property tables from the workflow's XML variables and records the
 * assigned person. The collaboration and knowledge space names come from the current user in the
 * SOAP header. When the assignee is a group that names its own spaces, the constructor first
 * publishes an Actuality node to that group's r-io synchronize endpoint, so building this object
 * can make an HTTP call.
 */
package fr.belmerix.gind.workflow.engine.prio.function;

import fr.belmerix.gind.commons.utils.date.LocalDateTimeHelper;
import fr.belmerix.gind.commons.utils.net.IPUtil;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.gov.models_gov.GJaxbSynchronizeRequest;
import fr.belmerix.gind.humantask.GJaxbAddTaskSync;
import fr.belmerix.gind.humantask.GJaxbTask;
import fr.belmerix.gind.humantask.GJaxbTask.PlansEdge;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode.BrokenEdges.BrokenEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbFormtypeType;
import fr.belmerix.gind.modeler.metamodel.GJaxbMetaProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.rio.PluginCollaborativeModel;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHeader;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.prio.PrioUseCaseClock;
import fr.belmerix.gind.workflow.engine.prio.behaviours.ProcessBehaviour;
import fr.belmerix.gind.workflow.engine.prio.boundary.ObjectiveTaskGraph;
import fr.belmerix.gind.workflow.engine.prio.compiler.UnmarshallCompilerListener;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Fills operationName, soapAction, endpointAddress and request for the humantask service; the
 * typed request object stays available through getHumanTaskRequest.
 */
public class HumanFunctionGenerator extends AbstractFunctionGenerator {

    private static Logger LOG = LoggerFactory.getLogger(HumanFunctionGenerator.class.getName());


    /**
     * Built and filled by the constructor; its marshalled XML becomes request, so later changes to
     * this object do not reach request.
     */
    GJaxbAddTaskSync humanTaskRequest = null;

    public HumanFunctionGenerator(Execution execution, Node node) throws Exception {
        super(execution, node);
        // Taken from the top parent's context, not this execution's; it may be null, and that case
        // is rejected further down when the current user is needed.
        SOAPHeader header = ((SOAPHeader) execution.getTopParent().getContext().get("soapHeader"));

        GJaxbNode model = node.getModel();

        operationName = "addTaskSync";
        soapAction = "http://www.gind.belmerix.fr/humantask/addTaskSync";
        endpointAddress = (String) execution.getContext().get("humantask");
        URI urlDefinedWF = URI.create(endpointAddress);
        if (execution.getContext().get("host").toString().trim().equals(urlDefinedWF.getHost().trim())) {
            endpointAddress = IPUtil.TRANSPORT_PROTOCOL.HTTP + "://localhost:" + urlDefinedWF.getPort() + urlDefinedWF.getPath();
        }
        humanTaskRequest = new GJaxbAddTaskSync();

        // Initialize the GJaxbTask
        GJaxbTask task = new GJaxbTask();
        // The task carries a clone, so the status, start date and property tables changed below do
        // not touch the live model.
        GJaxbNode cloneNode = GenericModelHelper.cloneNode(model);
        task.setDeployedTaskId((String) node.getModel().getUserData("mongoTaskId"));
        task.setNode(cloneNode);
        // Clearing first leaves ACTIVE as the only status on the clone.
        task.getNode().getStatus().clear();
        task.getNode().getStatus().add(GJaxbStatusType.ACTIVE);
        task.setProcessInstanceId(node.getProcess().getName());
        task.setExecutionInstanceId(execution.getTopParent().getName());
        ObjectiveTaskGraph.registerProcess(node.getProcess());

        // Set start date
        GJaxbProperty startProp = GenericModelHelper.findProperty("start", task.getNode().getProperty(), true);
        // Only a blank or absent start value is filled, so a start date already set on the node is
        // kept; the time comes from the use-case clock for this node.
        if (startProp.getValue() == null || startProp.getValue().isBlank()) {
            startProp.setValue(LocalDateTimeHelper.isoString(PrioUseCaseClock.now(node)));
        }

        // The edge stored in the model's user data takes precedence. The first broken Plans edge
        // is used, as a clone, only when that user data is absent.
        GJaxbEdge plansEdge = ((GJaxbEdge) node.getModel().getUserData("plansEdge"));
        if (plansEdge == null && model.isSetBrokenEdges()) {
            // the edge is not set: in this case we must search if a broken edge exists
            BrokenEdge brokenPlan = GenericModelHelper.findFirstBrokenEdgeOfType(GenericModelHelper.collab("Plans"), model.getBrokenEdges().getBrokenEdge());
            if (brokenPlan != null) {
                plansEdge = GenericModelHelper.cloneEdge(brokenPlan.getEdge());
            }
        }
        // A human task without any Plans edge cannot be sent, so construction fails here before
        // any variable is read.
        if (plansEdge == null) {
            throw new Exception("No Plans edge found for human task '" + model.getId() + "'");
        }
        // Source and target are cleared so the task holds the edge alone. An edge taken from user
        // data is not cloned, so this clears them on that object itself.
        plansEdge.setSource(null);
        plansEdge.setTarget(null);

        task.setPlansEdge(new PlansEdge());
        task.getPlansEdge().setEdge(plansEdge);

        /**
         *  inputs
         */
        String varNameInputs = RegExpHelper.toRegexFriendlyName(RegExpHelper.toRegexFriendlyName(GenericModelHelper.getName(cloneNode))).replace("'", "_").replace("[", "_").replace("]", "_") + "__inputs";
        // The variable name is the clone's name passed twice through toRegexFriendlyName, with
        // every quote and square bracket then turned into an underscore, plus "__inputs". The
        // value is cast to a DOM Element.
        Element varInputs = (Element) execution.getVariableValue(varNameInputs).getValue(execution);

        GJaxbProperty inputValues = GenericModelHelper.findProperty("Input Properties", cloneNode.getProperty());
        // Rewrites the clone's "Input Properties" table in place from the variable's XML; a node
        // without that property is left as is.
        setVariableAsPropertiesTask(varInputs, inputValues);

        // Same derivation as the inputs variable, with the "__outputs" suffix.
        String varNameOutputs = RegExpHelper.toRegexFriendlyName(RegExpHelper.toRegexFriendlyName(GenericModelHelper.getName(cloneNode))).replace("'", "_").replace("[", "_").replace("]", "_") + "__outputs";
        Element varOutputs = (Element) execution.getVariableValue(varNameOutputs).getValue(execution);

        GJaxbProperty outputValues = GenericModelHelper.findProperty("Output Properties", cloneNode.getProperty());
        setVariableAsPropertiesTask(varOutputs, outputValues);

        // May send an HTTP request and throw, so a failed publication stops the task from being
        // built.
        createActualityForGroupIfNeeded(execution, model);

        BrokenEdge personDefinedInTask = null;
        if (model.getBrokenEdges() != null) {
            // Set Owner
            personDefinedInTask = GenericModelHelper.findFirstBrokenEdgeOfType(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Assigned_To"), model.getBrokenEdges().getBrokenEdge());
        }
        if (personDefinedInTask != null) {
            // Only the first Assigned_To broken edge counts; its target id becomes the single
            // assignee added here.
            task.getAssignedToIds().add(personDefinedInTask.getTargetId());
        }

        GJaxbNode currentUser = null;
        if (header != null) {
            String currentUserJSON = (String) header.getHeaders().get(new QName("http://fr.belmerix.gind/", "currentUser"));
            // The header value is JSON for a node; it is only unmarshalled when present.
            currentUser = currentUserJSON != null ? JSONJAXBContext.getInstance().unmarshall(currentUserJSON, GJaxbNode.class) : null;
        }
        // Both a missing header and a missing currentUser entry end here with an exception.
        if (currentUser == null) {
            throw new Exception("No currentUser in the SOAP header: no collaboration and knowledge space to work in");
        }

        humanTaskRequest.setTask(task);
        // Both space names are read from the current user's properties, not from the task or the
        // assigned group.
        humanTaskRequest.setCollaborationName(GenericModelHelper.findProperty("currentCollaborationName", currentUser.getProperty()).getValue());
        humanTaskRequest.setKnowledgeSpaceName(GenericModelHelper.findProperty("currentKnowledgeSpaceName", currentUser.getProperty()).getValue());

        // Marshalled once, after the task is complete.
        request = XMLJAXBContext.getInstance().marshallAnyElement(humanTaskRequest);
    }

    public GJaxbAddTaskSync getHumanTaskRequest() {
        return humanTaskRequest;
    }

    /**
     * Publishes an Actuality node only when all of these hold: the model has broken edges, its
     * first Assigned_To edge targets a node of the process's function model, that node is of type
     * Group, and the group's collaboration and knowledge space names are both non-blank. Otherwise
     * it does nothing. It reads the node field for the process.
     */
    private void createActualityForGroupIfNeeded(Execution execution, GJaxbNode model) throws Exception {
        if (model.getBrokenEdges() != null) {
            // find "Assigned_To" edge
            BrokenEdge assignedTo = GenericModelHelper.findFirstBrokenEdgeOfType(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Assigned_To"), model.getBrokenEdges().getBrokenEdge());
            if (assignedTo != null) {
                // get target node and check if it's a group
                GJaxbGenericModel functionModel = ((ProcessBehaviour) node.getProcess().getBehaviour()).getFunctionModel();
                GJaxbNode personOrCommunity = GenericModelHelper.findNodeById(assignedTo.getTargetId(), functionModel.getNode());
                if (personOrCommunity != null && personOrCommunity.getType().equals(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Group"))) {
                    // get rio from target group 
                    String rioEndpointAddress = GenericModelHelper.findProperty("rio endpoint address", personOrCommunity.getProperty()) != null ? GenericModelHelper.findProperty("rio endpoint address", personOrCommunity.getProperty()).getValue() : null;
                    String knowledgeSpaceName = GenericModelHelper.findProperty("knowledge space name", personOrCommunity.getProperty()) != null ? GenericModelHelper.findProperty("knowledge space name", personOrCommunity.getProperty()).getValue() : null;
                    String collaborationSpaceName = GenericModelHelper.findProperty("collaboration space name", personOrCommunity.getProperty()) != null ? GenericModelHelper.findProperty("collaboration space name", personOrCommunity.getProperty()).getValue() : null;

                    if (collaborationSpaceName != null && !collaborationSpaceName.isBlank() && knowledgeSpaceName != null && !knowledgeSpaceName.isBlank()) {
                        // set rio endpoint address to r-io cock pit of current host if needed
                        if (rioEndpointAddress == null || rioEndpointAddress.isBlank()) {
                            String host = execution.getContext().get("host").toString();
                            int port = Integer.parseInt(execution.getContext().get("r-ioga-port-for-local-community").toString());
                            IPUtil.TRANSPORT_PROTOCOL protocol = IPUtil.TRANSPORT_PROTOCOL.fromString(execution.getContext().get("protocol").toString());
                            int proxy_port = Integer.parseInt(execution.getContext().get("proxy-port").toString());
                            rioEndpointAddress = IPUtil.createPrettyHost(host, port, protocol, proxy_port);
                            rioEndpointAddress = rioEndpointAddress + "/r-ioga/generic-application/models/synchronize";
                        }

                        // create new Actuality node
                        GJaxbNode newActuality = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Actuality"));
                        // The new node is active, sits at the task's geolocation and is named
                        // after the task, e.g. a task "Deliver kit" gives "Needs to 'Deliver
                        // kit'".
                        newActuality.getStatus().add(GJaxbStatusType.ACTIVE);
                        newActuality.setGeolocation(model.getGeolocation());
                        GenericModelHelper.findProperty("name", newActuality.getProperty(), true).setValue("Needs to '" + GenericModelHelper.findProperty("name", model.getProperty(), true).getValue() + "'");
                        GJaxbGenericModel modelToPublish = new GJaxbGenericModel();
                        modelToPublish.getNode().add(newActuality);

                        // send request
                        GJaxbSynchronizeRequest requestAddActuality;
                        requestAddActuality = new GJaxbSynchronizeRequest();
                        requestAddActuality.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
                        // Space names are passed through toRegexFriendlyName, the same form used
                        // for the variable names.
                        requestAddActuality.getSelectedKnowledgeSpace().setCollaborationName(RegExpHelper.toRegexFriendlyName(collaborationSpaceName));
                        requestAddActuality.getSelectedKnowledgeSpace().setKnowledgeName(RegExpHelper.toRegexFriendlyName(knowledgeSpaceName));
                        // Publish is true and extract is false in this request.
                        requestAddActuality.setPublish(true);
                        requestAddActuality.setExtract(false);
                        requestAddActuality.setJsonModel(JSONJAXBContext.getInstance().marshallAnyElement(modelToPublish));

                        Client client = ClientBuilder.newClient();
                        LOG.trace("r-io try to send synchronize to: {}", rioEndpointAddress);
                        WebTarget webTarget = client.target(rioEndpointAddress);

                        // The marshalled JSON is wrapped under a "synchronizeRequest" key; only
                        // the inner object is posted as the body.
                        InputStream jsonStream = new ByteArrayInputStream(new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(requestAddActuality)).get("synchronizeRequest").toString().getBytes());

                        Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON);

                        Response responseRest = invocationBuilder.post(Entity.entity(jsonStream, MediaType.APPLICATION_JSON));

                        // Any status other than 200, including other 2xx codes, counts as failure.
                        // The error body is read before the client is closed, then logged and
                        // thrown.
                        if (responseRest.getStatus() != 200) {
                            String error = responseRest.readEntity(String.class);
                            client.close();
                            LOG.error("Error from Server: {}", error);
                            throw new Exception("Failed on Server (HTTP error code : " + responseRest.getStatus() + ") : " + error);
                        }
                        responseRest.close();
                        client.close();
                    }
                }
            }
        }
    }

    /**
     * The property value is a JSON array of rows, each row a JSON array of name/value entries
     * holding "name", "value" and "metaModel". For each row, elements of var whose local name
     * matches the row's friendly name give the new value. Tables are rebuilt from the XML, and
     * other types take the first match's text or keep the old value. Each rebuilt row holds just
     * those three entries, and a null property leaves nothing changed.
     */
    private void setVariableAsPropertiesTask(Element var, GJaxbProperty inputValues) throws Exception {
        if (inputValues != null) {
            JSONArray newTableArray = new JSONArray();
            JSONArray tableArray = new JSONArray(inputValues.getValue());
            for (int i = 0; i < tableArray.length(); i++) {
                JSONArray rowArray = tableArray.getJSONArray(i);

                List<GJaxbProperty> props = GenericModelHelper.convertJSONArrayToPropertyList(rowArray);

                GJaxbProperty nameProp = GenericModelHelper.findProperty("name", props);
                GJaxbProperty valueProp = GenericModelHelper.findProperty("value", props);
                GJaxbMetaProperty metaProp = UnmarshallCompilerListener.convertMetaModelPropertyToObject(GenericModelHelper.findProperty("metaModel", props));

                String childVarName = RegExpHelper.toRegexFriendlyName(nameProp.getValue());

                LOG.trace("-var: \n{}", XMLPrettyPrinter.print(var));

                // Matching ignores namespaces; the false flag is passed as is to DOMUtil.
                List<Element> childVars = DOMUtil.getInstance().findElementsByNameWithoutNS(var, childVarName, false);
                String oldValue = valueProp.getValue();
                // Cleared first so the value is set only by the branch below.
                valueProp.setValue(null);
                if (GJaxbFormtypeType.TABLE.equals(metaProp.getType())) {
                    JSONArray newValue = null;
                    // name without prefix; no element: an empty table
                    String childchildVarName = childVars.isEmpty() ? childVarName : childVars.get(0).getNodeName().substring(childVars.get(0).getNodeName().indexOf(':') + 1);
                    if (RegExpHelper.toRegexFriendlyName(nameProp.getValue()).equals(childchildVarName))
                        newValue = createTableJSONPropertiesFromXMLDatas(childVars, metaProp);
                    valueProp.setValue(newValue.toString());
                } else {
                    if (!childVars.isEmpty()) {
                        valueProp.setValue(childVars.get(0).getTextContent());
                    } else {
                        // A scalar with no matching element keeps its previous value rather than
                        // becoming null.
                        valueProp.setValue(oldValue);
                    }
                }
                LOG.trace("old value:\n{}", oldValue);
                LOG.trace("new value:\n{}", valueProp.getValue());

                JSONArray newRowArray = new JSONArray();
                newRowArray.put(Map.of("name", "name", "value", nameProp.getValue()));
                // Map.of rejects null values, so a missing value is written as JSONObject.NULL,
                // which keeps the entry in the row.
                newRowArray.put(Map.of("name", "value", "value", valueProp.getValue() != null ? valueProp.getValue() : JSONObject.NULL));
                // The metaModel text is copied unchanged from the original row.
                newRowArray.put(Map.of("name", "metaModel", "value", GenericModelHelper.findProperty("metaModel", props).getValue()));

                newTableArray.put(newRowArray);
            }
            // The whole table string is replaced at once with the rebuilt rows, in the original
            // row order.
            inputValues.setValue(newTableArray.toString());
            LOG.trace("old array:\n{}", tableArray);
            LOG.trace("new array:\n{}", newTableArray);
        }
    }

    /**
     * Produces one row per element, in list order; an empty list gives an empty array.
     */
    private JSONArray createTableJSONPropertiesFromXMLDatas(List<Element> childsVar, GJaxbMetaProperty metaProp) throws Exception {
        JSONArray tableArray = new JSONArray();
        Iterator<Element> iterator = childsVar.iterator();
        while (iterator.hasNext()) {
            Element childVar = iterator.next();
            LOG.trace("childVar: \n{}", XMLPrettyPrinter.print(childVar));
            JSONArray rowArray = createRowJSONPropertyFromXMLData(childVar, metaProp);
            tableArray.put(rowArray);
        }
        return tableArray;
    }

    /**
     * Builds one row with one entry for each meta property of the object model that has a matching
     * child element, in the object model's order. Properties with no matching child are left out
     * of the row instead of being set to null.
     */
    private JSONArray createRowJSONPropertyFromXMLData(Element parentVar, GJaxbMetaProperty metaProp) throws Exception {
        JSONArray rowArray = new JSONArray();
        Iterator<GJaxbMetaProperty> iterator = metaProp.getObjectModel().getMetaProperty().iterator();
        while (iterator.hasNext()) {
            GJaxbMetaProperty childMetaProp = iterator.next();
            String varName = RegExpHelper.toRegexFriendlyName(childMetaProp.getName());
            List<Element> childchildVars = DOMUtil.getInstance().findElementsByNameWithoutNS(parentVar, varName, false);
            if (!childchildVars.isEmpty()) {
                if (GJaxbFormtypeType.TABLE.equals(childMetaProp.getType())) {
                    // Nested table columns recurse on every matching child and are stored as the
                    // JSON array's string form.
                    JSONArray newValue = createTableJSONPropertiesFromXMLDatas(childchildVars, childMetaProp);
                    rowArray.put(Map.of("name", childMetaProp.getName(), "value", newValue.toString()));
                } else {
                    // For scalar columns only the first matching child is used; its text content
                    // becomes the value.
                    Element childVar = childchildVars.get(0);
                    GJaxbProperty prop = new GJaxbProperty();
                    prop.setName(childMetaProp.getName());
                    prop.setValue(childVar.getTextContent());

                    rowArray.put(Map.of("name", prop.getName(), "value", prop.getValue()));
                }
            }
        }
        return rowArray;
    }
}
