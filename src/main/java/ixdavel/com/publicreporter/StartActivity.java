/*
 * Entry screen with two choices, logging in or creating an account. Each choice starts its
 * activity and finishes this one, so back from the next screen does not return here. Both buttons
 * use the same touch handling: they fill on press and return to the outline style on release.
 */
package ixdavel.com.publicreporter;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class StartActivity extends AppCompatActivity {

    private Button btn_login;
    private Button btn_create_account;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_activity);
        getSupportActionBar().hide();

        btn_login = findViewById(R.id.btn_login);
        btn_create_account = findViewById(R.id.btn_create_account);

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(StartActivity.this, LoginActivity.class));
                // Finishing right after startActivity removes this screen from the back stack.
                StartActivity.this.finish();
            }
        });

        btn_create_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(StartActivity.this, CreateAccountActivity.class));
                // Finished for the same reason as after the login choice.
                StartActivity.this.finish();

            }
        });

        // DOWN is consumed, so the click listener is reached only through performClick() on an
        // UP over the button; an UP outside it or a cancel only resets the style.
        // The style reset runs after the click has already started the next screen and finished
        // this one.
        btn_login.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btn_login.setBackgroundResource(R.drawable.rounded_button_filled);
                        btn_login.setTextColor(Color.parseColor("#ffffff"));
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (Constant.isTouchInside(v, event))
                            btn_login.performClick();
                    case MotionEvent.ACTION_CANCEL:
                        btn_login.setBackgroundResource(R.drawable.rounded_button);
                        btn_login.setTextColor(getResources().getColor(R.color.colorAccent));
                        return true;
                }
                return false;
            }
        });

        // Same handling as the login button above, with the same filled and outline drawables.
        btn_create_account.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btn_create_account.setBackgroundResource(R.drawable.rounded_button_filled);
                        btn_create_account.setTextColor(Color.parseColor("#ffffff"));
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (Constant.isTouchInside(v, event))
                            btn_create_account.performClick();
                    case MotionEvent.ACTION_CANCEL:
                        btn_create_account.setBackgroundResource(R.drawable.rounded_button);
                        btn_create_account.setTextColor(getResources().getColor(R.color.colorAccent));
                        return true;
                }
                return false;
            }
        });
    }
}
