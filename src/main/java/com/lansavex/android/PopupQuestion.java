/*
 * Asks a yes or no question and reports the answer only through the result code: RESULT_OK for
 * yes, RESULT_CANCELED for no or the back key, with no data either way. The caller supplies
 * "title" and may override the button labels with "yesText" and "noText"; otherwise they come from
 * the app's yes and no string resources.
 */
package com.lansavex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.lansavex.android.utils.FontableButton;
import com.lansavex.android.utils.FontableTextView;

/////////////////////////////////////////////////////////////////////////////
//Class Reference:
//This option might be used for open question or verification by switching incoming params:
// (1) Title
// (2) Yes / No options text
//////////////////////////////////////////////////////////////////////////////
public class PopupQuestion extends Activity
{
    //Request code with no follow-up action
    private static final int APP_REQUEST_DO_NOTHING = 0;

    //Buttons text
    private String mYesText;
    private String mNoText;

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        //Quit application result code
        if(resultCode == 9898)
        {
            // Passes the 9898 quit code up to this popup's caller and closes.
            setResult(9898);
            finish();
            return;
        }
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_question);

        //Default on Unknown
        mYesText = this.getString(R.string.yes);
        mNoText = this.getString(R.string.no);

        //Read popup parameters
        String Title = null;
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            Title = extras.getString("title");
            // The two-argument getString keeps the resource default when the key is missing, so
            // each button always gets a label set below.
            mYesText = extras.getString("yesText", mYesText);
            mNoText = extras.getString("noText", mNoText);
        }

        FontableButton btnYes;
        FontableButton btnNo;

        //Update Title Text
        ((FontableTextView)findViewById(R.id.lblTitle)).setText(Title);

        ///////////////////////
        //Option: Yes
        ///////////////////////
        btnYes = (FontableButton) findViewById(R.id.btnYes);
        btnYes.setText(mYesText);
        btnYes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // No intent is attached; the caller tells the answer apart by RESULT_OK versus
                // RESULT_CANCELED.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        /////////////////////
        //Option: No
        ////////////////////
        btnNo = (FontableButton) findViewById(R.id.btnNo);
        btnNo.setText(mNoText);
        btnNo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back counts as no, and returning true keeps the default back handling from also running.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return (true);
        }

        // The menu key is consumed and ignored.
        if ((keyCode == KeyEvent.KEYCODE_MENU))
            return (true);

        return (super.onKeyDown(keyCode, event));
    }


} //class end
