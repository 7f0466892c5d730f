/*
 * Collects a star rating and a comment for a booking, posts the rating to a rating service and
 * then returns to the Booking screen. onCreate wires the views and greets the user from the static
 * fields LoginActivity.fname and Booking.ratemessage. The submit listener checks the input before
 * calling doSetrates, which reads the static LoginActivity.memberid and Booking.bookingid. Its
 * response handler shows the shared progress dialog when the request starts and hides it in each
 * success and failure branch through showProgress. Errors appear through showPDialog dialogs or
 * toasts.
 */
package tz.co.targettech.nhiftaarifa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RateActivity extends AppCompatActivity {
    /**
     * One ProgressDialog, created in onCreate and reused for every request this screen sends.
     */
    ProgressDialog progress;
    TextView txtmessage;
    RatingBar ratingBar;
    EditText txtcomments;
    Button btnsubmit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate);
        progress= new ProgressDialog(this);
        // get reference to the views
        txtmessage = findViewById(R.id.txtmessage);
        ratingBar = findViewById(R.id.ratingBar);
        txtcomments = findViewById(R.id.txtcomments);
        btnsubmit = findViewById(R.id.btnsubmit);


        btnsubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both a rating above zero and a comment that is not blank after trimming are
                // required. If both are missing, only "Please rate first" appears, because the
                // rating is checked first. A rating of 3.5 with a comment of "  " reaches the
                // third branch.
                if(ratingBar.getRating()>0 &&! txtcomments.getText().toString().trim().isEmpty()){
                    // The float rating is sent as text, so 4 stars become "4.0".
                    doSetrates(String.valueOf(ratingBar.getRating()),txtcomments.getText().toString().trim());
                }else if(ratingBar.getRating()<= 0){
                    Toast.makeText(getApplicationContext(), "Please rate first", Toast.LENGTH_LONG).show();
                }else  if(txtcomments.getText().toString().trim().isEmpty()){
                    Toast.makeText(getApplicationContext(), "Please give some comments", Toast.LENGTH_LONG).show();
                }
            }
        });
        txtmessage.setText("Hi "+LoginActivity.fname+",\n"+Booking.ratemessage);


    }
    public void doSetrates(String stars, String comment){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // The body carries an empty "setrates" marker plus memberid and rate. The booking id and
        // rating value travel in the query string of the URL.
        params.put("setrates", "");
        params.put("memberid", LoginActivity.memberid);
        params.put("rate", stars);
        client.post("https://verification.nhif.or.tz/test/rest/api/onlinebooking/rateservice?bookingid="+Booking.bookingid+"&ratevalue="+stars, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {

                // Runs before the request goes out, so the dialog covers the whole wait.
                showProgress(progress, true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    String str = new String(response);
                   JSONObject json =new JSONObject(str);
                    // The screen returns to Booking only when the server's Message contains
                    // "Success"; any other Message is shown in a dialog. A missing Message key
                    // throws JSONException, which the catch below shows as a toast.
                    if(json.getString("Message").trim().contains("Success")){
                        Intent myIntent = new Intent(RateActivity.this, Booking.class);
                        RateActivity.this.startActivity(myIntent);
                        finish();
                        // The dialog is closed after finish(), while this callback is still
                        // running.
                        showProgress(progress, false);
                    }else{
                        showPDialog("Could not Connect", json.getString("Message"), false);
                        showProgress(progress, false);
                    }
                } catch (JSONException e) {
                    showProgress(progress, false);
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // When Http response code is '404'
                if (statusCode == 404) {
                    showPDialog("Not found", "No data found",false);
                    showProgress(progress, false);
                } else if (statusCode == 408) {
                    showPDialog("Timeout","The request has timeout"+statusCode,false);
                    showProgress(progress, false);
                }else if (statusCode == 0) {
                    showPDialog("Timeout","The request has timeout"+statusCode,false);
                    showProgress(progress, false);
                }
                // When Http response code other than 404, 408, 0
                else {
                    // For any other status the toast shows the throwable's message.
                    showProgress(progress, false);
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();

                }

            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }
    /**
     * Builds a themed alert whose Ok button only dismisses it. Any exception thrown while building
     * or showing it is caught and ignored, so no dialog appears in that case.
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
     * Always sets the texts and shows the dialog, then dismisses it at once when show is false. A
     * call with false therefore closes the dialog whether or not it was already open.
     */
    public void showProgress(ProgressDialog progressDialog, final boolean show) {

        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Wait while loading...");
        progressDialog.setCancelable(true);
        progressDialog.show();
        if (!show)
            progressDialog.dismiss();
    }

    /**
     * Back goes explicitly to a new Booking screen and closes this one, instead of following the
     * normal back stack.
     */
    public void onBackPressed() {
        startActivity(new Intent(this, Booking.class));
        finish();
    }

}
