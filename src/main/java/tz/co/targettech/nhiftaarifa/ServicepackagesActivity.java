/*
 * Lets a user choose a facility, then a service category, then a service from three chained
 * autocomplete fields, and shows whether that service can be issued at that facility. Picking an
 * item in one field starts the request for the next level and binds the next field to the static
 * list that this request's handler later clears and refills. Every list entry has the form "id:
 * name", and the ids sent onward are cut from the field text before its first colon. Each of the
 * four requests shows the one shared progress dialog when it starts and hides it in its success,
 * parse-error and failure branches.
 */
package tz.co.targettech.nhiftaarifa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicepackagesActivity extends AppCompatActivity {


    /**
     * The three autocomplete fields form the chain facility, then category, then service;
     * txtmessage shows the availability answer.
     */
    AutoCompleteTextView txtfacility, txtcategory, txtservice;
    TextView txtmessage;
    /**
     * Static, so these lists outlive the activity and are shared by every instance; a new visit
     * still holds the entries of the previous one until a fresh response clears them.
     */
    private static final ArrayList<String> FACILITIES = new ArrayList<String>();
    private static final ArrayList<String> CATEGORIES = new ArrayList<String>();
    private static final ArrayList<String> SERVICES = new ArrayList<String>();
    public static String specializationid;
    public static String facilityid;
    public static String doctorid;
    public static String ratemessage;
    /**
     * Name of the preferences file that logout empties.
     */
    private static final String PREFFILE = "configfile";
    private SharedPreferences prefs;

    /**
     * One dialog serves all four requests, so a request that ends can hide it while another
     * request is still running.
     */
    ProgressDialog progress;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servicepackages);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() takes this screen off the back stack, so Back from Booking does not
                // come back here.
                Intent i = new Intent(ServicepackagesActivity.this, Booking.class);
                startActivity(i);
                finish();
            }
        });

        txtfacility =  findViewById(R.id.txtfacility);
        txtcategory =  findViewById(R.id.txtcategory);
        txtservice =  findViewById(R.id.txtservice);
        txtmessage =  findViewById(R.id.txtmessage);
        progress = new ProgressDialog(this);

        txtfacility.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int i, long l) {
                listView.getItemAtPosition(i);
                // The category request sends nothing about the picked facility; it is started
                // again on every facility pick and replaces CATEGORIES when it answers.
                getCategories();

                // The adapter is given CATEGORIES right away, while the request started above is
                // still waiting for its answer.
                setAutocategory(txtcategory);

            }
        });

        txtcategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int i, long l) {
                listView.getItemAtPosition(i);
                // The category id is the text before the first colon, so "7: Dental" sends "7";
                // text with no colon makes indexOf return -1 and substring throw.
                getServices( txtcategory.getText().toString().substring(0, txtcategory.getText().toString().indexOf(":")));

                // Same order as for categories: the adapter wraps SERVICES while getServices is
                // still waiting.
                setAutoservice(txtservice);

            }
        });

        txtservice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int i, long l) {
                listView.getItemAtPosition(i);
                // Both codes are cut the same way, so facility "12: City" and service "A01: X-ray"
                // give checkAvailability("12", "A01"); the facility field must still hold a colon
                // at this point, or substring throws.
                checkAvailability(txtfacility.getText().toString().substring(0, txtfacility.getText().toString().indexOf(":")), txtservice.getText().toString().substring(0, txtservice.getText().toString().indexOf(":")));
            }
        });


        // The request only starts here; its handler runs later, so the lines below run while
        // FACILITIES is still unfilled.
        dogetfacilities();
        txtmessage.setText("");
        txtservice.setText("");
        txtcategory.setText("");
        txtfacility.setText("");
        // The adapter is built on FACILITIES before the facilities response has filled it. The
        // handler fills that same list later. It is set after the texts are cleared: clearing a
        // field with an adapter filters it at once, and the filter keeps a copy of the list as it
        // is then (still empty) instead of following FACILITIES.
        setAuto(txtfacility);

    }


    /**
     * Loads the facility list into FACILITIES; a 0, 408 or 404 failure gives an alert and any
     * other failure a toast.
     */
    public void dogetfacilities() {
        final AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("product", "");

        client.get("https://verify.example/test/rest/api/onlinebooking/getfacilities", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                showProgress(progress, true);
            }


            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    String myresponse = new String(response);
                    JSONObject Jresponse = new JSONObject(myresponse);

                    // Cleared first so a repeated fetch replaces the list instead of appending to
                    // it; a parse error after this point can leave it empty or partly filled.
                    FACILITIES.clear();
                    JSONArray resultArr = Jresponse.getJSONArray("facilities");
                    for (int i = 0; i < resultArr.length(); i++) {
                        JSONObject ajson = resultArr.getJSONObject(i);
                        // Entries read "Id: Name", e.g. Id 12 and Name "City Hospital" give "12:
                        // City Hospital"; the click handlers rely on this colon.
                        FACILITIES.add(ajson.getString("Id")+": " + ajson.getString("Name"));

                        // Called once per entry as well; since showProgress with false shows and
                        // then dismisses, each such call ends with the dialog hidden.
                        showProgress(progress, false);
                    }
                    // Hidden here too, so an empty "facilities" array doesn't leave it showing.
                    showProgress(progress, false);

                } catch (JSONException e) {
                    showProgress(progress, false);

                    Toast.makeText(ServicepackagesActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                // Status 0 means no HTTP response arrived; 0 and 408 share one alert whose text
                // has the code glued on, e.g. "The request has timeout408".
                switch (statusCode) {

                    case 0:
                        showProgress(progress, false);
                        showPDialog("Timeout", "The request has timeout" + statusCode, false);
                        break;
                    case 408:
                        showPDialog("Timeout", "The request has timeout" + statusCode, false);
                        showProgress(progress, false);
                        break;
                    case 404:
                        showPDialog("Not found", "No data found", false);
                        showProgress(progress, false);
                        break;
                    // Any other failure code hides the dialog and shows the error as a toast.
                    default:
                        showProgress(progress, false);
                        Toast.makeText(ServicepackagesActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                        break;
                }

            }

            // Retry notices are ignored, so the user sees nothing until the final success or
            // failure.
            @Override
            public void onRetry(int retryNo) {

            }


        });


    }


    /**
     * Each of the three binders gives a field a new ArrayAdapter over one static list with the
     * platform's multiple-choice row layout; they differ only in which list they use.
     */
    private void setAuto(AutoCompleteTextView actv) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, FACILITIES);
        actv.setAdapter(adapter);
    }

    private void setAutocategory(AutoCompleteTextView actv) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, CATEGORIES);
        actv.setAdapter(adapter);
    }

    private void setAutoservice(AutoCompleteTextView actv) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, SERVICES);
        actv.setAdapter(adapter);
    }

    /**
     * Title and message are set and the dialog shown on every call; with bShow false it is
     * dismissed right away, so the call always ends hidden, and with true it stays up. It is
     * cancelable, so the user can close it while a request runs.
     */
    public void showProgress(ProgressDialog progress, boolean bShow) {
        progress.setTitle("Loading");
        progress.setMessage("Wait while loading...");
        progress.setCancelable(true);
        progress.show();
        if (bShow == false) {
            progress.dismiss();
        }
    }


    /**
     * Like showPDialog, but Ok also opens Booking and finishes this activity; any exception while
     * building or showing the alert is caught and dropped.
     */
    private final void showPDialogThenOpenBooking(String resultTitle, String responseMessage, boolean isSuccess) {

        AlertDialog resultDialog = null;
        try {
            resultDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                    .setMessage(responseMessage)
                    .setTitle(resultTitle).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            Intent i = new Intent(ServicepackagesActivity.this, Booking.class);
                            startActivity(i);
                            finish();
                        }
                    }).setIcon(R.drawable.info).create();
            resultDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Alert whose Ok button only closes it; the flag does not change it, and an exception while
     * building or showing it is caught, in which case no alert appears.
     */
    private final void showPDialog(String resultTitle, String responseMessage, boolean isSuccess) {
        AlertDialog resultDialog = null;
        try {
            resultDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                    .setMessage(responseMessage)
                    .setTitle(resultTitle).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                        }
                    }).setIcon(R.drawable.info).create();
            resultDialog.show();
        } catch (Exception e) {
        }
    }


    /**
     * Loads every service category, with no filter taken from the earlier picks; entries come from
     * "PackageCategory" as "ItemTypeID: TypeName".
     */
    public void getCategories() {
        final AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("product", "");

        client.get("https://verify.example/test/rest/api/OnlineBooking/GetServiceCategory", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                showProgress(progress, true);
            }


            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    String myresponse = new String(response);
                    JSONObject Jresponse = new JSONObject(myresponse);

                    CATEGORIES.clear();
                    JSONArray resultArr = Jresponse.getJSONArray("PackageCategory");
                    for (int i = 0; i < resultArr.length(); i++) {
                        JSONObject ajson = resultArr.getJSONObject(i);

                        CATEGORIES.add(ajson.getString("ItemTypeID")+": " + ajson.getString("TypeName"));

                        showProgress(progress, false);
                    }
                    showProgress(progress, false);

                } catch (JSONException e) {
                    showProgress(progress, false);

                    Toast.makeText(ServicepackagesActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                // Same failure handling as the facilities request: an alert for 0, 408 and 404, a
                // toast for any other code.
                switch (statusCode) {

                    case 0:
                        showProgress(progress, false);
                        showPDialog("Timeout", "The request has timeout" + statusCode, false);
                        break;
                    case 408:
                        showPDialog("Timeout", "The request has timeout" + statusCode, false);
                        showProgress(progress, false);
                        break;
                    case 404:
                        showPDialog("Not found", "No data found", false);
                        showProgress(progress, false);
                        break;
                    default:
                        showProgress(progress, false);
                        Toast.makeText(ServicepackagesActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                        break;
                }

            }

            @Override
            public void onRetry(int retryNo) {

            }


        });


    }


    /**
     * Loads the services of one category: cate is appended to the URL as the itemTypeID value just
     * as it stands, and entries come from "BenefitsPackage" as "ItemCode: ItemName".
     */
    public void getServices(String cate) {
        final AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("product", "");

        client.get("https://verify.example/test/rest/api/OnlineBooking/GetPackageItemsByItemtypeId?itemTypeID="+cate, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                showProgress(progress, true);
            }


            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    String myresponse = new String(response);
                    JSONObject Jresponse = new JSONObject(myresponse);

                    SERVICES.clear();
                    JSONArray resultArr = Jresponse.getJSONArray("BenefitsPackage");
                    for (int i = 0; i < resultArr.length(); i++) {
                        JSONObject ajson = resultArr.getJSONObject(i);

                        SERVICES.add(ajson.getString("ItemCode")+": " + ajson.getString("ItemName"));

                        showProgress(progress, false);
                    }
                    showProgress(progress, false);

                } catch (JSONException e) {
                    showProgress(progress, false);

                    Toast.makeText(ServicepackagesActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                switch (statusCode) {

                    case 0:
                        showProgress(progress, false);
                        showPDialog("Timeout", "The request has timeout" + statusCode, false);
                        break;
                    case 408:
                        showPDialog("Timeout", "The request has timeout" + statusCode, false);
                        showProgress(progress, false);
                        break;
                    case 404:
                        showPDialog("Not found", "No data found", false);
                        showProgress(progress, false);
                        break;
                    default:
                        showProgress(progress, false);
                        Toast.makeText(ServicepackagesActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                        break;
                }

            }

            @Override
            public void onRetry(int retryNo) {

            }


        });


    }

    /**
     * Asks whether a service can be issued at a facility and shows the server's answer in
     * txtmessage; both codes are joined into the URL query just as they stand.
     */
    public void checkAvailability(String facilityid, String servicecode) {
        final AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("product", "");

        client.get("https://verify.example/test/rest/api/OnlineBooking/GetIssuableService?itemCode="+servicecode+"&facilityCode="+facilityid, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                showProgress(progress, true);
            }


            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    String myresponse = new String(response);
                    JSONObject Jresponse = new JSONObject(myresponse);

                    // Each element overwrites the message, so with several elements only the last
                    // one stays shown; an empty array leaves the previous message and background
                    // as they were.
                    JSONArray resultArr = Jresponse.getJSONArray("Message");
                    for (int i = 0; i < resultArr.length(); i++) {
                        JSONObject ajson = resultArr.getJSONObject(i);

                        txtmessage.setText(ajson.getString("Message"));

                        // The success background is chosen only when the message text contains ",
                        // na "; any other text, an empty one included, gets the fail background.
                        if(txtmessage.getText().toString().contains(", na ")){
                            txtmessage.setBackgroundDrawable( ContextCompat.getDrawable(ServicepackagesActivity.this, R.drawable.messagesuccess) );

                        }else{
                            txtmessage.setBackgroundDrawable( ContextCompat.getDrawable(ServicepackagesActivity.this, R.drawable.messagefail) );

                        }

                        showProgress(progress, false);
                    }
                    showProgress(progress, false);

                } catch (JSONException e) {
                    showProgress(progress, false);

                    Toast.makeText(ServicepackagesActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                switch (statusCode) {

                    case 0:
                        showProgress(progress, false);
                        showPDialog("Timeout", "The request has timeout" + statusCode, false);
                        break;
                    case 408:
                        showPDialog("Timeout", "The request has timeout" + statusCode, false);
                        showProgress(progress, false);
                        break;
                    case 404:
                        showPDialog("Not found", "No data found", false);
                        showProgress(progress, false);
                        break;
                    default:
                        showProgress(progress, false);
                        Toast.makeText(ServicepackagesActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                        break;
                }

            }

            @Override
            public void onRetry(int retryNo) {

            }


        });


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the logout item is handled here; every item, logout included, is then passed on to
        // the superclass.
        if (item.getItemId() == R.id.logout) {

            // Logout removes every key in the config file.
            SharedPreferences settings = getSharedPreferences(PREFFILE, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.clear();
            // commit writes synchronously, so the preferences are already empty when LoginActivity
            // starts.
            editor.commit();
            startActivity(new Intent(this, LoginActivity.class));
            // Finishing takes this screen off the back stack, so Back from the login screen does
            // not return to it.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }



}
