/*
 * Collects a membership id and stores it in the static memberid before posting it to the member
 * service. On a JSON answer with success true, the screen shows the server's message and replaces
 * itself with VerifycodeActivity. A refused request or an HTTP failure is reported through
 * LoginActivity's shared helpers, and the screen stays open for another try.
 */
package tz.co.targettech.nhiftaarifa;

import android.content.Intent;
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
 * Asks the member service to send a code to the member's phone, then moves on to
 * VerifycodeActivity. Used to register and to reset a forgotten password.
 */
public class MemregActivity extends AppCompatActivity {
    /**
     * Read by VerifycodeActivity and ResetpActivity, which send it with their requests.
     */
    public static String memberid;
    EditText txtmemberid;
    Button btnsubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memreg);

        txtmemberid = findViewById(R.id.txtmemberid);
        btnsubmit = findViewById(R.id.btnsubmit);
        btnsubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (txtmemberid.getText().toString().trim().isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Membership ID can not be empty", Toast.LENGTH_LONG).show();
                } else {
                    // Set before the request is sent, so the static already holds this id when
                    // VerifycodeActivity starts. A failed request leaves it set to the last id
                    // tried.
                    memberid = txtmemberid.getText().toString().trim();
                    doRegister(memberid);
                }
            }
        });
    }

    public void doRegister(String member) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // Posted to the same endpoint as LoginActivity's login call, but with the "register" key
        // instead of "login" and with no password.
        params.put("register", "");
        params.put("memberid", member);
        // Milliseconds, as in LoginActivity: the call fails after 100 seconds without an answer.
        client.setTimeout(100000);
        client.post("https://portal.example/edpl/register.php", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    JSONObject Jresponse = new JSONObject(new String(response));
                    // A missing success key counts as a refusal. On success the toast shows the
                    // server's own text, and finish takes this screen off the back stack.
                    if (Jresponse.has("success") && Jresponse.getBoolean("success")) {
                        Toast.makeText(getApplicationContext(), Jresponse.getString("message"), Toast.LENGTH_LONG).show();
                        startActivity(new Intent(MemregActivity.this, VerifycodeActivity.class));
                        finish();
                    } else {
                        LoginActivity.showPDialog(MemregActivity.this, "Could not Connect", Jresponse.getString("message"));
                    }
                } catch (JSONException | IllegalStateException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                LoginActivity.showFailure(getApplicationContext(), statusCode);
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }
}
