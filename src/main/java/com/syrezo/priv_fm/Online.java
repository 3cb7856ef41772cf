package com.syrezo.priv_fm;

import android.os.Bundle;

public class Online extends PanelGridView {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The parent's grid panel, fed from the "online" request path, which its onCreate loads.
        super.setRequestPath("online");
        super.onCreate(savedInstanceState);
    }
}
