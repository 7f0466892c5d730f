/*
 * Displays the rating prompt kept in Booking's static ratemessage, which must be set before this
 * screen starts. From here the member goes either on to RateActivity or back to a new Booking
 * screen.
 */
package tz.co.targettech.nhiftaarifa;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the visit that Booking found waiting for a rating, with a button that opens RateActivity.
 */
public class NotificationActivity extends AppCompatActivity {
    TextView txtmessage;
    Button btnrate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        txtmessage = findViewById(R.id.txtmessage);
        btnrate = findViewById(R.id.btnrate);
        txtmessage.setText(Booking.ratemessage);
        btnrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(NotificationActivity.this, RateActivity.class));
                // Finishing here keeps the prompt out of the back stack once rating has begun.
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back starts a fresh Booking instead of returning to whatever lies below, then closes
        // this screen.
        startActivity(new Intent(this, Booking.class));
        finish();
    }
}
