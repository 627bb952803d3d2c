package app.school.mynewapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

//The opening screen, shown over MainActivity at start-up. Back returns to the main screen.
public class Welcome_page extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_page);
    }
}
