/*
 * Translates keys into strings read from a per-language text file on the classpath. translate
 * loads the whole map on first use through loadTranslations, which tries
 * /assets/piano-lang-<language>.txt for the default locale's language and falls back to the
 * English file.
 */
package eu.obrarix.lang;

import eu.obrarix.Piano;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

public class Localization {
    protected HashMap<String, String> translations;


    public String getLanguage2() {
        return Locale.getDefault().getLanguage();
    }


    /**
     * Returns "" for an unknown key or when no file could be read. A failed load leaves
     * translations null, so the next call tries to load again.
     */
    public String translate(String key) {
        if (translations == null) {
            try {
                translations = loadTranslations();
            } catch (IOException e) {
                translations = null;
            }
        }
        if (translations == null || !translations.containsKey(key)) {
            return "";
        } else {
            return translations.get(key);
        }
    }

    /**
     * Each line is split on "=", with the left part as key and the right part as value; under
     * language de, a line greeting=Hallo maps greeting to Hallo. Returns null when neither file
     * exists, and for an empty file it returns the field unchanged, which is null when called from
     * translate.
     */
    protected HashMap<String, String> loadTranslations() throws IOException, NullPointerException {
        InputStream inputParser = getClass().getResourceAsStream("/assets/piano-lang-" + getLanguage2() + ".txt");
        if (inputParser == null)
            inputParser = getClass().getResourceAsStream("/assets/piano-lang-en.txt");
        if (inputParser == null)
            return null;
        BufferedReader br2 = new BufferedReader(new InputStreamReader(inputParser));
        String line2 = br2.readLine();
        if (line2 != null)
            translations = new HashMap<String, String>();
        while (line2 != null) {
            String[] splitold = line2.split("=");
            translations.put(splitold[0], splitold[1]);
            Piano.showSystemOut("key " + splitold[0] + " key exists " + translations.containsKey(splitold[0]) + " value " + translations.get(splitold[0]));
            line2 = br2.readLine();
        }
        return translations;
    }
}
