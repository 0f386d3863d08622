/*
 * Loads a key=value phrase table from an asset file picked by the device language and answers
 * lookups through a static facade. initLang must run first; it builds the single instance once,
 * and later calls are ignored even with another context. A lookup that cannot be answered returns
 * the key itself, whether it comes before init, after a failed load or for an unknown key. The key
 * text therefore doubles as the fallback display string.
 */
package com.dorrirel.AsthmaMD.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class Lang {
    // prefix for comment in string
    private static final String COMMENT_LINE_PREFIX = "#";
    // separator in lang files
    private static final String SEPARATOR = "=";

    /**
     * Set once by initLang and never replaced here, so a locale change after init does not reload
     * phrases.
     */
    private static Lang instance;

    private Context context;
    private HashMap<String, String> phrasesDict;

    private Lang(Context context){
        this.context = context;
        phrasesDict = new HashMap<>();

        String filename = getFilenameForLanguage();
        try {
            loadLangFileContent(filename);
        } catch (Exception e) {
            Log.w("Error loading file", filename);
            phrasesDict.clear();
        }
    }

    public static void initLang(@NonNull  Context context) {
        if (instance == null) {
            instance = new Lang(context);
        }
    }

    public static String localizedStringForKey(String key) {
        String result = key;
        // Before initLang the key is logged to Crashlytics and returned untranslated.
        if (instance == null) { // be sure to init lang first!
            Crashlytics.log( key);
        } else {
            result = instance.getStringForKey(key);
        }
        return result;
    }

    private String getStringForKey(String key) {
        String result = key;
        if (phrasesDict == null) {
            // nothing to do...
        } else  if (phrasesDict.size() == 0) {
            // nothing to do...
        } else {

            String phrase = phrasesDict.get(key);
            if (phrase != null) {
                result = phrase;
            }
        }
        return  result;
    }


    private void loadLangFileContent(String filePath) throws Exception {

        InputStream inputStream = context.getAssets().open(filePath);
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        String str = null;
        ArrayList<String> keyValueStrings = new ArrayList<>();

        // filling strings
        while ((str = in.readLine()) != null) {
            keyValueStrings.add(str);
        }
        in.close();

        // parsing strings
        phrasesDict.clear();

        // Lines starting with '#' and blank lines are skipped. A line is kept only if splitting on
        // '=' gives exactly two parts, so "Ok=OK" maps Ok to OK, while "a=b=c" or "key=" is
        // dropped.
        for (int i = 0; i < keyValueStrings.size(); ++i) {
            String line = keyValueStrings.get(i);
            if (line.startsWith(COMMENT_LINE_PREFIX)) {
                continue;
            } else if (line.length() == 0) {
                continue;
            } else {
                String[] kv = line.split(SEPARATOR);
                if (kv.length == 2) {
                    phrasesDict.put(kv[0], kv[1]);
                }
            }
        }
    }

    /**
     * Maps the default locale's language code to an asset name; ru, es, ar and zh get their own
     * files, and every other language falls back to lang_us.txt.
     */
    private String getFilenameForLanguage() {
        String filename = "lang_us.txt";
        // detect language here
        String selectedLanguage = Locale.getDefault().getLanguage();
        if (selectedLanguage != null) {
            if (selectedLanguage.compareTo("ru") == 0) {
                filename = "lang_ru.txt";
            } else if (selectedLanguage.compareToIgnoreCase("es") == 0) {
                filename = "lang_es.txt";
            } else if (selectedLanguage.compareToIgnoreCase("ar") == 0) {
                filename = "lang_ar.txt";
            }  else if (selectedLanguage.compareToIgnoreCase("zh") == 0) {
                filename = "lang_zh.txt";
            } else {
                filename = "lang_us.txt";
            }
        }

        return filename;
    }
}
