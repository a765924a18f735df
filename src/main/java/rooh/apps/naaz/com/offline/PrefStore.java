/*
 * Keeps the app's settings in one private SharedPreferences file and turns some of them into
 * derived values: checkbox flags become asset text paths, stored millisecond times become mm:ss
 * text, a stored language index becomes a language code, and a surah number becomes an audio
 * source. The preferences handle is static and is assigned only by the constructor, so a PrefStore
 * must be constructed with a Context before any static method runs, or those methods dereference
 * null. initCheckBoxes writes the flag count and its defaults; getCheckBoxes,
 * saveCheckedTranslations and getSelectedPdfPaths all read that count and act on nothing while it
 * is still zero.
 */
package rooh.apps.naaz.com.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rooh.apps.naaz.com.offline.dialog.MP3Decoder;

public class PrefStore {
    /**
     * Preference keys are public non-final statics, so reassigning one changes where every later
     * read and write goes.
     */
    public static String lastSurahNameKey = "LAST_SURAH_NAME";
    public static String lastSurahNumberKey = "LAST_SURAH_NUMBER";
    public static String lastSeekKey = "LAST_SEEK";
    public static String lastStartTimeKey = "LAST_START_TIME";
    public static String lastEndTimeKey = "LAST_END_TIME_NEW";
    public static String lastStartTimeNewKey = "LAST_START_TIME_NEW";
    public static String repeatKey = "ON_REPEAT";
    public static String languageKey = "LANGUAGE";
    public static String phoneStatePermissionKey = "PHONE_STATE_PERMISSION";
    public static String translationsKey = "TRANSLATIONS";
    /**
     * Holds the number of checkbox flags; each flag is stored under this key with its index
     * appended, e.g. CHECKBOXARRAY3 for index 3.
     */
    public static String checkBoxArrayKey = "CHECKBOXARRAY";
    public static String fontSizeKey = "FONTSIZE";

    /**
     * Asset paths returned by getSelectedPdfPaths; which checkbox index maps to which path is
     * fixed by the switch there, not by the order of these fields.
     */
    public static String transliterationPdfPath = "pdf/en.transliteration.txt";
    public static String englishPdfPath = "pdf/en.txt";
    public static String banglaPdfPath = "pdf/bn.txt";
    public static String hindiPdfPath = "pdf/hi.txt";
    public static String indonesianPdfPath = "pdf/id.txt";
    public static String russianPdfPath = "pdf/ru.txt";
    public static String urduPdfPath = "pdf/ur.txt";
    public static String turkishPdfPath = "pdf/tr.txt";
    public static String italianPdfPath = "pdf/it.txt";
    public static String frenchPdfPath = "pdf/fr.txt";
    public static String spanishPdfPath = "pdf/es.txt";
    public static String germanPdfPath = "pdf/de.txt";

    /**
     * Shared by every instance and static method; only the first construction sets it, and later
     * constructions keep that first handle.
     */
    private static SharedPreferences preferences;

    public PrefStore(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences("rooh.apps.naaz.com.yaseen", Context.MODE_PRIVATE);
        }
    }

    /**
     * Each setter opens an editor, writes one value and calls commit, which writes to storage on
     * the calling thread before returning.
     */
    public static void saveOnRepeat(boolean onRepeat) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(repeatKey, onRepeat);
        editor.commit();
    }

    public static void saveLastSeek(int seek) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(lastSeekKey, seek);
        editor.commit();
    }

    public static void saveLastStartTime(String time) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(lastStartTimeKey, time);
        editor.commit();
    }

    /**
     * Stored as raw milliseconds; getLastEndTime reads it back only as formatted mm:ss text.
     */
    public static void saveLastEndTime(long time) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(lastEndTimeKey, time);
        editor.commit();
    }

    public static void saveLastStartTimeNew(long time) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(lastStartTimeNewKey, time);
        editor.commit();
    }

    public static void saveLastSurahNumber(String number) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(lastSurahNumberKey, number);
        editor.commit();
    }

    public static void saveLastSurahName(String name) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(lastSurahNameKey, name);
        editor.commit();
    }

    public static void saveFontSize(int fontSize) {
        SharedPreferences.Editor editor = preferences.edit();
        // Font size uses this literal key rather than fontSizeKey, so getFontSize must read the
        // same literal.
        editor.putInt("FONT_SIZE_DISCREEEEE", fontSize);
        editor.commit();
    }

    /**
     * Rebuilds the flag array from the stored count; before initCheckBoxes has run the count reads
     * as 0 and an empty array comes back, and a missing flag reads as false.
     */
    public static boolean[] getCheckBoxes() {
        int size = preferences.getInt(checkBoxArrayKey, 0);
        boolean[] checkBoxes = new boolean[size];
        for (int i = 0; i < size; i++) {
            checkBoxes[i] = preferences.getBoolean(checkBoxArrayKey + i, false);
        }
        return checkBoxes;
    }

    /**
     * Replaces the whole selection: every index from 0 to the stored count minus one is cleared,
     * then set to true only if it appears in translationIds, and ids outside that range are
     * ignored. For count 4 and ids [1, 3] the flags become false, true, false, true.
     */
    public static void saveCheckedTranslations(List<Integer> translationIds, boolean checked) {
        int size = preferences.getInt(checkBoxArrayKey, 0);
        // A zero count means no flags exist yet, so there is no range to write and nothing is
        // saved.
        if (size == 0) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < size; i++) {
            // Writing false first and then true in the same editor leaves true, since the later
            // put for a key wins when committed.
            editor.putBoolean(checkBoxArrayKey + i, false);
            for (Integer translationId : translationIds) {
                if (translationId == i) {
                    editor.putBoolean(checkBoxArrayKey + i, true);
                    break;
                }
            }
        }
        editor.commit();
    }

    /**
     * Seeds the flags sized to translations.length, with defaults chosen from the system language;
     * once a nonzero count is stored it returns at once, so later calls leave the user's choices
     * alone.
     */
    public static void initCheckBoxes(String[] translations) {
        if (preferences.getInt(checkBoxArrayKey, 0) != 0) {
            return;
        }
        List<Integer> defaults = new ArrayList<>(2);
        // Uses the system configuration, not the app's language setting, and each default index
        // matches a slot in getSelectedPdfPaths; for example a device set to Russian checks index
        // 5, which maps to pdf/ru.txt.
        switch (Resources.getSystem().getConfiguration().locale.getLanguage()) {
            case "hi":
                defaults.add(2);
                break;
            // Indonesian can be reported as the older code in or as id, so both select index 3.
            case "in":
            case "id":
                defaults.add(3);
                break;
            case "bn":
                defaults.add(4);
                break;
            case "ru":
                defaults.add(5);
                break;
            case "ur":
                defaults.add(6);
                break;
            case "fr":
                defaults.add(7);
                break;
            case "tr":
                defaults.add(8);
                break;
            case "it":
                defaults.add(9);
                break;
            case "de":
                defaults.add(10);
                break;
            case "es":
                defaults.add(11);
                break;
            // Any language without its own case, English included, gets indices 0 and 1.
            case "en":
            default:
                // transliteration and English
                defaults.add(0);
                defaults.add(1);
                break;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(checkBoxArrayKey, translations.length);
        for (int i = 0; i < translations.length; i++) {
            // An index is checked only if it is in defaults and below translations.length, so a
            // default past the end of the array is not stored.
            editor.putBoolean(checkBoxArrayKey + i, defaults.contains(i));
        }
        editor.commit();
    }

    /**
     * Walks the stored flags in index order and collects the path for each checked one, so output
     * follows index order; flags 0, 1 and 6 give transliteration, English, then Urdu. Indices
     * above 11 have no case and add nothing, and before initialisation the list is empty.
     */
    public static List<String> getSelectedPdfPaths() {
        List<String> pdfs = new ArrayList<>();
        boolean checked;
        int size = preferences.getInt(checkBoxArrayKey, 0);
        for (int i = 0; i < size; i++) {
            checked = preferences.getBoolean(checkBoxArrayKey + i, false);
            switch (i) {
                case 0:
                    if (checked) {
                        pdfs.add(transliterationPdfPath);
                    }
                    break;
                case 1:
                    if (checked) {
                        pdfs.add(englishPdfPath);
                    }
                    break;
                case 2:
                    if (checked) {
                        pdfs.add(hindiPdfPath);
                    }
                    break;
                case 3:
                    if (checked) {
                        pdfs.add(indonesianPdfPath);
                    }
                    break;
                case 4:
                    if (checked) {
                        pdfs.add(banglaPdfPath);
                    }
                    break;
                case 5:
                    if (checked) {
                        pdfs.add(russianPdfPath);
                    }
                    break;
                case 6:
                    if (checked) {
                        pdfs.add(urduPdfPath);
                    }
                    break;
                case 7:
                    if (checked) {
                        pdfs.add(frenchPdfPath);
                    }
                    break;
                case 8:
                    if (checked) {
                        pdfs.add(turkishPdfPath);
                    }
                    break;
                case 9:
                    if (checked) {
                        pdfs.add(italianPdfPath);
                    }
                    break;
                case 10:
                    if (checked) {
                        pdfs.add(germanPdfPath);
                    }
                    break;
                case 11:
                    if (checked) {
                        pdfs.add(spanishPdfPath);
                    }
                    break;
            }
        }
        return pdfs;
    }

    public static int getFontSize() {
        // 37 is returned when no size has been saved.
        return preferences.getInt("FONT_SIZE_DISCREEEEE", 37);
    }

    public static int getLastSeek() {
        return preferences.getInt(lastSeekKey, 0);
    }

    /**
     * A missing value reads as 0 ms, which formats as 00:00.
     */
    public static String getLastEndTime() {
        return TimeFormat.formatTime(preferences.getLong(lastEndTimeKey, 0));
    }

    public static String getLastStartTimeNew() {
        return TimeFormat.formatTime(preferences.getLong(lastStartTimeNewKey, 0));
    }

    public static boolean isOnRepeat() {
        return preferences.getBoolean(repeatKey, false);
    }

    public static String getLastSurahNumber() {
        // Defaults to surah 1 as text, the same String form that getAudioPath parses.
        return preferences.getString(lastSurahNumberKey, "1");
    }

    public static int getLanguage() {
        return preferences.getInt(languageKey, 0);
    }

    public static String getReciterName() {
        return "Said Al Ghamdi";
    }

    /**
     * Maps the stored language index to a language code: 0 follows the system locale, 1 to 5 pick
     * fixed languages, and any other value falls back to the default locale; with nothing stored
     * the index is 0.
     */
    public static String getLanguageCode() {
        Locale locale;
        switch (getLanguage()) {
            case 0:
                locale = Resources.getSystem().getConfiguration().locale;
                break;
            case 1:
                locale = new Locale("ar");
                break;
            case 2:
                locale = new Locale("en");
                break;
            case 3:
                locale = new Locale("ru");
                break;
            case 4:
                locale = new Locale("es");
                break;
            case 5:
                locale = new Locale("hi");
                break;
            default:
                locale = Locale.getDefault();
        }
        return locale.getLanguage();
    }

    /**
     * Builds a locale from the language code alone, so the country and variant of the source
     * locale are dropped.
     */
    public static Locale getLocale() {
        return new Locale(getLanguageCode());
    }

    /**
     * Returns either an asset path such as mp3/005.mp3 or, for surahs 2 to 8, the absolute path of
     * an extracted file in the app files directory prefixed with UNZIPPED| so the caller can tell
     * the two apart. A file already on disk is reused; otherwise MP3Decoder.decodeAndSaveFile is
     * asked to create it, and a null result or any exception falls back to the asset path.
     */
    public static String getAudioPath(String surahNumber, Context context) {
        // Parsed before the try block, so a non-numeric surahNumber throws NumberFormatException
        // to the caller.
        int number = Integer.parseInt(surahNumber);
        // The three-digit form, e.g. 5 becoming 005, names both the asset and the extracted file.
        String zipName = TimeFormat.padLeadingZeros(surahNumber);
        String path = "mp3/" + zipName + ".mp3";
        String unzipped = null;
        // Only 2 through 8 are handled on disk; 1 and anything from 9 up always get the asset
        // path.
        if (number > 1 && number < 9) {
            File file = new File(context.getFilesDir(), zipName + ".mp3");
            try {
                if (file.exists()) {
                    unzipped = file.getAbsolutePath();
                } else {
                    file = MP3Decoder.decodeAndSaveFile(zipName, context);
                    if (file != null) {
                        unzipped = file.getAbsolutePath();
                    }
                }
            } catch (Exception e) {
                // fall back to the asset path
            }
        }
        return unzipped != null ? "UNZIPPED|" + unzipped : path;
    }
}
