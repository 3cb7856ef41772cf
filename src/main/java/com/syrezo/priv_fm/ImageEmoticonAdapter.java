/*
 * Fills the emoticon picker grid. Each cell shows one code from arrayImages, with every key of
 * Helper.emoticons() replaced by its value and drawn in the fontello font. Tapping a cell sends
 * the raw code, not the replaced text, to the Chat fragment's addEmoticon and dismisses its popup.
 * setParentFragment must therefore be called before any cell is clicked.
 */
package com.syrezo.priv_fm;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Map;

public class ImageEmoticonAdapter extends BaseAdapter {
	private Context context;
	private final String[] arrayImages;
	private Chat parentFragment;
	
	Typeface fontFontello;
	
	public ImageEmoticonAdapter(Context context, String[] arrayImages) {
		this.context = context;
		this.arrayImages = arrayImages;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View gridView;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		gridView = inflater.inflate(R.layout.gridview_emoticon_layout, null);

		TextView textView = (TextView) gridView.findViewById(R.id.grid_item_text);
		
		String emoticon = arrayImages[position];
 		final String emoticonCode = emoticon;
 		for(Map.Entry<String, String> entry : Helper.emoticons().entrySet()){
 			// (?i) ignores case, and the lookbehind skips a key right after http, https or ftp.
 			// Keys go into the pattern unquoted, so they are read as regex, and each match is
 			// padded with spaces.
 			emoticon = emoticon.replaceAll("(?i)(?<!https?|ftp)(" + entry.getKey() + ")", " " + entry.getValue() + " ");
		}
 		
 		// The font is read from assets on every getView call and stored in the shared field.
 		fontFontello = Typeface.createFromAsset(context.getResources().getAssets(),"fonts/fontello.ttf");
 		textView.setTypeface(fontFontello);
 		
 		
 		gridView.setOnClickListener(new View.OnClickListener() {
 			// send the emoticon string and not the emoji 
			@Override
			public void onClick(View v) {
				parentFragment.addEmoticon(emoticonCode);
				parentFragment.popupWindow.dismiss();
			}
		});
 		
 		
		textView.setText(emoticon);

		return gridView;
	}

	@Override
	public int getCount() {
		return arrayImages.length;
	}

	@Override
	public Object getItem(int position) {
		// getItem and getItemId return fixed values; only getView and getCount read arrayImages.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	void setParentFragment(Chat fragment){
		parentFragment = fragment;
	}

}
