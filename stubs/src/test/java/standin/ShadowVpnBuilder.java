// Stand-in for the system's VPN device: a Robolectric shadow of VpnService.Builder. On a phone establish() asks the
// system for a tun interface (Robolectric's own answer is null, as for an app without VPN consent); here the "tun"
// is one end of a pipe, so the service holds a real descriptor to hand to the engine stand-in; no packets are
// routed. The String forms of addAddress/addRoute/addDnsServer parse with an Android-only InetAddress method the
// JVM lacks, so they hand over to the InetAddress forms; addDisallowedApplication asks the system's package
// service, which Robolectric lacks, whether the package is installed (the app's own package always is).
// Named in robolectric.properties.
package standin;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    @RealObject private VpnService.Builder real;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return real.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return real.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return real.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        return ParcelFileDescriptor.createPipe()[0];
    }
}
