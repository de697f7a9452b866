/*
 * Backs a list view of seeks. changed filters a fresh collection against the current category,
 * rated, human/computer and rating-window flags, then sorts the survivors with the current
 * comparator and asks the view to redraw. setFilter and setSortingCriteria only store settings, so
 * they take effect at the next changed call. getView fills one row with the player name, the time
 * control, a rating line and a game-type line.
 */
package com.telbeza.chess.server;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbeza.chess.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SeekInfoAdapter extends BaseAdapter {
    private List<SeekInfo> seeks=new ArrayList<SeekInfo>();
    private Context context;
    
    /**
     * The constructor's defaults show every category except variants and apply no rating window.
     */
    boolean bullet,blitz,standard,variants,rated,unrated,computer,human,within200;
    SeekInfoComparator comparator;
    /**
     * The user's rating per game type, looked up by the seek's type string exactly as received; it
     * must be non-null whenever within200 is set.
     */
    HashMap<String,Integer> ratings;
    
    
    public SeekInfoAdapter(Context c) {
        context=c;
        
        computer=human=unrated=rated=true;
        standard=blitz=bullet=true;
        variants=false;
        within200=false;
    }
    
    public int getCount() {
        return seeks.size();
    }
    
    public SeekInfo getObject(int position) {
        return seeks.get(position);
    }

    /**
     * Returns the position rather than the seek; getObject gives the seek itself.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout ll;
        // A recycled row is reused when offered; otherwise a new one is inflated.
        if(convertView==null)
            ll = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.online_seek_adapter, parent, false);
        else
            ll = (LinearLayout)convertView;
        
        // Any exception while filling the row is swallowed, and the row is returned with whatever
        // text it already held.
        try {
            SeekInfo info=seeks.get(position);

            TextView textPlayerName=(TextView)ll.findViewById(R.id.SeekPlayerName);
            textPlayerName.setText(info.getUserName());
            TextView textTimeSettings=(TextView)ll.findViewById(R.id.SeekTimeSettings);
            // With gameTime 5 and timeInc 3, this gives "5 ", the min string, " +3 " and the
            // secs-per-move string; an increment of zero drops everything after the min string.
            textTimeSettings.setText(info.getGameTime()+" "+context.getResources().getString(R.string.min)+(info.getTimeInc()!=0?" +"+info.getTimeInc()+" "+context.getResources().getString(R.string.secs_move):""));
            TextView textRating=(TextView)ll.findViewById(R.id.SeekRating);
            
            // A rating of 0 is shown as blank.
            String ratingStr=(info.getRating()==0?"":String.valueOf(info.getRating()));
            String accept;
            if(info.isAutoAccept())
                accept="";
            else
                accept=context.getResources().getString(R.string.online_manual_accept);
            
            textRating.setText(insertSpaces(ratingStr,info.getTitles(),accept));

            String colorString="";
            if('W'==info.getColor())
                colorString=context.getResources().getString(R.string.white);
            else if('B'==info.getColor())
                colorString=context.getResources().getString(R.string.black);
            
            String ratedText = (info.getRated()?context.getResources().getString(R.string.online_rated):context.getResources().getString(R.string.online_unrated));
            
            TextView textGameType=(TextView)ll.findViewById(R.id.SeekGameType);
            String type=info.getType();
            // For wild seeks the wild field is shown in place of the type name.
            if("wild".equals(type.toLowerCase()))
                type=info.getWild();
            textGameType.setText(insertSpaces(ratedText,colorString,type));
        } catch(Exception e) {
            
        }
        return ll;
    }
    
    /**
     * Expects at least three non-null strings and joins the first three, putting one space between
     * neighbours that are both non-empty. ("1500","","x") gives "1500 x", and ("","","x") gives
     * "x".
     */
    private String insertSpaces(String...s) {
        StringBuffer out=new StringBuffer();
        out.append(s[0]);
        if(!"".equals(s[0]) && !"".equals(s[1]))
            out.append(" ");
        out.append(s[1]);
        if(!"".equals(s[2]) && (!"".equals(s[1]) || !"".equals(s[0])))
            out.append(" ");
        out.append(s[2]);
        return out.toString();
    }
    
    public void changed(Collection<SeekInfo> seeks) {
        this.seeks.clear();
        // Types are compared lower-cased, so "Blitz" passes the blitz flag; "lightning" counts as
        // bullet, and any type not listed is always dropped. A seek whose titles contain "C"
        // counts as a computer. With within200 set, unrated seeks, types missing from ratings and
        // rating gaps of 200 or more are dropped: with an own rating of 1500, a 1699 seek stays
        // and a 1700 seek goes.
        for(SeekInfo seek:seeks)
            // a seek is shown only if its type belongs to an enabled category
            if(((("bullet".equals(seek.getType().toLowerCase()) || "lightning".equals(seek.getType().toLowerCase())) && bullet) ||
                    ("blitz".equals(seek.getType().toLowerCase()) && blitz) ||
                    ("standard".equals(seek.getType().toLowerCase()) && standard) ||
                    ("suicide".equals(seek.getType().toLowerCase()) && variants) ||
                    ("losers".equals(seek.getType().toLowerCase()) && variants) ||
                    ("atomic".equals(seek.getType().toLowerCase()) && variants) ||
                    ("wild/fr".equals(seek.getType().toLowerCase()) && variants) ||
                    ("wild".equals(seek.getType().toLowerCase()) && variants)) &&
                    ((seek.getRated() && rated) || (!seek.getRated() && unrated)) &&
                    ((seek.getTitles().indexOf("C")>=0 && computer) || (seek.getTitles().indexOf("C")<0 && human)) &&
                    !(within200 && (!seek.getRated() || !ratings.containsKey(seek.getType()) || Math.abs(seek.getRating()-ratings.get(seek.getType())) >= 200)))
                this.seeks.add(seek);
            
        // comparator stays null until setSortingCriteria runs, and a null comparator falls back to
        // natural ordering, which SeekInfo lacks. With two or more seeks this throws
        // ClassCastException, so the sort criteria must be set first.
        Collections.sort(this.seeks,comparator);
        
        notifyDataSetChanged();
    }
    
    public void setSortingCriteria(String sortingCriteria,boolean ascending) {
        // The current list keeps its old order until the next changed call.
        comparator=new SeekInfoComparator(sortingCriteria, ascending);
    }
    
    /**
     * Only stores the flags and keeps the ratings map by reference; the list is refiltered at the
     * next changed call.
     */
    public void setFilter(boolean bullet,boolean blitz,boolean standard,boolean variants,boolean rated,boolean unrated,boolean human,boolean computer,boolean within200,HashMap<String,Integer> ratings) {
        this.bullet=bullet;
        this.blitz=blitz;
        this.standard=standard;
        this.variants=variants;
        this.rated=rated;
        this.unrated=unrated;
        this.human=human;
        this.computer=computer;
        this.within200=within200;
        this.ratings=ratings;
    }
}
