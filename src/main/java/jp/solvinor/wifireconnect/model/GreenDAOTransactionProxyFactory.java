/*
 * Builds dynamic proxies that forward each interface call to a delegate. The handler runs the call
 * inside session.callInTx when the delegate's own method carries @Transactional. The annotation is
 * looked up on the delegate's class, not on the interface. Exceptions thrown by the delegate are
 * unwrapped so that callers see them as thrown.
 */
package jp.solvinor.wifireconnect.model;

import de.greenrobot.dao.AbstractDaoSession;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import jp.solvinor.libpljp.android.WorkerProxyFactory2;

import org.jetbrains.annotations.NotNull;

public class GreenDAOTransactionProxyFactory<S extends AbstractDaoSession> {
    /**
     * RUNTIME retention is required, because invoke reads the annotation by reflection on every
     * call.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Transactional {}

    @SuppressWarnings("unchecked")
    public static <I, D extends I, S extends AbstractDaoSession> I getProxy(@NotNull S session, @NotNull D delegate, @NotNull Class<I> interface_class) {
        return (I) Proxy.newProxyInstance(
                WorkerProxyFactory2.class.getClassLoader(),
                new Class[] {interface_class},
                new TransactionInvocationHandler<>(session, delegate));
    }

    private GreenDAOTransactionProxyFactory() {}

    static final class TransactionInvocationHandler<S extends AbstractDaoSession> implements InvocationHandler {
        private S session;
        private final Object delegate;

        private TransactionInvocationHandler(S session, Object delegate) {
            this.session = session;
            this.delegate = delegate;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // getMethod finds public methods by name and parameter types, so @Transactional counts
            // only on the delegate's public implementation. This includes Object methods such as
            // toString called through the proxy.
            Method delegateMethod = delegate.getClass().getMethod(method.getName(), method.getParameterTypes());
            boolean useTransaction = delegateMethod.getAnnotation(Transactional.class) != null;
            if (useTransaction) {
                // callInTx runs the lambda inside a database transaction and returns its result;
                // an exception from the body propagates out of callInTx.
                return session.callInTx(() -> invokeInner(delegate, method, args));
            } else {
                return invokeInner(delegate, method, args);
            }
        }

        private Object invokeInner(Object delegate, Method method, Object[] args) throws Exception {
            try {
                return method.invoke(delegate, args);
            } catch (InvocationTargetException ex) {
                if (ex.getCause() instanceof Exception) {
                    throw (Exception) ex.getCause();
                } else {
                    throw new RuntimeException(ex);
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }
}
