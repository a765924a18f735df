/*
 * Holds one surah name, set by the constructor and read back by getName.
 */
package rooh.apps.naaz.com.offline.model;

public class Surah {
    private String name;

    public Surah(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
