/*
 * Runs the online update path against the test's server: registration at start, the check that
 * marks documents outdated, updating one document from its row and reading its new text, and the
 * statistics messages sent at registration and on leaving the app. Two smaller tests check that,
 * once an HttpStatisticsClient is built, the default hostname verifier rejects a session without a
 * peer certificate, and that DownloadService shuts its pool down when destroyed.
 */
package garant.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import garant.ru.manager.DocumentUpdater;
import garant.ru.manager.DocumentUpdater.DocumentStatus;
import garant.ru.manager.StatisticsManager;
import garant.ru.services.DownloadService;
import garant.ru.web.HttpStatisticsClient;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import launch.Host;
import launch.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class OnlineUpdateTest {

    private final Host host = new Host();
    /**
     * Only the first test starts a server, so tearDown stops it only when it is set.
     */
    private StandInServer server;

    @After
    public void tearDown() throws Exception {
        Host.newProcess();
        if (server != null) server.stop();
    }

    @Test
    public void registersFindsOutdatedDocumentsUpdatesOneAndShowsItsNewText() throws Exception {
        // The server runs before the app starts, so the registration and update check made at
        // start reach it.
        server = new StandInServer();
        server.start();
        Host.device(true, 800000);
        host.start(GarantActivity.class);
        DocumentUpdater updater = DocumentUpdater.getInstance();
        assertTrue(host.waitFor(30, () -> updater.getDocumentStatus(100002) == DocumentStatus.OUTDATED));
        // The server log is the failure message, so a missing install id shows what was actually
        // sent.
        assertTrue(server.log(), server.log().contains("appInst " + StatisticsManager.getInstance().getAppInstallId()));
        assertTrue(host.waitFor(5, () -> host.findOrNull("Некоторые документы устарели") != null));   // 100003 is not on the server

        host.click("#update_btn");   // the first row's: the Кодекс
        assertTrue(host.waitFor(30, () -> updater.getDocumentStatus(100001) == DocumentStatus.ACTUAL));
        // Updating one row leaves the other document outdated, which is why the banner below is
        // still shown.
        assertEquals(DocumentStatus.OUTDATED, updater.getDocumentStatus(100002));
        assertTrue(host.waitFor(5, () -> host.findOrNull("Некоторые документы устарели") != null));

        host.click("Кодекс о договорах и обязательствах");
        assertTrue(host.waitFor(10, () -> host.texts().contains("Изменения, внесенные в договор, действуют")));
        // The opened text is the new edition: it carries the new wording and the new edition date.
        assertTrue(host.texts().contains("(ред. от 01.12.2026)"));

        // The session's statistics pack went with the registration; leaving the app sends its end.
        assertTrue(server.log(), server.log().matches("(?s).*POST /AGAppRegistrationService selector=reg: arg=null appInst=null body=[^\n]*\"start\":\\d+.*"));
        // Pausing and resuming the app sends the session's end, which the next assertion looks for
        // in the log.
        host.pauseResume();
        assertTrue(host.waitFor(10, () -> server.log().matches("(?s).*POST /GAppRegistrationService selector=reg: .*\"end\".*")));
    }

    @Test
    public void theStatisticsHostPassesOnlyWithACertificateOfItsOwn() {
        // The client is built only for its effect on the process; the assertion then reads the
        // process-wide default verifier.
        new HttpStatisticsClient(RuntimeEnvironment.getApplication(), "AGAppRegistrationService");
        // Every method of this session throws SSLPeerUnverifiedException, so asking it for the
        // peer's certificates fails.
        SSLSession noCertificate = (SSLSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SSLSession.class}, (proxy, method, args) -> {
                    throw new SSLPeerUnverifiedException("no certificate");
                });
        assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify(HttpStatisticsClient.mHostName, noCertificate));
    }

    @Test
    public void theDownloadServiceEndsItsThreadsWhenDestroyed() throws Exception {
        // The service is created only, never started, so the pool is checked right after onCreate
        // and onDestroy.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        // mPool is private, so reflection reads it after the destroy.
        Field pool = DownloadService.class.getDeclaredField("mPool");
        pool.setAccessible(true);
        service.destroy();
        assertTrue(((ExecutorService) pool.get(service.get())).isShutdown());
    }
}
