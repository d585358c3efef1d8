/*
 * Declares the factory that hands out the app's repositories and services, one getter each. The
 * implementation decides which objects are cached and which are built on each call. In
 * ModelProviderImpl some getters return a cached instance and others a new one each time, so
 * callers should not count on getting the same object twice.
 */
package co.welnevo.nelson.model.provider;

import co.welnevo.nelson.model.AccountService;
import co.welnevo.nelson.model.analytics.AnalyticsTracker;
import co.welnevo.nelson.model.location.LocationSource;
import co.welnevo.nelson.model.repositories.EventRepository;
import co.welnevo.nelson.model.repositories.FeedRepository;
import co.welnevo.nelson.model.repositories.GroupRepository;
import co.welnevo.nelson.model.repositories.MembershipRepository;
import co.welnevo.nelson.model.repositories.NearbyRepository;
import co.welnevo.nelson.model.repositories.PostRepository;
import co.welnevo.nelson.model.repositories.ProfileRepository;
import co.welnevo.nelson.model.repositories.StatusRepository;
import co.welnevo.nelson.model.repositories.TopicRepository;
import co.welnevo.nelson.model.repositories.UploadRepository;
import co.welnevo.nelson.model.repositories.UserRepository;
import co.welnevo.nelson.util.ScreenshotDetector;

public interface ModelProvider {
   
    ProfileRepository getProfileRepository();
    
    PostRepository getPostRepository();
    
    FeedRepository getFeedRepository();
    
    TopicRepository getTopicRepository();
    
    StatusRepository getStatusRepository();
    
    LocationSource getLocationSource();
    
    UserRepository getUserRepository();
    
    MembershipRepository getMembershipRepository();

    ScreenshotDetector getScreenshotDetector();

    EventRepository getEventRepository();

    AccountService getAccountService();

    GroupRepository getGroupRepository();
    
    UploadRepository getUploadRepository();
    
    NearbyRepository getGiphyRepository();
    
    /**
     * Clears the cached repositories the implementation chooses, so the next getter calls build
     * fresh ones.
     */
    void resetRepositories();
    
    AnalyticsTracker getAnalyticsTracker();
}
