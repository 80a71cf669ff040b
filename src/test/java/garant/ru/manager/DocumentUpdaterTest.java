/*
 * Runs the document update flow against the test's server: which installed documents the update
 * check marks, the timestamp kept and sent on the next check, and how statuses survive a new
 * process. Two tests route the app's requests through cuttingProxy, a socket loop on its own
 * daemon thread that forwards each POST to the server, can fail update checks and can cut document
 * downloads halfway. The test thread sets the volatile fields below and the proxy thread reads and
 * changes them, which lets the tests resume a cut download or make the server forget it.
 */
package garant.ru.manager;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import garant.ru.GarantActivity;
import garant.ru.manager.DocumentUpdater.DocumentStatus;
import garant.ru.web.HttpStatisticsClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import launch.Host;
import launch.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocumentUpdaterTest {

    private final Host host = new Host();
    private StandInServer server;
    private ServerSocket proxy;
    /**
     * Stays -1 until the first cut, then holds the number of bytes sent before it, half the reply
     * length; the resumed request must ask to continue from exactly there.
     */
    private volatile int cutAt = -1;
    private volatile int cuts = 1;            // loadDoc: replies broken off halfway
    private volatile boolean forgets;         // after them the server no longer knows the request
    private volatile boolean failsChecks;     // loadUpdatedDocs: answers 503, then success false
    /**
     * Counts update checks the proxy answers while failsChecks is set: the first gets 503, later
     * ones a 200 with success false.
     */
    private final AtomicInteger checks = new AtomicInteger();

    @After
    public void tearDown() throws Exception {
        Host.newProcess();
        if (proxy != null)
            proxy.close();
        server.stop();
    }

    @Test
    public void updateCheckMarksOnlyNewerInstalledDocumentsKeepsTheTimestampAndStatusesSurviveARestart() throws Exception {
        server = new StandInServer();
        // The server has 100001 at the installed edition's date, 100002 newer, 100000 not installed.
        File evht1 = new File(server.docs, "100001/100001.evht");
        // The date in the server's copy is rewritten so 100001 is no newer than the installed
        // edition.
        Files.writeString(evht1.toPath(), Files.readString(evht1.toPath()).replace("20261201", "20260101"));
        new File(server.docs, "100000").mkdirs();
        // 100000 exists only on the server, so the app must report it as UNEXIST.
        Files.copy(new File(server.docs, "100002/100002.evht").toPath(), new File(server.docs, "100000/100000.evht").toPath());
        server.start();
        String newest;
        // The expected timestamp is the newest modification time among the server's files, in
        // whole seconds: 12345678 ms gives 12345.
        try (Stream<java.nio.file.Path> files = Files.walk(server.docs.toPath())) {
            newest = Long.toString(files.filter(Files::isRegularFile).mapToLong(p -> p.toFile().lastModified() / 1000).max().getAsLong());
        }
        Host.device(true, 800000);
        host.start(GarantActivity.class);

        assertTrue(host.waitFor(30, () -> DocumentUpdater.getInstance().getDocumentStatus(100002) == DocumentStatus.OUTDATED));
        assertEquals(DocumentStatus.ACTUAL, DocumentUpdater.getInstance().getDocumentStatus(100001));
        assertEquals(DocumentStatus.UNEXIST, DocumentUpdater.getInstance().getDocumentStatus(100000));
        // The stored timestamp must equal that newest time once the check has finished.
        assertTrue(host.waitFor(10, () -> newest.equals(RuntimeEnvironment.getApplication()
                .getSharedPreferences("DocumentUpdaterPrefs", Context.MODE_PRIVATE).getString("DocumentUpdaterPrefs.timestamp", null))));

        // A new process: the mark is still there, and its update check sends the kept timestamp.
        restart();
        assertEquals(DocumentStatus.OUTDATED, DocumentUpdater.getInstance().getDocumentStatus(100002));
        // The trailing space makes sure the whole timestamp is matched, not just its beginning.
        assertTrue(host.waitFor(30, () -> server.log().contains("selector=loadUpdatedDocs: arg=" + newest + " ")));

        // A process that died while downloading left IN_UPDATE: the next one offers the update again.
        DocumentUpdater.getInstance().setDocumentStatus(100001, DocumentStatus.IN_UPDATE);
        // The status is saved before the restart, so the new process loads IN_UPDATE from storage.
        DocumentUpdater.getInstance().saveDocsStatuses();
        restart();
        // The new process turns the left-over IN_UPDATE into UPDATE_ERROR.
        assertEquals(DocumentStatus.UPDATE_ERROR, DocumentUpdater.getInstance().getDocumentStatus(100001));
        assertTrue(host.waitFor(5, () -> host.findOrNull("Есть ошибки при загрузке документов") != null));
    }

    @Test
    public void aBrokenPackageEndsInUpdateErrorAndTheRetryResumesACutDownload() throws Exception {
        server = new StandInServer();
        File body = new File(server.docs, "100001/100001.evhtd");
        byte[] evhtd = Files.readAllBytes(body.toPath());
        // Without the body file on the server the first download fails; its bytes are kept so the
        // retry can succeed.
        body.delete();
        server.start();
        Host.device(true, 800000);
        host.start(GarantActivity.class);
        DocumentUpdater updater = DocumentUpdater.getInstance();
        assertTrue(host.waitFor(30, () -> updater.getDocumentStatus(100001) == DocumentStatus.OUTDATED));

        host.click("#update_btn");   // the first row's: the Кодекс
        assertTrue(host.waitFor(30, () -> updater.getDocumentStatus(100001) == DocumentStatus.UPDATE_ERROR));
        assertTrue(host.waitFor(5, () -> host.findOrNull("Есть ошибки при загрузке документов") != null));

        // The body is restored and the app's requests now go through the proxy; cuts is still 1,
        // so the first loadDoc reply is cut halfway.
        Files.write(body.toPath(), evhtd);
        HttpStatisticsClient.sServerOverride = "http://127.0.0.1:" + cuttingProxy(server.url);
        host.click("#update_btn");
        assertTrue(host.waitFor(30, () -> updater.getDocumentStatus(100001) == DocumentStatus.ACTUAL));
        // cutAt > 0 proves a cut happened, and the header proves the retry asked to continue from
        // that byte instead of starting over.
        assertTrue(server.log(), cutAt > 0 && server.log().contains(" agContinueDataFrom=" + cutAt + "\n"));
        // The installed document now carries the new edition's date.
        assertEquals(Long.valueOf(20261201), DocumentManager.getInstance().docByKey(100001L).compDate());
    }

    @Test
    public void aFailedUpdateCheckEndsAndAResumeTheServerForgotRewritesTheFile() throws Exception {
        server = new StandInServer();
        server.start();
        // Requests go through the proxy from the very start, so the update check made at start can
        // be failed.
        HttpStatisticsClient.sServerOverride = "http://127.0.0.1:" + cuttingProxy(server.url);
        failsChecks = true;
        Host.device(true, 800000);
        host.start(GarantActivity.class);
        // The first check gets 503 and the second a 200 with success false.
        assertTrue(host.waitFor(30, () -> checks.get() == 2));
        host.turn(6);
        // Six more seconds bring no third check: the failed check ends without further retries.
        assertEquals(2, checks.get());

        // The update check succeeds; a download is cut twice, and the server then sends it anew.
        failsChecks = false;
        cuts = 2;
        // The download is cut twice; once cuts reaches 0 the proxy drops the ag headers, so the
        // server treats the third request as new and sends the whole file.
        forgets = true;
        DocumentUpdater updater = DocumentUpdater.getInstance();
        // The check is started by hand because the one made at start has already failed.
        updater.getUpdatedDocs();
        assertTrue(host.waitFor(30, () -> updater.getDocumentStatus(100001) == DocumentStatus.OUTDATED));
        host.click("#update_btn");
        assertTrue(host.waitFor(30, () -> updater.getDocumentStatus(100001) != DocumentStatus.IN_UPDATE));
        // Even after two cuts and a restart from zero the document ends up ACTUAL with the new
        // edition.
        assertEquals(DocumentStatus.ACTUAL, updater.getDocumentStatus(100001));
        assertEquals(Long.valueOf(20261201), DocumentManager.getInstance().docByKey(100001L).compDate());
    }

    /** The app's process ends and starts again (Application.onCreate, then the launcher activity). */
    private void restart() throws Exception {
        host.restart(GarantActivity.class);
        // Waits up to 60 for the books list but does not assert it, so a slow start only shows up
        // in the checks that follow.
        host.waitFor(60, () -> host.shown(lib.garant.ru.R.id.booksListView));
    }

    /**
     * Passes the app's requests on to the server; the first loadDoc: replies (cuts) break off
     * halfway with a connection reset, as a dropped connection does.
     */
    private int cuttingProxy(String upstream) throws Exception {
        // Port 0 takes any free port on the loopback address; the port is returned so it can go
        // into sServerOverride.
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            // tearDown closes the socket, accept then throws, the catch swallows it and the loop
            // ends because isClosed is now true.
            while (!proxy.isClosed()) {
                // Each connection carries one request; every reply says Connection: close and the
                // socket is closed when the block ends.
                try (Socket s = proxy.accept()) {
                    InputStream in = s.getInputStream();
                    String path = null;
                    Map<String, String> headers = new HashMap<>();
                    // Reads header lines up to the empty line; the first is the request line, so
                    // "POST /x HTTP/1.1" gives the path "/x".
                    for (String line; !(line = readLine(in)).isEmpty(); ) {
                        if (path == null)
                            path = line.split(" ")[1];
                        else
                            headers.put(line.substring(0, line.indexOf(':')).toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
                    }
                    // A request without Content-Length makes parseInt throw; the catch then drops
                    // the connection.
                    byte[] request = in.readNBytes(Integer.parseInt(headers.get("content-length")));
                    String body = new String(request, UTF_8);
                    boolean loadDoc = body.contains("loadDoc:");
                    if (failsChecks && body.contains("loadUpdatedDocs:")) {
                        // Content-Length 17 is the length of {"success":false}; the 503 and the
                        // 200 carry the same body.
                        String status = checks.getAndIncrement() == 0 ? "503 Service Unavailable" : "200 OK";
                        s.getOutputStream().write(("HTTP/1.1 " + status + "\r\nConnection: close\r\nContent-Length: 17\r\n\r\n"
                                + "{\"success\":false}").getBytes(UTF_8));
                        // Nothing is forwarded: the socket closes when the try block ends.
                        continue;
                    }
                    HttpURLConnection up = (HttpURLConnection) new URL(upstream + path).openConnection();
                    up.setRequestMethod("POST");
                    up.setDoOutput(true);
                    for (String h : new String[] {"appInst", "agRequestId", "agContinueDataFrom"})
                        if (headers.containsKey(h.toLowerCase()) && !(forgets && cuts == 0 && h.startsWith("ag")))
                            up.setRequestProperty(h, headers.get(h.toLowerCase()));
                    up.getOutputStream().write(request);
                    // The whole reply is read from the server before anything is sent back, so its
                    // full length is known for the header.
                    byte[] reply = up.getInputStream().readAllBytes();
                    StringBuilder head = new StringBuilder("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: " + reply.length + "\r\n");
                    for (String h : new String[] {"agRequestId", "agContinueDataFrom"})
                        if (up.getHeaderField(h) != null)
                            head.append(h).append(": ").append(up.getHeaderField(h)).append("\r\n");
                    boolean cut = cuts > 0 && loadDoc;
                    OutputStream out = s.getOutputStream();
                    // The header announces the full length even when only half the body follows,
                    // so the client sees a short body.
                    out.write(head.append("\r\n").toString().getBytes(UTF_8));
                    out.write(reply, 0, cut ? reply.length / 2 : reply.length);
                    out.flush();
                    if (cut) {
                        cuts--;
                        // Only the first cut sets cutAt; later cuts leave it unchanged.
                        cutAt = cutAt < 0 ? reply.length / 2 : cutAt;
                        // The pause gives the client time to read the half body before the socket
                        // is closed.
                        Thread.sleep(500);
                        // A linger time of 0 makes the close send a reset, so the client sees a
                        // connection reset rather than an orderly end.
                        s.setSoLinger(true, 0);
                    }
                } catch (Exception e) {
                    // the next connection
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return proxy.getLocalPort();
    }

    /**
     * Reads bytes up to a line feed and drops carriage returns, so CRLF and LF lines both work;
     * end of stream throws, which sends the proxy loop on to the next connection.
     */
    private static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0)
                throw new java.io.EOFException();
            if (c != '\r')
                line.write(c);
        }
        return line.toString(UTF_8);
    }
}
