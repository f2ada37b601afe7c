/*
 * Lets the user edit a short ordered list of text entries, stored in the default shared
 * preferences under the key passed as the intent's title extra. setupList rebuilds the in-memory
 * list from the stored "|"-joined string and binds it to the sortable list view. The list view's
 * drop and remove listeners and its item clicks change that same list. saveItems writes the list
 * back, right after the add/edit dialog's OK and otherwise from onPause. The dialog and the remove
 * gesture are only enabled when a boolean preference under the key "100" is true; otherwise the
 * Add action shows an upgrade prompt. While proPending is false, a pause saves, sets result code 1
 * and finishes the screen.
 */
package com.talvovex.floatify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.talvovex.floatify.sort.Sort_Controller;
import com.talvovex.floatify.sort.Sort_List;

import java.util.ArrayList;

public class DirectOrganize extends Activity implements MenuItem.OnMenuItemClickListener {

    private static final int sdkVersion = Build.VERSION.SDK_INT;
    private Menu menu;
    /**
     * Wraps the very list object held in items, so changes made through either are seen by both; a
     * new one is built on every setupList.
     */
    OrganizeAdapter adapter;
    Sort_List listView;
    /**
     * The entries in display order. setupList replaces this object on each reload, so a reference
     * kept from before a reload points at a list that is no longer shown.
     */
    private ArrayList<String> items = null;
    String listTitle;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    String noneValueA = "none";
    String noneValueB = "none";
    String noneValueC = "none";
    /**
     * noneValueD is the default for a missing key; loadItems also treats a stored value equal to
     * it as an empty list.
     */
    String noneValueD = "none";
    /**
     * While false, onPause finishes the screen; onActivityResult sets it back to false for request
     * codes 1 to 4.
     */
    Boolean proPending = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fav_organize);

        listView = (Sort_List) findViewById(R.id.listview);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        proPending = false;
        // Set now as well: a back press finishes the screen before onPause runs.
        setResult(1, null);

        // the title extra is the preference key the list is stored under
        Intent intent = getIntent();
        listTitle = intent.getStringExtra(Intent.EXTRA_TITLE);

        // The action bar is coloured and its icon hidden only on API levels up to KITKAT_WATCH.
        if (sdkVersion<=Build.VERSION_CODES.KITKAT_WATCH) {
            if ((getActionBar() != null)) {
                getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));
                getActionBar().setIcon(android.R.color.transparent);
            }
        }

        setupList();

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.menu = menu;

        // Id 0 is what onMenuItemClick switches on. As the only item, it is also what
        // menu.getItem(0) returns in setupList and removeListener.
        menu.add(Menu.NONE, 0, 0, "Add")
                .setIcon(android.R.drawable.ic_menu_add)
                .setOnMenuItemClickListener(this)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                        MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // result is never changed, so false is returned even after the Add item has been handled.
        boolean result = false;

        switch (item.getItemId()) {
            case 0:
                showAddDialog("", 0); //open dialog with empty text
                break;
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving first stores drags and removals that have not been written yet, before the screen
        // finishes.
        saveItems();
        if (!proPending) {
            setResult(1, null);
            finish();
        }
    }

    /**
     * item is the current text of the entry at pos, or "" for a new entry, in which case pos is
     * ignored. Without the "100" preference nothing but the upgrade dialog is shown. A new entry
     * is accepted only while there are at most 4 entries, so the list reaches at most 5; editing
     * an existing entry has no size check. Example: with 5 entries, showAddDialog("", 0) does
     * nothing, while showAddDialog("b", 1) opens the editor.
     */
    private void showAddDialog(final String item, final int pos) {

        if (!prefs.getBoolean(String.valueOf(100), false)) {
            showProDialog();
        } else if (items.size() <= 4 || !item.equals("")) {

                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage("Add text:");

                final EditText editText = new EditText(this);
                editText.setText(item);
                // Puts the cursor after the existing text.
                editText.setSelection(editText.getText().length());
                alert.setView(editText);

                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        String value = editText.getText().toString();
                        if (!item.equals("")) {
                            items.set(pos, value);
                        } else {
                            items.add(value);
                        }
                        // Saves, then reloads from preferences through setupList, so an entry
                        // saved with empty text disappears from the view at once.
                        saveItems();
                        setupList();
                    }
                });

                alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //no action needed
                    }
                });

                // The dialog is dismissed by a touch outside it and is shown at the top of the
                // screen with the soft keyboard open.
                final AlertDialog dialog = alert.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
                dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.getWindow().setGravity(Gravity.TOP);
                dialog.show();

        }
    }

    private Sort_List.DropListener dropListener = new Sort_List.DropListener() {
        @Override
        public void drop(int from, int to) {
            // Moves the entry with remove-then-insert on items, the ArrayAdapter's backing list;
            // removing by position leaves an equal entry elsewhere in place.
            if (from != to) {
                String item = adapter.getItem(from);

                // Example: items ["a","b","c"], drop(0, 2). Removing index 0 gives ["b","c"], and
                // inserting "a" at 2 gives ["b","c","a"]. Only insert goes through the adapter and
                // notifies the list view.
                items.remove(from);
                adapter.insert(item, to);
            }
        }
    };

    /**
     * Removes through the adapter so the view refreshes; the change reaches preferences only at
     * the next save. The Add action is then hidden while more than 4 entries remain, and shown
     * otherwise.
     */
    private Sort_List.RemoveListener removeListener = new Sort_List.RemoveListener() {
        @Override
        public void remove(int which) {
            adapter.remove(adapter.getItem(which));
            if (items.size() > 4 && menu != null) {
                menu.getItem(0).setVisible(false);
            } else {
                if (menu != null) menu.getItem(0).setVisible(true);
            }
        }
    };


    /**
     * Builds a new items list and a new adapter from the stored string on every call, which is how
     * edits made in the dialog are reloaded. Clearing the old adapter empties the previous list
     * object, not the new items.
     */
    private void setupList() {
        items = new ArrayList<>();
        loadItems();
        if (adapter != null) {
            adapter.clear();
        }
        adapter = new OrganizeAdapter(this, R.layout.fav_orga_item, items);

        listView.setAdapter(adapter);
        listView.setDropListener(dropListener);
        listView.setRemoveListener(removeListener);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int which, long id) {

                // Passes the entry's text and position, so showAddDialog takes the edit path;
                // entries from loadItems are never empty.
                showAddDialog(items.get(which).toString(), which);

            }
        });

        Sort_Controller controller = new Sort_Controller(listView);
        controller.setDragHandleId(R.id.sort_item);
        // The remove gesture is turned on only when the "100" preference is true; drag sorting is
        // enabled either way.
        if (!prefs.getBoolean(String.valueOf(100), false)) {
            controller.setRemoveEnabled(false);
        } else {
            controller.setRemoveEnabled(true);
        }
        controller.setSortEnabled(true);
        controller.setDragInitMode(Sort_Controller.ON_DRAG);

        listView.setFloatViewManager(controller);
        listView.setOnTouchListener(controller);
        listView.setDragEnabled(true);

        // When this runs from onCreate, menu is still null, because onCreateOptionsMenu has not
        // run yet, and visibility is left alone. With 5 entries the Add action is hidden, matching
        // the limit in showAddDialog.
        if (items.size() > 4 && menu != null) {
            menu.getItem(0).setVisible(false);
        } else {
            if (menu != null) menu.getItem(0).setVisible(true);
        }

    }

    /**
     * Appends the "|"-separated parts of the stored string to the fresh items list. The delimiter
     * is escaped because split takes a regular expression. A missing key, or a stored "none",
     * leaves the list empty. Reading stops at the first empty part: "a||b" splits to ["a","","b"]
     * and yields only ["a"], and a stored "" yields nothing.
     */
    private void loadItems() {
        String delims = "\\|";

        String fav = prefs.getString(listTitle, noneValueD);

        if (fav.equals(noneValueD)) {
            return;
        } else {
            String favorites[] = fav.split(delims);
            for( String word : favorites ) {
                if (word.equals("")) {
                    return;
                } else {
                    items.add(word);
                }
            }
        }

    }

    public void saveItems() {
        StringBuilder appList = new StringBuilder("");
        for(int i=0; i<items.size(); i++) {
            // The separator goes only between entries: ["a","b"] becomes "a|b", and an empty list
            // is stored as "". An entry whose text was cleared is left out, as loading stops at it.
            if (items.get(i).equals("")) continue;
            if (appList.length() > 0) appList.append("|");
            appList.append(items.get(i));
        }

        // commit writes synchronously, so the setupList that follows in the dialog's OK handler
        // reads the new value.
        prefsEditor.putString(listTitle, appList.toString());
        prefsEditor.commit();

    }

    /**
     * Renders each entry with the fav_orga_item layout, taking its text from the shared items
     * list.
     */
    private class OrganizeAdapter extends ArrayAdapter<String> {

        private final LayoutInflater inflater;
        Context context;

        public OrganizeAdapter(Context context, int textViewResourceId,
                                ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        /**
         * Ids are positions, which change when rows are dragged, so they are not stable.
         */
        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final String item = getItem(position);
            final View row;

            if (convertView == null) {
                // only inflate the view if it's null
                row = inflater.inflate(R.layout.fav_orga_item, parent, false);
            } else {
                row = convertView;
            }

            final TextView titleLbl = (TextView) row.findViewById(R.id.title);
            // items is the adapter's own backing list, so this is the same text getItem(position)
            // returned.
            titleLbl.setText(items.get(position).toString());

            row.setTag(null);

            return row;
        }

    }

    final class ProButtonListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            ProUpgrade.openProStorePage(DirectOrganize.this);
            dialog.dismiss();
        }
    }

    final class DismissListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * A prompt that can't be cancelled: its positive button hands this activity to
     * ProUpgrade.openProStorePage, and OK only dismisses.
     */
    private void showProDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.d_info));
        builder.setMessage(getString(R.string.pro));
        ProButtonListener proButtonListener = new ProButtonListener();
        builder.setPositiveButton(getString(R.string.d_pro), proButtonListener);
        builder.setNegativeButton(android.R.string.ok, new DismissListener());
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any of request codes 1 to 4 clears proPending, so the next onPause finishes the screen
        // again.
        if (requestCode == 1 || requestCode == 2 || requestCode == 3 || requestCode == 4) {

            proPending = false;

        }
    }
}
