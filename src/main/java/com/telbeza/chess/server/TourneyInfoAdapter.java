/*
 * Backs a list view of tourneys. changed drops tourneys whose description carries any of four
 * bracketed or parenthesised tags, sorts the rest by index with TourneyInfoComparator and asks the
 * view to redraw. getView shows each tourney's description in one row.
 */
package com.telbeza.chess.server;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbeza.chess.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class TourneyInfoAdapter extends BaseAdapter {
    private List<TourneyInfo> tourneys=new ArrayList<TourneyInfo>();
    private Context context;
    
    TourneyInfoComparator comparator;
    
    public TourneyInfoAdapter(Context c) {
        context=c;
        comparator=new TourneyInfoComparator();
    }
    
    public int getCount() {
        return tourneys.size();
    }
    
    public TourneyInfo getObject(int position) {
        return tourneys.get(position);
    }

    /**
     * Returns the position rather than the tourney; getObject gives the tourney itself.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout ll;
        // A recycled row is reused when offered; otherwise a new one is inflated.
        if(convertView!=null)
            ll = (RelativeLayout)convertView;
        else
            ll = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.online_tourney_adapter, parent, false);
        
        TourneyInfo info=tourneys.get(position);
        TextView textDescription=(TextView)ll.findViewById(R.id.TourneyDescription);
        textDescription.setText(info.getDescription());
        
        return ll;
    }
    
    /**
     * Clears the previous list first, then keeps only tourneys whose description contains none of
     * the tags. The tag checks are case-sensitive, so "[video]" is kept, and a null description
     * throws NullPointerException.
     */
    public void changed(Collection<TourneyInfo> tourneys) {
        this.tourneys.clear();
        
        for(TourneyInfo info:tourneys)
            if(info.getDescription().indexOf("[VIDEO]")<0 && info.getDescription().indexOf("[AUDIO]")<0 && info.getDescription().indexOf("(AUDIO)")<0 && info.getDescription().indexOf("[GOTD]")<0)
                this.tourneys.add(info);
            
        Collections.sort(this.tourneys,comparator);
        
        notifyDataSetChanged();
    }
}
