package qnext.client;

import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinLanguage;

import java.util.Hashtable;

import qnext.client.internal.ServerResponse;
import qnext.client.server.QnextServerCore;
import qnext.protocol.ErrorCodes;

/**
 * Load the language files from the qnext servers and other sources.
 *
 */
public class LanguageLoader {
    private QnextServerCore context;
    /** Translations from the server */
    private Hashtable<String, String> translations = new Hashtable<String, String>();

    /**
     * Constructor
     * @param context - main class
     */
    protected LanguageLoader(QnextServerCore context) {
        this.context = context;
    }

    /**
     * Load a language file. 
     *
     * @param lang - language of the file
     * @param country - country of the file
     * @exception Exception
     */
    private void loadLanguageFile(String lang, String country) throws Exception {
        /* Attempt to download the language from the server. */
        ServerResponse response = context.serverLayer.getLangauge(country, lang);
        // Only error code 1 is used, and only the first returned string is parsed.
        if(response.getErrorCode() == ErrorCodes.OPERATION_COMPLETED) {
            String[] languages = (String[])response.getServerData();
            SkinLanguage language = new SkinLanguage();
            Hashtable table = language.loadLanguage(languages[0]);
            if(table != null) {
                // Later loads override keys from earlier ones, so the country file's entries win
                // over the base language's.
                translations.putAll(table);
            }
        }
    }

    /**
     * Load the translation from the server
     *
     */
    protected void loadTranslations() {

        try {
            /* Fetch the list of translated languages when GUI translation is enabled. */
            if(AppProperties.getProperty("translate_gui", "").equalsIgnoreCase("true")) {
                ServerResponse response = context.serverLayer.getTranslatedLanguages();
                if(response.getErrorCode() == ErrorCodes.OPERATION_COMPLETED) {
                    String[][] table = (String[][])response.getServerData();
                    context.setCaseTable(table);
                }
            }

            String language = AppProperties.getProperty("translate_language", "");
            String country = AppProperties.getProperty("translate_country", "");
            // The same two-character rule as MainMenuBar.getTranslateLocale. The base language
            // loads first, then the country file is laid over it.
            if(language.length() == 2) {
                loadLanguageFile(language, "");
                if(country.length() == 2) {
                    loadLanguageFile(language, country);
                }

                /* Apply the loaded translations. */
                Skin.setTranslateLanguage(translations);
            }
        } catch(Throwable e) {
            // Any failure is logged. If it happens before Skin.setTranslateLanguage, that call is
            // skipped.
            e.printStackTrace();
        }
    }
}
