/*
 * Stand-in for MyID3's music metadata (not served by the registries reached here): the fields that
 * org.cmc.music.d.d writes into a file.
 */
package org.cmc.music.c;

public class b {

    final String name;
    String title;
    String artist;
    String year;
    String comment;

    public b(String name) {
        this.name = name;
    }

    /** Sets the title. */
    public void a(String title) {
        this.title = title;
    }

    /** Sets the artist. */
    public void b(String artist) {
        this.artist = artist;
    }

    /** Sets the year. */
    public void d(String year) {
        this.year = year;
    }

    /** Sets the comment. */
    public void e(String comment) {
        this.comment = comment;
    }

    public String getTitle() {
        return title;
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
