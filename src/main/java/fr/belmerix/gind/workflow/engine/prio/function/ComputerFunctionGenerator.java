/*
 * Builds a SOAP call description for a task node of a process and hands the task to a websocket
 * command service. The constructor follows the task's "Belongs_To" edge to its good in the
 * function model. It gathers that good's WSDL documents, or those of goods reached through "Near"
 * edges when it has none, then takes the operation named like the task, plus its single binding
 * and single port. From these it sets the operation name, SOAP action and endpoint address. For
 * DOCUMENT-style bindings it builds a skeleton request, clones the task node, refreshes its input
 * and output property tables from execution variables, and sends the task on a background thread.
 */
package fr.belmerix.gind.workflow.engine.prio.function;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.humantask.GJaxbTask;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbFormtypeType;
import fr.belmerix.gind.modeler.metamodel.GJaxbMetaProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.schema10.XSD2XMLImpl;
import fr.belmerix.gind.transport.protocol.soap.binding.SOAPBindingHelper;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHandler;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHeader;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;
import fr.belmerix.gind.websocket.command.data.GJaxbGetResult;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.prio.behaviours.ProcessBehaviour;
import fr.belmerix.gind.workflow.engine.prio.compiler.UnmarshallCompilerListener;
import fr.belmerix.gind.wsdl11.WSDLDefinitionsManager;

import gind.org.w3._2001.xmlschema.GJaxbElement;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTBinding;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTBindingOperation;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTDefinitions;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTMessage;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTOperation;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTParam;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTPart;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTPort;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTPortType;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Turns the XML held in execution variables back into the JSON property tables of a task node,
 * recursing through nested TABLE meta properties.
 */
public class ComputerFunctionGenerator extends AbstractFunctionGenerator {

    private static Logger LOG = LoggerFactory.getLogger(ComputerFunctionGenerator.class.getName());

    /**
     * All work happens here, so a failed lookup aborts construction. It throws when no operation
     * matches the task name, when a binding or port count differs from one, or when the binding is
     * not DOCUMENT style.
     */
    public ComputerFunctionGenerator(Execution execution, Node node) throws Exception {
        super(execution, node);

        // Get SOAP Header from execution
        final SOAPHeader header = (SOAPHeader) execution.getTopParent().getContext().get("soapHeader");

        // The node's model is the task itself; the process behaviour's function model holds the
        // goods that its edges point to.
        GJaxbNode model = node.getModel();
        GJaxbGenericModel functionModel = ((ProcessBehaviour) this.node.getProcess().getBehaviour()).getFunctionModel();

        // Find good
        GJaxbNode good = findGood(model, functionModel);

        // Find wsdl files of good (one, several or none)
        List<GJaxbTDefinitions> wsdls = findWsdlsOfGood(good, functionModel, new HashSet<>());
        // One manager spans every collected WSDL, so lookups below can resolve a port type from
        // one file against bindings, ports or messages from another.
        WSDLDefinitionsManager goodWsdlManager = new WSDLDefinitionsManager(wsdls.toArray(new GJaxbTDefinitions[wsdls.size()]));

        // Find first operation with the task name in the interfaces of the wsdls
        String taskName = GenericModelHelper.findProperty("name", model.getProperty()).getValue();
        GJaxbTPortType interfaceFound = null;
        GJaxbTOperation operationFound = null;
        // The labelled break leaves both loops at the first match, so when several port types
        // share an operation name, the order returned by getPortTypes decides the winner.
        search:
        for (GJaxbTPortType itf : goodWsdlManager.getPortTypes()) {
            for (GJaxbTOperation op : itf.getOperation()) {
                if (op.getName().equals(taskName)) {
                    operationFound = op;
                    interfaceFound = itf;
                    break search;
                }
            }
        }
        if (operationFound == null) {
            throw new Exception("Impossible fo find operation with name: " + taskName);
        }
        // Find binding associated to interface
        GJaxbTBinding[] bindingsFound = goodWsdlManager.getBindingsImplementingInterface(interfaceFound);
        // Exactly one binding is accepted: a null array, zero entries and two or more entries all
        // throw.
        if (bindingsFound == null || bindingsFound.length == 0 || bindingsFound.length > 1) {
            throw new Exception("None binding or several bindings implementing this interface: " + interfaceFound.getName());
        }
        GJaxbTBinding bindingFound = bindingsFound[0];

        // Find port associated to binding
        GJaxbTPort[] endpointsFound = goodWsdlManager.getPortsUsingBinding(bindingFound);
        // The same exactly-one rule applies to ports using the chosen binding.
        if (endpointsFound == null || endpointsFound.length == 0 || endpointsFound.length > 1) {
            throw new Exception("None endpoint or several endpoints implementing this binding: " + bindingFound.getName());
        }
        GJaxbTPort endpointFound = endpointsFound[0];

        // The binding operation is looked up by the operation name and a QName built from the
        // binding's target namespace and local name.
        GJaxbTBindingOperation bindingOperation = goodWsdlManager.getOperationOfBinding(operationFound.getName(), new QName(bindingFound.findTargetNamespace(), bindingFound.getName()));
        this.operationName = operationFound.getName();

        // Find soap action and port address
        this.soapAction = SOAPBindingHelper.getSOAPAction(bindingOperation);
        this.endpointAddress = SOAPBindingHelper.getSOAPAddress(endpointFound);

        // A non-blank "endpoint address" property on the good overrides the address from the WSDL
        // port; a missing, null or blank value keeps the WSDL address.
        GJaxbProperty endpointProp = GenericModelHelper.findProperty("endpoint address", good.getProperty());
        if (endpointProp != null && endpointProp.getValue() != null && !endpointProp.getValue().isBlank()) {
            this.endpointAddress = endpointProp.getValue();
        }
        SOAPBindingHelper.Style bindingStyle = SOAPBindingHelper.getBindingStyle(bindingFound);

        // Create job for queue
        if (bindingStyle.equals(SOAPBindingHelper.Style.DOCUMENT)) {
            GJaxbTParam input = goodWsdlManager.getInputOfOperation(operationFound);
            goodWsdlManager.getOutputOfOperation(operationFound);
            GJaxbTMessage inputMessage = goodWsdlManager.getMessage(input.getMessage());
            // Only the first part of the input message is used; its element declaration drives
            // request generation.
            GJaxbTPart inputPart = inputMessage.getPart().get(0);
            GJaxbElement inputElement = goodWsdlManager.getXSDSchemaManager().getElement(inputPart.getElement());
            // Generates a sample XML instance of that element from the schema known to the WSDL
            // manager, then wraps it as the request document.
            Element inputElementXML = XSD2XMLImpl.getInstance().generateElement(inputElement, null, null, goodWsdlManager.getXSDSchemaManager());
            this.request = DOMUtil.getInstance().createDocumentFromElement(inputElementXML);
            LOG.trace("request2: \n{}", XMLPrettyPrinter.print(this.request));

            // Clone Node for task
            GJaxbNode cloneNode = GenericModelHelper.cloneNode(model);

            // Create task object
            GJaxbTask task = new GJaxbTask();
            task.setNode(cloneNode);
            // Whatever statuses the model had, the task's node ends up with ACTIVE as its only
            // status.
            task.getNode().getStatus().clear();
            task.getNode().getStatus().add(GJaxbStatusType.ACTIVE);
            task.setProcessInstanceId(execution.getCurrentNode().getProcess().getName());
            task.setExecutionInstanceId(execution.getTopParent().getName());
            task.setDeployedTaskId(cloneNode.getId());

            // Read Inputs from variable and set in task
            String varNameInputs = RegExpHelper.toRegexFriendlyName(RegExpHelper.toRegexFriendlyName(GenericModelHelper.getName(cloneNode))) + "__inputs";
            // The variable name is the node name made regex friendly plus "__inputs"; its value
            // must be a DOM Element or the cast fails.
            Element varInputs = (Element) execution.getVariableValue(varNameInputs).getValue(execution);
            GJaxbProperty inputValues = GenericModelHelper.findProperty("Input Properties", cloneNode.getProperty());
            // Rewrites the clone's "Input Properties" JSON table with values read from that
            // element; an absent property is left alone.
            setVariableAsPropertiesTask(varInputs, inputValues);

            // Read Outputs from variable and set in task
            String varNameOutputs = RegExpHelper.toRegexFriendlyName(RegExpHelper.toRegexFriendlyName(GenericModelHelper.getName(cloneNode))) + "__outputs";
            Element varOutputs = (Element) execution.getVariableValue(varNameOutputs).getValue(execution);
            GJaxbProperty outputValues = GenericModelHelper.findProperty("Output Properties", cloneNode.getProperty());
            // Same refresh for the "Output Properties" table, using the "__outputs" variable.
            setVariableAsPropertiesTask(varOutputs, outputValues);

            // Sender without monitoring
            SOAPSender senderWithoutMonitoring = new SOAPSender(new SOAPInterceptor[]{});

            // The target endpoint comes from a SOAP header entry under the gind namespace; with no
            // header or no such entry, the worker below does nothing.
            String websocketCommandSOAPEndpoint = null;
            if (header != null) {
                websocketCommandSOAPEndpoint = (String) header.getHeaders().get(new QName("http://fr.belmerix.gind/", "websocketCommandSOAPEndpoint"));
            }
            // Copied into a final local so the anonymous Runnable can capture it.
            final String soapCommandEndpointAddress = websocketCommandSOAPEndpoint;

            // A single-thread executor lets the constructor return without waiting for the
            // websocket service to answer.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (soapCommandEndpointAddress != null) {
                            // Send task in queue (by websocket service) 
                            GJaxbGetResult result = new GJaxbGetResult();
                            // The websocket id is the name of the top-level execution, and the
                            // task travels as JSON inside the XML GetResult message.
                            result.setWebsocketId(execution.getTopParent().getName());
                            result.setJsonResult(JSONJAXBContext.getInstance().marshallAnyElement(task));

                            Document request = XMLJAXBContext.getInstance().marshallAnyElement(result);
                            Document responseDOM = senderWithoutMonitoring.sendSoapRequest(request, soapCommandEndpointAddress, "http://www.gind.belmerix.fr/websocket/command/getResult");
                            // A SOAP fault reply is turned into an exception so it reaches the
                            // crash handling below.
                            if (SOAPHandler.isSoapFault(responseDOM)) {
                                throw new Exception("Ws Error:\n" + XMLPrettyPrinter.print(responseDOM));
                            }
                        }
                    } catch (Throwable e) {
                        // Any failure marks the execution CRASHED and stores the cause; the
                        // rethrow only ends the worker's run, since the constructor has already
                        // returned.
                        execution.setStatus(Execution.Status.CRASHED);
                        execution.setException(e);
                        throw new RuntimeException(e.getMessage(), e);
                    }

                }
            });
            // shutdown still lets the already submitted task run, then lets the thread end.
            executor.shutdown();

        } else {
            throw new Exception("Only DOCUMENT Style in binding is take into a charge !!!");
        }

    }

    /**
     * Takes the first "Belongs_To" broken edge of the task and resolves its target id among the
     * function model's nodes. This assumes at least one such edge exists.
     */
    private GJaxbNode findGood(GJaxbNode task, GJaxbGenericModel functionModel) {
        GJaxbNode.BrokenEdges.BrokenEdge be = GenericModelHelper.findBrokenEdgesByType(GenericModelHelper.collab("Belongs_To"),
                task.getBrokenEdges().getBrokenEdge()).get(0);
        return GenericModelHelper.findNodeById(be.getTargetId(), functionModel.getNode());
    }

    /**
     * Depth-first walk over goods. The visited set, shared across all recursive calls, breaks
     * cycles of "Near" edges, and a good met again contributes an empty list.
     */
    private List<GJaxbTDefinitions> findWsdlsOfGood(GJaxbNode good, GJaxbGenericModel functionModel, Set<String> visited) throws Exception {
        List<GJaxbTDefinitions> wsdls = new ArrayList<>();
        if (!visited.add(good.getId())) {
            return wsdls;
        }
        LOG.trace("good: {}", good.getId());
        String wsdlProp = GenericModelHelper.findProperty("wsdl", good.getProperty()) != null ? GenericModelHelper.findProperty("wsdl", good.getProperty()).getValue() : null;
        if (wsdlProp != null && !wsdlProp.isBlank()) {
            // Keeps only the text after the last slash: "docs/svc/orders.wsdl" gives
            // "orders.wsdl", and a value without a slash is kept whole because lastIndexOf returns
            // -1.
            String wsdlName = wsdlProp.substring(wsdlProp.lastIndexOf("/") + "/".length());
            // For good id "g1" and that name the expected suffix is "/wsdls/goods/g1/orders.wsdl".
            String wsdlPath = "/wsdls/goods/" + good.getId() + "/" + wsdlName;

            URL[] urls = ((ProcessBehaviour) node.getProcess().getBehaviour()).getOtherFiles();
            URL wsdlUrl = null;
            // The first of the process's extra files whose URL path ends with that suffix wins.
            for (URL url : urls) {
                if (url.getFile().endsWith(wsdlPath)) {
                    wsdlUrl = url;
                    break;
                }
            }
            if (wsdlUrl == null) {
                throw new Exception("Impossible to find wsdl at url: " + wsdlPath);
            } else {
                GJaxbTDefinitions wsdlDef = XMLJAXBContext.getInstance().unmarshallDocument(wsdlUrl, GJaxbTDefinitions.class);
                wsdls.add(wsdlDef);
            }
        } else if (good.getBrokenEdges() != null) {
            // No wsdl on this good: collect the wsdls of the near goods
            List<GJaxbNode.BrokenEdges.BrokenEdge> bes = GenericModelHelper.findBrokenEdgesByType(GenericModelHelper.core("Near"), good.getBrokenEdges().getBrokenEdge());
            for (GJaxbNode.BrokenEdges.BrokenEdge be : bes) {
                GJaxbNode nearGood = GenericModelHelper.findNodeById(be.getTargetId(), functionModel.getNode());
                wsdls.addAll(findWsdlsOfGood(nearGood, functionModel, visited));
            }
        }
        return wsdls;
    }

    /**
     * Each row of the JSON table is a list of name/value/metaModel properties. The row's value is
     * replaced by data found in the variable's XML under the row's name, and the property then
     * holds the rebuilt table.
     */
    private void setVariableAsPropertiesTask(Element variable, GJaxbProperty inputValues) throws Exception {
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
                LOG.trace("-var: \n{}", XMLPrettyPrinter.print(variable));
                List<Element> childVars = DOMUtil.getInstance().findElementsByNameWithoutNS(variable, childVarName, false);
                String oldValue = valueProp.getValue();
                // Cleared before recomputation, with the old value kept for the fallback below.
                valueProp.setValue(null);

                if (GJaxbFormtypeType.TABLE.equals(metaProp.getType())) {
                    JSONArray newValue = null;
                    // Strips any namespace prefix from the first match: "ns:items" becomes
                    // "items", and an unprefixed name stays whole because indexOf returns -1. With
                    // no match, the row name itself is used.
                    String childchildVarName = childVars.isEmpty() ? childVarName : childVars.get(0).getNodeName().substring(childVars.get(0).getNodeName().indexOf(':') + 1);
                    // to check matching (name without prefix; no element: an empty table)
                    if (RegExpHelper.toRegexFriendlyName(nameProp.getValue()).equals(childchildVarName)) {
                        // Each matching element becomes one row of the nested table.
                        newValue = createTableJSONPropertiesFromXMLDatas(childVars, metaProp);
                    }
                    valueProp.setValue(newValue.toString());
                } else {
                    // Scalar rows take the text of the first matching element; with none they keep
                    // their previous value.
                    if (!childVars.isEmpty()) {
                        valueProp.setValue(childVars.get(0).getTextContent());
                    } else {
                        valueProp.setValue(oldValue);
                    }
                }

                LOG.trace("old value:\n{}", oldValue);
                LOG.trace("new value:\n{}", valueProp.getValue());

                // The rebuilt row always holds exactly three entries, in name, value, metaModel
                // order. A null value becomes JSONObject.NULL because Map.of rejects null values.
                JSONArray newRowArray = new JSONArray();
                newRowArray.put(Map.of("name", "name", "value", nameProp.getValue()));
                newRowArray.put(Map.of("name", "value", "value", valueProp.getValue() != null ? valueProp.getValue() : JSONObject.NULL));
                newRowArray.put(Map.of("name", "metaModel", "value", GenericModelHelper.findProperty("metaModel", props).getValue()));

                newTableArray.put(newRowArray);
            }
            // The whole table is written back as one JSON string on the same property object.
            inputValues.setValue(newTableArray.toString());

            LOG.trace("old array:\n{}", tableArray);
            LOG.trace("new array:\n{}", newTableArray);
        }
    }

    /**
     * Produces one JSON row per element, in list order; an empty list yields an empty array.
     */
    public JSONArray createTableJSONPropertiesFromXMLDatas(List<Element> childsVar, GJaxbMetaProperty metaProp) throws Exception {
        JSONArray tableArray = new JSONArray();
        for (Element childVar : childsVar) {
            LOG.trace("childVar: \n{}", XMLPrettyPrinter.print(childVar));
            JSONArray rowArray = createRowJSONPropertyFromXMLData(childVar, metaProp);
            tableArray.put(rowArray);
        }
        return tableArray;
    }

    /**
     * Walks the meta properties of the table's object model rather than the XML, so elements
     * without a matching meta property are ignored and row entries follow meta model order.
     */
    private JSONArray createRowJSONPropertyFromXMLData(Element parentVar, GJaxbMetaProperty metaProp) throws Exception {
        JSONArray rowArray = new JSONArray();
        for (GJaxbMetaProperty childMetaProp : metaProp.getObjectModel().getMetaProperty()) {
            String varName = RegExpHelper.toRegexFriendlyName(childMetaProp.getName());
            // Search is by local name only, using the regex-friendly form of the meta property
            // name.
            List<Element> childchildVars = DOMUtil.getInstance().findElementsByNameWithoutNS(parentVar, varName, false);
            // Skip meta properties without matching element
            if (!childchildVars.isEmpty()) {
                if (GJaxbFormtypeType.TABLE.equals(childMetaProp.getType())) {
                    JSONArray newValue = createTableJSONPropertiesFromXMLDatas(childchildVars, childMetaProp);
                    // Nested tables are stored as a JSON string value, not as a nested array,
                    // which matches how top-level table values are kept.
                    rowArray.put(Map.of("name", childMetaProp.getName(), "value", newValue.toString()));
                } else {
                    // Scalar cells take the text of the first match only; further elements with
                    // the same name are dropped.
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
