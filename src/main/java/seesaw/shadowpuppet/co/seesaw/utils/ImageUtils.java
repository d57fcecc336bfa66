/*
 * Static helpers for loading, shaping, tinting, resizing and saving images for Android views and
 * bitmaps. Remote and resource images are fetched through Glide, with one deprecated path through
 * Universal Image Loader. Round shapes come from Glide's circleCrop, from RoundedBitmapDrawable,
 * or from addBorder, which paints the bitmap into a padded circle with a border ring.
 * getExifOrientation returns degrees in the form rotateBitmap takes, and getResizedBitmap,
 * getOutputQuality and writeBitmapToPath cover shrinking and encoding before a file is written.
 * The class keeps no state beyond constants, so its methods can be called in any order.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;

public class ImageUtils {
    /**
     * Longest-edge limit, in pixels, that the one-argument getResizedBitmap applies.
     */
    public static final int CREATIVE_TOOLS_MAX_IMAGE_SIZE = 1280;
    public static final int IMAGE_UPLOAD_QUALITY = 70;
    public static final int PROFILE_IMAGE_MAX_SIZE = 300;

    /**
     * Selects which of a button's four compound-drawable slots setSingleButtonDrawableForSide
     * fills.
     */
    public enum Side {
        LEFT, TOP, RIGHT, BOTTOM
    }

    /**
     * Corner radius, in pixels, given to the rounded drawables built for custom class icons.
     */
    private static final int ICON_CORNER_RADIUS = 12;

    // Crops the bitmap to a circle and draws a white border around it
    public static Bitmap addBorder(Bitmap bmp, Context context, int borderWidth) {
        // A null input, which the @Nullable Glide resource in getCircleImageWithBorder may pass,
        // yields null without drawing anything.
        if (bmp == null) {
            return null;
        }
        int imageWidth = bmp.getWidth();
        int imageHeight = bmp.getHeight();

        int halfHeight = imageHeight / 2;
        int halfWidth = imageWidth / 2;

        // The radius is half the shorter side, so the circle fits inside the image; e.g. a 100x60
        // bitmap gives radius 30, centred at (54, 34) on the 108x68 canvas.
        int c_radius = Math.min(halfHeight, halfWidth);

        // The output is 8 px larger in each dimension and everything is drawn offset by 4, leaving
        // room for the part of the border stroke that lies outside the circle's edge.
        Bitmap circleBitmap = Bitmap.createBitmap(imageWidth + 8, imageHeight + 8, Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Canvas canvas = new Canvas(circleBitmap);
        canvas.drawARGB(0, 0, 0, 0);

        paint.setStyle(Paint.Style.FILL);

        // The filled circle serves only as a mask for the next draw; SRC_IN uses its alpha, not
        // its colour.
        canvas.drawCircle((float) halfWidth + 4, (float) halfHeight + 4, (float) c_radius, paint);

        // SRC_IN keeps the bitmap's pixels only where the circle was painted, so the corners
        // outside it stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmp, 4, 4, paint);

        //draw the border
        paint.setXfermode(null);
        // With the transfer mode cleared just above, the stroke paints over the masked image
        // normally instead of being masked itself.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(androidx.core.content.ContextCompat.getColor(context, android.R.color.white));

        paint.setStrokeWidth(borderWidth);

        // The stroke is centred on the circle's edge, so half of borderWidth falls over the image
        // and half into the 4 px padding.
        canvas.drawCircle((float) halfWidth + 4, (float) halfHeight + 4, (float) c_radius, paint);
        return circleBitmap;
    }

    /**
     * Backs the view with the small rounded-corner shape under a translucent white filter;
     * SRC_ATOP tints only where the shape itself is opaque.
     */
    public static void addWhiteFilter(ImageView view) {
        GradientDrawable drawable = (GradientDrawable) androidx.core.content.ContextCompat.getDrawable(view.getContext(), R.drawable.rounded_corners_bg_small);
        drawable.setColorFilter(androidx.core.content.ContextCompat.getColor(view.getContext(), R.color.transparent_white_40), PorterDuff.Mode.SRC_ATOP);
        view.setBackground(drawable);
    }

    /**
     * Wraps the bitmap in a drawable whose corners are rounded by ICON_CORNER_RADIUS;
     * setClassIconWithClass uses it for custom icons.
     */
    private static RoundedBitmapDrawable createRoundedBitmapDrawable(Context context, Bitmap bitmap) {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        drawable.setCornerRadius(ICON_CORNER_RADIUS);
        return drawable;
    }

    /**
     * Returns an unstarted request builder, so the caller chooses the target with into() or
     * submit().
     */
    public static RequestBuilder<Bitmap> getBitmapFromUriAsync(Context context, String url) {
        RequestOptions options = new RequestOptions();
        // The signature includes the current time, so each call gets a new cache key and Glide
        // does not reuse an earlier cached result for the same url.
        options.signature(new MediaStoreSignature("image/*", new Date().getTime(), 0));
        RequestBuilder<Bitmap> builder = com.bumptech.glide.Glide.with(context).asBitmap();
        builder.load(url);
        builder.apply(options);
        return builder;
    }

    public static Bitmap getBitmapFromUriSync(Context context, String uri) {
        try {
            RequestOptions options = new RequestOptions();
            options.signature(new MediaStoreSignature("image/*", new Date().getTime(), 0));
            RequestBuilder<Bitmap> builder = com.bumptech.glide.Glide.with(context).asBitmap();
            builder.load(uri);
            builder.apply(options);
            // submit().get() blocks the calling thread until Glide finishes; interruption or a
            // failed load is logged and turns into null.
            return builder.submit().get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static <T> void getCircleImageWithBorder(ImageView imageView, T model, int borderRadius) {
        RequestBuilder<Bitmap> builder = com.bumptech.glide.Glide.with(imageView.getContext()).asBitmap();
        builder.load(model);
        builder.into(new com.bumptech.glide.request.target.BitmapImageViewTarget(imageView) {
            @Override
            protected void setResource(@Nullable Bitmap resource) {
                // borderRadius reaches addBorder as the stroke width, and setCircular then clips
                // the bordered bitmap to a circle again for display.
                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(imageView.getContext().getResources(), ImageUtils.addBorder(resource, imageView.getContext(), borderRadius));
                drawable.setCircular(true);
                imageView.setImageDrawable(drawable);
            }
        });
    }

    /**
     * Maps the file's EXIF orientation tag to degrees for rotateBitmap; an unreadable file, a
     * missing tag or any value other than the three plain rotations, mirrored ones included, gives
     * 0.
     */
    public static int getExifOrientation(String imagePath) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(imagePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

            if (orientation != -1) {
                // We only recognize a subset of orientation tag values.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                }
            }
        }

        return 0;
    }

    /**
     * JPEG is lossy, so it gets 92; every other format gets 100.
     */
    public static int getOutputQuality(Bitmap.CompressFormat format) {
        int quality;
        if (format == Bitmap.CompressFormat.JPEG)
            quality = 92;
        else
            quality = 100;
        return quality;
    }

    public static Bitmap getResizedBitmap(Bitmap image) {
        return ImageUtils.getResizedBitmap(image, CREATIVE_TOOLS_MAX_IMAGE_SIZE);
    }

    /**
     * Scales the bitmap down so its longer side equals maxImageSize, keeping the aspect ratio;
     * e.g. 2560x1920 with 1280 gives ratio 0.5 and a 1280x960 result. Images already within the
     * limit are returned as is.
     */
    public static Bitmap getResizedBitmap(Bitmap image, float maxImageSize) {
        Bitmap bm = image;
        int height = bm.getHeight();
        int width = bm.getWidth();
        float maxLength = Math.max(width, height);
        if (maxLength > maxImageSize) {
            float ratio = maxImageSize / maxLength;
            int newWidth = Math.round(ratio * width);
            int newHeight = Math.round(ratio * height);
            Bitmap resizedBR = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
            // When a scaled copy is made the input is recycled, so callers must not touch the
            // original afterwards; when no scaling happens the same object comes back unrecycled.
            image.recycle();
            return resizedBR;
        } else {
            return image;
        }
    }

    /**
     * Starts a circle-cropped Glide load into the view and returns the request Glide attached to
     * it.
     */
    public static com.bumptech.glide.request.Request loadCircleImage(Context context, String url, ImageView imageView) {
        RequestOptions options = new RequestOptions();
        // Circle Image
        options.circleCrop();
        RequestBuilder<Drawable> builder = com.bumptech.glide.Glide.with(context).load(url);
        builder.apply(options);
        return builder.into(imageView).getRequest();
    }

    public static com.bumptech.glide.request.Request loadCircleImageFromResourceId(Context context, int resourceId, ImageView imageView) {
        RequestOptions options = new RequestOptions();
        options.circleCrop();
        // Boxing the id as Integer makes Glide treat it as a resource id rather than as a url
        // string.
        RequestBuilder<Drawable> builder = com.bumptech.glide.Glide.with(context).load(Integer.valueOf(resourceId));
        builder.apply(options);
        return builder.into(imageView).getRequest();
    }

    public static void loadImageFromUri(Context context, String url, ImageView imageView) {
        com.bumptech.glide.Glide.with(context).load(url).into(imageView);
    }

    /**
     * The listener receives Glide's success or failure callback for this one load.
     */
    public static void loadImageFromUriWithCallback(Context context, String url, ImageView imageView, RequestListener<Drawable> callback) {
        RequestBuilder<Drawable> builder = com.bumptech.glide.Glide.with(context).load(url);
        builder.listener(callback);
        builder.into(imageView);
    }

    @Deprecated
    public static void loadImageFromUrl(ImageView imageView, String url) {
        // Cancelling any pending display task and clearing the image first keeps a reused view
        // from showing, or later receiving, the image of an earlier url.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().cancelDisplayTask(imageView);
        imageView.setImageBitmap(null);
        com.nostra13.universalimageloader.core.DisplayImageOptions options = loadRoundedBitmapForProfileOptions();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, imageView, options);
    }

    public static com.nostra13.universalimageloader.core.DisplayImageOptions loadRoundedBitmapForProfileOptions() {
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
        // Rounds the corners with a radius of 10 and caches results both in memory and on disk.
        options.displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(10));
        options.cacheInMemory(true);
        options.cacheOnDisk(true);
        return options.build();
    }

    public static void loadRoundedCornersImage(Context context, String url, ImageView imageView) {
        com.bumptech.glide.Glide.with(context).load(url).into(imageView);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Rotates the whole bitmap with filtering; createBitmap sizes the output to fit, so 90 or
        // 270 degrees swaps width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static String saveBitmapToCache(Context context, Bitmap bmp) {
        // A random UUID name keeps each save from overwriting an earlier one; the returned path is
        // null if writing fails.
        String path = context.getCacheDir().getAbsolutePath() + File.separator + UUID.randomUUID() + ".png";
        return writeBitmapToPath(bmp, path, Bitmap.CompressFormat.PNG);
    }

    public static void setClassIconWithClass(ImageView imageView, MCClass classModel) {
        Context context = imageView.getContext();
        // mutate() gives this view its own copy of the shape state, so setting the theme colour
        // does not recolour other views using the same drawable resource.
        GradientDrawable drawable = (GradientDrawable) androidx.core.content.ContextCompat.getDrawable(imageView.getContext(), R.drawable.rounded_corners_bg_small).mutate();
        int themeColor = classModel.getAppTheme().getThemeColorValue();
        drawable.setColor(themeColor);
        imageView.setBackground(drawable);
        // Custom icons are decoded to a bitmap and shown with rounded corners; other icons load
        // straight into the view.
        if (classModel.getClassIcon().isCustomIcon()) {
            getBitmapFromUriAsync(context, classModel.iconUrl).into(new com.bumptech.glide.request.target.BitmapImageViewTarget(imageView) {
                @Override
                protected void setResource(@Nullable Bitmap resource) {
                    imageView.setImageDrawable(createRoundedBitmapDrawable(context, resource));
                }
            });
        } else {
            loadImageFromUri(context, classModel.iconUrl, imageView);
        }
    }

    /**
     * Each call resets all four compound drawables, so a drawable previously on another side is
     * removed.
     */
    public static void setSingleButtonDrawableForSide(Button button, Drawable buttonDrawable, Side side) {
        switch (side) {
            case TOP:
                button.setCompoundDrawablesWithIntrinsicBounds(null, buttonDrawable, null, null);
                break;
            case BOTTOM:
                button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, buttonDrawable);
                break;
            case LEFT:
                button.setCompoundDrawablesWithIntrinsicBounds(buttonDrawable, null, null, null);
                break;
            case RIGHT:
                button.setCompoundDrawablesWithIntrinsicBounds(null, null, buttonDrawable, null);
                break;
        }
    }

    public static Drawable tintDrawable(Context context, Drawable drawable, @ColorRes int colorRes) {
        // mutate() keeps the colour filter from spreading to other drawables loaded from the same
        // resource; the same instance is returned, now tinted.
        drawable.mutate();
        drawable.setColorFilter(androidx.core.content.ContextCompat.getColor(context, colorRes), PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public static void tintImageViewWithColorResource(ImageView imageView, @ColorRes int colorRes) {
        // SRC_IN replaces the image's colours with the resource colour while keeping its alpha.
        imageView.setColorFilter(androidx.core.content.ContextCompat.getColor(imageView.getContext(), colorRes), PorterDuff.Mode.SRC_IN);
    }

    public static String writeBitmapToPath(Bitmap bmp, String path, Bitmap.CompressFormat format) {
        // Writes at quality 100.
        return ImageUtils.writeBitmapToPath(bmp, path, format, 100);
    }

    public static String writeBitmapToPath(Bitmap bmp, String path, Bitmap.CompressFormat format, int quality) {
        // Remove any existing file before writing
        File f = new File(path);
        // The old file is deleted even when bmp is null, so a null bitmap leaves nothing at the
        // path and returns null.
        if (f.exists()) {
            f.delete();
        }

        if (bmp == null) {
            return null;
        }

        Log.i("SEESAW-PARENTS", "Writing bitmap: " + path);
        try {
            // Returns the path on success; an IOException from opening or closing the stream is
            // logged and yields null.
            FileOutputStream fos = new FileOutputStream(path);
            bmp.compress(format, quality, fos);
            fos.close();
            return path;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same mapping as the path version, reading the EXIF data from an open file descriptor
     * instead.
     */
    public static int getExifOrientation(FileDescriptor fd) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(fd);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

            if (orientation != -1) {
                // We only recognize a subset of orientation tag values.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                }
            }
        }

        return 0;
    }

}
