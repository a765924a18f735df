/*
 * Builds a static list of OfflineItem entries, one per name that the OfflineStore loads for the
 * given Activity.
 */
package rooh.apps.naaz.com.offline.data;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class OfflineDataLoader {
    private static List<Object> items = new ArrayList<>();
    private static List<OfflineItem> entries = new ArrayList<>(114);
    private static List<String> names;
    private OfflineStore store;

    public OfflineDataLoader(Activity activity) {

        store = new OfflineStore(activity);
        // rebuild the shared entry list from the store's names
        names = store.loadList(store.getListSource());
        // The list is static and shared by all instances, so clearing it first stops each new
        // loader from appending duplicates of earlier entries.
        entries.clear();
        for (String name : names) entries.add(new OfflineItem(name));
    }

}
