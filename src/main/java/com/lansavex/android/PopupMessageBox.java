package com.lansavex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.lansavex.android.utils.FontableButton;
import com.lansavex.android.utils.FontableTextView;

/////////////////////////////////////////////////////////////////////////////////////////////////////////
//Popup message with a single button
//Fields:
// (*) Title
// (*) Optional text of the button
//////////////////////////////////////////////////////////////////////////////////////////////////////////
public class PopupMessageBox extends Activity
{
    //Request code with no follow-up action
    private static final int APP_REQUEST_DO_NOTHING = 0;

    //Ref to Info.
    private String mButtonText;

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A sub-activity returning OK for request code 0 needs no follow-up.
        if(resultCode == Activity.RESULT_OK && requestCode == APP_REQUEST_DO_NOTHING)
        {
            return;
        }

        //Quit application result code
        if(resultCode == 9898)
        {
            // Forwarding the quit code and finishing passes it back to whoever opened this popup.
            setResult(9898);
            finish();
            return;
        }
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_message_box);

        mButtonText = "";

        //Read popup parameters
        String Title = null;
        Bundle extras = this.getIntent().getExtras();
        if(extras != null) {
            Title = extras.getString("title");
            mButtonText = extras.getString("buttonText");
        }

        //Handle Title and Ok Button
        ((FontableTextView)findViewById(R.id.lblTitle)).setText(Title);
        // A custom text replaces the label; otherwise the block below sets R.string.ok.
        if(mButtonText!=null && mButtonText.length()>0)
        {
            FontableButton btnOk = (FontableButton) findViewById(R.id.btnOk);
            btnOk.setText(mButtonText);
        }

        //Default Ok Button text when no custom text was given
        FontableButton btnOk = (FontableButton) findViewById(R.id.btnOk);
        if(mButtonText==null || mButtonText.length()==0)
        {
            btnOk.setText(getString(R.string.ok));
        }

        //Ok Button - by default collapse popup message
        btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // No setResult here, so the caller receives the default RESULT_CANCELED.
                finish();
            }
        });
    } //on create

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            // Back closes the popup the same way as Ok and is consumed.
            finish();
            return (true);
        }

        if ((keyCode == KeyEvent.KEYCODE_MENU))
            return (true);

        return (super.onKeyDown(keyCode, event));
    }
} //class end
