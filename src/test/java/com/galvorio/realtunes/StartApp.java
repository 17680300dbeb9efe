package com.galvorio.realtunes;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

/**
 * The start example, run by README's start command: Android (Robolectric here) starts MainActivity
 * and this prints the first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * The device's part: Robolectric's MediaPlayer knows no lengths, so it is told each raw tone's,
     * in ms, as sox measures the files.
     */
    static void giveToneLengths() {
        final Map<Integer, Integer> lengths = new HashMap<>();
        lengths.put(R.raw.chime_low, 2060);
        lengths.put(R.raw.chime_mid, 2060);
        lengths.put(R.raw.chime_high, 3060);
        for (Map.Entry<Integer, Integer> tone : lengths.entrySet()) {
            ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource("android.resource://com.galvorio.realtunes/" + tone.getKey()),
                    new ShadowMediaPlayer.MediaInfo(tone.getValue(), 0));
        }
    }

    @Test
    public void start() {
        giveToneLengths();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        for (int list = 0; list < MainActivity.TONES.length; list++) {
            System.out.println("== " + pager.getAdapter().getPageTitle(list) + " ==");
            ListView rows = MainActivity.mFragments[list].getListView();
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                System.out.println(((TextView) row.findViewById(R.id.tvToneName)).getText() + "  "
                        + ((TextView) row.findViewById(R.id.tvDuration)).getText());
            }
        }
    }
}
