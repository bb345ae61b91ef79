package jp.solvinor.libpljp.android;

/**
 * Only its class loader is used, by GreenDAOTransactionProxyFactory.
 */
public final class WorkerProxyFactory2 {
    private WorkerProxyFactory2() {
    }
}
