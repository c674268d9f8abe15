package com.obnezo.app.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import com.obnezo.app.ChatItem;

import java.io.IOException;

/**
 * One shared MediaPlayer, so only one clip plays at a time. chatItem is the item that currently
 * owns the player.
 */
public class AudioClipManager {
    private static final String TAG = "app_" + AudioClipManager.class.getSimpleName();
    private static final int IDLE = 0;
    private static final int PREPARING = 1;
    private static final int PLAYING = 2;
    private static final int PAUSED = 3;
    private static final int COMPLETED = 4;
    private static final int PROGRESS_UPDATE_RATE = 50; //~ 20 fps (1000/20 = 50)

    private static AudioClipManager instance;

    private int updateDelay = PROGRESS_UPDATE_RATE;
    private Handler handler;
    private MediaPlayer player;
    private ChatItem chatItem;
    private AudioClipListener listener;
    private int state;
    private float currentPosition;

    private MediaPlayer.OnPreparedListener prepareListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            handlePlayerPrepared(mp);
        }
    };
    private MediaPlayer.OnCompletionListener completeListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            handlePlayerCompleted(mp);
        }
    };
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            return handlePlayerError(mp, what, extra);
        }
    };
    private Runnable updateAudioClipItem;

    /* **************************************************************
     *                    Public methods
     ***************************************************************/
    private AudioClipManager() {
        // Handler() binds to the looper of the thread that first calls getInstance. That thread
        // needs a Looper, and progress updates run on it.
        handler = new Handler();
    }

    public static AudioClipManager getInstance() {
        if (instance == null) {
            instance = new AudioClipManager();
        }
        return instance;
    }

    /**
     * Set listener that is notified on AudioClip events
     */
    public void setAudioClipListener(AudioClipListener listener) {
        this.listener = listener;
    }

    /**
     * UI event invoked when clicked on the audio clip.
     * Start playing clicked item if new, reset currently played/pause audio clip and play new one,
     * pause if item is already playing or continue from paused state
     */
    public void onAudioClipClicked(ChatItem chatItem) {
        // The player is created on first use and again after release().
        if (player == null) {
            initialize();
        }
        // Clicks during PREPARING are ignored, so prepareAsync is never started twice on one
        // player.
        if (state != PREPARING) {
            // Items match by message id, not by reference.
            if (this.chatItem != null && this.chatItem.message.id.equals(chatItem.message.id)) {
                //Clicked on the same item
                handleCurrentAudioClipClicked(chatItem);
            } else {
                //Clicked on the new item
                handleNewAudioClipClicked(chatItem);
            }
        }
    }

    /**
     * Initialize internal state and properties
     */
    private void initialize() {
        MediaPlayer p = new MediaPlayer();
        p.setAudioStreamType(AudioManager.STREAM_MUSIC);
        p.setOnPreparedListener(prepareListener);
        p.setOnCompletionListener(completeListener);
        p.setOnErrorListener(errorListener);
        player = p;

        updateAudioClipItem = new Runnable() {
            @Override
            public void run() {
                updateAudioClipItem();
            }
        };
    }

    /**
     * Release the player and all objects used by it.
     */
    public void release() {
        state = IDLE;

        if (player != null) {
            player.release();
        }
        player = null;

        chatItem = null;
        // After release the listener must be set again before events are reported.
        listener = null;
    }

    /* **************************************************************
	 *					 Private methods
	 ***************************************************************/
    /**
     * Reset player and change state to IDLE.
     */
    private void resetPlayer() {
        player.reset();
        if (chatItem != null) {
            // The old item is marked idle at ratio 0 before it is detached, so its view shows as
            // stopped.
            setAudioClipItemState(AudioClipItem.STATE_IDLE, 0f);
            chatItem = null;
        }
        state = IDLE;
    }

    /**
     * Initialize all properties needed to start playing a new audio clip, transition to PREPARING
     * state and start async preparing of player.
     */
    private void startPlayer(ChatItem chatItem) {
        this.chatItem = chatItem;
        setAudioClipItemState(AudioClipItem.STATE_PREPARING, 0f);
        try {
            player.setDataSource(this.chatItem.message.attachment.url);
            player.prepareAsync();
            // PREPARING is entered only once setDataSource has succeeded. On failure the item goes
            // back to idle and the error is reported with -1 codes.
            state = PREPARING;
        } catch (IOException e) {
            resetPlayer();
            if (listener != null) {
                listener.onAudioClipError(chatItem, -1, -1, e);
            }
        }
    }

    private void handleNewAudioClipClicked(ChatItem chatItem) {
        if (this.chatItem != null) {
            //Reset current AudioClip item playing/paused
            resetPlayer();
        }
        startPlayer(chatItem);
    }

    private void handleCurrentAudioClipClicked(ChatItem chatItem) {
        switch(state) {
            case IDLE:
            case COMPLETED:
                //Reset player just in case, so this.chatItem is set to null
                resetPlayer();
                //Start playing same chat item
                startPlayer(chatItem);
                break;
            // Pausing stops the update loop, because updateAudioClipItem reposts only in PLAYING
            // or COMPLETED. Resuming therefore has to post it again.
            case PLAYING:
                player.pause();
                state = PAUSED;
                // -1 keeps the item's current ratio.
                setAudioClipItemState(AudioClipItem.STATE_PAUSED, -1);
                break;
            case PAUSED:
                player.start(); //Start playing where paused
                state = PLAYING;
                setAudioClipItemState(AudioClipItem.STATE_PLAYING, -1);
                //Resume UI updates
                handler.postDelayed(updateAudioClipItem, updateDelay);
                break;
        }
    }


    private void handlePlayerPrepared(MediaPlayer mp) {
        setAudioClipItemState(AudioClipItem.STATE_PLAYING, 0f);
        player.start();
        // Starting below zero makes the first reading, even 0 ms, count as advancing.
        currentPosition = -1; //-1 force progression
        state = PLAYING;
        handler.postDelayed(updateAudioClipItem, updateDelay);
    }

    private void handlePlayerCompleted(MediaPlayer mp) {
        // Only the state changes here; the update loop picks up COMPLETED on its next tick.
        state = COMPLETED;
        //Do not reset and call listener here, give a chance to update UI one more time
    }

    private boolean handlePlayerError(MediaPlayer mp, int what, int extra) {
        // Captured first, because resetPlayer clears chatItem.
        ChatItem failedItem = chatItem;
        resetPlayer();
        if (listener != null) {
            listener.onAudioClipError(failedItem, what, extra, null);
        }
        // Returning true keeps MediaPlayer from also calling the completion listener.
        return true; //handled
    }

    private void updateAudioClipItem() {
        if (chatItem != null) {
            AudioClipItem aci = chatItem.audioClipItem;
            switch (state) {
                case PLAYING:
                    int cp = player.getCurrentPosition();
                    // Only forward movement notifies. For example, 4500 ms of a 9000 ms clip gives
                    // ratio 0.5.
                    if (currentPosition < cp) {
                        //Position advancing
                        currentPosition = cp;
                        aci.ratio = cp / ((float)player.getDuration());
                        notifyListener(chatItem, true); //Continue on playing next frame
                    } else {
                        //Position is not advancing, do not notify listener
                        notifyListener(null, true); //Continue on playing next frame
                    }
                    break;
                case COMPLETED:
                    //Player has been completed, but listener has to be notified once again here to
                    //give it one more chance to reset UI after completing audio clip
                    switch (aci.state) {
                        case AudioClipItem.STATE_PLAYING:
                            aci.state = AudioClipItem.STATE_COMPLETED;
                            aci.ratio = 1.0f;
                            notifyListener(chatItem, true);
                            break;
                        case AudioClipItem.STATE_COMPLETED:
                            //Now, reset audio clip item and reset UI to IDLE state
                            aci.ratio = 0.0f;
                            notifyListener(chatItem, false); //Stop running
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * A null chatItem only reschedules, without notifying. The loop continues only through the
     * repost here.
     */
    private void notifyListener(ChatItem chatItem, boolean updateUI) {
        if (chatItem != null && listener != null) {
            listener.onAudioClipModified(chatItem);
        }
        if (updateUI) {
            handler.postDelayed(updateAudioClipItem, updateDelay);
        }
    }

    private void setAudioClipItemState(int state, float ratio) {
        if (chatItem != null) {
            chatItem.audioClipItem.state = state;
            // -1 is the marker for keeping the current ratio.
            if (ratio != -1) {
                //Update ratio only, if set
                chatItem.audioClipItem.ratio = ratio;
            }
            if (listener != null) {
                listener.onAudioClipModified(chatItem);
            }
        }
    }
}
