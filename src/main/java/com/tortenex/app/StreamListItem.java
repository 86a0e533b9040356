/*
 * Holds a stream's name and ID as plain fields; toString returns the name, which is the text an
 * ArrayAdapter shows for each item.
 */
package com.tortenex.app;

public class StreamListItem {
    private String streamname;
    private String streamid;
    public void setStreamName(String name) {
        this.streamname=name;
    }
    public String getStreamName(){
        return  streamname;
    }
    public String getStreamID(){return this.streamid;}
    public void setStreamID(String id){this.streamid=id;}

    @Override
    public String toString(){
        return this.streamname;
    }
}
