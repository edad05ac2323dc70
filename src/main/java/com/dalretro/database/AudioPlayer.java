/*
 * Plays one Record's audio file through an Android MediaPlayer. load releases any previous player,
 * prepares a new one on the record's file and stores the duration in the record; play, pause and
 * stop then drive that player. position holds the last offset read by getCurrentPosition or pause,
 * and stop sets it back to 0. Only load replaces the player, so every other call acts on whichever
 * player the latest load built.
 */
package com.dalretro.database;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.dalretro.model.Record;

import java.io.IOException;

public class AudioPlayer {
    private MediaPlayer player;
    private Record record;
    private int position;

    /**
     * This first player is unprepared and has no data source, and play leaves it alone until load
     * has set a record.
     */
    private AudioPlayer() {
        player = new MediaPlayer();
    }

    public static AudioPlayer create() {
        return new AudioPlayer();
    }

    /**
     * The path is built from filePath and fileName, and the prepared duration in milliseconds is
     * written back into the record's millisDuration. On IOException the player stays unprepared
     * and millisDuration is unchanged.
     */
    public AudioPlayer load(Record record) {
        this.record = record;
        if(this.record != null) {
            try{
                String track = this.record.getFilePath() + "/" + this.record.getFileName();
                // The previous player's native resources are freed before the field is overwritten
                // by a fresh player in the idle state.
                if(player != null)
                    player.release();
                player = new MediaPlayer();
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setDataSource(track);
                player.prepare();
                this.record.setMillisDuration(player.getDuration());
            }catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return this;
    }

    /**
     * Attaches to the current player only, and a later load builds a new player without this
     * listener, so call it after load.
     */
    public AudioPlayer setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.player.setOnCompletionListener(listener);
        return this;
    }

    /**
     * Needs load to have been given a non-null record, and returns the value load copied from the
     * prepared player.
     */
    public int getRecordDuration() {
        return this.record.getMillisDuration();
    }

    public int getCurrentPosition() {
        position = player.getCurrentPosition();
        return position;
    }

    public void play() {
        if(this.record != null && player != null && !player.isPlaying()) {
            player.start();
        }
    }

    public void pause() {
        if(player != null && player.isPlaying()) {
            player.pause();
            // Caching the offset here keeps position equal to where playback will resume, whereas
            // stop resets it to 0 only when the player was playing.
            position = player.getCurrentPosition();
        }
    }

    public void stop() {
        try {
            if (player != null && player.isPlaying()) {
                player.stop();
                position = 0;
            }
        } catch(IllegalStateException ex) {
            Log.e(AudioPlayer.class.getSimpleName(), ex.toString());
        }
    }
}
