package myspeedserver.rta;

import java.util.Hashtable;

/**
 * Stand-in for the RTA engine, doing the host's part in running one plug-in test:
 * args[0] is the plug-in's class name, the rest are key=value test options.
 */
public class Engine
{
    /**
     * Loads the plug-in, runs its test, stops it after its timeout and prints its results.
     * @param args the plug-in's class name, then key=value test options
     * @throws Exception if the plug-in cannot be loaded
     */
    public static void main(String[] args) throws Exception {
        Hashtable options = new Hashtable();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            options.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        final RTAPluginTest test = (RTAPluginTest) Class.forName(args[0])
            .getConstructor(Hashtable.class, AgentTest.class)
            .newInstance(options, new AgentTest(String.valueOf(System.currentTimeMillis()), 1));
        Thread thread = new Thread() {
            public void run() {
                test.runTest();
            }
        };
        thread.start();
        thread.join(test.getTestTimeout() * 1000L);
        if (thread.isAlive()) {
            test.stopTest();
            thread.join();
        }
        System.out.println("percentComplete="+test.getPercentComplete());
        System.out.println("results="+test.getResults());
        System.out.println("detailResults="+test.getDetailResults());
    }
}
