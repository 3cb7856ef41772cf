/*
 * A UserList that, on creation, sets its request to "favorites" and then loads the data.
 */
package com.syrezo.priv_fm;

import android.os.Bundle;

public class Favorite extends UserList {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		super.setRequestOptions("favorites", null);
		super.loadData();
	}
}
