/*
 * Feeds a list view with game summaries. Each row shows both players with titles and ratings, an
 * optional result and description, and a date or time-control line; the selected row is
 * highlighted. changed replaces the list and the selected position together and redraws, and clear
 * empties the list.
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
import java.util.List;

public class GameListInfoAdapter extends BaseAdapter {
    public static final String TAG = "GameListInfoAdapter";

    private List<GameListInfo> games = new ArrayList<GameListInfo>();

    /**
     * Position of the highlighted row; the initial -1 matches no position, so nothing is
     * highlighted.
     */
    private int selectedGame = -1;

    private Context mContext;

    public GameListInfoAdapter(Context context) {
        mContext = context;
    }

    /**
     * @return the number of items in the Adapter
     */
    @Override
    public int getCount() {
        return games.size();
    }

    public GameListInfo getObject(int i) {
        return games.get(i);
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
        final GameListInfo info = games.get(position);

            //To obtain a View to use we can use the Context to get the LayoutInflator
            //and inflate a new view using a layouts XML file.
            LinearLayout ll = (LinearLayout)LayoutInflater.from(mContext)
                    .inflate(info.getDescription()!=null?R.layout.game_list_adapter_description:R.layout.game_list_adapter, parent, false);

        // Ongoing games have no result, so the GameResult view keeps its layout default.
        if (info.getResult() != null) {
            //Finished game
            TextView gameResult = (TextView)ll.findViewById(R.id.GameResult);
            gameResult.setText(info.getResult());
        }

        TextView date = (TextView)ll.findViewById(R.id.Date);
        // The second line falls back in order: date and time, then date alone, then White's time
        // control. For example, initial time 3 with increment 2 gives "3 min +2 s", and increment
        // 0 gives just "3 min".
        if (info.getDate() != null && info.getTime() != null) {
            date.setText(info.getDate()+" "+info.getTime());
        } else if (info.getDate() != null) {
            date.setText(info.getDate());
        } else if (info.getInitTimeW() != null) {
            date.setText(info.getInitTimeW()+" min"+(info.getIncW()==0?"":" +"+info.getIncW()+" s"));
        } else {
            date.setText("");
        }
        
        // Only the description layout holds this view, matching the layout chosen when inflating.
        if(info.getDescription()!=null){
        	TextView gameInfo = (TextView)ll.findViewById(R.id.GameDescription);
            gameInfo.setText(info.getDescription());
        }
        
        TextView whiteName = (TextView)ll.findViewById(R.id.WhiteName);
        // A title, when present, is appended directly after the name with no separator.
        whiteName.setText(info.getWhiteName() + (info.getWhiteTitle() != null ? info.getWhiteTitle() : ""));

        TextView whiteRating = (TextView)ll.findViewById(R.id.WhiteRating);
        whiteRating.setText(info.getWhiteRating());

        TextView blackName = (TextView)ll.findViewById(R.id.BlackName);
        blackName.setText(info.getBlackName() + (info.getBlackTitle() != null ? info.getBlackTitle() : ""));

        TextView blackRating = (TextView)ll.findViewById(R.id.BlackRating);
        blackRating.setText(info.getBlackRating());

        // Only the row at selectedGame gets the selected colour; every other row is set to the
        // normal one.
        if (position == selectedGame) {
            ll.findViewById(R.id.Background).setBackgroundResource(R.color.list_item_background_selected);
        } else {
            ll.findViewById(R.id.Background).setBackgroundResource(R.color.list_item_background);
        }
        
        return ll;
    }

    /**
     * Copies the given games into the adapter's own list, so later changes to the caller's
     * collection do not show until changed runs again.
     */
    public void changed(Collection<GameListInfo> games, int selectedGame) {
        this.games.clear();
        this.games.addAll(games);
        this.selectedGame = selectedGame;
        notifyDataSetChanged();
    }

    public void clear() {
        games.clear();
        notifyDataSetChanged();
    }
}
