package com.syrezo.priv_fm;

import android.os.Bundle;

public class Friend extends UserList {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The request options must be set before loadData so the load uses "friends".
		super.setRequestOptions("friends", null);
		super.loadData();
	}
}
