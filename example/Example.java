/*
 * Asks SingletonFactory for StringBuilders and prints whether repeated requests return the same
 * object, with and without constructor arguments, and whether releaseCache makes later requests
 * build fresh ones.
 */
import cn.evledex.common.singletonfactory.SingletonFactory;

public class Example {
	
	public static void main(String[] args){
		StringBuilder first = SingletonFactory.getInstance(StringBuilder.class);
		System.out.println("getInstance(StringBuilder.class) again, same: " + (first == SingletonFactory.getInstance(StringBuilder.class)));
		// "one" appears twice so the printed identity hash shows whether equal argument values
		// reuse the first instance.
		for(String value : new String[]{"one", "two", "one"}){
			StringBuilder built = SingletonFactory.getInstance(StringBuilder.class, new Class<?>[]{String.class}, new Object[]{value});
			System.out.println("with \"" + value + "\": got \"" + built + "\", instance " + System.identityHashCode(built));
		}
		SingletonFactory.releaseCache();
		System.out.println("after releaseCache(), fresh: " + (first != SingletonFactory.getInstance(StringBuilder.class)));
	}
	
}
