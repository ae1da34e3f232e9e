/*
 * Checks SingletonFactory's caching behaviour under Robolectric, whose ShadowLog captures Android
 * Log output. Small nested classes serve as targets: one with only a default constructor, one with
 * default and two-argument constructors, one without a default constructor, and one whose slow
 * constructor counts its runs. The factory's cache is reached through static calls, so setUp
 * empties it before each test to keep results from leaking between tests.
 */
package cn.evledex.common.singletonfactory;

import static org.junit.Assert.*;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SingletonFactoryTest {
	
	public static class Plain {}
	
	public static class Pair {
		final String name;
		final Integer number;
		public Pair(){ this(null, null); }
		public Pair(String name, Integer number){ this.name = name; this.number = number; }
	}
	
	/**
	 * With no no-argument constructor, the plain getInstance call cannot build this class, and the
	 * test expects null.
	 */
	public static class NoDefault {
		public NoDefault(String name){}
	}
	
	/**
	 * The sleep holds the first caller inside construction long enough for a second thread to
	 * arrive while the first is still building.
	 */
	public static class Slow {
		static final AtomicInteger built = new AtomicInteger();
		public Slow() throws InterruptedException {
			built.incrementAndGet();
			Thread.sleep(200);
		}
	}
	
	/**
	 * These types match Pair's two-argument constructor.
	 */
	private static final Class<?>[] TYPES = {String.class, Integer.class};
	
	@Before
	public void setUp(){
		SingletonFactory.releaseCache();
	}
	
	@Test
	public void getInstanceGivesOneInstancePerClass(){
		Plain plain = SingletonFactory.getInstance(Plain.class);
		assertNotNull(plain);
		// The assertions below expect the cached instance to survive both a new factory object and
		// a forced collection.
		new SingletonFactory();
		System.gc();
		System.runFinalization();
		assertSame(plain, SingletonFactory.getInstance(Plain.class));
		assertNotSame(plain, SingletonFactory.getInstance(Pair.class));
	}
	
	@Test
	public void getInstanceWithArgsGivesOneInstancePerArgumentValues(){
		Pair pair = SingletonFactory.getInstance(Pair.class, TYPES, new Object[]{"a", 1});
		assertEquals("a", pair.name);
		assertEquals(Integer.valueOf(1), pair.number);
		assertSame(pair, SingletonFactory.getInstance(Pair.class, TYPES, new Object[]{"a", 1}));
		assertNotSame(pair, SingletonFactory.getInstance(Pair.class, TYPES, new Object[]{"a", 2}));
	}
	
	@Test
	public void releaseCacheMakesLaterCallsBuildFresh(){
		Plain plain = SingletonFactory.getInstance(Plain.class);
		SingletonFactory.releaseCache();
		Plain fresh = SingletonFactory.getInstance(Plain.class);
		assertNotNull(fresh);
		assertNotSame(plain, fresh);
	}
	
	@Test
	public void failedCreationLogsAnErrorGivesNullAndIsNotCached(){
		assertNull(SingletonFactory.getInstance(NoDefault.class));
		assertNull(SingletonFactory.getInstance(NoDefault.class));
		// No Pair constructor takes a Long, so this is the third failure.
		assertNull(SingletonFactory.getInstance(Pair.class, new Class<?>[]{Long.class}, new Object[]{1L}));
		// One error per failed call is expected; the repeated NoDefault failure shows that a
		// failure is not cached.
		assertEquals(3, ShadowLog.getLogsForTag("SingletonFactory").size());
		assertEquals(Log.ERROR, ShadowLog.getLogsForTag("SingletonFactory").get(2).type);
	}
	
	@Test
	public void nullArgsShareTheNoArgumentInstanceAndNullElementsAreBuiltWith(){
		Pair plain = SingletonFactory.getInstance(Pair.class);
		// Null types and arguments are expected to map to the no-argument instance.
		assertSame(plain, SingletonFactory.getInstance(Pair.class, null, null));
		Pair pair = SingletonFactory.getInstance(Pair.class, TYPES, new Object[]{null, 3});
		assertNull(pair.name);
		assertEquals(Integer.valueOf(3), pair.number);
		assertSame(pair, SingletonFactory.getInstance(Pair.class, TYPES, new Object[]{null, 3}));
	}
	
	@Test
	public void twoThreadsAskingAtOnceConstructOnce() throws InterruptedException {
		Thread[] threads = new Thread[2];
		for(int i = 0; i < threads.length; i++){
			threads[i] = new Thread(() -> SingletonFactory.getInstance(Slow.class));
			threads[i].start();
		}
		for(Thread thread : threads){
			thread.join();
		}
		// Slow.built is static and is not reset by setUp, so this count depends on no other test
		// creating Slow.
		assertEquals(1, Slow.built.get());
	}
	
}
