package garant.ru.object;

/**
 * One row of covers on the books screen, three documents to a row, and how many of its covers
 * are loaded.
 */
public class CoverObject {

    /** The cover of the document at this place in the row (0, 1 or 2) is loaded. */
    public enum LOADED_STATE {
        FIRST, SECOND, THIRD;

        public static LOADED_STATE getStateByInt(int value) {
            return values()[value];
        }
    }

    public LOADED_STATE loaded = null;

    public void changeLoadedTo(LOADED_STATE state) {
        loaded = state;
    }
}
