/*
 * Caches the same poll message twice under one chat, topic and id. It then checks that loading the
 * topic gives one message with two options, rather than two copies or four options. Each call
 * blocks, so both writes finish before the load.
 */
package co.welnevo.nelson.model.repositories.firebase;

import android.app.Application;

import co.welnevo.nelson.model.data.Poll;
import co.welnevo.nelson.model.data.PollOption;
import co.welnevo.nelson.model.data.Snap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/**
 * The offline message cache: a message cached again under the same id replaces the earlier copy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageCacheTest {

    @Test
    public void pollCachedTwiceKeepsOneSetOfOptions() {
        MessageCache cache = new MessageCache(RuntimeEnvironment.getApplication());
        Poll poll = new Poll("m1", -1, Arrays.asList(new PollOption(0, "Tea"), new PollOption(1, "Coffee")), "u1");
        Snap snap = new Snap(null, "u1", "Ann Lee", null, poll, null);

        // Both calls use the same c1, t1 and m1, so the second write must replace the first.
        cache.cacheMessage("c1", "t1", "m1", snap).toBlocking().value();
        cache.cacheMessage("c1", "t1", "m1", snap).toBlocking().value();

        Snap[] cached = cache.loadMessages("c1", "t1").toBlocking().single();
        assertEquals(1, cached.length);
        // Two options, so the second write did not add the poll's options a second time.
        assertEquals(2, cached[0].getPoll().getOptions().size());
    }
}
