/*
 * Stand-in for MyID3's reader and writer (not served by the registries reached here); the served
 * jaudiotagger does the reading and writing, so the recorder's .mp4 files get real tags.
 */
package org.cmc.music.myid3;

import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;

public class MyID3 {

    /** Reads the file's tag set. */
    public MusicMetadataSet read(File file) throws Exception {
        return new MusicMetadataSet(AudioFileIO.read(file));
    }

    /** Writes the metadata into the file whose tag set was read before. */
    public void update(File file, MusicMetadataSet tags, MusicMetadata metadata) throws Exception {
        AudioFile audioFile = tags != null ? tags.audioFile : AudioFileIO.read(file);
        Tag tag = audioFile.getTagOrCreateAndSetDefault();
        set(tag, FieldKey.TITLE, metadata.getSongTitle());
        set(tag, FieldKey.ARTIST, metadata.getArtist());
        set(tag, FieldKey.YEAR, metadata.getYear());
        set(tag, FieldKey.COMMENT, metadata.getComment());
        audioFile.commit();
    }

    private void set(Tag tag, FieldKey key, String value) throws Exception {
        if (value != null && !value.isEmpty()) {
            tag.setField(key, value);
        }
    }
}
