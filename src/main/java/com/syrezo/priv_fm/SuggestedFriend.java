package com.syrezo.priv_fm;

import android.os.Bundle;

/**
 * PanelGridView that loads its grid from the "suggested" request path.
 */
public class SuggestedFriend extends PanelGridView {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set first: the parent's onCreate starts the load.
		super.setRequestPath("suggested");
		super.onCreate(savedInstanceState);
	}

}
