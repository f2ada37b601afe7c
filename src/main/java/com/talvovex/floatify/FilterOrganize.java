/*
 * Shows an editable, drag-sortable list of text entries that are stored as one "|"-joined string
 * in the default shared preferences, under the key passed in the launching intent's EXTRA_TITLE.
 * onCreate reads that key, then updateAdapter rebuilds the list from preferences through restore
 * and connects the Sort_List drop and remove listeners to the adapter. The Add menu item asks for
 * text, puts it at the top, saves and rebuilds the list. Drops and removals change the backing
 * list through the adapter, and onPause writes it back and, unless isWaiting is true, returns
 * result 1 and closes the screen.
 */
package com.talvovex.floatify;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.talvovex.floatify.sort.Sort_Controller;
import com.talvovex.floatify.sort.Sort_List;

import java.util.ArrayList;

public class FilterOrganize extends Activity implements MenuItem.OnMenuItemClickListener {

    /**
     * SDK level read once; it decides whether the action bar styling in onCreate runs.
     */
    private static final int SDK_NUMBER = android.os.Build.VERSION.SDK_INT;

    /**
     * Backing list shared by the adapter, restore, saveFav and the dialogs; updateAdapter replaces
     * it with a new list on every call, so a reference held from before a rebuild points at the
     * old list.
     */
    private ArrayList<String> packageName = null;
    AppsAdapter adapter;

    Sort_List listView;
    SharedPreferences myPreference;
    SharedPreferences.Editor editor;

    /**
     * Preference key for this list, taken from the intent's EXTRA_TITLE; restore and saveFav both
     * read and write under it.
     */
    String favNumber;
    String appsFav1 = "none";
    String appsFav2 = "none";
    String appsFav3 = "none";
    String appsFav4 = "none";

    /**
     * While true, onPause still saves but neither sets a result nor finishes; onCreate and
     * onActivityResult reset it to false.
     */
    Boolean isWaiting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fav_organize);

        listView = (Sort_List) findViewById(R.id.listview);

        myPreference = PreferenceManager.getDefaultSharedPreferences(this);
        editor = myPreference.edit();
        isWaiting = false;
        // Set now as well: a back press finishes the screen before onPause runs.
        setResult(1, null);

        // Must be read before updateAdapter runs, because restore uses it as the preference key.
        favNumber = getIntent().getStringExtra(Intent.EXTRA_TITLE);

        // Theme dependent
        if (SDK_NUMBER < Build.VERSION_CODES.LOLLIPOP) {
            // Below SDK 21 the action bar gets the main colour and a transparent icon; from 21 on
            // the theme's own action bar is left untouched.
            ActionBar ab = getActionBar();
            ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));
            getActionBar().setIcon(android.R.color.transparent);
        }

        // Fills the list from preferences and sets up dragging and removal.
        updateAdapter();
    }

    /**
     * Create options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 0 is the case handled in onMenuItemClick, with this activity as the click
        // listener.
        menu.add(0, 0, 0, "Add").setIcon(android.R.drawable.ic_menu_add).setOnMenuItemClickListener(this).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 0:


                // When the boolean stored under key "100" is false, the list size is checked: with
                // two or more entries the info dialog from showDlg appears instead of the input;
                // for example size 2 shows the info dialog, while size 1 shows the input. When
                // that boolean is true, the input dialog is shown at any size.
                if(!myPreference.getBoolean(String.valueOf(100), false)) {

                    if (packageName.size() >= 2) {
                        showDlg();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("Add text:");

                        // Set an EditText view to get user input
                        final EditText input = new EditText(this);
                        builder.setView(input);

                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String text = input.getText().toString();
                                // Inserted at index 0 so new text appears at the top; it is saved
                                // before updateAdapter because updateAdapter rebuilds the list
                                // from preferences and would drop an unsaved entry.
                                packageName.add(0, text);
                                saveFav();
                                updateAdapter();
                            }
                        });

                        // Cancel only closes the dialog; the list is unchanged.
                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        });

                        AlertDialog alert = builder.create();
                        // Tapping outside the dialog dismisses it like Cancel.
                        alert.setCanceledOnTouchOutside(true);

                        alert.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
                        // Opens the soft keyboard together with the dialog so the field can be
                        // typed into at once.
                        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                        alert.show();

                    }


                }else{
                    // Same input dialog as in the branch above, shown without any size check.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Add text:");

                    // Set an EditText view to get user input
                    final EditText input = new EditText(this);
                    builder.setView(input);

                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String text = input.getText().toString();
                            packageName.add(0, text);
                            saveFav();
                            updateAdapter();
                        }
                    });

                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.setCanceledOnTouchOutside(true);

                    alert.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
                    alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                    alert.show();

                }
                break;
        }
        // Returns false in every case, including after handling Add.
        return false;
    }

    /**
     * Save the list and close the screen unless a result is awaited.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Saves on every pause, also while isWaiting is true, so drag and remove changes made
        // through the adapter are written to preferences.
        saveFav();

        if(!isWaiting) {
            // Result code 1 with no data is returned to the caller before the screen closes.
            setResult(1, null);
            finish();
        }

    }

    /**
     * Joins the entries in list order with "|" and writes them synchronously with commit; for
     * example ["b", "a"] becomes "b|a" and an empty list becomes "". An entry that itself contains
     * "|" is read back by restore as two entries.
     */
    public void saveFav(){
        StringBuilder app1Builder = new StringBuilder("");

        for (int i=0; i<packageName.size(); i++) {
            if (app1Builder.length() > 0) app1Builder.append("|");
            app1Builder.append(packageName.get(i));
        }
        String app1Values = app1Builder.toString();
        editor.putString(favNumber, app1Values);
        editor.commit();
    }

    private void restore()
    {
        // "none" is only the fallback for a missing key; a stored "" is not "none", so split
        // yields [""] and the loop below stops at once, leaving the list empty.
        String favorites = myPreference.getString(favNumber, "none");

        if (!favorites.equals("none")) {
            // split takes a regular expression, so the bar must be escaped to be taken literally.
            String[] parts = favorites.split("\\|");

           // Reading stops at the first empty piece, so for "a||b" only "a" is loaded.
           for(String appName : parts){
               if(appName.equals(""))
               {
                   break;
               }

               packageName.add(appName);
            }
        }
    }

    public void setFav(String fav){
    }

    /**
     * Shows each entry's text in a fav_orga_item row; ids are plain positions and are not stable
     * because rows move when dragged.
     */
    private class AppsAdapter extends ArrayAdapter<String> {

        private final LayoutInflater mInfaltor;
        Context mycontext;

        public AppsAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
            mInfaltor = LayoutInflater.from(context);
            mycontext = context;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String item = getItem(position);
            View view = convertView;

            if (view == null) {
                // Reuses the recycled row when one is given and inflates only when there is none.
                view = mInfaltor.inflate(R.layout.fav_orga_item, parent, false);
            }

            TextView title = (TextView) view.findViewById(R.id.title);
            // Reads packageName rather than item; the two agree because the adapter was built on
            // that same list.
            title.setText(packageName.get(position).toString());

            view.setTag(null);

            return view;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }

    public class SidebarItem {
        private Drawable imageId;

        public SidebarItem(Drawable imageId) {
            this.imageId = imageId;
        }

        public Drawable getImageId() {
            return imageId;
        }

        public void setImageId(Drawable imageId) {
            this.imageId = imageId;
        }
    }

    /**
     * Rebuilds everything from preferences, so any change to the old list not yet saved is lost;
     * the Add dialog saves first for this reason.
     */
    private void updateAdapter() {
        packageName = new ArrayList<String>();
        restore();

        if (adapter != null) {
            // Runs after packageName has been replaced, so it empties only the old list held by
            // the previous adapter.
            adapter.clear();
        }

        adapter = new AppsAdapter(this, R.layout.fav_orga_item, packageName);
        listView.setAdapter(adapter);

        listView.setDropListener(onDrop);
        listView.setRemoveListener(onRemove);

        // A new controller is made on each rebuild: drags start from the R.id.sort_item handle,
        // sorting and removal are on, and it serves as both float view manager and touch listener.
        Sort_Controller controller = new Sort_Controller(listView);
        controller.setDragHandleId(R.id.sort_item);
        controller.setRemoveEnabled(true);
        controller.setSortEnabled(true);
        controller.setDragInitMode(Sort_Controller.ON_DRAG);

        listView.setFloatViewManager(controller);
        listView.setOnTouchListener(controller);
        listView.setDragEnabled(true);

    }

    /**
     * Moves an entry by removing it and inserting it at the target; for example from 0 to 2 on [a,
     * b, c] gives [b, c] and then [b, c, a]. Nothing is saved here; onPause writes the new order.
     */
    private Sort_List.DropListener onDrop =
            new Sort_List.DropListener() {
                @Override
                public void drop(int from, int to) {
                    if (from != to) {
                        String item = adapter.getItem(from);
                        packageName.remove(from);
                        adapter.insert(item, to);
                    }
                }
            };

    private Sort_List.RemoveListener onRemove =
            new Sort_List.RemoveListener() {
                @Override
                public void remove(int which) {
                    // Removes the entry at the given position; the change is written on the next
                    // saveFav.
                    adapter.remove(adapter.getItem(which));
                }
            };

    /**
     * Looks up contacts whose name matches the trimmed name through the contacts filter URI and
     * returns the _ID of the first match, or "" when nothing matches.
     */
    public String fetchContactIdFromName(String name)
    {
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(name.toString().trim()));
        Cursor cursor = getContentResolver().query(uri, new String[]{ContactsContract.Contacts._ID}, null, null, null);

        String id = "";
        while(cursor.moveToNext())
        {
            id=cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            break;
        }
        cursor.close();

        return id;
    }

    /**
     * Walks all phone rows of the contact with id contactId, turning each TYPE into a localized
     * label: 1 home, 2 mobile, 3 work, 7 and any other value other. It stops at the first row
     * whose NUMBER equals number exactly; if none equals it, the label of the last row is
     * returned, and "" if the contact has no phone rows.
     */
    public String fetchTypeIdFromPhoneNumber(String number, String contactId)
    {
        String type = "";
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number.toString().trim()));
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, null);
        while(cursor.moveToNext())
        {
            String normalizedNumber=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            int phoneType=cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

            switch (phoneType) {
                case 1:
                    type = (String)ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(),ContactsContract.CommonDataKinds.Phone.TYPE_HOME, "");
                    break;
                case 2:
                    type = (String)ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(),ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, "");
                    break;
                case 3:
                    type = (String)ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(),ContactsContract.CommonDataKinds.Phone.TYPE_WORK, "");
                    break;
                case 7:
                    type = (String)ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(),ContactsContract.CommonDataKinds.Phone.TYPE_OTHER, "");
                    break;
                default:
                    type = (String)ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(),ContactsContract.CommonDataKinds.Phone.TYPE_OTHER, "");
                    break;
            }

            if(number.equals(normalizedNumber))
            {
                break;
            }
        }
        cursor.close();
        return type;
    }

    /**
     * Info dialog that cannot be cancelled by back or an outside tap; its positive button opens
     * the pro store page through Helper.goPro, and its negative button only closes it.
     */
    private void showDlg(){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setCancelable(false);
        builder1.setTitle(getString(R.string.d_info));
        builder1.setMessage(getString(R.string.max_items_ex));
        builder1.setPositiveButton(getString(R.string.d_pro), new OkOnClickListener());
        builder1.setNegativeButton(android.R.string.ok, new CancelOnClickListener());
        builder1.create().show();

    }
    final class OkOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            Helper.goPro(FilterOrganize.this);
            dialog.dismiss();
        }
    }

    final class CancelOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request codes 1 to 4 clear isWaiting, so the next onPause finishes the screen again.
        if (requestCode == 1 || requestCode == 2 || requestCode == 3 || requestCode == 4) {

            isWaiting = false;
        }
    }

}
