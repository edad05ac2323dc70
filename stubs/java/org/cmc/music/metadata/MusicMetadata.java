/*
 * Stand-in for MyID3's music metadata (not served by the registries reached here): the fields that
 * org.cmc.music.myid3.MyID3 writes into a file.
 */
package org.cmc.music.metadata;

public class MusicMetadata {

    final String name;
    String songTitle;
    String artist;
    String year;
    String comment;

    public MusicMetadata(String name) {
        this.name = name;
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public String getArtist() {
        return artist;
    }

    public String getYear() {
        return year;
    }

    public String getComment() {
        return comment;
    }
}
