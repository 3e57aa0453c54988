/*
 * Drives a process scope during a simulation run. When the request's execution type is SIMULATION,
 * executeOnStarted fixes the start date in the execution context and builds the IndicatorManager
 * from the first project node. It then maps the impacts of the selected potentialities and
 * strategies onto task ids and seeds one process-level accumulator per indicator, picked by its
 * aggregation type. executeOnEnded turns the accumulated "process_duration" minutes into an end
 * date, writes each indicator's final value and, for by-path indicators, its path into the
 * response, and multiplies the probabilities of the potentialities into one figure. The models
 * must be set through the setters before the scope starts, and executeOnEnded reads the context
 * entries and cached values that executeOnStarted leaves behind.
 */
package fr.belmerix.gind.workflow.engine.prio.behaviours.simulate;

import fr.belmerix.gind.commons.utils.maths.DoubleHelper;
import fr.belmerix.gind.commons.utils.xml.XMLGregorianCalendarHelper;
import fr.belmerix.gind.dsl.kpil.IndicatorManager;
import fr.belmerix.gind.indicators.GJaxbAggregationType;
import fr.belmerix.gind.indicators.Indicator;
import fr.belmerix.gind.indicators.plugin.AbstractIndicatorRangeStrategyPlugin;
import fr.belmerix.gind.indicators.plugin.IndicatorsRangeStrategyPluginManager;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbImpact;
import fr.belmerix.gind.modeler.genericmodel.GJaxbImpactedInstance;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbSimulatedValue;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelManager;
import fr.belmerix.gind.models.generic.modeler.generic_model.IndicatorValueHelper;
import fr.belmerix.gind.models.process.simulation.results.GJaxbIndicator;
import fr.belmerix.gind.models.process.simulation.results.GJaxbLongestPath;
import fr.belmerix.gind.models.process.simulation.results.GJaxbSimulationResults;
import fr.belmerix.gind.process.instance.GJaxbExecType;
import fr.belmerix.gind.process.instance.GJaxbParameter;
import fr.belmerix.gind.process.instance.GJaxbRunSync;
import fr.belmerix.gind.process.instance.GJaxbRunSyncResponse;
import fr.belmerix.gind.rio.PluginCollaborativeModel;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.behaviours.ScopeBehaviour;
import fr.belmerix.gind.workflow.engine.interfaces.SimulateProcessBehaviourItf;
import fr.belmerix.gind.workflow.engine.message.ParametersUtil;
import fr.belmerix.gind.workflow.engine.prio.behaviours.ProcessBehaviour;
import fr.belmerix.gind.workflow.engine.prio.behaviours.simulate.variables.MostBigVariableValuesMergerForMinMax;
import fr.belmerix.gind.workflow.engine.prio.behaviours.simulate.variables.VariableValuesClonerForPath;
import fr.belmerix.gind.workflow.engine.variable.VariableDefinition;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Four generic models are injected through setters and only read here; projectModel is
 * dereferenced on every SIMULATION start, and riskModel is read whenever the request carries a
 * "potentialities" parameter.
 */
public class SimulateProcessBehaviour extends ScopeBehaviour implements SimulateProcessBehaviourItf {

    private static final Logger LOG = LoggerFactory.getLogger(SimulateProcessBehaviour.class.getName());

    /**
     * The pattern keeps only the day part, so a begin date that carries a time of day is parsed as
     * midnight of that day in the default time zone.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

    private GJaxbGenericModel projectModel = null;

    private GJaxbGenericModel riskModel = null;

    private GJaxbGenericModel functionModel = null;

    private GJaxbGenericModel resourceModel = null;

    /**
     * Keyed by task id, then by impacted property name, holding every impact to apply; stays null
     * until executeOnStarted runs in SIMULATION mode and is read by other code through
     * getRiskImpactsOnTasks.
     */
    private Map<String, Map<String, List<GJaxbImpact>>> riskImpactsOnTasks = null;

    /**
     * Built from the first node of projectModel; it stays null when that model has no nodes, and
     * then both start and end skip all indicator handling.
     */
    private IndicatorManager indicatorManager = null;

    public SimulateProcessBehaviour() throws Exception {
        super();
    }

    @Override
    public void executeOnStarted(Execution execution) throws Exception {
        // The request was stored in the execution earlier; the execution type decides whether
        // anything below runs.
        GJaxbRunSync request = ProcessBehaviour.getRequest(execution);
        // Any execution type other than SIMULATION leaves this scope without a start date, impacts
        // or indicator variables.
        if (request.getExecutionType().equals(GJaxbExecType.SIMULATION)) {
         // Set start Date of the process
            if (request.getStartDate() == null) {
                // Get it from the main node
                GJaxbNode project = null;
                // Client does not set a start date so project source is used
                if (!projectModel.getNode().isEmpty()) {
                    // The first node of the project model is taken as the project, the source of
                    // both the begin date and the indicators.
                    project = projectModel.getNode().get(0);
                    // Building the manager here means the later null check does not build it a
                    // second time.
                    indicatorManager = new IndicatorManager(project);
                }

                // Without a project node or a "begin date" property, control falls through to the
                // collaboration-based start date below.
                if (project != null &&GenericModelHelper.findProperty("begin date", projectModel.getNode().get(0).getProperty()) != null) {

                    String startDateProp = GenericModelHelper.findProperty("begin date", project.getProperty()).getValue();
                    // Keeps the text before any 'T' and strips both kinds of quote, so a quoted
                    // timestamp becomes the bare day text that the yyyy-MM-dd formatter expects.
                    String startDateString = startDateProp.split("T")[0].replace("\"", "").replace("\'", "");
                    // A value that does not match yyyy-MM-dd makes parse throw, and the exception
                    // leaves executeOnStarted before any impacts or variables are set up.
                    Date startDate = this.dateFormatter.parse(startDateString);

                    // The request and the context each get their own calendar; executeOnEnded
                    // reads only the context's "startDate", so that key must be filled on every
                    // path here.
                    request.setStartDate(XMLGregorianCalendarHelper.getInstance().getNewCalendar(startDate));
                    execution.getContext().put("startDate", XMLGregorianCalendarHelper.getInstance().getNewCalendar(startDate));
                } else {
                    // no begin date: start date is obtained from the collaboration and knowledge space
                    execution.getContext().put("startDate", XMLGregorianCalendarHelper.getInstance().getNewCalendar(request.getCollaborationName(), request.getKnowledgeSpaceName()));
                }
            } else {
                // A start date supplied by the client is used unchanged, and the begin-date branch
                // is skipped.
                execution.getContext().put("startDate", request.getStartDate());
            }
            // Covers the client-supplied start date case, where the branch above never created the
            // manager.
            if (indicatorManager == null && !projectModel.getNode().isEmpty()) {
                indicatorManager = new IndicatorManager(projectModel.getNode().get(0));
            }

            // Compute the impacts of the selected potentialities on tasks
            riskImpactsOnTasks = calculatePotentialityImpact(request, execution, riskModel);
            // Runs after riskImpactsOnTasks is set from the risk model, so impacts are ready
            // before any task of the process executes.
            if (indicatorManager != null) {
                for (Indicator indicator : indicatorManager.getIndicators().values()) {
                    // The per-node cache map is created lazily, one map per scope node, keyed by
                    // indicator name.
                    if (execution.getCachedIndicatorValues().get(this.getNode()) == null) {
                        execution.getCachedIndicatorValues().put(this.getNode(), new HashMap<String, GJaxbIndicatorValueType>());
                    }
                    // A cached value for this node and indicator is reused; otherwise the
                    // indicator is interpreted from this node's sub-process, which requires the
                    // node to be a Process, and is then cached.
                    GJaxbIndicatorValueType indicatorValue = execution.getCachedIndicatorValues().get(this.getNode()).get(indicator.getDefinition().getName());
                    if (indicatorValue == null) {
                        indicatorValue = indicatorManager.interpretFromNode(indicator.getDefinition().getName(), this.getNode().getModel(), ((fr.belmerix.gind.workflow.engine.Process) this.getNode()).getSubProcess(), null, GJaxbExecType.SIMULATION, false);
                        execution.getCachedIndicatorValues().get(this.getNode()).put(indicator.getDefinition().getName(), indicatorValue);
                    }
                    // Each indicator gets its starting accumulator whether its value came from the
                    // cache or was just interpreted.
                    this.initializeProcessVariable(execution, indicator, indicatorValue, GJaxbExecType.SIMULATION);
                }
            }
        }

    }

    /**
     * Initializes the process-level variable of an indicator according to its aggregation type.
     */
    public void initializeProcessVariable(Execution execution, Indicator indicator, GJaxbIndicatorValueType value, GJaxbExecType execType) throws Exception {
        // Setup of the value of the indicator for the result
        if (indicator.getDefinition().getAggregationType().equals(GJaxbAggregationType.MAXBYPATH) || indicator.getDefinition().getAggregationType().equals(GJaxbAggregationType.MINBYPATH)) {
            // By-path aggregations start from a simulated value of 0 and live in an execution
            // variable rather than a plain context entry, so their values go through the
            // variable's merger.
            value.setSimulatedValue(new GJaxbSimulatedValue());
            value.getSimulatedValue().setPrecise(0.0f);

            // Variable that stores current path value
            VariableDefinition currentDurationdef = new VariableDefinition("process_" + indicator.getDefinition().getName(), null, null, VariableDefinition.Mode.CLONED, new MostBigVariableValuesMergerForMinMax(),
                    null);
            // The variable must be registered on this scope before initializeVariable gives it a
            // value.
            addVariableDefinition(currentDurationdef);
            if (GJaxbExecType.SIMULATION.equals(execType)) {
                // In simulation the variable starts at the just-set 0.0; in any other mode it
                // starts from the indicator's real value instead.
                execution.initializeVariable(currentDurationdef, value.getSimulatedValue().getPrecise());
            } else {
                execution.initializeVariable(currentDurationdef, value.getRealValue());
            }

            // A companion variable holds the list of nodes on the current path, under
            // "currentPath_" plus the same name; setIndicatorAtEndOfProcess reads it back to
            // report the path.
            VariableDefinition currentPathdef = new VariableDefinition("currentPath_process_" + indicator.getDefinition().getName(), null, null, VariableDefinition.Mode.CLONED, null, new VariableValuesClonerForPath());
            addVariableDefinition(currentPathdef);
            // The path starts empty for each run.
            execution.initializeVariable(currentPathdef, new ArrayList<GJaxbNode>());
        } else if (indicator.getDefinition().getAggregationType().equals(GJaxbAggregationType.CUMULATIVE)) {
            // Cumulative indicators start at 0 as a plain context entry named "process_" plus the
            // indicator name, so later additions start from zero.
            value.setSimulatedValue(new GJaxbSimulatedValue());
            value.getSimulatedValue().setPrecise(0.0f);
            execution.getContext().put("process_" + indicator.getDefinition().getName(), value.getSimulatedValue().getPrecise());
        } else if (indicator.getDefinition().getAggregationType().equals(GJaxbAggregationType.MULTIPLICATIVE)) {
            // Multiplicative indicators start at 1, the neutral value for a product; for example,
            // factors 0.5 and 0.8 later give 0.4. Any other aggregation type leaves the value and
            // the context untouched.
            value.setSimulatedValue(new GJaxbSimulatedValue());
            value.getSimulatedValue().setPrecise(1.0f);
            execution.getContext().put("process_" + indicator.getDefinition().getName(), value.getSimulatedValue().getPrecise());
        }
    }


    /**
     * Called when the scope ends; it relies on the "startDate" context entry, the
     * "process_duration" variable and the cached indicator map that the start phase set up.
     */
    @Override
    public void executeOnEnded(Execution execution) throws Exception {
        GJaxbRunSyncResponse response = ProcessBehaviour.getResponse(execution);
        GJaxbRunSync request = ProcessBehaviour.getRequest(execution);

        // Converts the context's XML calendar to a Date so it can be shifted by the simulated
        // duration.
        Date startDate = ((javax.xml.datatype.XMLGregorianCalendar) execution.getContext().get("startDate")).toGregorianCalendar().getTime();
        GregorianCalendar startCal = (GregorianCalendar) GregorianCalendar.getInstance();
        startCal.setTime(startDate);
        final Instant instantStart = Instant.ofEpochMilli(startDate.getTime());
        // The shift is done in the system default time zone, so start and end are both expressed
        // in local wall-clock time.
        LocalDateTime startLDT = LocalDateTime.ofInstant(instantStart, java.time.ZoneId.systemDefault());

        // The duration variable is read as a Float and truncated to whole minutes; for example,
        // 90.7 becomes 90, and the end date is one and a half hours after the start.
        long time = (long) (float) execution.getVariableValue("process_duration").getValue(execution);
        LocalDateTime endLDT = startLDT.plusMinutes(time);
        // The same default zone converts the local end time back to an instant, which keeps the
        // round trip consistent with the start conversion.
        final Instant instantEnd = endLDT.atZone(ZoneId.systemDefault()).toInstant();
        Date endDate = Date.from(instantEnd);

        response.getSimulationResults().setStartDate((XMLGregorianCalendar) execution.getContext().get("startDate"));
        response.getSimulationResults().setEndDate(XMLGregorianCalendarHelper.getInstance().getNewCalendar(endDate));
        
        // An optional list of ignored nodes, stored in the context under "nodesToIgnored", is
        // copied into the process output when present.
        List<GJaxbNode> nodesToIGnored = (List<GJaxbNode>) execution.getContext().get("nodesToIgnored");
        if (nodesToIGnored != null) {
            response.getSimulationResults().getSimulationOutputByProcess().getNodesIgnored().getNode().addAll(nodesToIGnored);
        }

        if (indicatorManager != null) {
            for (Indicator indicator : indicatorManager.getIndicators().values()) {
                // Reads the per-node cache filled at start; an entry that is missing is
                // interpreted again from the sub-process.
                GJaxbIndicatorValueType indicatorValue = execution.getCachedIndicatorValues().get(this.getNode()).get(indicator.getDefinition().getName());
                if (indicatorValue == null) {
                    indicatorValue = indicatorManager.interpretFromNode(indicator.getDefinition().getName(), this.getNode().getModel(), ((fr.belmerix.gind.workflow.engine.Process) this.getNode()).getSubProcess(), null, GJaxbExecType.SIMULATION);
                    execution.getCachedIndicatorValues().get(this.getNode()).put(indicator.getDefinition().getName(), indicatorValue);
                }
                // Adds one result entry for this indicator to the process output.
                this.setIndicatorAtEndOfProcess(response, execution, indicator, indicatorValue, GJaxbExecType.SIMULATION);
                LOG.trace("clearing cache of indicator {} execution {}", indicator.getDefinition().getName(), execution.getName());
                // The entry is dropped after use, so a later run of the same node interprets the
                // indicator afresh.
                execution.getCachedIndicatorValues().get(this.getNode()).remove(indicator.getDefinition().getName());
            }
        }

        // Compute here the probability of the selected potentialities
        double proba = computeProbability(request, riskModel, execution);
        // Creates the results object only if absent, so entries already written above are kept.
        if (!response.isSetSimulationResults()) {
            response.setSimulationResults(new GJaxbSimulationResults());
        }
        // The probability is always written, and it is 1.0 when no potentialities were requested.
        response.getSimulationResults().setPotentialitiesProbability(proba);

    }

    /**
     * Builds one result entry per indicator. By-path aggregations read the "process_" execution
     * variable, all others read the "process_" context entry; either value is turned into a float
     * through its string form. In simulation, by-path results also carry the node list from the
     * matching "currentPath_" variable as the longest path.
     */
    private void setIndicatorAtEndOfProcess(GJaxbRunSyncResponse response, Execution execution, Indicator indicator, GJaxbIndicatorValueType indicatorValue, GJaxbExecType execType) {

        GJaxbIndicator indicatorResult = new GJaxbIndicator();
        indicatorResult.setName(indicator.getDefinition().getName());
        indicatorResult.setIndicatorValue(new GJaxbIndicatorValueType());
        if (indicator.getDefinition().getAggregationType().equals(GJaxbAggregationType.MAXBYPATH) || indicator.getDefinition().getAggregationType().equals(GJaxbAggregationType.MINBYPATH)) {
            indicatorResult.getIndicatorValue().setSimulatedValue(new GJaxbSimulatedValue());
            // Uses the merged variable value of this execution, which holds the final value of the
            // path the merger kept.
            indicatorResult.getIndicatorValue().getSimulatedValue().setPrecise(Float.parseFloat(execution.getVariableValue("process_" + indicator.getDefinition().getName()).getValue(execution).toString()));
        } else {
            indicatorResult.getIndicatorValue().setSimulatedValue(new GJaxbSimulatedValue());
            // Cumulative and multiplicative totals were updated in the context during execution,
            // starting from the 0 or 1 seeded at start.
            indicatorResult.getIndicatorValue().getSimulatedValue().setPrecise(Float.parseFloat(execution.getContext().get("process_" + indicator.getDefinition().getName()).toString()));
        }

        // Only simulation runs attach a path, and only for by-path aggregations.
        if (execType.equals(GJaxbExecType.SIMULATION)) {
            if (indicator.getDefinition().getAggregationType().equals(GJaxbAggregationType.MAXBYPATH) || indicator.getDefinition().getAggregationType().equals(GJaxbAggregationType.MINBYPATH)) {
                List<GJaxbNode> currentPath = (List<GJaxbNode>) execution.getVariableValue("currentPath_process_" + indicator.getDefinition().getName()).getValue(execution);
                indicatorResult.setLongestPath(new GJaxbLongestPath());
                indicatorResult.getLongestPath().getNode().addAll(currentPath);
            }
        }


        // Assumes the simulation results and their per-process output already exist on the
        // response.
        response.getSimulationResults().getSimulationOutputByProcess().getIndicator().add(indicatorResult);
    }

    /**
     * compute the probability of occurrence of the process
     */
    private double computeProbability(GJaxbRunSync request, GJaxbGenericModel potentialityAndProcedureModel, Execution execution) throws Exception {

        // Starts at 1, so without the "potentialities" parameter the method returns 1.
        double proba = 1;
        // We take the list of risk to consider
       
        if (ParametersUtil.getParameterByName(request.getParameter(), "potentialities") != null) { 

            String potentialitiesString = ParametersUtil.getParameterByName(request.getParameter(), "potentialities").getValue();
            // Strips quotes and square brackets and splits on commas; for example, "['A', 'B']"
            // yields "A" and " B", and names are trimmed when compared.
            List<String> potentialities = Arrays.asList(potentialitiesString.replace("\'", "").replace("\"", "").replace("[", "").replace("]", "").split(","));

            GenericModelManager potentialityManager = new GenericModelManager(potentialityAndProcedureModel);

            List<Float> number2Mult = new ArrayList<>();
            // All potentiality nodes are considered, not only the selected ones, so each one
            // contributes a factor.
            List<GJaxbNode> potentialitiesModel = potentialityManager.getNodesByType(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Potentiality"));
            for (GJaxbNode potentialityModel : potentialitiesModel) {
                // Only potentialities whose "nature" is "implementation", in any letter case, take
                // part; the others contribute nothing to the product.
                if (GenericModelHelper.findProperty("nature", potentialityModel.getProperty()).getValue().toLowerCase().equals("implementation")) {

                    // This check runs only when the JVM has assertions enabled.
                    assert GenericModelHelper.findProperty("probability", potentialityModel.getProperty()) != null;
                    GJaxbProperty probabilityProp = GenericModelHelper.findProperty("probability", potentialityModel.getProperty());
                    // The parsed value is cached in the property's user data, so later runs on the
                    // same model skip parsing.
                    GJaxbIndicatorValueType probabilityValue = (GJaxbIndicatorValueType) probabilityProp.getUserData("probability");
                    if (probabilityValue == null) {
                        String probabilityRisk = GenericModelHelper.findProperty("probability", potentialityModel.getProperty()).getValue();
                        probabilityValue = IndicatorValueHelper.parseMetricValue(probabilityRisk);
                        // caching value
                        probabilityProp.setUserData("probability", probabilityValue);
                    }

                    // The range strategy is looked up once and kept in the execution context, so
                    // later potentialities reuse it.
                    AbstractIndicatorRangeStrategyPlugin rangeStrategy = this.findRangeStrategy(request, execution);
                    float probabilityRiskDouble = this.getSimulatedValue(probabilityValue, rangeStrategy);

                    // is current risk in the list of potentialities we deal with
                    GJaxbNode riskFound = null;
                    // Marks the potentiality as selected when its trimmed name equals one of the
                    // requested names.
                    for (String risk : potentialities) {
                        if (GenericModelHelper.findProperty("name", potentialityModel.getProperty()).getValue().trim().equals(risk.trim())) {
                            riskFound = potentialityModel;
                            break;
                        }
                    }


                    // We take also the preventive strategies if there is some
                    GJaxbNode strategyFound = null;
                    // The preventive strategy list is parsed again for each potentiality, in the
                    // same way as the potentialities.
                    List<String> strategies = new ArrayList<>();
                    if (ParametersUtil.getParameterByName(request.getParameter(), "preventiveStrategies") != null) {
                        String preventiveStrategiesString = ParametersUtil.getParameterByName(request.getParameter(), "preventiveStrategies").getValue();
                        strategies.addAll(Arrays.asList(preventiveStrategiesString.trim().replace("\'", "").replace("\"", "").replace("[", "").replace("]", "").split(",")));
                    }
                    
                    float probabilityStrategyDouble = 0;
                    // The labelled break stops at the first requested strategy, in list order,
                    // that names a Procedure with an input edge from this potentiality; later
                    // matches are ignored.
                    STRATEGIES_LOOP: for (String strategyActivate : strategies) {
                        List<GJaxbNode> strategyModel = potentialityManager.getNodesByType(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Procedure"));
                        for (GJaxbNode strategy : strategyModel) {
                            if (strategyActivate.trim().equals(GenericModelHelper.findProperty("name", strategy.getProperty()).getValue())) {
                                for (GJaxbEdge edge : potentialityManager.findInputEdgesOfNode(strategy)) {
                                    // Edges are compared by node identity, so the source must be
                                    // this very node object from the model.
                                    if (edge.getSource() == potentialityModel) {
                                        strategyFound = strategy;
                                        String probabilityStrategy = GenericModelHelper.findProperty("probability", strategyFound.getProperty()).getValue();
                                        GJaxbIndicatorValueType probabilityStrategyValue = IndicatorValueHelper.parseMetricValue(probabilityStrategy);
                                        // The strategy's probability string is parsed afresh on
                                        // each call, unlike the risk probability, which is cached.
                                        probabilityStrategyDouble = this.getSimulatedValue(probabilityStrategyValue, rangeStrategy);
                                        break STRATEGIES_LOOP;
                                    }
                                }
                            }
                        }
                    }

                    // Four cases decide the factor: a selected risk with a strategy gives
                    // p_strategy, an unselected one with a strategy gives 1 − p_strategy, a
                    // selected one without gives p_risk, and an unselected one without gives 1 −
                    // p_risk.
                    if (strategyFound != null) { // strategy found
                        // is strategy impacting risk currently linked to it?
                        if (riskFound != null) {
                            number2Mult.add(probabilityStrategyDouble);
                        } else {
                            number2Mult.add(1 - probabilityStrategyDouble);
                        }
                    } else { // no strategy found 
                        if (riskFound != null) {
                            number2Mult.add(probabilityRiskDouble);
                        } else {
                            number2Mult.add(1 - probabilityRiskDouble);
                        }
                    }
                }
            }
            // create number_strat
            for (Float f : number2Mult) {
                // Multiplies all factors; for example, with potentialities at 0.2 and 0.5, only
                // the first selected and no strategies, the result is 0.2 × (1 − 0.5) = 0.1.
                proba *= f;
            }

        }

        // The product is passed through DoubleHelper.formatWith3Decimal before it is returned.
        return DoubleHelper.formatWith3Decimal(proba);
    }

    /**
     * Builds the task-to-impacts map used during simulation. For each selected implementation
     * potentiality, it collects the impacts on its outgoing "Impacts" broken edges. It then
     * follows Concerns and Treated_By edges to candidate procedures, keeps those named in the
     * preventive or corrective strategy lists, and adds the impacts on their "Reduced_Impacts"
     * broken edges.
     */
    private Map<String, Map<String, List<GJaxbImpact>>> calculatePotentialityImpact(GJaxbRunSync request, Execution execution, GJaxbGenericModel risksModel) throws Exception {

        // task id as key, impacts by indicator name as value
        // impact value used in the simulation
        Map<String, Map<String, List<GJaxbImpact>>> impactsValueByIndicatorsByTaskId = new HashMap<>();

        // Without the "potentialities" parameter the result is an empty map, not null.
        if (ParametersUtil.getParameterByName(request.getParameter(), "potentialities") != null) {

            String potentialitiesString = ParametersUtil.getParameterByName(request.getParameter(), "potentialities").getValue();
            // The whole string is trimmed, stripped of quotes and brackets and split on commas;
            // each name is trimmed again when compared.
            List<String> potentialities = Arrays.asList(potentialitiesString.trim().replace("\'", "").replace("\"", "").replace("[", "").replace("]", "").split(","));

            GenericModelManager manager = new GenericModelManager(risksModel);
            List<GJaxbNode> allPotentialities = manager.getNodesByType(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Potentiality"));
            for (GJaxbNode potentialityModel : allPotentialities) {
                // Only potentialities whose nature is "implementation", in any letter case, are
                // used here, the same filter as in computeProbability.
                if (GenericModelHelper.findProperty("nature", potentialityModel.getProperty()).getValue().toLowerCase().equals("implementation")) {
                    for (String potentiality : potentialities) {
                        if (GenericModelHelper.findProperty("name", potentialityModel.getProperty()).getValue().trim().equals(potentiality.trim())) {

                            // Broken edges hold links to elements outside this model, such as
                            // tasks of the process, which is where the impacted task id comes
                            // from.
                            for (GJaxbNode.BrokenEdges.BrokenEdge be : potentialityModel.getBrokenEdges().getBrokenEdge()) {
                                if (be.getEdge().getType().equals(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Impacts"))) {
                                    // search for the kpi property
                                    GJaxbProperty kpiProp = GenericModelHelper.findProperty("kpi", be.getEdge().getProperty());
                                    String taskId;
                                    // A "kpi" property that is missing, blank or exactly "[]"
                                    // carries no impacts and is skipped.
                                    if (kpiProp != null && !kpiProp.getValue().trim().isEmpty() && !"[]".equals(kpiProp.getValue().trim())) {
                                        // The kpi text is wrapped as the value of an
                                        // "impactedInstance" field, after replacing occurrences of
                                        // the two-slash-apostrophe sequence with double quotes,
                                        // and then unmarshalled as JSON.
                                        GJaxbImpactedInstance impactedInstance = JSONJAXBContext.getInstance().unmarshall("{ \"impactedInstance\" : " + kpiProp.getValue().replace("//'", "\"") + " }", GJaxbImpactedInstance.class);
                                        // The impacted instance id becomes the key, so several
                                        // potentialities that hit the same task share one inner
                                        // map.
                                        taskId = impactedInstance.getInstance().getId();
                                        Map<String, List<GJaxbImpact>> impactsValueByIndicators = impactsValueByIndicatorsByTaskId.get(taskId);
                                        if (impactsValueByIndicators == null) {
                                            impactsValueByIndicators = new HashMap<>();
                                            impactsValueByIndicatorsByTaskId.put(taskId, impactsValueByIndicators);
                                        }

                                        // Impacts are grouped by property name, and impacts on the
                                        // same task and property are all kept in one list.
                                        for (GJaxbImpact iv : impactedInstance.getImpact()) {
                                            if (!impactsValueByIndicators.containsKey(iv.getPropertyName())) {
                                                impactsValueByIndicators.put(iv.getPropertyName(), new ArrayList<GJaxbImpact>());
                                            }
                                            // These impacts are the unmarshalled objects
                                            // themselves and are added without copying.
                                            impactsValueByIndicators.get(iv.getPropertyName()).add(iv);
                                        }
                                    }
                                }
                            }


                        // Preventive and corrective strategy names are merged into one list for
                        // this potentiality.
                        List<String> strategies = new ArrayList<>();
                        if (ParametersUtil.getParameterByName(request.getParameter(), "preventiveStrategies") != null) {
                            String preventiveStrategiesString = ParametersUtil.getParameterByName(request.getParameter(), "preventiveStrategies").getValue();
                            strategies.addAll(Arrays.asList(preventiveStrategiesString.trim().replace("\'", "").replace("\"", "").replace("[", "").replace("]", "").split(",")));
                        }

                        if (ParametersUtil.getParameterByName(request.getParameter(), "correctiveStrategies") != null) {
                            String correctiveStrategiesString = ParametersUtil.getParameterByName(request.getParameter(), "correctiveStrategies").getValue();
                            strategies.addAll(Arrays.asList(correctiveStrategiesString.trim().replace("\'", "").replace("\"", "").replace("[", "").replace("]", "").split(",")));
                        }

                        List<GJaxbNode> associatedProceduresNode = new ArrayList<>();
                        // Objectives are the sources of incoming "Concerns" edges, and procedures
                        // are the targets of those objectives' outgoing "Treated_By" edges.
                        List<GJaxbEdge> concernEdges = manager.findInputEdgesOfNode(potentialityModel).stream().filter(e -> e.getType().equals(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Concerns"))).collect(Collectors.toList());
                        for (GJaxbEdge concerns : concernEdges) {
                            GJaxbNode objective = concerns.getSource();
                            List<GJaxbEdge> treatedBys = manager.findOutputEdgesOfNode(objective).stream().filter(e -> e.getType().equals(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Treated_By"))).collect(Collectors.toList());
                            for (GJaxbEdge treatedBy : treatedBys) {
                                GJaxbNode procedure = treatedBy.getTarget();
                                // A procedure reached through two objectives is added twice, and
                                // its reduced impacts are then added twice as well.
                                associatedProceduresNode.add(procedure);
                            }
                        }

                        // Keeps only the procedures whose trimmed name was requested; a name
                        // listed twice adds the procedure twice.
                        List<GJaxbNode> findProceduresForRisk = new ArrayList<>();
                        for (GJaxbNode strategy : associatedProceduresNode) {
                            String strategyName = GenericModelHelper.findProperty("name", strategy.getProperty()).getValue();
                            for (String strategyActivate : strategies) {
                                if (strategyName.trim().equals(strategyActivate.trim())) {
                                    findProceduresForRisk.add(strategy);
                                }
                            }
                        }

                        // When no requested procedure treats this potentiality, only its own
                        // impacts are recorded.
                        if (!findProceduresForRisk.isEmpty()) {

                            for (GJaxbNode procedure : findProceduresForRisk) {


                                for (GJaxbNode.BrokenEdges.BrokenEdge beRI : procedure.getBrokenEdges().getBrokenEdge()) {
                                    // Only "Reduced_Impacts" broken edges are read, with the same
                                    // kpi checks and JSON wrapping as the Impacts edges above.
                                    if (beRI.getEdge().getType().equals(new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Reduced_Impacts"))) {
                                        GJaxbProperty kpiPropRI = GenericModelHelper.findProperty("kpi", beRI.getEdge().getProperty());
                                        String reducedTaskId;

                                        // add its list of associated instances
                                        if (kpiPropRI != null && !kpiPropRI.getValue().trim().isEmpty() && !"[]".equals(kpiPropRI.getValue().trim())) {

                                            GJaxbImpactedInstance reducedImpactedInstance = JSONJAXBContext.getInstance().unmarshall("{ \"impactedInstance\" : " + kpiPropRI.getValue().replace("//'", "\"") + " }", GJaxbImpactedInstance.class);
                                            reducedTaskId = reducedImpactedInstance.getInstance().getId();
                                            // Reduced impacts join the same per-task, per-property
                                            // lists as the risk impacts, so consumers receive both
                                            // together.
                                            Map<String, List<GJaxbImpact>> impactsValueByIndicators = impactsValueByIndicatorsByTaskId.get(reducedTaskId);
                                            if (impactsValueByIndicators == null) {
                                                impactsValueByIndicators = new HashMap<>();
                                                impactsValueByIndicatorsByTaskId.put(reducedTaskId, impactsValueByIndicators);
                                            }

                                            for (GJaxbImpact riv : reducedImpactedInstance.getImpact()) {
                                                if (!impactsValueByIndicators.containsKey(riv.getPropertyName())) {
                                                    impactsValueByIndicators.put(riv.getPropertyName(), new ArrayList<GJaxbImpact>());
                                                }
                                                // Each reduced impact is cloned before it is stored.
                                                GJaxbImpact impact = GenericModelHelper.clone(riv, GJaxbImpact.class);
                                                impactsValueByIndicators.get(riv.getPropertyName()).add(impact);
                                            }
                                        }
                                    }
                                }

                            }
                        } // noting to do in this case
                        }

                    }
                }
            }

        }

        // Keys are task ids and inner keys are impacted property names; every list has at least
        // one entry.
        return impactsValueByIndicatorsByTaskId;

    }


    /**
     * Resolves one number from an indicator value. A range strategy, when present, chooses it.
     * Otherwise a precise theoretical value is used, or a single range whose min equals its max,
     * so a range from 3 to 3 gives 3. A wider range, such as 2 to 5, without a strategy throws.
     */
    public static Float getSimulatedValue(GJaxbIndicatorValueType value, AbstractIndicatorRangeStrategyPlugin rangeStrategy) throws Exception {
        Float res = null;
        if (rangeStrategy != null) {
            res = rangeStrategy.findValidTheoricalValue(value);
        } else {
            if (value.getTheoricValue().isSetPrecise()) {
                res = value.getTheoricValue().getPrecise();
            } else {
                if (value.getTheoricValue().isSetRanges() && value.getTheoricValue().getRanges().size() == 1 && value.getTheoricValue().getRanges().get(0).getMin().equals(value.getTheoricValue().getRanges().get(0).getMax())) {
                    res = value.getTheoricValue().getRanges().get(0).getMin();
                } else {
                    throw new Exception("Range value and no range strategy defined !!!");
                }
            }
        }
        return res;
    }

    /***
     * Find the range strategy and caches it into the execution context to avoid recalculation
     */
    public static AbstractIndicatorRangeStrategyPlugin findRangeStrategy(GJaxbRunSync request, Execution execution) throws Exception {
        // The context key "rangeStrategy" caches the result for the whole execution.
        AbstractIndicatorRangeStrategyPlugin rangeStrategy = (AbstractIndicatorRangeStrategyPlugin) execution.getContext().get("rangeStrategy");
        // Checking containsKey means that a cached null, from a missing or unknown
        // "rangeStrategyName", is also kept, so the plugin manager is built at most once per
        // execution.
        if (!execution.getContext().containsKey("rangeStrategy") && rangeStrategy == null) {
            IndicatorsRangeStrategyPluginManager indicatorsRangeStrategy = new IndicatorsRangeStrategyPluginManager();
            GJaxbParameter rangeStrategySelectedParam = ParametersUtil.getParameterByName(request.getParameter(), "rangeStrategyName");
            if (rangeStrategySelectedParam != null) {
                // A name not registered with the plugin manager yields null, which makes
                // getSimulatedValue fall back to precise or degenerate ranges.
                rangeStrategy = indicatorsRangeStrategy.getRangeStrategies().get(rangeStrategySelectedParam.getValue());
            }
            // We stock the range strategy into the execution context
            execution.getContext().put("rangeStrategy", rangeStrategy);
        }
        return rangeStrategy;
    }

    /**
     * The risk model is read both by the impact mapping at start and by the probability
     * computation at end, whenever the "potentialities" parameter is present.
     */
    public void setRiskModel(GJaxbGenericModel riskModel) {
        this.riskModel = riskModel;
    }

    public GJaxbGenericModel getRiskModel() {
        return this.riskModel;
    }

    /**
     * The function and resource models are only stored and returned by this class.
     */
    public GJaxbGenericModel getFunctionModel() {
        return functionModel;
    }

    public void setFunctionModel(GJaxbGenericModel functionModel) {
        this.functionModel = functionModel;
    }

    public GJaxbGenericModel getResourceModel() {
        return resourceModel;
    }

    public void setResourceModel(GJaxbGenericModel resourceModel) {
        this.resourceModel = resourceModel;
    }

    public GJaxbGenericModel getProjectModel() {
        return projectModel;
    }

    /**
     * Must be set before a SIMULATION start, since executeOnStarted reads its node list
     * unconditionally.
     */
    public void setProjectModel(GJaxbGenericModel projectModel) {
        this.projectModel = projectModel;
    }

    /**
     * Null before executeOnStarted and also when the project model has no nodes.
     */
    @Override
    public IndicatorManager getIndicatorManager() {
        return indicatorManager;
    }

	/**
	 * Null until executeOnStarted has run in SIMULATION mode; after that it is never null, though
	 * it can be empty.
	 */
	@Override
	public Map<String, Map<String, List<GJaxbImpact>>> getRiskImpactsOnTasks() {
		return riskImpactsOnTasks;
	}

}
