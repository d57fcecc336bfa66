/*
 * Downloads a content item's media into the public Downloads folder through the system
 * DownloadManager and reacts when each download finishes. The single shared instance must be given
 * a Context through start, which registers it for download-complete broadcasts and obtains the
 * DownloadManager, before downloadItem or shutdown is used. downloadItem checks connectivity,
 * chooses URLs by item type (fetching the full collection first when pages are missing) and
 * enqueues one request per URL, recording each id with its item. onReceive looks finished ids up
 * in that record, reports failures by toast, and sends successful non-PDF files to the media
 * scanner.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.common.album.model.AlbumItem;
import seesaw.shadowpuppet.co.seesaw.model.API.ItemResponse;
import seesaw.shadowpuppet.co.seesaw.model.CollectionItemPage;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class ItemDownloadManager extends BroadcastReceiver {

    /**
     * Created eagerly; getInstance always returns this object, and start and shutdown register and
     * unregister it as the receiver.
     */
    private static ItemDownloadManager ourInstance = new ItemDownloadManager();

    /**
     * Null until start runs, so enqueuing or querying before then throws a NullPointerException.
     */
    private DownloadManager mDownloadManager = null;
    /**
     * Maps each enqueued download id to its item and source URL; onReceive removes an entry when
     * that id's completion broadcast arrives and ignores ids that are not here.
     */
    private Map<Long, Pair<Item, String>> mDownloadIDs = new HashMap<>();
    private String mDownloadCompleteIntentName = DownloadManager.ACTION_DOWNLOAD_COMPLETE;
    private IntentFilter mDownloadCompleteIntentFilter = new IntentFilter(mDownloadCompleteIntentName);
    /**
     * Day-month-year pattern shared by file names and descriptions, so items created on the same
     * day get the same base file name.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("dd-MM-yyyy");

    /**
     * Context passed to start; used for toasts, the connectivity check, string lookups and the
     * media scan broadcast.
     */
    Context mDownloadContext = null;

    private ItemDownloadManager() {}

    private void downloadAlbumItem(Item item) {
        for (AlbumItem albumItem : item.albumItemsList) {
            downloadUriStringForItem(item, albumItem.imageUrl);
        }
    }

    /**
     * For each page, enqueues the main media URL first, then any video URLs found in the page's
     * composite image actions.
     */
    final void downloadCollectionItem(Item item) {
        for (CollectionItemPage page : item.collectionPages.objects) {
            // A video url takes precedence over the composite image. When both are null, the empty
            // string is skipped below.
            String uriString = (page.videoUrl == null ? page.compositeImageUrl : page.videoUrl);
            if (uriString == null) {
                uriString = "";
            }

            downloadUriStringForItem(item, uriString);
            for (String url : retrieveVideoUrlsFromItemPage(page)) {
                downloadUriStringForItem(item, url);
            }
        }
    }

    @SuppressWarnings("JavaDoc")
    private void downloadUriStringForItem(Item item, String uriString) {
        // Null or empty URLs, such as the empty string used for pages and item types without
        // media, enqueue nothing.
        if (uriString == null || uriString.isEmpty()) {
            return;
        }
        String extension = null;
        int slashIndex = uriString.lastIndexOf(".");
        if (slashIndex >= 0) {
            extension = uriString.substring(slashIndex +1);
            if (extension.contains("?")) {
                extension =  extension.split("\\?")[0];
            }
            if (extension.contains("/")) {
                extension = null;
            }
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(uriString));
        request.setDescription(getRequestDescription(item));
        final String destinationFileName = getFileName(item, extension);
        // Files land in the shared Downloads folder under the date-based name, with a notification
        // shown during and after the download.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, destinationFileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        long downloadId = mDownloadManager.enqueue(request);
        // Recording the id lets onReceive recognise this download when it finishes.
        mDownloadIDs.put(downloadId, new Pair<>(item, uriString));
    }

    @SuppressWarnings("JavaDoc")
    private String getFileName(Item item, String extension) {
        // The name is 'Seesaw_' plus the item's creation date, with the extension appended only
        // when one was found.
        String fileName = String.format("Seesaw_%s", mDateFormat.format(item.getCreatedDate()));
        if (extension != null) {
            fileName = fileName + "." + extension;
        }
        return fileName;
    }

    public static ItemDownloadManager getInstance() {
        return ourInstance;
    }

    private String getRequestDescription(Item item) {
        // Falls back to a generic label when the item has no names description, then appends the
        // creation date in parentheses.
        String description = item.getNamesDescription();
        if (description == null) {
            description = "Seesaw Item";
        }
        description = String.format("%s(%s)", description, mDateFormat.format(item.getCreatedDate()));
        return description;
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<String> retrieveVideoUrlsFromItemPage(CollectionItemPage itemPage){
        ArrayList<String> videoUrls = new ArrayList<>();
        // Get video urls from item page
        if(itemPage.compositeImageMap == null){return videoUrls;}
        ArrayList<Map<String, Object>> map =(ArrayList<Map<String,Object>>) itemPage.compositeImageMap.get("compositeImageMap");

        if(map == null){return videoUrls;}

        for(Map<String, Object> elementMap: map){

            ArrayList<Map<String, Object>> actions = (ArrayList<Map<String, Object>>) elementMap.get("actions");
            if(actions == null){continue;}
            for(Map<String, Object> actionMap : actions){

                String actionName = (String) actionMap.get("action");

                if(actionName == null){continue;}
                if(!actionName.equals("video")){continue;}

                Map<String, String> payloadMap = (Map<String, String>) actionMap.get("payload");

                if(payloadMap == null){continue;}

                String url = payloadMap.get("videoSrc");

                if(url != null){
                    videoUrls.add(url);
                }
            }
        }

        return videoUrls;
    }

    /**
     * Runs the work synchronously only when an active network is connected, after the 'download
     * started' toast if confirmations are wanted; otherwise a no-network toast is shown and the
     * runnable never runs.
     */
    private void verifyConnectivityBeforeDownload(Runnable runnable, boolean displayConfirmations) {
        ConnectivityManager connManager = (ConnectivityManager) mDownloadContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            if (displayConfirmations) {
                Toast.makeText(mDownloadContext, mDownloadContext.getString(R.string.download_started), Toast.LENGTH_SHORT).show();
            }
            runnable.run();
        } else {
            Toast.makeText(mDownloadContext, mDownloadContext.getString(R.string.no_network_try_again), Toast.LENGTH_SHORT).show();
        }
    }

    public void downloadItem(Item item, Context context) {
        downloadItem(item, context, true);
    }

    public void downloadItem(Item item, Context context, boolean displayConfirmations) {
        // A null item is ignored without any message.
        if (item == null) {
            return;
        }

        verifyConnectivityBeforeDownload(() -> {

            Item.ItemType itemType = item.getItemType();
            if(itemType == Item.ItemType.Collection){
                // A collection whose loaded pages fall short of numCollectionPages is fetched in
                // full first, with a loading dialog shown until the request succeeds or fails;
                // only the fetched item is then downloaded.
                if(item.numCollectionPages != item.collectionPages.size()){ // request full one
                    MaterialDialog dialog = DialogUtils.showLoadingDialog(context);
                    NetworkAdaptor.getItem(item.itemId, new NetworkAdaptor.APICallback<ItemResponse>() {
                        @Override
                        public void failure(NetworkAdaptor.Error error) {
                            dialog.dismiss();
                            DialogUtils.showErrorMessage(context, mDownloadContext.getString(R.string.load_item_error));
                        }

                        @Override
                        public void success(ItemResponse response) {
                            dialog.dismiss();
                            downloadCollectionItem(response.item);
                        }
                    });
                }else{
                    downloadCollectionItem(item);
                }
            }else if(itemType == Item.ItemType.Album){
                downloadAlbumItem(item);
            }else{
                // Item types not listed below keep the empty URL, which downloadUriStringForItem
                // ignores.
                String url = "";
                if(itemType == Item.ItemType.Drawing || itemType ==Item.ItemType.Image){
                    url = item.getMainImageUrlWithSize(Item.ItemImageSize.Original);
                }else if(itemType == Item.ItemType.Video){
                    url = item.videoFileUrl;
                }else if(itemType == Item.ItemType.PDF){
                    url = item.linkOrPdf.url;
                }
                downloadUriStringForItem(item, url);
            }
        }, displayConfirmations);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Check status
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

        if (!mDownloadIDs.keySet().contains(downloadId)) {
            return;
        }

        // We now need to start media scanning on the expected file.
        final Pair<Item, String> itemPair = mDownloadIDs.remove(downloadId);
        // The entry was removed before the status check, so each download id is handled once,
        // whatever its outcome.
        if (itemPair != null) {
            final Item item = itemPair.first;
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor c = mDownloadManager.query(query);
            // If the DownloadManager no longer reports the id there is nothing to check, so the
            // handler closes the cursor and stops.
            if (!c.moveToFirst()) {
                c.close();
                return;
            }

            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            // Any status other than successful triggers a failure toast naming the item.
            if (DownloadManager.STATUS_SUCCESSFUL != status) {
                Toast.makeText(context, String.format(context.getString(R.string.download_failed), getRequestDescription(item)), Toast.LENGTH_SHORT).show();
                c.close();
                return;
            }

            // Only PDFs get a success toast; other media are handed to the media scanner instead
            // so the file is indexed in the media store.
            if (item.getItemType() == Item.ItemType.PDF) {
                // no media scan needed
                Toast.makeText(context, context.getString(R.string.downloaded_successfully), Toast.LENGTH_SHORT).show();
            } else {
                // Media scan
                String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.parse(uriString);
                mediaScanIntent.setData(contentUri);
                mDownloadContext.sendBroadcast(mediaScanIntent);
            }
            c.close();
        }
    }

    public void shutdown() {
        // Unregisters the receiver registered by start; calling it before start fails because the
        // context is still null.
        mDownloadContext.unregisterReceiver(ourInstance);
    }

    public void start(Context context) {
        mDownloadContext = context;
        // Registering the shared instance for the download-complete action routes every finished
        // download to onReceive.
        mDownloadContext.registerReceiver(ourInstance, mDownloadCompleteIntentFilter);
        mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

}
