/*
 * Holds one question entry, its HTML question text and answer-video id, deserialized by Gson in
 * SAQTestActivity, where video id "0" means no video.
 */
package com.tortenex.app;

public class SAQItem {
    private String question;
    private String videoid;

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getVideoid() {
        return videoid;
    }

    public void setVideoid(String videoid) {
        this.videoid = videoid;
    }
}
