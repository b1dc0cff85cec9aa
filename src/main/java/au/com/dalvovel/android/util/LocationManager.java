/*
 * Gets one coarse location fix on request, reverse-geocodes it off the main thread to an
 * Australian locality and postcode, and reports the result through an EventBus
 * LocationUpdatedEvent. The shared instance from get holds the last fix and geocoded place, which
 * the getters, the suburb check and the distance helper read. startUpdatingLocation needs both
 * location permissions and an enabled GPS provider; otherwise it tells the listener that
 * permission is needed or shows a dialog pointing to location settings. Each request removes its
 * listener after the first callback.
 */
package au.com.dalvovel.android.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import au.com.dalvovel.android.R;
import au.com.dalvovel.android.event.LocationUpdatedEvent;
import au.com.dalvovel.android.model.Suburb;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class LocationManager
{
	private LocationListener locationListener;
	private android.location.LocationManager locationManager;
	/**
	 * The listener passed in most recently. checkPermission notifies it, and onPostExecute only
	 * posts an event when one is set.
	 */
	LocationManagerListener locationManagerListener;
	
	/**
	 * Set on the main thread when a fix arrives. The locality and postcode are set later by the
	 * geocoding task, so until then they still describe the previous fix.
	 */
	private Location currentLocation;
	private String currentLocality;
	private String currentPostcode;
	
	private Context context;
	
	private static LocationManager sharedManager;
	
	public LocationManager(Context ctx)
	{
		context = ctx;
	}

	/**
	 * Creates the instance on first use with the application context; that stored context is used
	 * for permission checks.
	 */
	public static LocationManager get(Context context)
	{
		if (sharedManager == null)
		{
			sharedManager = new LocationManager(context.getApplicationContext());
		}
		
		return sharedManager;
	}
	
	/**
	 * The context passed here, not the stored one, is used for the system service, the toast, the
	 * geocoder and the dialog, so it must be able to show an AlertDialog.
	 */
	public void startUpdatingLocation(final Context context, final LocationManagerListener listener)
	{	
	    locationManagerListener = listener;
		// Without both permissions nothing else happens and no event is posted; checkPermission
		// has already called onLocationPermissionRequired.
		if (checkPermission())
	    {
			if (locationManager == null)
			{
			    locationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			}
			
			// Removes any earlier request first, so at most one listener is registered at a time.
			if (locationListener != null)
			{
			    stopUpdatingLocation(listener);
			}
			locationListener = new LocationListener()
			{
				public void onLocationChanged(Location location)
				{
					// A null fix posts a failed event right away and shows a toast instead of
					// geocoding.
					if (location == null)
					{
						EventBus.getDefault().post(new LocationUpdatedEvent(false));
						
						Toast toast = Toast.makeText(context, R.string.location_suburb_not_found, Toast.LENGTH_SHORT);
						toast.show();
					}
					else
					{
						currentLocation = location;
						ReverseGeocodingTask task = new ReverseGeocodingTask(context);
		                task.execute(location);
					}
					
					// Runs after the first callback in either case, which makes this a one-shot
					// request. It also clears locationListener so that a later start creates a new
					// one.
					stopUpdatingLocation(listener);
				}
	
			    public void onProviderDisabled(String provider) { }
			    public void onProviderEnabled(String provider) { }
			    public void onStatusChanged(String provider, int status, Bundle extras) { }
			};
			
			if (locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) // also check if user has enabled GPS
			{
				Criteria criteria = new Criteria();
				
				criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			    criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
			    
			    // A null looper delivers the callback on the calling thread's looper, so this must
			    // be called from a thread that has one, such as the main thread.
			    locationManager.requestSingleUpdate(criteria, locationListener, null);
			}
			else
			{
			    AlertDialog.Builder builder = new AlertDialog.Builder(context);
			    builder.setMessage(context.getResources().getString(R.string.require_gps));
			    builder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
			    {

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Intent settingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					context.startActivity(settingsIntent);
				}
			    });
			   
			    // Cancel tells the listener the user declined. OK opens the system location
			    // settings with no callback, and neither button posts an event, so a new request
			    // must be started afterwards.
			    builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener()
			    {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				    listener.onUserDeclinedSearchLocation();
				}
			    });
			    
			    builder.show();
			}
		}	    
	}

	public void stopUpdatingLocation(final LocationManagerListener listener)
	{
		// Does nothing unless a request is active. removeUpdates runs only with permission, but
		// locationListener is cleared even when permission has been revoked.
		if (locationListener != null && locationManager != null)
		{
		    locationManagerListener = listener;
			if (checkPermission())
			{
				locationManager.removeUpdates(locationListener);
			}
			locationListener = null;
		}
	}
	
	public boolean isCurrentlyLocatedAtSuburb(Suburb suburb)
	{
		if (currentLocation != null && currentPostcode != null && suburb != null && suburb.getName() != null)
		{
			// The locality is compared ignoring case and the postcode exactly. A non-null postcode
			// implies the locality was set in the same geocoding step.
			if (currentLocality.toUpperCase().equals(suburb.getName().toUpperCase()) && currentPostcode.equals(suburb.getPostcode()))
			{
				return true;
			}
		}
		
		return false;
	}
	
	public double distanceFromCurrentLocation(double latitude, double longitude)
	{
		if (currentLocation != null)
		{
			// Copies the current fix so its provider is kept and only the coordinates change.
			// distanceTo returns metres, and with no fix the method returns 0, the same value as a
			// zero distance.
			Location location = new Location(currentLocation);
			
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			
			return currentLocation.distanceTo(location);
		}
		return 0.0;
	}
	
	private class ReverseGeocodingTask extends AsyncTask<Location, Void, Void> {
	    Context mContext;
	    boolean success = false;
	    
	    public ReverseGeocodingTask(Context context) {
	        super();
	        mContext = context;
	    }

	    @Override
	    protected Void doInBackground(Location... params)
	    {
	        Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
	        Location loc = params[0];
	        List<Address> addresses = null;

	        try
	        {
	        	// A blocking lookup, which is why it runs in doInBackground. At most one result is
	        	// requested and only the first is used.
	        	addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
	        	if (addresses != null && addresses.size() > 0)
		        {
		        	Address address = addresses.get(0);
		        	// A result with no locality or a non-Australian country fails but keeps the
		        	// previous locality and postcode, unlike an empty result, which clears both.
		        	if (address.getLocality() == null || address.getCountryCode() == null || !address.getCountryCode().equals("AU"))
		        	{
		        		success = false;
		        	}
		        	else
		        	{
		        		// Replaces Mt followed by a space with Mount anywhere in the name, so Mt
		        		// Example becomes Mount Example before it is compared with suburb names in
		        		// isCurrentlyLocatedAtSuburb.
		        		currentLocality = address.getLocality().replace("Mt ", "Mount ");
		            	currentPostcode = address.getPostalCode();
		        		success = true; 
		        	}
		        }
		        else
	        	{
	        	    currentLocality = null;
	        	    currentPostcode = null;
	        		success = false;
	        	}
	        }
	        catch (IOException e)
	        {
	            // A failed lookup only logs and reports failure, leaving the stored place as it
	            // was.
	            Log.e("LocationListener", "Error calling Google geocode webservice.", e);
	            success = false;
	        }
	        
	        return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			// Posts the geocoding outcome, as long as a listener has been registered.
			if (locationManagerListener != null)
			{
			    // Runs on the main thread after doInBackground, so subscribers that read the
			    // getters see the values it wrote. The event carries only the success flag.
			    EventBus.getDefault().post(new LocationUpdatedEvent(success));

			}
			
		}  
	}
	
	private boolean checkPermission()
	{
		// Both fine and coarse permissions must be granted; if either is missing, the check fails.
		if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			if (locationManagerListener != null)
			{
				locationManagerListener.onLocationPermissionRequired();
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Callbacks for the two cases that end a request before any event is posted.
	 */
	public interface LocationManagerListener
	{
		void onUserDeclinedSearchLocation();

		void onLocationPermissionRequired();

	}

	public Location getCurrentLocation()
	{
		return currentLocation;
	}

	public String getCurrentLocality()
	{
		return currentLocality;
	}
	
	public String getCurrentPostcode()
	{
		return currentPostcode;
	}
}
