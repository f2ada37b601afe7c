/*
 * Lets the user edit a short ordered list of text entries, kept in default shared preferences as
 * one "|"-joined string under "prefLockscreenActionOrder". updateAdapter reloads directName from
 * that string through restore and binds it to a drag-sort list. Dragging reorders, swiping
 * removes, tapping edits, and the Add menu item appends. Edits and adds call saveFav and then
 * updateAdapter, and onPause saves again. A boolean preference keyed by the string form of 100
 * gates the feature: when it is false, adding or editing shows showDlg instead, and removal is
 * turned off.
 */
package com.talvovex.floatify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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

public class ActionOrganize extends Activity implements MenuItem.OnMenuItemClickListener {
	
	private final static int SDK_NUMBER = Build.VERSION.SDK_INT;

	/**
	 * Drag-sort list view that holds adapter; updateAdapter wires its drop and remove listeners
	 * and its controller.
	 */
	Sort_List listView;
	
	SharedPreferences myPreference;
	SharedPreferences.Editor editor;
	/**
	 * Backing list for adapter, replaced with a fresh list on every updateAdapter call.
	 */
	private ArrayList<String> directName = null;
	
	String appsFav1= "none";
	String appsFav2= "none";
	String appsFav3= "none";
	String appsFav4= "none";

	AppsAdapter adapter;
	private Menu menu;
	
	/**
	 * When true, onPause saves but does not finish the activity; onActivityResult clears it for
	 * request codes 1 to 4.
	 */
	Boolean isWaiting = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_fav_organize);
		listView= (Sort_List) findViewById(R.id.listview);
		myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		editor = myPreference.edit();
		isWaiting=false;
		// Set now as well: a back press finishes the screen before onPause runs.
		setResult(RESULT_FIRST_USER, null);
		
		// Below Lollipop the action bar gets the app colour and a transparent icon in place of the
		// default styling.
		if(SDK_NUMBER < Build.VERSION_CODES.LOLLIPOP && getActionBar()!=null) {
			getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));	
			getActionBar().setIcon(android.R.color.transparent);
		}
		updateAdapter();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		this.menu = menu;
		// Item id 0 is the Add action; updateAdapter and onRemove show or hide it through
		// menu.getItem(0).
		menu.add(0, 0, 0, "Add").setIcon(android.R.drawable.ic_menu_add).setOnMenuItemClickListener(this).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onMenuItemClick(MenuItem menu) {
		int aid=menu.getItemId();
		switch (aid){  
		case 0:
			showTextInput("", 0);
			break;
		}

		// Returning false leaves the click unconsumed, so normal menu handling still runs.
		return false;
	}
	@Override
	public void onPause() {
		super.onPause();
		saveFav();
		// The screen is closed whenever it loses focus, unless it is waiting on a launched
		// activity.
		if(!isWaiting){
			setResult(RESULT_FIRST_USER);        
			finish();
		}
	}
	
	/**
	 * An empty text means add a new entry; a non-empty text means replace the entry at position.
	 * Adding is refused once the list has more than 4 entries, so this path grows it to at most 5.
	 */
	private void showTextInput(final String text, final int position){
		final int x=100;
		if(!myPreference.getBoolean(String.valueOf(x), false))
			showDlg();
		
		else if(!(directName.size()>4 && text.equals(""))) {

			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setMessage("Add text:");

			final EditText input = new EditText(this);
			input.setText(text);
			input.setSelection(input.getText().length());
			alert.setView(input);

			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String value= input.getText().toString();
					if(!text.equals("")){
						// Clearing the text stores "" here, and saveFav then drops that entry.
						directName.set(position, value);
					} else {
						directName.add(value);
					}
					saveFav();
					updateAdapter();
				}
			});

			alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			});

			AlertDialog dialog = alert.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			dialog.getWindow().setGravity(Gravity.TOP);

			dialog.show();
		}
	}

	public void actionAdd() {
		
		// The first choice is offered only while no entry equals "a", so the indexes shift. With
		// "a" present the items are [b, c, d], and index 0 is "b".
		final ArrayList<String> actions = new ArrayList<>();
		
		if(!directName.contains("a"))
			actions.add("a");
		actions.add("b");
		actions.add("c");actions.add("d");
		
		
		if(actions.size()<1) return;
		final String[] items = actions.toArray(new String[actions.size()]);
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Type");
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});

		builder.setItems(items, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {
				// Only the first two positions append an entry; other choices just save, rebuild
				// and dismiss.
				if(item==0) {
					directName.add("dfgfd");
				} else if(item==1) {
					directName.add("dfgfd");
				}
				saveFav();
				updateAdapter();
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();

		alert.show();

	}

	private void updateAdapter(){
		
		// A fresh list is filled from the stored string, so the view always shows what saveFav
		// wrote, with empty entries dropped and "|" splits applied.
		directName =  new ArrayList<>();
		
		
		restore();
			if(adapter != null)
			adapter.clear();
			
			adapter = new AppsAdapter(
					ActionOrganize.this,R.layout.fav_orga_item,  directName);
			listView.setAdapter(adapter);
			listView.setDropListener(onDrop);
			listView.setRemoveListener(onRemove);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					showTextInput(directName.get(position).toString(), position);

				}
			});

			Sort_Controller controller = new Sort_Controller(listView);
			controller.setDragHandleId(R.id.sort_item);
			
			// Same preference gate as showTextInput: without it, swipe-to-remove is disabled while
			// dragging still works.
			final int x=100;
			if(!myPreference.getBoolean(String.valueOf(x), false))
				controller.setRemoveEnabled(false);
			else
				controller.setRemoveEnabled(true);
			controller.setSortEnabled(true);
			controller.setDragInitMode(Sort_Controller.ON_DRAG);
			
			listView.setFloatViewManager(controller);
			listView.setOnTouchListener(controller);
			listView.setDragEnabled(true);
			
			// More than 4 entries hides Add; menu is null when this runs before the options menu
			// exists.
			if(directName.size()>4 && menu!=null){ 
				menu.getItem(0).setVisible(false);
			} else if(menu!=null)
				menu.getItem(0).setVisible(true);
	}

	private Sort_List.DropListener onDrop =
			new Sort_List.DropListener() {

		@Override
		public void drop(int from, int to) {
			if (from != to) {
				String item = adapter.getItem(from);
				directName.remove(from);
				adapter.insert(item, to);	
			}			
		}
	};

	private Sort_List.RemoveListener onRemove = 
			new Sort_List.RemoveListener() {
		@Override
		public void remove(int which) {
			// Removing through the adapter also removes from directName, so the size check below
			// sees the new count.
			adapter.remove(adapter.getItem(which));
			if(directName.size()>4 && menu!=null){
				menu.getItem(0).setVisible(false);
			}
			else if(menu!=null)
				menu.getItem(0).setVisible(true);
		}

	};

	private class AppsAdapter extends ArrayAdapter<String> {

		private final LayoutInflater mInfaltor;
		Context mycontext;

		public AppsAdapter(Context context, int resourceId,
				ArrayList<String> usersList) {
			super(context, resourceId, usersList);
			mInfaltor = LayoutInflater.from(context);
			mycontext=context;
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, and positions change on every drag, hence no stable ids.
			return position;
		}

		// wird automatisch aufgerufen!
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final String item = getItem(position);

			// Recycled rows are reused and only inflated when none is passed in.
			if (convertView == null) {
				convertView = mInfaltor.inflate(R.layout.fav_orga_item, parent, false);
			}

			convertView.setTag(null);

			TextView title= (TextView) convertView.findViewById(R.id.title);
			title.setText(directName.get(position).toString());
			
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

	}

	public class SidebarItem {

		/**
		 * Holds one drawable with a getter and a setter.
		 */
		private Drawable imageId;

		public SidebarItem(Drawable images) {
			imageId = images;
		}

		public Drawable getImageId() {
			return imageId;
		}

		public void setImageId(Drawable imageId) {
			this.imageId = imageId;
		}
	}

	public void setFav(String uri) {
	}

	public void saveFav(){
		// Items are joined with "|" and split back on it in restore, so a value containing "|"
		// comes back as two items; ["x","y"] is stored as "x|y". An item whose text was cleared
		// is left out, as restore stops at it.
		StringBuilder string = new StringBuilder("");
		for (int i = 0; i < directName.size(); i++) {
		  if (directName.get(i).equals("")) continue;
		  if (string.length() > 0) string.append("|");
		  string.append(directName.get(i));
		}
		this.editor.putString("prefLockscreenActionOrder", string.toString());

		editor.commit();
		
	}

	private void restore(){

		// "none" is the default when nothing has been saved and means an empty list.
		String list= myPreference.getString("prefLockscreenActionOrder", "none");
		if(!list.equals("none")){
			
			for(String flat : list.split("\\|") ) {
				// Reading stops at the first empty piece, so later pieces are not loaded.
				if(flat.equals("")) return;
				directName.add(flat);
			}
		}
	}

	

	private void showDlg(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable: it closes only through one of its two buttons.
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.d_info));
		builder.setMessage(getString(R.string.pro));
		// The positive button calls Helper.goPro and the negative one only dismisses.
		builder.setPositiveButton(getString(R.string.d_pro), new OkOnClickListener());
		builder.setNegativeButton(android.R.string.ok, new CancelOnClickListener());
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) { 
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		if(requestCode==1 || requestCode==2 || requestCode==3 || requestCode==4)
			isWaiting=false;
	}

	final class OkOnClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			Helper.goPro(ActionOrganize.this);
			dialog.dismiss();
		}
	}
	final class CancelOnClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}
}
