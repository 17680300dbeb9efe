/*
 * Confirms adding a tone to Favorites or removing it from there, then rewrites the static
 * Favorites array in MainActivity, saves it and reloads the Favorites page if it exists.
 * populate() must run before the dialog is created, because onCreateDialog() reads the list id and
 * name it stores to pick the message and the action. The OK button does the update, and Cancel
 * does nothing.
 */
package com.galvorio.realtunes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks whether to add a tone to Favorites or, shown from the Favorites list, to remove it.
 */
public class FavoriteToneDialogFragment extends DialogFragment {
    private String mToneName;
    private int mToneResId;
    private int mListId;

    public static FavoriteToneDialogFragment newInstance() {
        return new FavoriteToneDialogFragment();
    }

    public void populate(String toneName, int toneResId, int listId) {
        mToneName = toneName;
        mToneResId = toneResId;
        mListId = listId;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only the Favorites list id means remove, and any other list adds. With the two lists
        // here FAVORITES is 1, so a listId of 0 asks to add.
        final boolean remove = mListId == MainActivity.FAVORITES;
        return new AlertDialog.Builder(getActivity())
                .setMessage(getString(remove ? R.string.fav_remove_msg : R.string.fav_add_msg, mToneName))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateFavorites(remove);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Updates the Favorites list, saves it as MainActivity reads it at start and reloads its page.
     */
    private void updateFavorites(boolean remove) {
        List<MainActivity.ToneEntry> favorites =
                new ArrayList<MainActivity.ToneEntry>(Arrays.asList(MainActivity.TONES[MainActivity.FAVORITES]));
        // findTone() returns the entry object held by the earlier lists, which is the same object
        // that loadFavorites() and earlier adds put in Favorites. ToneEntry has no equals(), so
        // remove() and contains() match by reference.
        MainActivity.ToneEntry tone = MainActivity.findTone(mToneResId);
        if (remove) {
            favorites.remove(tone);
        } else if (!favorites.contains(tone)) {
            favorites.add(tone);
        }
        MainActivity.TONES[MainActivity.FAVORITES] = favorites.toArray(new MainActivity.ToneEntry[favorites.size()]);

        MainActivity.saveFavorites(getActivity());

        TonesListFragment favoritesList = MainActivity.mFragments[MainActivity.FAVORITES];
        if (favoritesList != null) {
            favoritesList.reload();
        }
    }
}
