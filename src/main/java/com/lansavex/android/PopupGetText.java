/*
 * Shows a title, a text field and yes, no and close buttons, then hands the typed text back to the
 * calling activity. The caller sets the title and optional button labels through the extras
 * "title", "yesText" and "noText". Only the yes button returns RESULT_OK, with the text under
 * "text"; no, close and the back key each return RESULT_CANCELED with no data. A 9898 result from
 * an activity this one started is passed up to its own caller.
 */
package com.lansavex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lansavex.android.utils.FontableButton;
import com.lansavex.android.utils.FontableTextView;

/////////////////////////////////////////////////////////////////////////////////////////////////////////
//Popup to let the user enter a text
//Fields:
// (*) Title
// (*) Optional text of yes/no button
//////////////////////////////////////////////////////////////////////////////////////////////////////////
public class PopupGetText extends Activity
{
    //Request code with no follow-up action
    private static final int APP_REQUEST_DO_NOTHING = 0;


    //Ref to Info.
    private String mYesText;
    private String mNoText;

    /**
     * Cleared in onCreate and read only when the yes button is pressed.
     */
    private EditText mEditText;

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A successful return from an activity started with request code 0 needs no follow-up
        // here.
        if(resultCode == Activity.RESULT_OK && requestCode == APP_REQUEST_DO_NOTHING)
        {
            return;
        }

        //Quit application result code
        if(resultCode == 9898)
        {
            // Passes the quit code to this popup's caller and closes, so the quit request travels
            // back through this popup too.
            setResult(9898);
            finish();
            return;
        }
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_get_text);

        mEditText = (EditText) findViewById(R.id.txt);
        mEditText.setText("");

        mYesText = "";
        mNoText = "";

        //Read popup parameters
        String Title = null;
        // Without extras the title stays null and both labels stay empty, so neither button label
        // is replaced.
        Bundle extras = this.getIntent().getExtras();
        if(extras != null) {

            Title = extras.getString("title");
            mYesText = extras.getString("yesText");
            mNoText = extras.getString("noText");
        }

        //Handle Title and Yes/No Buttons
        ((FontableTextView)findViewById(R.id.lblTitle)).setText(Title);
        // getString returns null for a missing key, hence the null check; an empty label likewise
        // keeps the layout's own text.
        if(mYesText!=null && mYesText.length()>0)
        {
            FontableButton btnYes = (FontableButton) findViewById(R.id.btnYes);
            btnYes.setText(mYesText);
        }
        if(mNoText!=null && mNoText.length()>0)
        {
            FontableButton btnNo = (FontableButton) findViewById(R.id.btnNo);
            btnNo.setText(mNoText);
        }

        //Update Title Text
        ((FontableTextView)findViewById(R.id.lblTitle)).setText(Title);

        //X - Exit button...
        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        //No Button - close without a result
        FontableButton btnNo = (FontableButton) findViewById(R.id.btnNo);
        btnNo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        //Yes Button - return the entered text to the caller
        FontableButton btnYes = (FontableButton) findViewById(R.id.btnYes);
        btnYes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent resultIntent = new Intent();
                // The text is read at click time, so it holds whatever is typed at that moment,
                // possibly an empty string.
                resultIntent.putExtra("text", mEditText.getText().toString());
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });
    } //on create

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back acts like the no button: a cancelled result, and returning true consumes the event
        // so the default back handling does not also run.
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return (true);
        }

        // The menu key is swallowed so it does nothing while the popup is open.
        if ((keyCode == KeyEvent.KEYCODE_MENU))
            return (true);

        return (super.onKeyDown(keyCode, event));
    }
} //class end
