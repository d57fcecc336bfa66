/*
 * Shows one row per conversation, each with its title, last message and an unread badge. A row tap
 * looks up the row's current position and goes through loadItemByIndex. That method reads the
 * conversation at that index and hands it, with its position and unread count, to the callback.
 * The list is held as given, so its contents must stay in step with the row count the view was
 * last told about.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.ThreadPreview;

/**
 * The inbox's conversations, a row each with its title, latest message and unread count. A tap,
 * like loadItemByIndex, hands the conversation to the callback to open.
 */
public class BaseInboxFilterAdapter extends RecyclerView.Adapter<BaseInboxFilterAdapter.ViewHolder> {

    public interface InboxFilterListCallback {

        void didLoadInboxFilter(ThreadPreview thread, int position, int unreadCount);
    }

    private final List<ThreadPreview> mThreads;
    private final InboxFilterListCallback mCallback;

    public BaseInboxFilterAdapter(List<ThreadPreview> threads, InboxFilterListCallback callback) {
        mThreads = threads;
        mCallback = callback;
    }

    /**
     * This is also callable directly, for example to open a conversation without a tap. It reads
     * the conversation at the given index and reports that same index as its position. An index
     * outside the list throws from List.get.
     */
    public void loadItemByIndex(int index) {
        ThreadPreview thread = mThreads.get(index);
        mCallback.didLoadInboxFilter(thread, index, thread.unreadCount);
    }

    @Override
    public int getItemCount() {
        return mThreads.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ThreadPreview thread = mThreads.get(position);
        holder.title.setText(thread.title);
        holder.lastMessage.setText(thread.lastMessage);
        holder.unreadCount.setText(String.valueOf(thread.unreadCount));
        // The badge is hidden at zero, so a conversation with 0 unread shows no "0". Any positive
        // count, such as 3, is shown as "3".
        holder.unreadCount.setVisibility(thread.unreadCount > 0 ? View.VISIBLE : View.GONE);
        // The position is read when the tap happens, not at bind time, so the row still opens the
        // right conversation after others are inserted or removed above it.
        holder.itemView.setOnClickListener(view -> loadItemByIndex(holder.getAdapterPosition()));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false keeps the row from being attached here; RecyclerView attaches it itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.inbox_thread_row_layout, parent, false));
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView lastMessage;
        final TextView unreadCount;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.inbox_thread_title);
            lastMessage = view.findViewById(R.id.inbox_thread_last_message);
            unreadCount = view.findViewById(R.id.inbox_thread_unread_count);
        }
    }
}
