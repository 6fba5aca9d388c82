/*
 * Holds one shared MediaPlayer, one target audio File and one Handler, reached through a lazily
 * created static instance. Callers must call createMediaPlayer, createFilePath and createHandler
 * before the matching getters return anything but null. playAudio, pauseAudio and stopAudio do
 * nothing while no player has been created.
 */
package com.fenrelia.ermsmessenger.utility;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

import java.io.File;

public class AudioManagerErms {

    private static AudioManagerErms mAudioManager = null;
    private MediaPlayer mPlayer;
    private File mFileAbsolutePath;
    private Handler mDurationHandler;

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static AudioManagerErms getInstance() {
        if(mAudioManager == null) {
            mAudioManager = new AudioManagerErms();
        }
        return mAudioManager;
    }

    public void createMediaPlayer() {
        mPlayer = new MediaPlayer();
        mPlayer.setVolume(1, 1);
    }

    public MediaPlayer getMediaPlayer() {
        return mPlayer;
    }

    public void createFilePath(String audioFileName, Context context) {
        // Resolves the name under the app's private files directory, so "note.m4a" becomes that
        // directory's path plus "/note.m4a".
        mFileAbsolutePath = new File(context.getFilesDir().getAbsolutePath(), audioFileName);
    }

    public File getFilePath() {
        return mFileAbsolutePath;
    }

    public void createHandler() {
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one, such as the main thread.
        mDurationHandler = new Handler();
    }

    public Handler getHandler() {
        return mDurationHandler;
    }

    public void playAudio() {
        if (mPlayer != null && !mPlayer.isPlaying()) {
            mPlayer.start();
        }
    }

    /**
     * Stopping is a pause plus a rewind to 0, leaving the player in place so a later playAudio
     * starts from the beginning.
     */
    public void stopAudio() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
                if (mPlayer.getCurrentPosition() > 0) {
                    mPlayer.seekTo(0);
                }
            } else {
                if (mPlayer.getCurrentPosition() > 0) {
                    mPlayer.seekTo(0);
                }
            }
        }
    }

    public void pauseAudio() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            }
        }
    }
}
