/*
 * A source that emits device locations as an Observable.
 */
package co.welnevo.nelson.model.location;

import android.location.Location;

import rx.Observable;

public interface LocationSource {

    Observable<Location> getLocation();
    
}
