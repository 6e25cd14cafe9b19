// Stand-in for the maker's OSGi service lookup: the service from the context of the
// bundle that loaded pClass, or null.
package com.sonymobile.cs.generic.servicelookup;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

public final class LookupServices
{
    public static <T> T getServiceFromBundle( Class<?> pClass, Class<T> pType )
    {
        Bundle vBundle = FrameworkUtil.getBundle( pClass );
        BundleContext vContext = vBundle == null ? null : vBundle.getBundleContext();
        ServiceReference<T> vReference = vContext == null ? null : vContext.getServiceReference( pType );
        return vReference == null ? null : vContext.getService( vReference );
    }
}
