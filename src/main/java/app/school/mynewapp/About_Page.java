package app.school.mynewapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

//Tells what the app does. Back returns to the main screen.
public class About_Page extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_page);
    }
}
