/*
 * Backs a ListView of GameListInfo entries, with one row per game showing date, player names with
 * titles, and ratings. The owner fills it through changed, which replaces the whole list with the
 * given collection, or empties it through clear; both notify the view.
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
import java.util.List;

/**
 * Game List ListView adapter
 */
public class GameListInfoAdapter extends BaseAdapter {

    private Context mContext;
    private List<GameListInfo> games = new ArrayList<GameListInfo>();

    public GameListInfoAdapter(Context c) {
        mContext = c;
    }

    @Override
    public int getCount() {
        return games.size();
    }

    /**
     * Use this to reach the game; getItem returns only the position.
     */
    public GameListInfo getObject(int position) {
        return games.get(position);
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
        // A new row is inflated on every call, since convertView is never reused.
        RelativeLayout ll = (RelativeLayout) LayoutInflater.from(mContext).inflate(
                R.layout.game_list_adapter, parent, false);

        GameListInfo gameListInfo = games.get(position);
        // Set the information in the fields
        TextView date = (TextView) ll.findViewById(R.id.Date);
        // Without a date the Date field keeps its layout text.
        if (gameListInfo.getDate() != null) {
            date.setText(gameListInfo.getDate());
        }

        TextView whiteName = (TextView) ll.findViewById(R.id.WhiteName);
        // A title, when present, is appended right after the name with no separator, and a missing
        // one adds nothing.
        whiteName
                .setText(gameListInfo.getWhiteName()
                        + (gameListInfo.getWhiteTitle() != null ? gameListInfo.getWhiteTitle()
                        : ""));

        TextView whiteRating = (TextView) ll.findViewById(R.id.WhiteRating);
        whiteRating.setText(gameListInfo.getWhiteRating());

        TextView blackName = (TextView) ll.findViewById(R.id.BlackName);
        blackName
                .setText(gameListInfo.getBlackName()
                        + (gameListInfo.getBlackTitle() != null ? gameListInfo.getBlackTitle()
                        : ""));

        TextView blackRating = (TextView) ll.findViewById(R.id.BlackRating);
        blackRating.setText(gameListInfo.getBlackRating());

        return ll;
    }

    /**
     * The list holds its own copy of the elements, so later changes to source are not seen until
     * the next call.
     */
    public void changed(Collection<GameListInfo> source) {
        games.clear();
        games.addAll(source);
        this.notifyDataSetChanged();
    }

    public void clear() {
        games.clear();
        this.notifyDataSetChanged();
    }
}
