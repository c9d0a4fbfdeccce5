package com.torrotro.deployit.plugin.generic.step;

import com.torrotro.deployit.plugin.api.execution.ExecutionContext;
import com.torrotro.deployit.plugin.api.execution.Step;
import com.torrotro.deployit.plugin.overthere.HostContainer;
import com.torrotro.overthere.OperatingSystemFamily;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.ProcessOutputHandler;

import java.util.Map;

/**
 * Runs one script on the container's host: the OS-specific template of scriptPath is rendered with the vars (the
 * files it refers to are uploaded), uploaded to the working directory and run there. Output lines go to the log,
 * error lines as errors; the step succeeds when the script exits with 0.
 */
public abstract class BaseExecutionStep<C extends ExecutionContext> extends BaseStep<C> {

    private String scriptPath;
    private Map<String, Object> vars;

    protected BaseExecutionStep(String scriptPath, HostContainer container, Map<String, Object> vars, String description) {
        super(description, container);
        this.scriptPath = scriptPath;
        this.vars = vars;
    }

    @Override
    protected Step.Result doExecute() throws Exception {
        String script = evaluateTemplate(resolveOsSpecificTemplate(scriptPath), vars);
        OperatingSystemFamily os = getContainer().getHost().getOs();
        String fileName = substringAfterLast(scriptPath, '/', scriptPath);
        if (substringAfterLast(fileName, '.') == null) {
            fileName = fileName + os.getScriptExtension();
        }
        OverthereFile uploaded = uploadToWorkingDirectory(script, fileName);
        String[] command = os == OperatingSystemFamily.WINDOWS ? new String[] {"cmd", "/c", uploaded.getPath()} : new String[] {"sh", uploaded.getPath()};
        int exitCode = getRemoteConnection().execute(new ProcessOutputHandler() {
            @Override
            public void handleOutputLine(String line) {
                getCtx().logOutput(line);
            }

            @Override
            public void handleErrorLine(String line) {
                getCtx().logError(line);
            }
        }, getRemoteWorkingDirectory(), command);
        if (exitCode != 0) {
            getCtx().logError("Script " + fileName + " exited with code " + exitCode);
            return Step.Result.FAIL;
        }
        return Step.Result.SUCCESS;
    }
}
