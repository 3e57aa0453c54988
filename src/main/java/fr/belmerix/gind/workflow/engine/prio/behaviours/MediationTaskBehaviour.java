package fr.belmerix.gind.workflow.engine.prio.behaviours;

import fr.belmerix.gind.eventcommonsdata.GJaxbDirectionType;
import fr.belmerix.gind.eventcommonsdata.GJaxbExchange;
import fr.belmerix.gind.eventcommonsdata.GJaxbPatternType;
import fr.belmerix.gind.eventcommonsdata.GJaxbProcessStatusType;
import fr.belmerix.gind.eventcommonsdata.ObjectFactory;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.monitoring.client.ProcessMonitoringClient;
import fr.belmerix.gind.monitoring.interceptor.SOAPMonitoringInterceptor;
import fr.belmerix.gind.process.instance.GJaxbExecType;
import fr.belmerix.gind.process.instance.GJaxbRunSync;
import fr.belmerix.gind.process.instance.GJaxbRunSyncResponse;
import fr.belmerix.gind.processmonitoring.ProcessMonitoringItf;
import fr.belmerix.gind.processmonitoring.data.GJaxbUpdateExchange;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHeader;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.behaviours.AbstractSimpleBehaviour;
import fr.belmerix.gind.workflow.engine.prio.behaviours.orchestrate.OrchestrateMediationTaskBehaviour;
import fr.belmerix.gind.workflow.engine.prio.behaviours.simulate.SimulateMediationTaskBehaviour;
import fr.belmerix.gind.workflow.engine.prio.behaviours.skill.AbstractSkill;
import fr.belmerix.gind.workflow.engine.prio.boundary.TodoListEntries;
import fr.belmerix.gind.workflow.engine.variable.VariableDefinition;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediationTaskBehaviour extends AbstractSimpleBehaviour {
    private static Logger LOG = LoggerFactory.getLogger(MediationTaskBehaviour.class.getName());
    private static final ObjectFactory eventCommonFactory = new ObjectFactory();

    private String name = null;
    private SimulateMediationTaskBehaviour simulateMediationTaskBehaviour = new SimulateMediationTaskBehaviour();
    private OrchestrateMediationTaskBehaviour orchestrateMediationTaskBehaviour = new OrchestrateMediationTaskBehaviour();

    private SOAPSender sender = null;

    private AbstractSkill skill = null;

    public MediationTaskBehaviour() throws Exception {
        sender = new SOAPSender(new SOAPInterceptor[]{});
    }

    @Override
    public void onExecute(final Execution execution) throws Exception {

        name = GenericModelHelper.findProperty("name", getNode().getModel().getProperty()).getValue();

        if (execution.getVariableValue("runSyncResponse") == null) {
            execution.initializeVariable(new VariableDefinition("runSyncResponse", null, null),
                    XMLJAXBContext.getInstance().marshallAnyElement(new GJaxbRunSyncResponse()).getDocumentElement());
        }

        final String exchangeId = "ex_" + UUID.randomUUID();
        final GJaxbNode jaxbNode = this.getNode().getModel();
        try {
            final GJaxbRunSync request = ProcessBehaviour.getRequest(execution);
            if (request.getExecutionType().equals(GJaxbExecType.ORCHESTRATION)) {
                this.saveExchange(exchangeId, execution, jaxbNode, GJaxbDirectionType.IN, GJaxbProcessStatusType.RUNNING);
                TodoListEntries.started(execution, this.getNode());
            }

            // Executing the right behaviour depending on execution type
            if (this.skill != null) {
                this.skill.setNode(this.getNode());
                this.skill.setExecution(execution);
                this.skill.execute();
            }
            if (request.getExecutionType().equals(GJaxbExecType.SIMULATION) || request.getExecutionType().equals(GJaxbExecType.CALCULATION)) {
                simulateMediationTaskBehaviour.setNode(getNode());
                simulateMediationTaskBehaviour.onExecute(execution);
            } else if (request.getExecutionType().equals(GJaxbExecType.ORCHESTRATION)) {
                orchestrateMediationTaskBehaviour.setNode(getNode());
                orchestrateMediationTaskBehaviour.onExecute(execution);

                this.saveExchange(exchangeId, execution, jaxbNode, GJaxbDirectionType.OUT, GJaxbProcessStatusType.RUNNING);
                TodoListEntries.done(execution, this.getNode());
            }

        } catch (final Throwable e) {
            this.saveExchange(exchangeId, execution, jaxbNode, GJaxbDirectionType.FAULT, GJaxbProcessStatusType.CRASHED);
            throw e;
        }
    }

    public void setSkill(final AbstractSkill skill) {
        this.skill = skill;
    }

    private void saveExchange(final String exchangeId, final Execution execution, final GJaxbNode jaxbNode, final GJaxbDirectionType direction, final GJaxbProcessStatusType status) {

        // Send Exchanges to Process Monitoring service
        if (execution.getContext().get("monitoring") != null && Boolean.valueOf(execution.getContext().get("monitoring").toString()) && execution.getContext().get("monitoring-server") != null) {

            final ExecutorService exec = Executors.newSingleThreadExecutor();
            exec.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String taskName = GenericModelHelper.findProperty("name", jaxbNode.getProperty()).getValue();

                        SOAPHeader header = (SOAPHeader) execution.getTopParent().getContext().get("soapHeader");
                        String currentUserJSON = (String) header.getHeaders().get(new QName("http://fr.belmerix.gind/","currentUser"));

                        final GJaxbNode currentUser = JSONJAXBContext.getInstance().unmarshall(currentUserJSON, GJaxbNode.class);

                        final GJaxbExchange exchange = SOAPMonitoringInterceptor.createExchange(execution.getCurrentNode().getProcess().getName(), execution.getTopParent().getName(), exchangeId,
                                (QName) execution.getContext().get("serviceQName"), (String) execution.getContext().get("endpointName"), eventCommonFactory.createGJaxbServiceInformationEndpointAddress(execution.getContext().get("endpointURL").toString()), status, taskName, jaxbNode.getId(),
                                GJaxbPatternType.IN_OUT, direction, "Mediation Task", GenericModelHelper.findProperty("currentCollaborationName", currentUser.getProperty()).getValue(),
                                GenericModelHelper.findProperty("currentKnowledgeSpaceName", currentUser.getProperty()).getValue());

                        final ProcessMonitoringItf processMonitoringClient = ProcessMonitoringClient.createClient((String) execution.getContext().get("monitoring-server"));
                        final GJaxbUpdateExchange request = new GJaxbUpdateExchange();
                        request.setExchange(exchange);
                        request.setCreateIfNotExist(true);
                        processMonitoringClient.updateExchange(request);
                    } catch (Exception e) {
                        throw new RuntimeException(e.getMessage(), e);
                    }

                }
            });
            exec.shutdown();
        }
    }
}
