/*
 * Replaces the inherited status screen's top-up action so it opens LinkPlusTopUpActivity from the
 * clicked view's context.
 */
package com.valvovex.android.layout;

import android.content.Intent;
import android.view.View;

import com.branotec.android.layout.StatusActivity;

public class LinkPlusStatusActivity extends StatusActivity {
	@Override
	public void CreditTopUp(View v) {
		Intent topupIntent = new Intent(v.getContext(), LinkPlusTopUpActivity.class);
	    startActivity(topupIntent);
	}
}
