/*
 * At startup, points HttpStatisticsClient at the server named by the garant.server system
 * property, if set, taking its host from the URL, then initializes DocumentUpdater and checks
 * document statuses; failures there are only printed, so startup continues.
 */
package garant.ru;

import garant.ru.manager.DocumentUpdater;
import garant.ru.web.HttpStatisticsClient;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        String server = System.getProperty("garant.server");
        if (server != null && server.length() > 0) {
            HttpStatisticsClient.sServerOverride = server;
            HttpStatisticsClient.mHostName = android.net.Uri.parse(server).getHost();
        }
        try {
            DocumentUpdater.getInstance().init(getApplicationContext());
            DocumentUpdater.getInstance().validateDocsStatuses();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
