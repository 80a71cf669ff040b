/*
 * List whose hash code comes from object identity rather than from its elements.
 */
package garant.ru.object;

import java.util.ArrayList;

public class KeyList<E> extends ArrayList<E> {
    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
