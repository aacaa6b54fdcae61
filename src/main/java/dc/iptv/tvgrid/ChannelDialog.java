/*
 * Shows a full-screen picker with a list of channel groups beside a grid of channels. The grid is
 * filtered by the group saved under selected_category in the channel_app_prefs preferences, where
 * an empty value means all channels. newInstance stores the shared channel map and collects its
 * distinct groups, onStart loads the saved group, and after the first layout pass setupGroups and
 * setupGrid build both adapters. Picking a group saves it, rebuilds filteredChannelMap and
 * recomputes which cell marks the current channel. Picking a cell reports that channel's 1-based
 * position in the full map to the listener and closes the dialog.
 */
package dc.iptv.tvgrid;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dc.iptv.R;
import dc.iptv.extendables.AppDialogFragment;
import dc.iptv.network.NetRequests;
import dc.iptv.utils.IconMaker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChannelDialog extends AppDialogFragment{

	Map<String, ChannelCollection.ChannelItem> channelMap = new LinkedHashMap<String, ChannelCollection.ChannelItem>();
	/**
	 * Subset of channelMap for the selected group, in the same order; grid positions index into
	 * this map.
	 */
	Map<String, ChannelCollection.ChannelItem> filteredChannelMap = new LinkedHashMap<String, ChannelCollection.ChannelItem>();
	/**
	 * Distinct group names in order of first appearance. After setupGroups, index 0 holds the
	 * all-channels label, so list row i maps to channelGroups.get(i).
	 */
	List<String> channelGroups = new ArrayList<String>();
	/**
	 * 1-based number of the current channel in the full map; 0 or a value past the size marks
	 * none.
	 */
	int currentChannel = 0;
	/**
	 * Index of the current channel within filteredChannelMap, or -1 when the filtered view does
	 * not contain it.
	 */
	int selectedFilteredChannel = 0;
	String currentChannelName = "";
	String TAG = "CDIALOG";
	/**
	 * An empty value means no group filter.
	 */
	String selectedCategory = "";
	IconMaker iconMaker;
	ChannelDialog.ChannelGridAdapter channelGridAdapter;
	ChannelDialog.ChannelGroupAdapter channelGroupAdapter;
	View mainView;
	ChannelCollection.ChannelChangedListener channelChangedListener;

	public static ChannelDialog newInstance(Map<String, ChannelCollection.ChannelItem> channelMap, ChannelCollection.ChannelChangedListener channelChangedListener, int currentChannel) {
		ChannelDialog dFragment = new ChannelDialog();
		dFragment.setChannelMap(channelMap);
		dFragment.setChannelChangedListener(channelChangedListener);
		dFragment.setCurrentChannel(currentChannel);
		return dFragment;
	}

	public Map<String, ChannelCollection.ChannelItem> getChannelMap() {
		return channelMap;
	}

	public void setChannelMap(Map<String, ChannelCollection.ChannelItem> channelMap) {
		// A null argument becomes an empty map; any other map is kept by reference, so later
		// changes to it show here.
		this.channelMap = channelMap == null ? new LinkedHashMap<String, ChannelCollection.ChannelItem>() : channelMap;
		getGroups();
	}

	/**
	 * Collect channel groups
	 */
	private void getGroups() {
		// The contains check keeps each group once. The list is not cleared, so new groups are
		// appended after any gathered before.
		Iterator<Map.Entry<String, ChannelCollection.ChannelItem>> it = channelMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, ChannelCollection.ChannelItem> pair = it.next();
			List<String> cg = pair.getValue().groups;
			for (int i = 0; i < cg.size(); i++) {
				if (!channelGroups.contains(cg.get(i))) {
					channelGroups.add(cg.get(i));
				}
			}

		}
	}


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		iconMaker = new IconMaker(getActivity());
		setStyle(STYLE_NORMAL, R.style.ChannelDialog);


	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.channel_dialog, null);

		// Setup waits for the first global layout pass, and the listener removes itself first so
		// the setup runs only once.
		mainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mainView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				setupGroups();
				setupGrid();
			}
		});
		return mainView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// selectedCategory must be loaded before setupGroups and setupGrid read it.
		getGroupSelection();
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void getGroupSelection() {
		selectedCategory = getActivity().getSharedPreferences("channel_app_prefs", Context.MODE_PRIVATE).getString("selected_category", "");
	}

	private void getSelectedChannelName() {
		int i = 0;
		String title = "";
		// currentChannel is treated as 1-based here, so index currentChannel - 1 is matched.
		if (currentChannel > 0 && currentChannel <= channelMap.size()) {
			Iterator<Map.Entry<String, ChannelCollection.ChannelItem>> it = channelMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, ChannelCollection.ChannelItem> pair = it.next();
				if (i == currentChannel - 1) {
					title = pair.getKey();
					break;
				}
				i++;
			}
		}

		// Example: currentChannel 3 names the third channel, and if it is the second entry of the
		// filtered map, selectedFilteredChannel becomes 1. If it is filtered out, the value is -1
		// and no cell is highlighted.
		if (!title.isEmpty() && filteredChannelMap.containsKey(title)) {
			i = 0;
			Iterator<Map.Entry<String, ChannelCollection.ChannelItem>> it = filteredChannelMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, ChannelCollection.ChannelItem> pair = it.next();
				if (pair.getKey().equals(title)) {
					selectedFilteredChannel = i;
					break;
				}
				i++;
			}
		} else {
			selectedFilteredChannel = -1;
		}

	}

	private void filterChannels() {
		filteredChannelMap.clear();
		// Matching is exact and case-sensitive against each item's group names, and channelMap
		// order is kept.
		if (selectedCategory.equals("")) {
			//output all channels
			filteredChannelMap.putAll(channelMap);
		} else {
			//filter channel by category
			for (Map.Entry<String, ChannelCollection.ChannelItem> entry : channelMap.entrySet()) {
				if (entry.getValue().groups.contains(selectedCategory)) {
					filteredChannelMap.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	private void setupGroups() {
		// The label goes in at index 0, which shifts every group down by one. A size of 1
		// therefore means the playlist had no groups.
		channelGroups.add(0, getString(R.string.all_channels));

		if (channelGroups.size() == 1) {
			mainView.findViewById(R.id.channel_groups_list).setVisibility(View.GONE);
		} else {
			ListView gl = (ListView) mainView.findViewById(R.id.channel_groups_list);
			channelGroupAdapter = new ChannelDialog.ChannelGroupAdapter();
			gl.setAdapter(channelGroupAdapter);

			Paint p = new Paint();
			p.setTextSize(getResources().getDimension(R.dimen.channel_dialog_item_title_size));
			// The group column is twice as wide as the all-channels label measured at the item
			// title size.
			int textLength = (int)(p.measureText(getString(R.string.all_channels)) * 2);

			LinearLayout wrap = (LinearLayout) mainView.findViewById(R.id.channel_groups_list_wrap);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)wrap.getLayoutParams();
			params.width = textLength;
			wrap.setLayoutParams(params);


			mainView.findViewById(R.id.channel_groups_list).setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					((ListView) mainView.findViewById(R.id.channel_groups_list)).setSelector(hasFocus ? R.drawable.focused_list_item_selector : R.drawable.clear_list_item_selector);
				}
			});

			int i = 0;
			int selected = 0;
			// If the saved group is no longer in the playlist, the selection stays on row 0.
			if (channelGroups.contains(selectedCategory)) {

				Iterator<String> it = channelGroups.iterator();
				while (it.hasNext()) {
					String group = it.next();
					if (group.equals(selectedCategory)) {
						selected = i;
					}
					i++;
				}
			}

			((ListView) mainView.findViewById(R.id.channel_groups_list)).setSelection(selected);
			((ListView) mainView.findViewById(R.id.channel_groups_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (getActivity() != null) {
						// Row 0 stores "" to clear the filter, and other rows store their group
						// name, which is then read back into selectedCategory.
						getActivity().getSharedPreferences("channel_app_prefs", Context.MODE_PRIVATE).edit().putString("selected_category", position == 0 ? "" : channelGroups.get(position)).apply();
					}
					getGroupSelection();

					channelGroupAdapter.notifyDataSetChanged();
					// Filtering must run before getSelectedChannelName, which looks the current
					// channel up in the new filtered map.
					filterChannels();
					getSelectedChannelName();
					channelGridAdapter.notifyDataSetChanged();
				}
			});
		}

	}

	private void setupGrid() {

		int displayWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
		int dp = (int) (displayWidth / getActivity().getResources().getDisplayMetrics().density);
		// Columns are the screen width in dp divided by channel_col_width. For example, 1920 px at
		// density 2 is 960 dp, which gives 6 columns for a width of 160.
		int cols = dp / getResources().getInteger(R.integer.channel_col_width);

		((GridView) mainView.findViewById(R.id.channel_grid)).setNumColumns(cols);

		filterChannels();
		getSelectedChannelName();

		channelGridAdapter = new ChannelDialog.ChannelGridAdapter();
		((GridView) mainView.findViewById(R.id.channel_grid)).setAdapter(channelGridAdapter);
		((GridView) mainView.findViewById(R.id.channel_grid)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (channelChangedListener != null) {
					// position indexes the filtered map, while the listener gets the 1-based index
					// in the full map from getChannelPosition.
					Map.Entry<String, ChannelCollection.ChannelItem> selectedChannel = getEntryAt(position);
					channelChangedListener.onChannelSelected(getChannelPosition(selectedChannel.getKey()), selectedChannel.getKey(), selectedChannel.getValue().programLink);
					dismiss();
				}
			}
		});

		//Scroll to selected channel
		if (selectedFilteredChannel > 0) {
			((GridView) mainView.findViewById(R.id.channel_grid)).smoothScrollToPosition(selectedFilteredChannel);
			((GridView) mainView.findViewById(R.id.channel_grid)).setSelection(selectedFilteredChannel);
		}

		((GridView) mainView.findViewById(R.id.channel_grid)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				((GridView) mainView.findViewById(R.id.channel_grid)).setSelector(hasFocus ? R.drawable.focused_list_item_selector : R.drawable.clear_list_item_selector);
			}
		});

		// When the group list is hidden, the grid takes focus directly.
		if (channelGroups.size() == 1) {
			mainView.findViewById(R.id.channel_grid).requestFocus();
		}

	}

	/**
	 * Counts from 1, so the third entry gives 3. A name not in the map gives the size plus one.
	 */
	private int getChannelPosition(String programName) {
		Iterator<Map.Entry<String, ChannelCollection.ChannelItem>> it = channelMap.entrySet().iterator();
		int p = 1;
		while (it.hasNext()) {
			Map.Entry<String, ChannelCollection.ChannelItem> pair = it.next();
			if (pair.getKey().equals(programName)) {
				break;
			}
			p++;
		}

		return p;
	}

	public ChannelCollection.ChannelChangedListener getChannelChangedListener() {
		return channelChangedListener;
	}

	public void setChannelChangedListener(ChannelCollection.ChannelChangedListener channelChangedListener) {
		this.channelChangedListener = channelChangedListener;
	}

	public int getCurrentChannel() {
		return currentChannel;
	}

	public void setCurrentChannel(int currentChannel) {
		this.currentChannel = currentChannel;
	}


	/**
	 * Same ordered walk as ChannelCollection.getEntryAt, but over the filtered map; returns null
	 * at or past its size.
	 */
	public Map.Entry<String, ChannelCollection.ChannelItem> getEntryAt(int pos) {
		int i = 0;
		if (pos < filteredChannelMap.size()) {
			Iterator<Map.Entry<String, ChannelCollection.ChannelItem>> it = filteredChannelMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, ChannelCollection.ChannelItem> pair = it.next();
				if (i == pos) {
					return pair;
				}
				i++;
			}
		}
		return null;
	}


	private class ChannelGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return filteredChannelMap == null ? 0 : filteredChannelMap.size();
		}

		@Override
		public Object getItem(int i) {
			// Cells fetch their data by position through getEntryAt, so this returns only the
			// index.
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			View v;
			// A reused view keeps its old content, so both branches below overwrite the logo
			// background and the letter.
			if (view != null) {
				v = view;
			} else {
				LayoutInflater li = getActivity().getLayoutInflater();
				v = li.inflate(R.layout.channel_item, null);
			}

			Map.Entry<String, ChannelCollection.ChannelItem> item = getEntryAt(i);
			( (TextView)v.findViewById(R.id.channel_title)).setText((i+1)+". "+item.getKey());

			// A remote logo is loaded only for a non-empty, valid URL while the network is up.
			// Otherwise a generated icon shows the first letter of the trimmed, upper-cased title,
			// which is empty for a blank title.
			if (!item.getValue().iconLink.isEmpty() && URLUtil.isValidUrl(item.getValue().iconLink) && new NetRequests(getActivity()).networkState()) {

				//load icon
				new NetRequests(getActivity()).imageBackgroundRequest(item.getValue().iconLink, v.findViewById(R.id.channel_logo_wrap));
				( (TextView)v.findViewById(R.id.channel_letter) ).setText("");
			} else {
				v.findViewById(R.id.channel_logo_wrap).setBackgroundDrawable(iconMaker.makeIcon());

				String chLetter = item.getKey().trim().toUpperCase();
				if (chLetter.length() > 0) {
					chLetter = chLetter.substring(0, 1);
				}
				
				( (TextView)v.findViewById(R.id.channel_letter) ).setText(chLetter);
			}

			// The cell is made invisible right after startAnimation, and the listener sets it
			// visible when the animation starts and again when it ends.
			Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.grow_in);

			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					v.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {

					v.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});

			// Only the cell at selectedFilteredChannel gets the current-channel background; with
			// -1, no cell does.
			v.setBackgroundDrawable(getResources().getDrawable(i == selectedFilteredChannel ? R.drawable.channel_grid_item_current_background : R.drawable.channel_grid_item_background));


			v.startAnimation(anim);
			v.setVisibility(View.INVISIBLE);

			return v;
		}
	}

	private class ChannelGroupAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return channelGroups.size();
		}

		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			View v;
			if (view != null) {
				v = view;
			} else {
				v = View.inflate(getActivity(), R.layout.channel_group_item, null);
			}

			// The first letter is capitalised for display only; selectedCategory is compared with
			// the unchanged name.
			String title = Character.toUpperCase(channelGroups.get(i).charAt(0)) + channelGroups.get(i).substring(1);

			((TextView) v.findViewById(R.id.group_title)).setText(title);
			// Row 0 is highlighted when no filter is set, and any other row when its name equals
			// the saved group. The i > 0 test stops the label row from matching a group with the
			// same text.
			if ((selectedCategory.equals("") && i == 0) || (selectedCategory.equals(channelGroups.get(i)) && i > 0)) {
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.channel_grid_item_current_background));
			} else {
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.clear_list_item_selector));
			}
			return v;
		}
	}


}
