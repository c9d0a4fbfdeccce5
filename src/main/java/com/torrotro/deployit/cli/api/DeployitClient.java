/*
 * Gives CLI scripts one object that reaches the server's comparison, control, inspection, package,
 * repository, server and task services, with most methods forwarding a single call to one of them.
 * The services are taken from a ProxiesInstance at construction and held in final fields. Task
 * methods build on one another: executeControlTask and discover create a task, then
 * startTaskAndWait starts it, polls its state every second until it ends, and archives it when it
 * reached EXECUTED. discover then checks the state once more before reading the discovery results,
 * and skipSteps turns 1-based step numbers into separate skip and unskip calls according to each
 * step's current state. Importing, describing and printing go through helper classes instead of
 * the services.
 */
package com.torrotro.deployit.cli.api;

import com.google.common.collect.Lists;
import com.torrotro.deployit.cli.CliObject;
import com.torrotro.deployit.cli.api.internal.DescriptorHelper;
import com.torrotro.deployit.cli.api.internal.ImportHelper;
import com.torrotro.deployit.cli.api.internal.PrintHelper;
import com.torrotro.deployit.cli.api.legacy.TaskInfo;
import com.torrotro.deployit.cli.help.ClassHelp;
import com.torrotro.deployit.cli.help.MethodHelp;
import com.torrotro.deployit.cli.help.ParameterHelp;
import com.torrotro.deployit.core.api.InternalComparisonProxy;
import com.torrotro.deployit.core.api.dto.Comparison;
import com.torrotro.deployit.engine.api.ControlService;
import com.torrotro.deployit.engine.api.InspectionService;
import com.torrotro.deployit.engine.api.PackageService;
import com.torrotro.deployit.engine.api.RepositoryService;
import com.torrotro.deployit.engine.api.ServerService;
import com.torrotro.deployit.engine.api.TaskService;
import com.torrotro.deployit.engine.api.dto.Control;
import com.torrotro.deployit.engine.api.dto.ServerInfo;
import com.torrotro.deployit.engine.api.execution.StepExecutionState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskState;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Registered in the script engine under "deployit". Cli creates it through the ProxiesInstance
 * constructor.
 */
@CliObject(name = "deployit")
@ClassHelp(description = "The main gateway to interfacing with Deployit.")
public class DeployitClient extends DocumentedObject {

	/**
	 * Set once in a constructor and never reassigned, so a script works with the same proxies for
	 * the whole life of this object.
	 */
	private final InternalComparisonProxy comparisonService;
	private final ControlService controlService;
	private final InspectionService inspectionService;
	private final PackageService packageService;
	private final RepositoryService repositoryService;
	private final ServerService serverService;
	/**
	 * Used by most methods here: starting, stopping, aborting, cancelling, skipping, assigning,
	 * archiving and listing tasks all go through this service.
	 */
	private final TaskService taskService;

	/**
	 * Leaves every service null, so any method that calls a service on such an instance throws
	 * NullPointerException.
	 */
	public DeployitClient() {
		comparisonService = null;
		controlService = null;
		inspectionService = null;
		packageService = null;
		repositoryService = null;
		serverService = null;
		taskService = null;
	}

	/**
	 * Each field gets the matching proxy even where the getter name differs from the service type,
	 * for example getDiscovery for the inspection service and getTaskRegistry for the task
	 * service.
	 */
	public DeployitClient(ProxiesInstance proxies) {
		comparisonService = proxies.getComparison();
		controlService = proxies.getControlTask();
		inspectionService = proxies.getDiscovery();
		packageService = proxies.getImportablePackage();
		repositoryService = proxies.getRepository();
		taskService = proxies.getTaskRegistry();
		serverService = proxies.getServer();
	}

	@MethodHelp(description = "Import a package located on the server or local file system.", parameters = { @ParameterHelp(name = "importablePackage", description = "This is either:\n"
			+ "\t- The name of the importable package on the server\n"
			+ "\t- The absolute path to a local importable package.") })
	public ConfigurationItem importPackage(String importablePackageName) {
		// Goes through ImportHelper rather than the package service held by this object.
		return new ImportHelper().doImport("/deployit", importablePackageName);
	}

	@MethodHelp(description = "List all importable packages on the server.")
	public List<String> listImportablePackages() {
		// Returns the server's list unchanged; these are the names importPackage accepts for
		// packages on the server.
		return packageService.list();
	}

	@MethodHelp(description = "Gracefully stop an active deployment task", parameters = { @ParameterHelp(name = "taskId", description = "The id of the task.") })
	public void stopTask(String taskId) {
		taskService.stop(taskId);
	}

    @MethodHelp(description = "Start a deployment task", parameters = { @ParameterHelp(name = "taskId", description = "The id of the task.") })
    public void startTask(String taskId) {
        taskService.start(taskId);
    }

    /**
     * Polls once per second until the task is EXECUTED, STOPPED, CANCELLED or DONE. There is no
     * timeout, so any other state keeps the caller waiting. An interrupt only restores the flag; polling
     * continues.
     */
    @MethodHelp(description = "Start a deployment task and wait for it to finish", parameters = { @ParameterHelp(name = "taskId", description = "The id of the task.") })
    public void startTaskAndWait(String taskId) {
        startTask(taskId);

        boolean done = false;
        // Declared outside the loop so the final state can be checked after polling; the loop body
        // runs at least once, so it is never null after the loop.
        TaskState ti = null;
        while (!done) {
            ti = taskService.getTask(taskId);
            TaskExecutionState st = ti.getState();

            // Any state other than these four leaves done false and leads to another poll after
            // the sleep.
            if (st == TaskExecutionState.EXECUTED
                    || st == TaskExecutionState.STOPPED || st == TaskExecutionState.CANCELLED || st == TaskExecutionState.DONE) {
                done = true;
            }

            // The sleep also runs after the poll that saw the end state, so the method returns
            // about one second after the task finishes.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // With the flag set again, the next Thread.sleep throws at once, so after an
                // interrupt the loop keeps polling without pausing.
                Thread.currentThread().interrupt();
            }
        }

        // Only a successfully executed task is archived. A stopped task stays on the server, where
        // it can still be started or cancelled.
        if (ti.getState() == TaskExecutionState.EXECUTED) {
            taskService.archive(taskId);
        }
    }

    @MethodHelp(description = "Abort an active deployment task", parameters = { @ParameterHelp(name = "taskId", description = "The id of the task.") })
	public void abortTask(String taskId) {
		taskService.abort(taskId);
	}

	@MethodHelp(description = "Cancel a stopped deployment task", parameters = { @ParameterHelp(name = "taskId", description = "The id of the task.") })
	public void cancelTask(String taskId) {
		taskService.cancel(taskId);
	}

	/**
	 * @param stepIds
	 *            - these have to be 1 based.
	 */
	public void skipSteps(String taskId, List<Integer> stepIds) {
		// Null or empty input returns before the task is fetched, so the server is not contacted
		// at all.
		if (stepIds == null || stepIds.size() == 0) {
			return;
		}

		// The step states are fetched once, and every requested id is checked against this single
		// snapshot.
		TaskWithSteps steps = taskService.getSteps(taskId);
		List<Integer> skip = new ArrayList<Integer>();
		List<Integer> unskip = new ArrayList<Integer>();

		for (Integer stepId : stepIds) {
			// Ids are 1-based, so id 1 reads index 0, and an id outside 1 to the step count reads
			// outside the list before any skip or unskip is sent.
			StepExecutionState state = steps.getSteps().get(stepId - 1).getState();
			// Example: ids [1, 3] with step 1 PENDING and step 3 SKIP send skip [1] and then
			// unskip [3]; a step in any other state goes into neither list, and a repeated id is
			// added twice.
			if (state == StepExecutionState.PENDING || state == StepExecutionState.FAILED) {
				skip.add(stepId);
			} else if (state == StepExecutionState.SKIP) {
				unskip.add(stepId);
			}
		}

		// Empty lists are not sent, so nothing is called on the server when no step matches.
		if (!skip.isEmpty()) {
			taskService.skip(taskId, skip);
		}

		if (!unskip.isEmpty()) {
			taskService.unskip(taskId, unskip);
		}
	}

	@MethodHelp(description = "(Un)skip steps of the task.\n"
			+ "- If a step is in the PENDING or FAILED state, it will be SKIPPED.\n"
			+ "- If a step is in the SKIPPED state it will be PENDING. ", parameters = { @ParameterHelp(name = "taskId", description = "The id of the task"),
			@ParameterHelp(name = "stepIds", description = "The ids of the steps to skip or unskip") })
	public void skipSteps(String taskId, Integer[] stepIds) {
		// Array overload for callers that pass an array: null returns at once, and an empty array
		// is stopped by the empty check in the list overload.
		if (stepIds == null) {
			return;
		}
		skipSteps(taskId, Lists.newArrayList(stepIds));
	}

	@MethodHelp(description = "Assign a pending task to another principal", parameters = { @ParameterHelp(name = "taskId", description = "The id of the task."),
			@ParameterHelp(name = "owner", description = "The new task owner.") })
	public void assignTask(String taskId, String owner) {
		taskService.assign(taskId, owner);
	}

	@MethodHelp(description = "Creates a task to discover middleware starting with given CI. "
			+ "Refer to plugin configuration item documentation to see which fields are required "
			+ "for discover.", parameters = @ParameterHelp(name = "ci", description = "The configuration item with all required discovery fields filled in."))
	public String createDiscoveryTask(final ConfigurationItem ci) {
		// Only creates the task; it is not started here. discover starts it and waits.
		return inspectionService.createTask(inspectionService.prepare(ci));
	}

	@MethodHelp(description = "Returns results for the already executed discovery task.", parameters = @ParameterHelp(name = "taskId", description = "Id of the executed discovery task."))
	public List<ConfigurationItem> retrieveDiscoveryResults(String taskId) {
		// Takes the id of a finished discovery task; discover calls this only after the task has
		// reached DONE.
		return inspectionService.retrieveInspectionResults(taskId);
	}

	@MethodHelp(description = "Execute the control task on the provided configuration item. "
			+ "If the control tasks executes successfully, no output is shown. " + "In the case of an error, log output is shown.", parameters = {
			@ParameterHelp(name = "taskName", description = "The control task name eg. \"start\""), @ParameterHelp(name = "ci", description = "The configuration item to execute the control task on") })
	public void executeControlTask(String taskName, ConfigurationItem ci) {
		// Only the CI id is sent. This call blocks until the task is executed or stopped, and an
		// executed task is archived.
		Control control = controlService.prepare(taskName, ci.getId());
		// The id returned here is the task that startTaskAndWait starts and polls.
		String task = controlService.createTask(control);
		
		startTaskAndWait(task);
	}

	@MethodHelp(description = "Describe the CI class, with all the values it takes.", parameters = @ParameterHelp(name = "shortName", description = "The (Short) name of the CI eg. \"Host\", \"WasDataSource\", etc"))
	public void describe(String typeName) {
		// Static helper call that uses none of the services held by this object.
		DescriptorHelper.describe(typeName);
	}

	@MethodHelp(description = "Print a tree-view of a CI", parameters = @ParameterHelp(name = "ci", description = "The CI to print"))
	public void print(ConfigurationItem ci) {
		// Hands the repository service to the shared PrintHelper instance together with the CI.
		PrintHelper.getInstance().printCi(ci, repositoryService);
	}

	/**
	 * Print a collection of CIs.
	 */
	public void print(Collection<ConfigurationItem> cis) {
		// Same helper as the single-CI overload, given the whole collection in one call.
		PrintHelper.getInstance().printCis(cis, repositoryService);
	}

	public Comparison compare(final String reference, final List<String> ids) {
		return comparisonService.compare(reference, ids);
	}

	@MethodHelp(description = "Retrieve Deployit server information")
	public ServerInfo info() {
		return serverService.getInfo();
	}

	@MethodHelp(description = "Run the Deployit server garbage collector")
	public void runGarbageCollector() {
		serverService.gc();
	}

	@MethodHelp(description = "Shutdown the Deployit server")
	public void shutdown() {
		serverService.shutdown();
	}

	@MethodHelp(description = "Retrieve the task information for a (running) deployment task.", parameters = { @ParameterHelp(name = "taskId", description = "The id of the task.") }, returns = "The metadata associated with the task")
	public TaskInfo retrieveTaskInfo(String taskId) {
		// Wraps the raw task state in a TaskInfo; discover reads the state back out of it through
		// getTaskState.
		return new TaskInfo(taskService.getTask(taskId));
	}

	@MethodHelp(description = "List unfinished tasks for the current user.")
	public List<TaskInfo> listUnfinishedTasks() {
		// Only the current user's tasks; TaskInfo.asList wraps each state the same way
		// retrieveTaskInfo wraps a single one.
		List<TaskState> tasks = taskService.getMyCurrentTasks();
		return TaskInfo.asList(tasks);
	}

	@MethodHelp(description = "List all unfinished tasks registered in the server. Requires administrative permission.")
	public List<TaskInfo> listAllUnfinishedTasks() {
		// Same wrapping as listUnfinishedTasks, but over every current task on the server.
		List<TaskState> tasks = taskService.getAllCurrentTasks();
		return TaskInfo.asList(tasks);
	}

	@MethodHelp(description = "!Deprecated! Discover middleware associated with the specified discoverable configuration item. "
			+ "Refer to plugin configuration item documentation to see which fields are required "
			+ "for discover.", parameters = @ParameterHelp(name = "ci", description = "The configuration item with all required discovery fields filled in"), returns = "RepositoryObjects containing all discovered middleware associated with the specified discoverable ci")
	public List<ConfigurationItem> discover(final ConfigurationItem ci) {
		// Blocks until the task ends. Any end state other than DONE (executed and archived) cancels the task and
		// throws IllegalStateException; otherwise the results are read after the task has been
		// archived.
		String task = createDiscoveryTask(ci);

		startTaskAndWait(task);

		// startTaskAndWait returns on EXECUTED, STOPPED, CANCELLED or DONE, and this check lets
		// only DONE through to the results.
		if (!retrieveTaskInfo(task).getTaskState().getState().equals(TaskExecutionState.DONE)) {
			taskService.cancel(task);
			throw new IllegalStateException("Inspection task can not be finished.");
		}
		return retrieveDiscoveryResults(task);
	}
}
