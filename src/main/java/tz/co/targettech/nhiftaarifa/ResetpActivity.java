/*
 * Lets a member choose a new password. The two fields must be non-empty after trimming and must
 * match, and then doResetpassword posts the password together with the member id held in the
 * static MemregActivity.memberid. A JSON reply with success true shows the server's message as a
 * toast and opens LoginActivity. Any other reply shows the message in a dialog, and HTTP failures
 * are turned into toasts by status code. Pressing back returns to VerifycodeActivity.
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

public class ResetpActivity extends AppCompatActivity {
EditText txtpass,txtpassw;
    Button btnsubmit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetp);
        txtpass=findViewById(R.id.txtpass);
        txtpassw=findViewById(R.id.txtpassw);
        btnsubmit=findViewById(R.id.btnsubmit);
        btnsubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in a fixed order (first empty, then not confirmed, then
                // mismatch), so only the first failing rule is reported. Both values are trimmed
                // before comparing, so "abc" and "abc " count as a match.
                if(txtpass.getText().toString().trim().isEmpty()){
                    Toast.makeText(getApplicationContext(), "Password can not be empty", Toast.LENGTH_LONG).show();
                }else if(txtpassw.getText().toString().trim().isEmpty()){
                    Toast.makeText(getApplicationContext(), "You must re-type the password to confirm", Toast.LENGTH_LONG).show();
                }else if(!txtpassw.getText().toString().trim().equals(txtpass.getText().toString().trim())){
                    Toast.makeText(getApplicationContext(), "Passwords do not match", Toast.LENGTH_LONG).show();
                }else{
                    // The trimmed text is sent, so leading and trailing spaces never become part
                    // of the password.
                    doResetpassword(txtpass.getText().toString().trim());
                }
            }
        });
    }
    public void doResetpassword(String pwd){

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // An empty "resetpassword" marker field is sent alongside the member id and the password.
        params.put("resetpassword", "");
        params.put("memberid",MemregActivity.memberid);
        params.put("password",pwd);
        // The timeout is in milliseconds, so 100000 allows 100 seconds.
        client.setTimeout(100000);
        String address="https://api.example/register.php";
        client.post(address, params, new AsyncHttpResponseHandler() {


            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    // JSON Object
                    String str = new String(response);
                    JSONObject obj = new JSONObject(str);
                    // If "success" is missing or false, the server's "message" is shown in a
                    // dialog. If "message" is absent too, getString throws and the error is
                    // shown as a toast.
                    if (obj.has("success")) {
                        if(obj.getBoolean("success")){

                            // optString is used so that a missing message does not throw on the
                            // success path.
                            Toast.makeText(getApplicationContext(), obj.optString("message"), Toast.LENGTH_LONG).show();
                            Intent myIntent = new Intent(ResetpActivity.this, LoginActivity.class);
                            ResetpActivity.this.startActivity(myIntent);
                            finish();

                        }else{
                            // Both the false case and the missing key read "message" with
                            // getString, so a reply with neither key ends in the JSONException
                            // toast.
                            showPDialog("Could not Connect",obj.getString("message"),false);
                        }
                    } else {
                        showPDialog("Could not Connect",obj.getString("message"),false);
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                } catch (IllegalStateException e) {

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // When no response was received
                if (statusCode == 0) {
                    // A status of 0 means no HTTP response was received.
                    Toast.makeText(getApplicationContext(), "Time Out " + statusCode + "\n", Toast.LENGTH_LONG).show();

                }
                // When Http response code is '500'
                else if (statusCode == 500) {
                    Toast.makeText(getApplicationContext(), "Server Error " + statusCode, Toast.LENGTH_LONG).show();

                } else if (statusCode == 408) {
                    Toast.makeText(getApplicationContext(), "Time Out " + statusCode, Toast.LENGTH_LONG).show();

                } else if (statusCode == 404) {
                    Toast.makeText(getApplicationContext(), "Invalid Request " + statusCode, Toast.LENGTH_LONG).show();

                }
                // When Http response code other than 0, 404, 408, 500
                else {
                    // Covers every status other than 0, 404, 408 and 500, for example 403, and
                    // shows the code in the text.
                    Toast.makeText(getApplicationContext(), "Error " + statusCode + "\nSorry, we could not register you information", Toast.LENGTH_LONG).show();

                }
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }
    /**
     * Builds a themed alert whose Ok button only dismisses it. Any exception while building or
     * showing it is caught and ignored, so no dialog appears in that case.
     */
    private final void showPDialog(String title,String message,boolean iscancelable) {
        try {
            // Creating Alert Dialog
            AlertDialog.Builder Dialog = new AlertDialog.Builder(this,R.style.AlertDialogTheme);
            Dialog.setMessage(message);
            Dialog.setTitle(title);
            Dialog.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
            Dialog.setIcon(R.drawable.info);
            Dialog.create().show();
        } catch (Exception e) {
        }
    }

    /**
     * Back goes explicitly to VerifycodeActivity and closes this screen, instead of following the
     * normal back stack.
     */
    public void onBackPressed() {
        startActivity(new Intent(this, VerifycodeActivity.class));
        finish();
    }

}
