package co.welnevo.nelson.model.provider;

import co.welnevo.nelson.NelsonApp;
import co.welnevo.nelson.model.AccountService;
import co.welnevo.nelson.model.LoginManager;
import co.welnevo.nelson.model.analytics.AnalyticsTracker;
import co.welnevo.nelson.model.analytics.MixpanelAnalytics;
import co.welnevo.nelson.model.location.GoogleLocationSource;
import co.welnevo.nelson.model.location.LocationSource;
import co.welnevo.nelson.model.repositories.EventRepository;
import co.welnevo.nelson.model.repositories.FeedRepository;
import co.welnevo.nelson.model.repositories.GroupRepository;
import co.welnevo.nelson.model.repositories.MembershipRepository;
import co.welnevo.nelson.model.repositories.NearbyRepository;
import co.welnevo.nelson.model.repositories.PostRepository;
import co.welnevo.nelson.model.repositories.ProfileRepository;
import co.welnevo.nelson.model.repositories.ProfileRepositoryImpl;
import co.welnevo.nelson.model.repositories.StatusRepository;
import co.welnevo.nelson.model.repositories.TopicRepository;
import co.welnevo.nelson.model.repositories.UploadRepository;
import co.welnevo.nelson.model.repositories.UserRepository;
import co.welnevo.nelson.model.repositories.contacts.DeviceContactRepository;
import co.welnevo.nelson.model.repositories.firebase.FirebaseFeedRepository;
import co.welnevo.nelson.model.repositories.firebase.FirebaseGroupRepository;
import co.welnevo.nelson.model.repositories.firebase.FirebaseMembershipRepository;
import co.welnevo.nelson.model.repositories.firebase.FirebaseMessageRepository;
import co.welnevo.nelson.model.repositories.firebase.FirebasePollRepository;
import co.welnevo.nelson.model.repositories.firebase.GroupRepositoryImpl;
import co.welnevo.nelson.model.repositories.firebase.LiveLocationRepository;
import co.welnevo.nelson.model.repositories.firebase.MessageCache;
import co.welnevo.nelson.model.repositories.firebase.RemoteConfigRepository;
import co.welnevo.nelson.model.repositories.firebase.StorageRepositoryImpl;
import co.welnevo.nelson.model.repositories.giphy.GiphyRepository;
import co.welnevo.nelson.util.ScreenshotDetector;

/**
 * Builds repositories lazily. Getters that check a field keep one instance for the life of this
 * provider, and the rest construct a new object on every call. The null checks are not
 * synchronized, so first calls from two threads may each construct an instance.
 */
public class ModelProviderImpl implements ModelProvider {

    private ProfileRepository profileRepository;
    
    private PostRepository postRepository;
    
    private UploadRepository uploadRepository;

    private FeedRepository feedRepository;

    private TopicRepository topicRepository;

    private MessageCache messageCache;

    private NearbyRepository giphyRepository;

    private GroupRepository groupRepository;
    
    private AnalyticsTracker analyticsTracker;

    @Override
    public ProfileRepository getProfileRepository() {
        if (profileRepository == null) {
            // getEventRepository never caches, so every new profile repository gets its own
            // DeviceContactRepository.
            profileRepository = new ProfileRepositoryImpl(getEventRepository());
        }
        return profileRepository;
    }

    @Override
    public PostRepository getPostRepository() {
        if (postRepository == null) {
            // Creates any of the upload, profile and feed repositories that are not cached yet.
            // getFeedRepository also calls getProfileRepository, so both end up holding the same
            // profile instance.
            postRepository = new GroupRepositoryImpl(
                getUploadRepository(),
                getProfileRepository(), 
                getFeedRepository()
            );
        }
        return postRepository;
    }

    @Override
    public FeedRepository getFeedRepository() {
        if (feedRepository == null) {
            // Each feed repository owns its own RemoteConfigRepository. After resetRepositories, a
            // new one is built along with it.
            feedRepository = new FirebaseFeedRepository(
                getProfileRepository(),
                new RemoteConfigRepository(),
                getAnalyticsTracker());
        }
        return feedRepository;
    }

    @Override
    public TopicRepository getTopicRepository() {
        if (topicRepository == null) {
            // Shares the single MessageCache from getMessageCache with getUploadRepository.
            topicRepository = new FirebaseMessageRepository(getMessageCache(), getAnalyticsTracker());
        }
        return topicRepository;
    }

    @Override
    public StatusRepository getStatusRepository() {
        return new FirebasePollRepository(getAnalyticsTracker());
    }

    @Override
    public LocationSource getLocationSource() {
        // Each call builds a new GoogleLocationSource with its own API client, so connections are
        // not shared between callers.
        return new GoogleLocationSource(NelsonApp.getAppContext());
    }

    @Override
    public UserRepository getUserRepository() {
        return new LiveLocationRepository(getProfileRepository(), getAnalyticsTracker());
    }

    @Override
    public MembershipRepository getMembershipRepository() {
        return new FirebaseMembershipRepository();
    }

    @Override
    public ScreenshotDetector getScreenshotDetector() {
        return new ScreenshotDetector(NelsonApp.getAppContext());
    }

    @Override
    public EventRepository getEventRepository() {
        return new DeviceContactRepository(NelsonApp.getAppContext());
    }

    @Override
    public AccountService getAccountService() {
        // The account service is built fresh on each call, but it is wired to the cached upload
        // repository and analytics tracker.
        return new LoginManager(
            getUploadRepository(),
            getAnalyticsTracker(),
            getEventRepository());
    }

    @Override
    public UploadRepository getUploadRepository() {
        if (uploadRepository == null) {
            // Uses the same MessageCache instance as the topic repository.
            uploadRepository = new StorageRepositoryImpl(
                getMessageCache(),
                NelsonApp.getAppContext(),
                getAnalyticsTracker());
        }
        return uploadRepository;
    }

    @Override
    public NearbyRepository getGiphyRepository() {
        if (giphyRepository == null) {
            giphyRepository = new GiphyRepository();
        }
        return giphyRepository;
    }

    @Override
    public GroupRepository getGroupRepository() {
        if (groupRepository == null) {
            groupRepository = new FirebaseGroupRepository(getProfileRepository());
        }
        return groupRepository;
    }

    /**
     * Only the post, feed and profile repositories are dropped. Topic, upload, group, Giphy,
     * analytics and the message cache stay cached, and the group repository keeps the profile
     * instance it was built with.
     */
    @Override
    public void resetRepositories() {
        postRepository = null;
        feedRepository = null;
        profileRepository = null;
    }

    @Override
    public AnalyticsTracker getAnalyticsTracker() {
        if (analyticsTracker == null) {
            // One tracker is shared by every repository that takes it, and resetRepositories keeps
            // it.
            analyticsTracker = new MixpanelAnalytics(NelsonApp.getAppContext());
        }
        return analyticsTracker;
    }

    /**
     * Lazily created message cache that backs both the topic and the upload repositories.
     */
    private MessageCache getMessageCache() {
        if (messageCache == null) {
            messageCache = new MessageCache(NelsonApp.getAppContext());
        }
        return messageCache;
    }
}
