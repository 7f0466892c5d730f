/*
 * Checks the rules screens enforce before any request: empty or unmatched fields, the saved-login
 * shortcut, Booking's login guard, the product link Authentication sets and where Back leads.
 * started reads at most one started intent without waiting, so it suits screens that start another
 * one at once or not at all.
 */
package tz.co.targettech.nhiftaarifa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The screens' own rules, which need no server. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Returns null when nothing was started; like JobsTest.next, it removes the intent it reads.
     */
    static Class<?> started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : shadowOf(next).getIntentClass();
    }

    @Test
    public void loginWithAnEmptyFieldSaysSoAndSendsNothing() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnlogin).performClick();
        assertEquals("Membership ID can not be empty", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.txtmemberid)).setText("100");
        login.findViewById(R.id.btnlogin).performClick();
        // Only the id is filled here, so the password check is the one that fires.
        assertEquals("Password can not be empty", ShadowToast.getTextOfLatestToast());
        assertNull(started(login));
    }

    @Test
    public void savedLoginOpensBookingWithTheMemberSet() {
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("configfile", 0).edit();
        // Only five of the eight login keys are written. LoginActivity needs just memberid to skip
        // the form, and the statics are loaded from these values.
        editor.putString("memberid", "100").putString("fname", "Asha").putString("mname", "J").putString("sname", "Mushi")
                .putString("currentorg", "Org").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(Booking.class, started(login));
        // isFinishing shows that LoginActivity closed itself after starting Booking.
        assertTrue(login.isFinishing());
        assertEquals("100 Asha J Mushi Org", LoginActivity.memberid + " " + LoginActivity.fname + " " + LoginActivity.mname
                + " " + LoginActivity.sname + " " + LoginActivity.currentorg);
    }

    @Test
    public void bookingWithoutLoginOpensLogin() {
        Booking booking = Robolectric.buildActivity(Booking.class).setup().get();
        assertEquals(LoginActivity.class, started(booking));
        assertEquals("You must Login to access Booking", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void authenticationSetsTheProductLink() {
        // productlink is a static that Authentication sets while it is created.
        Robolectric.buildActivity(Authentication.class).setup();
        assertEquals("http://products.example/edpl/getproduct.php", Authentication.productlink);
    }

    @Test
    public void resetWithoutAMatchingConfirmationSaysSoAndSendsNothing() {
        ResetpActivity reset = Robolectric.buildActivity(ResetpActivity.class).setup().get();
        ((EditText) reset.findViewById(R.id.txtpass)).setText("newpass7");
        reset.findViewById(R.id.btnsubmit).performClick();
        assertEquals("You must re-type the password to confirm", ShadowToast.getTextOfLatestToast());
        ((EditText) reset.findViewById(R.id.txtpassw)).setText("newpass8");
        // A blank confirmation and a different one each give their own toast, and neither starts a
        // screen.
        reset.findViewById(R.id.btnsubmit).performClick();
        assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast());
        assertNull(started(reset));
    }

    /**
     * Builds the screen with no intent, presses Back and requires the screen to close itself;
     * returns the class it started, or null.
     */
    static Class<?> back(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        return started(activity);
    }

    @Test
    public void backOpensTheScreenBefore() {
        assertEquals(Booking.class, back(RateActivity.class));
        assertEquals(VerifycodeActivity.class, back(ResetpActivity.class));
        assertEquals(MemregActivity.class, back(VerifycodeActivity.class));
    }
}
