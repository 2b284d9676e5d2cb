/*
 * Renders one link object as JSON whose payload can include a value fetched from a remote service.
 * The caller first supplies the link through the setter (the model name and type are declared in
 * MODEL_TYPES); then run reads the property named "remoteId" plus the listener's suffix. If that
 * value is a Future, run waits for it, and a failed fetch becomes a small error map. The link is
 * rendered with only id, remoteId and version, plus a closure that shares the two References and
 * writes the fetched value under that property name when it is truthy. The private helpers lazily
 * link dynamic call sites and cache each one in a per-class cell.
 */
package unnamed;

import com.galmetro.okapi.http.OkapiHttpException;
import com.galmetro.okapi.remote_resources.RemoteOkapiLink;
import com.galmetro.okapi.remote_resources.RemoteOkapiLinkListener;

import grails.plugin.json.view.JsonViewWritableScript;

import groovy.lang.GString;
import groovy.lang.MetaClass;
import groovy.lang.MetaProperty;
import groovy.lang.Reference;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.codehaus.groovy.reflection.ClassInfo;
import org.codehaus.groovy.runtime.DefaultGroovyMethods;
import org.codehaus.groovy.runtime.GStringImpl;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.codehaus.groovy.runtime.ScriptBytecodeAdapter;
import org.codehaus.groovy.vmplugin.v8.IndyInterface;

public class grails_okapi_remoteOkapiLink__remoteOkapiLink_gson extends JsonViewWritableScript {
    RemoteOkapiLink remoteOkapiLink = null;
    public static final Map MODEL_TYPES = ScriptBytecodeAdapter.createMap(new Object[] { "remoteOkapiLink", RemoteOkapiLink.class });
    private static ClassInfo $staticClassInfo;
    public static transient boolean __$stMC;

    public static void main(String... args) {
        InvokerHelper.runScript(grails_okapi_remoteOkapiLink__remoteOkapiLink_gson.class, args);
    }

    public Object run() {
        try {
            // The name is "remoteId" followed by the listener's fetched-property suffix.
            // Both values are held in References so the closure built at render time reads the
            // same cells that this method fills in.
            Reference objectProperty = new Reference(castToString(new GStringImpl(new Object[]{ RemoteOkapiLinkListener.FETCHED_PROPERTY_SUFFIX }, new String[]{ "remoteId", "" })));
            // Stays null when the property is missing or its check fails, and the closure writes
            // nothing for a null value, so the output then holds only the three included fields.
            Reference remoteObjValue = new Reference(null);

            // Yields null when the link's class has no property with this name, which skips the
            // whole fetch block.
            MetaProperty metaProp = DefaultGroovyMethods.hasProperty(remoteOkapiLink, (String) objectProperty.get());

            // checkProperty applies Groovy truth to the MetaProperty through a linked cast site,
            // so a non-null property passes here.
            if (metaProp != null && checkProperty(metaProp)) {

                try {
                    // Read the fetched remote value and resolve it if it is still pending
                    remoteObjValue.set(remoteOkapiLink != null ? DefaultGroovyMethods.getAt(remoteOkapiLink, (String) objectProperty.get()) : null);
                    // future.get blocks until the fetch finishes and throws ExecutionException
                    // when the task failed. InterruptedException is not caught here and leaves run
                    // through the outer catch.
                    if (remoteObjValue.get() instanceof Future) {
                        // Goes through a dynamic asType call site (cell 3) rather than a plain
                        // Java cast.
                        Future future = (Future) castFuture(remoteObjValue.get(), Future.class);
                        remoteObjValue.set(future != null ? future.get() : null);
                    }

                } catch (ExecutionException ee) {
                    // HTTP failures become a map holding the status code and message, so the
                    // view still renders. Anything other than an ExecutionException propagates
                    // unchanged.
                    if (ee.getCause() instanceof OkapiHttpException) {

                        // Linked separately in cell 4 because its receiver type is Throwable, not
                        // Object.
                        OkapiHttpException oe = (OkapiHttpException) castCause(ee.getCause(), OkapiHttpException.class);
                        // A cause with status 404 and message "Not Found" yields {error: 404,
                        // message: "Not Found"}.
                        remoteObjValue.set(ScriptBytecodeAdapter.createMap(new Object[] { "error", oe.getStatusCode(), "message", oe.getMessage() }));

                    } else {
                        // Here the name is that of the ExecutionException itself, not its cause,
                        // so error is a class-name string in this branch and a status code in the
                        // other.
                        remoteObjValue.set(ScriptBytecodeAdapter.createMap(new Object[]{ "error", ee.getClass().getName(), "message", ee.getMessage() }));

                    }

                }

            }

            // Both References go to the closure; it reads them when render invokes it, so the
            // value set above must be final by this point.
            return json(getG().render(this.remoteOkapiLink, ScriptBytecodeAdapter.createMap(new Object[] {"includes", ScriptBytecodeAdapter.createList(new Object[]{"id", "remoteId", "version"})}), new grails_okapi_remoteOkapiLink__remoteOkapiLink_gson$_run_closure1(this, this, remoteObjValue, objectProperty)));
        } catch (Throwable undeclared) {
            // Rethrows checked throwables such as InterruptedException unchanged, although run
            // declares none.
            throw sneakyThrow(undeclared);
        }
    }


    /**
     * Must be called before run; otherwise run renders with a null link.
     */
    public void setRemoteOkapiLink(RemoteOkapiLink remoteOkapiLink) {
        this.remoteOkapiLink = remoteOkapiLink;
    }

    /**
     * Subclasses go through initMetaClass. The exact class caches its ClassInfo in the static
     * field on first use.
     */
    protected MetaClass $getStaticMetaClass() {
        if (getClass() != grails_okapi_remoteOkapiLink__remoteOkapiLink_gson.class) {
            return ScriptBytecodeAdapter.initMetaClass(this);
        }
        ClassInfo info = $staticClassInfo;
        if (info == null) {
            $staticClassInfo = info = ClassInfo.getClassInfo(getClass());
        }
        return info.getMetaClass();
    }

    public static MethodHandles.Lookup $getLookup() {
        return MethodHandles.lookup();
    }

    // Rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds a "cast" site from GString to String, linked on first call through
     * IndyInterface.bootstrap. If linking fails, the error is cached and thrown again on every
     * later call.
     */
    private static String castToString(GString text) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "cast", stringCastType(), "()", 0), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) linked.get()).getTarget().invokeExact(text);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle that all other cells use. A ReflectiveOperationException
     * is converted by failure into the matching LinkageError before it is cached.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(IndyInterface.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException roe) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(roe));
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The arguments are lookup, call name ("cast" or "invoke"), call type, the name string ("()"
     * or "asType") and a flags int, always 0 in this class.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class, int.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringCastType() {
        Class<?>[] parameters = { GString.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2: a boolean cast site taking a MetaProperty.
     */
    private static boolean checkProperty(MetaProperty property) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "cast", booleanCastType(), "()", 0), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (boolean)((CallSite) linked.get()).getTarget().invokeExact(property);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType booleanCastType() {
        Class<?>[] parameters = { MetaProperty.class };
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Cell 3: an "invoke" site named "asType" that calls asType(value, type) dynamically with the
     * receiver typed as Object.
     */
    private static Object castFuture(Object value, Class type) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "invoke", asTypeType(), "asType", 0), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(value, type);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType asTypeType() {
        Class<?>[] parameters = { Object.class, Class.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static Object castCause(Throwable cause, Class type) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "invoke", causeAsTypeType(), "asType", 0), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(cause, type);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType causeAsTypeType() {
        Class<?>[] parameters = { Throwable.class, Class.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Each index of cells belongs to one call site (0 to 4). Once filled, a cell holds either the
     * linked value or the error from linking, and is never cleared.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs a result only into an empty cell and then returns whatever the
         * cell holds. When two threads link at once, both use the winner's result and the loser's
         * is discarded.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached linking error, so a site that failed once fails the same way on
         * every later call.
         */
        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * args[2] is the expected MethodType, so a bootstrap that returns a site of any other type
         * is rejected. Errors pass through unchanged; other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Reuses the cause when it is already a LinkageError. Otherwise the type is chosen by the
         * later checks, so NoSuchMethodException gives NoSuchMethodError, and any unmatched type
         * keeps IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException roe) {
            if (roe.getCause() instanceof LinkageError) return (LinkageError)roe.getCause();
            LinkageError error = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) error = new IllegalAccessError(roe.getMessage());
            if (roe instanceof NoSuchMethodException) error = new NoSuchMethodError(roe.getMessage());
            if (roe instanceof NoSuchFieldException) error = new NoSuchFieldError(roe.getMessage());
            error.initCause((roe.getCause() == null) ? roe : roe.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so any throwable leaves unchecked. The RuntimeException return
         * type only lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
