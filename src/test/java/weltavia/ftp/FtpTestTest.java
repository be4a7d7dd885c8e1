/*
 * Drives FtpTest end to end the way the engine does, against a fake FTP server started fresh on
 * loopback before each test and stopped after it. Options are built from fixed defaults that each
 * test can override or remove, and every result the plug-in hands to sendToEngine is collected in
 * results for the assertions. Further tests call FTPClient, RTT, MakeDataBin and isNumeric
 * directly to check byte counts, the handling of failed RTT samples, sizes of generated files and
 * number parsing.
 */
package weltavia.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.core.command.CommandNames;
import org.mockftpserver.core.command.StaticReplyCommandHandler;
import org.mockftpserver.core.command.UnsupportedCommandHandler;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystem;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import myspeedserver.rta.AgentTest;

/**
 * Runs FtpTest as the engine does, against an FTP server embedded on loopback.
 */
public class FtpTestTest
{
    private static final int GET_SIZE = 100000;

    private FakeFtpServer server;
    private FileSystem fileSystem;
    /**
     * A Vector is used because stopTestEndsRun adds results on a second thread while the test
     * thread polls the list.
     */
    private List results = new Vector(); // what the engine received

    @BeforeEach
    public void startServer() {
        fileSystem = new UnixFakeFileSystem();
        fileSystem.add(new DirectoryEntry("/"));
        FileEntry get = new FileEntry("/get.bin");
        get.setContents(new byte[GET_SIZE]);
        fileSystem.add(get);
        server = new FakeFtpServer();
        // Port 0 lets the server pick any free port, which options reads back with
        // getServerControlPort.
        server.setServerControlPort(0);
        server.addUserAccount(new UserAccount("user", "secret", "/"));
        server.setFileSystem(fileSystem);
        server.start();
    }

    @AfterEach
    public void stopServer() {
        server.stop();
    }

    /**
     * keyValues are name and value pairs: a null value removes that default, for example
     * "getfile", null leaves no download step; an odd count fails with an
     * ArrayIndexOutOfBoundsException.
     */
    private Hashtable options(String... keyValues) {
        Hashtable options = new Hashtable();
        options.put("host", "127.0.0.1");
        options.put("port", "" + server.getServerControlPort());
        options.put("usercode", "user");
        options.put("password", "secret");
        options.put("getfile", "get.bin");
        options.put("interval", "5");
        // With rttnumtests at 0, rttOnlyWhenAsked expects no rtt keys in either result string.
        options.put("rttnumtests", "0");
        options.put("count", "1");
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] == null) {
                options.remove(keyValues[i]);
            } else {
                options.put(keyValues[i], keyValues[i + 1]);
            }
        }
        return options;
    }

    /** Creates the plug-in as the engine does, collecting each result that it sends. */
    private FtpTest plugin(Hashtable options) {
        // The instance id "7" shows up in the generated put file's name that
        // passedGetAndGeneratedPut looks for.
        return new FtpTest(options, new AgentTest("7", 3)) {
            public void sendToEngine(String result, String instanceId, int testSpecId) {
                results.add(result);
            }
        };
    }

    private FtpTest run(Hashtable options) {
        FtpTest test = plugin(options);
        test.runTest();
        return test;
    }

    /**
     * The port was free a moment ago, so a connect to it is expected to be refused rather than to
     * hang.
     */
    private static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        s.close();
        return s.getLocalPort();
    }

    @Test
    public void passiveGetAndGeneratedPut() {
        // Rejecting PORT makes any run that wrongly uses active mode fail, so passing results
        // prove PASV was used.
        server.setCommandHandler("PORT", new UnsupportedCommandHandler());
        FtpTest test = run(options("mode", "passive", "putfile", "64", "count", "2"));

        assertEquals(2, results.size());
        for (int i = 0; i < 2; i++) {
            String result = (String) results.get(i);
            assertTrue(result.contains("&failure=0&"), result);
            // kbread and kbwrite are checked as byte counts: putfile "64" gives a generated file
            // of 64 * 1024 = 65536 bytes.
            assertTrue(result.contains("&kbread=" + GET_SIZE + "&"), result);
            assertTrue(result.contains("&kbwrite=" + 64 * 1024 + "&"), result);
        }
        FileEntry put = (FileEntry) fileSystem.getEntry("/ftpdata-7-127.0.0.1-64.bin");
        assertEquals(64 * 1024, put.getSize());
        // Only the server copy should remain; the generated local file is expected to be gone from
        // the working directory.
        assertFalse(new File("ftpdata-7-127.0.0.1-64.bin").exists());
        assertTrue(test.getResults().contains("&ftp.failure=0&"), test.getResults());
        assertTrue(test.getResults().contains("&ftp.kbread=" + GET_SIZE + "&"), test.getResults());
        assertTrue(test.getResults().contains("&ftp.kbwrite=65536&"), test.getResults());
        assertTrue(test.getDetailResults().contains("&detail.failure=0,0&"), test.getDetailResults());
        assertTrue(test.getDetailResults().contains("&detail.kbwrite=65536,65536&"), test.getDetailResults());
    }

    @Test
    public void activePutOfLocalFile(@TempDir File dir) throws Exception {
        File local = new File(dir, "local.bin");
        FileOutputStream out = new FileOutputStream(local);
        out.write(new byte[5000]);
        out.close();
        // The upload goes to the local path as the remote name, so the fake file system needs that
        // directory to store it.
        fileSystem.add(new DirectoryEntry(dir.getPath()));
        server.setCommandHandler("PASV", new UnsupportedCommandHandler());
        File name = new File("name");
        name.createNewFile();

        run(options("mode", "active", "getfile", null, "putfile", local.getPath()));

        // delete returns true only if the file still exists, so this checks that the run left the
        // file named name in place, and removes it.
        assertTrue(name.delete(), "a file named name was deleted");

        String result = (String) results.get(0);
        assertTrue(result.contains("&failure=0&"), result);
        assertTrue(result.contains("&kbwrite=5000&"), result);
        // Without getfile there is no download, and the result carries no kbread key at all.
        assertFalse(result.contains("kbread"), result);
        assertEquals(5000, ((FileEntry) fileSystem.getEntry(local.getPath())).getSize());
    }

    @Test
    public void failures() throws Exception {
        run(options("port", "" + freePort()));
        run(options("password", "wrong"));
        // The .invalid top-level domain never resolves, so every RTT sample fails and rttmin is
        // expected to be -1.
        FtpTest unresolved = run(options("host", "no-such-host.invalid", "rttnumtests", "1"));

        assertTrue(((String) results.get(0)).contains("&failure=1&"), (String) results.get(0));
        assertTrue(((String) results.get(1)).contains("&failure=1&"), (String) results.get(1));
        assertTrue(unresolved.getDetailResults().contains("&detail.rttmin=-1&"), unresolved.getDetailResults());
    }

    @Test
    public void failedStepsAfterAGoodOne() {
        // After the first step's result, connects get a 421 reply; after later results the server
        // is gone, so steps two and three fail in two different ways.
        FtpTest test = new FtpTest(options("count", "3", "rttnumtests", "2"), new AgentTest("7", 3)) {
            public void sendToEngine(String result, String instanceId, int testSpecId) {
                if (results.isEmpty()) {
                    server.setCommandHandler(CommandNames.CONNECT, new StaticReplyCommandHandler(421, "busy"));
                } else {
                    server.stop();
                }
                results.add(result);
            }
        };
        test.runTest();

        String detail = test.getDetailResults();
        assertTrue(detail.contains("&detail.failure=0,1,1&"), detail);
        assertTrue(detail.contains("&detail.kbread=" + GET_SIZE + ",0,0&"), detail);
        // Pulls the comma list after detail.rttmin=, e.g. "3,5,-1".
        String[] rttMins = detail.replaceAll(".*&detail.rttmin=([^&]*)&.*", "$1").split(",");
        assertEquals("-1", rttMins[2], detail);
        // With samples "3,5,-1" this gives (3 + 5) / 2 = 4: the rollup is expected to average only
        // the steps whose RTT succeeded.
        int average = (Integer.parseInt(rttMins[0]) + Integer.parseInt(rttMins[1])) / 2;
        assertTrue(test.getResults().contains("&ftp.rttmin=" + average + "&"), test.getResults());
    }

    @Test
    public void eachTransferCountsItsOwnBytes() throws Exception {
        FTPClient client = new FTPClient("127.0.0.1", server.getServerControlPort(), 5000);
        client.login("user", "secret");
        client.setConnectMode(FTPConnectMode.PASSIVE);
        client.get("get.bin");
        // get resets its counter first, so after two downloads the count is one file's size, not 2
        // * GET_SIZE.
        client.get("get.bin");
        assertEquals(GET_SIZE, client.getBytesRead());
        client.quit();
    }

    @Test
    public void rttMinSkipsFailedConnects() throws Exception {
        ServerSocket listening = new ServerSocket(0);
        RTT rtt = new RTT();
        // Two samples succeed against the open socket; after it is closed the next two fail, and
        // index 3 is the second of those.
        rtt.start("127.0.0.1", listening.getLocalPort(), 2);
        listening.close();
        rtt.start("127.0.0.1", listening.getLocalPort(), 2);

        assertEquals(-1, rtt.getSamples()[3]);
        assertTrue(rtt.getMin() > 0, "min " + rtt.getMin());
    }

    @Test
    public void silentServerTimesOut() throws Exception {
        // The socket accepts connects through its backlog but never sends a greeting, so only the
        // 1000 ms read timeout ends the wait; failure code 2 marks this apart from the code 1 of
        // refused connects and logins.
        ServerSocket silent = new ServerSocket(0);
        try {
            run(options("port", "" + silent.getLocalPort(), "timeout", "1000"));
        }
        finally {
            silent.close();
        }
        assertTrue(((String) results.get(0)).contains("&failure=2&"), (String) results.get(0));
    }

    @Test
    public void stopTestEndsRun() throws Exception {
        // 100000 steps would run far longer than the 5 s join, so the thread only ends in time if
        // stopTest works.
        final FtpTest test = plugin(options("count", "100000"));
        Thread thread = new Thread() {
            public void run() {
                test.runTest();
            }
        };
        thread.start();
        // Waiting for the first result makes stopTest land while steps are running, not before the
        // run starts.
        while (results.isEmpty()) {
            Thread.sleep(5);
        }
        test.stopTest();
        thread.join(5000);

        assertFalse(thread.isAlive());
        assertEquals(100, test.getPercentComplete());
    }

    @Test
    public void rttOnlyWhenAsked() {
        FtpTest with = run(options("rttnumtests", "2"));
        FtpTest without = run(options());

        // Each rtt value must be digits only, which rules out the -1 of a failed sample.
        assertTrue(with.getResults().matches(".*&ftp.rttmin=\\d+&ftp.rttmax=\\d+&ftp.rttavg=\\d+&.*"), with.getResults());
        assertTrue(with.getDetailResults().matches(".*&detail.rttmin=\\d+&detail.rttmax=\\d+&detail.rttavg=\\d+&.*"),
            with.getDetailResults());
        assertFalse(without.getResults().contains("rtt"), without.getResults());
        assertFalse(without.getDetailResults().contains("rtt"), without.getDetailResults());
    }

    @Test
    public void isNumeric() {
        assertTrue(FtpTest.isNumeric("512"));
        assertFalse(FtpTest.isNumeric("5x"));
        // The empty string is expected to be rejected, not read as a number.
        assertFalse(FtpTest.isNumeric(""));
        assertFalse(FtpTest.isNumeric(null));
    }

    @Test
    public void makeDataBinWritesSizeAtLeast1024() {
        MakeDataBin mkfile = new MakeDataBin();
        assertTrue(mkfile.create(300000, "test"));
        assertEquals(300000, new File(mkfile.getFileName()).length());
        assertTrue(mkfile.create(10, "test"));
        // A requested size of 10 is expected to be raised to the 1024-byte minimum.
        assertEquals(1024, new File(mkfile.getFileName()).length());
        new File(mkfile.getFileName()).delete();
    }
}
