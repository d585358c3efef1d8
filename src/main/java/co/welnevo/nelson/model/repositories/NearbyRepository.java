package co.welnevo.nelson.model.repositories;

import co.welnevo.nelson.model.Gif;

import rx.Single;

public interface NearbyRepository {
    Single<Gif[]> getNearby(int limit);

    /**
     * Paged variant filtered by a search text, using limit and skip.
     */
    Single<Gif[]> getNearbyInRange(final String searchCriteria,
                                   final int limit, final int skip);

}
