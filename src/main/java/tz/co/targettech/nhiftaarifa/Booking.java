/*
 * Lets a logged-in member book a visit. On create it reads the member's identity from shared
 * preferences and sends anyone missing it to LoginActivity. It then fills three cascading spinners
 * (facility, then specialization, then doctor) from REST endpoints using AsyncHttpClient, takes
 * From and To times from 24-hour time pickers, and posts the booking as a JSON body. Each spinner
 * row is an "id name" string, and the selection listeners store its first token in static fields
 * that doBook reads later. Every request shows the shared ProgressDialog in onStart and hides it
 * in its callbacks. A rating check at startup can reveal a button that leads to
 * NotificationActivity.
 */
package tz.co.targettech.nhiftaarifa;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tz.co.targettech.nhiftaarifa.adapter.DoctorSpinnerAdapter;
import tz.co.targettech.nhiftaarifa.adapter.ProductSpinnerAdapter;
import tz.co.targettech.nhiftaarifa.adapter.SpecSpinnerAdapter;
import tz.co.targettech.nhiftaarifa.modal.DoctorModal;
import tz.co.targettech.nhiftaarifa.modal.ProductModal;
import tz.co.targettech.nhiftaarifa.modal.SpecializationModal;

/**
 * The public static fields outlive any single instance. The selection listeners in onCreate write
 * facilityid, specializationid and doctorid, doBook sends them, and doCheckrates fills the rating
 * fields.
 */
public class Booking extends AppCompatActivity {
    /**
     * Name of the private preferences file that holds the login details. onOptionsItemSelected
     * clears it on logout, which makes the guard in onCreate redirect to login on the next visit.
     */
    private static final String PREFFILE = "configfile";
    private static final int MY_PERMISSIONS_REQUEST_PHONE = 1;
    EditText txtfrom;
    EditText txtto;
    Button btnbook;
    Button btnnotification;
    ProductSpinnerAdapter spinnerAdapter;
    SpecSpinnerAdapter specspinnerAdapter;
    DoctorSpinnerAdapter doctorSpinnerAdapter;
    ListView selectedlist;
    ArrayAdapter<String> listadapter;
    /**
     * Backing lists for the three spinners. They are handed to the adapters in onCreate, and the
     * network callbacks later clear, refill and call notifyDataSetChanged on them. Index 0 of each
     * list is always a default or placeholder row.
     */
    List<String> spinnerdata = new ArrayList<String>();
    List<String> spinnerspeclst = new ArrayList<String>();
    List<String> spinnerdoclst = new ArrayList<String>();
    /**
     * Loaded from preferences in onCreate. A null value means the key was never stored.
     */
    public static String memberid, email, fname, mname, sname, mob, currentorg, dob;
    public static String fullname, attenddate, bookingid;
    /**
     * Each id is the text before the first space of the selected spinner row. For example, row
     * "123 Some Clinic" gives "123". Values stay null until a listener or callback sets them.
     */
    public static String facilityid, ratemessage, specializationid, doctorid;
    Spinner spinner, spinnerspec, spinnerdoc;
    ProgressDialog progress;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking);

        // One dialog instance shared by every request, so overlapping requests show and hide the
        // same window.
        progress = new ProgressDialog(this);

        spinner = findViewById(R.id.spinner);
        spinnerspec = findViewById(R.id.spinnerspec);
        spinnerdoc = findViewById(R.id.spinnerdoc);

        btnnotification = findViewById(R.id.btnnotification);

        // Placeholder rows shown before any network data arrives. Later resets use "1 General" and
        // "1 Any", so the first token of the default row is "1".
        spinnerspeclst.add("1 General");
        spinnerdoclst.add("Any");
        spinnerdata.add("Select Facility");


        spinnerAdapter = new ProductSpinnerAdapter(this,spinnerdata);
        specspinnerAdapter = new SpecSpinnerAdapter(this, spinnerspeclst);
        doctorSpinnerAdapter = new DoctorSpinnerAdapter(this, spinnerdoclst);

        spinner.setAdapter(spinnerAdapter);
        spinnerspec.setAdapter(specspinnerAdapter);
        spinnerdoc.setAdapter(doctorSpinnerAdapter);

        txtfrom = findViewById(R.id.txtfrom);
        txtto = findViewById(R.id.txtto);
        btnbook = findViewById(R.id.btnbook);

        //Basic Details
        prefs = getSharedPreferences(PREFFILE, MODE_PRIVATE);
        // Defaults are null, so a missing key counts as not logged in in the check below.
        memberid = prefs.getString("memberid", null);
        email = prefs.getString("email", null);
        fname = prefs.getString("fname", null);
        mname = prefs.getString("mname", null);
        sname = prefs.getString("sname", null);
        mob = prefs.getString("mob", null);
        currentorg = prefs.getString("currentorg", null);
        dob = prefs.getString("dob", null);

        // A missing memberid, currentorg, mob, fname or sname ends the screen here. The return
        // skips all listener setup and network calls, so a finished activity never starts
        // requests.
        if (memberid==null || currentorg==null || mob==null || fname==null || sname==null)
        {
            Toast.makeText(getApplicationContext(), "You must Login to access Booking",Toast.LENGTH_LONG).show();
            Intent loginact = new Intent(this, LoginActivity.class);
            startActivity(loginact);
            finish();
            return;
        }

        btnbook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Builds today's date as yyyy-MM-dd. The time text is appended to it with "T" and
                // ":00". For example, a picked time of 9:05 is stored as "9:5", which becomes
                // "<today>T9:5:00".
                Date c = Calendar.getInstance().getTime();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                String formattedDate = df.format(c);
                // The placeholder row gives the token "Select". The id check below catches that
                // case before doBook runs.
                facilityid  = spinner.getSelectedItem().toString().split(" ")[0];
                // An item id of 0 is taken to mean the "Select Facility" row. Both time fields
                // must also be non-blank after trimming.
                if (spinner.getSelectedItemId()==0)
                {
                    //facility must be selected.
                    Toast.makeText(getApplicationContext(), "You must select a facility to proceed",Toast.LENGTH_LONG).show();
                }else if (txtfrom.getText().toString().trim().isEmpty())
                {
                    Toast.makeText(getApplicationContext(), "You must fill in From time",Toast.LENGTH_LONG).show();

                }else if (txtto.getText().toString().trim().isEmpty())
                {
                    Toast.makeText(getApplicationContext(), "You must fill in To time",Toast.LENGTH_LONG).show();

                }else{
                    // The full name joins the three LoginActivity name fields with spaces. A null
                    // middle name becomes the text "null" through string concatenation.
                    doBook(formattedDate+"T"+txtfrom.getText().toString().trim()+":00",
                            formattedDate+"T"+txtto.getText().toString().trim()+":00",
                            LoginActivity.currentorg,
                            LoginActivity.memberid,
                            facilityid,
                            LoginActivity.fname+" "+LoginActivity.mname+" "+LoginActivity.sname);
                }
            }
        });


        // Opens a 24-hour time picker set to the current time. The chosen time is written as
        // hour:minute without zero padding.
        txtfrom.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(Booking.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        txtfrom.setText( selectedHour + ":" + selectedMinute);
                    }
                }, hour, minute, true);//Yes 24 hour time
                mTimePicker.setTitle("Select Time");
                mTimePicker.show();

            }
        });
        // Same picker for the end time. This field is validated the same way before booking.
        txtto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(Booking.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        txtto.setText( selectedHour + ":" + selectedMinute);
                    }
                }, hour, minute, true);//Yes 24 hour time
                mTimePicker.setTitle("Select Time");
                mTimePicker.show();

            }
        });

        //perform loading, fill spinner
        doLoadproduct();
        //when facilitylist is clicked
        spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Spinner fires this listener for its initial selection as well as for user picks.
                // A real facility triggers doLoadspec. The placeholder row resets both dependent
                // spinners to their default rows.
                facilityid = spinner.getSelectedItem().toString().trim().split(" ")[0].trim();

                if (spinner.getSelectedItemId()>0)
                {
                    doLoadspec(facilityid);
                }else {

                    // The reset keeps a default row at index 0, so the first-token parsing in the
                    // other listeners still gets "1".
                    spinnerspeclst.clear();
                    spinnerspeclst.add("1 General");

                    spinnerdoclst.clear();
                    spinnerdoclst.add("1 Any");
                    specspinnerAdapter.notifyDataSetChanged();
                    doctorSpinnerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        } );
        //get specialization to spinnerspecializations
        spinnerspec.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Index 0 ("1 General") resets the doctor list instead of querying. Any other row
                // loads its doctors.
                specializationid = spinnerspec.getSelectedItem().toString().trim().split(" ")[0].trim();
                if (spinnerspec.getSelectedItemId()>0)
                {
                    // Uses the facilityid that the facility listener stored earlier, so the
                    // facility must have been chosen first.
                    doLoaddoc(facilityid, specializationid);
                }else {
                    spinnerdoclst.clear();
                    spinnerdoclst.add("1 Any");
                    doctorSpinnerAdapter.notifyDataSetChanged();
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        } );
        //get doctor as chosen on doctor spinner
        spinnerdoc.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Stores the doctor token. With the "1 Any" default row this is "1".
                doctorid=spinnerdoc.getSelectedItem().toString().trim().split(" ")[0].trim();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        } );

        // The button is hidden at startup; doCheckrates shows it when a visit waits for a rating.
        btnnotification.setVisibility(View.GONE);
        // Opens NotificationActivity and finishes this screen, so going back does not return to
        // this form.
        btnnotification.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent notificationact = new Intent(Booking.this, NotificationActivity.class);
                startActivity(notificationact);
                finish();
            }
        });

        // Runs after all listeners are attached, because its success path changes the visibility
        // of btnnotification.
        doCheckrates();

    }

    /**
     * Fetches the facility list and rebuilds spinnerdata. Each facility {"Id","Name"} becomes the
     * row "Id Name". For example, Id "123" and Name "City Clinic" give "123 City Clinic", and
     * selecting that row yields facilityid "123".
     */
    public void doLoadproduct() {

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("product", "");

        client.get("https://verification.nhif.or.tz/test/rest/api/onlinebooking/getfacilities", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                showProgress(progress, true);
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody);
                    JSONObject reader = new JSONObject(response);

                    // Clearing and re-adding the placeholder keeps index 0 as the "no facility"
                    // row that the book button and the facility listener check for.
                    spinnerdata.clear();
                    spinnerdata.add("Select Facility");

                    JSONArray arr = reader.getJSONArray("facilities");
                    for (int i = 0; i < arr.length(); i++) {
                        ProductModal product_modal = new ProductModal();

                        JSONObject obj = arr.getJSONObject(i);
                        product_modal.setProductid(obj.getString("Id"));
                        product_modal.setDescriprion(obj.getString("Name"));

                        spinnerdata.add(product_modal.getProductid() + " " + product_modal.getDescriprion());
                        showProgress(progress, false);
                    }
                    spinnerAdapter.notifyDataSetChanged();
                    showProgress(progress, false);

                } catch (JSONException e) {
                    // A body that is not the expected JSON, or has no "facilities" array, lands
                    // here. The parse message is shown and the list keeps whatever it already
                    // held.
                    showProgress(progress, false);
                    Toast.makeText(Booking.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Same status mapping in every request: 404 shows "No data found", and 408 or 0 (0
                // is what the handler reports when no HTTP response arrived) shows a timeout
                // dialog with the code appended, for example "The request has timeout408". Any
                // other status shows the error's message in a toast.
                if (statusCode == 404) {
                    showPDialog("Not found", "No data found", false);
                    showProgress(progress, false);
                } else if (statusCode == 408 || statusCode == 0) {
                    if (statusCode == 0) {
                        showProgress(progress, false);
                        showPDialog("Timeout", "The request has timeout" + statusCode, false);
                    } else {
                        showPDialog("Timeout", "The request has timeout" + statusCode, false);
                        showProgress(progress, false);
                    }
                } else {
                    showProgress(progress, false);
                    Toast.makeText(Booking.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    /**
     * Builds and shows a themed alert with a single Ok button that only dismisses it. Any
     * exception while building or showing is swallowed, so a dialog raised after the activity has
     * gone away does not crash the app.
     */
    private final void showPDialog(String title, String msg, boolean enableclose) {
        try {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            alertDialog.setMessage(msg)
                    .setTitle(title)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).setIcon(R.drawable.info).create().show();
        } catch (Exception e) {
        }
    }

    /**
     * Sends the booking as a JSON body, not as form params. The specialization and doctor ids come
     * from the static fields set by the spinner listeners. org.json drops a key whose value is
     * null, so an id never selected is left out of the body.
     */
    public void doBook(String timefrom, String timeto, String currentorg, String memberid, String facilityid, String fullname) {
        AsyncHttpClient client = new AsyncHttpClient();
        // The content type is set as a header and also passed to post, which attaches it to the
        // entity.
        client.addHeader("Content-Type", "application/json");
        RequestParams params = new RequestParams();
        params.put("deviceId", "");
        params.put("timeFrom", timefrom);
        params.put("timeTo", timeto);
        params.put("cardNo", memberid);
        // Keys sent are cardNo, deviceId, timeFrom, timeTo, facilityCode, fullName,
        // specializationId and doctorID. The server matches these names, including their casing.
        JSONObject body = new JSONObject();

        StringEntity se = null;
        try {
            body.put("cardNo", memberid);
            body.put("deviceId", "");
            body.put("timeFrom", timefrom);
            body.put("timeTo", timeto);
            body.put("facilityCode", facilityid);
            body.put("fullName", fullname);
            body.put("specializationId", specializationid);
            body.put("doctorID", doctorid);
            se = new StringEntity(body.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }


        client.post(this, "https://verification.nhif.or.tz/test/rest/api/onlinebooking/booking", se, "application/json", new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                showProgress(progress, true);
                // Prints the RequestParams built above to stdout. The request itself carries only
                // the JSON entity.
                System.out.println("arr: " + params);
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody);
                    JSONObject reader = new JSONObject(response);

                    // Success is judged by the server's Message text containing "Success", not by
                    // the HTTP status. On success the activity relaunches itself and finishes,
                    // which gives an empty form and fresh spinners. Any other message is shown in
                    // a dialog.
                    if (reader.getString("Message").trim().contains("Success")) {
                        Toast.makeText(getApplicationContext(), reader.getString("Message"), Toast.LENGTH_LONG).show();
                        Intent bookingact = new Intent(Booking.this, Booking.class);
                        startActivity(bookingact);
                        finish();
                        showProgress(progress, false);
                    } else {
                        showPDialog("Could not Connect", reader.getString("Message"), false);
                        showProgress(progress, false);
                    }
                } catch (JSONException | IllegalStateException e) {
                    showProgress(progress, false);
                    Toast.makeText(Booking.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (statusCode == 404) {
                    showPDialog("Not found", "No data found", false);
                    showProgress(progress, false);
                } else if (statusCode == 408 || statusCode == 0) {
                    if (statusCode == 0) {
                        showPDialog("Timeout", "The request has timeout", false);
                        showProgress(progress, false);
                    } else {
                        showPDialog("Timeout", "The request has timeout", false);
                        showProgress(progress, false);
                    }
                } else {
                    Toast.makeText(Booking.this, error.getMessage(), Toast.LENGTH_LONG).show();
                    showProgress(progress, false);
                }
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    /**
     * Like showPDialog, but pressing Ok also relaunches Booking and finishes this instance, so the
     * user lands on a fresh form.
     */
    private final void showPDialogThenRestart(String title, String msg, boolean enableclose) {
        try {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            alertDialog.setMessage(msg)
                    .setTitle(title)

                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            Intent mainact = new Intent(Booking.this, Booking.class);
                            startActivity(mainact);
                            finish();
                        }
                    }).setIcon(R.drawable.info).create().show();
        } catch (Exception e) {
        }
    }

    /**
     * Loads the specializations of one facility. The facility code is placed directly in the query
     * string and also passed in params. The result rebuilds spinnerspeclst, keeping "1 General" as
     * its first row.
     */
    public void doLoadspec(String facilityid) {

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("specialization", "");
        params.put("facilityid", facilityid);

        client.get("https://verification.nhif.or.tz/test/rest/api/onlinebooking/getfacilityspecialization?facilitycode=" + facilityid, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                showProgress(progress, true);
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody);
                    JSONObject reader = new JSONObject(response);

                    spinnerspeclst.clear();
                    spinnerspeclst.add("1 General");

                    // Each element supplies "specid" and "name", turned into the row "specid name"
                    // so the listener can take the id from the first token.
                    JSONArray arr = reader.getJSONArray("specialization");
                    for (int i = 0; i < arr.length(); i++) {
                        SpecializationModal specialization_modal = new SpecializationModal();

                        JSONObject obj = arr.getJSONObject(i);
                        specialization_modal.setSpecializationid(obj.getString("specid"));
                        specialization_modal.setSpecilazation(obj.getString("name"));

                        spinnerspeclst.add(specialization_modal.getSpecializationid() + " " + specialization_modal.getSpecilazation());
                        showProgress(progress, false);
                    }
                    specspinnerAdapter.notifyDataSetChanged();
                    showProgress(progress, false);

                } catch (JSONException e) {
                    // On a parse error the list falls back to only the default row. The
                    // specialization listener then treats index 0 as no specific choice.
                    spinnerspeclst.clear();
                    spinnerspeclst.add("1 General");
                    specspinnerAdapter.notifyDataSetChanged();
                    Toast.makeText(Booking.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    showProgress(progress, false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (statusCode == 404) {
                    showPDialog("Not found", "No data found", false);
                    showProgress(progress, false);
                } else if (statusCode == 408 || statusCode == 0) {
                    if (statusCode == 0) {
                        showPDialog("Timeout", "The request has timeout" + statusCode, false);
                        showProgress(progress, false);
                    } else {
                        showPDialog("Timeout", "The request has timeout" + statusCode, false);
                        showProgress(progress, false);
                    }
                } else {
                    showProgress(progress, false);
                    Toast.makeText(Booking.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    /**
     * Loads the doctors for a specialization. Only specializationid goes into the URL query, while
     * the facility code travels only in params. Rows are "id FullName" under a leading "1 Any"
     * row.
     */
    public void doLoaddoc(String facilitycode, String specializationid) {

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("doctor", "");
        params.put("facilityid", facilitycode);
        params.put("specializationid", specializationid);

        client.get("https://verification.nhif.or.tz/test/rest/api/onlinebooking/getdoctorsbyspecializationid?specializationid=" + specializationid, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                showProgress(progress, true);
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody);
                    JSONObject reader = new JSONObject(response);

                    spinnerdoclst.clear();
                    spinnerdoclst.add("1 Any");

                    JSONArray arr = reader.getJSONArray("doctors");
                    for (int i = 0; i < arr.length(); i++) {
                        DoctorModal doctor_modal = new DoctorModal();

                        JSONObject obj = arr.getJSONObject(i);
                        doctor_modal.setDoctorid(obj.getString("id"));
                        doctor_modal.setDoctor(obj.getString("FullName"));

                        spinnerdoclst.add(doctor_modal.getDoctorid() + " " + doctor_modal.getDoctor());
                        showProgress(progress, false);
                    }
                    doctorSpinnerAdapter.notifyDataSetChanged();
                    showProgress(progress, false);

                } catch (JSONException e) {
                    // On a parse error the doctor list shrinks to "1 Any", so a later booking
                    // sends doctorID "1" once that row is selected.
                    spinnerdoclst.clear();
                    spinnerdoclst.add("1 Any");
                    doctorSpinnerAdapter.notifyDataSetChanged();
                    Toast.makeText(Booking.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    showProgress(progress, false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (statusCode == 404) {
                    showPDialog("Not found", "No data found", false);
                    showProgress(progress, false);
                } else if (statusCode == 408 || statusCode == 0) {
                    if (statusCode == 0) {
                        showPDialog("Timeout", "The request has timeout" + statusCode, false);
                        showProgress(progress, false);
                    } else {
                        showPDialog("Timeout", "The request has timeout" + statusCode, false);
                        showProgress(progress, false);
                    }
                } else {
                    showProgress(progress, false);
                    Toast.makeText(Booking.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    /**
     * Asks whether the member has a visit waiting for a rating. The card number comes from
     * LoginActivity.memberid, not from the value onCreate read from preferences. When all fields
     * are present, it fills the static rating fields and shows the notification button.
     */
    public void doCheckrates() {

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("checkrates", "");
        params.put("memberid", LoginActivity.memberid);

        client.get("https://verification.nhif.or.tz/test/rest/api/onlinebooking/getrateinfo?cardno=" + LoginActivity.memberid, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                showProgress(progress, true);
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody);
                    // An empty or absent RateInfo array makes getJSONObject(0) throw
                    // JSONException. That case goes to the outer catch, which toasts the message
                    // and leaves the button hidden.
                    JSONObject reader = new JSONObject(response);
                    // Only the first RateInfo element is read. A missing BookingId throws at the
                    // toast and skips to the outer catch. A missing FullName or AttendDate is
                    // ignored here, so bookingid is already updated while the later fields keep
                    // their earlier static values and the notification button stays hidden.
                    JSONObject obj = reader.getJSONArray("RateInfo").getJSONObject(0);
                    Toast.makeText(Booking.this, obj.getString("BookingId"), Toast.LENGTH_LONG).show();

                    try {
                        bookingid = obj.getString("BookingId");
                        fullname = obj.getString("FullName");
                        attenddate = obj.getString("AttendDate");
                        // For example, fullname "A. Doctor" and attenddate "D" give "Please rate
                        // your visit to A. Doctor on D.".
                        ratemessage = "Please rate your visit to " + fullname + " on " + attenddate + ".";
                        btnnotification.setVisibility(View.VISIBLE);
                    } catch (Exception ignore) {
                    }

                    showProgress(progress, false);


                } catch (JSONException e) {
                    // Also reached when the body is not JSON at all. The static rating fields then
                    // keep their earlier values.
                    Toast.makeText(Booking.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    showProgress(progress, false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (statusCode == 404) {
                    showPDialog("Not found", "No data found", false);
                    showProgress(progress, false);
                } else if (statusCode == 408 || statusCode == 0) {
                    if (statusCode == 0) {
                        showPDialog("Timeout", "The request has timeout" + statusCode, false);
                        showProgress(progress, false);
                    } else {
                        showPDialog("Timeout", "The request has timeout" + statusCode, false);
                        showProgress(progress, false);
                    }
                } else {
                    showProgress(progress, false);
                    Toast.makeText(Booking.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    /**
     * Always sets the text and calls show first. When shw is false it dismisses right after, so
     * showProgress(p, false) works as "hide". Each request calls it with true in onStart and false
     * in its callbacks.
     */
    public void showProgress(ProgressDialog prgDialog, boolean shw) {
        prgDialog.setTitle("Loading");
        prgDialog.setMessage("Wait while loading...");
        prgDialog.setCancelable(true);
        prgDialog.show();
        if (!shw) {
            prgDialog.dismiss();
        }
    }

    /**
     * Toasts and returns the text from getDeviceName. The permission check result and the
     * TelephonyManager device id are not used in the return value.
     */
    public String getDevice() {
        String devicename = getDeviceName();
        Toast.makeText(getApplicationContext(), devicename, Toast.LENGTH_LONG).show();
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);

        telephonyManager.getDeviceId();

        return devicename;
    }

    /**
     * When the model already starts with the manufacturer, only the model is returned. For
     * example, manufacturer "Maker" and model "Maker Z" give "Maker Z". Otherwise the result is
     * "manufacturer model ::: androidId", for example "Maker Z1 ::: <id>".
     */
    private final String getDeviceName() {
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model + " ::: " + deviceId;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Logout clears every key in the preferences file. commit writes synchronously, so the
        // login data is gone before LoginActivity starts, and finish removes this screen from the
        // back stack.
        if (id == R.id.logout) {

            SharedPreferences.Editor editor = getSharedPreferences(PREFFILE, MODE_PRIVATE).edit();
            editor.clear();
            editor.commit();
            Intent logoutact = new Intent(this, LoginActivity.class);
            startActivity(logoutact);
            finish();
        } else if (id == R.id.packages) {
            Intent packageact = new Intent(this, ServicepackagesActivity.class);
            startActivity(packageact);
            finish();
        }

        // Handled items still fall through to the superclass, which returns false for ids it does
        // not know.
        return super.onOptionsItemSelected(item);
    }
}
