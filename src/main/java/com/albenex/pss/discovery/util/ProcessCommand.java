/*
 * Holds a command line together with the settings ProcessUtils reads when it starts and waits for
 * the process: working directory, description, extra environment variables and join-timeout
 * behaviour. The factories create the object, and the fluent setters plus add and replace adjust
 * it. toStringArray then supplies the argument list to the process builder.
 */
package com.albenex.pss.discovery.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessCommand {
    private static final File CURRENT_FOLDER = new File(".");
    private static final boolean DEBUG_SHOW_ENV = false;
    private List<String> parameters;
    private File workingDir;
    private String description;
    private Map<String, String> environmentVariables;
    /**
     * The default of zero makes ProcessUtils wait without a timeout. Only a positive value starts
     * a join thread.
     */
    private long joinTimeoutMs;
    private boolean terminateOnJoinTimeout;
    private boolean terminateOnInterruptedException;
    /**
     * Keeps the executable exactly as given, even when add skips it for being empty.
     */
    private String command;
    
    private ProcessCommand (String description, File workingDir, Map<String, String> environment,
    String cmd, String... args) {
        this.description = description;
        // A null working directory becomes the current directory. The environment map is copied,
        // so later changes to the caller's map are not seen here.
        if (workingDir == null) this.workingDir = CURRENT_FOLDER;
        else this.workingDir = workingDir;
        if (environment != null) environmentVariables = new HashMap<String, String>(environment);
        else environmentVariables = null;
        this.parameters = new ArrayList<String>();
        this.command = cmd;
        add(cmd);
        if (args != null) add(args);
    }

    public static ProcessCommand noArgs (String cmd) {
        assert cmd != null;
        // When assertions are enabled, these reject a command that has surrounding whitespace.
        assert cmd.trim().equals(cmd);
        return new ProcessCommand(null, null, null, cmd);
    }
    
    public static ProcessCommand withArgs (String cmd, String... args) {
        assert cmd != null;
        assert cmd.trim().equals(cmd);
        return new ProcessCommand(null, null, null, cmd, args);
    }
    
    public static ProcessCommand exe (File exe, String... args) {
        return withArgs(exe.getPath(), args);
    }

    public ProcessCommand setWorkingDir (File workingDir) {
        this.workingDir = workingDir;
        return this;
    }
    
    public ProcessCommand setDescription (String description) {
        this.description = description;
        return this;
    }
    
    public ProcessCommand setEnv (String name, String value) {
        if (environmentVariables == null) {
            environmentVariables = new HashMap<String, String>();
        }
        environmentVariables.put(name, value);
        return this;
    }
    
    /**
     * Merges into the existing variables, with entries in vars overriding earlier ones of the same
     * name. A null map changes nothing.
     */
    public ProcessCommand setEnv (Map<String, String> vars) {
        if (vars != null) {
            if (environmentVariables == null) environmentVariables = new HashMap<String, String>(vars);
            else environmentVariables.putAll(vars);
        }
        return this;
    }

    /**
     * Null and empty strings are dropped, so optional arguments can be passed straight in.
     */
    public ProcessCommand add (String... params) {
        for (String param : params) {
            if (param == null || param.length() == 0) continue;
            parameters.add(param);
        }
        return this;
    }
    
    public ProcessCommand replace (String lookFor, String replaceWith) {
        return replace(lookFor, new String[] { replaceWith });
    }
    
    /**
     * Each parameter whose trimmed text equals lookFor is replaced by every entry of replaceWith.
     * One argument can therefore become several, or disappear with an empty array: [cp, %SRC%,
     * out] with {a, b} becomes [cp, a, b, out]. Unlike add, replacements are not filtered for
     * empty strings.
     */
    public ProcessCommand replace (String lookFor, String[] replaceWith) {
        List<String> newParams = new ArrayList<String>();
        for (int p = 0; p < parameters.size(); ++p) {
            String part = parameters.get(p);
            if (part.trim().equals(lookFor)) {
                for (String replace : replaceWith) newParams.add(replace);
            } else newParams.add(part);
        }
        parameters = newParams;
        return this;
    }
    
    public File getWorkingDir () { return workingDir; }
    public String getDescription () { return description; }
    /**
     * Callers get either a read-only view or an empty map, never null.
     */
    public Map<String, String> getEnvironmentVariables () {
        if(environmentVariables == null) return Collections.emptyMap();
        else return Collections.unmodifiableMap(environmentVariables);
    }
    public long getJoinTimeoutMs () { return joinTimeoutMs; }
    public boolean getTerminateOnJoinTimeout () { return terminateOnJoinTimeout; }
    public boolean getTerminateOnInterruptedException () { return terminateOnInterruptedException; }
    
    public void setJoinTimeout (long joinTimeoutMs, boolean terminateOnJoinTimeout) {
        this.joinTimeoutMs = joinTimeoutMs;
        this.terminateOnJoinTimeout = terminateOnJoinTimeout;
    }
    
    public void setTerminateOnInterruptedException (boolean terminate) {
        this.terminateOnInterruptedException = terminate;
    }

    public String[] toStringArray () {
        return parameters.toArray(new String[parameters.size()]);
    }
    
    /**
     * Environment variables are left out because DEBUG_SHOW_ENV is false.
     */
    public String toString () {
        String s = "ProcessCommand: {" + StringUtil.cList(parameters) + "}";
        if (DEBUG_SHOW_ENV && environmentVariables != null) s += " env: " + environmentVariables;
        return s;
    }
    
    public String toCommand () {
        return StringUtil.join(toStringArray());
    }

    public String getCommand () {
        return command;
    }
}
