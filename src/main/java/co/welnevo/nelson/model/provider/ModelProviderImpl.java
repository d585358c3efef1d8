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

    private ProfileRepository authRepository;
    
    private PostRepository chatRepository;
    
    private UploadRepository commentRepository;

    private FeedRepository pollRepository;

    private TopicRepository storageRepository;

    private MessageCache dataSource;

    private NearbyRepository giphyRepository;

    private GroupRepository userRepository;
    
    private AnalyticsTracker preferenceStore;

    @Override
    public ProfileRepository getAuthRepository() {
        if (authRepository == null) {
            // getLocalDataSource never caches, so every new auth repository gets its own
            // DeviceContactRepository.
            authRepository = new ProfileRepositoryImpl(getLocalDataSource());
        }
        return authRepository;
    }

    @Override
    public PostRepository getChatRepository() {
        if (chatRepository == null) {
            // Creates any of the comment, auth and poll repositories that are not cached yet.
            // getPollRepository also calls getAuthRepository, so both end up holding the same auth
            // instance.
            chatRepository = new GroupRepositoryImpl(
                getCommentRepository(),
                getAuthRepository(), 
                getPollRepository()
            );
        }
        return chatRepository;
    }

    @Override
    public FeedRepository getPollRepository() {
        if (pollRepository == null) {
            // Each poll repository owns its own RemoteConfigRepository. After resetRepositories, a
            // new one is built along with it.
            pollRepository = new FirebaseFeedRepository(
                getAuthRepository(),
                new RemoteConfigRepository(),
                getPreferenceStore());
        }
        return pollRepository;
    }

    @Override
    public TopicRepository getStorageRepository() {
        if (storageRepository == null) {
            // Shares the single MessageCache from getDataSource with getCommentRepository.
            storageRepository = new FirebaseMessageRepository(getDataSource(), getPreferenceStore());
        }
        return storageRepository;
    }

    @Override
    public StatusRepository getSearchRepository() {
        return new FirebasePollRepository(getPreferenceStore());
    }

    @Override
    public LocationSource getLocationSource() {
        // Each call builds a new GoogleLocationSource with its own API client, so connections are
        // not shared between callers.
        return new GoogleLocationSource(NelsonApp.getAppContext());
    }

    @Override
    public UserRepository getFeedRepository() {
        return new LiveLocationRepository(getAuthRepository(), getPreferenceStore());
    }

    @Override
    public MembershipRepository getSettingsRepository() {
        return new FirebaseMembershipRepository();
    }

    @Override
    public ScreenshotDetector getFileManager() {
        return new ScreenshotDetector(NelsonApp.getAppContext());
    }

    @Override
    public EventRepository getLocalDataSource() {
        return new DeviceContactRepository(NelsonApp.getAppContext());
    }

    @Override
    public AccountService getSessionManager() {
        // The session manager is built fresh on each call, but it is wired to the cached comment
        // repository and analytics tracker.
        return new LoginManager(
            getCommentRepository(),
            getPreferenceStore(),
            getLocalDataSource());
    }

    @Override
    public UploadRepository getCommentRepository() {
        if (commentRepository == null) {
            // Uses the same MessageCache instance as the storage repository.
            commentRepository = new StorageRepositoryImpl(
                getDataSource(),
                NelsonApp.getAppContext(),
                getPreferenceStore());
        }
        return commentRepository;
    }

    @Override
    public NearbyRepository getGiphyRepository() {
        if (giphyRepository == null) {
            giphyRepository = new GiphyRepository();
        }
        return giphyRepository;
    }

    @Override
    public GroupRepository getUserRepository() {
        if (userRepository == null) {
            userRepository = new FirebaseGroupRepository(getAuthRepository());
        }
        return userRepository;
    }

    /**
     * Only the chat, poll and auth repositories are dropped. Storage, comment, user, Giphy,
     * analytics and the message cache stay cached, and the user repository keeps the auth instance
     * it was built with.
     */
    @Override
    public void resetRepositories() {
        chatRepository = null;
        pollRepository = null;
        authRepository = null;
    }

    @Override
    public AnalyticsTracker getPreferenceStore() {
        if (preferenceStore == null) {
            // One tracker is shared by every repository that takes it, and resetRepositories keeps
            // it.
            preferenceStore = new MixpanelAnalytics(NelsonApp.getAppContext());
        }
        return preferenceStore;
    }

    /**
     * Lazily created message cache that backs both the storage and the comment repositories.
     */
    private MessageCache getDataSource() {
        if (dataSource == null) {
            dataSource = new MessageCache(NelsonApp.getAppContext());
        }
        return dataSource;
    }
}
