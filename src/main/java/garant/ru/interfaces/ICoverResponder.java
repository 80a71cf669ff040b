package garant.ru.interfaces;

import garant.ru.GarantActivity;
import garant.ru.object.DocumentState;

import java.util.ArrayList;

/** Told by CoverTask how the loading of the document covers goes. */
public interface ICoverResponder {
    void onCoverTaskStarted(GarantActivity.TASK task);

    void onCoverTaskFinished(ArrayList<DocumentState> docs);

    void onCoverTaskUpdate(int progress);
}
