package garant.ru.view;

import garant.ru.utils.Const;

import java.util.regex.Pattern;

/**
 * Helpers for links to the internet version of a document.
 */
public class DocumentView {

    /** Splits link data at sep: ("12:3", ":") gives {"12", "3"}. */
    public static String[] parseUrlData(String data, String sep) {
        return data.split(Pattern.quote(sep));
    }

    /**
     * The internet-version URL of a document and its sub-paragraph: {"12", "3"} gives
     * EXTERNAL_DOC_URL + "/document?id=12&sub=3". The id is used as it is.
     */
    public static String getExternalUrl(String[] parts) {
        return Const.EXTERNAL_DOC_URL + "/document?id=" + parts[0] + "&sub=" + parts[1];
    }
}
