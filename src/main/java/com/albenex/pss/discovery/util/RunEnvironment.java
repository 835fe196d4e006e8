/*
 * Decides once, when the class is loaded, whether the code runs under a JUnit, Surefire or
 * Failsafe test runner.
 */
package com.albenex.pss.discovery.util;

public class RunEnvironment {

    public static final boolean RUNNING_IN_JUNIT;

    static {
        Error tmpError = new Error();
        // The bottom frame of a fresh stack trace names the entry class of the thread that loads
        // this class. That name is matched by substring.
        String runner = tmpError.getStackTrace()[tmpError.getStackTrace().length-1].getClassName();
        RUNNING_IN_JUNIT = ideOrAntJunitRunner(runner) 
            || mavenUnitTestRunnerPlugin(runner)
            || mavenIntegrationTestRunnerPlugin(runner);
    }

    private static boolean ideOrAntJunitRunner(String className)
    {
        return className.contains("junit");
    }

    private static boolean mavenUnitTestRunnerPlugin(String className)
    {
        return className.contains("maven.surefire");
    }

    private static boolean mavenIntegrationTestRunnerPlugin(String className)
    {
        return className.contains("maven.failsafe");
    }
}
