package com.braberix.groovy;

import com.apimastery.logging.Logger;
import com.apimastery.logging.LoggerFactory;
import com.braberix.context.Context;
import com.braberix.io.FileInputStreamSupplier;
import com.braberix.io.InputStreamSupplier;
import com.braberix.scripting.CompiledScriptCode;
import com.braberix.scripting.ScriptExecutor;
import com.braberix.scripting.ScriptExecutorBase;
import com.braberix.scripting.ScriptingException;
import com.braberix.util.IOUtils;

import groovy.lang.Binding;
import groovy.lang.DelegatingMetaClass;
import groovy.lang.GroovyClassLoader;
import groovy.lang.MetaClass;
import groovy.lang.MissingMethodException;
import groovy.lang.Script;
import groovy.lang.Tuple;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.codehaus.groovy.runtime.InvokerHelper;
import org.codehaus.groovy.runtime.MetaClassHelper;
import org.codehaus.groovy.runtime.MethodClosure;
import org.codehaus.groovy.util.ManagedConcurrentValueMap;
import org.codehaus.groovy.util.ReferenceBundle;

/**
 * Runs Groovy scripts and keeps the methods of loaded scripts as global methods. Any script run by
 * this executor can call them by name when its own class lacks the method.
 */
public class GroovyScriptExecutor extends ScriptExecutorBase {
    private static final Class<?> CLASS = GroovyScriptExecutor.class;
    private static final String CLASS_NAME = CLASS.getName();

    private static final Logger LOGGER = LoggerFactory.getLogger(CLASS);

    //
    // --- Global ScriptExecutor ---
    //

    private static final ScriptExecutor INSTANCE = new GroovyScriptExecutor();

    /**
     * Get the global Groovy script executor that can be used throughout the application.
     *
     * @return  Shared Groovy script executor instance.
     */
    public static ScriptExecutor getGlobal() { return INSTANCE; }

    //
    // --- Script Files Support ---
    //

    // Filename filter that accepts all files
    private static final FilenameFilter ACCEPT_ALL_FILES_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return true;
        }
    };

    //
    // --- Class Data Members ---
    //

    // Shared GroovyClassLoader used to compile the scripts.
    // Compiled script classes are cached keyed by the script source (softly referenced),
    // and global script methods are mapped by method name to their declaring class.
    private static GroovyClassLoader clGroovyClassLoader = GroovySupport.getSharedClassLoader();
    /**
     * Keyed by the full script source, so identical text reuses its class. Soft references let the
     * JVM drop entries under memory pressure, and a later lookup then recompiles under a new
     * generated name.
     */
    private final ManagedConcurrentValueMap<String, Class<?>> mScriptClassesMap =
        new ManagedConcurrentValueMap<>(ReferenceBundle.getSoftBundle());

    /**
     * Hard references keep entries for the executor's lifetime. The key is only the method name,
     * so when two scripts define the same name, the one loaded last wins. Every public method is
     * registered, inherited ones included.
     */
    private final ManagedConcurrentValueMap<String, Class<?>> mGlobalScriptMethods =
        new ManagedConcurrentValueMap<>(ReferenceBundle.getHardBundle());

    /**
     * Static, so generated names stay unique across all executors sharing the class loader.
     */
    private static final AtomicLong clScriptCounter = new AtomicLong(0);

    //
    // --- Class Methods ---
    //

    /**
     * Generates a unique script file name for compiling a script.
     *
     * @return  A unique script file name.
     */
    private static synchronized String generateScriptName() {
        // The first call yields "ApiSimScript1.groovy", the next "ApiSimScript2.groovy".
        return "ApiSimScript" + clScriptCounter.addAndGet(1) + ".groovy";
    }

    //
    // --- Constructors ---
    //

    /**
     * Creates an instance of GroovyScriptExecutor.
     */
    public GroovyScriptExecutor() {
    }

    /**
     * Creates an instance of GroovyScriptExecutor and initializes it by loading
     * all scripts from the given directories.
     *
     * @param srcDirs   Any number of directory paths.
     */
    public GroovyScriptExecutor(String... srcDirs) {
        // Files that fail to load are logged and skipped, so construction does not fail because of
        // one bad script.
        this.loadScripts(srcDirs);
    }

    //
    // --- Compiled scripting support ---
    //

    public boolean canCompile() {
        return true;
    }

    //
    // --- Script Loading Methods ---
    //

    public void loadScripts(String... srcDirs) {
        this.loadScripts(ACCEPT_ALL_FILES_FILTER, srcDirs);
    }

    public void loadScripts(FilenameFilter filter, String... dirs) {
        final String locp = CLASS_NAME +
                ".loadScripts(FilenameFilter, String... dirs)";

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(locp + ": " + "dirs=" + Arrays.toString(dirs));
        }

        // A null array loads nothing.
        if (dirs == null) {
            return;
        }

        List<String> scriptFiles = new LinkedList<>();

        // Discover all the script files in all the directories
        for (String d : dirs) {
            discoverScriptFiles(d, filter, scriptFiles);
        }

        // Load all the script files into memory
        this.loadScriptFiles(scriptFiles.toArray(new String[0]));
    }

    /**
     * For a directory, only its top-level regular files are collected and subdirectories are not
     * searched. For a single file, filter.accept gets a null dir and the full path as name, so
     * filters must handle a null dir. Paths that are neither a file nor a directory add nothing.
     */
    private void discoverScriptFiles(String path, FilenameFilter filter, List<String> results) {
        // Check for null filter
        if (filter == null) {
            filter = ACCEPT_ALL_FILES_FILTER;
        }

        // Get the input path as a file
        File file = new File(path);

        // Get the files that are at the top level if this is a directory
        if(file.isDirectory()) {
            File[] children = file.listFiles(filter);
            for(File child : children){
                if(!child.isFile()){
                    continue;
                }
                results.add(child.getPath());
            }

        } else if(file.isFile()) {
            // Accept the file, if it passes the filter
            String fname = file.getPath();
            if(filter.accept(null, fname)){
                results.add(fname);
            }
        }
    }

    /**
     * Returns how many calls to loadScriptFile completed. A ScriptingException or
     * FileNotFoundException is logged, and the remaining files are still processed.
     */
    public int loadScriptFiles(String... fileSpecs) {
        final String locp = CLASS_NAME +
                ".loadScriptFiles(String... fileSpecs)";

        // Return the number of scripts loaded
        int numLoaded = 0;

        // Process each file in the discovered file list
        if (fileSpecs != null) {

            for (String fs : fileSpecs) {
                try {
                    loadScriptFile(fs);
                    ++numLoaded;
                } catch (ScriptingException e) {
                    LOGGER.error(locp + ": " + e);
                    continue;
                } catch (FileNotFoundException e) {
                    LOGGER.error(locp + ": " + e);
                    continue;
                }
            }
        }

        return numLoaded;
    }

    /**
     * A null or blank fileSpec is ignored. The file is read fully and decoded as UTF-8 whatever
     * the platform default, then compiled and registered through loadScript.
     */
    public void loadScriptFile(String fileSpec) throws ScriptingException, FileNotFoundException {
        final String locp = CLASS_NAME +
                ".loadScriptFile(String fileSpec)";

        // Process the input script file
        if (fileSpec == null || fileSpec.trim().length() <= 0) {
            return;
        }

        InputStream in = null;
        try {
            // Load the script file content as a byte[]
            InputStreamSupplier iss = new FileInputStreamSupplier(fileSpec);
            in = iss.getInput();

            // Check for null input stream
            if (in == null) {
                throw new FileNotFoundException(locp + ": " +
                        "fileSpec=" + fileSpec);
            }

            // Load the file as UTF-8 content in memory
            byte[] b = IOUtils.loadInMemory(in);
            String src = new String(b, "UTF-8");

            // Compile the script and register its methods as global script methods
            loadScript(src);

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(locp + ": " + "evaluated script file '" + fileSpec + "'");
            }

        } catch(FileNotFoundException e) {
            throw e;
        } catch(IOException e) {
            // Log the exception
            if (LOGGER.isDebugEnabled()) {
                LOGGER.error(locp + ": " + e, e);
            }
            throw new ScriptingException(locp + ": " + e, e);

        } finally {
            // Close the stream
            IOUtils.closeSafely(in);
        }
    }

    /**
     * Compiles on a cache miss, then maps every public method name of the class to it.
     * Registration runs on cache hits too, so reloading the same text makes its methods win again.
     */
    public void loadScript(String scriptText) throws ScriptingException {
        // Check the map to see if the script is already compiled
        Class<?> c = mScriptClassesMap.get(scriptText);

        if (c == null) {
            String sname = generateScriptName();
            try {
                c = GroovySupport.compileToClass(clGroovyClassLoader, scriptText, sname, "x");
            } catch (RuntimeException e) {
                throw new ScriptingException(e.getMessage(), e);
            }
            mScriptClassesMap.put(scriptText, c);
        }

        // Load all methods in this class in the global script methods map
        for (Method m : c.getMethods()) {
            mGlobalScriptMethods.put(m.getName(), c);
        }
    }

    //
    // --- Script Execution Methods ---
    //

    private Object eval0(Class<?> c, Map<String, Object> binds) {
        // Pass the caller's variables in as a groovy binding
        Binding binding;
        // With binds present, the binding carries the "_context" entry as its context. Null binds
        // fall back to a plain Binding with no context.
        if (binds != null) {
            Context context = (Context) binds.get("_context");
            binding = new GroovyTemplateBinding(context, binds);
        } else {
            binding = new Binding(binds);
        }

        // Create the script object
        Script script = InvokerHelper.createScript(c, binding);

        // Wrap the script objects meta class in a delegating meta class
        // that falls back to the global script methods for missing methods
        // Captured before replacement so that the delegating meta class forwards to the script's
        // own meta class and not to itself.
        final MetaClass metaClass = script.getMetaClass();
        MetaClass delegatingMetaClass = new DelegatingMetaClass(metaClass) {

            // Normalizes the argument forms: null becomes no arguments, a Tuple or Object[] is
            // spread, and any other value becomes one argument. All forms go through the Object[]
            // overload, which holds the fallback.
            public Object invokeMethod(Object object, String methodName, Object arguments) {
                if (arguments == null) {
                    return invokeMethod(object, methodName, MetaClassHelper.EMPTY_ARRAY);
                } else if (arguments instanceof Tuple) {
                    Tuple t = (Tuple) arguments;
                    return invokeMethod(object, methodName, t.toArray());
                } else if (arguments instanceof Object[]) {
                    Object[] a = (Object[]) arguments;
                    return invokeMethod(object, methodName, a);
                } else {
                    return invokeMethod(object, methodName, new Object[] {arguments});
                }
            }

            @Override
            public Object invokeMethod(Object object, String methodName, Object[] args) {
                // The script's own methods take precedence, and only a missing method falls back
                // to the global map.
                try {
                    return super.invokeMethod(object, methodName, args);
                } catch(MissingMethodException mme) {
                    // The global method runs on a new instance of its declaring script with this
                    // script's binding, so it sees the same variables.
                    return callGlobal(methodName, args, binding);
                }
            }

            @Override
            public Object invokeStaticMethod(Object object, String methodName, Object[] args) {
                try {
                    return super.invokeStaticMethod(object, methodName, args);
                } catch(MissingMethodException mme) {
                    return callGlobal(methodName, args, binding);
                }
            }
        };

        // Replace the meta class with the delegating meta class
        script.setMetaClass(delegatingMetaClass);

        // Run the script
        return script.run();
    }

    /**
     * The returned code holds the class itself and not a cache lookup, so it still works after the
     * soft cache drops the entry.
     */
    protected CompiledScriptCode doCompile(String scriptText) throws ScriptingException {
        // Check the map to see if the script is already compiled
        Class<?> c = mScriptClassesMap.get(scriptText);

        if (c == null) {
            String sname = generateScriptName();
            c = GroovySupport.compileToClass(clGroovyClassLoader, scriptText, sname, "x");
            mScriptClassesMap.put(scriptText, c);
        }

        final Class<?> sc = c;
        // Return the wrapper
        return new CompiledScriptCode() {
            @Override
            public Object eval(Map<String, Object> binds) throws ScriptingException {
                return eval0(sc, binds);
            }
        };
    }

    /**
     * An unknown name is logged and raised as MissingMethodException with this executor's class as
     * the receiver type.
     */
    private Object callGlobal(String methodName, Object[] args, Binding binding) {
        final String locp = CLASS_NAME +
                ".callGlobal(String methodName, Object[] args, Binding)";

        Class<?> c = mGlobalScriptMethods.get(methodName);
        if (c == null) {
            LOGGER.error(locp + ": " +
                    "missing method named '" + methodName + "'");
            throw new MissingMethodException(methodName, this.getClass(), args);
        }

        // A new script instance is created for every call, so script fields are not shared between
        // calls.
        Script script = InvokerHelper.createScript(c, binding);
        MethodClosure methodClosure = new MethodClosure(script, methodName);
        return methodClosure.call(args);
    }

    public Object execute(String scriptText, Map<String, Object> binds) throws ScriptingException {
        // Check the map to see if the script is already compiled
        Class<?> c = mScriptClassesMap.get(scriptText);

        if (c == null) {
            String sname = generateScriptName();
            c = GroovySupport.compileToClass(clGroovyClassLoader, scriptText, sname, "x");
        }

        return eval0(c, binds);
    }

    /**
     * The binds go unchanged to the compiled code's eval.
     */
    public Object execute(CompiledScriptCode cscode, Map<String, Object> binds) throws ScriptingException {
        return cscode.eval(binds);
    }

}
