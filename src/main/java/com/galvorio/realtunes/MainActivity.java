/*
 * Runs the app's single screen: a pager with one page per tone list, where the lists live in the
 * static TONES array that the Favorites dialog also rewrites. onCreate() loads the saved Favorites
 * into the last list before the layout and adapter are set up. mFragments holds one slot per page,
 * and it is read with null checks wherever a page's fragment is needed, to stop playback on a page
 * change or to reload Favorites.
 */
package com.galvorio.realtunes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity {
    private static final String PREFS = "favorites";
    private static final String PREF_FAVORITES = "favorite_tones";

    public static class ToneEntry {
        public String title;
        public int resId;
        public String duration;

        public ToneEntry(String title, int resId, String duration) {
            this.title = title;
            this.resId = resId;
            this.duration = duration;
        }
    }

    /**
     * One list of tones per page. The last list is Favorites, filled from the saved favorites in
     * onCreate().
     */
    public static ToneEntry[][] TONES = {
            {
                    new ToneEntry("Low Chime", R.raw.chime_low, "0:02"),
                    new ToneEntry("Mid Chime", R.raw.chime_mid, "0:02"),
                    new ToneEntry("High Chime", R.raw.chime_high, "0:03"),
            },
            {},
    };
    /**
     * FAVORITES is always the last index, which is 1 with the two lists here. findTone() searches
     * only the lists before it.
     */
    public static final int FAVORITES = TONES.length - 1;

    /**
     * Its length is fixed from TONES.length when the class loads, and it is indexed by page
     * position like TONES.
     */
    public static TonesListFragment[] mFragments = new TonesListFragment[TONES.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Favorites are loaded before the pager is set up, so the pages it builds see the saved
        // list.
        loadFavorites();
        setContentView(R.layout.activity_main);
        final String[] titles = getResources().getStringArray(R.array.list_titles);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return TonesListFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                return TONES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A tone that plays in a list left behind stops.
                for (TonesListFragment fr : mFragments) {
                    // Every page except the one just selected stops, and slots that are still null
                    // are skipped.
                    if (fr != null && fr != mFragments[position]) {
                        fr.stopPlayback();
                    }
                }
            }
        });
    }

    /**
     * Favorites are saved as the resource entry names of their tones, in order, joined by commas.
     */
    private void loadFavorites() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String saved = prefs.getString(PREF_FAVORITES, "");
        List<ToneEntry> favorites = new ArrayList<ToneEntry>();
        // split() drops trailing empty strings, so the saved text "chime_high,chime_low," gives
        // two names. A name that resolves to no tone in the earlier lists gives null here and is
        // skipped.
        for (String name : saved.split(",")) {
            ToneEntry entry = findTone(getResources().getIdentifier(name, "raw", getPackageName()));
            if (entry != null) {
                favorites.add(entry);
            }
        }
        TONES[FAVORITES] = favorites.toArray(new ToneEntry[favorites.size()]);
    }

    static void saveFavorites(Context context) {
        StringBuilder saved = new StringBuilder();
        for (ToneEntry entry : TONES[FAVORITES]) {
            // Each entry writes its name followed by a comma, so the trailing comma is always
            // there. On the next load, split() discards it again.
            saved.append(context.getResources().getResourceEntryName(entry.resId)).append(',');
        }
        // commit() writes synchronously, so the list is stored before the dialog reloads the
        // Favorites page.
        context.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(PREF_FAVORITES, saved.toString()).commit();
    }

    /**
     * The entry of a tone in the lists before Favorites, or null.
     */
    public static ToneEntry findTone(int resId) {
        // The first match in list order wins.
        for (int list = 0; list < FAVORITES; list++) {
            for (ToneEntry entry : TONES[list]) {
                if (entry.resId == resId) {
                    return entry;
                }
            }
        }
        return null;
    }
}
