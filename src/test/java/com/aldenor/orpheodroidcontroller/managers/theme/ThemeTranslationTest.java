/*
 * Checks that ThemeManager and TranslationManager answer from an Application document parsed with
 * SimpleXML from the inline XML below. ThemeManager turns properties into colours, numbers or
 * strings and finds asset URIs by usage; TranslationManager answers built-in values before init
 * and then follows Locale.getDefault() at each call. Because the tests change the default locale,
 * tearDown restores the locale saved when the test object was created.
 */
package com.aldenor.orpheodroidcontroller.managers.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

import java.io.ByteArrayInputStream;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ThemeTranslationTest {

    /**
     * Both Config blocks set theme_nav_bar_bg_color; the test expects the later value, #80ff0000,
     * to win over #336699.
     */
    private static final String APPLICATION = "<Application id='sample'><ApplicationMetadata>"
            + "<Config><PropertySet><Property name='theme_nav_bar_bg_color'>#336699</Property>"
            + "<Property name='theme_intro_poi'>3</Property><Property name='theme_loading_animation'>intro.json</Property></PropertySet>"
            + "<AssetRef id='bg' usage='theme_html_bg_image'/></Config>"
            + "<Config><PropertySet><Property name='theme_nav_bar_bg_color'>#80ff0000</Property></PropertySet></Config>"
            + "<Language lang='fr' value='Français'><PropertySet><Property name='ui_ok'>Valider</Property></PropertySet></Language>"
            + "<Language lang='en' value='English'><PropertySet><Property name='ui_ok'>Ok</Property></PropertySet></Language>"
            + "</ApplicationMetadata><Asset id='bg'><Source uri='http://localhost:8080/files/bg.png'/></Asset></Application>";

    private final Locale defaultLocale = Locale.getDefault();

    private static Application application() throws Exception {
        // Parsed non-strictly, so elements that Application does not map are skipped rather than
        // failing the parse.
        return new Persister().read(Application.class, new ByteArrayInputStream(APPLICATION.getBytes("UTF-8")), false);
    }

    @After
    public void tearDown() {
        Locale.setDefault(defaultLocale);
    }

    @Test
    public void themeAnswersPropertiesAndAssetsOfTheApplication() throws Exception {
        ThemeManager theme = ThemeManager.getInstance(RuntimeEnvironment.getApplication());
        theme.init(application());
        // #80ff0000 parses to alpha 0x80, red 0xff, green 0 and blue 0.
        assertEquals(Integer.valueOf(Color.argb(0x80, 0xff, 0, 0)), ThemeManager.getInstance().getProperty("theme_nav_bar_bg_color"));
        // The text "3" comes back as the Integer 3.
        assertEquals(Integer.valueOf(3), theme.getProperty("theme_intro_poi"));
        // A value that is neither a colour nor a number gives null from getProperty but is still
        // returned as text by getPropertyString.
        assertNull(theme.getProperty("theme_loading_animation"));
        assertEquals("intro.json", theme.getPropertyString("theme_loading_animation"));
        // The usage leads through AssetRef id 'bg' to the Asset of that id and its Source URI.
        assertEquals("http://localhost:8080/files/bg.png", theme.getAssetUri("theme_html_bg_image"));
        assertTrue(theme.isProperty("theme_intro_poi"));
        assertFalse(theme.isProperty("theme_gps_chaining_triggering_by_keycode"));
        assertNull(theme.getProperty("theme_tabs_bg_color"));
        assertNull(theme.getAssetUri("theme_list_bg_image"));
    }

    @Test
    public void translationsFollowTheLanguageAndBuiltInValuesAnswerBeforeInit() throws Exception {
        TranslationManager translations = TranslationManager.getInstance(RuntimeEnvironment.getApplication());
        // These built-in values answer before init has been called.
        assertEquals("sample", translations.getTranslationForDefaultLocale("application_id"));
        assertEquals("http://localhost:8080/", translations.getTranslationForDefaultLocale("server_uri"));
        assertEquals("Download failed", translations.getTranslationForDefaultLocale("loading_download_app_failed"));

        translations.init(application());
        // The language is read from the default locale at each call, so switching the locale
        // switches the answer without calling init again.
        Locale.setDefault(Locale.FRENCH);
        assertEquals("Valider", translations.getTranslationForDefaultLocale("ui_ok"));
        Locale.setDefault(Locale.ENGLISH);
        assertEquals("Ok", translations.getTranslationForDefaultLocale("ui_ok"));
        // A key missing from the application still gets its built-in English value.
        assertEquals("No content server found", translations.getTranslationForDefaultLocale("loading_no_server_found"));
        // A key known nowhere gives null.
        assertNull(translations.getTranslationForDefaultLocale("missing_key"));
        Locale.setDefault(Locale.GERMAN);
        // German is not among the application's languages, so the built-in "OK" is returned
        // instead of either application value.
        assertEquals("OK", translations.getTranslationForDefaultLocale("ui_ok")); // built-in
    }
}
