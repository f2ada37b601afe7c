/*
 * Keeps a list of named theme files under the Themes folder on external storage and lets the user
 * save, apply and delete them. Saving writes the whole default preference map as one serialized
 * object. Applying reads that map back through a class allow-list and copies only the keys in
 * styleXml. packageName holds the file names and is also the adapter's backing list, so it and the
 * adapter change together. updateAdapter rebuilds both from the folder, and onCreate must run
 * initXml before any theme is applied.
 */
package com.talvovex.floatify;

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
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovex.floatify.sort.Sort_List;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ThemeOrganize extends Activity implements MenuItem.OnMenuItemClickListener{

    String favNumber;
    SharedPreferences myPreference;
    SharedPreferences.Editor editor;
    private static final int SDK_NUMBER = Build.VERSION.SDK_INT;

    // classes that can appear in a theme file written by saveSharedPreferencesToFile
    private static final Set<String> THEME_FILE_CLASSES = new HashSet<String>(Arrays.asList(
            "java.util.HashMap", "java.util.HashSet", "java.lang.String", "java.lang.Number",
            "java.lang.Boolean", "java.lang.Integer", "java.lang.Long", "java.lang.Float"));


    /**
     * File names of the saved themes. The same ArrayList is handed to AppsAdapter, so
     * adapter.remove and adapter.insert also change this list.
     */
    private ArrayList<String> packageName = null;
    Sort_List listView;
    AppsAdapter adapter;
    Context mContext;

    /**
     * Decides in onPause whether the activity closes itself. onActivityResult resets it to false
     * for request codes 1 to 4.
     */
    Boolean isWaiting = false;

    /**
     * Preference keys a theme may overwrite; filled by initXml. Any key not listed here is ignored
     * when a theme is loaded.
     */
    ArrayList<String> styleXml;

    float x_down = 0;
    float y_down = 0;

    String appsFav1 = "none";
    String appsFav2 = "none";
    String appsFav3 = "none";
    String appsFav4 = "none";


    //DRAG N DROP LIST


    private Sort_List.DropListener onDrop = new Sort_List.DropListener() {
        @Override
        public void drop(int from, int to) {
            // Moves an item by removing it and inserting it at the target index. For example,
            // [A,B,C] with from 0 and to 2 becomes [B,C] and then [B,C,A]. Equal indexes are
            // skipped, so the list is left unchanged.
            if (from != to) {
                String item = adapter.getItem(from);

                adapter.remove(item);
                adapter.insert(item, to);
            }
        }
    };

    /**
     * Reads the theme name before adapter.remove, because the removal shifts the shared list and
     * position which would then point at the next entry.
     */
    private Sort_List.RemoveListener onRemove = new Sort_List.RemoveListener() {
        @Override
        public void remove(int which) {
            removeTheme(packageName.get(which).toString());
            adapter.remove(adapter.getItem(which));
        }
    };



    /**
     * Replaces style preferences with the values stored in the named theme file. Preferences that
     * are not in styleXml keep their current values. If the file is missing, the toast is shown
     * and the FileInputStream then throws FileNotFoundException, which is caught. Nothing is
     * committed in that case. Returns whether the theme was applied.
     */
    @SuppressWarnings("unchecked")
    private boolean loadSharedPreferencesFromFile(String fileName) {

        File src = new File(Environment.getExternalStorageDirectory() + "/Floatify/Themes/" +
                fileName);

        if (!src.exists()) {
            Toast.makeText(this, "No Theme found!", Toast.LENGTH_SHORT).show();
        }
        // Builds the same file name that PreferenceManager.getDefaultSharedPreferences uses, so
        // the values land in the preferences that myPreference reads.
        String prefName = getPackageName() + "_preferences";

        ObjectInputStream input = null;
        try {
            input = new ObjectInputStream(new FileInputStream(src)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    // Any serialized class outside THEME_FILE_CLASSES aborts the read with
                    // InvalidClassException. That exception is caught as an IOException before
                    // commit, so a rejected file changes no preference.
                    if (!THEME_FILE_CLASSES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in theme file");
                    }
                    return super.resolveClass(desc);
                }
            };
            SharedPreferences.Editor prefEdit = getSharedPreferences(prefName, MODE_PRIVATE).edit();
            // The file holds exactly one object, the map that saveSharedPreferencesToFile wrote
            // with getAll().
            Map<String, ?> entries = (Map<String, ?>) input.readObject();
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();

                // only style related keys are taken over from a theme
                if (styleXml.contains(key)) {
                    // Copies only the types the editor can store one by one. A value of any other
                    // type, such as a HashSet string set, is skipped. For example,
                    // {prefNLayout:"2", other:true} results in putString for prefNLayout only.
                    if (v instanceof Boolean)
                        prefEdit.putBoolean(key, ((Boolean) v).booleanValue());
                    else if (v instanceof Float)
                        prefEdit.putFloat(key, ((Float) v).floatValue());
                    else if (v instanceof Integer)
                        prefEdit.putInt(key, ((Integer) v).intValue());
                    else if (v instanceof Long)
                        prefEdit.putLong(key, ((Long) v).longValue());
                    else if (v instanceof String)
                        prefEdit.putString(key, ((String) v));
                }
            }
            // commit writes all the copied values at once. It is reached only when the whole map
            // was read without an exception.
            prefEdit.commit();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Appends the name of every regular file in the Themes folder to packageName; subdirectories
     * are skipped. The order follows listFiles, which the File API does not sort. onCreate creates
     * the folder before the first call.
     */
    private void restoreThemes () {

        File dir = new File(Environment.getExternalStorageDirectory() + "/Floatify/Themes/");

        for (File file : dir.listFiles()) {
            if (file.isFile()) {
                String name = file.getName();
                packageName.add(name);
            }
        }


    }

    /**
     * Serializes the full default preference map, not just the style keys, into a file named by
     * toSave. A file that already has that name is overwritten.
     */
    private void saveSharedPreferencesToFile(String toSave) {


        String prefName = getPackageName() + "_preferences";

        File dst = new File(Environment.getExternalStorageDirectory() + "/Floatify/Themes");
        File file = new File(Environment.getExternalStorageDirectory() + "/Floatify/Themes/" +
                toSave);
        // The name must leave the file directly inside the Themes folder.
        try {
            if (!dst.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) throw new IOException(toSave);
        } catch (IOException x) {
            Toast.makeText(this, "Theme could not be created!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Creates the folder only when it is missing. When the folder already exists,
        // FileOutputStream creates the file itself.
        if (!dst.exists()){
            dst.mkdirs();
            try {
                file.createNewFile();
            }catch (IOException x){
                Toast.makeText(this, "Theme could not be created!", Toast.LENGTH_SHORT).show();
            }
        }


        ObjectOutputStream output = null;
        try {
            output = new ObjectOutputStream(new FileOutputStream(file));
            SharedPreferences pref = getSharedPreferences(prefName, MODE_PRIVATE);
            // getAll() returns a Map of the stored values. Its classes must stay within
            // THEME_FILE_CLASSES, or loadSharedPreferencesFromFile will reject the file.
            output.writeObject(pref.getAll());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (output != null) {
                    // Flushes before close so the object stream's buffered bytes reach the file.
                    output.flush();
                    output.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Shown from onMenuItemClick in place of the name prompt. It cannot be cancelled by back or an
     * outside tap. The positive button calls Helper.goPro, and the negative button only dismisses
     * the dialog.
     */
    private void showDlg() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ThemeOrganize.this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.d_info));
        builder.setMessage(getString(R.string.max_items_ex));
        builder.setPositiveButton(getString(R.string.d_pro), new OkOnClickListener());
        builder.setNegativeButton(android.R.string.ok,
                new CancelOnClickListener());
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void updateAdapter (){



        // Uses a fresh list, so entries from the previous fill are not repeated.
        packageName = new ArrayList<String>();

        restoreThemes();





        if (adapter != null) {
            // Clears the old adapter, whose backing list is the previous packageName instance and
            // not the one just filled.
            adapter.clear();
        }
        // Passes packageName as the backing list, which ties adapter removals and the position
        // lookups in the listeners to the same data.
        adapter = new AppsAdapter(ThemeOrganize.this, R.layout.fav_orga_item, packageName);
        listView.setAdapter(adapter);
        listView.setClickable(true);




        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(final AdapterView<?> listView,
                                           final View view,
                                           final int position,
                                           final long id)
            {
                Log.i("onItemLongClick", "onItemLongClick");


                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(packageName.get(position).toString());
                builder.setMessage(getText(R.string.pref_mytheme_remove));
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int arg1) {

                                // Deletes the file first and then drops the row. The name is read
                                // while position still points at it.
                                removeTheme(packageName.get(position).toString());
                                adapter.remove(adapter.getItem(position));


                            }
                        });
                builder.setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int arg1) {
                                d.cancel();

                            }
                        });
                builder.create().show();

                return true;
            }
        });


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {


                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(packageName.get(position).toString());
                builder.setMessage(getText(R.string.pref_mytheme_apply));
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int arg1) {

                                // Applies the theme, then, if that worked, records its name under
                                // prefMyTheme so getView can mark it. The activity closes right
                                // after, so no list refresh is needed.
                                if (loadSharedPreferencesFromFile(packageName.get(position).toString()))
                                    editor.putString("prefMyTheme", packageName.get(position).toString());
                                editor.commit();

                                finish();
                            }
                        });
                builder.setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int arg1) {
                                d.cancel();

                            }
                        });
                builder.create().show();



                }

        });

    }


    public void saveFav (){

    }

    /**
     * Deletes the file with the given name in the Themes folder. It is called from both the
     * swipe-remove listener and the long-click dialog.
     */
    public void removeTheme (String name){



        File file = new File(Environment.getExternalStorageDirectory() + "/Floatify/Themes/" +
                name);

        file.delete();

    }

    /**
     * Looks up contacts whose name matches the filter and returns the _ID of the first row.
     * Returns an empty string when nothing matches.
     */
    public String fetchContactIdFromName(String name){
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,
                Uri.encode(name.toString().trim()));
        Cursor c = getContentResolver().query(uri, new String[]{ContactsContract.Contacts._ID},
                null, null, null);
        String id = "";
        if (c.moveToNext())
            id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
        c.close();
        return id;
    }

    /**
     * Walks every phone row of the contact and turns each row's type into a localized label. Types
     * other than home, mobile and work are labelled as other.
     */
    public String fetchTypeIdFromPhoneNumber (String phoneNumber, String contactId) {
        Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber.toString().trim()));

        Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{String.valueOf(contactId)}, null);
        String type="";

        while (c.moveToNext()) {
            String number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            int phoneType = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

            switch (phoneType) {
                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                    type = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(),
                            ContactsContract.CommonDataKinds.Phone.TYPE_HOME, "");
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                    type = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(),
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, "");
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                    type = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(),
                            ContactsContract.CommonDataKinds.Phone.TYPE_WORK, "");
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                    type = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(),
                            ContactsContract.CommonDataKinds.Phone.TYPE_OTHER, "");
                    break;
                default:
                    type = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(),
                            ContactsContract.CommonDataKinds.Phone.TYPE_OTHER, "");
                    break;
            }

            // Stops on an exact string match, so the returned label belongs to that number. With
            // no match, the label of the last row is returned, and an empty string when the
            // contact has no phone rows.
            if(phoneNumber.equals(number)) {
                break;
            }
        }
        c.close();
        return type;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Only request codes 1 to 4 clear the flag; any other result leaves isWaiting unchanged.
        if (requestCode == 1 || requestCode == 2 || requestCode == 3 || requestCode == 4)
            isWaiting = false;


    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fav_organize);
        listView = ((Sort_List)findViewById(R.id.listview));
        myPreference= PreferenceManager.getDefaultSharedPreferences(this);
        editor = myPreference.edit();
        isWaiting = false;

        mContext = this;
        // Creates the Themes folder up front so that restoreThemes has a directory to list.
        File f = new File(Environment.getExternalStorageDirectory() + "/Floatify/Themes");
        if (!f.exists())
            f.mkdirs();

        // Must run before a theme can be applied, because loadSharedPreferencesFromFile checks
        // every key against styleXml.
        initXml();


        listView.setDragEnabled(false);


        // Below API 21 the action bar is given the main colour and a transparent icon.
        if (SDK_NUMBER < Build.VERSION_CODES.LOLLIPOP) {
            getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));
            getActionBar().setIcon(android.R.color.transparent);
        }


        updateAdapter();



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 0 is the id that onMenuItemClick checks for.
        menu.add(0, 0, 0, "Add")
                .setIcon(android.R.drawable.ic_menu_add)
                .setOnMenuItemClickListener(this)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 0:

                // When the boolean preference keyed "100" is false and two or more themes already
                // exist, the upgrade dialog is shown instead of the name prompt. For example, with
                // two saved themes and the flag false, showDlg runs; with one saved theme, the
                // prompt appears.
                if (!myPreference.getBoolean(String.valueOf(100), false) && packageName.size() >= 2){
                    showDlg();
                }else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(ThemeOrganize.this);
                    builder.setMessage(getText(R.string.pref_mytheme_save));

                    final EditText input = new EditText(ThemeOrganize.this);
                    builder.setView(input);


                    // Set up the buttons
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The typed text becomes the file name unchanged; a name that would
                            // leave the Themes folder is refused when saving.
                            String m_Text = input.getText().toString();
                            packageName.add(0, m_Text);

                            saveSharedPreferencesToFile(m_Text);
                            // Rebuilds the list from the folder, so the newly written file appears
                            // in it.
                            updateAdapter();

                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    final AlertDialog alertDialog = builder.create();

                    alertDialog.setCanceledOnTouchOutside(true);

                    alertDialog.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
                    // Opens the soft keyboard together with the dialog so the name can be typed at
                    // once.
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                    alertDialog.show();

                }
                break;

            default:
                break;
        }

        // Returns false in every case, including after handling item 0.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        saveFav();
        // Leaving the screen while isWaiting is false sets result code 1 and finishes the
        // activity, so it is not kept in the back stack.
        if (!isWaiting) {
            setResult(1, null);
            finish();
        }
    }






    /**
     * Positive action of the dialog in showDlg; it hands the activity to Helper.goPro and then
     * closes the dialog.
     */
    final class OkOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Helper.goPro(ThemeOrganize.this);
            dialog.dismiss();
        }

    }

    final class CancelOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

    }

    /**
     * Lists the preference keys a theme controls: text styles, colours with their _int companions,
     * opacities, animations, spacing and icon settings. Add a key here for a new style setting to
     * travel with themes.
     */
    public void initXml (){

        styleXml = new ArrayList<String>();
        styleXml.add ("prefListPresetGd");
        styleXml.add ("prefNLayout");
        styleXml.add ("prefNRevLayout");

        styleXml.add ("prefTitleColGd");
        styleXml.add ("prefTitleColGd_int");
        styleXml.add ("prefListTitleLightGd");
        styleXml.add ("prefListTitleBoldGd");
        styleXml.add ("prefListTitleItalicGd");
        styleXml.add ("seekTitleSizeGd");

        styleXml.add ("prefLabelColGd");
        styleXml.add ("prefLabelColGd_int");
        styleXml.add ("prefListTextLightGd");
        styleXml.add ("prefListBoldGd");
        styleXml.add ("prefListItalicGd");
        styleXml.add ("seekLabelSizeGd");

        styleXml.add ("prefTitleHighlight");
        styleXml.add ("seekLabelTextOpGd");

        styleXml.add ("prefQuickBg");
        styleXml.add ("prefQuickSendBg");

        styleXml.add ("prefActionBgCol");
        styleXml.add ("prefActionBgCol_int");
        styleXml.add ("prefActionDivideCol");
        styleXml.add ("prefActionCol");
        styleXml.add ("seekActionBgOp");

        styleXml.add ("prefListBackGd");
        styleXml.add ("prefListBackGd_int");
        styleXml.add ("seekPanelOpGd");
        styleXml.add ("prefPanelAnimGd");
        styleXml.add ("prefPanelAnimGdLock");
        styleXml.add ("seekSpeedGd");
        styleXml.add ("seekSpeedCloseGd");
        styleXml.add ("prefScrollBarGd");

        styleXml.add ("prefListOrderGd");


        styleXml.add ("prefLabelBgColGd");
        styleXml.add ("prefLabelBgColGd_int");
        styleXml.add ("seekLabelBgOpGd");
        styleXml.add ("prefLabelBgRadius");
        styleXml.add ("seekPaddingGd");
        styleXml.add ("seekSpacingGd");

        styleXml.add ("prefLabelBgLeftColGd");
        styleXml.add ("prefLabelBgLeftColGd_int");

        styleXml.add ("prefDividerCol");
        styleXml.add ("prefDividerCol_int");
        styleXml.add ("prefListAnimGd");
        styleXml.add ("seekSpeedItem");
        styleXml.add ("prefContactPic");
        styleXml.add ("prefContactShape");

        styleXml.add ("prefIconPack");
        styleXml.add ("prefIcoSmall");
        styleXml.add ("prefIconSizeGd");
        styleXml.add ("prefIconBgGd");
        styleXml.add ("prefColorizeIcon");
        styleXml.add ("seekIconBgOpGd");
        styleXml.add ("prefIconBgSizeGd");

    }

    /**
     * Renders each theme name as a row. The currently applied theme is marked with an icon
     * background.
     */
    private class AppsAdapter extends ArrayAdapter<String>
    {
        Context mycontext;

        private final LayoutInflater mInfaltor;

        public AppsAdapter(Context context, int resource, ArrayList <String>ApInf)
        {
            super(context, resource,ApInf);

            mInfaltor = LayoutInflater.from(context);
            mycontext = context;
        }

        /**
         * Ids are positions, which shift after a removal, so they are reported as unstable.
         */
        public boolean hasStableIds() {
            return false;
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            // ai is not read afterwards; the title comes from packageName, which is the same list
            // as the adapter's items.
            final String ai = getItem(position);
            if(v == null)
            {
                // Inflates a new row only when there is no recycled view; otherwise the old view
                // is reused and all of its fields are set again below.
                v = mInfaltor.inflate(R.layout.fav_orga_item, parent, false);
            }

            CharSequence title = packageName.get(position).toString();
            TextView tvTitle = (TextView) v.findViewById(R.id.title);
            ImageView appIcon = (ImageView) v.findViewById(R.id.sort_item);
            tvTitle.setText(title);


            // mark the theme that is currently applied
            if (title.equals(myPreference.getString("prefMyTheme", "")))
                appIcon.setBackgroundResource(R.drawable.send_big_gr);

            else
                appIcon.setBackgroundResource(R.drawable.trans);

            v.setTag(null);

            return v;
        }
    }




    /**
     * Holds one Drawable, which is read and replaced through the getter and setter.
     */
    public class SidebarItem {

        private Drawable imageId;


        public SidebarItem(Drawable ii) {

            imageId = ii;

        }

        public Drawable getImageId() {
            return imageId;
        }

        public void setImageId(Drawable imageId) {
            this.imageId = imageId;
        }
    }

}
