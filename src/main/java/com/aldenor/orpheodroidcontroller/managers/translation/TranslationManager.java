package com.aldenor.orpheodroidcontroller.managers.translation;

import android.content.Context;

import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Language;

import java.util.List;
import java.util.Locale;

/**
 * Texts of the app by key. After init(Application), a key is first looked up in the PropertySet of
 * the application's Language whose lang is the default locale's language (the language chosen in
 * LanguagesActivity: OrpheoApplication.updateLocaleLanguage makes it the default locale):
 * <pre>
 * &lt;Language lang="fr" value="Français" uri="http://.../flag_fr.png"&gt;
 *   &lt;PropertySet&gt;&lt;Property name="ui_ok"&gt;Valider&lt;/Property&gt;...&lt;/PropertySet&gt;
 * &lt;/Language&gt;
 * </pre>
 * Otherwise (and always before init) the app's string resource of that name answers, e.g.
 * application_id, server_uri and loading_* (res/values/config.xml); a key found nowhere gives null.
 */
public class TranslationManager {

    private static TranslationManager instance;

    private final Context context;
    private List<Language> languages;

    public static synchronized TranslationManager getInstance(Context context) {
        if (instance == null) {
            instance = new TranslationManager(context.getApplicationContext());
        }
        return instance;
    }

    private TranslationManager(Context context) {
        this.context = context;
    }

    public synchronized void init(Application application) {
        languages = application.getApplicationMetadata() != null ? application.getApplicationMetadata().getLanguageList() : null;
    }

    public synchronized String getTranslationForDefaultLocale(String key) {
        String lang = Locale.getDefault().getLanguage();
        if (languages != null) {
            for (Language language : languages) {
                if (lang.equalsIgnoreCase(language.getLang()) && language.getPropertySet() != null && language.getPropertySet().getList() != null) {
                    for (Property p : language.getPropertySet().getList()) {
                        if (key.equals(p.getName())) {
                            return p.getProperty();
                        }
                    }
                }
            }
        }
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : null;
    }
}
