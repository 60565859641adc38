/*
 * Shows a settings screen as a ListView whose rows come from a fixed array of StringInfo entries,
 * each pairing a string resource with a display mode. onCreate sets the layout, init wires the
 * caption's back button and title, and findViews attaches a SettingAdapter fed with that array.
 * The adapter maps each mode to one of three row view types, inflates or reuses a row through its
 * holder, and binds text; the language row also shows the stored language choice as subtext.
 * Tapping that row opens ActSettingLanguage for a result, and an OK result makes the adapter
 * rebind so the subtext shows the new value.
 */
package com.lorsalix.cleanmaster.Act.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.lorsalix.cleanmaster.ActivityEx;
import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.R;
import com.lorsalix.cleanmaster.Setting;

public class ActSettings extends ActivityEx {

    /**
     * Request code passed when opening the language screen.
     */
    private static final int REQUEST_LANGUAGE   = 0;

	/**
	 * BaseAdapter requires getItemViewType to return values from 0 up to getViewTypeCount minus
	 * one, so these ids must stay 0, 1 and 2 while HOLDER_TYPE_IDS holds three entries.
	 */
	private final int TYPE_GENERAL = 0;
	private final int TYPE_TXT = 1;
	private final int TYPE_SWITCH =2;
	private final int[] HOLDER_TYPE_IDS = {TYPE_GENERAL,TYPE_TXT,TYPE_SWITCH};

	/**
	 * The string resource doubles as the row's identity: both the subtext lookup and the click
	 * handler switch on stringRes.
	 */
	public class StringInfo
	{
		int stringRes;
		SETTINGS_ITEM_MODE mode;
		public StringInfo(int stringRes,SETTINGS_ITEM_MODE mode)
		{
			this.stringRes = stringRes;
			this.mode = mode;
		}
	}
	
	/**
	 * The mode picks the row's view type and whether its subtext is shown; LABEL rows act as
	 * section headers.
	 */
	public enum SETTINGS_ITEM_MODE
	{
		LABEL,
		TXT_PRIMARY_ONLY,
		TXT_PRIMARY_SUB,
		SWITCH_PRIMARY_ONLY,
		SWITCH_PRIMARY_SUB
	}
	
	/**
	 * Array order is list order, so a LABEL entry heads the rows that follow it.
	 */
	private final StringInfo[] SETTINGS_STR_INFOS = {
			//general
			new StringInfo(R.string.setting_label_general, SETTINGS_ITEM_MODE.LABEL), 
			new StringInfo(R.string.settings_language, SETTINGS_ITEM_MODE.TXT_PRIMARY_SUB), 
	};

	/**
	 * Must run after setContentView, since it looks up the list in the inflated layout.
	 */
	private void findViews() {
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setDividerHeight(0);
		SettingAdapter adapter = new SettingAdapter();
		adapter.setDatas(SETTINGS_STR_INFOS);
		listView.setAdapter(adapter);
	}

	private void init() {
		findViewById(R.id.caption).findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppMain.getInstance().getStat().counter("UI.Click.ActSettings.Back");
				finish();
			}
		});

		TextView tv = (TextView)findViewById(R.id.caption).findViewById(R.id.indexTxt);
		tv.setText(getResources().getString(R.string.drawer_action_settings));
	}

	public class SettingAdapter extends BaseAdapter {     
		StringInfo[] infos;
		LayoutInflater inflater; 

		class GeneralHolder{
			TextView primaryTxt;
		}

		class SwitchHolder{
			TextView primaryTxt;
			TextView subTxt;
			Switch switchBtn;
		}

		class TxtHolder{
			TextView primaryTxt;
			TextView subTxt;
		}

		public SettingAdapter(){
			inflater = LayoutInflater.from(ActSettings.this);
		}

		@Override
		public int getCount() {
			return infos.length;
		}

		@Override
		public Object getItem(int position) {
			return infos[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Example: a TXT_PRIMARY_SUB entry falls into the TXT cases and yields TYPE_TXT, which is
		 * 1.
		 */
		@Override
		public int getItemViewType(int position) {

			int type = TYPE_GENERAL;
			switch(infos[position].mode){
			case LABEL :
				type = TYPE_GENERAL;break;
			case SWITCH_PRIMARY_ONLY :
			case SWITCH_PRIMARY_SUB :
				type = TYPE_SWITCH;break;
			case TXT_PRIMARY_ONLY :
			case TXT_PRIMARY_SUB :
				type = TYPE_TXT;break;
			}
			return type;
		}

		/**
		 * Works in three stages: get a view and its holder, bind text and visibility, then attach
		 * a click listener. Because getItemViewType and getViewTypeCount agree, the ListView only
		 * hands back a convertView of the same type, so casting its tag to that type's holder
		 * matches.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);

			GeneralHolder generalHolder = null;
			SwitchHolder switchHolder = null;
			TxtHolder txtHolder = null;
			View view = null;
			if(convertView == null){
				switch(type){
				case TYPE_GENERAL:
					view = inflater.inflate(R.layout.item_simple_txt_48dp, parent,false);
					generalHolder = new GeneralHolder();
					generalHolder.primaryTxt = (TextView) view.findViewById(R.id.text1);
					view.setTag(generalHolder);
					// Header rows are disabled so they take no focus and fire no clicks.
					view.setFocusable(false);
					view.setEnabled(false);
					view.setFocusableInTouchMode(false);
					break;
				case TYPE_SWITCH:
					view = inflater.inflate(R.layout.item_settings_switch, parent,false);
					switchHolder = new SwitchHolder();
					switchHolder.primaryTxt = (TextView) view.findViewById(R.id.primaryTxt);
					switchHolder.subTxt = (TextView) view.findViewById(R.id.subTxt);
					switchHolder.switchBtn = (Switch) view.findViewById(R.id.switchBtn);
					view.setTag(switchHolder);
					break;
				case TYPE_TXT:
					view = inflater.inflate(R.layout.item_settings_txt, parent,false);
					txtHolder = new TxtHolder();
					txtHolder.primaryTxt = (TextView) view.findViewById(R.id.primaryTxt);
					txtHolder.subTxt = (TextView) view.findViewById(R.id.subTxt);
					view.setTag(txtHolder);
					break;
				}
			}else{
				switch(type){
				case TYPE_GENERAL:
					generalHolder = (GeneralHolder) convertView.getTag();
					view = convertView;
					break;
				case TYPE_SWITCH:
					switchHolder = (SwitchHolder) convertView.getTag();
					view = convertView;
					break;
				case TYPE_TXT:
					txtHolder = (TxtHolder) convertView.getTag();
					view = convertView;
					break;
				}
			}

			switch(type){
			case TYPE_GENERAL:
				generalHolder.primaryTxt.setTextColor(getResources().getColor(R.color.text_secondary));
				generalHolder.primaryTxt.setText(getResources().getString(infos[position].stringRes));
				break;
			case TYPE_SWITCH:
				switchHolder.primaryTxt.setText(getResources().getString(infos[position].stringRes));
				// Visibility is set in both branches because a recycled row may carry the previous
				// row's setting.
				if(infos[position].mode == SETTINGS_ITEM_MODE.SWITCH_PRIMARY_ONLY){
					switchHolder.subTxt.setVisibility(View.GONE);
				}else{
					switchHolder.subTxt.setVisibility(View.VISIBLE);
				}
				break;
			case TYPE_TXT:
				txtHolder.primaryTxt.setText(getResources().getString(infos[position].stringRes));
				if(infos[position].mode == SETTINGS_ITEM_MODE.TXT_PRIMARY_ONLY){
					txtHolder.subTxt.setVisibility(View.GONE);
				}else{
					txtHolder.subTxt.setVisibility(View.VISIBLE);
					// Only the language row has subtext content; it reads the "Language" setting,
					// defaulting to "system", and maps zh, en and system to their labels, while
					// any other stored value sets no text.
					switch(infos[position].stringRes)
					{
					case R.string.settings_language:
						switch(Setting.getInstance().getString("Language", "system"))
						{
						case "zh":
							txtHolder.subTxt.setText(R.string.setting_language_zh);
							break;
						case "en":
							txtHolder.subTxt.setText(R.string.setting_language_en);
							break;
						case "system":
							txtHolder.subTxt.setText(R.string.setting_language_system);
							break;
						}
						break;
					}
				}
				break;
			}

			assert(view != null);
			// A new listener is attached on every bind so it captures this row's position; only
			// the language case acts, the other cases end with nothing done.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (infos[position].stringRes) {
					case R.string.settings_auto_cleaning_results:
						break;
					case R.string.settings_language:
						// Launched for a result so that onActivityResult can refresh the language
						// subtext.
						startActivityForResult(new Intent(ActSettings.this, ActSettingLanguage.class), REQUEST_LANGUAGE);
						AppMain.getInstance().getStat().counter("UI.Click.ActSettings.Language");
						break;
					case R.string.settings_boost_widget:
						break;
					case R.string.settings_kill_app_at_screen_off:
						break;
					case R.string.settings_enable_boost_charge:
						break;
					case R.string.settings_app_ignore_list:
						break;
					case R.string.settings_photo_recycle_bin:
						break;
					case R.string.settings_junk_custom_path:
						break;
					case R.string.settings_junk_ignore_list:
						break;
					case R.string.settings_theme_style:
						break;
					case R.string.settings_label_junk_clean:
					case R.string.settings_label_memory_boost:
						break;
					case R.string.setting_label_general:
						return;
					}
				}
			});
			return view;
		}

		@Override
		public int getViewTypeCount() {
			// Three view types, one for each holder class.
			return HOLDER_TYPE_IDS.length;
		}

		/**
		 * Stores the array as given and asks the list to redraw from it.
		 */
		public void setDatas(StringInfo[] infos){
			this.infos = infos;
			notifyDataSetChanged();
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked; rebinding reruns getView, which rereads the stored
		// language for the subtext.
		if( resultCode == RESULT_OK )
		{
			((SettingAdapter)((ListView) findViewById(R.id.listView)).getAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The layout must be set first, because init and findViews both look up views inside it.
		setContentView(R.layout.act_settings);
		init();
		findViews();
	}

}
