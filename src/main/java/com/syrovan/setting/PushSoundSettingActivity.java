/*
 * Shows the push sound names as a list with a mark on the chosen one. The adapter reads the names
 * and the selected index straight from the PushSoundManager singleton. As the click listener, it
 * hands a tapped position to selectOne, which saves and plays that sound, then redraws the list so
 * the mark moves.
 */
package com.syrovan.setting;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrovan.utility.HMActivity;
import com.witeyes.client.R;

public class PushSoundSettingActivity extends HMActivity {

	ListView lvPushSound;
	Resources resource = null;
	String pkgName = null;
	private SoundAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.push_music_setting_activity);
		super.onCreate(savedInstanceState);
		resource = this.getResources();
		pkgName = this.getPackageName();
		lvPushSound=(ListView)findViewById(R.id.lv_push_sound);
		mAdapter=new SoundAdapter();
		lvPushSound.setOnItemClickListener(mAdapter);
		lvPushSound.setAdapter(mAdapter);
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
    }
	
	@Override
	public void onMessageHandled() {
	}

	/**
	 * Serves as both data source and click handler and keeps no state of its own, so the manager
	 * alone holds the list and the selection.
	 */
	private class SoundAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		@Override
		public int getCount() {
			return PushSoundManager.getInstance().getPushSoundList().length;
		}

		@Override
		public Object getItem(int position) {
			return PushSoundManager.getInstance().getPushSoundList()[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The redraw is needed because nothing else tells the list that the selected index
			// changed.
			PushSoundManager.getInstance().selectOne(position);
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(PushSoundSettingActivity.this, R.layout.push_sound_list_item, null);
				holder = new ViewHolder();
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				holder.ivCheck = (ImageView) convertView.findViewById(R.id.iv_check);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.tvName.setText(
					(String)getItem(position)
			);
			
			// Only the row whose position equals the stored index gets the pressed circle; e.g.
			// with index 2 selected, row 2 is marked and every other row is plain.
			holder.ivCheck.setBackgroundResource(
					PushSoundManager.getInstance().getSelectedPosition() == position ? R.drawable.setting_sound_circle_press : R.drawable.setting_sound_circle_nor
			);
			return convertView;
		}

		private class ViewHolder {
			TextView tvName;
			ImageView ivCheck;
		}
	}
}
