package com.telbeza.chess.server;

/**
 * A row of the chat lists: a channel or a player, with the last message and its time (0 when
 * there is none).
 */
public class ChannelUserInfo {
    String id;
    String name;
    boolean channel = false;
    boolean online = false;
    long timestamp = 0;
    String lastChatText;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getChannel() {
        return channel;
    }

    public void setChannel(boolean channel) {
        this.channel = channel;
    }

    public Boolean getOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * A chat without messages has no time (null), which leaves 0.
     */
    public void setTimestamp(Long timestamp) {
        if (timestamp != null) {
            this.timestamp = timestamp;
        }
    }

    public String getLastChatMessage() {
        return lastChatText;
    }

    public void setLastChatText(String lastChatText) {
        this.lastChatText = lastChatText;
    }
}
