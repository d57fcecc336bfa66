/*
 * Extends the QR sign-in with a typed-code field and an email route. Typed codes pass through the
 * parent's signInWithCode and its guard. Email sign-in starts AccountSignInActivity as a student
 * with request 117. When that returns and a session is valid, this screen returns RESULT_OK and
 * finishes.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

/**
 * The student sign-in of the newer flow (flag bts-student-login-flow-v-2): the code can also be
 * typed, and students of classes that use accounts sign in with email.
 */
public class StudentLoginQROrTextCodeActivity extends StudentLoginQRCodeActivity {

    private EditText mTextCodeEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared layout hides this container, and only this subclass shows it.
        findViewById(R.id.student_login_text_code_container).setVisibility(View.VISIBLE);
        mTextCodeEditText = (EditText) findViewById(R.id.student_login_text_code);
    }

    public void didTapSignInWithTextCode(View button) {
        String code = mTextCodeEditText.getText().toString().trim();
        // A code that is blank after trimming is ignored and shows no message.
        if (!code.isEmpty()) {
            signInWithCode(code);
        }
    }

    public void didTapSignInWithEmail(View button) {
        Intent intent = new Intent(this, AccountSignInActivity.class);
        intent.putExtra("ROLE", "student");
        startActivityForResult(intent, 117);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked; only a valid session closes this screen. Coming back
        // without signing in leaves it open.
        if (requestCode == 117 && Session.getInstance().hasValidSession()) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
