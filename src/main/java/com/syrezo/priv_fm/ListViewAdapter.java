/*
 * Renders ListViewObject rows for list screens, reusing row views through a ViewHolder kept in
 * each row's tag. getView fills time, title and description, and can colour emoticons and linkify
 * the text. It picks the row background from the item's status, its position or, in the two chat
 * screens, whether its ID matches the stored user id, and loads the avatar with Picasso. The
 * emoticon and linkify flags come from the setters and are read on every getView call.
 */
package com.syrezo.priv_fm;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

public class ListViewAdapter extends ArrayAdapter<ListViewObject> {

    public MainActivity context;
    /**
     * This is the same list passed to the superclass, and getView reads items straight from it.
     */
    private List objects;
    private final int listViewcolorDark, listViewcolorBright, colorBlue;
    private Boolean allowLinkify = false;
    private boolean allowEmoticons;
    Typeface fontFontello;
    
    public ListViewAdapter(MainActivity context, int textViewResourceId,  List<ListViewObject> objects) {
        super(context, textViewResourceId, objects);
        
        this.context = context;
        this.objects = objects;

        // The font and colours are loaded once per adapter rather than once per row.
        fontFontello = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/fontello.ttf");
        colorBlue = Color.parseColor(context.getResources().getString(R.color.blue));
        listViewcolorBright = Color.parseColor(context.getResources().getString(R.color.blue_listview_bright));
        listViewcolorDark   = Color.parseColor(context.getResources().getString(R.color.blue_listview_dark));

    }

    /**
     * Holds a row's child views so a recycled row skips findViewById.
     */
    static class ViewHolder {
        int position;
        TextView time, title, description;
        ImageView image, description_image;
        ProgressBar progress;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        ViewHolder holder;
        
        // A row is inflated only when the list offers none to recycle; otherwise the holder comes
        // from the tag.
        if (rowView == null) {

            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.listview_item, null);

            holder = new ViewHolder();
            
            holder.time         = (TextView) rowView.findViewById(R.id.time);
            holder.title        = (TextView) rowView.findViewById(R.id.title);
            holder.description  = (TextView) rowView.findViewById(R.id.description);
            holder.description_image = (ImageView) rowView.findViewById(R.id.description_image);
            holder.image        = (ImageView) rowView.findViewById(R.id.image);
            holder.progress     = (ProgressBar) rowView.findViewById(R.id.progress);
            
            rowView.setTag(holder);

        } else {
           holder = (ViewHolder) rowView.getTag(); 
        }
    
        final ListViewObject object = (ListViewObject) objects.get(position);
    
        holder.position = position;
        holder.time.setText(object.getTime());
        holder.title.setText(object.getTitle());
        holder.description.setText(object.getDescription());
        holder.progress.setVisibility(View.VISIBLE);
        // Cleared first because a recycled row still shows the previous item's avatar until the
        // new one is set.
        holder.image.setImageBitmap(null);
            
        // Emoticons run before Linkify because the highlighting replaces the whole text with a new
        // spannable.
        if (allowEmoticons) {
            hightlightEmoticons(position, holder.description);
        }
        
        if (allowLinkify) {
            Linkify.addLinks(holder.description, Linkify.ALL);
        }

        holder.description.setSingleLine(object.getSingleLine());

        // if the description image avaible
        if (object.hasDescriptionImage()) {
            holder.description_image.setImageBitmap(object.getDescriptionImage());
        } else {
            // Reset so a recycled row does not keep the previous item's picture.
            holder.description_image.setImageBitmap(null);
        }

        
        // Rows with status 1 are bold on dark. Other rows use a light font with alternating
        // backgrounds: position 0 dark, 1 bright, 2 dark.
        if (object.getStatus() == 1) {

            // unread item
            holder.title        .setTypeface(null, Typeface.BOLD);
            holder.description  .setTypeface(null, Typeface.BOLD);
            rowView.setBackgroundColor(listViewcolorDark);

        } else {

            // read or regular item, alternating background
            holder.title        .setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            holder.description  .setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            rowView.setBackgroundColor(listViewcolorBright);

            if (position % 2 == 0) {
                rowView.setBackgroundColor(listViewcolorDark);
            }

        }

        // In the two chat screens this overrides the colours above: every row is dark except those
        // whose ID equals the stored user_id, which are bright. With no user_id saved, the default
        // 0 is compared.
        if (context.lastFragmentTag.equals("chatConversation") || context.lastFragmentTag.equals("chatRandom")) {
        
            rowView.setBackgroundColor(listViewcolorDark);
            
            if (object.getID() == context.getPreferences().getInt("user_id", 0)) {
                rowView.setBackgroundColor(listViewcolorBright);
            }
        }


        // set image
        if (!object.getImage().equals("null") && !object.getImage().isEmpty()) {
            
            Picasso.with(context)
                   .load(object.getImage())
                   .into(holder.image);

        } else {
            holder.image.setImageResource(R.drawable.default_avatar);
        }

        
        return rowView;
    }

  
    /**
     * Works in two passes. First each emoticon key is replaced, case-insensitively, by its value
     * unless it comes right after "http", "https" or "ftp". Then every occurrence of each value
     * gets the blue colour and the icon font, so a one-character value found at 3 and 9 gets spans
     * over 3–4 and 9–10.
     */
    void hightlightEmoticons(int position, TextView textView) {
        
        CharSequence text = textView.getText().toString();
        
        for (Map.Entry<String, String> entry : Helper.emoticons().entrySet()) {
            text = text.toString().replaceAll("(?i)(?<!https?|ftp)("+ entry.getKey() +")", entry.getValue());
        }

        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        
        for (Map.Entry<String, String> entry: Helper.emoticons().entrySet()) {
            String character = entry.getValue();
    
            int len = character.length();
            
            // The len > 0 guard stops an empty value from matching at every index. Searching again
            // from indexCharIn + 1 also catches overlapping matches.
            for (int indexCharIn = text.toString().indexOf(character);
                 indexCharIn >= 0 && len > 0;
                 indexCharIn = text.toString().indexOf(character, indexCharIn + 1))
            {
                ForegroundColorSpan styleSpan = new ForegroundColorSpan(colorBlue);
                Helper.CustomTypefaceSpan customFontFontello = new Helper.CustomTypefaceSpan("", fontFontello);
                spannable.setSpan(styleSpan,   indexCharIn, indexCharIn + len, SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);
                spannable.setSpan(customFontFontello, indexCharIn, indexCharIn + len, SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }

        textView.setText(spannable);
    }
    
    /**
     * Read in getView, so a change applies only to rows drawn afterwards.
     */
    void setAllowLinkify(Boolean allow) {
        allowLinkify = allow;
    }


    void setAllowEmoticons(boolean allow) {
        allowEmoticons = allow;
    }
}
