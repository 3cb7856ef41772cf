/*
 * Wraps one MediaPlayer preloaded with the message sound, and play starts it only for
 * SOUND_MESSAGE.
 */
package com.syrezo.priv_fm;

import android.media.MediaPlayer;

public class Sound {

	final static int SOUND_MESSAGE = 1;

	MediaPlayer message;

	Sound(MainActivity context) {
		message = MediaPlayer.create(context, R.raw.message); 

	}

	void play(int soundID) {
		switch (soundID) {
		case SOUND_MESSAGE:
			message.start();
			break;

		default:

		}
	}

}
