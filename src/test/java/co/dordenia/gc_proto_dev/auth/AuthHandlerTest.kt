/*
 * Tests the auth bridge by posting messages through androidBridge_auth and decoding the
 * respond(...) script the activity then evaluates. Google and Clever sign-in are played by
 * answering the activities the handler starts for a result. Microsoft sign-in goes through a
 * Robolectric shadow of PublicClientApplication that hands over a java.lang.reflect.Proxy fake,
 * whose calls the test answers by method name. The OIDC test completes the deferred held in
 * OidcSignInState through the redirect activity. Message ids count up per test instance, so each
 * reply is matched to the message that caused it.
 */
package co.dordenia.gc_proto_dev.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.CookieManager
import co.dordenia.gc_proto_dev.CleverLoginActivity
import co.dordenia.gc_proto_dev.MainActivity
import co.dordenia.gc_proto_dev.OIDCReceivedIDTokenRedirectActivity
import co.dordenia.gc_proto_dev.SeesawWebview
import co.dordenia.gc_proto_dev.handlers.AuthError
import co.dordenia.gc_proto_dev.handlers.JavascriptHandler
import co.dordenia.gc_proto_dev.handlers.SingleSignOnResponse
import co.dordenia.gc_proto_dev.utils.ClientLogger
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.google.android.gms.internal.mlkit_vision_barcode.AppState
import com.microsoft.identity.client.AcquireTokenParameters
import com.microsoft.identity.client.IAccount
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.PublicClientApplication
import common.OidcSignInState
import java.lang.reflect.Proxy
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Stands in for MSAL's host side: the application it "creates" is [app], a fake the test sets. */
@Implements(PublicClientApplication::class)
class ShadowPublicClientApplication {
    /**
     * Companion members act as the shadow's statics. app must be set before a Microsoft message is
     * posted, or app!! throws inside the factory.
     */
    companion object {
        var app: IMultipleAccountPublicClientApplication? = null

        /**
         * Replaces the static factory: no config file is read, and onCreated is called
         * synchronously with the test's fake.
         */
        @JvmStatic @Implementation
        fun createMultipleAccountPublicClientApplication(context: Context, configFileResourceId: Int, listener: IPublicClientApplication.IMultipleAccountApplicationCreatedListener) {
            listener.onCreated(app!!)
        }
    }
}

/** An MSAL interface whose calls are answered by [answer] from the method's name and arguments. */
private inline fun <reified T> fake(crossinline answer: (String, Array<Any?>) -> Any?): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args -> answer(method.name, args ?: arrayOf()) } as T

/**
 * An IAccount whose getClaims maps "email" to the given address and whose getIdToken returns
 * idToken; every other call returns null.
 */
private fun account(email: String, idToken: String? = null) = fake<IAccount> { name, _ ->
    when (name) { "getClaims" -> mapOf("email" to email); "getIdToken" -> idToken; else -> null }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPublicClientApplication::class])
class AuthHandlerTest {
    /**
     * Lazy, so the activity is built on first use. The OIDC test never reads main, so it builds no
     * MainActivity.
     */
    private val main by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val webView by lazy { shadowOf(main.binding.e as SeesawWebview) }
    /**
     * Source of message ids: m1, m2 and so on, one per post within a test.
     */
    private var messages = 0
    /** What the fake MSAL application was asked to acquire a token with. */
    private var acquired: AcquireTokenParameters? = null

    /** Posts an auth message as the page does; returns its id. */
    private fun post(action: String, parameters: Map<String, Any>): String {
        // Pre-increment makes the first id "m1".
        val id = "m${++messages}"
        (webView.getJavascriptInterface("androidBridge_auth") as JavascriptHandler)
            .postMessage(JSONObject(mapOf("action" to action, "messageId" to id, "parameters" to parameters)).toString())
        // The handler answers through work posted to the main looper, so the looper is drained
        // before returning.
        shadowOf(Looper.getMainLooper()).idle()
        return id
    }

    /** The value respond(...) last handed the page for message [id], or null if it had no reply. */
    private fun reply(id: String): Any? {
        // Drained again because the reply can follow a later step, such as a picker result or an
        // MSAL callback, that also posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        val js = webView.lastEvaluatedJavascript ?: return null
        // Only a respond for this exact id counts; a broadcast or a reply to another message gives
        // null.
        if (!js.startsWith("window.nativeBridgeMessageHandler.respond(\"$id\", ")) return null
        // Decodes the text between the first ", " and the closing ");". For example, respond("m2",
        // {"idToken":"t"}); yields a JSONObject holding idToken "t".
        return JSONTokener(js.substringAfter(", ").removeSuffix(");")).nextValue()
    }

    /**
     * Returns the reply object after checking that its "kind" is "error".
     */
    private fun error(id: String) = (reply(id) as JSONObject).also { assertEquals("error", it.getString("kind")) }

    /** Google's account picker as a test plays it: the result intent it sends back through documentLauncher. */
    private fun googlePicker(result: Intent) {
        // Answers the activity the handler launched most recently for a result with RESULT_OK and
        // the given intent, which reaches the handler's launcher.
        val picker = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, result)
    }

    /** Clever's OAuth page as a test plays it: it redirects CleverLoginActivity's WebView to [redirect]. */
    private fun cleverPage(redirect: String) {
        val login = shadowOf(main).nextStartedActivityForResult
        // The login activity is built from the very intent the handler started, so it sees the
        // same extras.
        val clever = Robolectric.buildActivity(CleverLoginActivity::class.java, login.intent).setup().get()
        assertTrue(shadowOf(clever.cleverWebView).lastLoadedUrl.startsWith("https://clever.com/oauth/authorize?"))
        // Calling shouldOverrideUrlLoading with the redirect stands in for the page navigating
        // there. The activity must then finish, and its result code and intent are handed back to
        // MainActivity as Android would.
        shadowOf(clever.cleverWebView).webViewClient.shouldOverrideUrlLoading(clever.cleverWebView, redirect)
        assertTrue(clever.isFinishing)
        shadowOf(main).receiveResult(login.intent, shadowOf(clever).resultCode, shadowOf(clever).resultIntent)
    }

    private fun msalSignIn(): String {
        // The fake records the AcquireTokenParameters so the test can later call their callback's
        // onSuccess or onCancel. Every call to the fake returns null.
        ShadowPublicClientApplication.app = fake { name, args -> if (name == "acquireToken") acquired = args[0] as AcquireTokenParameters; null }
        val id = post("doSingleSignOn", mapOf("service" to "microsoft", "clientId" to "client"))
        // The sign-in asks for exactly these scopes, in this order.
        assertEquals(listOf("user.read", "email"), acquired!!.scopes)
        return id
    }

    /**
     * Each service's token reaches the page as "idToken". Google's comes from the account in the
     * picker result, Clever's from the redirect fragment, and Microsoft's from the account in
     * MSAL's result.
     */
    @Test
    fun signInWithEachServiceHandsTheTokenToThePage() {
        // GoogleSignInAccount's factory in play-services-auth 20.7.0: id, idToken, ..., obfuscatedIdentifier, grantedScopes
        val account = GoogleSignInAccount.zaa(null, "google-id-token", null, null, null, null, null, 0L, "someone", emptySet<Any>())
        val google = post("doSingleSignOn", mapOf("service" to "google", "serverClientId" to "web-client"))
        googlePicker(Intent().putExtra("googleSignInAccount", account))
        assertEquals("google-id-token", (reply(google) as JSONObject).getString("idToken"))

        val clever = post("doSingleSignOn", mapOf("service" to "clever"))
        // The token travels in the fragment after "#" as access_token.
        cleverPage("clever-CLEVER_CLIENT_ID://oauth#access_token=clever-token&token_type=bearer")
        assertEquals("clever-token", (reply(clever) as JSONObject).getString("idToken"))

        val microsoft = msalSignIn()
        // Calling onSuccess stands for MSAL finishing sign-in; the handler reads the token from
        // the result's account.
        acquired!!.callback.onSuccess(fake<IAuthenticationResult> { name, _ -> if (name == "getAccount") account("me@example.com", "microsoft-id-token") else null })
        assertEquals("microsoft-id-token", (reply(microsoft) as JSONObject).getString("idToken"))
    }

    @Test
    fun failedOrCancelledSignInRepliesWithTheServicesError() {
        val google = post("doSingleSignOn", mapOf("service" to "google", "serverClientId" to "web-client"))
        // The Status code from the picker result is passed to the page unchanged as
        // parameters.status_code.
        googlePicker(Intent().putExtra("googleSignInStatus", Status(7)))
        error(google).let {
            assertEquals("googleSignInFailed", it.getString("errorCode"))
            assertEquals(7, it.getJSONObject("parameters").getInt("status_code"))
        }

        val clever = post("doSingleSignOn", mapOf("service" to "clever"))
        // A redirect whose fragment holds error=access_denied produces debug_message
        // "UNKNOWN_ERROR".
        cleverPage("clever-CLEVER_CLIENT_ID://oauth#error=access_denied")
        assertEquals("UNKNOWN_ERROR", error(clever).getJSONObject("parameters").getString("debug_message"))

        // Backing out of Google's picker or Clever's page is answered too.
        for (service in listOf("google", "clever")) {
            // serverClientId is sent for both services so that one message shape serves the loop.
            val cancelled = post("doSingleSignOn", mapOf("service" to service, "serverClientId" to "web-client"))
            // RESULT_CANCELED with no data goes to whichever activity was launched last, the
            // picker or the Clever login screen.
            shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
            assertEquals("${service}SignInFailed", error(cancelled).getString("errorCode"))
        }

        // A cancelled Microsoft sign-in is reported to the page but not logged as an error.
        val microsoft = msalSignIn()
        // onCancel is answered with errorType "userCancelled", and the cancellation message is
        // absent from ClientLogger.logs.
        acquired!!.callback.onCancel()
        error(microsoft).let {
            assertEquals("microsoftSignInFailed", it.getString("errorCode"))
            assertEquals("userCancelled", it.getJSONObject("parameters").getString("errorType"))
        }
        assertFalse(ClientLogger.logs.any { it["message"] == "User cancelled authentication." })
    }

    @Test
    fun signOutOfEachService() {
        // A Google sign-out is answered with the value "null".
        assertEquals("null", reply(post("doSignOut", mapOf("service" to "google"))))

        // The cookie is set first so that its removal by the Clever sign-out can be seen.
        CookieManager.getInstance().setCookie("https://clever.com", "session=1")
        assertEquals("null", reply(post("doSignOut", mapOf("service" to "clever"))))
        assertNull(CookieManager.getInstance().getCookie("https://clever.com"))

        // Only the account whose email claim is the person's email is removed.
        val mine = account("me@example.com")
        var removed: Any? = null
        // The fake runs MSAL's callbacks synchronously, listing two accounts and reporting any
        // removal as done.
        ShadowPublicClientApplication.app = fake { name, args ->
            when (name) {
                "getAccounts" -> (args[0] as IPublicClientApplication.LoadAccountsCallback).onTaskCompleted(mutableListOf(account("other@example.com"), mine))
                "removeAccount" -> { removed = args[0]; (args[1] as IMultipleAccountPublicClientApplication.RemoveAccountCallback).onRemoved() }
            }
            null
        }
        assertEquals("null", reply(post("doSignOut", mapOf("service" to "microsoft", "personEmail" to "me@example.com"))))
        // assertSame shows that removeAccount receives the very account object getAccounts
        // returned, not a copy with the same email.
        assertSame(mine, removed)
    }

    @Test
    fun clearPushTokenHandsBackTheStoredTokenAndClearsIt() {
        // Reading main builds the activity, so its start-up runs before AppState.preferences is
        // written.
        main
        // The token is stored under the person id followed by ":fcmToken".
        AppState.preferences.edit().putString("p1:fcmToken", "fcm-token").commit()
        val answer = reply(post("clearPushToken", mapOf("personId" to "p1"))) as JSONObject
        assertEquals("fcm-token", answer.getString("token"))
        assertEquals("fcm", answer.getString("tokenType"))
        // Handing the token back also removes it from the preferences.
        assertNull(AppState.preferences.getString("p1:fcmToken", null))
    }

    @Test
    fun oidcRedirectCompletesThePendingSignIn() {
        val context = RuntimeEnvironment.getApplication()
        // Sets a pending deferred, marks sign-in in progress, checks that the manifest routes the
        // redirect to OIDCReceivedIDTokenRedirectActivity, and creates it. The activity is
        // expected to finish, clear inProgress and bring MainActivity back with CLEAR_TOP and
        // SINGLE_TOP.
        fun redirect(query: String): CompletableDeferred<Any> {
            val pending = CompletableDeferred<Any>()
            OidcSignInState.pendingResult = pending
            OidcSignInState.inProgress = true
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("co.dordenia.gc_proto_dev://oidc?$query")).setPackage(context.packageName)
            // setPackage limits resolution to this app, so the result shows this app's own intent
            // filter catches the redirect.
            assertEquals(OIDCReceivedIDTokenRedirectActivity::class.java.name, context.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
            // Only create() is called: the activity finishes from onCreate.
            val activity = Robolectric.buildActivity(OIDCReceivedIDTokenRedirectActivity::class.java, intent).create().get()
            assertTrue(activity.isFinishing)
            assertFalse(OidcSignInState.inProgress)
            val next = shadowOf(activity).nextStartedActivity
            assertEquals(MainActivity::class.java.name, next.component!!.className)
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, next.flags)
            return pending
        }
        // With oidc_server and a non-empty id_token, the deferred completes with a
        // SingleSignOnResponse carrying that token.
        assertEquals("oidc-token", (redirect("oidc_server=idp&id_token=oidc-token").getCompleted() as SingleSignOnResponse).idToken)
        // Without oidc_server, with an error_code or with an empty id_token the sign-in fails.
        for ((query, message) in listOf(
            "id_token=oidc-token" to "Could not acquire token: No result returned.",
            "oidc_server=idp&error_code=denied&id_token=oidc-token" to "errorCode: denied",
            "oidc_server=idp&id_token=" to "Could not acquire token: No ID token returned.")) {
            // In each failing case the deferred completes exceptionally with oidcSignInFailed, and
            // its debug and localized messages are the same text.
            val failure = redirect(query).getCompletionExceptionOrNull() as AuthError.oidcSignInFailed
            assertEquals(message, failure.parameters["debug_message"])
            assertEquals(message, failure.parameters["localized_message"])
        }
    }
}
