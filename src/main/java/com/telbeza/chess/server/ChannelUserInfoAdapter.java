/*
 * Feeds a list view with chat channels and users. Every row shows a name, and entries with a
 * nonzero timestamp also show their last chat message and its time. Callers push a fresh
 * collection through changed, which copies it into items, optionally orders it with the shared
 * comparator, and tells the view to redraw; getView then reads items by position.
 */
package com.telbeza.chess.server;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbeza.chess.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ChannelUserInfoAdapter extends BaseAdapter {

    /**
     * Rows in display order; only changed replaces them, clearing the list first.
     */
    private List<ChannelUserInfo> items = new ArrayList<ChannelUserInfo>();

    private Context mContext;
        
    ChannelUserInfoComparator comparator;
    
    public ChannelUserInfoAdapter(Context context) {
        mContext = context;
        comparator=new ChannelUserInfoComparator();
    }

    /**
     * @return the number of items in the Adapter
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Returns the entry itself, whereas getItem hands back only the position.
     */
    public ChannelUserInfo getObject(int i) {
        return items.get(i);
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChannelUserInfo info = items.get(position);

        // A zero timestamp marks an entry without chat history, so it gets the name-only layout
        // and the message and time views are never looked up.
        boolean simpleLayout=(info.getTimestamp()==0);
        
        //To obtain a View to use we can use the Context to get the LayoutInflator
        //and inflate a new view using a layouts XML file.
        RelativeLayout ll = (RelativeLayout)LayoutInflater.from(mContext).
                inflate(simpleLayout?R.layout.online_channel_user_adapter_simple:R.layout.online_channel_user_adapter, parent, false);

        TextView name = (TextView)ll.findViewById(R.id.Name);
        name.setText(info.getName());
        // Channels keep the default colour; a user is greyed only when offline.
        if(!info.getChannel() && !info.getOnline()) name.setTextColor(Color.GRAY);

        if(!simpleLayout){
	        TextView lastMessage = (TextView)ll.findViewById(R.id.Message);
	        lastMessage.setText(info.getLastChatMessage()!=null?Html.fromHtml(info.getLastChatMessage()):"");
	
	        TextView lastTimestamp = (TextView)ll.findViewById(R.id.Time);
	        SimpleDateFormat dt = new SimpleDateFormat("MM/dd HH:mm");
	        // The millisecond timestamp is shown in the device's default time zone as month/day
	        // and 24-hour time.
	        lastTimestamp.setText(dt.format(Long.valueOf(info.getTimestamp())));
        }
        
        return ll;
    }

    public void changed(Collection<ChannelUserInfo> cui,boolean sort){
        items.clear();
        for(ChannelUserInfo c:cui) items.add(c);
        // Without sort, the rows keep the iteration order of cui.
        if(sort)
        	Collections.sort(items,comparator);
        notifyDataSetChanged();
    }
}
