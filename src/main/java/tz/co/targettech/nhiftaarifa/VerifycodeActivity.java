/*
 * Checks a code the user types against the server for the member held in MemregActivity.memberid.
 * The submit button rejects blank input; otherwise doVerify posts the code with a "verify" flag
 * and the member id. A response whose "success" is true opens ResetpActivity and closes this
 * screen, any other parsed response shows the server's message in an alert, and request failures
 * become toasts. Back always returns to MemregActivity.
 */
package tz.co.targettech.nhiftaarifa;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class VerifycodeActivity extends AppCompatActivity {
    Button btnsubmit;
    EditText txtcodes;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verifycode);

        txtcodes=findViewById(R.id.txtcode);
        btnsubmit=findViewById(R.id.btnsubmit);
        btnsubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input counts as empty; it shows a toast and sends nothing.
                if (txtcodes.getText().toString().trim().isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Membership ID can not be empty", Toast.LENGTH_LONG).show();

                } else {
                    doVerify(txtcodes.getText().toString().trim());

                }
            }
        });
    }

    public void doVerify(String code) {
        final AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("verify", "");
        // Read from the static field at the moment of the call, so it is whatever MemregActivity
        // last stored there.
        params.put("memberid", MemregActivity.memberid);
        params.put("codes", code);

        client.setTimeout(100000); // timeout in 100 seconds
        client.post("https://portal.example/edpl/register.php", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
            }


            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    String myresponse = new String(response);
                    JSONObject Jresponse = new JSONObject(myresponse);


                    // Success requires the "success" key to be present and true. Otherwise the
                    // server's "message" is shown in a dialog. If "message" is missing there, the
                    // JSONException is shown as a toast below.
                    if (Jresponse.has("success") && Jresponse.getBoolean("success")) {
                        // optString gives an empty string when "message" is absent, so this toast
                        // can be blank.
                        Toast.makeText(getApplicationContext(), Jresponse.optString("message"), Toast.LENGTH_LONG).show();

                        Intent i = new Intent(VerifycodeActivity.this, ResetpActivity.class);
                        startActivity(i);
                        // Finishing takes this screen off the back stack, so Back from
                        // ResetpActivity does not come back here.
                        finish();
                    }else{
                        showPDialog("Could not Connect", Jresponse.getString("message"), false);

                    }


                } catch (JSONException | IllegalStateException e) {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {


                // Every failure is a toast, never an alert; the code is appended, so 500 gives
                // "Server Error 500", and 0 means no HTTP response arrived.
                switch (statusCode) {

                    case 500:
                        Toast.makeText(getApplicationContext(), "Server Error " + statusCode, Toast.LENGTH_LONG).show();
                        break;
                    case 404:
                        Toast.makeText(getApplicationContext(), "Invalid Request " + statusCode, Toast.LENGTH_LONG).show();
                        break;
                    case 408:
                        Toast.makeText(getApplicationContext(), "Time Out " + statusCode, Toast.LENGTH_LONG).show();
                        break;
                    case 0:
                        Toast.makeText(getApplicationContext(), "Time Out " + statusCode + "\n", Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), "Error " + statusCode + "\n" + "Sorry, we could not register you information", Toast.LENGTH_LONG).show();
                        break;
                }


            }

            @Override
            public void onRetry(int retryNo) {

            }


        });
    }

    /**
     * Ok only closes the alert; the flag does not change it, and exceptions while building or
     * showing it are caught and dropped.
     */
    private final void showPDialog(String resultTitle, String responseMessage, boolean isSuccess) {
        AlertDialog resultDialog = null;
        try {
            resultDialog = new AlertDialog.Builder(this,R.style.AlertDialogTheme)
                    .setMessage(responseMessage)
                    .setTitle(resultTitle).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).setIcon(R.drawable.info).create();
            resultDialog.show();
        } catch (Exception e){}
    }

    /**
     * Replaces the default Back: it starts MemregActivity and finishes this one instead of
     * returning to whatever screen lay below.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(VerifycodeActivity.this, MemregActivity.class);
        startActivity(intent);
        finish();

    }

}
