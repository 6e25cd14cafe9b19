/*
 * Starts an embedded OSGi framework in a temporary storage directory and checks that Activator
 * registers exactly one ManifestService even when started twice on the same context, and that stop
 * leaves none registered.
 */
package cs.ma.client.manifest.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sonymobile.cs.ma.client.api.ManifestService;

import java.nio.file.Path;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

class ActivatorTest
{
    @Test
    void startRegistersOneManifestServiceAndStopUnregistersIt( @TempDir Path pStorage )
        throws Exception
    {
        // The framework comes from the first FrameworkFactory that ServiceLoader finds, so the
        // test fails with NoSuchElementException when no framework is on the classpath.
        Framework vFramework = ServiceLoader.load( FrameworkFactory.class ).findFirst().orElseThrow()
                .newFramework( Map.of( Constants.FRAMEWORK_STORAGE, pStorage.toString() ) );
        vFramework.start();
        try
        {
            BundleContext vContext = vFramework.getBundleContext();
            Activator vActivator = new Activator();
            vActivator.start( vContext );
            // Starting twice checks that a second start adds no registration; a duplicate would
            // make the count below at least 2.
            vActivator.start( vContext );
            assertEquals( 1, vContext.getServiceReferences( ManifestService.class, null ).size() );
            vActivator.stop( vContext );
            assertNull( vContext.getServiceReference( ManifestService.class ) );
        }
        finally
        {
            vFramework.stop();
            vFramework.waitForStop( 10000 );
        }
    }
}
