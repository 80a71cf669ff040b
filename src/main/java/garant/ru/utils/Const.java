package garant.ru.utils;

import garant.ru.manager.SettingsManager;

public class Const {

    /** Base of the internet version's document links; GarantActivity sets it from resources. */
    public static String EXTERNAL_DOC_URL = "";
    /** Captions "Сейчас" and "Позже"; GarantActivity sets them from resources. */
    public static String dateNow = "Сейчас";
    public static String dateLater = "Позже";

    public static final SettingsManager.FONT_SIZE STANDART_SETTINGS_FONT = SettingsManager.FONT_SIZE.NORMAL;
    public static final SettingsManager.SEARCH_IN_CONTENTS STANDART_SETTINGS_SEARCH_OPTION = SettingsManager.SEARCH_IN_CONTENTS.ANY_PLACE;

    /** Covers are read from the absolute temp folder when true, otherwise from the assets. */
    public static boolean tempPath = false;
}
