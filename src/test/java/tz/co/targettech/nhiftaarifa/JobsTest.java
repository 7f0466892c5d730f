/*
 * Runs whole user journeys through real activities built by Robolectric. A test taps views, takes
 * the intent each screen starts with next, and builds the target screen from it with open, so one
 * test crosses several activities. Server answers arrive asynchronously, so every check after a
 * request waits through waitUntil, which pumps the main looper. The tests share state with the app
 * through the "configfile" preferences, which loggedInBooking fills to skip the login form, and
 * through static fields on the activities such as LoginActivity.fname, Booking.bookingid and
 * Booking.ratemessage.
 */
package tz.co.targettech.nhiftaarifa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tz.co.targettech.nhiftaarifa.ScreensTest.started;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each job through the app's own screens, against the stand-in server in stubs/ (started by
 * stubs/run.sh; its data is stubs/data.txt).
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Two membership ids known to the server's data. The first logs in with an existing password;
     * the second goes through registration and also books the visit that gets rated.
     */
    static final String ASHA = "100200300", BARAKA = "100200400";

    /** Runs the main looper, where loopj delivers its answers, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Counted, not timed: Robolectric's clock is not the wall clock.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // Checked before each round: at most 2000 rounds of idling plus a 10 ms sleep, about
            // 20 seconds of sleeping in all, and none at all if the condition already holds.
            assertTrue("timed out", i < 2000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits for the screen to start another one and returns its intent. */
    static Intent next(Activity activity) throws InterruptedException {
        // A one-element array lets the lambda store the intent it found. getNextStartedActivity
        // removes the intent it returns, so each started screen is seen only once.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    static <T extends Activity> T open(Intent intent, Class<T> screen) {
        // Fails at once if the intent names another screen; otherwise setup runs the activity
        // through create, start and resume with that intent.
        assertEquals(screen, shadowOf(intent).getIntentClass());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String dialogMessage() throws InterruptedException {
        // Waits for any alert dialog, so a test should check at most one dialog; a second call
        // would return at once with the earlier dialog.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static Booking loggedInBooking(String memberid) throws InterruptedException {
        // Writes the saved login that LoginActivity looks for, with mode 0 (private), so building
        // LoginActivity goes straight to Booking. The first name written here is the one
        // RateActivity later greets.
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("configfile", 0).edit();
        editor.putString("memberid", memberid).putString("fname", "Test").putString("mname", "M").putString("sname", "Member")
                .putString("mob", "0712000000").putString("currentorg", "Org").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Booking booking = open(next(login), Booking.class);
        // More than one facility entry means the list from the server has arrived after the first
        // entry, which the tests use as the no-facility choice.
        waitUntil(() -> ((Spinner) booking.findViewById(R.id.spinner)).getCount() > 1);
        return booking;
    }

    static void choose(Spinner spinner, int position, Spinner filled) throws InterruptedException {
        // Waits until the dependent spinner's item count changes, so a new list with the same
        // count as the old one would time out. With null, it only selects.
        int before = filled == null ? 0 : filled.getAdapter().getCount();
        spinner.setSelection(position);
        waitUntil(() -> filled == null || filled.getAdapter().getCount() != before);
    }

    static void pickTime(Activity activity, int id, int hour, int minute) {
        activity.findViewById(id).performClick();
        // Clicking the time field is expected to open a TimePickerDialog; OK then writes the
        // chosen time back to that field.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void loginKeepsTheMemberAndOpensBooking() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.txtmemberid, ASHA);
        type(login, R.id.txtpassword, "wrong");
        login.findViewById(R.id.btnlogin).performClick();
        // A refused login shows the server's message and starts no screen. The second try reuses
        // the same activity with only the password changed.
        assertEquals("Wrong membership id or password", dialogMessage());
        assertNull(shadowOf(login).getNextStartedActivity());

        type(login, R.id.txtpassword, "secret1");
        login.findViewById(R.id.btnlogin).performClick();
        assertEquals(Booking.class, shadowOf(next(login)).getIntentClass());
        SharedPreferences prefs = login.getSharedPreferences("configfile", 0);
        // All eight keys of LoginActivity.FIELDS, joined by single spaces, must hold the server's
        // values; a key missing from the answer would appear as "null" here.
        assertEquals(ASHA + " asha@mail.example Asha Juma Mushi 0712000001 Lake Traders 1985-04-12",
                String.join(" ", prefs.getString("memberid", null), prefs.getString("email", null), prefs.getString("fname", null),
                        prefs.getString("mname", null), prefs.getString("sname", null), prefs.getString("mob", null),
                        prefs.getString("currentorg", null), prefs.getString("dob", null)));
        assertEquals("Asha", LoginActivity.fname);
    }

    @Test
    public void registerVerifyTheCodeSetAPasswordAndLogin() throws Exception {
        MemregActivity memreg = Robolectric.buildActivity(MemregActivity.class).setup().get();
        type(memreg, R.id.txtmemberid, BARAKA);
        memreg.findViewById(R.id.btnsubmit).performClick();
        VerifycodeActivity verify = open(next(memreg), VerifycodeActivity.class);
        List<String> log = Files.readAllLines(Path.of("target/stub-server.log"));
        // The code is read from the server's log: the last line addressed to the member's phone,
        // whose final four characters are the code.
        String sms = log.stream().filter(l -> l.startsWith("SMS to 0712000002: ")).reduce((a, b) -> b).get();
        String code = sms.substring(sms.length() - 4);

        // Appending a digit gives five characters, so this entry cannot match the four-character
        // code.
        type(verify, R.id.txtcode, code + "9");
        verify.findViewById(R.id.btnsubmit).performClick();
        assertEquals("The code is not valid", dialogMessage());
        type(verify, R.id.txtcode, code);
        verify.findViewById(R.id.btnsubmit).performClick();
        ResetpActivity reset = open(next(verify), ResetpActivity.class);

        type(reset, R.id.txtpass, "newpass7");
        type(reset, R.id.txtpassw, "newpass7");
        reset.findViewById(R.id.btnsubmit).performClick();
        // Setting the password ends on the login form, where the new password must then work.
        LoginActivity login = open(next(reset), LoginActivity.class);
        type(login, R.id.txtmemberid, BARAKA);
        type(login, R.id.txtpassword, "newpass7");
        login.findViewById(R.id.btnlogin).performClick();
        assertEquals(Booking.class, shadowOf(next(login)).getIntentClass());
        assertEquals(BARAKA, LoginActivity.memberid);
    }

    @Test
    public void bookAVisitThroughTheThreeLists() throws Exception {
        Booking booking = loggedInBooking(ASHA);
        Spinner facilities = booking.findViewById(R.id.spinner), specs = booking.findViewById(R.id.spinnerspec),
                doctors = booking.findViewById(R.id.spinnerdoc);
        booking.findViewById(R.id.btnbook).performClick();
        assertEquals("You must select a facility to proceed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(booking).getNextStartedActivity());

        // Item 1 is the first facility from the server, shown as its number followed by its name.
        assertEquals("01001 City Hospital", facilities.getItemAtPosition(1));
        choose(facilities, 1, specs);
        assertEquals("[1 General, 11 Cardiology, 12 Paediatrics]", items(specs));
        choose(specs, 1, doctors);
        assertEquals("[1 Any, 501 Dr Neema Kweka, 502 Dr John Massawe]", items(doctors));
        // Going back to position 0 must reset both dependent lists to their single first entries.
        // choose does not wait when given null, so the looper is idled by hand before the check.
        choose(facilities, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[1 General] [1 Any]", items(specs) + " " + items(doctors));
        choose(facilities, 1, specs);
        choose(specs, 1, doctors);
        choose(doctors, 2, null);
        pickTime(booking, R.id.txtfrom, 9, 5);
        pickTime(booking, R.id.txtto, 10, 30);
        // Minutes are not zero-padded: hour 9 and minute 5 show as "9:5".
        assertEquals("9:5", ((TextView) booking.findViewById(R.id.txtfrom)).getText().toString());
        booking.findViewById(R.id.btnbook).performClick();

        // Cleared first so that waitUntil can tell when the reopened Booking has set it again,
        // here to the booked facility's name.
        Booking.fullname = null;
        open(next(booking), Booking.class);
        waitUntil(() -> Booking.fullname != null);
        assertEquals("City Hospital", Booking.fullname);
    }

    @Test
    public void rateABookedVisit() throws Exception {
        Booking booking = loggedInBooking(BARAKA);
        choose(booking.findViewById(R.id.spinner), 2, booking.findViewById(R.id.spinnerspec));
        pickTime(booking, R.id.txtfrom, 8, 0);
        pickTime(booking, R.id.txtto, 9, 0);
        booking.findViewById(R.id.btnbook).performClick();
        Booking offered = open(next(booking), Booking.class);
        // The reopened screen shows the notification button once the server reports a visit
        // waiting for a rating. Its booking id is kept to compare after rating.
        waitUntil(() -> offered.findViewById(R.id.btnnotification).getVisibility() == View.VISIBLE);
        String bookingid = Booking.bookingid;

        offered.findViewById(R.id.btnnotification).performClick();
        NotificationActivity notification = open(next(offered), NotificationActivity.class);
        // The prompt must carry the device's current date in yyyy-MM-dd form.
        assertEquals("Please rate your visit to Lake Health Centre on " + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".",
                ((TextView) notification.findViewById(R.id.txtmessage)).getText().toString());
        notification.findViewById(R.id.btnrate).performClick();
        RateActivity rate = open(next(notification), RateActivity.class);
        // RateActivity greets the member by the first name saved in loggedInBooking, then repeats
        // the prompt.
        assertEquals("Hi Test,\n" + Booking.ratemessage, ((TextView) rate.findViewById(R.id.txtmessage)).getText().toString());

        type(rate, R.id.txtcomments, "Quick and kind");
        rate.findViewById(R.id.btnsubmit).performClick();
        // Comments alone are refused with a toast and no screen change; after a rating of 4, the
        // submit goes through.
        assertEquals("Please rate first", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(rate).getNextStartedActivity());
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(4);
        rate.findViewById(R.id.btnsubmit).performClick();

        // The toast count before leaving lets the test wait for the reopened Booking's own toast
        // after its request. After that, the button must be hidden and Booking.bookingid
        // unchanged.
        int toasts = ShadowToast.shownToastCount();
        Booking after = open(next(rate), Booking.class);
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(View.GONE, after.findViewById(R.id.btnnotification).getVisibility());
        assertEquals(bookingid, Booking.bookingid);
    }

    /**
     * Lists the spinner's items as "[a, b]", with ", " before each item after the first. An empty
     * spinner yields just "]".
     */
    static String items(Spinner spinner) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < spinner.getCount(); i++) {
            all.append(i == 0 ? "[" : ", ").append(spinner.getItemAtPosition(i));
        }
        return all.append("]").toString();
    }

    /** Types into an autocomplete field and taps the entry at position in its drop-down. */
    static void pick(AutoCompleteTextView field, String typed, int position, String entry) {
        field.setText(typed);
        // Idling lets the adapter's filtering finish before the drop-down opens, and again before
        // an entry is chosen.
        shadowOf(Looper.getMainLooper()).idle();
        field.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        field.setListSelection(position);
        // performCompletion puts the entry chosen by setListSelection into the field, which must
        // then read exactly entry.
        field.performCompletion();
        assertEquals(entry, field.getText().toString());
    }

    @Test
    public void servicePackagesTellWhetherAFacilityIssuesAService() throws Exception {
        ServicepackagesActivity screen = Robolectric.buildActivity(ServicepackagesActivity.class).setup().get();
        AutoCompleteTextView facility = screen.findViewById(R.id.txtfacility), category = screen.findViewById(R.id.txtcategory),
                service = screen.findViewById(R.id.txtservice);
        TextView message = screen.findViewById(R.id.txtmessage);
        // Each wait gives a server call time to fill the next field's suggestions: three
        // facilities, then two categories once a facility is picked, then two services.
        waitUntil(() -> facility.getAdapter().getCount() == 3);
        pick(facility, "01", 1, "01002: Lake Health Centre");
        waitUntil(() -> category.getAdapter().getCount() == 2);
        pick(category, "1", 0, "1: Medicines");
        waitUntil(() -> service.getAdapter().getCount() == 2);

        pick(service, "1000", 0, "10001: Paracetamol 500mg");
        waitUntil(() -> message.getText().length() > 0);
        // The first service gives a message containing ", na " on the success background; the
        // second must drop that text and switch to the failure background.
        assertTrue(message.getText().toString().contains(", na "));
        assertEquals(R.drawable.messagesuccess, shadowOf(message.getBackground()).getCreatedFromResId());

        pick(service, "1000", 1, "10002: Amoxicillin 250mg");
        waitUntil(() -> !message.getText().toString().contains(", na "));
        assertEquals(R.drawable.messagefail, shadowOf(message.getBackground()).getCreatedFromResId());
    }

    @Test
    public void menuLogsOutOrOpensServicePackagesWhoseButtonReturns() throws Exception {
        Booking booking = loggedInBooking(ASHA);
        shadowOf(booking).clickMenuItem(R.id.packages);
        ServicepackagesActivity packages = open(next(booking), ServicepackagesActivity.class);
        packages.findViewById(R.id.fab).performClick();
        // The floating button leads back to Booking.
        assertEquals(Booking.class, shadowOf(next(packages)).getIntentClass());

        // A fresh Booking is built because the first one has already started another screen; the
        // same seeded login is written again.
        booking = loggedInBooking(ASHA);
        shadowOf(booking).clickMenuItem(R.id.logout);
        assertEquals(LoginActivity.class, shadowOf(next(booking)).getIntentClass());
        // Logout must both open LoginActivity and empty the whole preferences file.
        assertTrue(booking.getSharedPreferences("configfile", 0).getAll().isEmpty());
    }
}
