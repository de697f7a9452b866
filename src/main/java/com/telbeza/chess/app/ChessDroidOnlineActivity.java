package com.telbeza.chess.app;

import android.os.Bundle;
import android.os.Message;

import app.chess.core.BaseOnlineActivity;
import app.chess.core.SidebarAdapter;
import app.chess.core.ui.OnlineSidebarFragment;
import app.chess.core.ui.SeekFragment;
import app.chess.core.ui.SeekState;

import com.prireto.chessdroid.lite.R;

import java.util.Calendar;

/**
 * This class is the main screen in online play.
 * <p/>
 * It manages the seek fragment.
 */
public class ChessDroidOnlineActivity extends BaseOnlineActivity {

    public SeekState seekState;

    @Override
    public void requestUpdate() {
        // Message 2 goes through the handler, so the update runs in handleMessage on the handler's
        // thread.
        handler.sendMessage(Message.obtain(handler, 2));
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // The nick is refreshed only for messages 1 and 1000, and only when it differs from the
        // one shown.
        if (msg.what == 1 || msg.what == 1000) {
            OnlineSidebarFragment sidebar = (OnlineSidebarFragment) w().G(R.id.Drawer);
            String currentNick = sidebar.currentNick;
            if (currentNick == null || !currentNick.equals(account.nick)) {
                currentNick = account.nick;
                // If the drawer is not built yet, currentNick stays unset, so a later message 1 or
                // 1000 tries again.
                if (sidebar.drawerView != null) { // If the drawer is already created
                    sidebar.currentNick = currentNick;
                    ((SidebarAdapter) sidebar.adapter).nick = currentNick;
                    ((SidebarAdapter) sidebar.adapter).notifyDataSetChanged();
                }
            }
        }

        // Seek state checks, only once the date below has passed
        if (account != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(2012, 4, 31);

            int minutes = account.minutes;
            if (System.currentTimeMillis() > calendar.getTimeInMillis()) {
                if (minutes > 1) {
                    seekState.getClass();
                }
                seekState.getClass();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // As in the main activity, fragments are added only on a fresh start to avoid duplicates
        // after recreation.
        if (savedInstanceState == null) {
            b.m.b.a_2 sidebarTransaction = new b.m.b.a_2(w());
            sidebarTransaction.h(R.id.Drawer, new OnlineSidebarFragment(), "sidebar");
            sidebarTransaction.k();
            b.m.b.a_2 seekTransaction = new b.m.b.a_2(w());
            seekTransaction.h(R.id.Fragment, new SeekFragment(), "seek");
            seekTransaction.k();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        seekState.getClass();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh SeekState is created on every start and used later by handleMessage and onStop.
        seekState = new SeekState();
    }

}
