/*
 * Stand-in for MyID3's tag set of a file: the audio file as jaudiotagger read it.
 */
package org.cmc.music.metadata;

import org.jaudiotagger.audio.AudioFile;

public class MusicMetadataSet {

    public final AudioFile audioFile;

    public MusicMetadataSet(AudioFile audioFile) {
        this.audioFile = audioFile;
    }
}
