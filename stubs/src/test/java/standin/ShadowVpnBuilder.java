// Stand-in for the system's VPN device: a Robolectric shadow of VpnService.Builder.establish(), which on a phone
// asks the system for a tun interface (Robolectric's own answer is null, as for an app without VPN consent). Here
// the "tun" is one end of a pipe, so the service holds a real descriptor to hand to the engine stand-in; no packets
// are routed. Named in robolectric.properties.
package standin;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        return ParcelFileDescriptor.createPipe()[0];
    }
}
