/*
 * Supplies the rows of an Android list of seeks. changed filters an incoming collection with the
 * flags from setFilter, sorts what remains with the comparator from setSortingCriteria and
 * notifies the list. getView then fills one row per seek. Filter and sort settings take effect
 * only on the next call to changed.
 */
package com.prireto.chessdroid.chessserver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.licensing.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SeekInfoAdapter extends BaseAdapter {

	private List<SeekInfo> seeks = new ArrayList<SeekInfo>();
	/**
	 * Null until setSortingCriteria is called. Collections.sort with a null comparator uses
	 * natural ordering, which SeekInfo does not provide, so set the criteria before changed
	 * receives two or more seeks.
	 */
	SeekInfoComparator comparator;
	
	/**
	 * Own ratings keyed by seek type. They are read only when within200 is on, and must then be
	 * non-null.
	 */
	HashMap<String, Integer> ratings;

	private Context mContext;
	boolean computer;
	boolean human;
	boolean unrated;
	boolean rated;
	boolean standard;
	boolean blitz;
	boolean bullet;
	boolean within200;
	
	public SeekInfoAdapter(Context c) {
		mContext = c;
		computer = true;
		human = true;
		unrated = true;
		rated = true;
		standard = true;
		blitz = true;
		bullet = true;
		within200 = false;
	}

	public int getCount() {
		return seeks.size();
	}
	
	public SeekInfo getObject(int position) {
		return seeks.get(position);
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout ll;
		if (convertView == null) { // if it's not recycled, initialize some
												// attributes
			LayoutInflater inflater = LayoutInflater.from(mContext);
			ll = (RelativeLayout) inflater.inflate(R.layout.online_seek_adapter,
					parent, false);
		} else {
			ll = (RelativeLayout) convertView;
		}

		// Any exception while filling the row is swallowed. The row is still returned and may show
		// text left over from a recycled view.
		try {
			SeekInfo si = seeks.get(position);
			
			TextView tv = (TextView) ll.findViewById(R.id.SeekPlayerName);
			tv.setText(si.getUserName());
			
			tv = (TextView) ll.findViewById(R.id.SeekTimeSettings);
			// Example: a game time of 5 and an increment of 2 give "5 <min> +2 <secs_move>", using
			// the wording of those string resources. An increment of 0 drops the second part.
			tv.setText(si.getGameTime()+" " + mContext.getResources().getString(R.string.min) +
					(si.getTimeInc() != 0 ? " +" + si.getTimeInc() + " " + mContext.getResources().getString(R.string.secs_move) : ""));
			
			tv = (TextView) ll.findViewById(R.id.SeekRating);
			
			String rating = si.getRating() == 0 ? "" : String.valueOf(si.getRating());
			String manuallyAccept = si.isAutoAccept() ? "" : mContext.getResources().getString(R.string.online_manual_accept);
			
			tv.setText(insertSpaces(rating, si.getTitles(), manuallyAccept));
			
			String color = "";
			if ('W' == si.getColor())
				color = mContext.getResources().getString(R.string.white);
			else if ('B' == si.getColor())
				color = mContext.getResources().getString(R.string.black);
			
			String ratedText = si.getRated() ? mContext.getResources().getString(R.string.online_rated) :
				mContext.getResources().getString(R.string.online_unrated);
			
			tv = (TextView) ll.findViewById(R.id.SeekGameType);
			tv.setText(insertSpaces(ratedText, color, si.getType()));
			
		} catch (Exception e1) {
		}
		return ll;
	}
	
	/**
	 * Joins the three parts with single spaces and leaves out spaces next to empty parts. Example:
	 * ("1500", "", "X") appends 1500, adds no space because b is empty, then adds a space because
	 * a is non-empty, giving "1500 X".
	 */
	private String insertSpaces(String a, String b, String c) {
		StringBuffer out = new StringBuffer();
		out.append(a);
		if (!"".equals(a) && !"".equals(b))
			out.append(" ");
		out.append(b);
		if (!"".equals(c) && (!"".equals(b) || !"".equals(a)))
				out.append(" ");
		out.append(c);
		return out.toString();
	}
	
	public void changed(Collection<SeekInfo> seeks) {
		this.seeks.clear();
		// Types are lower-cased before matching, so case does not matter. Any type other than
		// bullet, lightning, blitz or standard is always dropped.
		for (SeekInfo seek : seeks) {
			// Filtering: only enabled bullet/lightning, blitz and standard seeks are shown
			if (!((("bullet".equals(seek.getType().toLowerCase()) || "lightning".equals(seek.getType().toLowerCase())) && bullet)
					|| ("blitz".equals(seek.getType().toLowerCase()) && blitz)
					|| ("standard".equals(seek.getType().toLowerCase()) && standard)))
				continue;
			
			if ((seek.getRated() && !rated) || (!seek.getRated() && !unrated))
				continue;
			
			// Of the title texts, only "C" contains the letter C, so this check separates computer
			// seeks from human ones.
			if ((seek.getTitles().indexOf("C") >= 0 && !computer) || (seek.getTitles().indexOf("C") < 0 && !human))
				continue;
			
			// Keeps only rated seeks whose type has an entry in ratings, matched as an exact,
			// case-sensitive key, and whose rating differs from that entry by less than 200. With
			// 1500 stored, a seek rated 1699 stays and one rated 1700 is dropped.
			if (within200 && (!seek.getRated() || !ratings.containsKey(seek.getType()) || Math.abs(seek.getRating() - ratings.get(seek.getType())) >= 200))
				continue;
			
			this.seeks.add(seek);
		}
		Collections.sort(this.seeks, comparator);
		notifyDataSetChanged();
	}
	
	public void setSortingCriteria(String sortingCriteria, boolean ascending) {
		comparator = new SeekInfoComparator(sortingCriteria, ascending);
	}
	
	public void setFilter(boolean bullet, boolean blitz, boolean standard, boolean rated, boolean unrated, boolean human, boolean computer, boolean within200, HashMap<String, Integer> ratings) {
		this.bullet = bullet;
		this.blitz = blitz;
		this.standard = standard;
		this.rated = rated;
		this.unrated = unrated;
		this.human = human;
		this.computer = computer;
		this.within200 = within200;
		this.ratings = ratings;
	}

}
