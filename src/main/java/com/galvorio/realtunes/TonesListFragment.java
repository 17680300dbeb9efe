/*
 * Shows one tone list from MainActivity.TONES as rows that play a preview on tap, offer a favorite
 * dialog on long press, and expand a toolbar for setting the tone as ringtone, notification or
 * alarm. A tap goes through play(), which releases any previous MediaPlayer and starts a new one;
 * a Handler then polls the player every 100 ms to fill the row's progress bar. mState,
 * mCurrentPosition and mPlayer are shared by playback, the row icons and the adapter's binding, so
 * a rebound row shows the right play or pause icon. A toolbar action copies the raw resource to a
 * file, enters it in MediaStore and makes it the system default for its type.
 */
package com.galvorio.realtunes;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Instances are cached per list id in MainActivity.mFragments, so get them through newInstance
 * rather than the constructor.
 */
public class TonesListFragment extends ListFragment {
    /**
     * Created with the fragment, so progress updates are posted to that thread's looper.
     */
    protected Handler mHandler = new Handler();

    public static final int STATE_STOPPED = 0;
    public static final int STATE_PLAYING = 1;


    /**
     * Only STATE_STOPPED and STATE_PLAYING are used; it is set to playing in the prepared
     * callback, and set back to stopped on completion and in stopPlayback.
     */
    protected int mState = STATE_STOPPED;
    /**
     * Adapter index of the row last given a player, or -1 before any tap; stopPlayback leaves it
     * unchanged.
     */
    protected int mCurrentPosition = -1;
    public MediaPlayer mPlayer;
    public int mListId;

    /**
     * Returns the cached fragment for listId when there is one, so mListId is set only when an
     * instance is first built; listId must be a valid index of MainActivity.mFragments.
     */
    public static TonesListFragment newInstance(int listId) {
        TonesListFragment fr = MainActivity.mFragments[listId];
        if (fr == null) {
            fr = new TonesListFragment();
            fr.mListId = listId;
            MainActivity.mFragments[listId] = fr;
        }
        return fr;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Create the list adapter and set it
        setListAdapter(new TonesAdapter(getActivity(), 0));
    }

    /**
     * A fresh adapter reads TONES again and drops the old adapter's record of the expanded
     * toolbar.
     */
    public void reload() {
        // Create the list adapter and set it
        setListAdapter(new TonesAdapter(getActivity(), 0));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A transparent background with cache color hint 0 keeps the list from painting a solid
        // color behind rows while scrolling.
        ListView listView = getListView();
        listView.setDivider(null);
        listView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        listView.setCacheColorHint(0);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Stops the preview when the fragment leaves the foreground, so no sound keeps playing off
        // screen.
        stopPlayback(mCurrentPosition);

    }

    /**
     * Toggles playback: tapping the row that is playing only stops it, and tapping any other row
     * stops the current tone and starts that one.
     */
    protected void play(final int position) {

        // Read before stopPlayback resets mState, so the toggle test below still sees whether a
        // tone was playing.
        int oldState = mState;

        if(mPlayer != null) {
            stopPlayback(mCurrentPosition);
        }

        // Play tapped track, unless we just tapped the one that was already playing
        if (position != mCurrentPosition || !isPlaying(oldState)) {
            // MediaPlayer.create returns null when the resource cannot be opened, in which case
            // nothing is played and mCurrentPosition keeps its old value.
            mPlayer = MediaPlayer.create(getActivity(), MainActivity.TONES[mListId][position].resId);
            if (mPlayer != null) {
                mCurrentPosition = position;
                // When this callback runs, the row's icon flips and progress polling begins after
                // 1 ms.
                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mState = STATE_PLAYING;
                        switchPlaybackIcon(position, false);
                        mPlayer.start();
                        mHandler.postDelayed(mTrackProgressRunnable, 1);
                    }
                });
                // On natural completion the icon flips back; polling stops on its own, since the
                // runnable sees the player is no longer playing.
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        switchPlaybackIcon(position, true);
                        mState = STATE_STOPPED;
                    }
                });
            }
        }
    }

    protected boolean isPlaying() {
        return isPlaying(mState);
    }

    /**
     * Takes the state as a parameter so play() can test the state saved before stopPlayback reset
     * it.
     */
    protected boolean isPlaying(int state) {
        return (mPlayer != null && (state == STATE_PLAYING));
    }

    public void stopPlayback() {
        stopPlayback(mCurrentPosition);
    }

    /**
     * Stop playback and release resources.
     *
     * @param position the index of the currently playing track in the list.
     */
    protected void stopPlayback(int position) {
        // A player that has finished is released too, but only a playing one flips its icon back.
        // mState is still reset below, even when nothing was playing.
        if (mPlayer != null) {
            // Removing the pending poll first keeps the runnable from touching a released player.
            mHandler.removeCallbacks(mTrackProgressRunnable);
            if (isPlaying())
                switchPlaybackIcon(position, true);
            mPlayer.release();
        }
        mState = STATE_STOPPED;
    }

    /**
     * With toPause true the pause flipper is hidden and the play button shown; with false the
     * reverse. Rows at a negative position or scrolled off screen are left as they are, since
     * getRowAtPosition returns null for them.
     */
    private void switchPlaybackIcon(int position, boolean toPause) {
        if (position >= 0) {
            View v = getRowAtPosition(position);
            if (v != null) {
                final View visibleView;
                final View invisibleView;
                if (toPause) {
                    visibleView = v.findViewById(R.id.pauseFlipper);
                    invisibleView = v.findViewById(R.id.btnPlay);
                } else {
                    invisibleView = v.findViewById(R.id.pauseFlipper);
                    visibleView = v.findViewById(R.id.btnPlay);
                }
                // Before Honeycomb the views are swapped at once; otherwise a card flip runs: the
                // shown view turns 0 to 90 degrees while speeding up, then the other turns from
                // -90 to 0 while slowing down, 600 ms in all.
                if (isPreHC()) {
                    visibleView.setVisibility(View.INVISIBLE);
                    invisibleView.setVisibility(View.VISIBLE);
                } else {
                    ObjectAnimator visToInvis = ObjectAnimator.ofFloat(visibleView, "rotationY", 0f, 90f);
                    visToInvis.setDuration(300);
                    visToInvis.setInterpolator(accelerator);
                    final ObjectAnimator invisToVis = ObjectAnimator.ofFloat(invisibleView, "rotationY", -90f, 0f);
                    invisToVis.setDuration(300);
                    invisToVis.setInterpolator(decelerator);
                    // The second half starts only when the first ends, so the swap happens while
                    // both faces are edge-on.
                    visToInvis.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator anim) {
                            visibleView.setVisibility(View.INVISIBLE);
                            invisToVis.start();
                            invisibleView.setVisibility(View.VISIBLE);
                        }
                    });
                    visToInvis.start();
                }
            }
        }
    }

    protected void updateProgress(int progress) {
        // The list view may already be gone while a poll is pending, hence the presence check.
        if (mCurrentPosition >= 0 && isListPresent()) {
            View v = getRowAtPosition(mCurrentPosition);
            if (v != null) {
                ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.timer_progress);
                progressBar.setProgress(progress);
            }
        }
    }

    /**
     * getListView throws when the fragment's content view is not created yet or has been torn
     * down, and that case is reported as false.
     */
    private boolean isListPresent() {
        boolean present = false;
        try {
            getListView();
            present = true;
        } catch (Exception e) {
            // Fail silently
        }
        return present;
    }

    /**
     * Maps an adapter position to a child index; with first visible 5 and position 7 it returns
     * child 2. Rows outside the visible range have no view and give null.
     */
    protected View getRowAtPosition(int position) {
        int firstVisible = getListView().getFirstVisiblePosition();
        int lastVisible = getListView().getLastVisiblePosition();
        if (position >= firstVisible && position <= lastVisible) {
            int realPosition = position - firstVisible;
            return getListView().getChildAt(realPosition);
        }
        return null;
    }

    protected Runnable mTrackProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mPlayer == null || !mPlayer.isPlaying()) {
                // Playback's stopped
                return;
            }
            // Percent of the tone played: 1500 ms into a 3000 ms tone gives 1500 * 100 / 3000 =
            // 50.
            final int progress = mPlayer.getCurrentPosition() * 100 / mPlayer.getDuration();
            updateProgress(progress);
            // Re-posts itself every 100 ms until the player is null or not playing.
            mHandler.postDelayed(mTrackProgressRunnable, 100);
        }
    };

    /**
     * True when the row is the last visible one or the one just above it, where an expanded
     * toolbar could end up below the visible area.
     */
    private boolean shouldScroll(int position) {
        boolean scrollable = false;
        if (isListPresent()) {
            int last = getListView().getLastVisiblePosition();
            if (last == position || last == position + 1) {
                scrollable = true;
            }
        }
        return scrollable;
    }

    protected Interpolator accelerator = new AccelerateInterpolator();
    protected Interpolator decelerator = new DecelerateInterpolator();

    private boolean isPreHC() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB);
    }

    /**
     * Reads its count and items straight from MainActivity.TONES[mListId]; the resource 0 passed
     * to ArrayAdapter is never used, because getView inflates its own layout.
     */
    protected class TonesAdapter extends ArrayAdapter<MainActivity.ToneEntry> {
        /**
         * The toolbar expanded most recently, or null when none is open; it lets a tap on another
         * row also animate the old one.
         */
        private View mPrevToolbar;
        /**
         * Negative height applied as the toolbar's bottom margin each time a row is bound.
         */
        private int mBottomMargin;

        private View.OnClickListener mExpandListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on the arrow sitting two levels below the row in tone_list_item; changing
                // that nesting breaks this cast.
                View row = (View) v.getParent().getParent();
                toggleToolbar(row);
            }
        };

        public TonesAdapter(Context context, int resource) {
            super(context, resource);
            mBottomMargin = getResources().getDimensionPixelSize(R.dimen.actionbar_height_negative);
        }

        @Override
        public int getCount() {
            return MainActivity.TONES[mListId].length;
        }

        @Override
        public MainActivity.ToneEntry getItem(int position) {
            return MainActivity.TONES[mListId][position];
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder viewHolder;
            // New rows get a ViewHolder whose listeners are made once; recycled rows are reset to
            // the play icon, and rotations go back to 0 because a finished flip leaves the hidden
            // face turned 90 degrees.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.tone_list_item, null);
                viewHolder = new ViewHolder(v);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
                viewHolder.pause.setVisibility(View.INVISIBLE);
                viewHolder.play.setVisibility(View.VISIBLE);
                if (!isPreHC()) {
                    viewHolder.pause.setRotationY(0);
                    viewHolder.play.setRotationY(0);
                }

            }
            viewHolder.arrow.setOnClickListener(mExpandListener);
            MainActivity.ToneEntry entry = MainActivity.TONES[mListId][position];
            // Tone name, resource id and position are refreshed on every bind, and the listeners
            // built in ViewHolder read them at click time, so a recycled row acts on the tone it
            // now shows.
            viewHolder.toneName = entry.title;
            viewHolder.toneResId = entry.resId;
            viewHolder.name.setText(entry.title);
            viewHolder.duration.setText(entry.duration + " ");
            viewHolder.position = position;

            // Recreates the pause icon for the playing row when it scrolls back into view.
            if (position == mCurrentPosition && isPlaying()) {
                viewHolder.play.setVisibility(View.INVISIBLE);
                viewHolder.pause.setVisibility(View.VISIBLE);
                if (!isPreHC())
                    viewHolder.pause.setRotationY(0);
            }

            // Every bound row starts with its toolbar hidden and its margin reset, so a recycled
            // row does not carry an expanded toolbar over to another tone.
            View toolbar = v.findViewById(R.id.toolbar);
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
            p.bottomMargin = mBottomMargin;
            toolbar.setVisibility(View.GONE);
            return v;
        }

        /**
         * A tap on the already expanded row animates only that toolbar; a tap on another row also
         * animates the previous one, and the tapped toolbar becomes the remembered one.
         */
        private void toggleToolbar(final View row) {
            final View toolbar = row.findViewById(R.id.toolbar);

            boolean sameItemClicked = false;
            if (mPrevToolbar == toolbar) {
                mPrevToolbar = null;
                sameItemClicked = true;
            }
            if (mPrevToolbar != null) {
                mPrevToolbar.startAnimation(new ExpandAnimation(mPrevToolbar, 300));
            }

            ExpandAnimation expandAni = new ExpandAnimation(toolbar, 300);
            final ViewHolder viewHolder = (ViewHolder) row.getTag();

            // Near the list's bottom edge, the list scrolls once the expansion ends; with a 200 px
            // row whose toolbar is 80 px it scrolls 120 px over 300 ms.
            if (!sameItemClicked && shouldScroll(viewHolder.position)) {
                expandAni.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ListView lv = (ListView) row.getParent();
                        lv.smoothScrollBy(row.getHeight() - toolbar.getHeight(), 300);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            toolbar.startAnimation(expandAni);
            if (sameItemClicked)
                mPrevToolbar = null;
            else
                mPrevToolbar = toolbar;

        }

        /**
         * Caches the row's child views and holds the bound tone's data, attached to the row as its
         * tag.
         */
        private class ViewHolder {
            public TextView name;
            public TextView duration;
            public View arrow;
            public View play;
            public View pause;
            public int position;
            public View setRingtone;
            public View setNotification;
            public View setAlarm;
            public int toneResId;
            public String toneName;

            private ViewHolder(View v) {
                name = (TextView) v.findViewById(R.id.tvToneName);
                duration = (TextView) v.findViewById(R.id.tvDuration);
                arrow = v.findViewById(R.id.btnMore);
                pause = v.findViewById(R.id.pauseFlipper);
                play = v.findViewById(R.id.btnPlay);
                setRingtone = v.findViewById(R.id.setRingtone);
                setNotification = v.findViewById(R.id.setNotification);
                setAlarm = v.findViewById(R.id.setAlarm);
                setRingtone.setOnClickListener(new ActionClickListener(RingtoneManager.TYPE_RINGTONE));
                setNotification.setOnClickListener(new ActionClickListener(RingtoneManager.TYPE_NOTIFICATION));
                setAlarm.setOnClickListener(new ActionClickListener(RingtoneManager.TYPE_ALARM));
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the position field when clicked, not when the listener was made.
                        play(position);
                    }
                });

                v.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        FavoriteToneDialogFragment favoriteToneDialogFragment = FavoriteToneDialogFragment.newInstance();
                        // Passes the tone's name, resource id and list id, as last bound to this
                        // row.
                        favoriteToneDialogFragment.populate(toneName, toneResId, mListId);
                        favoriteToneDialogFragment.show(getActivity().getSupportFragmentManager(), "dlg_fav");
                        return true;
                    }
                });
            }

        }

        /**
         * One listener per target type; mTypeId holds a RingtoneManager TYPE_ constant and picks
         * the message and the default that is set.
         */
        private class ActionClickListener implements View.OnClickListener {
            private int mTypeId;

            private ActionClickListener(int typeId) {
                mTypeId = typeId;
            }

            @Override
            public void onClick(View v) {
                // Action buttons sit three levels below the row, one deeper than the arrow.
                View row = (View) v.getParent().getParent().getParent();
                // Animates the row's toolbar before the tone is saved and set.
                toggleToolbar(row);
                ViewHolder vh = (ViewHolder) row.getTag();
                int position = vh.position;
                File savedTone = saveTone(position);
                // A tone that could not be saved is neither entered nor set.
                if (savedTone != null) {
                    Toast.makeText(getContext(), getMessage(MainActivity.TONES[mListId][position].title), Toast.LENGTH_SHORT).show();
                    setAsTargetTone(savedTone, MainActivity.TONES[mListId][position].title);
                }
            }

            /**
             * Names the file by the tone's resource id in decimal, so the same tone always maps to
             * the same file and a later save overwrites it. Returns null if opening or copying
             * fails.
             */
            private File saveTone(int position) {
                File ringtonesDir = getActivity().getExternalFilesDir(null);
                InputStream fIn = getResources().openRawResource(MainActivity.TONES[mListId][position].resId);
                File destFile = new File(ringtonesDir, MainActivity.TONES[mListId][position].resId + "");
                try {
                    OutputStream out = new FileOutputStream(destFile);
                    copyFile(fIn, out);
                    fIn.close();
                    out.flush();
                    out.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                return destFile;
            }

            /**
             * Labels the type for the toast, falling back to the ringtone label for an unlisted
             * type; the format string takes the tone name and then that label.
             */
            private String getMessage(String name) {
                int typeNameId = R.string.ringtone;
                switch (mTypeId) {
                    case RingtoneManager.TYPE_RINGTONE:
                        typeNameId = R.string.ringtone;
                        break;
                    case RingtoneManager.TYPE_NOTIFICATION:
                        typeNameId = R.string.notification;
                        break;
                    case RingtoneManager.TYPE_ALARM:
                        typeNameId = R.string.alarm;
                        break;
                }
                return String.format(getString(R.string.after_set_tome_msg), name, getString(typeNameId));
            }

            /**
             * Only the flag matching mTypeId is true, and the entry is never marked as music; its
             * title is the app name followed by the tone title.
             */
            private void setAsTargetTone(File toneFile, String title) {
                boolean isRingtone = mTypeId == RingtoneManager.TYPE_RINGTONE;
                boolean isNotification = mTypeId == RingtoneManager.TYPE_NOTIFICATION;
                boolean isAlarm = mTypeId == RingtoneManager.TYPE_ALARM;
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, toneFile.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, getString(R.string.app_name) + " - " + title);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                values.put(MediaStore.Audio.Media.IS_RINGTONE, isRingtone);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, isNotification);
                values.put(MediaStore.Audio.Media.IS_ALARM, isAlarm);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                // The content URI is chosen by the file's path, which also serves as the column
                // matched in the fallback query below.
                Uri uri = MediaStore.Audio.Media.getContentUriForPath(toneFile.getAbsolutePath());
                Uri newUri = getActivity().getContentResolver().insert(uri, values);
                if (newUri == null) {
                    // The file was entered by an earlier set, and a path is entered only once: that
                    // entry is used.
                    Cursor c = getActivity().getContentResolver().query(uri, new String[]{MediaStore.MediaColumns._ID},
                            MediaStore.MediaColumns.DATA + "=?", new String[]{toneFile.getAbsolutePath()}, null);
                    if (c != null) {
                        if (c.moveToFirst())
                            newUri = ContentUris.withAppendedId(uri, c.getLong(0));
                        c.close();
                    }
                }

                // Makes the entry the system default for this listener's type.
                RingtoneManager.setActualDefaultRingtoneUri(getActivity(), mTypeId, newUri);
            }

            /**
             * Copies in 1024-byte chunks until read returns -1; it closes neither stream, which
             * the caller does.
             */
            private void copyFile(InputStream in, OutputStream out) throws IOException {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }


        }
    }
}
