package myspeedserver.rta;

import java.util.Hashtable;

/**
 * Stand-in for the RTA engine's RTAPluginTest, the base class of a test plug-in:
 * only what the plug-in and the Engine stand-in call.
 */
public abstract class RTAPluginTest
{
    private Hashtable options;

    /**
     * Constructor
     * @param options the test options
     * @param testDetails the AgentTest wrapper
     */
    public RTAPluginTest(Hashtable options, AgentTest testDetails) {
        this.options = options;
    }

    /**
     * @param key is the option's name
     * @param def is the default
     * @return the option's value, or def when absent
     */
    public String getTestOption(String key, String def) {
        Object value = options.get(key);
        return value != null ? value.toString() : def;
    }

    /**
     * @param key is the option's name
     * @param def is the default
     * @return the option's value as an int, or def when absent or not a number
     */
    public int getTestOption(String key, int def) {
        try {
            return Integer.parseInt(getTestOption(key, null).trim());
        }
        catch (Exception e) {
            return def;
        }
    }

    /**
     * Prints a log line.
     * @param s is the line
     */
    public void OUT(String s) {
        System.out.println(s);
    }

    /**
     * Hands the result of one test step to the engine, which prints it here.
     * @param result is the result string
     * @param instanceId is the test instance
     * @param testSpecId is the test specification
     */
    public void sendToEngine(String result, String instanceId, int testSpecId) {
        System.out.println("engine received instanceId="+instanceId+" testSpecId="+testSpecId+" result="+result);
    }

    /** Runs the test. */
    public abstract void runTest();

    /** If overriden this allows the test to be terminated. */
    public void stopTest() {
    }

    /** @return the time in s after which the engine stops the test */
    public abstract int getTestTimeout();

    /** @return a value indicating the % of the test which has completed */
    public abstract int getPercentComplete();

    /** @return rollup stats for the test */
    public abstract String getResults();

    /** @return detailed stats for the test */
    public abstract String getDetailResults();
}
