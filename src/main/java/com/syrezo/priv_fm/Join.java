/*
 * A registration form that checks its fields locally, sends them to the "join" API call on a
 * worker thread, and handles the reply on the handler's thread. A valid click copies the inputs
 * into fields, disables the button, shows a modal progress dialog and starts process. The worker
 * stores the reply in response and posts either updateResults or apiRequestFail, and both of these
 * close the dialog and enable the button again. A reply whose user id is not 0 stores the user,
 * registers for push messages and opens the checklist fragment.
 */
package com.syrezo.priv_fm;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class Join extends Fragment {

    EditText user_login, user_name, user_pass;
    Button btn_join;
    TextView textViewPolicy;
    CheckBox checkBoxPolicy;
    
    private MainActivity context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Cached here so onCreateView and the runnables can call MainActivity methods, which means
        // the host must be a MainActivity.
        context = (MainActivity) getActivity();
        context.hideProgressBar();
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context.hideProgressBar();
                    
        View view = inflater.inflate(R.layout.join, null);

        user_login = (EditText) view.findViewById(R.id.join_email);
        user_name = (EditText) view.findViewById(R.id.join_name);
        user_pass = (EditText) view.findViewById(R.id.join_password);
        checkBoxPolicy=(CheckBox) view.findViewById(R.id.checkbox_join_policy);
        textViewPolicy = (TextView) view.findViewById(R.id.policy);
        btn_join = (Button) view.findViewById(R.id.button_join);
        
        OnClickListener clickListener = new OnClickListener() {
            
            @Override
            public void onClick(final View view) {

                // Stored in fields because the worker thread reads them later in process.
                login = user_login.getText().toString();
                password = user_pass.getText().toString();
                name = user_name.getText().toString();
                checkPolicy = onCheckboxClicked(); 

                // The checks run in order and show one toast per click: an empty field or unticked
                // policy first, then password length, then email format. So the email "x" with the
                // password "abcd" gets only the short-password toast.
                if (login.isEmpty() || password.isEmpty() || name.isEmpty() || !checkPolicy) {
                    Toast.makeText(
                                   getActivity(),
                                   getActivity().getResources()
                                                .getString(
                                                           R.string.toast_join_empty_field),
                                   Toast.LENGTH_SHORT).show();
                } else {

                    // Five characters is the fewest accepted, so "abcde" passes.
                    if (password.length() < 5) {
                       Toast.makeText(
                                       getActivity(),
                                       getActivity().getResources()
                                                    .getString(
                                                               R.string.toast_join_short_password),
                                       Toast.LENGTH_SHORT).show();
                    } else {

                        if (!Patterns.EMAIL_ADDRESS.matcher(login).matches()) {
                            Toast.makeText(
                                           getActivity(),
                                           getActivity().getResources()
                                                        .getString(
                                                                   R.string.toast_join_not_matches_email),
                                           Toast.LENGTH_SHORT)
                                 .show();
                        } else {
                            // Disabled to block duplicate submissions. It is enabled again by
                            // updateResults, apiRequestFail or the dialog's Cancel button.
                            btn_join.setEnabled(false);
                            process();
                        }
                    }
                }
            }
        };
        
        btn_join.setOnClickListener(clickListener);
        
        OnClickListener listenerPolicy = new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the terms page in whichever app handles web links.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://app.example/terms"));
                startActivity(browserIntent);
            }
        };

        textViewPolicy.setOnClickListener(listenerPolicy);

        return view;
    }

    JSONObject response, data;
    ProgressDialog dialog;
    /**
     * Runs on the handler's thread after a non-null reply. A "data" value equal to the string
     * "false" means the registration was refused; any other value is parsed as JSON holding the
     * user. A user id of 0 leaves the form as it is, and missing keys or bad JSON end in the
     * catch, which only logs.
     */
    final Runnable updateResults = new Runnable() {
        public void run() {
            try {

                dialog.dismiss();
                btn_join.setEnabled(true);

                if (response.getString("data").equals("false")) {
                    
                    Toast.makeText(
                            getActivity(),
                            getActivity().getResources().getString(R.string.toast_join_request),
                            Toast.LENGTH_LONG).show();
                            
                } else {

                    JSONObject userJSON = new JSONObject(response.getString("data"));
                    Integer userId = userJSON.getInt("user_id");

                    if (userId != 0) {
                        context.clearBackStack();
                        context.setUser(userJSON);
                        
                        context.gcm.register();
                        context.runFragmentByTag("checklist", Bundle.EMPTY);
                    }
                }
            } catch (Exception e) {
                Log.d("xxx Join updateResults", e.toString());
            }
        }
    };

    final Runnable apiRequestFail = new Runnable() {
        public void run() {
            dialog.dismiss();
            btn_join.setEnabled(true);
        }
    };

    /**
     * The dialog ignores back presses and outside taps, so only its Cancel button closes it early.
     * Cancel does not stop the worker thread, so the reply still posts its runnable later.
     */
    private void alertBox() {
        dialog = new ProgressDialog(context);
        dialog.setMessage(context.getResources()
                           .getString(R.string.dialog_wait_text));
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                         "Cancel",
                         new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int which) {
                                 dialog.dismiss();
                                 btn_join.setEnabled(true);
                             }
                         });
        dialog.show();
    }

    String login, password, name;
    Handler handler = new Handler();
    Boolean checkPolicy;
    /**
     * One map serves every submit, and each request overwrites the same four keys.
     */
    Map<String, String> map = new HashMap<String, String>();

    public Boolean onCheckboxClicked() {

        if (checkBoxPolicy.isChecked()) {
            return true;
        } else {
            return false;
        }
    }

    public void process() {
   
        alertBox();
        // The request runs off the main thread, and its outcome returns through handler.post so
        // that the views are touched only on the handler's thread.
        Thread t1 = new Thread() {
            
            public void run() {
                
                try {
                    map.put("user_email", login);
                    map.put("user_password", password);
                    map.put("user_name", name);
                    // The language code of the device's default locale, for example "en".
                    map.put("user_lang", Locale.getDefault().getLanguage());
                    response = API.request(context, "join", "POST", map);

                    // A null response, like a failed request, closes the dialog and enables the button.
                    if (response != null) {
                        handler.post(updateResults);
                    } else {
                        handler.post(apiRequestFail);
                    }
                } catch (Exception e) {
                    // Any exception from the request is logged and handled like a failed request.
                    handler.post(apiRequestFail);
                    Log.d("xxx Join process", e.toString());
                }
            }
        };
        
        t1.start(); // not t.run()
    }
}
