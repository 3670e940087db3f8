/*
 * Loads a named class from an application directory through a new URLClassLoader, and caches the
 * class by directory and name so repeat calls reuse it. The classpath comes from the lines of a
 * kpstub.conf file in that directory or, without that file, from every jar directly inside it. The
 * static block resets JDK logging before any loading happens. Two helpers turn a string into
 * ISO-8859-1 bytes and format a throwable as text.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.LogManager;

public final class KPStub {

	/**
	 * Entries are never removed, so each cached class, and through it its loader, stays reachable
	 * for the life of the process.
	 */
	private static final HashMap<String, Class> cachedClasses;
	
	static {
		// disable Java logging
		LogManager.getLogManager().reset(); 
		cachedClasses = new HashMap<String, Class>();
	}
	
	private KPStub() {
	}
	
	public static Class load(String appPath, String className) throws Exception {
		URLClassLoader appClassLoader;
		String key;
		Class clazz;
		
		// For appPath "/apps/a" and className "com/x/Main" the key is "/apps/a+com/x/Main";
		// slashes stay in the key, so "com/x/Main" and "com.x.Main" are cached separately.
		key = appPath + "+" + className;
		if (!cachedClasses.containsKey(key)) {
			// key not exists, create it
			URL[] classLoaderUrls = getClassLoaderUrls(appPath);		 
			// With the context loader as parent, parent-first delegation means classes it can
			// already see win over the app's jars.
			appClassLoader = new URLClassLoader(classLoaderUrls, Thread.currentThread().getContextClassLoader());		
			try {
				clazz = appClassLoader.loadClass(className.replace('/', '.'));
			} catch (ClassNotFoundException e) {
				// release the jars the failed loader opened
				appClassLoader.close();
				throw e;
			}
			cachedClasses.put(key, clazz);
		} else {
			// key exists, return cached class
			clazz = cachedClasses.get(key);
		}
		return clazz;
	}

	private static URL[] getClassLoaderUrls(String appRoot) throws Exception {
		List<URL> urls = new ArrayList<URL>();
	    File appConfFile = new File(appRoot, "kpstub.conf");

	    if (appConfFile.exists()) {
	        // load the KPStub configuration file
	        FileReader fr = null;
	        BufferedReader br = null;
	          
	        try {
	        	fr = new FileReader(appConfFile);
	        	br = new BufferedReader(fr);
	        	String line;
	    	  
	        	while ((line = br.readLine()) != null) {
	        		// Other lines are paths relative to appRoot, and "*" may appear more than
	        		// once, adding the same jars again.
	        		if (line.length() == 0)
	        			continue;
	        		else if (line.equals("*")) {
	        			// wildcard --> load every jar file
	        			loadJarsInPath(appRoot, urls);
	        		} else {
	        			urls.add(new File(appRoot, line).toURI().toURL());
	        		}
	        	}
	        } finally {
	        	if (br != null)
	        		br.close();
	        	if (fr != null)
	        		fr.close();
	        }
	    } else {
	    	// configuration file doesn't exist -> load every jar file
	    	loadJarsInPath(appRoot, urls);
	    }
	      
	    URL[] result = new URL[urls.size()];
	    urls.toArray(result);
	    
	    return result;
	}

	private static void loadJarsInPath(String path, List<URL> urls) throws Exception {
		// Only regular files directly in the directory whose names end in lowercase ".jar" are
		// added; subdirectories are not searched.
		for (File file : new File(path).listFiles()) {
			if (file.isFile() && file.getName().endsWith(".jar")) {
				urls.add(file.toURI().toURL());
			}
		}
	}
	
	public static byte[] toIsoBytes(String s) throws UnsupportedEncodingException {
		return s.getBytes("ISO-8859-1");
	}
	
	/**
	 * Produces the throwable's toString line, a "Stack Trace:" line, then one tab-indented line
	 * per frame.
	 */
	public static String getExceptionDetails(Throwable ex) {
		StringBuilder ret;
		String nl = System.getProperty("line.separator");
		ret = new StringBuilder();
		
		ret.append(ex.toString());
		ret.append(nl);
		ret.append("Stack Trace:");
		ret.append(nl);
		for (StackTraceElement e : ex.getStackTrace()) {
			ret.append("\t" + e.toString());
			ret.append(nl);
		}
		
		return ret.toString();
	}
}
