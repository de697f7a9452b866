/*
 * Shows statistics for the position passed as a "fen" intent extra by placing a
 * PositionStatsFragment in the R.id.Fragment container. The FEN is handed to the fragment under
 * the same key; a missing extra gives null. The toolbar home button goes back.
 */
package com.telbeza.chess.db;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import b.m.b.a_2;
import b.m.b.q;

import app.client.chess.BaseActivity;
import app.client.chess.db.PositionStatsFragment;

import com.prireto.chessdroid.lite.R;

public class DbPositionStatsActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so it is already in place while the base class sets up.
		showTitle = false;
		super.onCreate(savedInstanceState);

		Fragment fragment = new PositionStatsFragment();
		
		Bundle args = new Bundle();
		String fen = getIntent().getStringExtra("fen");
		args.putString("fen", fen);
		fragment.y0(args);
		
		q manager = w();
		a_2 transaction = new a_2(manager);
		transaction.h(R.id.Fragment, fragment, "position_stats");
		transaction.k();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
