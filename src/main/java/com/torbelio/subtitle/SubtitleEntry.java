/*
 * One subtitle cue: position, start and end milliseconds, text, and optional font strings.
 */
package com.torbelio.subtitle;

public class SubtitleEntry {
    public int index;
    public int start;
    public int end;
    public String text;

    public String fontFace; //字体
    public String fontSize; //文字大小
    public String fontColor;//文字颜色
}
