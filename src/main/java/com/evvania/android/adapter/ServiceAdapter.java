/*
 * Builds the list of account services: the connected ones, taken from a response or from
 * preferences, plus a not-connected placeholder for each authable service type. On the sync screen
 * it keeps only Google providers, adds a synthetic Android row and sorts by provider group and
 * connection state; otherwise it sorts by each service's order. The constructor registers a
 * broadcast receiver that reloads on every services update, and clean() must be called to
 * unregister it. getView reports once per load whether any removable service exists.
 */
package com.evvania.android.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.fragment.SettingsFragment;
import com.evvania.android.helper.PrefsHelper;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.ServicesResponse;
import com.evvania.android.model.Provider;
import com.evvania.android.model.Service;
import com.evvania.android.model.ServiceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceAdapter extends ArrayAdapter<Service> {
	
	/**
	 * This listener is attached only when a row is first inflated. It must be set before rows are
	 * drawn, because recycled rows keep whatever listener they were built with.
	 */
	private View.OnClickListener buttonOnClick;
	/**
	 * Holds the providers that have at least one connected service; only the keys matter. It is
	 * rebuilt by each load that finds both lists, and getView reads it to label extra entries.
	 */
	private Map<String, Boolean> connectedMap;
	
	/**
	 * When true, the list is limited to syncable providers, gains the Android row and uses the
	 * provider-group sort.
	 */
	private boolean syncScreenVersion;
	
	/**
	 * Makes getView send the removable-services broadcast at most once per load.
	 */
	private boolean hasSentRemovableAction = false;
	
	public static final String HAS_REMOVABLE_SERVICES_ACTION = "com.evvania.android.action.HAS_REMOVABLE_SERVICES";

	public ServiceAdapter(Context context) {
		this(context, false);
	}
	
	/**
	 * Shows the stored services at once, then listens for updates and asks for fresh services.
	 */
	public ServiceAdapter(Context context, boolean syncScreenVersion) {
		super(context, android.R.layout.simple_list_item_1);
		this.syncScreenVersion = syncScreenVersion;
		loadServices(null, null, context);
		EvvaniaApplication.getInstance().registerReceiver(broadcastReceiver, new IntentFilter(PrefsHelper.ACTION_SERVICE_RESPONSE_UPDATE));
		loadServicesAPI();
	}
	
	public void loadServicesAPI() {
		BVolley.i().updateServices();
	}

	public void clean() {
		EvvaniaApplication.getInstance().unregisterReceiver(broadcastReceiver);
	}

	/**
	 * An update that carries no services falls back to the stored services and types.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {		
		@Override
		public void onReceive(Context context, Intent intent) {
			ServicesResponse sr = (ServicesResponse) intent.getSerializableExtra(PrefsHelper.EXTRA_SERVICE_RESPONSE);
			if (sr != null && sr.getServices()!=null) {
				loadServices(sr.getServices(), null, context);
			} else {
				loadServices(context);
			}
		}
	};

	public void onEventMainThread(ServicesResponse e, Context context) {
		loadServices(e.getServices(), null, context);
	}
	
	
	public void loadServices(Context context) {
		this.loadServices(null, null, context);
	}
	
	/**
	 * Null arguments are filled from preferences. If either list is still null, the adapter is
	 * left empty after the clear.
	 */
	public void loadServices(List<Service> services, List<ServiceType> serviceTypes, Context context) {
		clear();
		resetDeauthableServiceCheck();			
				
		if (services == null) {
			services = EvvaniaApplication.getPrefsHelper().getServices();
		}
				
		if (serviceTypes == null) {
			serviceTypes = EvvaniaApplication.getPrefsHelper().getServiceTypes();
		}
		
		if (serviceTypes == null || services == null) {
			notifyDataSetChanged();
			return;
		}
		
		List<Service> unconnected = new ArrayList<Service>();
				
		// Every value is true; only key presence is checked later.
		connectedMap = new HashMap<String, Boolean>();
		for (Service s : services) {
			connectedMap.put(s.getProvider(), true);
		}
		
		// A type that is not authable gets no placeholder. An authable type gets one when its
		// provider has no connection, or whenever it allows several accounts; for example, a
		// connected provider that allows multiple still gets an extra row.
		for (ServiceType serviceType : serviceTypes) {
			if (!serviceType.isAuthable()) {
				continue;
			}
			
			// add a new entry for everything allowed to have multiple
			boolean canAddMultiple = serviceType.allowMultiple();
			if (!connectedMap.containsKey(serviceType.getProvider()) || canAddMultiple) {
				// On the sync screen, placeholders are made only for Google and Google CardDAV.
				if (!syncScreenVersion || isSyncableType(serviceType.getProviderObj())) {
					Service nc = Service.createNotConnected(serviceType);
					unconnected.add(nc);
				}
			}
		}
		
 		// Keeps only the last connected Android service and the last connected iPhone service,
 		// each moved to the end.
 		services = removeExtraAndroidServices(services, connectedMap);
  		services = removeExtraiPhoneServices(services, connectedMap);
  		if (syncScreenVersion) {
  			services = filterSyncable(services);
  		}
  		
  		// The Android row is made here. It counts as not connected while CardDAV is off, which
  		// places it among the unconnected rows in the sort.
  		if (syncScreenVersion) {
  			PrefsHelper prefsHelper = EvvaniaApplication.getPrefsHelper();
  			Service setUp = new Service();
  			setUp.setDisplayName("Android *");
  			setUp.setType("AndroidService");
  			setUp.setProvider(Provider.ANDROID.provider);
  			setUp.setNotConnected(!prefsHelper.isCarddavEnabled());
  			
  			unconnected.add(setUp);
  		}

  		// put together and sort
 		unconnected.addAll(services);
 		
 		if (syncScreenVersion) {
 			// The sort key is a provider rank (Google 1, Android 2, iCloud 3, others 4) plus 1 if
 			// connected or 10 if not, so every connected row sorts before any unconnected one. For
 			// example, a connected Google row keys 2 and an unconnected one keys 11. Equal keys
 			// mean the same rank and state, and those rows are ordered by display name.
 			java.util.Collections.sort(unconnected, new Comparator<Service>() {
 	 			@Override
 	 			public int compare(Service lhs, Service rhs) {
 	 				int lhsInt = orderBase(lhs);
 	 				int rhsInt = orderBase(rhs);
 	 				
 	 				if (lhsInt == rhsInt) {
 	 					return lhs.getDisplayName().compareTo(rhs.getDisplayName());
 	 				}
 	 				
 	 				return lhsInt - rhsInt;
 	 			}
 	 			
 	 			private int orderBase(Service s) {
 	 				int connectionOffset = s.isNotConnected() ? 10 : 1;
 	 				int serviceOffset;
 	 				
 	 				switch(s.getProviderObj()) {
 	 					case GOOGLE:
 	 						serviceOffset = 1;
 	 						break;
 	 					case ANDROID:
 	 						serviceOffset = 2;
 	 						break;
 	 					case ICLOUD:
 	 						serviceOffset = 3;
 	 						break;
 	 					default:
 	 						serviceOffset = 4;
 	 				}
 	 				
 	 				return serviceOffset + connectionOffset;
 	 			}
 	 		});
 		} else {
 			// not sync
 			java.util.Collections.sort(unconnected, new Comparator<Service>() {
	 			// Rows are sorted ascending by getOrder(). Collections.sort is stable, so rows
	 			// with equal order keep their merge order, with placeholders ahead of connected
	 			// ones.
	 			@Override
	 			public int compare(Service lhs, Service rhs) {
	 				return lhs.getOrder() - rhs.getOrder();
	 			}
	 		});
 		}
 		
 		// Adds the rows one by one in sorted order.
 		myAddAll(unconnected);
		notifyDataSetChanged();
	}
	
	/**
	 * Broadcasts the action without the removable extra and re-arms getView's one-time broadcast,
	 * so each load starts out reporting no removable services.
	 */
	private void resetDeauthableServiceCheck() {
		hasSentRemovableAction = false;
		Intent i = new Intent(HAS_REMOVABLE_SERVICES_ACTION);
		getContext().sendBroadcast(i);
	}
	
	/**
	 * Keeps one Android service; see removeExtraServices.
	 */
	public List<Service> removeExtraAndroidServices(List<Service> originalList, Map<String, Boolean> connectedMap) {
 		return removeExtraServices(originalList, connectedMap, Provider.ANDROID);
 	}

 	public List<Service> removeExtraiPhoneServices(List<Service> originalList, Map<String, Boolean> connectedMap) {
 		return removeExtraServices(originalList, connectedMap, Provider.IPHONE);
 	}
 	
 	/**
 	 * Keeps only Google and Google CardDAV services, in their original order.
 	 */
 	public List<Service> filterSyncable(List<Service> originalList) {
 		List<Service> syncable = new ArrayList<Service>();
 		for (Service s : originalList) {
 			if (isSyncableType(s.getProviderObj())) {
 				syncable.add(s);
 			}
 		}
 		
 		return syncable;
 	}
 	
 	private boolean isSyncableType(Provider provider) {
 		// An unknown provider (null) is not syncable.
 		if (provider == null) {
 			return false;
 		}
 		switch(provider) {
 			case GOOGLE:
 			case GOOGLECARDDAV:
 				return true;
 				
 			default:
 				return false;
 		}
 	}

 	
 	/**
 	 * If the provider is connected, returns a new list without that provider's services except the
 	 * last one seen, which is appended at the end. For example, [A1, G, A2] filtered for Android
 	 * gives [G, A2]. Otherwise the original list is returned unchanged. When the map is built from
 	 * this same list, as in loadServices, a connected provider always has a last service.
 	 */
 	private List<Service> removeExtraServices(List<Service> originalList, Map<String, Boolean> connectedMap, Provider provider) {
 		List<Service> filteredList = new ArrayList<Service>();
     	Service lastOfProvider = null;
     	
     	// keep only the last service of this provider
     	if (connectedMap.containsKey(provider.provider)) {
     		for (Service s : originalList) {
     			if (!s.getProvider().equals(provider.provider)) {
     				filteredList.add(s);
     			} else {
     				lastOfProvider = s;
     			}
     		}
     		filteredList.add(lastOfProvider);
     		return filteredList;
     	} else {
     		return originalList;
     	}
 	}
	
	/**
	 * Adds each service through ArrayAdapter.add, in the given order.
	 */
	public void myAddAll(Collection<Service> services){
		for (Service s : services){
			add(s);
		}
	}
	
	/**
	 * Caches a row's child views in its tag, so recycled rows skip the lookups.
	 */
	private static class ViewHolder {
		public TextView subTextView;
		public TextView textView;
		public ImageView imageView;
		public Button button;
		public ImageView serviceIcon;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// A new row is inflated with no parent. The row itself is made not clickable and not
		// focusable, and the button listener is attached only here.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.row_service_sync, null);				
			rowView.setClickable(false);
			rowView.setFocusable(false);
			rowView.setFocusableInTouchMode(false);

			ViewHolder viewHolder = new ViewHolder();

			viewHolder.textView = (TextView) rowView
					.findViewById(R.id.row_service_textView);
			viewHolder.subTextView = (TextView) rowView
					.findViewById(R.id.row_service_subTextView);
			viewHolder.imageView = (ImageView) rowView
					.findViewById(R.id.row_service_addedImage);
			viewHolder.serviceIcon = (ImageView) rowView
					.findViewById(R.id.serviceIcon);
			viewHolder.button = (Button) rowView
					.findViewById(R.id.row_service_connectButton);
			viewHolder.button.setOnClickListener(buttonOnClick);
			rowView.setTag(viewHolder);
		}

		ViewHolder holder = (ViewHolder) rowView.getTag();
		Service service = getItem(position);
		
		// An unknown provider (null) gets a plain row, with no service icon.
		Provider provider = service.getProviderObj();
		
		// On the sync screen, the Android row uses its display name as the title and shows no
		// subtitle.
		boolean funkyAndroidRow = syncScreenVersion && provider == Provider.ANDROID;

		if (funkyAndroidRow) {
			holder.textView.setText(service.getDisplayName());
		} else if (connectedMap.containsKey(service.getProvider()) && service.isNotConnected() && ServiceType.withProvider(service.getProvider()).allowMultiple()) {
			holder.textView.setText("Additional " + service.getHumanNameSure());
		} else {
			holder.textView.setText(service.getHumanName());
		}
		
		holder.serviceIcon.setImageResource(service.getProviderImageRes());
		
		if (service.getDisplayName() != null && !funkyAndroidRow) {
			holder.subTextView.setText(service.getDisplayName());
			holder.subTextView.setVisibility(View.VISIBLE);
		} else {
			holder.subTextView.setVisibility(View.GONE);
		}

		// A not-connected row shows the connect button. A row needing reauth shows the same button
		// restyled as reconnect. Any other row shows the added image.
		if (service.isNotConnected()) {
			holder.button.setVisibility(View.VISIBLE);
			holder.imageView.setVisibility(View.GONE);
		} else if (service.isReauthNeeded()) {
			holder.button.setVisibility(View.VISIBLE);
			holder.imageView.setVisibility(View.GONE);				
			formatReauthButton(holder.button);
		} else {
			holder.button.setVisibility(View.GONE);
			holder.imageView.setVisibility(View.VISIBLE);
		}
		
		// Only the first drawn row that can be deauthorised triggers the broadcast; rows that are
		// never drawn are never checked.
		if (service.canDeauth() && !hasSentRemovableAction) {
			Intent i = new Intent(HAS_REMOVABLE_SERVICES_ACTION);
			i.putExtra(SettingsFragment.HAS_REMOVABLE_SERVICES, true);
			getContext().sendBroadcast(i);
			hasSentRemovableAction = true;
		}
		
		return rowView;
	}

	/**
	 * Takes effect only for rows inflated after this call.
	 */
	public void setButtonOnClick(View.OnClickListener listener) {
		buttonOnClick = listener;
	}
	
	/**
	 * Styles the button as a red reconnect button.
	 */
	@SuppressWarnings("deprecation")
	private void formatReauthButton(Button b){
		b.setBackgroundColor(EvvaniaApplication.getInstance().getResources().getColor(R.color.soft_red));

		b.setText(EvvaniaApplication.getInstance().getResources().getText(R.string.reconnect));
	}
}
