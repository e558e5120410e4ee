package uk.ac.norsanex.socasites.liveshout;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A live user as the list and the map show it: filled by UserViewFragment from the web service's list.
 */
public class UserMapClusterItem implements ClusterItem {
    public int ID;
    public String url;
    public String name;
    public String address;
    public String title;
    public Location location;
    /**
     * The stream IDs this user listens to; "0" for none.
     */
    public String[] listening;

    @Override
    public LatLng getPosition() {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSnippet() {
        return address;
    }
}
