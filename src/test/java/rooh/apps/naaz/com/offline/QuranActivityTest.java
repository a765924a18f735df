/*
 * Runs QuranActivity and PrefStore under Robolectric against the app's test assets, which hold
 * five sample verses and their sample translations. Most tests build a fresh activity through
 * open(), lay out its list to reach a card's views, and drive the menu and dialogs as a user
 * would; the rest construct PrefStore on the application and call its static methods directly.
 * PrefStore keeps its preferences in a static field that outlives one test, so setUp clears it by
 * reflection before each test, and StreamerTest reuses that reset.
 */
package rooh.apps.naaz.com.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import rooh.apps.naaz.com.offline.adapter.QuranAdapter;
import rooh.apps.naaz.com.offline.data.OfflineDataLoader;
import rooh.apps.naaz.com.offline.dialog.SweetAlertDialog;
import rooh.apps.quran.mishary.yaseen.R;

@RunWith(RobolectricTestRunner.class)
public class QuranActivityTest {
    private QuranActivity activity;

    /** PrefStore keeps its first SharedPreferences for the JVM; each test opens the new one. */
    public static void resetPrefs() throws Exception {
        // Relies on the private static field being named preferences; if it is renamed, every test
        // fails here with NoSuchFieldException.
        Field preferences = PrefStore.class.getDeclaredField("preferences");
        preferences.setAccessible(true);
        preferences.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        resetPrefs();
    }

    private void open() {
        // setup() takes the activity through create, start and resume, so onCreate has already
        // loaded the verses.
        activity = Robolectric.buildActivity(QuranActivity.class).setup().get();
    }

    private View card(int position) {
        RecyclerView verses = activity.findViewById(R.id.verses);
        // Under Robolectric the list has no size until it is measured and laid out; 4000 px of
        // height makes room for all five cards, because a card that is not laid out has no view
        // holder.
        verses.measure(0, 0);
        verses.layout(0, 0, 480, 4000);
        return verses.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithOneCardPerVerseAndTheDefaultTranslations() {
        open();
        RecyclerView verses = activity.findViewById(R.id.verses);
        assertEquals(5, verses.getAdapter().getItemCount());
        View first = card(0);
        TextView arabic = first.findViewById(R.id.arabic);
        assertEquals("نص تجريبي للآية الأولى  ١", arabic.getText().toString());
        assertNotEquals(null, arabic.getTypeface());
        // Robolectric's default density makes one sp one pixel, so 37 is the default stored font
        // size.
        assertEquals(37f, arabic.getTextSize(), 0.01f);
        TextView transliteration = first.findViewById(R.id.transliteration);
        assertEquals(View.VISIBLE, transliteration.getVisibility());
        assertTrue((transliteration.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        // Each translation in this view is followed by two newlines.
        assertEquals("Sample English text for verse 1.\n\n", text(first, R.id.translation));
        assertEquals(View.VISIBLE, first.findViewById(R.id.bismillah).getVisibility());
        assertEquals(View.GONE, card(1).findViewById(R.id.bismillah).getVisibility());
        assertEquals("nassun tajribiyyun lil-ayati 2", text(card(1), R.id.transliteration));
    }

    @Test
    public void sectionTitlesAreOneBasedVerseNumbers() {
        open();
        QuranAdapter adapter = (QuranAdapter) ((RecyclerView) activity.findViewById(R.id.verses)).getAdapter();
        assertEquals("1", adapter.getSectionTitle(0));
        assertEquals("5", adapter.getSectionTitle(4));
    }

    @Test
    public void chosenTranslationsReplaceTheCardsText() {
        open();
        shadowOf(activity).clickMenuItem(R.id.translations);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Idling the main looper lets the dialog build its list, so isItemChecked reads real
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.getListView().isItemChecked(1));
        // untick transliteration and English, tick Urdu and Hindi
        for (int item : new int[]{0, 1, 6, 2}) {
            shadowOf(dialog.getListView()).performItemClick(item);
        }
        // OK saves the indices in ascending order, 2 then 6, which is why Hindi comes before Urdu
        // below although Urdu was ticked first.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(PrefStore.hindiPdfPath, PrefStore.urduPdfPath), PrefStore.getSelectedPdfPaths());
        View first = card(0);
        // With transliteration unticked its row is hidden rather than left empty.
        assertEquals(View.GONE, first.findViewById(R.id.transliteration).getVisibility());
        assertEquals("आयत 1 के लिए नमूना हिंदी पाठ।\n\nآیت 1 کے لیے نمونہ اردو متن۔\n\n", text(first, R.id.translation));
        Spanned translation = (Spanned) ((TextView) first.findViewById(R.id.translation)).getText();
        AbsoluteSizeSpan urdu = translation.getSpans(0, translation.length(), AbsoluteSizeSpan.class)[0];
        // The Urdu text gets its own absolute size, 18 + 9 = 27, covering exactly its words and
        // not the trailing newlines.
        assertEquals(QuranActivity.textScale + 9, urdu.getSize());
        assertEquals("آیت 1 کے لیے نمونہ اردو متن۔",
                translation.subSequence(translation.getSpanStart(urdu), translation.getSpanEnd(urdu)).toString());
    }

    @Test
    public void fontSizeMenuSavesAndAppliesTheSize() {
        open();
        shadowOf(activity).clickMenuItem(R.id.font_larger);
        // Each click moves the size by 2: 37 gives 39, then two smaller clicks give 35.
        assertEquals(39, PrefStore.getFontSize());
        assertEquals(39f, ((TextView) card(0).findViewById(R.id.arabic)).getTextSize(), 0.01f);
        shadowOf(activity).clickMenuItem(R.id.font_smaller);
        shadowOf(activity).clickMenuItem(R.id.font_smaller);
        assertEquals(35, PrefStore.getFontSize());
    }

    @Test
    public void offlineLoaderLoadsTheSurahNames() throws Exception {
        open();
        // The loaded names sit in a private static field, read here by reflection; index 35 is
        // surah 36, since the index is the number minus one.
        new OfflineDataLoader(activity);
        Field names = OfflineDataLoader.class.getDeclaredField("names");
        names.setAccessible(true);
        List<?> loaded = (List<?>) names.get(null);
        assertEquals(114, loaded.size());
        assertEquals("Ya-Sin", loaded.get(35));
    }

    @Test
    public void languageCodeFollowsTheSettingOrTheSystem() {
        // No activity here: PrefStore is constructed on the application alone, and with nothing
        // stored the code is en.
        new PrefStore(RuntimeEnvironment.getApplication());
        assertEquals("en", PrefStore.getLanguageCode());
        setLanguage(3);
        // The test expects stored index 3 to mean Russian and index 9 to follow the JVM default
        // locale, here German.
        assertEquals("ru", PrefStore.getLocale().getLanguage());
        Locale.setDefault(Locale.GERMAN);
        setLanguage(9);
        assertEquals("de", PrefStore.getLanguageCode());
    }

    private void setLanguage(int language) {
        // Writes the raw setting into the preferences file PrefStore reads, with commit so it is
        // stored before the next read.
        RuntimeEnvironment.getApplication().getSharedPreferences("rooh.apps.naaz.com.yaseen", Context.MODE_PRIVATE)
                .edit().putInt(PrefStore.languageKey, language).commit();
    }

    @Test
    public void audioPathPadsAndFallsBackToTheAsset() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new PrefStore(context);
        // Numbers are padded to three digits and, with no file in the files directory, map to the
        // bundled mp3 asset.
        assertEquals("mp3/007.mp3", PrefStore.getAudioPath("7", context));
        assertEquals("mp3/012.mp3", PrefStore.getAudioPath("12", context));
        File decoded = new File(context.getFilesDir(), "003.mp3");
        assertTrue(decoded.createNewFile());
        // A matching file in the files directory is returned instead, prefixed with UNZIPPED and a
        // bar.
        assertEquals("UNZIPPED|" + decoded.getAbsolutePath(), PrefStore.getAudioPath("3", context));
        new File(context.getFilesDir(), "001.mp3").createNewFile();
        // Surah 1 keeps the asset path even when 001.mp3 exists.
        assertEquals("mp3/001.mp3", PrefStore.getAudioPath("1", context));
    }

    @Test
    public void errorDialogShowsTitleAndSpannedMessage() {
        open();
        SpannableString message = new SpannableString("Could not play 'Ya-Sin'.");
        // StyleSpan(1) is bold; characters 15 to 23 cover the quoted name after the 15-character
        // text before it.
        message.setSpan(new StyleSpan(1), 15, 23, 0);
        SweetAlertDialog alert = new SweetAlertDialog(activity, 1);
        // The text is set after show, so the setters must update a dialog already on screen.
        alert.show();
        alert.setTitleText("An error occurred");
        alert.setContentText(message, true);
        ShadowAlertDialog shown = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals("An error occurred", shown.getTitle().toString());
        assertEquals(1, ((Spanned) shown.getMessage()).getSpans(0, 24, StyleSpan.class).length);
    }

    @Test
    @Config(qualifiers = "ur")
    public void initCheckBoxesSeedsFromTheSystemLanguageAndKeepsAStoredChoice() {
        new PrefStore(RuntimeEnvironment.getApplication());
        String[] translations = new String[12];
        PrefStore.initCheckBoxes(translations);
        assertEquals(Arrays.asList(PrefStore.urduPdfPath), PrefStore.getSelectedPdfPaths());
        // Indices 12 and -1 fall outside the twelve items and are dropped, and the kept 11 and 0
        // come back in index order.
        PrefStore.saveCheckedTranslations(Arrays.asList(11, 0, 12, -1), true);
        // A second seeding keeps the stored choice instead of seeding Urdu again.
        PrefStore.initCheckBoxes(translations);
        assertEquals(Arrays.asList(PrefStore.transliterationPdfPath, PrefStore.spanishPdfPath),
                PrefStore.getSelectedPdfPaths());
        assertFalse(PrefStore.getCheckBoxes()[6]);
    }

    @Test
    @Config(qualifiers = "in")
    public void initCheckBoxesMapsTheLegacyIndonesianCode() {
        new PrefStore(RuntimeEnvironment.getApplication());
        PrefStore.initCheckBoxes(new String[12]);
        assertEquals(Arrays.asList(PrefStore.indonesianPdfPath), PrefStore.getSelectedPdfPaths());
    }

    @Test
    public void nothingIsSavedBeforeTheTranslationsAreSeeded() {
        new PrefStore(RuntimeEnvironment.getApplication());
        PrefStore.saveCheckedTranslations(Arrays.asList(1), true);
        // Before any seeding there are no boxes, so the save has no effect; seeding with zero
        // items does not count, and the twelve-item seeding gives transliteration plus English.
        assertEquals(0, PrefStore.getCheckBoxes().length);
        PrefStore.initCheckBoxes(new String[0]);
        PrefStore.initCheckBoxes(new String[12]);
        assertEquals(Arrays.asList(PrefStore.transliterationPdfPath, PrefStore.englishPdfPath),
                PrefStore.getSelectedPdfPaths());
    }
}
