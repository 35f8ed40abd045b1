// Stand-in for the framework's blinking-paint helper (ilog.views.internal.IlvBlinkingUtil).
package ilog.views.internal;

import ilog.views.io.IlvPersistentObject;

import java.awt.Paint;

/**
 * Maps blinking paints to the persistent proxies they are saved as. The stand-in has no
 * blinking paints: no paint has a proxy, and a proxy is only turned back into a paint when it
 * is one.
 */
public final class IlvBlinkingUtil
{
    private IlvBlinkingUtil()
    {
    }

    /** Returns the persistent proxy of a blinking paint: always <code>null</code> here. */
    public static IlvPersistentObject getProxyFromPaint(Paint paint)
    {
        return null;
    }

    /** Returns the paint a proxy stands for: the object itself when it is a paint. */
    public static Paint getPaintFromProxy(Object proxy)
    {
        return proxy instanceof Paint ? (Paint) proxy : null;
    }
}
