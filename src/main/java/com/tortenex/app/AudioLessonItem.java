/*
 * A plain holder for three string fields (a page number, a page URL and a media URL), each read
 * and set through its own getter and setter, with no checks.
 */
package com.tortenex.app;

public class AudioLessonItem {
    private String pageno, pageurl, mediaurl;

    public String getPageno() {
        return pageno;
    }

    public void setPageno(String pageno) {
        this.pageno = pageno;
    }

    public String getPageurl() {
        return pageurl;
    }

    public void setPageurl(String pageurl) {
        this.pageurl = pageurl;
    }

    public String getMediaurl() {
        return mediaurl;
    }

    public void setMediaurl(String mediaurl) {
        this.mediaurl = mediaurl;
    }
}
