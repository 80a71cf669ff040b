/*
 * Application subclass whose onCreate does nothing beyond calling the parent's onCreate.
 */
package gartaro.ru;

import garant.ru.Application;

public class StudentApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
