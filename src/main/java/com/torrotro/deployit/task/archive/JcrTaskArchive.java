/*
 * Stores finished tasks in a JCR repository under the root node "tasks" and reads them back as
 * ArchivedTask objects. Deployment tasks (rollback, initial, upgrade, undeploy) go to
 * tasks/<encoded environment>/<application>/<version>/<task id>, and other tasks go to
 * tasks/<taskType>/<task id>. Each task node gets the deployit:task mixin, the task's properties
 * and child nodes step1..stepN. Reads either resolve a four-part path directly or run a query from
 * JcrArchivedTaskSearchQueryBuilder, then turn each row's "task" node back into an ArchivedTask,
 * with or without steps. All repository access runs inside JcrTemplate callbacks, and writes are
 * saved with session.save() at the end of their callback.
 */
package com.torrotro.deployit.task.archive;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.engine.api.execution.StepExecutionState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;
import com.torrotro.deployit.engine.tasker.Archive;
import com.torrotro.deployit.engine.tasker.TaskNotFoundException;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.jcr.grouping.GroupBy;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.TaskType;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;
import javax.jcr.query.RowIterator;
import javax.jcr.query.qom.QueryObjectModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkState;
import static com.torrotro.deployit.jcr.JcrUtils.getDate;
import static com.torrotro.deployit.jcr.JcrUtils.getIntegerProperty;
import static com.torrotro.deployit.jcr.JcrUtils.getOptionalProperty;
import static com.torrotro.deployit.jcr.JcrUtils.getOrCreateChild;
import static com.torrotro.deployit.jcr.JcrUtils.getProperty;

/**
 * The Deployment Task Archive, uses JCR storage.
 */
@Component
public class JcrTaskArchive implements Archive {

    /**
     * Prefix removed from environment ids before they become node names, and added back when they
     * are read, so stored names never start with it.
     */
    public static final String ENVIRONMENTS_ROOT = "Environments/";

	/**
	 * Property names written by fillTaskNode and read by toTaskWithoutSteps and toStep; changing a
	 * value means nodes already stored are no longer found under the new name.
	 */
	static final String STATE = "state";
    static final String START_DATE = "startDate";
    static final String COMPLETION_DATE = "completionDate";
    static final String LAST_MODIFICATION_DATE = "lastModificationDate";
    static final String NR_OF_STEPS = "nrOfSteps";
    static final String CURRENT_STEP_NR = "currentStepNr";
    static final String OWNING_USER = "ownerUser";
    static final String FAILURE_COUNT = "failureCount";
    static final String LOG = "log";
    static final String DESCRIPTION = "description";
    static final String APPLICATION = "application";
    static final String VERSION = "version";
    static final String ENVIRONMENT_NAME = "environment";
    static final String ENVIRONMENT_ID = "environment_id";
    static final String DEPLOYMENT_TYPE = "deploymentType";
    private final JcrTemplate jcrTemplate;

    /**
     * Needs at least three slashes; because the first group is greedy, it takes everything up to
     * the third-last slash, so "Environments/Dev/Sub/app/1.0/abc" gives "Environments/Dev/Sub",
     * "app", "1.0" and "abc", while a bare uuid with no slashes does not match.
     */
    private static final Pattern qualifiedTaskIdPattern = Pattern.compile("^(.*)/(.*)/(.*)/(.*)$");

    /**
     * Children of the tasks root that are not environments; getAllEnvironments compares names
     * after decodeEnvironmentId has added the prefix, so each entry carries the prefix too.
     */
    private final Set<String> EXCLUDE_SPECIAL_ENV_TASK_NAMES = Sets.newHashSet(ENVIRONMENTS_ROOT + TaskType.INSPECTION, ENVIRONMENTS_ROOT + TaskType.CONTROL, ENVIRONMENTS_ROOT + "rep:policy");

    @Autowired
    public JcrTaskArchive(JcrTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }

    /**
     * Dispatch depends on the taskType metadata; a missing or unknown value makes TaskType.valueOf
     * throw before anything is written.
     */
    @Override
    public void archive(final TaskWithSteps task) {
        if (isDeploymentTask(task)) {
            saveDeploymentTask(task);
        } else {
            saveTask(task);
        }
    }

    /**
     * The node, its properties and all step nodes are created before session.save(), so an
     * exception while filling leaves nothing saved by this callback.
     */
    private void saveTask(final TaskWithSteps task) {
        jcrTemplate.execute(new JcrCallback<String>() {
            @Override
            public String doInJcr(Session session) throws RepositoryException {
                Node jcrTaskNode = createTaskNode(task, getTasksRootNode(session));
                fillTaskNode(jcrTaskNode, task);
                session.save();
                return null;
            }
        });
    }

    private void saveDeploymentTask(final TaskWithSteps task) {
        // Runs before the repository is touched, so missing metadata fails with
        // IllegalStateException and no environment, application or version nodes are created.
        checkDeploymentTask(task);
        
        jcrTemplate.execute(new JcrCallback<String>() {
            @Override
            public String doInJcr(Session session) throws RepositoryException {
                Node jcrTaskNode = createDeploymentTaskNode(task, getTasksRootNode(session));
                fillDeploymentTaskNode(jcrTaskNode, task);
                session.save();
                return null;
            }
        });
    }

    /**
     * Non-deployment tasks are grouped under one child per taskType value, created on first use.
     */
    private static Node createTaskNode(TaskWithSteps task, Node tasksRootNode) throws RepositoryException {
        Node taskType = getOrCreateChild(tasksRootNode, task.getMetadata().get("taskType"));
        Node node = taskType.addNode(task.getId());
        node.addMixin("deployit:task");
        return node;
    }

    /**
     * With environment_id "Environments/Dev/Sub", application "app" and version "1.0", the task
     * lands at tasks/Dev$#Sub/app/1.0/<task id>.
     */
    private static Node createDeploymentTaskNode(TaskWithSteps task, Node tasksRootNode) throws RepositoryException {
        Node envNode = getOrCreateChild(tasksRootNode, encodeEnvironmentId(task.getMetadata().get(ENVIRONMENT_ID)));
        Node appNode = getOrCreateChild(envNode, task.getMetadata().get(APPLICATION));
        Node verNode = getOrCreateChild(appNode, task.getMetadata().get(VERSION));
        Node node = verNode.addNode(task.getId());
        node.addMixin("deployit:task");
        return node;
    }

    /**
     * Each of the four metadata values must be non-null and non-empty; checkState throws
     * IllegalStateException with the given message otherwise.
     */
    private static void checkDeploymentTask(TaskWithSteps task) {
        checkState(!Strings.nullToEmpty(task.getMetadata().get(APPLICATION)).isEmpty(), "applicationName in deployment task must be set");
        checkState(!Strings.nullToEmpty(task.getMetadata().get(VERSION)).isEmpty(), "applicationVersion in deployment task must be set");
        checkState(!Strings.nullToEmpty(task.getMetadata().get(ENVIRONMENT_NAME)).isEmpty(), "environment in deployment task must be set");
        checkState(!Strings.nullToEmpty(task.getMetadata().get(ENVIRONMENT_ID)).isEmpty(), "environment_id in deployment task must be set");
    }

    /**
     * Strips one leading prefix and replaces the remaining slashes so the id fits in one node
     * name: "Environments/Dev/Sub" becomes "Dev$#Sub"; the id must not be null.
     */
    static String encodeEnvironmentId(String id){
        if(id.startsWith(ENVIRONMENTS_ROOT)){
            id = id.substring(ENVIRONMENTS_ROOT.length());
        }
        return id.replace("/", "$#");
    }

    /**
     * Reverses encodeEnvironmentId: "Dev$#Sub" becomes "Dev/Sub" and then "Environments/Dev/Sub",
     * while an id that already has the prefix keeps it unchanged.
     */
    static String decodeEnvironmentId(String id){
        id = id.replace("$#", "/");
        if(!id.startsWith(ENVIRONMENTS_ROOT)) {
            return ENVIRONMENTS_ROOT + id;
        }
        return id;
    }

    private static void fillDeploymentTaskNode(Node taskNode, TaskWithSteps task) throws RepositoryException {
        fillTaskNode(taskNode, task);
        taskNode.setProperty(APPLICATION, task.getMetadata().get(APPLICATION));
        taskNode.setProperty(VERSION, task.getMetadata().get(VERSION));
        taskNode.setProperty(ENVIRONMENT_NAME, task.getMetadata().get(ENVIRONMENT_NAME));
        // Stored encoded, which is the form toTaskWithoutSteps passes to decodeEnvironmentId on
        // read.
        taskNode.setProperty(ENVIRONMENT_ID, encodeEnvironmentId(task.getMetadata().get(ENVIRONMENT_ID)));
    }
    
    private static void fillTaskNode(Node taskNode, TaskWithSteps task) throws RepositoryException {
        // The id is also kept as a property because toTaskWithoutSteps and getTaskIds read it from
        // "$id", not from the node name.
        taskNode.setProperty("$id", task.getId());

        taskNode.setProperty(STATE, task.getState().name());
        // Under the JCR API, setting a property to null removes it, so a task without dates simply
        // has no date properties.
        taskNode.setProperty(START_DATE, task.getStartDate() == null ? null : task.getStartDate().toGregorianCalendar());
        taskNode.setProperty(COMPLETION_DATE, task.getCompletionDate() == null ? null : task.getCompletionDate().toGregorianCalendar());
        taskNode.setProperty(CURRENT_STEP_NR, task.getCurrentStepNr());
        taskNode.setProperty(NR_OF_STEPS, task.getNrSteps());
        taskNode.setProperty(OWNING_USER, task.getOwner());
        taskNode.setProperty(FAILURE_COUNT, task.getFailureCount());
        taskNode.setProperty(DESCRIPTION, task.getDescription());
        
        // The taskType metadata is stored under "deploymentType" for every task, not just
        // deployments, and toTaskWithoutSteps puts it back under "taskType".
        taskNode.setProperty(DEPLOYMENT_TYPE, task.getMetadata().get("taskType"));
        
		// Steps are numbered from 1 in list order; getSteps reads step1..stepN using NR_OF_STEPS,
		// so that count must match the number of steps written here.
		int nr = 1;
        for (StepState step : task.getSteps()) {
            Node stepNode = taskNode.addNode("step" + (nr++));
            stepNode.setProperty(DESCRIPTION, step.getDescription());
            stepNode.setProperty(STATE, step.getState().name());
            stepNode.setProperty(START_DATE, step.getStartDate() == null ? null : step.getStartDate().toGregorianCalendar());
            stepNode.setProperty(COMPLETION_DATE, step.getCompletionDate() == null ? null : step.getCompletionDate().toGregorianCalendar());
            stepNode.setProperty(FAILURE_COUNT, step.getFailureCount());
            stepNode.setProperty(LOG, step.getLog());
        }
    }

    /**
     * Used both on write and on read; TaskType.valueOf throws if the taskType metadata is null or
     * not an enum name.
     */
    private static boolean isDeploymentTask(TaskWithSteps task) {
        return EnumSet.of(TaskType.ROLLBACK, TaskType.INITIAL, TaskType.UPGRADE, TaskType.UNDEPLOY).contains(TaskType.valueOf(task.getMetadata().get("taskType"))) ;
    }


    public TaskWithSteps getTask(String taskId) {
        // a fully qualified path is looked up directly, anything else is treated as a task uuid
        Matcher matcher = qualifiedTaskIdPattern.matcher(taskId);
        // Group 1 is encoded, so "Environments/Dev/app/1.0/abc" and "Dev/app/1.0/abc" both resolve
        // to tasks/Dev/app/1.0/abc; the other three groups are used as given.
        if (matcher.matches()) {
            //Group1 = environment
            //Group2 = application
            //Group3 = application version
            //Group4 = task uuid
            String internalId = encodeEnvironmentId(matcher.group(1)) + "/" + matcher.group(2) + "/" + matcher.group(3) + "/" + matcher.group(4);
            return getTaskUsingFullyQualifiedPath(internalId);
        } else {
            return getTaskUsingUuid(taskId);
        }
    }

    /**
     * A missing path (including a missing "tasks" root) and a node without the deployit:task mixin
     * both end as NotFoundException; steps are loaded only after the node is confirmed to be a
     * task.
     */
    private TaskWithSteps getTaskUsingFullyQualifiedPath(final String fullyQualifiedPath) {
        return jcrTemplate.execute(new JcrCallback<ArchivedTask>() {
            @Override
            public ArchivedTask doInJcr(Session session) throws RepositoryException {
                try {
                    Node tasksNode = getTasksRootNode(session);
                    Node taskNode = tasksNode.getNode(fullyQualifiedPath);
                    ArchivedTask task = toTaskWithoutSteps(taskNode);
                    if (task == null) {
                        throw new NotFoundException("Cannot load task " + fullyQualifiedPath + " because that object with that id is not a task");
                    }
                    task.setSteps(getSteps(taskNode));
                    return task;
                } catch (PathNotFoundException exc) {
                    throw new NotFoundException("Cannot load task " + fullyQualifiedPath + " because it does not exist");
                }
            }
        });
    }

    /**
     * Searches by unique id with steps loaded; exactly one hit is returned, no hit gives
     * TaskNotFoundException, and several hits give NotFoundException listing them.
     */
    private TaskWithSteps getTaskUsingUuid(String taskUuid) {
        ArchivedTaskSearchParameters taskSearch = new ArchivedTaskSearchParameters();
        taskSearch.withUniqueId(taskUuid);
        Collection<ArchivedTask> deploymentTaskInfos = searchTasks(taskSearch);
        if (deploymentTaskInfos.size() == 1) {
            return deploymentTaskInfos.iterator().next();
        } else if (deploymentTaskInfos.isEmpty()) {
            throw new TaskNotFoundException("archive", taskUuid);
        } else {
            throw new NotFoundException("Cannot load task " + taskUuid + " because there are multiple tasks with same id. " + deploymentTaskInfos);
        }
    }

    /**
     * Returns null for nodes without the deployit:task mixin; steps are left unset, but the stored
     * step count is still read into nrSteps.
     */
    private static ArchivedTask toTaskWithoutSteps(Node taskNode) throws RepositoryException {
        if (!taskNode.isNodeType("deployit:task")) {
            return null;
        }
        ArchivedTask task = new ArchivedTask();
        task.setId(getProperty(taskNode, "$id"));

        // Must be set before isDeploymentTask below, which reads this metadata entry.
        task.getMetadata().put("taskType", getProperty(taskNode, DEPLOYMENT_TYPE));
        
        task.setState(TaskExecutionState.valueOf(getProperty(taskNode, STATE)));
        task.setStartDate(getDate(taskNode, START_DATE));
        task.setCompletionDate(getDate(taskNode, COMPLETION_DATE));
        task.setOwner(getOptionalProperty(taskNode, OWNING_USER));
        task.setCurrentStepNr(getIntegerProperty(taskNode, CURRENT_STEP_NR));
        task.setFailureCount(getIntegerProperty(taskNode, FAILURE_COUNT));
        task.setNrSteps(getIntegerProperty(taskNode, NR_OF_STEPS));
        task.setDescription(getOptionalProperty(taskNode, DESCRIPTION));
        
        if (isDeploymentTask(task)) {
        	task.getMetadata().put(ENVIRONMENT_NAME, getProperty(taskNode, ENVIRONMENT_NAME));
        	// Nodes without an environment_id property fall back to the environment name, so a
        	// name of "Dev" yields the id "Environments/Dev".
        	if(taskNode.hasProperty(ENVIRONMENT_ID)) {
                task.getMetadata().put(ENVIRONMENT_ID, decodeEnvironmentId(getProperty(taskNode, ENVIRONMENT_ID)));
            } else {
                task.getMetadata().put(ENVIRONMENT_ID, decodeEnvironmentId(getProperty(taskNode, ENVIRONMENT_NAME)));
            }
        	task.getMetadata().put(APPLICATION, getProperty(taskNode, APPLICATION));
        	task.getMetadata().put(VERSION, getProperty(taskNode, VERSION));
        }

        return task;
    }

    /**
     * Reads step1 up to the stored count; a count of 0 gives an empty list, and a missing step
     * node throws PathNotFoundException.
     */
    private static List<StepState> getSteps(Node taskNode) throws RepositoryException {
        int nrOfSteps = getIntegerProperty(taskNode, NR_OF_STEPS);
        List<StepState> steps = Lists.newArrayList();
        for (int nr = 1; nr <= nrOfSteps; nr++) {
            Node stepNode = taskNode.getNode("step" + nr);
            steps.add(toStep(stepNode));
        }
        return steps;
    }

    private static ArchivedStep toStep(Node stepNode) throws RepositoryException {
        ArchivedStep step = new ArchivedStep();
        step.setDescription(getProperty(stepNode, DESCRIPTION));
        step.setState(StepExecutionState.valueOf(getProperty(stepNode, STATE)));
        step.setStartDate(getDate(stepNode, START_DATE));
        step.setCompletionDate(getDate(stepNode, COMPLETION_DATE));
        step.setLog(getProperty(stepNode, LOG));
        step.setFailureCount(getIntegerProperty(stepNode, FAILURE_COUNT));
        return step;
    }

    /**
     * Throws PathNotFoundException if the root has no "tasks" child.
     */
    private static Node getTasksRootNode(Session session) throws RepositoryException {
        return session.getRootNode().getNode("tasks");
    }

    /**
     * Loads each matching task with its steps and collects them into one list before returning.
     */
    @Override
    public Collection<ArchivedTask> searchTasks(final ArchivedTaskSearchParameters params) {
        return searchTasks(params, true);
    }

    @Override
    public Collection<ArchivedTask> searchTasksWithoutLoadingSteps(final ArchivedTaskSearchParameters params) {
        return searchTasks(params, false);
    }

    /**
     * Collects through a TaskCallback, so both list variants share the row mapping and row
     * skipping of mapQueryResultToTasks.
     */
    private List<ArchivedTask> searchTasks(final ArchivedTaskSearchParameters params, final boolean loadSteps) {
        return jcrTemplate.execute(new JcrCallback<List<ArchivedTask>>() {
            @Override
            public List<ArchivedTask> doInJcr(Session session) throws RepositoryException {
                final QueryResult queryResult = executeJcrQuery(session, params);

                final List<ArchivedTask> tasks = Lists.newArrayList();

                mapQueryResultToTasks(queryResult, loadSteps, new TaskCallback() {
                    @Override
                    public void doWithTask(ArchivedTask t) {
                        tasks.add(t);
                    }
                });

                return tasks;
            }
        });
    }

    /**
     * Streams results: the callback runs once per task while the repository session is still open,
     * and nothing is collected.
     */
    public void searchTasks(final ArchivedTaskSearchParameters params, final TaskCallback callback) {
        searchTasks(params, callback, true);
    }

    public void searchTasksWithoutLoadingSteps(final ArchivedTaskSearchParameters params, final TaskCallback callback) {
        searchTasks(params, callback, false);
    }

    /**
     * Always returns null; the Object type only fills the JcrCallback type parameter.
     */
    private Object searchTasks(final ArchivedTaskSearchParameters params, final TaskCallback callback, final boolean loadSteps) {
        return jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                final QueryResult queryResult = executeJcrQuery(session, params);

                mapQueryResultToTasks(queryResult, loadSteps, callback);

                return null;
            }
        });
    }

    /**
     * A new query is built for every call; its rows must expose the selector "task", which every
     * row consumer in this class reads.
     */
    private static QueryResult executeJcrQuery(Session session, ArchivedTaskSearchParameters params) throws RepositoryException {
        QueryManager qm = session.getWorkspace().getQueryManager();
        JcrArchivedTaskSearchQueryBuilder queryBuilder = new JcrArchivedTaskSearchQueryBuilder(qm, session.getValueFactory(), params);
        QueryObjectModel query = queryBuilder.buildQuery();
        return query.execute();
    }

    /**
     * Lists direct children of /tasks as decoded environment ids, so "Dev$#Sub" is reported as
     * "Environments/Dev/Sub", with the excluded names skipped.
     */
    public List<String> getAllEnvironments(){
        return jcrTemplate.execute(new JcrCallback<List<String>>() {
            @Override
            public List<String> doInJcr(Session session) throws RepositoryException {
                List<String> envs = Lists.newArrayList();
                for (final NodeIterator nodes = session.getNode("/tasks").getNodes(); nodes.hasNext(); ) {
                    String envId = decodeEnvironmentId(nodes.nextNode().getName());
                    if (!EXCLUDE_SPECIAL_ENV_TASK_NAMES.contains(envId)){
                        envs.add(envId);
                    }
                }
                return envs;
            }
        });
    }
    
    /**
     * Any row whose node, properties or steps throw RepositoryException is skipped silently, so a
     * bad node shrinks the result instead of failing the search.
     */
    private static void mapQueryResultToTasks(QueryResult result, boolean loadSteps, TaskCallback callback) throws RepositoryException {
        RowIterator iterator = result.getRows();
        while (iterator.hasNext()) {
            try {
                Node taskNode = iterator.nextRow().getNode("task");
                ArchivedTask task = toTaskWithoutSteps(taskNode);
                if (loadSteps) {
                    task.setSteps(getSteps(taskNode));
                }
                callback.doWithTask(task);
            } catch (RepositoryException rre) {
                // ignore rows that cannot be read
            }
        }

    }
    
    /**
     * Runs the query with default search parameters and returns the "$id" of each readable row.
     */
    public List<String> getAllTaskIds() {
        return jcrTemplate.execute(new JcrCallback<List<String>>() {
            @Override
            @SuppressWarnings("unchecked")
            public List<String> doInJcr(Session session) throws RepositoryException {
                final QueryResult queryResult = executeJcrQuery(session, new ArchivedTaskSearchParameters());
                return getTaskIds(queryResult);

            }
        });
    }

    /**
     * Ids come back in query row order; rows that cannot be read are dropped.
     */
    private static List<String> getTaskIds(QueryResult queryResult) throws RepositoryException {
        final List<String> taskIds = Lists.newArrayList();

        RowIterator iterator = queryResult.getRows();
        while (iterator.hasNext()) {
            try {
                Node taskNode = iterator.nextRow().getNode("task");
                taskIds.add(getProperty(taskNode, "$id"));
            } catch (RepositoryException rre) {
                // ignore rows that cannot be read
            }
        }

        return taskIds;
    }

    /**
     * Each row's task, without steps, is handed to groupBy, which builds its own result; unlike
     * mapQueryResultToTasks there is no per-row catch, so one unreadable row ends the whole call.
     */
    public Collection<Map<String, Object>> searchTasksWithoutLoadingSteps(final ArchivedTaskSearchParameters params,
                                                                          final GroupBy groupBy) {
        return (Collection<Map<String, Object>>) jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Collection<Map<String, Object>> doInJcr(Session session) throws RepositoryException {
                QueryResult queryResult = executeJcrQuery(session, params);

                RowIterator iterator = queryResult.getRows();
                while (iterator.hasNext()) {
                    Node taskNode = iterator.nextRow().getNode("task");
                    groupBy.process(toTaskWithoutSteps(taskNode));
                }

                return groupBy.getResult();
            }
        });
    }

    /**
     * Receives each mapped task in query order, called inside the open repository session.
     */
    public interface TaskCallback {
        public void doWithTask(ArchivedTask t);
    }
    
}
