/*
 * Stand-in for the maker's image widget, which is not available here. It hands the work on to
 * Universal Image Loader. Only the members that this library calls.
 */
package com.tds.common.widgets.image;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.tds.common.utils.UIUtils;

public class TdsImage {
    private final Context context;
    private String url;
    private float roundCornerDp;

    private TdsImage(Context context) {
        this.context = context;
    }

    public static TdsImage get(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
        return new TdsImage(context);
    }

    public TdsImage load(String url) {
        this.url = url;
        return this;
    }

    public TdsImage roundCornerDp(float roundCornerDp) {
        this.roundCornerDp = roundCornerDp;
        return this;
    }

    /** Loads the image in the background and shows it in the view with rounded corners. */
    public void into(ImageView imageView) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(UIUtils.dp2px(context, roundCornerDp)))
                .build();
        ImageLoader.getInstance().displayImage(url, imageView, options);
    }
}
