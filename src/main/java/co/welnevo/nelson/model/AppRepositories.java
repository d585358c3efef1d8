/*
 * Gives app code one shared access point to repositories and services. Every getter delegates to
 * the ModelProvider held by the single instance, so any caching the provider does is shared by all
 * callers. clearCaches asks that same provider to reset its repositories.
 */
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
 * The instance is created lazily on the first call, and later calls return the same one.
 */
public class AppRepositories {
  /**
   * Created once per AppRepositories and never reassigned, so resetRepositories acts on the same
   * provider that the getters read from.
   */
  private ModelProvider factory = new ModelProviderImpl();
  private static AppRepositories instance;

  public static AppRepositories getInstance() {
    // The instance is created on the first call; after that the same object, and so the same
    // provider, is returned.
    if (instance == null) {
      instance = new AppRepositories();
    }

    return instance;
  }

  public TopicRepository getTopicRepository() {
    return factory.getTopicRepository();
  }

  public StatusRepository getStatusRepository() {
    return factory.getStatusRepository();
  }

  public ProfileRepository getProfileRepository() {
    return factory.getProfileRepository();
  }

  public PostRepository getPostRepository() {
    return factory.getPostRepository();
  }

  public FeedRepository getFeedRepository() {
    return factory.getFeedRepository();
  }

  public LocationSource getLocationSource() {
    return factory.getLocationSource();
  }

  public UserRepository getUserRepository() {
    return factory.getUserRepository();
  }

  public MembershipRepository getMembershipRepository() {
    return factory.getMembershipRepository();
  }

  public ScreenshotDetector getScreenshotDetector() {
    return factory.getScreenshotDetector();
  }

  public EventRepository getEventRepository() {
    return factory.getEventRepository();
  }

  /**
   * Delegates to resetRepositories. Callers that kept a repository reference from before this
   * call, as PollCreationFragment does from onCreate, still hold that reference.
   */
  public void clearCaches() {
    factory.resetRepositories();
  }

  public AccountService getAccountService() {
    return factory.getAccountService();
  }

  public GroupRepository getGroupRepository() {
    return factory.getGroupRepository();
  }

  public UploadRepository getUploadRepository() {
    return factory.getUploadRepository();
  }

  public NearbyRepository getGiphyRepository() {
    return factory.getGiphyRepository();
  }

  public AnalyticsTracker getAnalyticsTracker() {
    return factory.getAnalyticsTracker();
  }
}
