/*
 * Carries out the actions a user can take on one feed item: copying or sharing its link, liking
 * and unliking, emailing the teacher, duplicating or editing it, changing its date, publishing it
 * to the blog or removing it, exporting it to PDF, and building the popup menus that offer these
 * actions. Instance methods act on the item given to the constructor and share the loading-dialog
 * field. Static methods take the item as an argument. Editing and duplication follow one path: get
 * the item from the network, download its media into a per-item folder under the app files
 * directory, map each remote URL to its local path, then fill a DraftItem and start a compose
 * screen. Several actions change the item locally before the server replies and undo the change
 * when the request fails.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.PdfViewerActivity;
import seesaw.shadowpuppet.co.seesaw.activity.WebCreativeToolsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposeItemActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.DuplicateItemResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.EmailResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ExportItemToPdfResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ItemResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.CollectionItemPage;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.ItemPermissions;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.PlusFeatureAccess;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkUtils;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.AlertDialogBuilder;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;

public class ItemController {

	/**
	 * Lets a listener learn which item had its like control tapped.
	 */
	public interface DidTapLikeForItemCallback {
		void didTapLikeForItem(Item item);
	}

	//
	// Properties
	//

	private MaterialDialog mLoadingDialog = null;
	/**
	 * The item that every instance method works on, set once by the constructor. emailTeacher,
	 * likeItem and unlikeItem do nothing while it is null.
	 */
	private Item mItem = null;

    /**
     * Chooses which group of fields mergeItemUIElements copies from a fresh item into the
     * displayed one. ALL copies the widest set.
     */
    public enum UIMergeType {
        ALL, PIN, FOLDERS, PEOPLE
    }

	//
	// Initialization
	//
	
	public ItemController( Item item )
	{
		super();
		// Only a reference is stored, so likes and unlikes change the same Item object the caller
		// displays.
		mItem = item;
	}
	

	//
	// API
	//
	
    public static boolean canShowOptionsButton(Item item) {
        // True when at least one of these six permissions allows a menu entry. Pin, unpin and
        // edit-date permissions are not checked here, so they alone do not enable the options
        // button.
        ItemPermissions perms = item.getPermissions();
        return (perms.canDelete
                || perms.canEditItem
                || perms.canEditPeople
                || perms.canEditFolder
                || perms.canDuplicate
                || perms.canShare);
    }
	
	/**
	 * Puts the item's embed-code text on the system clipboard, replacing the current clip, and
	 * confirms with a short toast.
	 */
	public void copyEmbedCode( Activity hostActivity )
	{
		ClipboardManager clipboard = (ClipboardManager)hostActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("Seesaw Item Link", mItem.getSharedText(hostActivity, Item.ItemShareType.EmbedCode ));
	    clipboard.setPrimaryClip(clip);
	    Toast.makeText(hostActivity, "Copied to clipboard", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Works like copyEmbedCode but copies the share URL text. Both use the same clip label, so
	 * only the copied content differs.
	 */
	public void copyLink( Activity hostActivity )
	{
		ClipboardManager clipboard = (ClipboardManager)hostActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("Seesaw Item Link", mItem.getSharedText(hostActivity, Item.ItemShareType.ShareURL ));
	    clipboard.setPrimaryClip(clip);
	    Toast.makeText(hostActivity, "Copied to clipboard", Toast.LENGTH_SHORT).show();
	}

    /**
     * Duplicates without a prompt: passing null leaves the prompt fields that came back from the
     * server unchanged.
     */
    public static void duplicateItem(Item item, final Person activePerson, Activity activity, Fragment fragment) {
        duplicateItem(item, activePerson, activity, fragment, null);
    }

	public static void duplicateItem( final Item item, final Person activePerson, final Activity activity, final Fragment fragment, final Prompt prompt )
	{
		// This loading dialog is passed on to editItem, which reuses it instead of opening a
		// second one. editItem dismisses it when the file downloads finish or fail.
		final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog( activity,  activity.getString( R.string.preparing_dialog ), null );
        final ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyle);
        // The bar is determinate so the download listener in editItem can set numeric progress on
        // it.
        progressBar.setIndeterminate(false);

		// The request is asynchronous. On failure the dialog closes and the API error is shown,
		// and the flow stops there.
		NetworkAdaptor.duplicateItem(item.itemId, activePerson.personId, new NetworkAdaptor.APICallback<DuplicateItemResponse>() {
			@Override
			public void failure(NetworkAdaptor.Error error) {
				loadingDialog.dismiss();
				DialogUtils.showApiError(activity, error);
			}

			@Override
			public void success(DuplicateItemResponse object) {
				// When the copy answers a prompt, the prompt is set on the item before editing.
				// didFinishDownloadItem then copies item.inResponsePrompt into the draft's
				// inResponseToPrompt.
				if (prompt != null) {
                    object.item.inResponsePrompt = prompt;
                    object.item.inResponseToPromptId = prompt.id();
                }
				// Continues in DUPLICATION mode with the active person as the student. In
				// classroom or student sessions that person is later tagged on the draft and
				// always becomes its userId.
				ItemController.editItem( object.item, DraftItem.DraftItemMode.DUPLICATION, activity, fragment, loadingDialog, progressBar, activePerson );
			}

		});
	}
	
	public void emailTeacher( final Activity hostActivity )
	{
		if ( mItem == null )
			return;
		
		// Both outcomes dismiss the loading dialog and reset mLoadingDialog to null, so the next
		// call starts with an empty field.
		final NetworkAdaptor.APICallback callback = new NetworkAdaptor.APICallback<EmailResponse>(){
			@Override
			public void failure( NetworkAdaptor.Error error )  {
				if ( mLoadingDialog != null )
					mLoadingDialog.dismiss();
				mLoadingDialog = null;
				DialogUtils.showApiError( hostActivity, error );
			}

			@Override
			public void success( EmailResponse object )
			{
				if ( mLoadingDialog != null )
					mLoadingDialog.dismiss();
				mLoadingDialog = null;
				// Opens an email compose flow using the address, subject and body from the server
				// response. The two trailing flags are passed through unchanged.
				EmailUtils.sendEmail( hostActivity, "Email Item", object.toEmailAddress, object.subject, object.body, true, false );
			}
		};

		// Becomes the loading dialog's cancel action: it cancels the pending request callback and
		// clears the field. It always returns null, as the Void type requires.
		final Function cancelFunction = new Function() {

			@Override
			public Void apply( Object input ) {
				callback.cancel();
				mLoadingDialog = null;
				return null;
			}
		};

		// The request is sent before the dialog is assigned to mLoadingDialog. The callbacks
		// therefore expect the response to arrive later, when the field is already set.
		NetworkAdaptor.getParentQuestionEmail( mItem.itemId, callback);
		mLoadingDialog = DialogUtils.showLoadingDialog( hostActivity, "Processing...", cancelFunction );
	}

	public void likeItem(final Person person, final Activity hostActivity, final View likeButton, final Function<Boolean,Void> func )
	{
		if ( mItem == null )
			return;

		// Optimistic update: the person is added to the likes before the server answers, so the UI
		// can show the like at once. On failure the person is removed again and func receives
		// false.
		mItem.addLikePerson( person );
		NetworkAdaptor.likeItem( mItem.itemId, person.personId, new NetworkAdaptor.APICallback<EmptyResponse>(){
			@Override
			public void failure( NetworkAdaptor.Error error )  {
				DialogUtils.showApiError( hostActivity, error );
				mItem.removeLikePerson( person );
				if ( func != null )
					func.apply( false );
			}

			@Override
			public void success( EmptyResponse object )
			{
				// func may be null. It receives true only after the server confirms the like.
				if ( func != null )
					func.apply( true );
			}
		});
	}
	
	public void shareWithOtherApps(Activity host)
    {
		// The shared text is the item's share URL after a fixed lead-in phrase. The subject line
		// is set separately below.
		String message = "View Seesaw item " + mItem.getSharedText(host, Item.ItemShareType.ShareURL);
        Intent intent=new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Check out this new entry in my Seesaw journal");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        // Wrapping the intent in a chooser makes the user pick a target app every time instead of
        // using a saved default.
        host.startActivity(Intent.createChooser(intent,"Share Using"));
    }
	
	public void unlikeItem(final Person person, final Activity hostActivity, final View likeButton, final Function<Boolean,Void> func )
	{
		if ( mItem == null )
			return;
		
		// Unlike is not optimistic: the person is removed from the like list only after the server
		// confirms.
		NetworkAdaptor.unlikeItem( mItem.itemId, person.personId, new NetworkAdaptor.APICallback<EmptyResponse>(){

			@Override
			public void failure( NetworkAdaptor.Error error )  {
				DialogUtils.showApiError( hostActivity, error );
				// On failure the person is added to the like list and func receives false.
				mItem.addLikePerson( person );
				if ( func != null )
					func.apply( false );
			}

			@Override
			public void success( EmptyResponse object )
			{
                mItem.removeLikePerson( person );
                // After a successful unlike the person may like the item again, so canLike is set
                // to true.
                mItem.permissions.canLike = true;
				if ( func != null )
					func.apply( true );
			}
		});
	}
	
	//
	// Internal
	//

    private static void didFinishDownloadItem( Item item, Map<String,String> pathMap, DraftItem.DraftItemMode draftItemMode, final Activity activity, final Fragment fragment, Person student )
    {
        // Builds the draft once editItem has downloaded the files. pathMap turns each remote URL
        // into the local path editItem chose for it. For example, an Image item whose
        // originalRearImageUrl is U gets photoImageFileUrl = pathMap.get(U).
        DraftItem downloadRequest = new DraftItem();

        downloadRequest.setClassId(item.classId);
        downloadRequest.itemId = item.itemId;
        downloadRequest.textAnnotation = item.text;
        downloadRequest.mode = draftItemMode;
        downloadRequest.comments = item.comments;

        final Item.ItemType itemType = item.getItemType();

        // Item types with no draft counterpart end the method quietly: no draft is built, no
        // screen is opened and no message is shown.
        switch ( itemType )
        {
            case PDF:
                downloadRequest.draftItemType = DraftItem.DraftItemType.PDF;
                break;
            case Link:
                downloadRequest.draftItemType = DraftItem.DraftItemType.Link;
                break;
            case Image:
                downloadRequest.draftItemType = DraftItem.DraftItemType.Image;
                break;
            case Video:
                downloadRequest.draftItemType = DraftItem.DraftItemType.Video;
                break;
            case Note:
                downloadRequest.draftItemType = DraftItem.DraftItemType.Note;
                break;
            case Drawing:
                downloadRequest.draftItemType = DraftItem.DraftItemType.Drawing;
                break;
            case Collection:
                downloadRequest.draftItemType = DraftItem.DraftItemType.Collection;
                break;
            case Album:
                downloadRequest.draftItemType = DraftItem.DraftItemType.Album;
                break;
            default:
                return;
        }

        // A collection stores its pages as one JSON string in the draft's cache instead of
        // separate file fields. HTML escaping is turned off so characters such as <, > and = in
        // URLs stay literal in the JSON.
        if ( downloadRequest.draftItemType == DraftItem.DraftItemType.Collection )
        {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.disableHtmlEscaping();
            Gson gson = gsonBuilder.create();

            try
            {
                String json = gson.toJson( item.collectionPages );
                downloadRequest.savePagesJsonStringToCache(json);
            } catch ( IOException e )
            {
                e.printStackTrace();
                // A failed cache write is reported as a storage problem, and the compose screen is
                // not opened.
                DialogUtils.showAlert( activity, "Error", "Failed to download the item. Please make sure you have enough storage space on your device." );
                return;
            }
        } else
        {
            // Drawings and most types use the main image as the composed image. Videos use it as
            // the photo layer instead.
            final String mainImageUrl = item.getMainImageUrlWithSize( Item.ItemImageSize.Original);
            if (itemType == Item.ItemType.Drawing) {
                if (mainImageUrl != null) {
                    downloadRequest.composedImageFileUrl = pathMap.get(mainImageUrl);
                }
            } else {
                if (mainImageUrl != null) {
                    if (downloadRequest.draftItemType == DraftItem.DraftItemType.Video) {
                        downloadRequest.photoImageFileUrl = pathMap.get(mainImageUrl);
                    } else {
                        downloadRequest.composedImageFileUrl = pathMap.get(mainImageUrl);
                    }
                }
            }

            // The drawing layer, when present, is resolved to its downloaded local file.
            final String drawingImageFileUrl = item.drawingImageUrl;
            if (drawingImageFileUrl != null) {
                downloadRequest.drawingImageFileUrl = pathMap.get(drawingImageFileUrl);
            }

            // A present original rear image overrides the photo path set above. This matters for
            // videos, whose photo layer came from the main image.
            final String photoImageFileUrl = item.originalRearImageUrl;

            final Size photoImageSize = item.originalRearImageSize;

            if (photoImageFileUrl != null) {
                downloadRequest.photoImageFileUrl = pathMap.get(photoImageFileUrl);

            } else {
                // Without an original rear image, a drawing gets a blank white bitmap sized from
                // originalRearImageSize as its photo layer. An image looks up rearImageUrl in
                // pathMap instead.
                if (itemType == Item.ItemType.Drawing) {
                    downloadRequest.setPhotoImage(DraftItem.generateMutableWhiteBitmap(photoImageSize.getWidthAsInt(), photoImageSize.getHeightAsInt()));
                } else {
                    if (itemType == Item.ItemType.Image) {
                        downloadRequest.photoImageFileUrl = pathMap.get(item.rearImageUrl);
                    }
                }
            }

            // Audio takes the local path from pathMap and the duration narrowed to float.
            if (item.hasAudio()) {
                String audioFile = pathMap.get(item.audioFileUrl);
                float duration = (float) item.audioFileDuration;
                downloadRequest.audioDuration = duration;
                downloadRequest.audioPath = audioFile;
            }
            // A video keeps its remote URL, because editItem does not put the video file in its
            // download list.
            if (itemType == Item.ItemType.Video) {
                downloadRequest.mainComponentUriString = item.videoFileUrl;
            }

            // A PDF uses its downloaded local file. A link keeps its remote URL and description.
            if (item.hasLinkOrPdf()) {
                if (item.getItemType() == Item.ItemType.PDF) {
                    String pdfFile = pathMap.get(item.linkOrPdf.url);
                    downloadRequest.pdfFileUrl = pdfFile;
                } else if (itemType == Item.ItemType.Link) {
                    downloadRequest.linkUrl = item.linkOrPdf.url;
                    downloadRequest.linkDescription = item.linkOrPdf.description;
                }
            }
        }
        // The student always becomes the draft's userId, but is tagged on the draft only in
        // classroom or student sessions.
        if (student != null) {
            if (Session.getInstance().isClassroomSession() || Session.getInstance().isStudentSession()) {
                downloadRequest.taggedStudents = com.google.common.collect.Lists.newArrayList( student );
            }
            downloadRequest.userId = student.personId;
        }
        downloadRequest.inResponseToPrompt = item.inResponsePrompt;
        downloadRequest.labelDescriptions = item.labelDescriptions;
        downloadRequest.attachmentType = item.getAttachmentType();

        Intent intent = null;
        // Only collections can open the web creative tools, and only when the feature flag is on.
        // Every other case uses the native compose activity.
        boolean canUseWebTool = downloadRequest.draftItemType == DraftItem.DraftItemType.Collection &&
                FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("react-creative-tools");

        if (canUseWebTool) {
            intent = new Intent(activity, WebCreativeToolsActivity.class);
            intent.putExtra("INITIAL_TOOL", "drawing");

            Session session = Session.getInstance();
            PlusFeatureAccess access = item.plusFeatureAccess;
            // Plus access set on the item takes priority. The session's access is used only when
            // the item has none.
            if (access == null) {
                access = session.getPlusFeatureAccess();
            }
            intent.putExtra("PLUS_FEATURE_ACCESS", access);
        } else {
            intent = new Intent(activity, ComposeItemActivity.class);
        }

        // configIntent packs the draft into whichever intent was chosen above.
        ComposeItemUtils.configIntent(intent, downloadRequest);

        // When a fragment is given, launching through it sends the result to that fragment's
        // onActivityResult. Otherwise the activity gets it. Either receiver must handle request
        // code 132.
        if (fragment == null) {
            activity.startActivityForResult(intent, 132);
        } else {
            fragment.startActivityForResult(intent, 132);
        }
    }

	/**
	 * Downloads every file the draft needs into a new folder named after the item id, then calls
	 * didFinishDownloadItem. Callers can pass their own loading dialog to keep one dialog across
	 * the fetch and the download. With null, a non-cancellable dialog is created here.
	 */
	private static void editItem( Item item, DraftItem.DraftItemMode mode, final Activity hostActivity, final Fragment hostFragment, final MaterialDialog loadingDialog, final ProgressBar progressBar, Person student )
	{
		final MaterialDialog loadingAnimationDialog;
		if ( loadingDialog == null )
		{
			loadingAnimationDialog = DialogUtils.showLoadingDialog( hostActivity, hostActivity.getString( R.string.preparing_dialog), null );
			// Outside touches and the dialog's own cancel are both disabled, so it stays visible
			// until the download listener dismisses it.
			loadingAnimationDialog.setCanceledOnTouchOutside( false );
			((BaseMaterialDialog) loadingAnimationDialog).setCancellable(false);
		}
		else
		{
			loadingAnimationDialog = loadingDialog;
		}

		// The folder is the app files directory plus the item id. An existing folder is deleted
		// first, so files from an earlier edit are never reused.
		final File itemFilesDir = new File( hostActivity.getFilesDir() + "/" + item.id() );
		
		if ( itemFilesDir.exists() )
		{
			FileUtils.deleteRecursive( itemFilesDir );
		}
		
		// mkdir creates only the last path level, which is enough because the files directory
		// already exists. Any failure is reported as a storage problem and ends the edit.
		if ( !itemFilesDir.mkdir() )
		{
			loadingAnimationDialog.dismiss();
			DialogUtils.showAlert( hostActivity, "Error", "Failed to download the item. Please make sure you have enough storage space on your device." );
			return;
		}
		
		//build the list of files we need to download
		final String itemFilesDirPath = itemFilesDir.getPath();

		// urls and paths are parallel lists that downloadFiles reads in the same order. pathMap
		// lets didFinishDownloadItem find each local path by its key.
		final List<String> urls = Lists.newArrayList();
		final List<String> paths = Lists.newArrayList();
		final Map<String,String> pathMap = new HashMap<String,String>();

		if ( item.getItemType() == Item.ItemType.Collection )
		{ /* Collection */
			final List<CollectionItemPage> pages = item.collectionPages.objects;

			for ( CollectionItemPage page : pages )
			{
				// For collection pages, pathMap is keyed by compositeImageId rather than by URL.
				// The local path is still built from the page URL's file name.
				urls.add( page.compositeImageUrl );
				String f = itemFilesDirPath + "/" + StringUtils.getFileNameFromUrl( page.compositeImageUrl );
				paths.add(f);
				pathMap.put(page.compositeImageId,f);
			}
		} else
		{ /* Not a collection */
            // look for the original rear image url
			if ( item.originalRearImageUrl != null )
			{
				// Each non-collection source adds the same triple: the remote URL, a local path
				// made from the folder plus the URL's file name, and a map entry from URL to path.
				urls.add(item.originalRearImageUrl);
				String f2 = itemFilesDirPath + "/" + StringUtils.getFileNameFromUrl(item.originalRearImageUrl);
				paths.add(f2);
				pathMap.put(item.originalRearImageUrl, f2);
			}

            // look for the drawing image url
            if ( item.drawingImageUrl != null )
            {
                urls.add(item.drawingImageUrl);
                String f3 = itemFilesDirPath + "/" + StringUtils.getFileNameFromUrl(item.drawingImageUrl);
                paths.add(f3);
                pathMap.put(item.drawingImageUrl, f3);
            }

			// look for the composed image url
			String compImgUrl = item.getMainImageUrlWithSize(Item.ItemImageSize.Original);
			// The main image at Original size gives the composed image, or a video's photo layer,
			// in didFinishDownloadItem.
			if (compImgUrl != null) {
				urls.add(compImgUrl);
				String f4 = itemFilesDirPath + "/" + StringUtils.getFileNameFromUrl(compImgUrl);
				paths.add(f4);
				pathMap.put(compImgUrl, f4);
			}

			if (item.audioFileUrl != null)
			{ /* Has Audio */
				urls.add(item.audioFileUrl);
				String f3 = itemFilesDirPath + "/" + StringUtils.getFileNameFromUrl(item.audioFileUrl);
				paths.add(f3);
				pathMap.put(item.audioFileUrl, f3);
			}

			// The PDF file itself is downloaded. Link items add nothing here, because their URL
			// stays remote in the draft.
			if (item.getItemType() == Item.ItemType.PDF)
			{ /* PDF */
				urls.add(item.linkOrPdf.url);
				String f4 = itemFilesDirPath + "/" + StringUtils.getFileNameFromUrl(item.linkOrPdf.url);
				paths.add(f4);
				pathMap.put(item.linkOrPdf.url, f4);
			}
		}

		// Copies the parameters into final locals for the anonymous listener below, because item,
		// mode and student are not declared final in the signature.
		final Item lambdaItem = item;
		final DraftItem.DraftItemMode lambdaDraftItemMode = mode;
		final Person lambdatStudent = student;

		NetworkUtils.NetworkUtilsBatchDownloadListener networkUtilsListener = new NetworkUtils.NetworkUtilsBatchDownloadListener() {
			@Override
			public void didFinishDownloadFiles() {
				// The dialog is dismissed before the draft is built, so it does not remain over
				// the compose screen that opens next.
				loadingAnimationDialog.dismiss();

				ItemController.didFinishDownloadItem( lambdaItem, pathMap, lambdaDraftItemMode, hostActivity, hostFragment, lambdatStudent );
			}

			@Override
			public void didFailToDownloadFile(String errorMessage) {
				loadingAnimationDialog.dismiss();
				// A failed download stops the flow and builds no draft. Any partly filled folder
				// is cleared the next time this item is edited.
				DialogUtils.showAlert( hostActivity, "Download Error", errorMessage );
			}

			@Override
			public void updateDownloadProgress(int progress) {
				// progressBar may be null. Progress updates are then ignored.
				if ( progressBar != null )
				{
					progressBar.setProgress(progress);
				}
			}
		};
		// The download runs asynchronously, and the listener above receives the completion, the
		// failure or the progress updates.
		NetworkUtils.downloadFiles(urls, paths, networkUtilsListener);
	}

	public static void editItem( String itemId,  DraftItem.DraftItemMode mode, final Activity hostActivity, final Fragment hostFragment )
	{
		// The same loading dialog covers the item fetch and the later file download, because it is
		// passed to the private editItem.
		final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog( hostActivity, hostActivity.getString( R.string.preparing_dialog), null );
        final ProgressBar bar = new ProgressBar(hostActivity, null, android.R.attr.progressBarStyle);
        bar.setIndeterminate(false);

        // A final copy of mode so the anonymous callback can capture it.
        final DraftItem.DraftItemMode lambdaMode = mode;

		NetworkAdaptor.getItem(itemId, true, new NetworkAdaptor.APICallback<ItemResponse>(){
			@Override
			public void failure( NetworkAdaptor.Error error )  {
				loadingDialog.dismiss();
				DialogUtils.showApiError( hostActivity, error );
			}

			@Override
			public void success( ItemResponse object )
			{
				// Continues with the fully fetched item. The student is null, so no person is
				// tagged and the draft's userId is left unset.
				ItemController.editItem( object.item, lambdaMode,  hostActivity, hostFragment, loadingDialog, bar, null );
			}
		});
	}

	public static void editItemDate(final Context context, final Item item, final Function<Item, Void> completionHandler) {
		// The picker opens on the item's current creation date.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(item.getCreatedDate());
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// A fresh Calendar holds the current time, and only year, month and day are
				// replaced. Picking a date at 14:30 local time therefore stores that date at
				// 14:30.
				Calendar calendar = Calendar.getInstance();
				calendar.set(year, monthOfYear, dayOfMonth);
				// Converts to seconds since the epoch as a double. For example, 1700000000123 ms
				// becomes 1700000000.123.
				double selectedDate = calendar.getTimeInMillis() / 1000.0;
				item.createDate = selectedDate;
				// The handler runs before the server call, so the UI shows the new date at once. A
				// server failure only shows the API error.
				completionHandler.apply(item);
				NetworkAdaptor.updateItemDate(item.itemId, item.createDate, new NetworkAdaptor.APICallback<EmptyResponse>() {
					@Override
					public void failure(NetworkAdaptor.Error error) {
						DialogUtils.showApiError(context, error);
					}

					@Override
					public void success(EmptyResponse object) {
						Toast.makeText(context, "Item date has been updated!", Toast.LENGTH_SHORT).show();
					}

				});
			}
		};
		DatePickerDialog d = new DatePickerDialog(context, onDateSetListener, year, month, day);
		// Dates after the current moment cannot be selected.
		d.getDatePicker().setMaxDate(new Date().getTime());
		d.show();
	};

	public static void exportToPdf(final Item item, final Activity context) {
		final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(context, "Processing...", null);

		// On success the returned URL is given to the in-app PDF viewer under the pdf_url key.
		// Either outcome dismisses the loading dialog first.
		NetworkAdaptor.exportItemToPdf(item.itemId, new NetworkAdaptor.APICallback<ExportItemToPdfResponse>() {
			@Override
			public void failure(NetworkAdaptor.Error error) {
				loadingDialog.dismiss();
				DialogUtils.showApiError(context, error);
			}

			@Override
			public void success(ExportItemToPdfResponse object) {
				loadingDialog.dismiss();

				Intent pdfActivityIntent = new Intent(context, PdfViewerActivity.class);
				pdfActivityIntent.putExtra("pdf_url", object.url);
				context.startActivity(pdfActivityIntent);
			}

		});
	}
	
	public static List<Tag> getTags( Item item )
	{
		//show class name tag if I am a parent
		Tag classNameTag = new Tag();
		// The class-name tag is built on every call, but it is added, and placed first, only in a
		// parent session.
		classNameTag.tagName = item.className;
		classNameTag.tagColorString = "#6bace5";
		classNameTag.tagType = "default";
		List<Tag> tags = new LinkedList<Tag>();

		if ( Session.getInstance().isParentSession() )
		{
			tags.add( classNameTag );
		}
		
		// Item tags follow in their stored order. With no item tags, the result is just the class
		// tag for parents, or an empty list otherwise.
		if ( item.tags != null && !item.tags.isEmpty() )
		{
			tags.addAll( item.tags.objects );
		}
	
		return tags;
	}
	
	public static void mergeItemUIElements( final Item target, final Item delta )
	{
		// Defaults to a full merge.
		mergeItemUIElements( target, delta, UIMergeType.ALL );
	}

	public static void mergeItemUIElements( final Item target, final Item delta, final UIMergeType type )
	{
		// Copies fields from a freshly fetched item into the item the UI already holds, so
		// existing references see the update. If either side is null, nothing happens.
		if ( target == null || delta == null )
			return;
		
		switch ( type )
		{
			// A pin update also replaces the whole permissions object and the pin date.
			case PIN:
				target.isPinned = delta.isPinned;
				target.permissions = delta.permissions;
				target.pinDate = delta.pinDate;
				break;
				
			// A folder update copies the tag list along with the everyone and teacher-private
			// flags, even when the tag list is null.
			case FOLDERS:
				target.tags = delta.tags;
				target.isTaggedWithEveryone = delta.isTaggedWithEveryone;
				target.isTeacherPrivate = delta.isTeacherPrivate;
				break;
			
			// A people update replaces both lists as they are, including null.
			case PEOPLE:
				target.peopleTags = delta.peopleTags;
				target.peopleSummaries = delta.peopleSummaries;
				break;
			
			// List-like fields (assessments, likes, people tags, summaries, tags) are overwritten
			// only when the delta has them. Text, audio, image URLs and pages are always copied,
			// so a null in the delta clears the target's value.
			case ALL:
				target.numComments = delta.numComments;
				target.numPrivateNotes = delta.numPrivateNotes;
				target.numAssessments = delta.numAssessments;
                if ( delta.assessments != null ) {
                    target.assessments = delta.assessments;
                }

                target.isTeacherPrivate = delta.isTeacherPrivate;
                target.isTaggedWithEveryone = delta.isTaggedWithEveryone;

                if ( delta.likeBy != null ) target.likeBy = delta.likeBy;
                if ( delta.peopleTags != null ) target.peopleTags = delta.peopleTags;
                if ( delta.peopleSummaries != null ) target.peopleSummaries = delta.peopleSummaries;
                if ( delta.tags != null ) target.tags = delta.tags;
                target.text = delta.text;
                target.audioFileUrl = delta.audioFileUrl;
                target.audioFileDuration = delta.audioFileDuration;
                target.audioFileId = delta.audioFileId;
                target.publishedToBlog = delta.publishedToBlog;
                target.rearImageId = delta.rearImageId;
                target.originalRearImageUrl = delta.originalRearImageUrl;
                target.rearImageUrl = delta.rearImageUrl;
                target.collectionPages = delta.collectionPages;
                target.numCollectionPages = delta.numCollectionPages;
                target.approvalStatus = delta.approvalStatus;


				target.isPinned = delta.isPinned;
				target.permissions = delta.permissions;
				
				if ( delta.comments != null )
				{
					List commentObjs = delta.comments.objects;
					// When there are more than five comments, only the last five are kept. With 8
					// comments, subList(3, 8) takes indices 3 to 7 into a new list.
					if ( commentObjs.size() > 5 )
					{
						List subSetComments = commentObjs.subList( commentObjs.size() - 5,  commentObjs.size() );
						target.comments = new APIObjectList<>();
						target.comments.addObjects( subSetComments );
					}
					else
					{
						target.comments = delta.comments;
					}
				}

				break;
		}
	}
	
	/**
	 * Only for items published to the blog but not approved: shows a two-entry menu and returns
	 * true. Otherwise it shows nothing and returns false.
	 */
	public static boolean showRejectItemPopup( final Item item, final View anchor, final Activity hostActivity, final Function<Void,Void> deleteFunc, final Function<Void,Void> rejectFunc )
	{
		if ( !item.isApproved() && item.publishedToBlog )
		{
			final PopupMenu popup = new PopupMenu( hostActivity, anchor );
			popup.getMenu().add( 0, R.id.action_feed_item_delete_item, 0, "Delete Item from Class" );
			popup.getMenu().add( 0, R.id.action_feed_item_blog_toggle, 0, "Remove from Blog" );

			PopupMenu.OnMenuItemClickListener menuListener = new PopupMenu.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick( MenuItem menuItem )
				{
					int menuItemId = menuItem.getItemId();

					switch ( menuItemId )
					{
						case R.id.action_feed_item_delete_item:
							deleteFunc.apply(null);
							return true;
						case R.id.action_feed_item_blog_toggle:
							rejectFunc.apply(null);
							// After the blog entry is rejected, the user may be reminded that the
							// item still needs approval for the student's journal.
							showRejectUnapprovedBlogItemWarningIfNecessary(hostActivity);
							return true;

					}
					return false;
				}
			};
			popup.setOnMenuItemClickListener( menuListener );
			popup.show();
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Builds the item's options menu from its permissions and routes each choice to the matching
	 * caller function. Share, open link, email teacher and export to PDF are handled here
	 * directly.
	 */
	public static void showItemActionPopupMenu(final Item item, final View anchor, final Activity hostActivity, final Fragment fragment, final Function<Item,Void> didTapDeleteFunc, final Function<Item,Void> didTapPinFunc, final Function<Item,Void> didTapUnpinFunc,final Function<Item,Void> didTapEditPeopleFunc, final Function<Item,Void> didTapEditFolderFunc, final Function<Item,Void> didTapEditItemFunc, final Function<Item,Void> didTapDuplicateItemFunc, final Function<Item,Void> didTapEditDateFunc, final Function<Item,Void> didTapBlogFunction, final Function<Item,Void> didTapHideDraftFunction )
	{
		final PopupMenu popup = new PopupMenu( hostActivity, anchor );

		// Each id reaches this switch only if it was added below. Callers must therefore pass
		// non-null functions for every entry their item's permissions enable.
		PopupMenu.OnMenuItemClickListener menuListener = new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick( MenuItem menuItem )
			{
				int menuItemId = menuItem.getItemId();

				switch( menuItemId )
				{
					case R.id.action_feed_item_delete_item:
						didTapDeleteFunc.apply( item );
						return true;
					case R.id.action_feed_item_duplicate:
						didTapDuplicateItemFunc.apply( item );
						return true;
					case R.id.action_feed_item_edit_item:
						didTapEditItemFunc.apply( item );
						return true;
					case R.id.action_feed_item_edit_people:
						didTapEditPeopleFunc.apply( item );
						return true;
					case R.id.action_feed_item_edit_folder:
						didTapEditFolderFunc.apply( item );
						return true;
					case R.id.action_feed_item_edit_date:
						didTapEditDateFunc.apply( item );
						return true;
					case R.id.action_feed_item_hide_draft:
						didTapHideDraftFunction.apply(item);
						return true;
					case R.id.action_feed_item_pin_item:
						didTapPinFunc.apply(item);
						return true;
                    case R.id.action_feed_item_unpin_item:
						didTapUnpinFunc.apply(item);
						return true;
					case R.id.action_feed_item_share_item:
						(new ItemController(item)).showShareItemMenu(hostActivity, fragment);
						return true;
					case R.id.action_feed_item_open_link:
						// Opens the link in whichever app handles ACTION_VIEW for that URL.
						String linkUrl = item.linkOrPdf.url;
						Intent intent = new Intent( Intent.ACTION_VIEW );
						intent.setData( Uri.parse( linkUrl ) );
						hostActivity.startActivity( intent );
						return true;
					case R.id.action_feed_item_email_teacher:
						ItemController controller = new ItemController(item);
						controller.emailTeacher(hostActivity);
						return true;
					case R.id.action_feed_item_blog_toggle:
						didTapBlogFunction.apply( item );
						return true;
					case R.id.action_feed_item_export_to_pdf:
						exportToPdf(item, hostActivity);
						return true;
					default:
						return false;
				}
			}
		};
		
		// Entries are added in a fixed order, each only when allowed. Their ids must match the
		// switch above.
		Menu menu = popup.getMenu();
		ItemPermissions itemPerms = item.getPermissions();
		
		if ( itemPerms.canDelete )
		{
			menu.add( 0, R.id.action_feed_item_delete_item, 0, hostActivity.getString( R.string.dialog_item_controller_delete_post ) );
			MenuItem menuItem = menu.findItem( R.id.action_feed_item_delete_item );
			// The delete title is replaced with a red coloured spannable of the same text.
			menuItem.setTitle( StringUtils.getColoredSpannableString( menuItem.getTitle().toString(), Color.RED ) );
		}
		
		if ( itemPerms.canDuplicate )
		{
			menu.add( 0, R.id.action_feed_item_duplicate, 0, R.string.dialog_item_controller_copy_edit );
		}

		if ( itemPerms.canEditItem )
		{
			menu.add( 0, R.id.action_feed_item_edit_item, 0, R.string.dialog_item_controller_edit_post );
		}

		if ( itemPerms.canEditPeople )
		{
			menu.add( 0, R.id.action_feed_item_edit_people, 0, R.string.dialog_item_controller_edit_people );
		}

		if ( itemPerms.canEditFolder )
		{
			menu.add( 0, R.id.action_feed_item_edit_folder, 0, R.string.dialog_item_controller_edit_folders );
		}

		if ( itemPerms.canEditDate )
		{
			menu.add( 0, R.id.action_feed_item_edit_date, 0, R.string.dialog_item_controller_edit_date );
		}

		// Hide-draft depends only on the caller passing a handler, not on any permission.
		if ( didTapHideDraftFunction != null )
		{
			menu.add( 0, R.id.action_feed_item_hide_draft, 0, hostActivity.getString( R.string.dialog_item_controller_hide_draft) );
		}

		// Pin and unpin cannot both appear, because isPinned decides between them. Each also needs
		// its handler and its permission.
		if ( didTapPinFunc != null && itemPerms.canPin && !item.isPinned )
		{
			menu.add( 0, R.id.action_feed_item_pin_item, 0, hostActivity.getString( R.string.dialog_item_controller_pin_post) );
		}

		if ( didTapUnpinFunc != null && itemPerms.canUnpin && item.isPinned )
		{
			menu.add( 0, R.id.action_feed_item_unpin_item, 0, hostActivity.getString( R.string.dialog_item_controller_unpin_post) );
		}

		if ( itemPerms.canShare )
		{
			menu.add( 0, R.id.action_feed_item_share_item, 0, R.string.dialog_item_controller_share_post );
		}

		Session session = Session.getInstance();
		// Parents with share permission also get an entry to email the teacher, which runs
		// emailTeacher.
		if ( session.isParentSession() && itemPerms.canShare)
		{
			menu.add( 0, R.id.action_feed_item_email_teacher, 0, R.string.dialog_item_controller_email_post);
		}

		// Open link is offered to teachers always, to parents only for approved items, and to
		// other sessions never.
		if ( item.getItemType() == Item.ItemType.Link )
		{
			if ( session.isTeacherSession() || ( item.isApproved() && session.isParentSession() ) )
			{
				menu.add( 0, R.id.action_feed_item_open_link, 0, R.string.dialog_item_controller_open_link );
			}
		}
		
		popup.setOnMenuItemClickListener( menuListener );
		popup.show();
	}

	private static void showRejectUnapprovedBlogItemWarningIfNecessary(Context context) {
		final Session.UserInfo userInfo = Session.getInstance().getUserInfo();

		// Once the user picks the stop-reminding option, this warning is skipped for good. The
		// choice is stored on the session's user info and saved by synchronize.
		if (userInfo.isRejectedUnapprovedBlogItemWarningDisabled) {
			return;
		}

		final BaseMaterialDialog materialDialog = new BaseMaterialDialog(context);
		materialDialog.setTitle("Warning");
		materialDialog.setMessage("You will still need to approve this item if you want it to show in your student's journal.");
		materialDialog.setNegativeButton("Stop Reminding Me", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				materialDialog.dismiss();
				userInfo.isRejectedUnapprovedBlogItemWarningDisabled = true;
				Session.getInstance().synchronize();
			}
		});
		materialDialog.setPositiveButton("Ok", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				materialDialog.dismiss();
			}
		});
		materialDialog.show();
	}
	
	private void showShareItemMenu( final Activity hostActivity, final Fragment hostFragment )
	{
		CharSequence[] chooseOptions;

		// The list has four entries when the item can be downloaded and shared, otherwise three.
		// So the tapped index means different things: with four, index 2 downloads and index 3
		// shares; with three, index 2 shares.
		if ( mItem.isAvailableToDownload() && mItem.getPermissions().canShare )
		{
			if ( mItem.getItemType() == Item.ItemType.PDF )
			{
				chooseOptions = new CharSequence[] { "Copy Link", "Copy Embed Code", "Download PDF", "Share with other Apps" };
			}
			else
			{
				chooseOptions = new CharSequence[] { "Copy Link", "Copy Embed Code", "Save to Gallery", "Share with other Apps" };
			}
		}
		else
		{
			chooseOptions = new CharSequence[] { "Copy Link", "Copy Embed Code", "Share with other Apps" };
		}

		AlertDialogBuilder builder = new AlertDialogBuilder(hostActivity);
        builder.setCancelable(true);
		builder.setTitle( "Share Item" );
		builder.setItems( chooseOptions, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                if ( i == 0 )
                {
                    copyLink( hostActivity );
                }
                else if ( i == 1 )
                {
                    copyEmbedCode( hostActivity );
                }

                // Index 2 checks the same condition used to build the list, to tell the download
                // entry apart from the share entry.
                if ( i == 2 )
                {
                    if ( mItem.isAvailableToDownload() && mItem.getPermissions().canShare )
                    {
                        final ItemDownloadManager manager = ItemDownloadManager.getInstance();
                        if (hostFragment == null) {
                            // The download starts only from the callback of the download-item
                            // permission request. When a fragment hosts the menu, the fragment
                            // overload is used so the permission result goes there.
                            AppPermissionsUtils.requestDownloadItemPermission(hostActivity, (() -> {
                                manager.downloadItem(mItem, hostActivity);
                            }));
                        } else {
                            AppPermissionsUtils.requestDownloadItemPermission(hostFragment, (() -> {
                                manager.downloadItem(mItem, hostActivity);
                            }));
                        }
                    }
                    else
                    {
                        shareWithOtherApps( hostActivity );
                    }
                }

                if ( i == 3 )
                {
                    shareWithOtherApps( hostActivity );
                }
            }
        });

		builder.show();
	}
	
	public static void toggleBlog( boolean showConfirm, final Item item, final Context context, final Function<Item,Void> callback )
	{
		// The flag is saved first so a server failure can restore it.
		final boolean prevPublishedToBlog = item.publishedToBlog;
        // One callback serves both adding and removing. On success, approval and blog state come
        // from the server's copy. On failure, the blog flag is restored and callback runs again.
        final NetworkAdaptor.APICallback<ItemResponse> callbackPtr = new NetworkAdaptor.APICallback<ItemResponse>() {
            @Override
            public void failure( NetworkAdaptor.Error error ) {
                DialogUtils.showApiError( context, error );
                item.publishedToBlog = prevPublishedToBlog;
                callback.apply(item);
            }

            @Override
            public void success( ItemResponse object )
            {
                item.approvalStatus = object.item.approvalStatus;
                item.publishedToBlog = object.item.publishedToBlog;
                callback.apply( item );
            }
        };


		final View.OnClickListener removeOnClick = new View.OnClickListener()
		{
			@Override
			public void onClick( View view ) {
				// Optimistic update: the flag changes and callback runs before the request is
				// sent. In student and classroom sessions the item is also marked unapproved.
				item.publishedToBlog = false;
				if ( Session.getInstance().isStudentSession() || Session.getInstance().isClassroomSession() )
				{
					item.setApproved(false);
				}
				callback.apply( item );
				NetworkAdaptor.removeItemFromBlog(item.itemId, callbackPtr);
			}
		};
		final View.OnClickListener publishOnClick = new View.OnClickListener()
		{
			@Override
			public void onClick( View view ) {
				item.publishedToBlog = true;
				if ( Session.getInstance().isStudentSession() || Session.getInstance().isClassroomSession() )
				{
					item.setApproved(false);
				}
				callback.apply( item );
				NetworkAdaptor.addItemToBlog(item.itemId, callbackPtr);
			}
		};

		// Without confirmation, the current flag decides the action directly: a published item is
		// removed, any other item is published. Passing null as the view works because neither
		// listener reads it.
		if ( !showConfirm )
		{
			if (item.publishedToBlog)
			{
				removeOnClick.onClick(null);
				return;
			}
			else
			{
				publishOnClick.onClick(null);
				return;
			}
		}

		final BaseMaterialDialog dialog = new BaseMaterialDialog(context);

		if (item.publishedToBlog)
		{
			dialog.setTitle("Remove Item from Blog");
			dialog.setMessage("Are you sure you want to remove this item from the blog?");
			dialog.setPositiveButton("Remove from Blog",  new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					removeOnClick.onClick(view);
				}
			});
		}
		else
		{
			dialog.setTitle("Publish Item to Blog");

			// The message promises immediate publishing only for approved items outside student
			// and classroom sessions. Otherwise it says the item waits for approval.
			if ((item.isApproved() &&
					!Session.getInstance().isClassroomSession() &&
					!Session.getInstance().isStudentSession()))
			{
				dialog.setMessage("Are you sure you want to publish this item to the blog?");
			}
			else
			{
				dialog.setMessage("This item will be added to the blog once it is approved.");
			}
			dialog.setPositiveButton("Publish to Blog",  new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					publishOnClick.onClick(view);
				}
			});
		}
		// Cancel only closes the dialog, leaving the item and server state unchanged.
		dialog.setNegativeButton("Cancel", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
