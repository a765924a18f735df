/*
 * Reads the Arabic verses from an asset into a list of cards, attaches each chosen translation to
 * its verse, and hosts the player bar and the menu. onCreate must construct PrefStore before any
 * of its static getters run, then seed the translation ticks and read the font size before
 * building the list, since the refresh reads the chosen translations. The verses list is made once
 * and handed to the adapter, so every refresh refills that same list and then notifies the
 * adapter. Menu actions write to PrefStore first, then reload or rebind from what it returns.
 */
package rooh.apps.naaz.com.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import rooh.apps.naaz.com.offline.adapter.QuranAdapter;
import rooh.apps.naaz.com.offline.data.OfflineDataLoader;
import rooh.apps.naaz.com.offline.player.mishary.Streamer;
import rooh.apps.quran.mishary.yaseen.R;

/**
 * The launcher: one card per verse with the chosen translations, and the player bar.
 */
public class QuranActivity extends Activity {
    public static int colorWhite = Color.WHITE;
    public static int colorOrange = 0xffff9800;
    /**
     * The Arabic text size in sp, from PrefStore.getFontSize().
     */
    public static int fontSize;
    /**
     * The transliteration's and translations' text size in sp.
     */
    public static int textScale = 18;

    /**
     * The most recently created activity; null until the first onCreate.
     */
    private static QuranActivity instance;
    /**
     * Shared with the adapter by reference, so it is only refilled in place and never replaced.
     */
    private List<TranslationEntry> verses = new ArrayList<>();
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    public static QuranActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        new PrefStore(this);
        PrefStore.initCheckBoxes(getResources().getStringArray(R.array.translations));
        fontSize = PrefStore.getFontSize();
        new OfflineDataLoader(this);
        setContentView(R.layout.activity_quran);
        recyclerView = findViewById(R.id.verses);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new QuranAdapter(verses, this));
        // Runs only after the adapter is set, because it ends by notifying the adapter.
        onDataRefreshed();
        Streamer.attachToActivity(this, PrefStore.getReciterName(), PrefStore.getLastSurahNumber());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the player's position when the screen leaves the foreground, so a new activity
        // can show it again.
        Streamer.savePlaybackState();
    }

    /**
     * Reloads the verses with the translations chosen now.
     */
    public void onDataRefreshed() {
        verses.clear();
        // One card per line: line i of the asset becomes verse i + 1.
        List<String> arabic = readLines("quran/yaseen.txt");
        for (int i = 0; i < arabic.size(); i++) {
            verses.add(new TranslationEntry(arabic.get(i), i + 1));
        }
        // Line i of each selected file is taken as the translation of verse i + 1, so each
        // selected file must have at least as many lines as the Arabic asset.
        for (String pdfPath : PrefStore.getSelectedPdfPaths()) {
            List<String> lines = readLines(pdfPath);
            for (int i = 0; i < verses.size(); i++) {
                verses.get(i).putTranslation(pdfPath, lines.get(i));
            }
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    public void onFontSizeChanged(int position) {
        fontSize = PrefStore.getFontSize();
        recyclerView.getAdapter().notifyDataSetChanged();
        // Scrolls back to the card that was at the top before the change, so the reader keeps
        // their place while card heights change.
        layoutManager.scrollToPosition(position);
    }

    private List<String> readLines(String asset) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(getAssets().open(asset), "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                lines.add(line);
            }
        } catch (IOException e) {
            // A read error is only logged; the lines read so far, possibly none, are returned, so
            // a missing Arabic asset gives an empty list.
            e.printStackTrace();
        }
        return lines;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.quran, menu);
        menu.findItem(R.id.repeat).setChecked(PrefStore.isOnRepeat());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.translations:
                showTranslations();
                return true;
            case R.id.repeat:
                // Flips the stored flag, then reads it back so the tick shows what was saved.
                PrefStore.saveOnRepeat(!PrefStore.isOnRepeat());
                item.setChecked(PrefStore.isOnRepeat());
                return true;
            case R.id.font_larger:
                // Saves 2 more than the size in use, e.g. 37 becomes 39, with no range check here;
                // onFontSizeChanged then reads the saved value back.
                PrefStore.saveFontSize(fontSize + 2);
                onFontSizeChanged(layoutManager.findFirstVisibleItemPosition());
                return true;
            case R.id.font_smaller:
                PrefStore.saveFontSize(fontSize - 2);
                onFontSizeChanged(layoutManager.findFirstVisibleItemPosition());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // OK saves the ticks and reloads the cards.
    private void showTranslations() {
        // The dialog's listener writes into this array and OK reads the same array, so it carries
        // the user's ticks from one to the other.
        final boolean[] checked = PrefStore.getCheckBoxes();
        new AlertDialog.Builder(this)
                .setMultiChoiceItems(R.array.translations, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<Integer> translationIds = new ArrayList<>();
                        // Collects the ticked indices in ascending order, e.g. ticks clicked at 6
                        // then 2 give [2, 6].
                        for (int i = 0; i < checked.length; i++) {
                            if (checked[i]) {
                                translationIds.add(i);
                            }
                        }
                        PrefStore.saveCheckedTranslations(translationIds, true);
                        onDataRefreshed();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
