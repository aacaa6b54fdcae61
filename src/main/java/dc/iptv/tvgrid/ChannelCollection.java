/*
 * Loads an M3U playlist from the app cache directory into an ordered map from channel title to
 * item, then lets callers pick a channel through ChannelDialog or by stepping forward and back.
 * showChannelCollection parses the file lazily on first use. Every selection goes through
 * ChannelChangedListener.onChannelSelected with a position one greater than the map index, the
 * title and the stream link. nextChannel and previousChannel notify the context only when it
 * implements that listener, not the listener given to the constructor.
 */
package dc.iptv.tvgrid;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChannelCollection {
	String TAG = "ChannelCollection";
	/**
	 * Insertion order follows the playlist, so map position equals playlist position. A repeated
	 * title replaces the earlier item but keeps the earlier slot. ChannelDialog receives this same
	 * map instance.
	 */
	public Map<String, ChannelItem> channelMap = new LinkedHashMap<String, ChannelItem>();
	ChannelChangedListener changedListener = null;
	Context context;

	public ChannelCollection (Context context, ChannelChangedListener changedListener){
		this.changedListener = changedListener;
		this.context = context;
	}

	/**
	 * Parse channels from playlist
	 */
	public void parseChannels(){
		// The playlist must already exist at cacheDir/list.m3u. If it is missing, the method logs
		// and returns with the map unchanged. Entries are added to whatever the map already holds.
		String link = (context.getCacheDir().toString() + "/list.m3u");
		BufferedReader br;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(link)));
		} catch (FileNotFoundException e) {
			Log.d(TAG, "parseChannels: playlist file is NULL");
			return;
		}

		boolean readAll = true;

		Map<String,String> groupMap = new LinkedHashMap<String,String>();
		String strLine = "";
		
		while (readAll) {
			try {
				
				if((strLine = br.readLine()) != null){
					
					List<String> groups = new ArrayList<String>();
					String iconLink = "";
					// Only #EXTINF lines start an entry, and other lines are skipped. The line
					// right after each #EXTINF is taken as its stream link.
					if(strLine.startsWith("#EXTINF:")){
						
						//for tags
						Pattern pat = Pattern.compile("(\\S+)=[\"']?((?:.(?![\"']?\\s+(\\S+)=|[>\"']))+.)[\"']?");
						// Each match gives an attribute name in group 1 and its unquoted value in
						// group 2. A group-title value such as News|Sport becomes the two groups
						// News and Sport.
						Matcher match = pat.matcher(strLine);
						while(match.find()){
							if(match.group(1) != null && match.group(1).trim().equalsIgnoreCase("group-title") && match.group(2) != null){
								String tmp[] = match.group(2).trim().split("\\|");
								for(int l = 0; l< tmp.length; l++){
									//group
									groups.add(tmp[l].trim());
								}
							} else if(match.group(1) != null && match.group(1).trim().equalsIgnoreCase("tvg-logo") && match.group(2) != null){
								//icon link
								iconLink = match.group(2);
							}
							
						}
						
						//for title
						String title = strLine.replaceAll("(?:#EXTINF:-?[0-9]+)( [\\w\\-]+ ?= ?(\"[^\"]+\"|'[^']+'|\\w+))*,", "");
						
						
						// The title regex above strips the duration and attribute pairs up to the
						// comma, so #EXTINF:-1 tvg-logo="a" group-title="News",Channel One leaves
						// Channel One. A line that does not fit that shape keeps its whole text as
						// the title.
						String programLink = "";
						if((programLink = br.readLine()) != null){
							//add program to program map
							ChannelItem item = new ChannelItem();
							item.programLink = programLink;
							item.groups = groups;
							item.iconLink = iconLink;
							channelMap.put(title, item);
						} else {
							//end list
							readAll = false;
						}
					}
					

				} else {
					//end list
					readAll = false;
				}

			} catch (IOException e) {
				e.printStackTrace();
				// A read error ends parsing, and channels read so far stay in the map.
				readAll = false;
			}

		}
		try {
			br.close();
		} catch (IOException ignored) {
		}
	}
	
	/**
	 * Open dialog to select channel from collection
	 */
	public void showChannelCollection(int currentChannel){
		
		
		// Parsing runs only while the map is empty, so once channels exist the file is not read
		// again.
		if(channelMap.size() == 0){
			parseChannels();
			if(channelMap.size() == 0){
				//no channels
				return;
			}
		} 
		
		// With no current channel (-1) and a listener, the first entry is reported as position 1
		// instead of opening the dialog.
		if(currentChannel == -1 && changedListener != null){
			Map.Entry<String, ChannelItem> selectedChannel = getEntryAt(0);
			changedListener.onChannelSelected(1, selectedChannel.getKey(), selectedChannel.getValue().programLink);
		} else {


			ChannelDialog df = ChannelDialog.newInstance(channelMap, changedListener, currentChannel);
			// The context must be a FragmentActivity for the dialog to be shown.
			df.show(((FragmentActivity)context).getSupportFragmentManager(), "channels_list");
		}
	}
	
	/**
	 * Get selected channel data by position
	 */
	public Map.Entry<String, ChannelItem> getEntryAt(int pos){
		// Walks entries in order, so the cost grows with pos. Returns null when pos is at or past
		// the size, and also for a negative pos, since no index matches it.
		int i = 0;
		if(pos < channelMap.size()){
			for (Map.Entry<String, ChannelItem> entry : channelMap.entrySet()) {
				if(i == pos){
					return entry;
				}
				i++;
			}
		}
		return null;
	}
	
	/**
	 * Switch to next channel in list
	 */
	public void nextChannel(int currentChannel){
		Map.Entry<String, ChannelItem> selectedChannel = null;
		int pos = -1;
		// With 5 channels, currentChannel 2 gives pos 3, reported as 4, and any value of 4 or more
		// wraps to pos 0, reported as 1. A negative value leaves pos at -1, so nothing is
		// reported. An empty map reaches pos 0, but getEntryAt returns null.
		if(currentChannel >= channelMap.size() - 1){
			//current channel is last => switch to first
			pos = 0;
		} else {
			if(currentChannel >= 0){
				pos = currentChannel + 1;
			} 
		}
		if(pos != -1){
			selectedChannel = getEntryAt(pos);
		}

		if(selectedChannel != null && context instanceof ChannelCollection.ChannelChangedListener){
			((ChannelCollection.ChannelChangedListener)context).onChannelSelected(pos + 1, selectedChannel.getKey(), selectedChannel.getValue().programLink);
		}
	}
	
	/**
	 * Switch to previous channel in list
	 */
	public void previousChannel(int currentChannel){
		Map.Entry<String, ChannelItem> selectedChannel = null;
		int pos = -1;
		// With 5 channels, currentChannel 3 gives pos 2, reported as 3. A value of 0, a negative
		// value, or 5 and above wraps to pos 4, reported as 5. An empty map gives pos -1 and no
		// call.
		if(currentChannel <= 0 || currentChannel >= channelMap.size()){
			//current channel is first => switch to last
			pos = channelMap.size() - 1;
		} else {
			if(currentChannel >= 0){
				pos = currentChannel - 1;
			} 
		}
		if(pos != -1){
			selectedChannel = getEntryAt(pos);
		}
		if(selectedChannel != null && context instanceof ChannelCollection.ChannelChangedListener){
			((ChannelCollection.ChannelChangedListener)context).onChannelSelected(pos + 1, selectedChannel.getKey(), selectedChannel.getValue().programLink);
		}
	}
	
	/**
	 * position is the 1-based index in the full channel map, name is the map key and link the
	 * stream line.
	 */
	public interface ChannelChangedListener {
		 public void onChannelSelected(int position, String name, String link);
	}
	
	/**
	 * Fields start as empty values, so parsed items never hold null. An #EXTINF line without
	 * tvg-logo or group-title keeps "" and an empty list.
	 */
	public static class ChannelItem{
		public String iconLink = "";
		public String programLink = "";
		public List<String> groups = new ArrayList<String>();
	}
}
