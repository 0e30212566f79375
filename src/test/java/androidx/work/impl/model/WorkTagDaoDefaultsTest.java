/*
 * Checks that WorkTagDaoDefaults writes one tag row per tag for a work spec, through both
 * insertTags and insertTagsBridge, on a WorkManager database made for tests. Two work specs are
 * stored first. w-1 gets two tags; w-2 gets one tag through the bridge and then an empty set. The
 * rows are then read back by work spec id and by tag.
 */
package androidx.work.impl.model;

import static org.junit.Assert.assertEquals;

import androidx.work.Configuration;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class WorkTagDaoDefaultsTest {
    @Test
    public void insertsOneTagRowPerTagForTheWorker() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // WorkManager with its own database (the in-memory kind it makes for tests), not registered as the app's instance.
        WorkManagerImpl workManager = WorkManagerImplExtKt.createTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(executor).build(), new WorkManagerTaskExecutor(executor));
        try {
            WorkDatabase db = workManager.getWorkDatabase();
            // Work specs go in before any tags, since every tag row below names one of these ids.
            db.workSpecDao().insertWorkSpec(new WorkSpec("w-1", "app.SomeWorker"));
            db.workSpecDao().insertWorkSpec(new WorkSpec("w-2", "app.SomeWorker"));

            WorkTagDaoDefaults.insertTags(db.workTagDao(), "w-1", new HashSet<>(Arrays.asList("sync", "daily")));
            WorkTagDaoDefaults.insertTagsBridge(db.workTagDao(), "w-2", Collections.singleton("once"));
            // An empty set must add nothing: w-2 still has only its one tag afterwards.
            WorkTagDaoDefaults.insertTags(db.workTagDao(), "w-2", Collections.emptySet());

            // The size check comes first because the set comparison below would hide a duplicated
            // row.
            assertEquals(2, db.workTagDao().getTagsForWorkSpecId("w-1").size());
            assertEquals(new HashSet<>(Arrays.asList("sync", "daily")),
                    new HashSet<>(db.workTagDao().getTagsForWorkSpecId("w-1")));
            assertEquals(Collections.singletonList("once"), db.workTagDao().getTagsForWorkSpecId("w-2"));
            // Only w-1 carries "daily", so the reverse lookup returns exactly one id.
            assertEquals(Collections.singletonList("w-1"), db.workTagDao().getWorkSpecIdsWithTag("daily"));
        } finally {
            // Closing in finally releases the database even when an assertion fails. The executor
            // is shut down afterwards, since the configuration gave it to WorkManager.
            WorkManagerImplExtKt.close(workManager);
            executor.shutdown();
        }
    }
}
