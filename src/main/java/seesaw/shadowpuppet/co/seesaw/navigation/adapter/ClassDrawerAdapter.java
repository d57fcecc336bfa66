/*
 * Binds the given title strings to drawer rows and maps each row back to a class held by the
 * Session singleton, so the strings must follow the order that getClassAt uses. Binding sets the
 * row that matches the session's current class in bold. Tapping row 0 opens a web address or signs
 * out; tapping a class row resets the feed filters to that class, synchronizes the session, and
 * closes the drawer.
 */
package seesaw.shadowpuppet.co.seesaw.navigation.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.navigation.view.activity.ClassDrawerActivity;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;

/**
 * The rows of the class drawer: first the session's action (create or add a class on the web, or
 * sign out / switch student on a class device), then the classes, the current one in bold. A
 * class row makes that class the current one.
 */
public class ClassDrawerAdapter extends RecyclerView.Adapter<ClassDrawerAdapter.RowHolder> {

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        RowHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(android.R.id.text1);
        }
    }

    /**
     * Holds only the row titles: row 0 is the action, and row n (n ≥ 1) is class n−1 in name
     * order.
     */
    private final List<String> mItems;

    public ClassDrawerAdapter(List<String> items) {
        mItems = items;
    }

    /** The class a row stands for, in the order the drawer lists them; null for the action row. */
    private static MCClass getClassAt(int position) {
        Session session = Session.getInstance();
        if (position == 0) {
            return null;
        } else if (session.isTeacherSession()) {
            // Position 1 maps to index 0 of the sorted list, which skips the action row.
            return session.getPerson().getSortedTeachClassList().get(position - 1);
        } else if (session.isStudentSession()) {
            return session.getPerson().getSortedAttendClassList().get(position - 1);
        }
        // For sessions that are neither teacher nor student, every row after 0 stands for the
        // session's own class.
        return session.getClassObject();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        holder.textView.setText(mItems.get(position));
        MCClass mcClass = getClassAt(position);
        MCClass current = Session.getInstance().getClassObject();
        // Only a class row equal to the current class is bold; the action row, and any row when
        // the session has no class, stay normal.
        holder.textView.setTypeface(null, mcClass != null && current != null && mcClass.equals(current) ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setOnClickListener(v -> {
            if (v.getContext() instanceof ClassDrawerActivity) {
                // Reads the position at tap time, because the holder may have been rebound to
                // another row since it was bound.
                didTapRow((ClassDrawerActivity) v.getContext(), holder.getAdapterPosition());
            }
        });
    }

    private void didTapRow(ClassDrawerActivity activity, int position) {
        Session session = Session.getInstance();
        if (position == 0) {
            // Teacher and student sessions open a web address; any other session takes the
            // sign-out path.
            if (session.isTeacherSession() || session.isStudentSession()) {
                Utils.openURL(activity, "https://web.vendor.example/");
            } else {
                activity.didTapSignOut();
            }
            return;
        }
        MCClass mcClass = getClassAt(position);
        // Tapping the class that is already current skips the reset and sync but still closes the
        // drawer.
        if (!mcClass.equals(session.getClassObject())) {
            session.getFeedFilters().reset(mcClass);
            session.synchronize();
            // Rebinds every row so the bold style follows the session's class after the change.
            notifyDataSetChanged();
        }
        activity.closeDrawer();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
