/*
 * Tests SignupActivity's form: the validation errors on bad input, the POST built from a valid
 * form, the failure that keeps the form and the answer that closes the screen. fill types a
 * category and an email, then presses the sign-up button. The network test inserts a middleware
 * into Ion's shared HTTP client, which captures the request and steers its socket to a local
 * HttpServer. await then polls until the button is enabled again.
 */
package com.ixnonor.crafts.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import coffee.recipes.brew.hot.iced.R;

import com.koushikdutta.async.future.Cancellable;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.SimpleMiddleware;
import com.koushikdutta.ion.Ion;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {

    private static void fill(SignupActivity activity, String category, String email) {
        ((EditText) activity.findViewById(R.id.user_name)).setText(category);
        ((EditText) activity.findViewById(R.id.input_email)).setText(email);
        activity.findViewById(R.id.btn_signup).performClick();
    }

    @Test
    public void invalidInputsShowErrorsAndKeepTheForm() {
        SignupActivity activity = Robolectric.setupActivity(SignupActivity.class);
        // A category of only spaces counts as empty, and the email text is not an address. Both
        // fields get errors, a "Login failed" toast shows and the button stays enabled.
        fill(activity, "   ", "not an email");
        assertEquals("Cannot be empty", ((EditText) activity.findViewById(R.id.user_name)).getError().toString());
        assertEquals("enter a valid email address", ((EditText) activity.findViewById(R.id.input_email)).getError().toString());
        assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.btn_signup).isEnabled());

        // "Tea" clears the category error, but the leading space still makes the email invalid, so
        // the email is checked without trimming and the screen stays open.
        fill(activity, "Tea", " me@example.org");
        assertNull(((EditText) activity.findViewById(R.id.user_name)).getError());
        assertEquals("enter a valid email address", ((EditText) activity.findViewById(R.id.input_email)).getError().toString());
        assertFalse(activity.isFinishing());
    }

    private static void await(SignupActivity activity) throws InterruptedException {
        // 300 rounds of 50 ms allow about fifteen seconds. The button is disabled while a request
        // is in flight, so its re-enabling marks the end; idling the main looper lets the
        // activity's callbacks run.
        for (int i = 0; i < 300 && !activity.findViewById(R.id.btn_signup).isEnabled(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void validRequestIsPostedAFailureKeepsTheFormAndTheAnswerClosesIt() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body "{}" is two bytes, matching the declared length.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();
        SignupActivity activity = Robolectric.setupActivity(SignupActivity.class);
        // One-element arrays let the anonymous middleware write and read values that the test
        // changes later.
        AsyncHttpRequest[] sent = new AsyncHttpRequest[1];
        boolean[] reachable = {false};
        AsyncHttpClient client = Ion.getDefault(activity).getHttpClient();
        client.insertMiddleware(new SimpleMiddleware() {
            @Override
            public void onRequest(OnRequestData data) {
                // Captures the request before it is sent, so its method, headers and form can be
                // checked even though the first attempt fails.
                sent[0] = data.request;
            }

            @Override
            public Cancellable getSocket(GetSocketData data) {
                // While reachable is false this middleware supplies no socket, and the test
                // expects the request to fail. Once it is true, every connection goes to the local
                // server, whatever host the request names.
                return reachable[0] ? client.getServer().connectSocket(server.getAddress(), data.connectCallback) : null;
            }
        });

        ((CheckBox) activity.findViewById(R.id.checkbox_verify)).setChecked(true);
        // With checkbox_verify checked, the form below carries "newsletter" as "1"; the user_name
        // text is sent as "categoryRequest".
        fill(activity, "Matcha drinks", "me@example.org");
        // The button is disabled as soon as the request starts, before any answer arrives.
        assertFalse(activity.findViewById(R.id.btn_signup).isEnabled());
        await(activity);
        assertFalse(activity.isFinishing());
        assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
        assertEquals("Matcha drinks", ((EditText) activity.findViewById(R.id.user_name)).getText().toString());

        assertEquals("POST", sent[0].getMethod());
        // The "bolton" header carries the colour string resource.
        assertEquals(activity.getString(R.string.colour), sent[0].getHeaders().get("bolton"));
        Multimap form = (Multimap) sent[0].getBody().get();
        assertEquals("signup", form.getString("action"));
        assertEquals("me@example.org", form.getString("email"));
        assertEquals("Matcha drinks", form.getString("categoryRequest"));
        assertEquals("1", form.getString("newsletter"));
        assertEquals(activity.getPackageName(), form.getString("appname"));

        // On the second press the request reaches the local server. Its 200 answer with "{}"
        // finishes the activity and re-enables the button.
        reachable[0] = true;
        activity.findViewById(R.id.btn_signup).performClick();
        await(activity);
        server.stop(0);
        assertTrue(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.btn_signup).isEnabled());
    }
}
