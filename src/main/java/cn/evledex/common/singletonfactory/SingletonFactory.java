/*
 * Keeps at most one object per cache key in a shared synchronized map and builds it by reflection
 * on the first request. Both getInstance variants look the key up and create the instance only
 * when it is absent. Creation errors are logged and yield null, and null is never stored, so a
 * later call tries again. releaseCache empties the map, so later requests build new instances.
 */
package cn.evledex.common.singletonfactory;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SingletonFactory {
	
	private static final String TAG = SingletonFactory.class.getSimpleName();
	/**
	 * Maps a class name, or a class name plus joined arguments, to the single instance built for
	 * it.
	 */
	private static Map<String, Object> instanceCache = 
		Collections.synchronizedMap(new HashMap<String, Object>());
	
	@SuppressWarnings("unchecked")
	public static <T> T getInstance(Class<T> clazz){
		
		synchronized (SingletonFactory.class) {
			if(instanceCache == null){
				instanceCache = Collections.synchronizedMap(new HashMap<String, Object>());
			}
		}
		
		T instance = null;
		// Locking the map across lookup, creation and put keeps two threads from both building an
		// instance for the same key.
		synchronized(instanceCache){
			instance = (T) instanceCache.get(clazz.getName());
			if(instance == null){
				instance = createInstance(clazz);
				if(instance != null){
					instanceCache.put(clazz.getName(), instance);
				}
			}
		}
		return instance;
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T getInstance(Class<T> clazz, Class<?>[] parameterTypes, Object[] args){
		
		// With null or empty args the key stays the bare class name, so this entry is shared with
		// the one-argument getInstance.
		String key = clazz.getName();

		synchronized (SingletonFactory.class) {
			if(instanceCache == null){
				instanceCache = Collections.synchronizedMap(new HashMap<String, Object>());
			}
		}
		
		T instance = null;
		synchronized(instanceCache){
			// the cache key is the class name followed by each constructor argument
			if(args != null){
				// Each argument's toString() text is joined with "|", so arguments whose
				// toString() values match share one instance; e.g. (Foo, ["a", 1]) gives
				// "pkg.Foo|a|1".
				for(int i = 0; i < args.length; i++){
					key = key + "|" + args[i];
				}
			}
			instance = (T) instanceCache.get(key);
			if(instance == null){
				instance = createInstanceWithArgs(clazz, parameterTypes, args);
				if(instance != null){
					instanceCache.put(key, instance);
				}
			}
		}
		return instance;
	}
	
	private static <T> T createInstance(Class<T> clazz){
		T instance = null;
		try {
			// Needs an accessible no-argument constructor; otherwise the exception is logged and
			// null is returned.
			instance = clazz.newInstance();
		} catch (InstantiationException e) {
			Log.e(TAG, "创建对象实例失败!" + e.toString());
		} catch (IllegalAccessException e) {
			Log.e(TAG, "创建对象实例失败!" + e.toString());
		}
		return instance;
	}
	
	private static <T> T createInstanceWithArgs(Class<T> clazz, Class<?>[] parameterTypes, Object[] args){
		T instance = null;
		try {
			// getConstructor finds only public constructors whose parameter types match exactly.
			Constructor<T> constructor = clazz.getConstructor(parameterTypes);
			instance = constructor.newInstance(args);
		} catch (InstantiationException e) {
			Log.e(TAG, "创建对象实例失败!" + e.toString());
		} catch (Exception e) {
			Log.e(TAG, "创建对象实例失败!" + e.toString());
		}
		return instance;
	}
	
	/**
	 * Callers that already hold instances keep them.
	 */
	public static void releaseCache(){
		if(instanceCache != null){
			instanceCache.clear();
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
}
