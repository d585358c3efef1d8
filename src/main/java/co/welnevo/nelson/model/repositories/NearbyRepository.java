/*
 * Declares Gif lookups: trending results capped by limit, and text search paged by limit and skip.
 */
package co.welnevo.nelson.model.repositories;

import co.welnevo.nelson.model.Gif;

import rx.Single;

public interface NearbyRepository {
    Single<Gif[]> getTrending(int limit);

    Single<Gif[]> search(final String query,
                                   final int limit, final int skip);

}
