package garant.ru;

import garant.ru.manager.DocumentUpdater;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Failures here are only printed, so application startup still continues.
        try {
            DocumentUpdater.getInstance().init(getApplicationContext());
            DocumentUpdater.getInstance().validateDocsStatuses();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
