/*
 * Holds a single name string fixed by its constructor.
 */
package rooh.apps.naaz.com.offline.data;

/**
 * One entry of the offline list: a surah name.
 */
public class OfflineItem {
    private String name;

    public OfflineItem(String name) {
        this.name = name;
    }
}
