/*
 * Screen that shows the authentication layout and, once created, stores a product URL in a shared
 * static field.
 */
package tz.co.targettech.nhiftaarifa;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class Authentication extends AppCompatActivity {
/**
 * Stays null until onCreate runs.
 */
public static String productlink;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);

productlink="http://products.example/edpl/getproduct.php";

    }
}
