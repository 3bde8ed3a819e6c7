/*
 * Holds one parsed Shoutcast status line in final fields and builds it from a raw 7.html body.
 * parse strips the markup, splits the text on commas and converts the first six fields to numbers.
 * Any failure returns the single shared EMPTY instance, never null.
 */
package com.mivorio.dev453956.app932755;

/**
 * One status line of a Shoutcast server (its 7.html page):
 * "currentlisteners,status,peak,max,unique,bitrate,songtitle".
 */
public class ShoutcastInfo {

    /**
     * All counts are zero and the title is empty. empty() and every failed parse return this same
     * object.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * 1 while the source is connected, 0 otherwise.
     */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    public final String songTitle;

    public ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as empty, so getDescription never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The shared instance that stands for "no information"; callers compare by reference.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * What the station is playing now; empty when it reports nothing.
     */
    public String getDescription() {
        return songTitle;
    }

    /**
     * Parses the body of 7.html. Returns empty() when the line has fewer than seven fields or a
     * number field is not a number.
     */
    public static ShoutcastInfo parse(String html) {
        if (html == null) {
            return EMPTY;
        }
        String text = html;
        // The search is done in lower case, so "<BODY>" is found too. A page without the tag is
        // used whole.
        int start = text.toLowerCase().indexOf("<body>");
        if (start != -1) {
            // 6 is the length of "<body>", so only the text after the tag is kept.
            text = text.substring(start + 6);
        }
        // Strips every remaining tag: "<body>12,1,40,100,30,128,Song</body>" leaves
        // "12,1,40,100,30,128,Song".
        text = text.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the title: "1,1,5,50,3,128,Artist, Song" gives the
        // title "Artist, Song".
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        try {
            // Each field is trimmed first, so spaces around the numbers are accepted.
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }
}
