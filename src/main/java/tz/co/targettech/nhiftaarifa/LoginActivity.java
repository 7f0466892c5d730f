/*
 * Decides at start-up whether the member is already signed in by looking for a stored member id in
 * the private "configfile" preferences, and otherwise shows the login form. A login posts the id
 * and password on a background HTTP call. A JSON answer with success true is copied field by field
 * into those preferences, and openBooking then loads the shared static name fields from them and
 * replaces this screen with Booking. MemregActivity reuses the two static helpers at the bottom to
 * report HTTP failures and refusals from the server.
 */
package tz.co.targettech.nhiftaarifa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. A saved login goes straight to Booking; otherwise the member logs in with the
 * membership id and password, or goes to MemregActivity to register or reset the password.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Preferences file that holds the saved login; once it lacks memberid, the next launch shows
     * the login form again.
     */
    private static final String PREFFILE = "configfile";
    /**
     * Keys copied from the login answer into the preferences. A key the answer lacks is written as
     * null, which SharedPreferences treats as removing that key.
     */
    private static final String[] FIELDS = {"memberid", "email", "fname", "mname", "sname", "mob", "currentorg", "dob"};
    /**
     * Process-wide copies of the member's details, set only by openBooking for other screens to
     * read without touching the preferences; they are replaced on every login or start-up with a
     * saved login.
     */
    public static String memberid, fname, mname, sname, currentorg;
    EditText txtmemberid, txtpassword;
    Button btnlogin, btnregister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences(PREFFILE, MODE_PRIVATE);
        // Checked before setContentView, so with a saved login the form is never inflated and the
        // return skips wiring the buttons.
        if (prefs.getString("memberid", null) != null) {
            openBooking(prefs);
            return;
        }
        setContentView(R.layout.activity_login);

        txtmemberid = findViewById(R.id.txtmemberid);
        txtpassword = findViewById(R.id.txtpassword);
        btnlogin = findViewById(R.id.btnlogin);
        btnregister = findViewById(R.id.btnregister);
        btnlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are trimmed, so spaces alone count as empty. The id is checked
                // first, so one tap shows at most one toast, and nothing is sent until both fields
                // are filled.
                if (txtmemberid.getText().toString().trim().isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Membership ID can not be empty", Toast.LENGTH_LONG).show();
                } else if (txtpassword.getText().toString().trim().isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Password can not be empty", Toast.LENGTH_LONG).show();
                } else {
                    doLogin(txtmemberid.getText().toString().trim(), txtpassword.getText().toString().trim());
                }
            }
        });
        btnregister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, MemregActivity.class));
            }
        });
    }

    /**
     * Loads the statics from the preferences rather than from the server answer, so both start-up
     * paths set them the same way. finish takes this screen off the back stack, so Back from
     * Booking does not return to the form.
     */
    private void openBooking(SharedPreferences prefs) {
        memberid = prefs.getString("memberid", null);
        fname = prefs.getString("fname", null);
        mname = prefs.getString("mname", null);
        sname = prefs.getString("sname", null);
        currentorg = prefs.getString("currentorg", null);
        startActivity(new Intent(this, Booking.class));
        finish();
    }

    public void doLogin(String member, String pwd) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("login", "");
        params.put("memberid", member);
        params.put("password", pwd);
        // The timeout is in milliseconds: 100000 gives the server up to 100 seconds before the
        // call fails.
        client.setTimeout(100000);
        client.post("https://portal.example/edpl/register.php", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    JSONObject Jresponse = new JSONObject(new String(response));
                    // A missing success key is handled like false, and the server's message is
                    // shown in a dialog instead.
                    if (Jresponse.has("success") && Jresponse.getBoolean("success")) {
                        SharedPreferences.Editor editor = getSharedPreferences(PREFFILE, MODE_PRIVATE).edit();
                        for (String field : FIELDS) {
                            editor.putString(field, Jresponse.optString(field, null));
                        }
                        // commit writes synchronously, so the login is stored before Booking
                        // starts and a later launch takes the saved-login path.
                        editor.commit();
                        openBooking(getSharedPreferences(PREFFILE, MODE_PRIVATE));
                    } else {
                        showPDialog(LoginActivity.this, "Could not Connect", Jresponse.getString("message"));
                    }
                } catch (JSONException | IllegalStateException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                showFailure(getApplicationContext(), statusCode);
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    /**
     * Tells the member why a call to the member service failed, by its status code (0: no
     * response came back at all).
     */
    static void showFailure(Context context, int statusCode) {
        // Status 0 and status 408 both report a time-out; any code not listed here falls through
        // to the default message.
        switch (statusCode) {
            case 500:
                Toast.makeText(context, "Server Error " + statusCode, Toast.LENGTH_LONG).show();
                break;
            case 404:
                Toast.makeText(context, "Invalid Request " + statusCode, Toast.LENGTH_LONG).show();
                break;
            case 408:
                Toast.makeText(context, "Time Out " + statusCode, Toast.LENGTH_LONG).show();
                break;
            case 0:
                Toast.makeText(context, "Time Out " + statusCode + "\n", Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(context, "Error " + statusCode + "\n" + "Sorry, we could not register you information", Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Builds an information dialog whose only button dismisses it. LoginActivity and
     * MemregActivity both pass "Could not Connect" as the title when the server refuses a request.
     * Any exception thrown while building or showing the dialog is caught, so no dialog appears
     * and the caller carries on.
     */
    static void showPDialog(Activity activity, String resultTitle, String responseMessage) {
        try {
            new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                    .setMessage(responseMessage)
                    .setTitle(resultTitle).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).setIcon(R.drawable.info).create().show();
        } catch (Exception e) {
        }
    }
}
