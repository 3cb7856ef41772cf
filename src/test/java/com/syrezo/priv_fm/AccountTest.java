package com.syrezo.priv_fm;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;

public class AccountTest extends AppTest {

    @Test
    public void loginFromTheStartedAppReachesTheChecklist() {
        store.join("ann@example.com", "secret", "Ann", "en");
        start();
        assertEquals("instruction", activity.lastFragmentTag);
        view("instruction", R.id.imageview_instruction_cancel).performClick();
        awaitScreen("login");
        ((EditText) view("login", R.id.login)).setText("ann@example.com");
        ((EditText) view("login", R.id.password)).setText("secret");
        view("login", R.id.button_login).performClick();
        awaitScreen("checklist");
        assertEquals(1, preferences().getInt("user_id", 0));
    }
}
