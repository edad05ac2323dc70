/*
 * Stand-in for the TagView library's tag (not served by the registries reached here): the text of
 * one chip and the look its callers set.
 */
package me.kaede.tagview;

public class Tag {

    final String text;
    public int tagTextColor;
    /** In sp. */
    public float tagTextSize;
    public int layoutColor;
    public int layoutColorPress;
    public boolean isDeletable;
    public int deleteIndicatorColor;
    /** In sp. */
    public float deleteIndicatorSize;
    /** Corner radius, in dp. */
    public float radius;
    /** In dp. */
    public float layoutBorderSize;
    public int layoutBorderColor;

    public Tag(String text) {
        this.text = text;
    }
}
