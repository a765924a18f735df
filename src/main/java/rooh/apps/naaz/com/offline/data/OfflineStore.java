/*
 * Turns the surah_names array into Surah objects one to one, keeping the array's order.
 */
package rooh.apps.naaz.com.offline.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rooh.apps.naaz.com.offline.model.Surah;
import rooh.apps.quran.mishary.yaseen.R;

/**
 * The 114 surah names, in order, from the surah_names string-array. Surah number n is index n - 1.
 */
public class OfflineStore {
    private Context context;

    public OfflineStore(Context context) {
        this.context = context;
    }

    public String[] getListSource() {
        return context.getResources().getStringArray(R.array.surah_names);
    }

    public List<String> loadList(String[] source) {
        // A fixed-size view backed by the array: set writes through, while add and remove throw.
        return Arrays.asList(source);
    }

    public List<Surah> getAllSurahs() {
        // 114 only presizes the list; a longer or shorter array still yields one Surah per name.
        List<Surah> surahs = new ArrayList<>(114);
        for (String name : loadList(getListSource())) surahs.add(new Surah(name));
        return surahs;
    }
}
