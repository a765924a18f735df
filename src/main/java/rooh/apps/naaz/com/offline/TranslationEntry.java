/*
 * Holds one verse's Arabic line and number plus a map from translation file path to that verse's
 * line, filled by QuranActivity; each language getter is a lookup under one fixed PrefStore path.
 */
package rooh.apps.naaz.com.offline;

import java.util.HashMap;
import java.util.Map;

/**
 * One verse: its Arabic text, its number as a verse mark, and the text of each chosen translation
 * keyed by its file in PrefStore. A translation that is not chosen reads as null.
 */
public class TranslationEntry {
    private String arabicText;
    /**
     * 1-based: QuranActivity passes the line index plus one.
     */
    private int number;
    private Map<String, String> translations = new HashMap<>();

    public TranslationEntry(String arabicText, int number) {
        this.arabicText = arabicText;
        this.number = number;
    }

    public void putTranslation(String pdfPath, String text) {
        // A second text for the same path replaces the first.
        translations.put(pdfPath, text);
    }

    public String getArabicText() {
        return arabicText;
    }

    /**
     * The verse number in Arabic-Indic digits, e.g. 12 gives "١٢".
     */
    public String getArabicAlt() {
        StringBuilder digits = new StringBuilder();
        for (char digit : String.valueOf(number).toCharArray()) {
            // Each ASCII digit's distance from '0' is added to U+0660, the Arabic-Indic zero, so
            // '1' gives U+0661 and '2' gives U+0662.
            digits.append((char) ('\u0660' + digit - '0'));
        }
        return digits.toString();
    }

    public String getTransliteration() {
        // Null unless the transliteration file was among the selected paths at the last refresh.
        return translations.get(PrefStore.transliterationPdfPath);
    }

    public String getEnglish() {
        return translations.get(PrefStore.englishPdfPath);
    }

    public String getBengali() {
        return translations.get(PrefStore.banglaPdfPath);
    }

    public String getHindi() {
        return translations.get(PrefStore.hindiPdfPath);
    }

    public String getIndonesian() {
        return translations.get(PrefStore.indonesianPdfPath);
    }

    public String getRussian() {
        return translations.get(PrefStore.russianPdfPath);
    }

    public String getUrdu() {
        return translations.get(PrefStore.urduPdfPath);
    }

    public String getFrench() {
        return translations.get(PrefStore.frenchPdfPath);
    }

    public String getGerman() {
        return translations.get(PrefStore.germanPdfPath);
    }

    public String getItalian() {
        return translations.get(PrefStore.italianPdfPath);
    }

    public String getTurkish() {
        return translations.get(PrefStore.turkishPdfPath);
    }

    public String getSpanish() {
        return translations.get(PrefStore.spanishPdfPath);
    }
}
