/*
 * Stand-in for the TagView library's delete listener: told of a chip removed by its delete mark.
 */
package me.kaede.tagview;

public interface OnTagDeleteListener {
    void onTagDeleted(int position, Tag tag);
}
