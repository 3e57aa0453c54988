/*
 * Runs a governance query from a workflow node and writes the resulting nodes into the node's
 * outputs variable. The inputs variable is copied into the node's "Input Properties". The current
 * user, taken from a JSON SOAP header, supplies the collaboration and knowledge space names.
 * "${name}" placeholders in the query are filled from execution variables. Each returned node
 * becomes a DOM "node" element under "nodes", and the outputs are then copied into "Output
 * Properties".
 */
package fr.belmerix.gind.workflow.engine.prio.behaviours.skill.mediation;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHeader;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.behaviours.ScopeBehaviour;
import fr.belmerix.gind.workflow.engine.prio.behaviours.skill.AbstractSkill;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GovernanceQuerySkill extends AbstractSkill {
    private static final Logger LOG = LoggerFactory.getLogger(GovernanceQuerySkill.class.getName());
    /**
     * Created on first use and then reused by this instance for every later execution.
     */
    CoreGov client = null;


    public CoreGov getCoreGovClient(Execution exec) throws Exception {
        if (client == null) {
            client = CoreGovClient.createClient(exec.getContext().get("governance").toString().replace("/gov", "/GovCore"));
        }
        return client;
    }

    @Override
    public void execute() throws Exception {
        GJaxbNode model = getNode().getModel();
        ScopeBehaviour scopeBehaviour = (ScopeBehaviour) getNode().getFirstScope().getBehaviour();

        // Assign Inputs Variable...
        Element inputsElmt = (Element) getExecution().getVariableValue(RegExpHelper.toRegexFriendlyName(GenericModelHelper.getName(model)) + "__inputs").getValue(getExecution());
        LOG.trace("inputs: \n{}", XMLPrettyPrinter.print(inputsElmt));
        GJaxbProperty propInput = GenericModelHelper.findProperty("Input Properties", model.getProperty());
        GovernanceUpdateSkill.setPropertyValueFromXMLElement(propInput, inputsElmt);


        //get current user by decoding currentUser soap header.
        GJaxbNode currentUser = null;
        // The header is read from the top-level execution's context, where the incoming SOAP call
        // stored it.
        SOAPHeader header = (SOAPHeader) getExecution().getTopParent().getContext().get("soapHeader");
        if (header != null) {
            String currentUserJSON = (String) header.getHeaders().get(new QName("http://fr.belmerix.gind/", "currentUser"));
            currentUser = currentUserJSON != null ? JSONJAXBContext.getInstance().unmarshall(currentUserJSON, GJaxbNode.class) : null;
        }
        if (currentUser == null) {
            throw new Exception("No currentUser in the SOAP header: no collaboration and knowledge space to work in");
        }
        // Takes the text of the first "query" element found without namespace. If no such element
        // exists, get(0) throws before the null checks below.
        String query = DOMUtil.getInstance().findElementsByNameWithoutNS(inputsElmt, "query", false).get(0).getTextContent();
        String collaborationName = GenericModelHelper.findProperty("currentCollaborationName", currentUser.getProperty()).getValue();
        String knowledgeSpaceName = GenericModelHelper.findProperty("currentKnowledgeSpaceName", currentUser.getProperty()).getValue();
        if (query == null || collaborationName == null || knowledgeSpaceName == null) {
            throw new Exception("Inputs data are not assigned !!!");
        }
        if (query.contains("$")) {
            //in this case, we need to retrieve variables values
            Pattern p = Pattern.compile("\\$\\{[^\\}]*\\}");
            Matcher m = p.matcher(query);
            while (m.find()) {
                String variableNameFound = m.group();
                // The name inside the braces is looked up as an execution variable, and its
                // element text is used. For example, "${city}" with variable city holding
                // <x>Paris</x> yields "Paris". String.replace substitutes every occurrence of the
                // placeholder at once.
                String value = ((Element) getExecution().getVariableValue(variableNameFound.replace("${", "").replace("}", "")).getValue(getExecution())).getTextContent();
                query = query.replace(variableNameFound, value);
            }
        }

        GJaxbGenericModel response = CoreGovClient.singleQuery(getCoreGovClient(getExecution()), query, collaborationName, knowledgeSpaceName);
        // Assign Outputs Variable...
        Element outputsElmt = (Element) getExecution().getVariableValue(RegExpHelper.toRegexFriendlyName(GenericModelHelper.getName(model)) + "__outputs").getValue(getExecution());

        Document destDoc = outputsElmt.getOwnerDocument();
        // An existing "nodes" element is reused, so results are appended after any nodes already
        // there; otherwise a new one is created.
        List<Element> nodesList = DOMUtil.getInstance().findElementsByNameWithoutNS(outputsElmt, "nodes", false);
        Element nodes = null;
        if (!nodesList.isEmpty()) {
            nodes = nodesList.get(0);
        } else {
            nodes = destDoc.createElement("nodes");
            outputsElmt.appendChild(nodes);
        }

        // Each returned node becomes an element with its id, its type text, a fixed
        // "EXPECTED_FREEZE" label, and one property element per name and value pair.
        for (GJaxbNode node : response.getNode()) {
            Element nodeDom = destDoc.createElement("node");
            nodes.appendChild(nodeDom);
            Element idDom = destDoc.createElement("id");
            idDom.setTextContent(node.getId());
            nodeDom.appendChild(idDom);
            Element typeDom = destDoc.createElement("type");
            typeDom.setTextContent(node.getType().toString());
            nodeDom.appendChild(typeDom);
            Element labelsDom = destDoc.createElement("label");
            Element labelNameDom = destDoc.createElement("name");
            labelsDom.appendChild(labelNameDom);
            labelNameDom.setTextContent("EXPECTED_FREEZE");
            nodeDom.appendChild(labelsDom);
            for (GJaxbProperty prop : node.getProperty()) {
                Element propDom = destDoc.createElement("property");
                Element propNameDom = destDoc.createElement("name");
                propNameDom.setTextContent(prop.getName());
                Element propValueDom = destDoc.createElement("value");
                propValueDom.setTextContent(prop.getValue());
                propDom.appendChild(propNameDom);
                propDom.appendChild(propValueDom);
                nodeDom.appendChild(propDom);
            }
        }
        GJaxbProperty propOutput = GenericModelHelper.findProperty("Output Properties", model.getProperty());
        // Copies the completed outputs element back into the node's "Output Properties", mirroring
        // what was done for the inputs.
        GovernanceUpdateSkill.setPropertyValueFromXMLElement(propOutput, outputsElmt);
        LOG.trace("outputs: \n{}", XMLPrettyPrinter.print(outputsElmt));
    }
}
