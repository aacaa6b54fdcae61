/*
 * Builds a rounded, outlined slate-coloured rectangle drawable, sizing its corners and border in
 * density-independent units.
 */
package dc.iptv.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import dc.iptv.R;

public class IconMaker {
    
    Context context;
    
    public IconMaker(Context ctx) {
        context=ctx;
    }
    
    public GradientDrawable makeIcon(){
        // At density 2.0 the corner radius is 10 px and the stroke 2 px; the int cast truncates,
        // so at density 1.5 the stroke is 1 px.
        float dens = context.getResources().getDisplayMetrics().density;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.parseColor("#455a64"));
        drawable.setCornerRadius(5*dens);
        drawable.setStroke((int)(1*dens),context.getResources().getColor(R.color.channel_title_text));
        return  drawable;
    }
    
}
