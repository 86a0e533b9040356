/*
 * Plain holder for a topic's id and name; toString returns the name, so views that render items
 * through toString display the topic name.
 */
package com.tortenex.app;

public class TopicListItem {
    private String topicid;
    private String topicname;

    public void setTopicName(String tname)
    {
        this.topicname = tname;
    }

    public String getTopicName()
    {

        return this.topicname;
    }

    public String getTopicID()
    {
        return topicid;
    }

    public void setTopicID(String sid)
    {
        this.topicid = sid;
    }
    @Override
    public String toString()
    {
        return topicname;
    }

}
