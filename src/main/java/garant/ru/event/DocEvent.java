/*
 * Event object that carries an untyped map of user data.
 */
package garant.ru.event;

import java.util.Map;

public class DocEvent {
    public Map userData;
    public DocEvent(Map data){
        this.userData = data;
    }
}
