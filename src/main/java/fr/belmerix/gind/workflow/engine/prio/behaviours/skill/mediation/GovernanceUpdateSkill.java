/*
 * Publishes nodes received as XML workflow inputs to the governance models service. execute reads
 * the task's inputs element and writes the values it holds into the node's "Input Properties" JSON
 * table. It then takes the collaboration and knowledge space from the current user sent in the
 * SOAP header. Finally it groups the input nodes by their first label, read as a status, and
 * publishes one generic model per status. The static helpers walk the XML guided by each input's
 * metamodel, and recurse for table-typed properties so that nested tables become JSON text inside
 * rows.
 */
package fr.belmerix.gind.workflow.engine.prio.behaviours.skill.mediation;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.models.client.ModelsGovClient;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishOptions;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishSyncModel;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbFormtypeType;
import fr.belmerix.gind.modeler.metamodel.GJaxbMetaProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHeader;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.behaviours.ScopeBehaviour;
import fr.belmerix.gind.workflow.engine.prio.behaviours.skill.AbstractSkill;
import fr.belmerix.gind.workflow.engine.prio.compiler.UnmarshallCompilerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class GovernanceUpdateSkill extends AbstractSkill {

    private static final Logger LOG = LoggerFactory.getLogger(GovernanceUpdateSkill.class.getName());

    /**
     * Created lazily by its getter on first use and then reused for the life of this skill
     * instance; the models client below works the same way.
     */
    CoreGov coreGovClient = null;

    ModelsGov modelsGovClient = null;

    /**
     * Needs a 'governance' entry in the execution context. Every '/gov' in that address is
     * replaced by '/GovCore', so an address ending in /gov points to the core service beside it.
     */
    public CoreGov getCoreGovClient(Execution exec) throws Exception {
        if (coreGovClient == null) {
            coreGovClient = CoreGovClient
                    .createClient(exec.getContext().get("governance").toString().replace("/gov", "/GovCore"));
        }
        return coreGovClient;
    }

    /**
     * Same lazy pattern as the core client, with '/gov' mapped to '/GovModels'. The publish loop
     * in execute calls this once per status and gets the cached client after the first call.
     */
    public ModelsGov getModelsGovClient(Execution exec) throws Exception {
        if (modelsGovClient == null) {
            modelsGovClient = ModelsGovClient
                    .createClient(exec.getContext().get("governance").toString().replace("/gov", "/GovModels"));
        }
        return modelsGovClient;
    }

    public GovernanceUpdateSkill() {
    }

    @Override
    public void execute() throws Exception {
        GJaxbNode model = getNode().getModel();
        ScopeBehaviour scopeBehaviour = (ScopeBehaviour) getNode().getFirstScope().getBehaviour();
        // The inputs variable is named after the node model's name made regex-friendly, plus the
        // suffix '__inputs'; its value is read as a DOM element for this execution.
        Element inputsElmt = (Element) getExecution()
                .getVariableValue(RegExpHelper.toRegexFriendlyName(GenericModelHelper.getName(model)) + "__inputs")
                .getValue(new Execution[]{getExecution()});
        LOG.trace("inputs: \n{}", XMLPrettyPrinter.print(inputsElmt));
        GJaxbProperty propInput = GenericModelHelper.findProperty("Input Properties", model.getProperty());
        // Rewrites the stored input table in place, so each row's value reflects what arrived in
        // this run.
        setPropertyValueFromXMLElement(propInput, inputsElmt);

        // The header is kept on the top-level execution, so nested scopes still see the caller's
        // identity.
        SOAPHeader header = (SOAPHeader) getExecution().getTopParent().getContext().get("soapHeader");
        GJaxbNode currentUser = null;
        if (header != null) {
            String currentUserJSON = (String) header.getHeaders().get(new QName("http://fr.belmerix.gind/", "currentUser"));
            currentUser = currentUserJSON != null ? JSONJAXBContext.getInstance().unmarshall(currentUserJSON, GJaxbNode.class) : null;
        }
        // Covers both a missing header and a header without the currentUser entry; without a user
        // there is no space to publish into.
        if (currentUser == null) {
            throw new Exception("No currentUser in the SOAP header: no collaboration and knowledge space to work in");
        }

        // Both properties must be present on the user node; they select where every model below is
        // published.
        String collaborationName = GenericModelHelper.findProperty("currentCollaborationName", currentUser.getProperty()).getValue();
        String knowledgeSpaceName = GenericModelHelper.findProperty("currentKnowledgeSpaceName", currentUser.getProperty()).getValue();

        // One model per distinct status, so publishing runs once per status, not once per node.
        Map<GJaxbStatusType, GJaxbGenericModel> modelsToPublish = convertXMLInputToModel(inputsElmt);

        // Publish models
        for (Map.Entry<GJaxbStatusType, GJaxbGenericModel> entry : modelsToPublish.entrySet()) {
            GJaxbPublishSyncModel publishRequest = new GJaxbPublishSyncModel();
            publishRequest.setGenericModel(entry.getValue());
            publishRequest.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            publishRequest.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
            publishRequest.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
            // Options are sent empty: nothing is set on them before the call.
            publishRequest.setPublishOptions(new GJaxbPublishOptions());
            getModelsGovClient(getExecution()).publishSyncModel(publishRequest);
        }

    }

    /**
     * Requires at least one 'nodes' element and, for each 'node', an id, a type and at least one
     * label. Each of these is read with get(0), which throws when nothing matches; only the first
     * match of each is used.
     */
    private Map<GJaxbStatusType, GJaxbGenericModel> convertXMLInputToModel(Element inputsElmt) throws Exception {
        Map<GJaxbStatusType, GJaxbGenericModel> models = new HashMap<>();
        List<Element> nodesContainerList = DOMUtil.getInstance().findElementsByNameWithoutNS(inputsElmt, "nodes", false);
        Element nodesContainer = nodesContainerList.get(0);
        List<Element> nodes = DOMUtil.getInstance().findElementsByNameWithoutNS(nodesContainer, "node", false);
        for (Element nodeElmt : nodes) {
            GJaxbNode node = new GJaxbNode();
            Element idDom = DOMUtil.getInstance().findElementsByNameWithoutNS(nodeElmt, "id", false).get(0);
            node.setId(idDom.getTextContent());

            Element typeDom = DOMUtil.getInstance().findElementsByNameWithoutNS(nodeElmt, "type", false).get(0);
            // QName.valueOf accepts the '{namespace}local' form or a bare local name.
            node.setType(QName.valueOf(typeDom.getTextContent()));

            List<Element> propertiesDom = DOMUtil.getInstance().findElementsByNameWithoutNS(nodeElmt, "property", false);
            for (Element propDom : propertiesDom) {
                GJaxbProperty prop = new GJaxbProperty();
                // Each property element needs both a name and a value child; any extra matches are
                // ignored.
                prop.setName(DOMUtil.getInstance().findElementsByNameWithoutNS(propDom, "name", false).get(0).getTextContent());
                prop.setValue(DOMUtil.getInstance().findElementsByNameWithoutNS(propDom, "value", false).get(0).getTextContent());
                node.getProperty().add(prop);
            }

            List<Element> labelsDom = DOMUtil.getInstance().findElementsByNameWithoutNS(nodeElmt, "label", false);
            List<String> labels = new ArrayList<>();
            for (Element labelDom : labelsDom) {
                labels.add(DOMUtil.getInstance().findElementsByNameWithoutNS(labelDom, "name", false).get(0).getTextContent());
            }

            // Only the first label counts as the status. It must equal a GJaxbStatusType constant
            // name exactly, or valueOf throws IllegalArgumentException.
            String statusLabel = labels.get(0);
            GJaxbStatusType status = GJaxbStatusType.valueOf(statusLabel);
            // Nodes expected to freeze get an id prefix made of the lowercased status text and
            // '_'. The contains check is case-insensitive and looks anywhere in the id, which
            // keeps an id that already has the prefix from getting it twice.
            if (GJaxbStatusType.EXPECTED_FREEZE.equals(status) && !node.getId().toLowerCase()
                    .contains(GJaxbStatusType.EXPECTED_FREEZE.toString().toLowerCase() + "_")) {
                node.setId(GJaxbStatusType.EXPECTED_FREEZE.toString().toLowerCase() + "_" + node.getId());
            }
            // Opens the model for a status the first time a node with that status appears; nodes
            // within a status keep document order.
            if (models.get(status) == null) {
                models.put(status, new GJaxbGenericModel());
            }
            models.get(status).getNode().add(node);
        }
        return models;
    }

    /**
     * The property value must be a JSON array of rows, each row an array of name/value objects
     * holding at least 'name', 'value' and 'metaModel'. Each row's value is replaced by what the
     * XML holds for the element its metamodel names. The row is rebuilt with exactly those three
     * entries in that order, so any other entries are dropped. An empty array stays empty.
     */
    public static void setPropertyValueFromXMLElement(GJaxbProperty dataInputs, Element inputsElmt) throws Exception {
        JSONArray newJsonArray = new JSONArray();

        JSONArray arrayData = new JSONArray(dataInputs.getValue());
        for (int i = 0; i < arrayData.length(); i++) {
            JSONArray array = arrayData.getJSONArray(i);
            List<GJaxbProperty> props = GenericModelHelper.convertJSONArrayToPropertyList(array);
            GJaxbProperty nameProp = GenericModelHelper.findProperty("name", props);
            GJaxbProperty valueProp = GenericModelHelper.findProperty("value", props);
            // The metamodel tells which XML element to read and whether it holds a table.
            GJaxbMetaProperty metaProp = UnmarshallCompilerListener
                    .convertMetaModelPropertyToObject(GenericModelHelper.findProperty("metaModel", props));

            GJaxbProperty elmtProp = convertXSDElementToProperty(metaProp, inputsElmt);

            // Only the transient row copy is changed here; the property itself receives the
            // rebuilt JSON at the end.
            valueProp.setValue(elmtProp.getValue());
            JSONArray newRowArray = new JSONArray();
            newRowArray.put(Map.of("name", "name", "value", nameProp.getValue()));
            newRowArray.put(Map.of("name", "value", "value", valueProp.getValue()));
            newRowArray.put(Map.of("name", "metaModel", "value", GenericModelHelper.findProperty("metaModel", props).getValue()));
            newJsonArray.put(newRowArray);
        }
        dataInputs.setValue(newJsonArray.toString());
    }

    /**
     * A table-typed property becomes a JSON array built from every matching element. Any other
     * type takes the text of the first match, so at least one element with the property's name
     * must exist.
     */
    private static GJaxbProperty convertXSDElementToProperty(GJaxbMetaProperty metaProp, Element inputsElmt) throws Exception {
        GJaxbProperty prop = new GJaxbProperty();
        prop.setName(metaProp.getName());
        List<Element> childElemts = DOMUtil.getInstance().findElementsByNameWithoutNS(inputsElmt, metaProp.getName(), false);
        if (GJaxbFormtypeType.TABLE.equals(metaProp.getType())) {
            prop.setValue(convertXSDElementsToTable(metaProp, childElemts));
        } else {
            prop.setValue(childElemts.get(0).getTextContent());
        }
        return prop;
    }

    /**
     * Produces one row per element in list order; an empty list yields '[]'.
     */
    private static String convertXSDElementsToTable(GJaxbMetaProperty metaProp, List<Element> childElmts) throws Exception {
        JSONArray table = new JSONArray();
        for (Element childElmt : childElmts) {
            JSONArray row = convertXSDElementToRow(metaProp, childElmt);
            table.put(row);
        }
        return table.toString();
    }

    /**
     * Columns follow the order of the metamodel's object-model properties, not the XML order. A
     * table-typed column recurses through convertXSDElementsToTable, and the nested table is
     * stored as its JSON text, a string value rather than a nested array. A scalar column needs at
     * least one matching child element.
     */
    private static JSONArray convertXSDElementToRow(GJaxbMetaProperty metaProp, Element childElmt) throws Exception {
        JSONArray row = new JSONArray();
        for (GJaxbMetaProperty childMetaProp : metaProp.getObjectModel().getMetaProperty()) {
            GJaxbProperty childProp = new GJaxbProperty();
            childProp.setName(childMetaProp.getName());
            List<Element> childchildElmts = DOMUtil.getInstance().findElementsByNameWithoutNS(childElmt, childMetaProp.getName(), false);

            if (GJaxbFormtypeType.TABLE.equals(childMetaProp.getType())) {
                childProp.setValue(convertXSDElementsToTable(childMetaProp, childchildElmts));
            } else {
                childProp.setValue(childchildElmts.get(0).getTextContent());
            }

            row.put(Map.of("name", childProp.getName(), "value", childProp.getValue()));
        }
        return row;
    }
}
