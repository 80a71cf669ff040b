/*
 * Progress event that carries an untyped map of user data.
 */
package garant.ru.event;

import java.util.Map;

public class DocEventProgress {
    public Map userData;
    public DocEventProgress(Map data){
        this.userData = data;
    }
}
