package co.welnevo.nelson.model;

import co.welnevo.nelson.model.analytics.AnalyticsTracker;
import co.welnevo.nelson.model.provider.ModelProvider;
import co.welnevo.nelson.model.provider.ModelProviderImpl;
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

/**
 * The instance is created lazily on the first call, and later calls return the same one. Getter
 * names differ from the factory methods they call, so go by the return type.
 */
public class AppRepositories {
  /**
   * One provider is held per instance, so every getter draws from the same factory.
   */
  private ModelProvider factory = new ModelProviderImpl();
  private static AppRepositories instance;

  public static AppRepositories getInstance() {
    if (instance == null) {
      instance = new AppRepositories();
    }

    return instance;
  }

  public TopicRepository getPollCreationRepository() {
    return factory.getTopicRepository();
  }

  public StatusRepository getPollEditRepository() {
    return factory.getStatusRepository();
  }

  public ProfileRepository getProfileRepository() {
    return factory.getProfileRepository();
  }

  public PostRepository getMessageRepository() {
    return factory.getPostRepository();
  }

  public FeedRepository getThreadRepository() {
    return factory.getFeedRepository();
  }

  public LocationSource getVideoRepository() {
    return factory.getLocationSource();
  }

  public UserRepository getStorageRepository() {
    return factory.getUserRepository();
  }

  public MembershipRepository getNotificationRepository() {
    return factory.getMembershipRepository();
  }

  public ScreenshotDetector getPreferences() {
    return factory.getScreenshotDetector();
  }

  public EventRepository getCallRepository() {
    return factory.getEventRepository();
  }

  /**
   * Resets the repositories held by the provider. Later getters return whatever the provider hands
   * out after the reset.
   */
  public void clearCaches() {
    factory.resetRepositories();
  }

  public AccountService getAccountService() {
    return factory.getAccountService();
  }

  public GroupRepository getSyncRepository() {
    return factory.getGroupRepository();
  }

  public UploadRepository getGifRepository() {
    return factory.getUploadRepository();
  }

  public NearbyRepository getSettingsRepository() {
    return factory.getGiphyRepository();
  }

  public AnalyticsTracker getAnalyticsTracker() {
    return factory.getAnalyticsTracker();
  }
}
