/*
 * Shows a titled list of string options and returns the index the user taps to the calling
 * activity. The caller passes "title" and a string ArrayList "options" as extras, and
 * LinesListAdapter draws one row per entry of mOptions. Tapping a row stores its position in
 * mSelection, refreshes the list and finishes with RESULT_OK, carrying that index under "value"
 * and the title under "mTitle". The close button and the back key finish with RESULT_CANCELED, and
 * a 9898 result from a started activity is relayed to the caller.
 */
package com.lansavex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lansavex.android.utils.FontableTextView;

import java.util.ArrayList;

/////////////////////////////////////////////////////////////////////////////////////////////////////////
//Class Reference:
//Popup list of options, set by incoming params:
// (1) Menu_Title
// (2) List of menu options as string array
//////////////////////////////////////////////////////////////////////////////////////////////////////////
public class PopupMenu extends Activity
{
    //Request code with no follow-up action
    private static final int APP_REQUEST_DO_NOTHING = 0;

    //Ref to Info.
    private String mTitle;
    /**
     * Backs the list rows; the adapter reads it directly, so its order decides the index sent
     * back.
     */
    private ArrayList<String> mOptions;
    /**
     * Index of the tapped row, or -1 while nothing is chosen; a result is only sent after a tap
     * sets it, so the returned value is a row position from 0 up.
     */
    private int mSelection;
    RelativeLayout btnCancel;

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(resultCode == Activity.RESULT_OK && requestCode == APP_REQUEST_DO_NOTHING)
        {
            return;
        }

        //Quit application result code
        if(resultCode == 9898)
        {
            // Relays the quit code to this popup's caller and closes this popup as well.
            setResult(9898);
            finish();
            return;
        }
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mSelection = -1;

        mTitle = "";
        mOptions = new ArrayList<>();

        //Read popup parameters
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            mTitle = extras.getString("title");
            mOptions = extras.getStringArrayList("options");

            // A missing title extra yields null; the empty string keeps both the label text and
            // the "mTitle" result extra non-null.
            if(mTitle==null)
                mTitle = "";
        }

        setContentView(R.layout.popup_menu);

        mSelection = -1;

        ((FontableTextView)findViewById(R.id.lblTitle)).setText(mTitle);

        btnCancel = (RelativeLayout) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        /////////////////////////////////////////////////////////////
        //Handle optional values list
        /////////////////////////////////////////////////////////////
        ListView LinesListView = (ListView) findViewById(R.id.lstPopupMenuLines);
        // A layout without this list leaves the popup with only its title and close button.
        if(LinesListView!=null)
        {
            UpdateList();

            LinesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Example: with options ["Edit", "Delete"], a tap on the second row sets
                    // mSelection to 1, so the caller receives value 1.
                    mSelection = position;

                    UpdateList();

                    HandleListSelection();
                }
            });
        }
    } //end

    private void UpdateList()
    {
        ListView LinesListView = (ListView) findViewById(R.id.lstPopupMenuLines);
        if(LinesListView!=null)
        {
            // The first call installs the adapter; later calls keep it and only ask it to redraw
            // from mOptions.
            LinesListAdapter listAdapter = (LinesListAdapter) LinesListView.getAdapter();
            if(listAdapter ==null){
                LinesListView.setAdapter(new LinesListAdapter(PopupMenu.this));
            }
            else{
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets a cancelled result and finishes, but does not return here, so the event still
        // reaches the default handling below.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }

        if ((keyCode == KeyEvent.KEYCODE_MENU))
            return (true);

        return (super.onKeyDown(keyCode, event));
    }


    private void HandleListSelection()
    {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("value", mSelection);
        // mTitle cannot be null after onCreate, so this check always passes and the title goes
        // back alongside the index.
        if(mTitle!=null)
        {
            resultIntent.putExtra("mTitle", mTitle);
        }
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }



    ////////////////////////////////////////////
    // ListView Adapter and Holder Class
    ////////////////////////////////////////////
    static class LineViewHolder
    {
        /**
         * Caches the row's label view so a recycled row skips findViewById.
         */
        FontableTextView title;
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private class LinesListAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        public LinesListAdapter(Context ctx)
        {
            mInflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount()   //Returns the number of rows in the list
        {
            return (mOptions.size());
        }
        @Override
        public Object getItem(int pos)
        {
            // Returns the position itself, boxed, rather than the option string.
            return (pos);
        }
        @Override
        public long getItemId(int pos)
        {
            return (pos);
        }
        @Override
        public View getView(final int position, View view, ViewGroup parent)
        {
            LineViewHolder holder;

            // A null view means no recycled row is available, so a new one is inflated and its
            // holder stored as the tag; otherwise the holder comes from the tag.
            if(view == null)
            {
                view = mInflater.inflate(R.layout.list_item_popup_menu_option, null);

                holder = new LineViewHolder();
                holder.title    = (FontableTextView)view.findViewById(R.id.lblMenuOption);

                view.setTag(holder);
            }
            else
            {
                holder = (LineViewHolder)view.getTag();
            }

            // Set on every call, since a recycled row still shows the text of its previous
            // position.
            holder.title.setText(mOptions.get(position));

            return (view);
        }
    }   //LinesListAdapter
} //class end
