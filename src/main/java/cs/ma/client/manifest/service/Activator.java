/*
 * Publishes one ManifestService implementation in the OSGi registry while the bundle runs. Start
 * registers a fresh instance, stop withdraws it, and the held registration links the two calls.
 */
package cs.ma.client.manifest.service;

import com.sonymobile.cs.ma.client.api.ManifestService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator
    implements BundleActivator
{
    private ServiceRegistration<ManifestService> aManifestServiceRegistration;

    public Activator()
    {

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext
     * )
     */
    @Override
    public void start( BundleContext pBundleContext )
        throws Exception
    {
        // Without this, a second start with no stop in between would leave the earlier instance
        // registered alongside the new one.
        if ( aManifestServiceRegistration != null )
        {
            aManifestServiceRegistration.unregister();
        }
        aManifestServiceRegistration = pBundleContext.registerService( ManifestService.class,
                new ManifestServiceImpl(),
                null );
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    @Override
    public void stop( BundleContext pBundleContext )
        throws Exception
    {
        if ( aManifestServiceRegistration != null )
        {
            aManifestServiceRegistration.unregister();
        }
        // Clearing the handle keeps a later stop or start from unregistering the same registration
        // twice, which OSGi rejects.
        aManifestServiceRegistration = null;
    }
}
