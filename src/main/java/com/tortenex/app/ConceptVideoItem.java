package com.tortenex.app;

/**
 * One video of the list: its title and the video id that get_media_info resolves to a URL.
 */
public class ConceptVideoItem {
    private String title;
    private String videoID;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * This is an id, not a playable URL; it must be resolved before VideoPlayerActivity can play
     * it.
     */
    public String getVideoID() {
        return videoID;
    }

    public void setVideoID(String videoID) {
        this.videoID = videoID;
    }
}
