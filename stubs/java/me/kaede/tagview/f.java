/*
 * Stand-in for the TagView library's tag (not served by the registries reached here): the text of
 * one chip and the look its callers set.
 */
package me.kaede.tagview;

public class f {

    final String text;
    /** Text colour. */
    public int c;
    /** Text size, in sp. */
    public float d;
    /** Background colour. */
    public int e;
    /** Background colour while pressed. */
    public int f;
    /** Whether the chip shows a delete mark. */
    public boolean g;
    /** Delete mark colour. */
    public int h;
    /** Delete mark size, in sp. */
    public float i;
    /** Corner radius, in dp. */
    public float j;
    /** Border width, in dp. */
    public float l;
    /** Border colour. */
    public int m;

    public f(String text) {
        this.text = text;
    }
}
