package launch;

import garant.ru.web.HttpStatisticsClient;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * The server stand-in (stubs/server/UpdateServer.java) run as its README command runs it, on a
 * free loopback port, over a copy of its document folder that a test may change; the app is
 * pointed at it as Application.onCreate does from garant.server.
 */
public class StandInServer {

    public final File docs = new File("target/update-server-docs").getAbsoluteFile();
    public String url;
    private final File log = new File("target/update-server.log").getAbsoluteFile();
    private Process process;
    private String savedProperty;

    public StandInServer() throws Exception {
        FileUtils.deleteDirectory(docs);
        FileUtils.copyDirectory(new File("stubs/server/docs"), docs, false);
    }

    public void start() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/server/UpdateServer.java", Integer.toString(port), docs.getPath())
                .redirectErrorStream(true).redirectOutput(log).start();
        long end = System.currentTimeMillis() + 60000;
        while (!log().contains("listening")) {
            if (System.currentTimeMillis() > end || !process.isAlive())
                throw new IllegalStateException("server did not start: " + log());
            Thread.sleep(100);
        }
        url = "http://127.0.0.1:" + port;
        savedProperty = System.setProperty("garant.server", url);
        HttpStatisticsClient.sServerOverride = url;
    }

    /** What the server printed: one line per request. */
    public String log() throws Exception {
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    public void stop() throws Exception {
        if (process != null) {
            process.destroy();
            process.waitFor(10, TimeUnit.SECONDS);
        }
        if (savedProperty != null)
            System.setProperty("garant.server", savedProperty);
    }
}
