/*
 * Shows a preference row with its usual text on the left and an image on the right, both inside a
 * RelativeLayout built in onCreateView. The image normally comes from a URL persisted under the
 * preference key and is loaded through ImageCache; the "powered_by" preference shows a bundled
 * logo instead. setImage lets the hosting activity change the picture and the stored URL together.
 */
package com.obmeza.android.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obmeza.android.R;
import com.obmeza.android.activity.PrefsActivity;
import com.talnorio.cache.manager.ImageCache;

public class ImagePreference extends Preference
{
    private ImageView imageView;
    private PrefsActivity activity;

    public ImagePreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // Each constructor casts the context, so it must be a PrefsActivity.
        this.activity = (PrefsActivity) context;
    }

    public ImagePreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.activity = (PrefsActivity) context;
    }

    public ImagePreference(Context context)
    {
        super(context);
        this.activity = (PrefsActivity) context;
    }

    @Override
    protected View onCreateView(ViewGroup parent)
    {
        View v = super.onCreateView(parent);

        RelativeLayout layout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layout.addView(v, textParams);

        imageView = new ImageView(getContext());
        imageView.setPadding(10, 10, 10, 10);
        // With no URL stored no fetch starts and the view stays empty, unless the key is
        // "powered_by".
        String imgUrl = this.getPersistedString(null);
        if (imgUrl != null)
        {
            imageView.setTag(imgUrl);
            ImageCache.getInstance().fetchAndDisplayImage(imgUrl, imageView, -1);
        }
        
        // The logo row keeps the image's own size, while every other row fixes it at 80 by 80 and
        // scales it to fit.
        if ("powered_by".equals(getKey())) {
            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);            
            imageView.setImageResource(R.drawable.talnorio_logo);            
            layout.addView(imageView, imageParams);
            
        } else {
            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(80, 80);        
            imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            layout.addView(imageView, imageParams);
        }

        return layout;
    }

    public void setImage(Bitmap thumb, String url)
    {
        // imageView stays null until onCreateView runs; the URL is still persisted then, so the
        // next view loads it.
        if (imageView != null)
            imageView.setImageBitmap(thumb);

        getEditor().putString(getKey(), url).commit();
    }

    public ImageView getImageView()
    {
        return imageView;
    }
}
