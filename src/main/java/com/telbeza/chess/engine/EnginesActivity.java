/*
 * Shows the engine list in an EnginesFragment placed in the R.id.Fragment container, tagged
 * "engines". The "type" intent extra decides analysisMode, which the fragment is not given as an
 * argument; the toolbar home button goes back.
 */
package com.telbeza.chess.engine;

import android.os.Bundle;
import android.view.MenuItem;

import b.m.b.a_2;
import b.m.b.q;

import app.client.chess.BaseActivity;
import app.client.chess.engines.EnginesFragment;

import com.prireto.chessdroid.lite.R;

public class EnginesActivity extends BaseActivity {
	public int analysisMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		showTitle = false;
		super.onCreate(savedInstanceState);
		
		// Only an exact "analysis" gives 1; any other value or a missing extra gives 0.
		if ("analysis".equals(getIntent().getStringExtra("type")))
			analysisMode = 1;
		else
			analysisMode = 0;
		
		EnginesFragment fragment = new EnginesFragment();
		
		q manager = w();
		a_2 transaction = new a_2(manager);
		transaction.h(R.id.Fragment, fragment, "engines");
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
