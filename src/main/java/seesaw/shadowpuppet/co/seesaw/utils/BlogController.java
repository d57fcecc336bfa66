/*
 * Static helpers for blog settings screens: a help-link footer button, a subdomain field that
 * lowercases input and checks availability on each edit, and the header-image flow. The header
 * flow starts in showUpdateBlogHeaderDialog, which removes the image or launches a gallery chooser
 * (request 162) or the camera (request 110, through startCameraImagePickerActivity). The caller
 * must then forward the activity result to handleBlogHeaderImageUploadResult, which decodes the
 * bitmap and uploads it. Two static fields are shared across calls: the camera output path,
 * written before the camera launches and read when its result arrives, and the blog URL prefix,
 * replaced by each availability response and read by getBlogUrlPrefix.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.UUID;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.BlogResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.CheckBlogSubdomainIsAvailableResponse;
import seesaw.shadowpuppet.co.seesaw.model.Blog;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.SelectConnectedBlogDialog;

public class BlogController {
    /**
     * Path of the camera output file, written by startCameraImagePickerActivity and read on
     * request code 110; while it is null a camera result is ignored. Being static, a second launch
     * before the first result arrives replaces the path.
     */
    private static String mHeaderFilePath;

    /**
     * Shared by every subdomain field: replaced by the urlPrefix of each availability response,
     * and copied into the synthetic response built for an unchanged existing subdomain.
     */
    private static String BlogUrlPrefix = "https://blog.example/";

    //region blog name
    public static void configureBlogNameFooterButton(final Context context, Button learnMoreButton) {
        String learnMoreText = "Student first names and profile icons will show with their posts. <b>Last names are never shown for students or parents.</b> <u>Learn More</u>";
        // Html.fromHtml turns the b and u tags into bold and underline spans, so the button shows
        // styled text rather than raw markup.
        learnMoreButton.setText(Html.fromHtml(learnMoreText));
        learnMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openURL(context, "http://help.example/hc/en-us/articles/207037016");
            }
        });
    }
    //endregion

    //region blog subdomain
    public static void configureBlogSubdomainEditText(EditText blogSubdomain, TextView urlPrefix, String existingSubdomain) {
        // Allow entry of upper or lower case but auto convert them into lower case
        blogSubdomain.setAllCaps(false);
        blogSubdomain.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // Lowercases typed or pasted text as it is inserted. Returning null keeps the input
        // unchanged, which happens unless the inserted range holds an uppercase letter; then the
        // whole range start..end comes back lowercased, e.g. pasting "MyBlog" inserts "myblog".
        // Spans on Spanned input are copied onto the new text so composing and style spans
        // survive.
        blogSubdomain.setFilters(new InputFilter[]{ new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (Character.isUpperCase(source.charAt(i))) {
                        char[] v = new char[end - start];
                        TextUtils.getChars(source, start, end, v, 0);
                        String v2 = new String(v).toLowerCase();
                        if (source instanceof Spanned) {
                            SpannableString sp = new SpannableString(v2);
                            TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
                            return sp;
                        } else {
                            return v2;
                        }
                    }
                }
                return null;
            }
        }});

        Function<CheckBlogSubdomainIsAvailableResponse, Void> callback = new Function<CheckBlogSubdomainIsAvailableResponse, Void>() {
            // A null response leaves the error state and the prefix as they were. It is sent for a
            // failed request.
            @Override
            public Void apply(CheckBlogSubdomainIsAvailableResponse checkBlogSubdomainIsAvailableResponse) {
                if (checkBlogSubdomainIsAvailableResponse == null) {
                    return null;
                }

                // An unavailable subdomain shows the server's message as the field error; an
                // available one clears any earlier error.
                if (checkBlogSubdomainIsAvailableResponse.available) {
                    blogSubdomain.setError(null);
                } else {
                    blogSubdomain.setError(checkBlogSubdomainIsAvailableResponse.message);
                }

                // Updates the shared prefix read through getBlogUrlPrefix; the urlPrefix TextView
                // keeps the text it was given when the field was configured.
                BlogUrlPrefix = checkBlogSubdomainIsAvailableResponse.urlPrefix;

                return null;
            }
        };

        blogSubdomain.addTextChangedListener(new BlogSubdomainTextWatcher(existingSubdomain, callback));
        // The label shows whatever prefix is stored at configuration time, before any availability
        // check for this field has run.
        urlPrefix.setText(BlogUrlPrefix);
    }

    /**
     * Runs an availability check after every edit, holding the callback of the latest request so
     * the next edit can cancel it before starting another check.
     */
    private static class BlogSubdomainTextWatcher implements TextWatcher {
        private Function<CheckBlogSubdomainIsAvailableResponse, Void> mCallback;
        private String mExistingSubdomain;
        private NetworkAdaptor.APICallback<CheckBlogSubdomainIsAvailableResponse> mApiCallback;

        private BlogSubdomainTextWatcher(String existingSubdomain, Function<CheckBlogSubdomainIsAvailableResponse, Void> callback) {
            mCallback = callback;
            mExistingSubdomain = existingSubdomain;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        private void doCheck(String subdomain) {
            // An empty field sends no request and leaves the previous error state as it was.
            if (subdomain.length() == 0) {
                return;//no need
            }
            // The unchanged existing subdomain needs no availability check: it is available, under
            // the prefix already known.
            if (mExistingSubdomain != null && mExistingSubdomain.equals(subdomain)) {
                CheckBlogSubdomainIsAvailableResponse existing = new CheckBlogSubdomainIsAvailableResponse();
                existing.available = true;
                existing.urlPrefix = BlogUrlPrefix;
                mCallback.apply(existing);
                return;
            }

            // Stored in the field so afterTextChanged can cancel it on the next edit. A failure
            // reaches the shared callback as null, which that callback ignores.
            mApiCallback = new NetworkAdaptor.APICallback<CheckBlogSubdomainIsAvailableResponse>() {
                @Override
                public void failure(NetworkAdaptor.Error e) {
                    mCallback.apply(null);
                }

                @Override
                public void success(CheckBlogSubdomainIsAvailableResponse checkBlogSubdomainIsAvailableResponse) {
                    mCallback.apply(checkBlogSubdomainIsAvailableResponse);
                }
            };

            NetworkAdaptor.checkBlogSubdomainIsAvailable(subdomain, mApiCallback);
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Cancels the previous request's callback before checking the new text, so only one
            // request at a time has a live callback.
            if (mApiCallback != null) {
                mApiCallback.cancel();
            }

            doCheck(editable.toString());
        }
    }

    public static String getBlogUrlPrefix() {
        return BlogUrlPrefix;
    }
    //endregion

    //region blog header
    public static void handleBlogHeaderImageUploadResult(int requestCode, int resultCode, Intent data, Context context, Blog blog, Function<Blog, Void> completionHandler) {
        // Only a RESULT_OK result is used. Request 162 is the gallery chooser from
        // showUpdateBlogHeaderDialog and needs a content Uri; request 110 is the camera launch
        // from CameraUtils and reads the path stored beforehand. Any other code, or a missing Uri
        // or path, is ignored without a message, while a non-OK result of any request code shows
        // the error.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 162 && data != null && data.getData() != null) {
                Uri imgUri = data.getData();
                handlePhotoChosenFromGallery(context, imgUri, blog, completionHandler);
            } else if (requestCode == 110 && mHeaderFilePath != null) {
                handlePhotoTaken(context, mHeaderFilePath, blog, completionHandler);
            }
        } else {
            DialogUtils.showErrorMessage(context, "Failed to load the image. Please try again.");
        }
    }

    private static void handlePhotoChosenFromGallery(final Context context, Uri imgUri, final Blog blog, final Function<Blog, Void> completionHandler) {
        // Glide loads the image asynchronously, so the upload starts from onResourceReady; a null
        // bitmap is dropped without an error message.
        ImageUtils.getBitmapFromUriAsync(context, imgUri.toString()).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> biTransition) {
                if (bitmap != null) {
                    uploadHeaderImage(bitmap, context, blog, completionHandler);
                }
            }
        });
    }

    private static void handlePhotoTaken(Context context, String filePath, Blog blog, Function<Blog, Void> completionHandler) {
        // Decodes the file the camera wrote; a missing or undecodable file yields null and the
        // error dialog.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap != null) {
            uploadHeaderImage(bitmap, context, blog, completionHandler);
        } else {
            DialogUtils.showErrorMessage(context, "Failed to load the image. Please try again.");
        }
    }

    private static void removeHeaderImage(final Context context, final Blog blog, final Function<Blog, Void> completionHandler) {
        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(context, "Removing...", null);
        // Asks the server to clear the header through the settings key "remove_header_image". The
        // loading dialog is dismissed on both outcomes, and on success the server's updated blog
        // reaches completionHandler before the toast.
        NetworkAdaptor.updateBlogSettings(blog.blogId, "remove_header_image", "1", new NetworkAdaptor.APICallback<BlogResponse>() {
            @Override
            public void success(BlogResponse response) {
                loadingDialog.dismiss();
                completionHandler.apply(response.blog);
                Toast.makeText(context, "Header image has been removed.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                loadingDialog.dismiss();
                DialogUtils.showApiError(context, error);
            }
        });
    }

    public static void showConnectedBlogDialog(final MCClass classObject, Activity context) {
        // Tapping the class's own blog switches the feed back to the class blog; tapping any other
        // blog makes it the active connected blog and pings it, with no callback, using the class
        // id and the blog id read from the filters after that update.
        SelectConnectedBlogDialog dialog = new SelectConnectedBlogDialog(classObject, context, new SelectConnectedBlogDialog.SelectConnectedBlogDialogCallbacks() {
            @Override
            public void onSelectConnectedBlogDialogDidTapBlog(Dialog dialog, Blog blog) {
                dialog.dismiss();
                FeedFilters feedFilters = Session.getInstance().getFeedFilters();
                if (blog.blogId.equals(feedFilters.getClassObject().blogId)) {
                    feedFilters.setClassBlogFeed();
                } else {
                    feedFilters.setActiveConnectedBlog(blog);
                    NetworkAdaptor.pingBlog(feedFilters.getClassObject().classId, feedFilters.getBlogId(), null);
                }
            }
        });

        dialog.show();
    }

    public static AlertDialog showUpdateBlogHeaderDialog(final Activity context, final Blog blog, final Function<Blog, Void> completionHandler) {
        // The Activity is needed to launch the chooser and the camera for a result.
        Preconditions.checkArgument(context != null);
        AlertDialogWithButtonsBuilder builder = new AlertDialogWithButtonsBuilder(context);
        builder.setTitle("Blog Header Image");

        // The remove option appears only while the blog has a header image URL.
        if (blog.headerImageUrl != null) {
            builder.addButton("Remove Image", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeHeaderImage(context, blog, completionHandler);
                }
            });
        }

        builder.addButton("Upload From Gallery", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Request code 162 is the one handleBlogHeaderImageUploadResult matches for
                // gallery results.
                context.startActivityForResult(Intent.createChooser(intent, "Select Header Image"), 162);
            }
        });

        // The camera starts only from the permission request's callback, so the output path is
        // chosen after permission is granted.
        builder.addButton(context.getString(R.string.title_camera_take_photo), (view) -> AppPermissionsUtils.requestCameraPermission(context,() -> startCameraImagePickerActivity(context)));

        return builder.show();
    }

    public static void startCameraImagePickerActivity(Activity context) {
        // A random UUID name in the cache directory gives each capture a fresh file; the path is
        // kept statically so the result handler can find it after the camera activity returns.
        mHeaderFilePath = context.getCacheDir().getAbsolutePath() + File.separator + UUID.randomUUID() + ".png";
        CameraUtils.startCameraActivityForResult(context, mHeaderFilePath);
    }

    private static void uploadHeaderImage(final Bitmap bitmapToUpload, final Context context, final Blog blog, final Function<Blog, Void> completionHandler) {
        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(context, "Uploading...", null);

        // Resizing, JPEG compression at quality 80 and Base64 encoding run on a new thread instead
        // of the caller's; the loading dialog is shown before the thread starts and is dismissed
        // in either API callback, with the success path passing the server's blog to
        // completionHandler after the toast.
        new Thread() {
            public void run() {
                final Bitmap resizedBitMap = ImageUtils.getResizedBitmap(bitmapToUpload);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                resizedBitMap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                byte[] byteArrayImage = baos.toByteArray();
                String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
                NetworkAdaptor.updateBlogHeaderPhoto(blog.blogId, encodedImage, new NetworkAdaptor.APICallback<BlogResponse>() {
                    @Override
                    public void failure(NetworkAdaptor.Error error) {
                        loadingDialog.dismiss();
                        DialogUtils.showApiError(context, error);
                    }

                    @Override
                    public void success(BlogResponse response) {
                        loadingDialog.dismiss();
                        Toast.makeText(context, "Header image has been updated.", Toast.LENGTH_SHORT).show();
                        completionHandler.apply(response.blog);
                    }
                });
            }
        }.start();
    }
    //endregion
}
