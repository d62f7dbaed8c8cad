/*
 * A TextView that underlines its whole text, as it stands when built; every constructor runs
 * initView.
 */
package com.ralmevex.me.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class UnderlineTextView extends TextView
{
    /**
     * One span shared by every instance, made on first use.
     */
    public static UnderlineSpan underline = null;
    public UnderlineTextView(Context context)
    {
        super(context);
        initView();
    }

    public UnderlineTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public UnderlineTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView();
    }

    public void initView()
    {
    	if (underline == null) underline = new UnderlineSpan();
    	    
        // Only this text is underlined; text given to setText later is left plain.
        String text = getText().toString();
        
        SpannableString content = new SpannableString(text);
        content.setSpan(underline, 0, content.length(), 0);
         
        setText(content);
    }

   
}
