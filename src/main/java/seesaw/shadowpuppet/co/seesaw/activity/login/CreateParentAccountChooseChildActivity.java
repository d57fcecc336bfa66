/*
 * Lists the scanned class's students and, once the parent confirms one, either submits an
 * add-child request or moves on to account creation. The wrapper from the intent supplies the
 * class and QR code and receives the chosen child. In add-child mode, success finishes with
 * RESULT_OK, which the scanner screen (which starts this one with request code 115) forwards to
 * its own caller; otherwise the chosen child travels in the wrapper to the info screen.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.common.base.Function;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.PeopleListAdapter;
import seesaw.shadowpuppet.co.seesaw.base.PushActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.AddChildResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.CreateParentAccountWrapper;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;

public class CreateParentAccountChooseChildActivity extends PushActivity implements AdapterView.OnItemClickListener {

    /**
     * Result-intent key for the added Person; the scanner screen uses the same key when it adds a
     * child directly.
     */
    public static final String ADDED_CHILD = "ADDED_CHILD";

    private CreateParentAccountWrapper mWrapper = null;
    private ListView mListView = null;

    /**
     * Holds the request in flight so the loading dialog's cancel action can cancel it; null until
     * a child is chosen in add-child mode.
     */
    private NetworkAdaptor.APICallback mCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_parent_account_choose_child);
        mWrapper = (CreateParentAccountWrapper) getIntent().getSerializableExtra("CreateParentAccountWrapperKey");
        MCClass mcClass = mWrapper.mcClass;

        setTitle(mcClass.name);

        mListView = (ListView) findViewById(R.id.create_account_choose_child_list_view);

        // The adapter is built from students.objects, so list positions map straight to the Person
        // returned by getItemAtPosition.
        PeopleListAdapter adapter = new PeopleListAdapter(this, mcClass.students.objects);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        view.setSelected(false);

        final Person p = (Person) parent.getItemAtPosition(position);
        // The message names the first teacher, so the class must list at least one teacher or
        // get(0) fails.
        Person teacher = mWrapper.mcClass.teachers.objects.get(0);
        final BaseMaterialDialog d = new BaseMaterialDialog(this);
        String studentName = p.getDisplayName();
        d.setTitle(String.format("Is %s your child?", studentName));
        // The child's display name fills the first two name slots and firstName the last.
        d.setMessage(String.format("%s and %s's parents will be notified that you have requested access to %s's journal.", teacher
                .getDisplayName(), studentName, p.firstName));
        d.setPositiveButton("Request Access", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request starts before the confirm dialog is dismissed; Cancel only closes
                // the dialog and leaves the list usable.
                didSelectChild(p);
                d.dismiss();
            }
        });
        d.setNegativeButton("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();
    }

    private void didSelectChild(final Person child) {
        // The wrapper records the choice in both branches, so the info screen receives it.
        mWrapper.mSelectedChild = child;

        if (mWrapper.mIsInAddChildMode) {
            final me.drakeet.materialdialog.MaterialDialog materialDialog = DialogUtils.showLoadingDialog(this, "Processing...", new Function<Void, Void>() {
                @Override
                public Void apply(Void aVoid) {
                    // Cancelling here only cancels the request; the parent stays on the list and
                    // can choose again.
                    mCallback.cancel();
                    return null;
                }
            });

            mCallback = new NetworkAdaptor.APICallback<AddChildResponse>() {
                @Override
                public void failure(NetworkAdaptor.Error error) {
                    materialDialog.dismiss();
                    // A failed request leaves this screen open so another child can be picked.
                    DialogUtils.showApiError(CreateParentAccountChooseChildActivity.this, error);
                }

                @Override
                public void success(AddChildResponse addChildResponse) {
                    materialDialog.dismiss();
                    // A pending-approval result returns RESULT_OK with an empty intent, without
                    // ADDED_CHILD.
                    if (addChildResponse.needApproval) {
                        final BaseMaterialDialog dialog = new BaseMaterialDialog(CreateParentAccountChooseChildActivity.this);
                        dialog.setTitle("Success!");
                        dialog.setMessage("Your account needs to be approved by the teacher. We will notify you when it's approved.");
                        dialog.setPositiveButton("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                setResult(RESULT_OK, new Intent());
                                finish();
                            }
                        });
                        dialog.show();
                    } else {
                        String firstName = child.getDisplayName();
                        String message = String.format("You have subscribed to %s's journal.", firstName);

                        Toast.makeText(CreateParentAccountChooseChildActivity.this, message, Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent();
                        intent.putExtra(ADDED_CHILD, child);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            };

            if (Session.getInstance().getSessionToken() == null) {
                // not logged in so we need to have different api
                NetworkAdaptor.addChild(mWrapper.mcClass.classId, child.personId, mWrapper.mQRCode, mWrapper.mAuthToken, mCallback);
            } else {
                // With a session token, the overload without mAuthToken is used.
                NetworkAdaptor.addChild(mWrapper.mcClass.classId, child.personId, mWrapper.mQRCode, mCallback);
            }
        } else {

            // go to create account preference screen
            Intent intent = new Intent(this, CreateParentAccountInfoActivity.class);
            intent.putExtra("CreateParentAccountWrapperKey", mWrapper);
            // Started without a result, so this list stays on the back stack behind the info
            // screen.
            startActivity(intent);
        }
    }
}
