/*
 * Caches loaded classes by name, loading each through the thread's context class loader or, when
 * none is set, Class.forName.
 */
package com.telrinia.utils.data.persistent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClassLookup {

	static Map<String, Class> map = new ConcurrentHashMap();
	public static Class getNew(String className) throws ClassNotFoundException{
		if(map.containsKey(className)){
			return map.get(className);
		}else{
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			Class t = (loader != null)? loader.loadClass(className) : Class.forName(className);
			map.put(className, t);
			return t;
		}			
	}

}
