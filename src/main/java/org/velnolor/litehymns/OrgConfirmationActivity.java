/*
 * Asks the user to confirm affiliation with an organisation named by the launching intent's
 * action, and to answer two questions passed as extras. registerButtonClick finishes the activity:
 * with RESULT_OK and a verification URI built from the answers when the switch is on, and with
 * RESULT_CANCELED and a toast when it is off.
 */
package org.velnolor.litehymns;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

/**
 * OrgConfirmationActivity Class
 * Determines affiliation status.
 *
 */

public class OrgConfirmationActivity extends AppCompatActivity {

    /**
     * Organisation code taken from the launching intent's action; the labels are only filled in
     * when it is non-null.
     */
    public String orgAction;
    public String question1;
    public String question2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Set the activity view to confirm
        setContentView(R.layout.activity_org_confirmation);
        Intent intent = getIntent();
        //Received some input

        super.onNewIntent(intent);
        orgAction = intent.getAction();
        // Question texts come from the q1 and q2 extras and may be null.
        question1 = intent.getStringExtra("q1");
        question2 = intent.getStringExtra("q2");
        // A question mentioning both "select" and "state" is replaced with a prompt built from
        // type_state and the org. Only the first such question is replaced, and only with an org.
        if(null != orgAction && question1 != null && question1.contains("select") && question1.contains("state")){
            question1 = getString(R.string.type_state)+" "+orgAction.toUpperCase()+":";
        }else if(null != orgAction && question2 != null && question2.contains("select") && question2.contains("state")){
            question2 = getString(R.string.type_state)+" "+orgAction.toUpperCase()+":";
        }

        // Without an organisation, the switch and question views keep their layout text.
        if(null != orgAction) {
            SwitchCompat toggle = (SwitchCompat) findViewById(R.id.switchAffiliated);
            toggle.setText(getString(R.string.are_affiliated_text1)+" "+orgAction.toUpperCase() +" "+ getString(R.string.are_affiliated_text2));
            TextView view = (TextView) findViewById(R.id.question1);
            if(view != null){
                view.setText(question1);
            }
            view = (TextView) findViewById(R.id.question2);
            if(view != null){
                view.setText(question2);
            }
        }

        // Keeps the soft keyboard hidden until the user taps an answer field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    public void registerButtonClick(View view){
        Intent result = new Intent();
        EditText editText = (EditText) findViewById(R.id.answer1);
        EditText editText2 = (EditText) findViewById(R.id.answer2);
        int resultCode = RESULT_OK;

        //send it out
        SwitchCompat stateToggle = (SwitchCompat) findViewById(R.id.switchAffiliated);
        // An unchecked switch cancels with an empty result intent.
        if(!stateToggle.isChecked()){
            //not checked
            Toast.makeText(getApplicationContext(), R.string.affiliation_requirement_notice, Toast.LENGTH_LONG).show();
            resultCode = RESULT_CANCELED;
        } else {
            //URI verification URL
            result.setData(Uri.parse(
                    getString(R.string.home_page)+
                            getString(R.string.verification_script)+
                            "?org="+orgAction+
                            "&a1="+Uri.encode(editText.getText().toString())+
                            "&a2="+Uri.encode(editText2.getText().toString())
                    )
            );
        }
        // Answers are URI-encoded but the org is not. For example, org abc with answer "a b"
        // yields ?org=abc&a1=a%20b; data is attached only on RESULT_OK.
        setResult(resultCode, result);
        finish();
    }
}
