package jp.calbelix.start;

import android.app.WallpaperManager;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's wallpaper: Robolectric's own WallpaperManager shadow names an SDK 36 class and
 * can't load on SDK 35. This one keeps the bitmap that the app sets.
 */
@Implements(WallpaperManager.class)
public class WallpaperShadow {

    public static Bitmap wallpaper;

    @Implementation
    protected void setBitmap(Bitmap bitmap) {
        wallpaper = bitmap;
    }
}
