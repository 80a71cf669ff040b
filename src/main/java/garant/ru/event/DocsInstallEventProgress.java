/*
 * Install-progress event that carries an untyped map of user data.
 */
package garant.ru.event;

import java.util.Map;

public class DocsInstallEventProgress {
    public Map userData;
    public DocsInstallEventProgress(Map data){
        this.userData = data;
    }
}
