/*
 * Lists the connected blogs of a class by name and passes the tapped blog, with the dialog, to the
 * callbacks. Views and the request are set up in onCreate, which Dialog runs when first shown, so
 * nothing loads at construction. mBlogs and the adapter grow together in the same order, so a list
 * position indexes the blog. Dismissing cancels the request, and a failed request dismisses and
 * shows the API error.
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Blog;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Lists the class's own blog and the blogs connected to it; tapping one hands it to the callbacks.
 */
public class SelectConnectedBlogDialog extends Dialog {

    public interface SelectConnectedBlogDialogCallbacks {
        void onSelectConnectedBlogDialogDidTapBlog(Dialog dialog, Blog blog);
    }

    private final MCClass mClassObject;
    private final SelectConnectedBlogDialogCallbacks mCallbacks;
    /**
     * Parallel to the adapter's names: index i in both is the same blog.
     */
    private final List<Blog> mBlogs = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private View mProgressView;
    private NetworkAdaptor.APICallback<APIObjectList<Blog>> mBlogsCallback;

    /**
     * Only stores the arguments; the layout and the fetch wait for onCreate.
     */
    public SelectConnectedBlogDialog(MCClass classObject, Activity activity, SelectConnectedBlogDialogCallbacks callbacks) {
        super(activity);
        mClassObject = classObject;
        mCallbacks = callbacks;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.dialog_connected_blogs_title);
        setContentView(R.layout.dialog_select_connected_blog);
        mProgressView = findViewById(R.id.progress_view);
        mAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView listView = findViewById(R.id.connected_blogs_list_view);
        listView.setAdapter(mAdapter);
        // The dialog is passed so the receiver can dismiss it; a tap does not close it here.
        listView.setOnItemClickListener((parent, view, position, id) -> mCallbacks.onSelectConnectedBlogDialogDidTapBlog(this, mBlogs.get(position)));
        // Registered before mBlogsCallback is assigned, but the lambda reads the field when it
        // runs, after onCreate has set it.
        setOnDismissListener(dialog -> mBlogsCallback.cancel());

        mBlogsCallback = new NetworkAdaptor.APICallback<APIObjectList<Blog>>() {
            @Override
            public void success(APIObjectList<Blog> blogs) {
                mProgressView.setVisibility(View.GONE);
                for (Blog blog : blogs.objects) {
                    mBlogs.add(blog);
                    mAdapter.add(blog.name);
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // This dismissal also runs the listener above, which calls cancel on this same
                // callback.
                dismiss();
                DialogUtils.showApiError(getContext(), error);
            }
        };
        NetworkAdaptor.getConnectedBlogs(mClassObject.classId, mBlogsCallback);
    }
}
