/*
 * Orders channel-list entries with channels first, sorted by name. Online users come before
 * offline ones; within each group the newer timestamp comes first, and the name breaks ties.
 * Booleans are compared in reverse so that true sorts first.
 */
package com.telbeza.chess.server;

import java.util.Comparator;

public class ChannelUserInfoComparator implements Comparator<ChannelUserInfo>{
    public int compare(ChannelUserInfo object1, ChannelUserInfo object2) {
        return object1.getChannel()==object2.getChannel()?
                    (object1.getChannel()?object1.getName().compareTo(object2.getName()):
                    (object1.getOnline()==object2.getOnline()?
                            (object1.getTimestamp()==object2.getTimestamp()?object1.getName().compareTo(object2.getName()):new Long(object2.getTimestamp()).compareTo(object1.getTimestamp())):
                            object2.getOnline().compareTo(object1.getOnline()))):
						object2.getChannel().compareTo(object1.getChannel());
    }
}
