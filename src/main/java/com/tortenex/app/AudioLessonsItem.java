/*
 * Holds one audio lesson's id, reader and voice as plain strings, each with a getter and setter;
 * nothing is checked, so any field may be null.
 */
package com.tortenex.app;

public class AudioLessonsItem {
    private String ID; // audio lesson id
    private String reader, voice;  // reader name, voice type

    public String getReader() {
        return reader;
    }

    public void setReader(String reader) {
        this.reader = reader;
    }

    public String getVoice() {
        return voice;
    }

    public void setVoice(String voice) {
        this.voice = voice;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }
}
