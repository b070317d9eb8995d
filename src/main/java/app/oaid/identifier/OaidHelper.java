/*
 * Connects to the MSA identifier SDK entirely through reflection and relays the OAID it reports to
 * one OaidCallback. init stores the callback, optionally runs JLibrary.InitEntry, then looks up
 * the listener interface under three package names. It builds a dynamic proxy for that interface
 * and passes it to MdidSdkHelper.InitSdk. The SDK later calls the proxy, and SupplierProxyHandler
 * turns the call into notifyListener with either the OAID or an empty string.
 */
package app.oaid.identifier;

import android.content.Context;

import com.brilavan.core.common.utils.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class OaidHelper {
    private OaidCallback listener = null;

    public interface OaidCallback {
        void onOaidResult(String oaid);
    }

    /**
     * Drops the result silently when init has not set a callback.
     */
    void notifyListener(String oaid) {
        if (this.listener != null) {
            this.listener.onOaidResult(oaid);
        }
    }

    /**
     * The callback is stored before any lookup, so it is in place even if the SDK is missing. In
     * that case nothing is ever reported.
     */
    public void init(Context context, OaidCallback callback) {
        this.listener = callback;
        try {
            Class<?> jLibraryCls = Class.forName("com.bun.miitmdid.core.JLibrary");

            Field field = jLibraryCls.getField("classLoader");
            // InitEntry runs only while JLibrary's static classLoader field is still null, so
            // repeated init calls skip it. Any reflection failure here is ignored.
            if (field.get(jLibraryCls) == null) {
                Method initEntryMethod = jLibraryCls.getMethod("InitEntry", Context.class);
                initEntryMethod.invoke(jLibraryCls, context);
            }
        } catch (Exception e) {
            // JLibrary is optional; continue without it
        }

        // The listener interface is looked up under three package names in turn; if none exists,
        // init returns without starting the SDK.
        Class<?> listenerCls = null;
        try {
            listenerCls = Class.forName("com.bun.miitmdid.core.IIdentifierListener");
        } catch (ClassNotFoundException e) {
            // try the other known package locations of the listener interface
            try {
                listenerCls = Class.forName("com.bun.supplier.IIdentifierListener");
            } catch (ClassNotFoundException e1) {
                try {
                    listenerCls = Class.forName("com.bun.miitmdid.interfaces.IIdentifierListener");
                } catch (ClassNotFoundException e2) {
                    e2.printStackTrace();
                }
            }

        }
        if (listenerCls == null) {
            return;
        }

        SupplierProxyHandler proxyHandler = new SupplierProxyHandler();

        Object o = Proxy.newProxyInstance(context.getClassLoader(), new Class[]{listenerCls}, proxyHandler);

        try {
            Class<?> idSdkCls = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
            Method mdidMethod = idSdkCls.getDeclaredMethod("InitSdk", new Class[]{Context.class, boolean.class, listenerCls});
            // InitSdk returns an int status where 0 means success; any other code is only logged.
            int errCode = (Integer) mdidMethod.invoke(null, new Object[]{context, true, o});
            if (errCode != 0) {
                String msg = String.valueOf(errCode);
                if (msg.equals("")) {
                    msg = "msa sdk error: " + msg;
                } else {
                    msg = "无法获取OAID,请确保应用正确集成OAID: " + msg;
                }
                LogUtil.log("OAIDHelper", msg);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles every method invoked on the proxy. Only an OnSupport call whose first argument is a
     * Boolean yields a real OAID. Any other method, or any reflection failure, reports an empty
     * string, and the handler always returns null.
     */
    class SupplierProxyHandler implements InvocationHandler {
        SupplierProxyHandler() {
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            try {
                String methodName = method.getName();
                if ("OnSupport".equals(methodName) && args[0] instanceof Boolean) {
                    Class<?> supplierCls;
                    try {
                        // The supplier interface is resolved under three package names. If the
                        // last lookup also fails, the outer catch reports an empty string.
                        supplierCls = Class.forName("com.bun.miitmdid.supplier.IdSupplier");
                    } catch (ClassNotFoundException e) {
                        try {
                            supplierCls = Class.forName("com.bun.supplier.IdSupplier");
                        } catch (ClassNotFoundException ex) {
                            supplierCls = Class.forName("com.bun.miitmdid.interfaces.IdSupplier");
                        }
                    }

                    Method getOAID = supplierCls.getDeclaredMethod("getOAID");
                    // The second OnSupport argument is the supplier object; getOAID is invoked on
                    // it reflectively.
                    String oaid = (String) getOAID.invoke(args[1]);
                    notifyListener(oaid);
                } else {
                    notifyListener("");
                }
            } catch (Exception e) {
                notifyListener("");
            }

            return null;
        }
    }


}
