/*
 * Lets the user type a message and send it to the contact endpoint. The send button starts a
 * LoadData task, but only for non-empty text. The request runs in doInBackground, and
 * onPostExecute shows a toast for the outcome, closing this screen when the server's data field is
 * true.
 */
package com.syrezo.priv_fm;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Contact extends Fragment {
	
	private Button buttonSend;
	private EditText edittext;
	private TextView textview;
	private MainActivity context;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		context = (MainActivity)getActivity();
		context.hideProgressBar();
	}



		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			context = (MainActivity)getActivity();
			View view = inflater.inflate(R.layout.contact, null);
			
			edittext = (EditText)view.findViewById(R.id.edit_text_contact);
			textview = (TextView)view.findViewById(R.id.textview_contact);
			textview.setText(getResources().getString(R.string.textview_contact));
			buttonSend = (Button)view.findViewById(R.id.button_contact);
			
			buttonSend.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Empty text starts no request; text made only of spaces is still sent.
					if( !edittext.getText().toString().equals("") )
						new LoadData().execute(edittext.getText().toString());
				}});
			
			return view;
		}
		
		/**
		 * A new task is created for each tap, and each holds its own message and parameter map.
		 */
		public class LoadData extends AsyncTask<String, Void, JSONObject>
		{
			String message;
			
			Map<String, String> map = new HashMap<String, String>();
			
			@Override
			protected JSONObject doInBackground(String... params) {
				message = params[0];
				
				map.put("message", message);
				JSONObject data = null;
				// Any exception from the request becomes a null result, which onPostExecute
				// reports as not sent.
				try{
					data = API.request(context, "contact", "POST", map);
				}catch(Exception e)
				{
					Log.d("xxx Contact doInBackground", e.toString());
					data=null;
				}
				
				return data;
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				try {
					// There are three outcomes: a null result or data false gives the not-sent
					// toast, and data true gives the sent toast and closes the fragment. A missing
					// or non-boolean data field throws JSONException, which is only logged, so no
					// toast appears.
					if( result == null )
						Toast.makeText(context, getResources().getString(R.string.toast_rating_not_send), Toast.LENGTH_LONG).show();
					else if( result.getBoolean("data") == true )
					{
						Toast.makeText(context, getResources().getString(R.string.toast_rating_send), Toast.LENGTH_LONG).show();
						context.closeFragment();
					} else
						Toast.makeText(context, getResources().getString(R.string.toast_rating_not_send), Toast.LENGTH_LONG).show();
					
				} catch (JSONException e) {
					Log.d("xxx Contact onPostExecute", e.toString());
				}
			}
			
		}
}
