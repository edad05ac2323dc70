/*
 * Stand-in for MyID3's tag set of a file: the audio file as jaudiotagger read it.
 */
package org.cmc.music.c;

import org.jaudiotagger.audio.AudioFile;

public class c {

    public final AudioFile audioFile;

    public c(AudioFile audioFile) {
        this.audioFile = audioFile;
    }
}
