/*
 * Collects an email and password, sends them to the login endpoint on a worker thread, and handles
 * the reply back through a Handler created with the fragment. A click checks both fields, disables
 * the button, shows a blocking wait dialog and starts the thread. process stores the reply in the
 * shared response field, then posts updateResults, or apiRequestFail if an exception is thrown. A
 * valid user then replaces the back stack with the checklist screen.
 */
package com.syrezo.priv_fm;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Login extends Fragment {

    Button btnLogin;
    Button btnJoin;
    EditText userLogin;
    EditText userPass;
    ProgressDialog dialog;
    MainActivity context;
    Handler handler = new Handler();
    /**
     * These are defaults only; each login click overwrites both from the text fields.
     */
    String login = "guest";
    String password = "none";
    JSONObject response;
    JSONObject data;
    JSONArray array;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is assumed to be MainActivity, whose preference, fragment and user helpers are
        // used throughout.
        context = (MainActivity) getActivity();
        context.hideProgressBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.login, null);
        btnLogin = (Button) view.findViewById(R.id.button_login);
        btnJoin = (Button) view.findViewById(R.id.button_login_join);
        userLogin = (EditText) view.findViewById(R.id.login);
        userPass = (EditText) view.findViewById(R.id.password);
        setLastLoginEmail();

        // Login button click
        final View.OnClickListener listenerLogin = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login = userLogin.getText().toString();
                password = userPass.getText().toString();
                if (!login.isEmpty() && !password.isEmpty()) {
                    btnLogin.setEnabled(false);
                    alertBox();
                    processThread();
                } else {
                    Toast.makeText(getActivity(), context.getResources().getString(R.string.toast_login_complete_editboxs), Toast.LENGTH_SHORT).show();
                }
            }
        };
        btnLogin.setOnClickListener(listenerLogin);

        // Join button click
        final View.OnClickListener listenerJoin = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.runFragment(new Join(), "join", null);
            }
        };
        btnJoin.setOnClickListener(listenerJoin);
        return view;
    }

    public void setLastLoginEmail() {
        try {
            // Reads the stored "user_email"; any failure here is ignored and the field just stays
            // empty.
            String email = context.getPreferences().getString("user_email", "");
            if (!email.equals("")) {
                userLogin.setText(email);
            }
        } catch (Exception ex) { }
    }

    private void alertBox() {
        dialog = new ProgressDialog(context);
        dialog.setMessage(context.getResources().getString(R.string.dialog_wait_text));
        dialog.setCancelable(false);
        // Cancel only closes the dialog and re-enables the button; the request thread keeps
        // running and its result is still posted.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                btnLogin.setEnabled(true);
            }
        });
        dialog.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * A "data" value of the text "false" means wrong credentials, and anything else is parsed as a
     * user object. Only a nonzero user_id logs in: the back stack is cleared, the user is stored,
     * GCM registration starts and the checklist is shown. Parse errors are only logged.
     */
    final Runnable updateResults = new Runnable() {
        public void run() {
            btnLogin.setEnabled(true);
            dialog.dismiss();
            try {
                if (response.getString("data").equals("false")) {
                    btnLogin.setEnabled(true);
                    Toast.makeText(getActivity(), context.getResources().getString(R.string.toast_login_incorrect_data), Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject user = new JSONObject(response.getString("data"));
                    Integer userID = user.getInt("user_id");

                    if (userID != 0) {
                        context.clearBackStack();
                        context.setUser(user);
                        context.gcm.register();
                        context.runFragment(new Checklist(), "checklist", null);
                    }
                }
            } catch (Exception ex) {
                Log.d("xxx Login updateResults", ex.toString());
            }
        }
    };

    /**
     * Posted when the request throws, so that the user can try again.
     */
    final Runnable apiRequestFail = new Runnable() {
        public void run() {
            dialog.dismiss();
            btnLogin.setEnabled(true);
        }
    };

    private void process() {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("user_email", login);
            params.put("user_password", password);
            // This is a blocking network call, hence the separate thread; the reply is kept in a
            // field because the posted runnable reads it.
            response = API.request(context, "login", "POST", params);
            handler.post(updateResults);
        } catch (Exception ex) {
            handler.post(apiRequestFail);
            dialog.dismiss();
            Log.d("xxx Login process", ex.toString());
        }
    }

    public void processThread() {
        // A new thread is started for each accepted click; the disabled button keeps a second one
        // from starting while the dialog is up.
        Thread t1 = new Thread() {
            public void run() {
                process();
            }
        };
        t1.start();
    }
}
