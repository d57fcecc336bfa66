/*
 * Walks the parent sign-up screens in order. The steps are welcome, the scanner, the child chooser
 * if needed, account info, privacy promises, then welcome again and the family home. Each next
 * screen is taken from the intent the previous one started, and results go back through
 * receiveResult. A student's code leads to a Continue dialog, and the new account opens the home
 * with a parent session. A class code only sends a request, so after OK, welcome reopens as a new
 * account with no valid session.
 */
package seesaw.shadowpuppet.co.seesaw.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.login.CreateParentAccountBarcodeScannerActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.CreateParentAccountChooseChildActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.CreateParentAccountInfoActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.PrivacyPromisesDialogActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.FamilyMainActivity;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

/**
 * J03: a parent scans a code the teacher gave, confirms or picks the child and creates an account;
 * J04 from the welcome screen: a parent signed in with no child adds one.
 */
public class ParentSignUpTest extends FamilyAppTest {

    @Test
    public void scanningTheChildsCodeCreatesTheAccountAndOpensTheFamilyHome() throws Exception {
        CreateParentAccountBarcodeScannerActivity scanner = openScanner();
        // Ada's own code skips the chooser; the scanner asks to continue with her.
        scanner.onQRCodeRead(backend.qrCode(mAda.personId), null);
        clickInDialog("Continue");
        CreateParentAccountInfoActivity info = start(CreateParentAccountInfoActivity.class, scanner);
        createAccount(info);

        // Creating the account goes through the backend, so the test waits until the info screen
        // starts its next screen.
        idleUntil(() -> shadowOf(info).peekNextStartedActivity() != null);
        // The info screen starts welcome again, and welcome, now holding a parent session, starts
        // the family home.
        FamilyMainActivity home = start(FamilyMainActivity.class, start(WelcomeActivity.class, info));
        assertTrue(Session.getInstance().isParentSession());
        // A brand-new account sees the walkthrough dialog on its first home.
        clickInDialog("Got it");
        // Selecting page 1 on the pager directly, not through its tab, still shows the journals
        // list.
        home.getTabViewPager().setCurrentItem(1);
        idleUntil(() -> shows(home.findViewById(R.id.family_journals_list), "Ada Lovelace"));
    }

    @Test
    public void scanningTheClassCodeLetsTheParentPickTheChildAndWaitForTheTeacher() throws Exception {
        CreateParentAccountBarcodeScannerActivity scanner = openScanner();
        CreateParentAccountChooseChildActivity chooser = requestBobByTheClassCode(scanner);
        CreateParentAccountInfoActivity info = start(CreateParentAccountInfoActivity.class, chooser);
        createAccount(info);

        // Dismisses the dialog about the request waiting for the teacher, after which welcome is
        // started as a new account.
        clickInDialog("OK");
        WelcomeActivity welcome = start(WelcomeActivity.class, info);
        assertTrue(welcome.getIntent().getBooleanExtra("IS_NEW_ACCOUNT", false));
        assertFalse(Session.getInstance().hasValidSession());
        // Without a valid session, welcome stays put and starts nothing further.
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void aCodeThatLeadsToNoChildShowsWhyAndScanningGoesOn() throws Exception {
        CreateParentAccountBarcodeScannerActivity scanner = openScanner();
        // A read that matches neither a class nor a student.
        scanner.onQRCodeRead("NOT-A-CODE", null);
        idleUntil(() -> dialogShowing("No such code: it is not a class's or a student's code."));
        // reads while the error shows are not sent
        scanner.onQRCodeRead(backend.qrCode(mAda.personId), null);
        // Closing the error resumes scanning.
        clickInDialog("OK");

        // A class made with Ada as its teacher and no students in it.
        scanner.onQRCodeRead(backend.qrCode(backend.addClass("Empty room", mAda).classId), null);
        clickInDialog("There's no students in the class. Please contact the teacher!");
        // Ada's code scanned after the empty-class message opens the connect dialog, so that
        // message did not stop further reads.
        scanner.onQRCodeRead(backend.qrCode(mAda.personId), null);
        idleUntil(() -> dialogShowing("Connect to Ada Lovelace"));
    }

    @Test
    public void aParentWithNoChildYetAddsOneFromTheWelcomeScreenAndIsSignedIn() throws Exception {
        Person parent = backend.addParent("Pat", "Parent", "pat@example.com", "pw");
        // Ties a Google id token to Pat, so a sign-in that carries this token finds Pat's account.
        backend.linkGoogleAccount("id-token-of-pat", parent);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        click(welcome.getWindow().getDecorView(), welcome.getString(R.string.welcome_sign_in_with_google));
        // Google's account picker, a host, answers with Pat's account
        Intent picked = new Intent()
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
                .putExtra("googleSignInAccount", GoogleSignInAccount.zaa("pat", "id-token-of-pat", "pat@example.com", "Pat Parent", "Pat", "Parent",
                        null, Long.MAX_VALUE / 1000, "pat", new HashSet<>()));
        // Answers the sign-in activity that welcome started with RESULT_OK and the account built
        // above.
        shadowOf(welcome).receiveResult(shadowOf(welcome).getNextStartedActivity(), Activity.RESULT_OK, picked);
        // Pat has no child yet, so welcome offers Add Child instead of opening the home.
        clickInDialog("Add Child");
        CreateParentAccountBarcodeScannerActivity scanner = start(CreateParentAccountBarcodeScannerActivity.class, welcome);
        scanner.onQRCodeRead(backend.qrCode(mAda.personId), null);
        clickInDialog("Confirm");
        idleUntil(scanner::isFinishing);
        // The session stays invalid until the scanner's result reaches welcome.
        assertFalse(Session.getInstance().hasValidSession());
        shadowOf(welcome).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        // After that result, welcome starts the family home, and Ada becomes the parent's first
        // child.
        start(FamilyMainActivity.class, welcome);
        assertTrue(Session.getInstance().isParentSession());
        assertEquals("Ada Lovelace", Session.getInstance().getPerson().getFamilyChildrenList().objects.get(0).getDisplayName());
    }

    /**
     * Opens the scanner as a new parent would, through welcome's create-account button.
     */
    private CreateParentAccountBarcodeScannerActivity openScanner() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        click(welcome.getWindow().getDecorView(), welcome.getString(R.string.welcome_create_parent_account));
        return start(CreateParentAccountBarcodeScannerActivity.class, welcome);
    }

    /** Fills in the form, accepts the privacy terms it asks for and sends it. */
    private static void createAccount(CreateParentAccountInfoActivity info) {
        ((EditText) info.findViewById(R.id.create_account_first_name)).setText("Pat");
        ((EditText) info.findViewById(R.id.create_account_last_name)).setText("Parent");
        ((EditText) info.findViewById(R.id.create_account_email)).setText("pat@example.com");
        ((EditText) info.findViewById(R.id.create_account_password)).setText("pw");
        info.findViewById(R.id.create_account_button).performClick();
        // The create button starts the privacy promises screen; the account is only sent after it
        // answers.
        PrivacyPromisesDialogActivity promises = start(PrivacyPromisesDialogActivity.class, info);
        promises.findViewById(R.id.privacy_promises_accept).performClick();
        // The accepted promises are returned to the info screen with RESULT_OK, as Android would
        // do when that screen finishes.
        shadowOf(info).receiveResult(promises.getIntent(), Activity.RESULT_OK, shadowOf(promises).getResultIntent());
    }
}
