package myspeedserver.rta;

/**
 * Stand-in for the RTA engine's AgentTest: the ids of a test that the engine runs.
 */
public class AgentTest
{
    private String instanceId;
    private int testSpecId;

    /**
     * Constructor
     * @param instanceId is the test instance
     * @param testSpecId is the test specification
     */
    public AgentTest(String instanceId, int testSpecId) {
        this.instanceId = instanceId;
        this.testSpecId = testSpecId;
    }

    /** @return the test instance */
    public String getInstanceId() {
        return instanceId;
    }

    /** @return the test specification */
    public int getTestSpecId() {
        return testSpecId;
    }
}
