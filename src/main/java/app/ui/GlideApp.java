package app.ui;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

/**
 * Entry to Glide that hands back this app's ImageManager.
 */
public final class GlideApp {

    private GlideApp() {
    }

    public static ImageManager with(FragmentActivity activity) {
        // The cast holds because GeneratedAppGlideModuleImpl makes every request manager an
        // ImageManager.
        return (ImageManager) Glide.with(activity);
    }
}
