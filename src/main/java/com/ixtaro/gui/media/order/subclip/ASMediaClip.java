/*
 * Holds one extraction request on a media, either a clip with a start and end frame or a still at
 * a single frame. The two constructors pick the type, and each reads default high and medium
 * preset names from the current user's settings. Clips read video preset keys and stills read
 * image preset keys, each with a fallback value. Thumbnail bytes are stored here for the row
 * widget to display.
 */
package com.ixtaro.gui.media.order.subclip;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.media.ASMedia;

public class ASMediaClip {
    public static final int TYPE_CLIP= 1;
    public static final int TYPE_STILL= 2;
    public ASMedia media;
    public int type;
    public int start;
    public int end;
    public String high_preset;
    public String medium_preset;
    public String comment;
    private byte[] thumbnail_data;
    public ASMediaClip(ASMedia media, int start, int end) {
        super();
        this.media= media;
        this.type= TYPE_CLIP;
        this.start= start;
        this.end= end;
        this.high_preset= ASCommon.getUser().getSetting("extract-high-quality-video-preset", "Prores 422HQ");
        this.medium_preset= ASCommon.getUser().getSetting("extract-medium-quality-video-preset", "H264 10Mbit");
        this.comment= "";
    }
    public ASMediaClip(ASMedia media, int pos) {
        this.media= media;
        this.type= TYPE_STILL;
        this.start= pos;
        // An end of -1 marks a still; the row widget shows a length only when end is at least 0.
        this.end= -1;
        this.high_preset= ASCommon.getUser().getSetting("extract-high-quality-image-preset", "TIF 16bit");
        this.medium_preset= ASCommon.getUser().getSetting("extract-medium-quality-image-preset", "JPEG 0.95");
        this.comment= "";
    }
    public byte[] getThumbnailData() {
        return thumbnail_data;
    }
    public void setThumbnailData(byte[] data) {
        this.thumbnail_data= data;
    }
    public boolean isClip(){
        if (type == TYPE_CLIP) {
            return true;
        }
        return false;
    }
    public boolean isValidClip() {
        // Requires both ends to be non-negative and start strictly before end, so a still (end -1)
        // always fails, and so does start 10 with end 10.
        if (-1 < this.start && -1 < this.end && this.start < this.end) {
            return true;
        }
        return false;
    }
    // Formats a frame position either as a plain number or as a HH:MM:SS.FF timecode
    public static String strPos(int pos, boolean as_timecode, float fps) {
        if (as_timecode == false) {
            return String.valueOf(pos);
        }
        // Each product is truncated to int before dividing, so fps must be at least 1. Example at
        // fps 25 with pos 90061: hours 90061/90000 = 1, minutes 61/1500 = 0, seconds 61/25 = 2,
        // frames 90061%25 = 11, giving "01:00:02.11".
        int hours= (pos) / (int) (fps * 3600);
        int minutes= (pos - hours * (int) (fps * 3600)) / (int) (fps * 60);
        int seconds= (pos - hours * (int) (fps * 3600) - minutes * (int) (fps * 60)) / (int) (fps);
        int frames= (pos) % (int) fps;
        return String.format("%02d:%02d:%02d.%02d", hours, minutes, seconds, frames);
    }
    public String getIdent() {
        // Combines the type number and the frame range, for example "1 100-149" for a clip or "2
        // 40--1" for a still; the list widget uses this as each row's ident.
        return String.format("%s %d-%d", this.type, this.start, this.end);
    }
}
