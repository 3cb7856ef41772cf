/*
 * Wraps a Socket.IO client for the chat screen: run registers event listeners and then connects,
 * and server events become calls on the owning Chat's handlers. On connect the chat's settings are
 * sent as login. The join and renew events ask the server to join, and renew also clears the chat
 * and shows the loader. The isBlocked flag follows the connection and the disable and enable
 * events. Incoming messages reach the UI as a Message whose Bundle carries the user and message
 * JSON as strings.
 */
package com.syrezo.priv_fm;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import org.json.JSONObject;

public class ChatWebSocketClient {
	Socket socket;
	Emitter on;
	JSONObject messageUser = null;
	JSONObject newMessage = null;
	private Chat chat;
	/**
	 * Starts true, turns false on connect or enable, and turns true again on disable.
	 */
	boolean isBlocked = true;

	ChatWebSocketClient(Chat context){
		try{
			this.chat = context;
			socket = IO.socket(context.websocketURL);
		}catch(Exception e){
			Log.d("xxx ChatWebSocketClient", e.toString());
		}
	}
	
	/**
	 * Swaps the Chat that the listener callbacks use, so later events reach the new instance.
	 */
	void setContext(Chat context)
	{
		this.chat = context;
	}
	
	public void run()
	{
		try
		{
			Thread.sleep(100);
		} catch( InterruptedException e){}
		// Connect to server
		on =
		socket.on("connect", new Emitter.Listener() {
			@Override
			public void call(Object... args)
			{
				isBlocked = false;
				socket.emit("login", chat.settings);
			}
		});
		on =
		socket.on("join", new Emitter.Listener() {
			@Override
			public void call(Object... args)
			{
				socket.emit("join");
			}
		});
		on =
		socket.on("renew", new Emitter.Listener() {
			@Override
			public void call(Object... args)
			{
				socket.emit("join");
				chat.clearChat.sendMessage(new Message());
				chat.showLoader.sendEmptyMessage(0);
			}
		});
		socket.on("disable", new Emitter.Listener() {
			@Override
			public void call(Object... args)
			{
				isBlocked = true;
			}
		});
		socket.on("enable", new Emitter.Listener() {
			@Override
			public void call(Object... args)
			{
				chat.hideLoader.sendEmptyMessage(0);
				isBlocked = false;
			}
		});
		
		socket.on("updatechat", new Emitter.Listener() {
			@Override
			public void call(Object... args)
			{
				// Only the first two args are read: user first, then message. With fewer args the
				// previous field values are sent again, and nothing is sent before a first message.
				int i = 0;
				
				for( Object arg : args )
				{
					switch( i )
					{
						case 0: messageUser = (JSONObject ) arg; break;
						case 1: newMessage = (JSONObject) arg; break;
					}
					i++;
				}
				
				if (newMessage == null || messageUser == null) return;
				Message msg = new Message();
				Bundle msgBundle = new Bundle();
				msgBundle.putString("message", newMessage.toString());
				msgBundle.putString("user", messageUser.toString());
				msg.setData(msgBundle);
				chat.handler.sendMessage(msg);
			}
			
		});
		
		socket.on("disconnect", new Emitter.Listener(){
			@Override
			public void call(Object... args)
			{
				socket.disconnect();
			}
		});
		
		// All listeners are registered before connecting, so the connect event finds its handler
		// in place.
		socket.connect();
	}
	
	void login(JSONObject data)
	{
		socket.emit("login", data);
	}
	
	void sendMessage(String message)
	{
		socket.emit("send", message);
	}
}
